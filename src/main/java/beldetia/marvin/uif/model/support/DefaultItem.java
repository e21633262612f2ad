/*
 * A single menu, popup or toolbar entry with a fixed ID and separator flag, a visibility bean
 * property and its own display properties. Subclasses such as item groups reuse the protected
 * constructor and the clone.
 */
package beldetia.marvin.uif.model.support;

import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.util.bean.Model;

/**
 * An action item or a separator (ID null or "separator" with the separator flag).
 */
public class DefaultItem extends Model implements Item {

    private static final long serialVersionUID = 1L;
    /**
     * Only the flag makes an item a separator: new DefaultItem("-") still reports isSeparator as
     * false.
     */
    public static final String SEPARATOR_ID = "-";

    private final String id;
    private final boolean separator;
    private boolean visible = true;
    private DefaultDisplayProperties displayProperties;

    public DefaultItem(String id) {
        this(id, false);
    }

    protected DefaultItem(String id, boolean separator) {
        this.id = id;
        this.separator = separator;
        // Every item owns a display properties object that is never null and starts out empty.
        this.displayProperties = new DefaultDisplayProperties();
    }

    public static DefaultItem createSeparator() {
        return new DefaultItem(SEPARATOR_ID, true);
    }

    public String getID() {
        return id;
    }

    public boolean isSeparator() {
        return separator;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        boolean old = this.visible;
        this.visible = visible;
        firePropertyChange("visible", old, visible);
    }

    public DisplayProperties getDisplayProperties() {
        return displayProperties;
    }

    @Override
    public Object clone() {
        DefaultItem c = (DefaultItem)super.clone();
        // Model.clone drops the listeners, and the display properties are cloned too, so the
        // copy's can be edited without changing the original's.
        c.displayProperties = (DefaultDisplayProperties)displayProperties.clone();
        return c;
    }

    @Override
    public String toString() {
        return separator ? "----" : id;
    }
}
