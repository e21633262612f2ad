/*
 * Shows that evaluating match() runs a structure search, which refuses to work without a licence.
 */
package beldetia.jep.function;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

/** match() searches through the structure search, which needs its licence. */
class MatchTest {

    @Test
    void matchFunctionSearchesAndNeedsTheLicence() throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol("c1ccccc1O", m);
        Evaluator ev = new Evaluator();
        Throwable t = assertThrows(Throwable.class,
            () -> ev.compile("match(\"c1ccccc1\")", MolContext.class).evaluate_boolean(new MolContext(m)));
        // The licence exception can arrive wrapped in other exceptions, so the loop follows the
        // causes until it finds one or the chain ends.
        while (t.getCause() != null && !(t instanceof beldetia.license.LicenseException)) {
            t = t.getCause();
        }
        assertTrue(t instanceof beldetia.license.LicenseException, t.toString());
    }
}
