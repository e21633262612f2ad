package beldetia.marvin.uif.action;

import beldetia.marvin.uif.util.Utils;

/**
 * Default option values.
 */
public final class GUIDefaults {

    /**
     * Holds only static defaults, so no instances are made.
     */
    private GUIDefaults() {
    }

    /**
     * Returns the default size of the menu icons. The return value must be 
     * either 16 or 24 other values are ignored.
     * @return 16 or 24
     */
    public static int getDefaultMenuIconSize() {
        // Callers accept only 16 or 24 here; any other value is ignored.
        return 16;
    }

    /**
     * Returns whether icons are displayed in menus or not.
     * @return whether icons on the menu are displayed.
     */
    public static boolean getDefaultMenuIconVisible() {
        return true;
    }

    /**
     * Returns whether mnemonic keys are displayed on the menus and dialogs or
     * not.
     * @return whether mnemonics are displayed or not.
     */
    public static boolean getDefaultMnemonicVisible() {
        // Mnemonics are hidden under the Aqua look and feel and shown under every other one.
        return !Utils.isLafAqua();
    }

    /**
     * Returns whether large toolBar icons should be used or not.
     * @return {@code True} to use large tool bar icons, otherwise {@code false}
     */
    public static boolean getDefaultUseLargeToolBarIcons() {
        return true;
    }

    /**
     * Returns whether icons are displayed in toolbars.
     * @return whether icons on the toolbars are displayed.
     */
    public static boolean getDefaultToolBarIconVisible() {
        return true;
    }

    /**
     * Returns whether text is displayed in toolbars on buttons.
     * @return whether text on the buttons are displayed.
     */
    public static boolean getDefaultToolBarTextVisible() {
        return false;
    }
}
