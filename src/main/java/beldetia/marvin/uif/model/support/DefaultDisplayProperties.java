/*
 * Holds an item's optional display name, icon and help ID as observable bean properties, and each
 * setter fires a change event. The icon can be set directly or given as a resource path. A path is
 * resolved through IconRepository only when getIcon is first called, and the result is cached.
 */
package beldetia.marvin.uif.model.support;

import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.resource.IconRepository;
import beldetia.marvin.uif.util.bean.Model;

import javax.swing.Icon;

/**
 * Plain {@link DisplayProperties}; an icon given by path is loaded through the
 * {@link IconRepository} when first asked.
 */
public class DefaultDisplayProperties extends Model implements DisplayProperties {

    private static final long serialVersionUID = 1L;
    private String displayName;
    /**
     * This field is transient, so after deserialization it is null and getIcon reloads it from
     * iconPath.
     */
    private transient Icon icon;
    private String iconPath;
    private String helpID;

    public DefaultDisplayProperties() {
    }

    public DefaultDisplayProperties(String displayName, String iconPath, String helpID) {
        this.displayName = displayName;
        this.iconPath = iconPath;
        this.helpID = helpID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        String old = displayName;
        displayName = name;
        firePropertyChange("displayName", old, name);
    }

    public Icon getIcon() {
        if (icon == null && iconPath != null) {
            // A null result from the repository is not cached, so later calls try the path again.
            icon = IconRepository.getIcon(iconPath);
        }
        return icon;
    }

    public void setIcon(Icon icon) {
        Icon old = this.icon;
        this.icon = icon;
        firePropertyChange("icon", old, icon);
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String path) {
        // Clears the cached icon so the new path gets loaded. The event is named "icon", not
        // "iconPath", and its new value is loaded at once by getIcon.
        Icon old = icon;
        iconPath = path;
        icon = null;
        firePropertyChange("icon", old, getIcon());
    }

    public String getHelpID() {
        return helpID;
    }

    public void setHelpID(String helpID) {
        String old = this.helpID;
        this.helpID = helpID;
        firePropertyChange("helpID", old, helpID);
    }

    /** Whether nothing is set. */
    public boolean isEmpty() {
        return displayName == null && iconPath == null && icon == null && helpID == null;
    }
}
