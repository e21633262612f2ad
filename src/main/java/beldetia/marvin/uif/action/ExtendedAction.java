package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * <p>Extends actions with additional flags and properties.</p>
 * <p>Mixing regular property types and custom properties is allowed.</p>
 * <p><strong>Note:</strong> Core action keys are not allowed to be object, 
 * more over only primitive boolean type is allowed for selected property. 
 * Using Action constants (small icon, smnemonic, short description, 
 * etc.) is allowed, and using them always exceeds default behavior.</p>
 * 
 */
public interface ExtendedAction extends Action {

    /**
     * Cusom property showing whether or not the action is selected.
     */
    public static final String SELECTED = "Selected";
    /**
     * Custom property showing the displayed mnemonic.
     */
    public static final String DISPLAYED_MNEMONIC_INDEX 
            = "DisplayedMnemonicIndex";
    /**
     * Property for custom large icon. For the small icon used the core action 
     * property SMALL_ICON is used.
     */
    public static final String LARGE_ICON = "LargeIcon";
    /**
     * Hint to create names in other languages. Use the '{0}' placeholder to
     * place the language name into the string. (e.g. Magyar {0} becomes Magyar
     * nyelven). 
     */
    public static final String NAME_PATTERN = "NamePattern";
    /**
     * The id used to fetch the right part of the help file for the action. The
     * property value must be a String.
     */
    public static final String HELP_ID = "HelpID";
    /**
     * Custom property showing whether or not the action is represented by
     * radio-button.
     */
    public static final String RADIO = "Radio";
    /**
     * Custom property showing whether or not the action is visible.
     */
    public static final String VISIBLE = "Visible";
    /**
     * Custom property showing if the action is visible in the popups of the
     * actions.
     */
    public static final String VISIBLE_IN_POPUP = "VisibleInPopup";
}
