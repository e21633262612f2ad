package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import javax.swing.Icon;

/**
 * Interface for a class that checks a molecule and calculate
 * {@link StructureCheckerResult}.
 */
public interface StructureChecker {

    /**
     * Checks the molecule and calculate the result.
     * @param molecule
     *         molecule for check.
     * @return result from molecule check.
     * @throws NullPointerException
     *         if molecule is <code>null</code>.
     */
    public StructureCheckerResult check(Molecule molecule) throws
            NullPointerException;

    /**
     * @return the name of checker.
     */
    public String getName();

    /**
     * Sets the name of checker.
     * @param name
     *         name of checker.
     */
    public void setName(String name);

    /**
     * @return the name of checker who generate result. In local menu it is
     * appeared.
     */
    public String getLocalMenuName();

    /**
     * Sets the name of checker who generate result. In local menu it is
     * appeared.
     * @param localMenuName
     */
    public void setLocalMenuName(String localMenuName);

    /**
     * @return the help message.
     */
    public String getHelpText();

    /**
     * Sets the help text of the checker.
     * @param helpText the help message will show in the help dialog.
     */
    public void setHelpText(String helpText);

    /**
     * Sets the message in checker panel in the case of no error is found.
     * @param noErrorMessage is shown in checker panel.
     */
    public void setNoErrorMessage(String noErrorMessage);

    /**
     * The message in checker panel in the case of only one error is found.
     * @param oneErrorMessage is shown in checker panel.
     */
    public void setOneErrorMessage(String oneErrorMessage);

    /**
     * The message in checker panel in the case of more than one error is found.
     * @param moreErrorMessage is shown in checker panel.
     */
    public void setMoreErrorMessage(String moreErrorMessage);

    /**
     * @return icon of checker.
     */
    public Icon getIcon();

    /**
     * Sets the icon of checker.
     * @param icon is shown as the icon of checker.
     */
    public void setIcon(Icon icon);
}
