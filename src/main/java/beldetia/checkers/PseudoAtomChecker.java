/*
 * Flags pseudo atoms and picks between two error types for the report. The result is PSEUDO when
 * at least one flagged atom's alias string is a key of the default abbreviation-group map from
 * StructureCheckerHelper, and PSEUDO_NO_GROUP otherwise.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PseudoAtomChecker extends AtomChecker {

    public PseudoAtomChecker() {
        super(StructureCheckerErrorType.PSEUDO);
    }

    protected boolean check(Molecule molecule, MolAtom molAtom) {
        return molAtom.isPseudo();
    }

    protected StructureCheckerResult createResult(Molecule molecule, List<MolAtom> molAtoms) {
        if(molAtoms.size() == 0) {
            return null;
        } else {
            Map<String, Molecule> groups;
            try {
                groups = StructureCheckerHelper.getDefaultAbbrevgroups();
            } catch(IOException e) {
                // If the group definitions cannot be loaded, an empty map is used, so the report
                // becomes PSEUDO_NO_GROUP instead of failing.
                groups = new HashMap<String, Molecule>();
            }
            boolean groupContains = false;
            // One matching alias is enough to mark the whole result PSEUDO; later atoms cannot
            // unset it.
            for(MolAtom atom : molAtoms) {
                if(groups.containsKey(atom.getAliasstr())) {
                    groupContains = true;
                }
            }
            // This local shadows the inherited errorType, so the result can carry a type other
            // than the one given to the constructor.
            StructureCheckerErrorType errorType = groupContains ? StructureCheckerErrorType.PSEUDO : StructureCheckerErrorType.PSEUDO_NO_GROUP;
            return new DefaultStructureCheckerResult(molAtoms, new ArrayList<MolBond>(), errorType, molecule,
                    getErrorDescription(molAtoms.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
        }

    }

}
