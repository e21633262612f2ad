package beldetia.checkers.result;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

/**
 * Result of an <code>StructureChecker</code>.
 *
 */
public interface StructureCheckerResult {

    /**
     * List of molecule atoms which result the position of the error.
     * More then one atoms can be result of the check.
     *
     * @return list of atoms of the molecule which is source of the
     *       error.
     */
    public List<MolAtom> getAtoms();

    /**
     * List of molecule bonds which result the position of the error.
     * More then one bonds can be result of the check.
     *
     * @return list of bonds of the molecule which is source of the
     *       error.
     */
    public List<MolBond> getBonds();

    /**
     * String which shows a detailed message of what is the error.
     * @return string which give a helpfull description of the errors reason.
     */
    public String getDescription();

    /**
     * A new molecule, which is the result of the StructureChecker's fix method,
     * or the smae molecule which has been iserted. Depends on the implementation.
     *
     * @return The molecule result of the <code>StructureChecker</code>.
     */
    public Molecule getMolecule();

    /**
     * Gets an object which shows the type of error.
     *
     * @return identifier and metaInformation of the error.
     */
    public StructureCheckerErrorType getErrorType();

    /**
     * Name of the <code>StructureChecker</code> which founds problem.
     * @return name of the <code>StructureChecker</code> result.
     */
    public String getName();

    /**
     * No contract is stated; the default implementation returns the constructor value, which may
     * be null.
     */
    public String getLocalMenuName();

    public String getHelpText();

    /**
     * Optional; the default implementation may return null and leaves it out of equality.
     */
    public Icon getIcon();

}
