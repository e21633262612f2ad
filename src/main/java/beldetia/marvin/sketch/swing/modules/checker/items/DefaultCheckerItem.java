package beldetia.marvin.sketch.swing.modules.checker.items;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Default implementation of a checker configuration item.
 */
public class DefaultCheckerItem implements CheckerConfigurationItem, Cloneable {
	
	/**
	 * This is a classpath resource path, resolved relative to the root because of the leading
	 * slash.
	 */
	private final static String DEFAULT_CHECKER_ICON_PATH = "/beldetia/icons/marvin/checker/defaultcheck.png";

	/** Internal identification */
	protected final String id;
	/** Name of the item */
	protected final String name;
	/** Text description of the item */
	protected final String description;
	/** Help text */
	protected final String help;
	/** Item icon */
	protected final Icon icon;
	/** The class key of the corresponding editor */
	protected final String editorClassName;
	/** The class key of the corresponding checker */
	protected final String checkerClassName;

	/**
	 * Minimal constructor.
	 * 
	 * @param id
	 *            the internal identification
	 * @param name
	 *            the name of the item
	 * @param checkerClassName
	 *            the key of the corresponding checker class
	 */
	public DefaultCheckerItem(final String id, final String name,
                              final String checkerClassName) {
        // The description defaults to null, and the help text then mirrors it, so both end up
        // null.
        this(id, name, null, checkerClassName);
	}

    public DefaultCheckerItem(final String id, final String name,
            final String description, final String checkerClassName) {
        // The description is reused as the help text.
        this(id, name, description, description, null, checkerClassName);
    }
    
	public DefaultCheckerItem(final String id, final String name,
                             final String description, final String help, 
                             final String checkerClassName) {
        this(id, name, description, help, null, checkerClassName);
    }

	/**
	 * Constructor.
	 * 
	 * @param id
	 *            the internal identification
	 * @param name
	 *            the name of the item
	 * @param description
	 *            a text description for the item
	 * @param help
	 *            a help text
	 * @param icon
	 *            the icon assigned to the configuration item
	 * @param checkerClassName
	 *            the key of the corresponding checker class
	 */
	public DefaultCheckerItem(final String id, final String name,
                              final String description, final String help, 
                              final Icon icon, final String checkerClassName) {
        this(id, name, description, help, icon, checkerClassName, null);
    }

	/**
	 * Constructor.
	 * 
	 * @param id
	 *            the internal identification
	 * @param name
	 *            the name of the item
	 * @param description
	 *            a text description for the item
	 * @param help
	 *            a help text
	 * @param icon
	 *            the icon assigned to the configuration item
	 * @param checkerClassName
	 *            the key of the corresponding checker class
	 * @param editorClassName
	 *            the key of the corresponding editor class
	 */
	public DefaultCheckerItem(final String id, final String name,
			                      final String description, final String help, 
	                              final Icon icon, final String checkerClassName, 
	                              final String editorClassName) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.help = help;
		
		// A null icon falls back to the bundled default icon. If that resource is missing, the
		// icon stays null.
		Icon useIcon = icon;
		if (useIcon == null) {
		    // getClass() resolves against the runtime subclass's loader. The path is absolute, so
		    // the package does not matter.
		    URL iconUrl = getClass().getResource(DEFAULT_CHECKER_ICON_PATH);
		    if (iconUrl != null) {
		        useIcon = new ImageIcon(iconUrl);
		    }
		}
		this.icon = useIcon;
		this.checkerClassName = checkerClassName;
		this.editorClassName = editorClassName;
	}

	/**
	 * Get the checker class name.
	 * 
	 * @return the class name
	 */
	public String getCheckerClassName() {
		return checkerClassName;
	}

	/**
	 * Get the text description.
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Get the editor class name.
	 * 
	 * @return the class name
	 */
	public String getEditorClassName() {
		return editorClassName;
	}

	/**
	 * Get the help text.
	 * 
	 * @return the help text
	 */
	public String getHelpText() {
		return help;
	}

	/**
	 * Get the icon.
	 * 
	 * @return the icon
	 */
	public Icon getIcon() {
		return icon;
	}

	/**
	 * Get the internal identifier.
	 * 
	 * @return the identifier
	 */
	public String getId() {
		return id;
	}

	/**
	 * Get the name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * Create a cloned item of this item.
	 * 
	 * @return cloned item
	 */
	public CheckerConfigurationItem cloneItem() {
		// Every field is final and passed through as is. The icon is already resolved, so the
		// default-icon lookup does not run again. Subclasses with extra state override this method
		// to copy it.
		return new DefaultCheckerItem(id, name, description, help, icon,
				checkerClassName, editorClassName);
	}
}
