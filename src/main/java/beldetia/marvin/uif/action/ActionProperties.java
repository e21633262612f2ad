package beldetia.marvin.uif.action;

import beldetia.marvin.uif.util.bean.Observable;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Interface to provide observable and configurable access to action properties 
 * and keys.
 */
public interface ActionProperties extends Observable {
    /**
     * The accelerator property constant.
     */
    public static final String PROPERTY_ACCELERATOR = "accelerator";
    /**
     * The displayed mnemonic index as it will be displayed on a component. It
     * must always be smaller than the name passed to this class as the new name
     * removes the '&' (escape) character. The property value must be an Integer.
     */
    public static final String PROPERTY_DISPLAYED_MNEMONIC_INDEX = "displayedMnemonicIndex";
    /**
     * The large icon of the action. The icon can be any size. To provide best
     * compatibility a 16x16 3-bit bitmap is recommended. Larger icons can be
     * used in all L&F with no need to scale the result. The property value must 
     * be an Icon.
     */
    public static final String PROPERTY_LARGE_ICON = "largeIcon";
    /**
     * The long description is a more detailed description of the action. E.g.
     * if you design actions for a dialog, where different actions open
     * different pages the long description can be long (e.g. two to three lines)
     * describing the contents of the page. The property value must be a String
     * or null if no long description is applicable.
     */
    public static final String PROPERTY_LONG_DESCRIPTION = "longDescription";
    /**
     * The mnemonic key of the action. The property value must be an Integer.
     */
    public static final String PROPERTY_MNEMONIC_KEY = "mnemonicKey";
    /**
     * The name of the action. Setting this property is required. The property
     * value must be a String.
     */
    public static final String PROPERTY_NAME = "name";
    /**
     * Hint to create names in other languages. Use the '{0}' placeholder to
     * place the language name into the string. (e.g. Magyar {0} becomes Magyar
     * nyelven). 
     */
    public static final String PROPERTY_NAME_PATTERN = "namePattern";
    /**
     * The short description is a 2-3 word description of the action. It is 
     * usually displayed in the tooltip text of the action (only if not short 
     * but long description is set). The property value must be a String or null 
     * if not applicable.
     */
    public static final String PROPERTY_SHORT_DESCRIPTION = "shortDescription";
    /**
     * The small icon is also also used if the large icon is null. There is no
     * contract for the size of the icon but 16x16 is preferred. The property
     * value must be an Icon.
     */
    public static final String PROPERTY_SMALL_ICON = "smallIcon";
    /**
     * The id used to fetch the right part of the help file for the action. The
     * property value must be a String.
     */
    public static final String PROPERTY_HELP_ID = "helpID";

    /**
     * Sets the new accelerator of the action. The stroke is usually used as the
     * KEY_PRESSED keystroke, however it is up to the specific component how to
     * use this value of the action. Also note that many L&F required a key
     * stroke modifier not to be a key event fired on focused components but
     * instead being fired by Key bindings in the form of ("ctrl F")
     * 
     * @param accelerator
     *            A valid key stroke or null.
     */
    public void setAccelerator(KeyStroke accelerator);

    /**
     * Sets the displayed mnemonic index of the action. The method is equivalent
     * with the setDisplayedMnemonic(char) method of AbstractButton but can be
     * called before the mnemonic key is set.
     * 
     * @param displayedMnemonicIndex
     *            A positive displayed mnemonic index, or null.
     */
    public void setDisplayedMnemonicIndex(Integer displayedMnemonicIndex);

    /**
     * Sets the new large icon of the action.
     * 
     * @param largeIcon
     *            An icon or null.
     */
    public void setLargeIcon(Icon largeIcon);

    /**
     * Sets the new long description of the action.
     * 
     * @param longDescription
     *            The long description can be null.
     */
    public void setLongDescription(String longDescription);

    /**
     * Sets the mnemonic key of the action. Setting the mnemonic key also sets
     * the displayed mnemonic index to the first occurance of the char in the
     * name, or to greater than label length - See AbstractButton
     * setDisplayedMnemonic(char) or setDisplayedMnemonicIndex(int). If the
     * mnemonic key is not case sensitive or the mnemonic key is same as the
     * first character of the name then it has no effect.
     * 
     * @param mnemonic
     *            A mnemonic (usually influenced by the name) or null.
     */
    public void setMnemonicKey(Integer mnemonic);

    /**
     * Sets the new name of the action. The name must be in the language used by
     * the application. The L&F may rely on the fact that name does not contain
     * the '&' (escape) character.
     * 
     * @param name
     *            A non null and non empty name.
     */
    public void setName(String name);

    /**
     * Sets the name pattern (if any) for localized languages. For example a
     * German language pattern can look like "Deutsch {0}".
     * 
     * @param pattern
     *            The new pattern or null.
     */
    public void setNamePattern(String pattern);

    /**
     * Sets the new short description of the action.
     * 
     * @param shortDescription
     *            Can be null.
     */
    public void setShortDescription(String shortDescription);

    /**
     * Sets the new small icon of the action.
     * 
     * @param smallIcon
     *            The new small icon or null.
     */
    public void setSmallIcon(Icon smallIcon);

    /**
     * Sets the new help id of the action.
     * 
     * @param helpID
     *            Can be null.
     */
    public void setHelpID(String helpID);

    /**
     * Returns the accelerator or null if one is not set.
     * 
     * @return A key stroke or null.
     */
    public KeyStroke getAccelerator();

    /**
     * Returns the displayed mnemonic index or null if not supported by the
     * action.
     * 
     * @return An Integer or null.
     */
    public Integer getDisplayedMnemonicIndex();

    /**
     * Returns the large icon of the action.
     * 
     * @return A valid icon reference, or null.
     */
    public Icon getLargeIcon();

    /**
     * Returns the long description of the action.
     * 
     * @return A String or null.
     */
    public String getLongDescription();

    /**
     * Returns the mnemonic key stroke of the action.
     * 
     * @return An Integer key stroke as defined in the KeyEvent class. The
     *         return type is primitive int packed into the Integer class. It is
     *         never null.
     */
    public Integer getMnemonicKey();

    /**
     * Returns the name of the action.
     * 
     * @return The name as a non empty and non null String.
     */
    public String getName();

    /**
     * Returns the name pattern of the action. The string can be null if no such
     * pattern is defined.
     * 
     * @return The pattern or null.
     */
    public String getNamePattern();

    /**
     * Returns the short description of the action.
     * 
     * @return A String or null if not applicable.
     */
    public String getShortDescription();

    /**
     * Returns the small icon of the action.
     * 
     * @return The icon of the action or null (if not set). The returned value
     *         cannot be an instance of ImageIcon.
     */
    public Icon getSmallIcon();

    /**
     * Returns the help id of the action.
     * 
     * @return The help id of the action if it has one or null.
     */
    public String getHelpID();
}
