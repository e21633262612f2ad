package beldetia.marvin.uif.model;

import beldetia.marvin.uif.util.bean.Observable;

/**
 * An entry of a menu, popup or toolbar: refers to an action by its ID, or is a separator.
 * Property "visible" is fired when the visibility changes.
 */
public interface Item extends Observable {

    /**
     * DefaultItem gives every separator the same ID, "-".
     */
    public String getID();

    public boolean isSeparator();

    public boolean isVisible();

    public void setVisible(boolean visible);

    public DisplayProperties getDisplayProperties();
}
