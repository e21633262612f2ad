package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.GUIDefaults;

/**
 * Context object holding values use by configurer objects to configure
 * a specific component. This context is not mutable, and the
 * {@link Object#equals(Object) equals} method is implemented to allow
 * comparison of instances.
 */
public class ConfigurationContext {
	/**
	 * Defines if icons visible in menus
	 */
	private final boolean menuIconsEnabled;
	/**
	 * Defines if mnemonic visible in menus
	 */
	private final boolean menuMnemonicEnabled;
	/**
	 * Defines if the icons visible in toolbars
	 */
	private final boolean toolbarIconsEnabled;
	/**
	 * Defines if the text visible in toolbars
	 */
	private final boolean toolbarTextEnabled;
	/**
	 * Defines if large or small toolbar icons are used
	 */
	private final boolean useLargeToolBarIcons;
	/**
	 * Defines if this state is globally enabled or disabled
	 */
	private final boolean enabled;

	/**
	 * Creates a new context instance by obtaining the settings from
	 * the default values stored in the {@link GUIDefaults} class
	 */
	public ConfigurationContext() {
		this(GUIDefaults.getDefaultMenuIconVisible(), GUIDefaults.getDefaultMnemonicVisible());
	}

	/**
	 * Creates a new context instance initializing the component state with
	 * the provided parameters and initializes toolbar settings to the default
	 * values obtained from {@link GUIDefaults}.
	 * @param menuIconsEnabled visibility of icons in menu components
	 * @param menuMnemonicsEnabled visibility of mnemonics in menu components
	 */
	public ConfigurationContext(boolean menuIconsEnabled, boolean menuMnemonicsEnabled) {
		// Toolbar flags come from GUIDefaults, and enabled is always true.
		this(menuIconsEnabled, menuMnemonicsEnabled,
				GUIDefaults.getDefaultToolBarIconVisible(), GUIDefaults.getDefaultToolBarTextVisible(), GUIDefaults.getDefaultUseLargeToolBarIcons(), true);
	}

	/**
	 * Creates a new context instance initializing the component state with
	 * the provided parameters and initializes menu settings to the default
	 * values obtained from {@link GUIDefaults}.
	 * @param toolbarIconsEnabled visibility of toolbar button icons
	 * @param toolbarTextsEnabled visibility of toolbar button texts
	 * @param useLargeToolBarIcons true if large toolbar icons are used
	 */
	public ConfigurationContext(boolean toolbarIconsEnabled, boolean toolbarTextsEnabled, boolean useLargeToolBarIcons) {
		// Menu flags come from GUIDefaults, and enabled is always true.
		this(GUIDefaults.getDefaultMenuIconVisible(), GUIDefaults.getDefaultMnemonicVisible(),
				toolbarIconsEnabled, toolbarTextsEnabled, useLargeToolBarIcons, true);
	}


	/**
	 * Creates a new configuration context instance
	 * @param menuIconsEnabled visibility of icons in menu components
	 * @param menuMnemonicEnabled visibility of mnemonics in menu components
	 * @param toolbarIconsEnabled visibility of toolbar button icons
	 * @param toolbarTextEnabled visibility of toolbar button texts
	 * @param useLargeToolBarIcons true if large toolbar icons are used
	 * @param enabled defines if the action associated with this context is enabled or disabled
	 */
	public ConfigurationContext(boolean menuIconsEnabled, boolean menuMnemonicEnabled, boolean toolbarIconsEnabled, boolean toolbarTextEnabled, boolean useLargeToolBarIcons, boolean enabled) {
		this.menuIconsEnabled = menuIconsEnabled;
		this.menuMnemonicEnabled = menuMnemonicEnabled;
		this.toolbarIconsEnabled = toolbarIconsEnabled;
		this.toolbarTextEnabled = toolbarTextEnabled;
		this.useLargeToolBarIcons = useLargeToolBarIcons;
		this.enabled = enabled;
	}

	public boolean isMenuIconsEnabled() {
		return menuIconsEnabled;
	}

	public boolean isMenuMnemonicEnabled() {
		return menuMnemonicEnabled;
	}

	public boolean isToolbarIconsEnabled() {
		return toolbarIconsEnabled;
	}

	public boolean isToolbarTextEnabled() {
		return toolbarTextEnabled;
	}

	public boolean getUseLargeToolBarIcons() {
		return useLargeToolBarIcons;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Equality compares all six flags and requires exactly the same class, so a subclass never
	 * equals a base instance. ButtonBinding.setContext relies on this to skip redundant
	 * reconfiguration. hashCode is not overridden, so instances are poor keys in hash collections.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!obj.getClass().equals(getClass())) {
			return false;
		}
		ConfigurationContext cc = (ConfigurationContext) obj;
		return cc.menuIconsEnabled == menuIconsEnabled &&
		cc.menuMnemonicEnabled == menuMnemonicEnabled &&
		cc.toolbarIconsEnabled == toolbarIconsEnabled &&
		cc.toolbarTextEnabled == toolbarTextEnabled &&
		cc.useLargeToolBarIcons == useLargeToolBarIcons &&
		cc.enabled == enabled;
	}

}
