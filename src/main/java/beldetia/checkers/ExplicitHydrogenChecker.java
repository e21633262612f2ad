/*
 * Reports hydrogen atoms that MolAtom.isImplicitizableH accepts under a bit mask. check is the
 * per-atom test, and createResult turns the collected atoms into an ExplicitHydrogenResult that
 * carries the same mask.
 */
package beldetia.checkers;

import beldetia.checkers.result.ExplicitHydrogenResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks that there are any implicitizable H atoms in the molecule.
 */
public class ExplicitHydrogenChecker extends AtomChecker {

    /**
     * The mask is passed to isImplicitizableH. The no-argument constructor keeps 511 (nine low
     * bits set), while the map constructor rebuilds the mask from zero.
     */
    private int implicitizeFlag = 511;

    public ExplicitHydrogenChecker() {
        super(StructureCheckerErrorType.EXPLICIT_H);
    }

    protected boolean check(Molecule molecule, MolAtom molAtom) {
        return molAtom.isImplicitizableH(implicitizeFlag);
    }

    public ExplicitHydrogenChecker(Map<String, String> parameterMap) {
        super(StructureCheckerErrorType.EXPLICIT_H);
        // Starts from 0, so only the options set to "true" add bits; a missing key parses as
        // false. Example: charged=true and wedged=true give 4 | 0x20 = 36.
        implicitizeFlag = 0;
        if (Boolean.parseBoolean(parameterMap.get("lonley"))) {
            implicitizeFlag = implicitizeFlag | 1;
        }
        if (Boolean.parseBoolean(parameterMap.get("charged"))) {
            implicitizeFlag = implicitizeFlag | 4;
        }
        if (Boolean.parseBoolean(parameterMap.get("mapped"))) {
            implicitizeFlag = implicitizeFlag | 0x10;
        }
        if (Boolean.parseBoolean(parameterMap.get("isotopic"))) {
            implicitizeFlag = implicitizeFlag | 2;
        }
        if (Boolean.parseBoolean(parameterMap.get("radical"))) {
            implicitizeFlag = implicitizeFlag | 8;
        }
        if (Boolean.parseBoolean(parameterMap.get("wedged"))) {
            implicitizeFlag = implicitizeFlag | 0x20;
        }

    }

    protected StructureCheckerResult createResult(Molecule molecule, List<MolAtom> molAtoms) {
        // An empty list gives null, i.e. no error; otherwise the result receives the mask together
        // with the atoms.
        return molAtoms.size() == 0 ? null : new ExplicitHydrogenResult(molAtoms, new ArrayList<MolBond>(), molecule, getErrorDescription(molAtoms.size()),
                implicitizeFlag, getName(), getLocalMenuName(), getHelpText(), getIcon());
    }

}
