/*
 * Base for actions that have a selected state and a radio flag. Both are stored as action values
 * through AbstractExtendedAction's static helpers. Subclasses override stateChanged to react
 * whenever the Selected value changes.
 */
package beldetia.marvin.uif.action.support;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;

public abstract class AbstractStateAction extends AbstractExtendedAction {

    public AbstractStateAction() {
        this(false, false);
    }

    public AbstractStateAction(boolean selected, boolean radio) {
        this(null, selected, radio);
    }

    public AbstractStateAction(String text) {
        this(text, false, false);
    }

    public AbstractStateAction(String text, boolean selected, boolean radio) {
        this(text, null, selected, radio);
    }

    public AbstractStateAction(String text, Icon icon) {
        this(text, icon, false, false);
    }

    public AbstractStateAction(String text, Icon icon, boolean selected, boolean radio) {
        super(text, icon);
        setRadio(radio);
        setSelected(selected);
        // The listener is added after the initial setSelected, so the constructor's own selection
        // never calls stateChanged while a subclass is still being built.
        addPropertyChangeListener(new SelectionHandler());
    }

    public boolean isRadio() {
        return AbstractExtendedAction.isRadio(this);
    }

    public void setRadio(boolean radio) {
        AbstractExtendedAction.setRadio(this, radio);
    }

    protected void stateChanged() {
    }

    public void setSelected(boolean selected) {
        if (isSelected() != selected) {
            // Writing only on a real change avoids a redundant event; the resulting Selected
            // property change is what SelectionHandler turns into stateChanged.
            putValue("Selected", selected ? Boolean.TRUE : Boolean.FALSE);
        }
    }

    public boolean isSelected() {
        return AbstractExtendedAction.isSelected(this);
    }

    private class SelectionHandler implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            // Any Selected change reaches stateChanged, including one made by calling putValue
            // directly.
            if ("Selected".equals(e.getPropertyName())) {
                stateChanged();
            }
        }

    }

}
