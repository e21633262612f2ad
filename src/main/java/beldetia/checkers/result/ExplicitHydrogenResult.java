package beldetia.checkers.result;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

/**
 * This is a result of an <code>StructureChecker</code> which is checking explicit or implicit hydrogens
 * of the molecule. It contains the implicitize flag, which was a result of the checking.
 *
 */
public class ExplicitHydrogenResult extends DefaultStructureCheckerResult {

    /**
     * Part of equality and the hash; its values are defined by the checker that fills it.
     */
    private int implicitizeFlag;

    public ExplicitHydrogenResult(List<MolAtom> atoms, List<MolBond> bonds,
                                  Molecule molecule, String description, int implizitizeFlag,
                                  String name, String localMenuName, String helpText,
                                  Icon icon) {
        // The error type is always EXPLICIT_H, which decides which fixers the runner offers for
        // this result.
        super(atoms, bonds, StructureCheckerErrorType.EXPLICIT_H,
                 molecule, description, name, localMenuName, helpText, icon);
        this.implicitizeFlag = implizitizeFlag;
    }

    /**
     * Returns the implicitize flag of the check.
     *
     * @return the implicitize flag value which describes the hydrogens of the molecule.
     */
    public int getImplicitizeFlag() {
        return implicitizeFlag;
    }

    @Override
    public boolean equals(Object obj) {
        // A true result from the base check guarantees obj has this exact class, so the cast is
        // valid.
        if (!super.equals(obj)) {
            return false;
        }
        ExplicitHydrogenResult other = (ExplicitHydrogenResult)obj;
        if (implicitizeFlag != other.implicitizeFlag) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Adds 31 times the flag to the base hash; for example, flag 2 adds 62.
        return super.hashCode() + prime * implicitizeFlag;
    }

}
