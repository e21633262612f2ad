package beldetia.fixers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.result.TransformCheckerResult;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.RxnMolecule;
import beldetia.transform.ReactionPerformer;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Fixer class that uses reaction for transformation.
 */
public abstract class TransformFixer extends AbstractStructureFixer {
    /**
     * Only a TransformCheckerResult carries the matches needed here. Any other result returns
     * false without changing anything.
     */
    public boolean fix(StructureCheckerResult result) {
        if (result instanceof TransformCheckerResult) {
            ByteArrayInputStream is = null;
            TransformCheckerResult transformCheckerResult = (TransformCheckerResult) result;
            try {
                ReactionPerformer performer = new ReactionPerformer();
                is = new ByteArrayInputStream(getQuerySmarts().getBytes());
                // The SMARTS reaction text from the subclass is imported as SMARTS (as the
                // checker reads its query), then turned into the reaction schema.
                RxnMolecule rxn = RxnMolecule.getReaction(new MolImporter(is, "smarts").read());
                performer.setSchema(rxn);
                // Each stored search hit is a map from atoms of the query to atoms of the
                // molecule. The reaction is applied once per hit.
                for (int[] map : transformCheckerResult.getSearchResults()) {
                    performer.performReaction(result.getMolecule(), map);
                }
                // resetting atom mapping of the changed atoms
                for (MolAtom atom : result.getAtoms()) {
                    // Clears the maps the reaction left behind, so they do not remain in the fixed
                    // structure.
                    atom.setAtomMap(0);
                }
                // An IOException falls through to false. The stream is closed in every case.
                return true;
            } catch (IOException e) {
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return false;
    }

    protected abstract String getQuerySmarts();
}
