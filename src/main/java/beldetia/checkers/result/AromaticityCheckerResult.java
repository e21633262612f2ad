package beldetia.checkers.result;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

/**
 * This is a result of an <code>StructureChecker</code> which is checking aromaticity.
 * It contains the arromata type, which was a result of the checking.
 */
public class AromaticityCheckerResult extends DefaultStructureCheckerResult {

    /**
     * Set once by the constructor and never changed; its meaning comes from the checker that built
     * this result, this class only carries it.
     */
    private int aromataType;

    public AromaticityCheckerResult(List<MolAtom> atoms,
                                    List<MolBond> bonds,
                                    Molecule molecule,
                                    String description,
                                    int aromataType,
                                    String name,
                                    String localMenuName,
                                    String helpText,
                                    Icon icon) {
        // The error type is always AROMATICITY here, so fixer lookup by error type reaches
        // aromaticity fixers whatever the caller passes.
        super(atoms, bonds, StructureCheckerErrorType.AROMATICITY,
                molecule, description, name, localMenuName, helpText, icon);
        this.aromataType = aromataType;
    }

    /**
     * Returns the aromata type of the check.
     *
     * @return the aromata type integer.
     */
    public int getAromataType() {
        return aromataType;
    }

}
