package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;
import beldetia.util.hitfinder.HitFinder;

import java.nio.charset.StandardCharsets;

/**
 * Finds the structures for which the Chemical Terms predicate of a scan is true. One
 * instance serves one thread.
 */
public class EvalHitFinder implements HitFinder<String> {

    private final ChemJEP predicate;

    /**
     * @throws ParseException if the predicate does not compile
     */
    public EvalHitFinder(EvalChemTermInfo info) throws ParseException {
        // The predicate is compiled once per instance against MolContext, so each structure then
        // only needs a new context.
        predicate = new Evaluator().compile(info.getPredicateInfo(), MolContext.class);
    }

    /**
     * A null structure is no hit.
     * @throws Exception if the structure cannot be read or the predicate not evaluated
     */
    public boolean yieldsHit(String structure) throws Exception {
        if (structure == null) {
            return false;
        }
        // The structure text is handed to the reader as UTF-8 bytes, the same charset
        // EvaluatorScan uses to decode cd_structure.
        Molecule mol = new MolHandler(structure.getBytes(StandardCharsets.UTF_8)).getMolecule();
        return predicate.evaluate_boolean(new MolContext(mol));
    }
}
