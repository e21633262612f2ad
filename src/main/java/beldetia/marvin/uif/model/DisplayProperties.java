package beldetia.marvin.uif.model;

import beldetia.marvin.uif.util.bean.Observable;

import javax.swing.Icon;

/**
 * How an item is shown where it differs from its action: a display name (with '&amp;'
 * mnemonic marker), an icon and a help id. Null values mean "as the action says".
 */
public interface DisplayProperties extends Observable {

    public String getDisplayName();

    /**
     * Null falls back to the action's name. A '&' marks the mnemonic letter.
     */
    public void setDisplayName(String name);

    public Icon getIcon();

    public void setIcon(Icon icon);

    /** The resource path of the icon, if it was given as one. */
    public String getIconPath();

    public void setIconPath(String path);

    public String getHelpID();

    /**
     * Null falls back to the action's help ID.
     */
    public void setHelpID(String helpID);
}
