/*
 * An item group that also holds a toolbar button style, which starts as icon-only and fires
 * "style" when it changes.
 */
package beldetia.marvin.uif.model.support;

import beldetia.marvin.uif.model.ToolBarGroup;

/**
 * A toolbar item group with a button style.
 */
public class DefaultToolBarGroup extends DefaultItemGroup implements ToolBarGroup {

    private static final long serialVersionUID = 1L;
    private int buttonStyle = STYLE_ICON;

    public DefaultToolBarGroup(String id) {
        super(id);
    }

    public int getButtonStyle() {
        return buttonStyle;
    }

    public void setButtonStyle(int style) {
        int old = buttonStyle;
        buttonStyle = style;
        // Equal old and new styles fire nothing; values outside the three constants are stored as
        // given.
        firePropertyChange("style", old, style);
    }
}
