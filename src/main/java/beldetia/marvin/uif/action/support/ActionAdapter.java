/*
 * Exposes a Swing Action's values as typed bean properties. Each getter and setter reads or writes
 * one action value under its key, so the action remains the only store. A ChangeDelagator
 * registered on the action turns its value changes into property change events on this adapter,
 * renaming the keys through nameMap. dispose detaches that listener from the action.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.util.bean.Model;
import beldetia.marvin.uif.util.listener.ActionPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public final class ActionAdapter extends Model implements ActionProperties {

    /**
     * Maps action value keys to the bean property names fired by this adapter; changes to keys not
     * listed here raise no event.
     */
    private static final Map nameMap;

    static {
        Map map = new HashMap();
        map.put(Action.NAME, "name");
        map.put("NamePattern", "namePattern");
        map.put(Action.ACCELERATOR_KEY, "accelerator");
        map.put("DisplayedMnemonicIndex", "displayedMnemonicIndex");
        map.put("LargeIcon", "largeIcon");
        map.put(Action.LONG_DESCRIPTION, "longDescription");
        map.put(Action.MNEMONIC_KEY, "mnemonicKey");
        map.put(Action.SHORT_DESCRIPTION, "shortDescription");
        map.put(Action.SMALL_ICON, "smallIcon");
        map.put("HelpID", "helpID");
        nameMap = Collections.unmodifiableMap(map);
    }

    private Action delegate;
    private PropertyChangeListener listener;

    public ActionAdapter(Action delegate) {
        // Rejected up front so every accessor can use the delegate without a null check.
        if (delegate == null) {
            throw new NullPointerException();
        }
        setDelegate(delegate);
    }

    /**
     * After this, changes to the action no longer reach this adapter's listeners, though the
     * delegate is still read and written by the accessors.
     */
    public void dispose() {
        delegate.removePropertyChangeListener(listener);
    }

    private void setDelegate(Action delegate) {
        this.delegate = delegate;
        // The listener is given both this adapter and the action, and ChangeDelagator forwards its
        // callbacks to propertyChanged.
        listener = new ChangeDelagator(this, this.delegate);
        this.delegate.addPropertyChangeListener(listener);
    }

    public KeyStroke getAccelerator() {
        // Each getter casts the stored value, so a value of another type under the same key throws
        // ClassCastException.
        return (KeyStroke)delegate.getValue(Action.ACCELERATOR_KEY);
    }

    public void setAccelerator(KeyStroke accelerator) {
        delegate.putValue(Action.ACCELERATOR_KEY, accelerator);
    }

    public Integer getDisplayedMnemonicIndex() {
        return (Integer)delegate.getValue("DisplayedMnemonicIndex");
    }

    public void setDisplayedMnemonicIndex(Integer displayedMnemonicIndex) {
        delegate.putValue("DisplayedMnemonicIndex", displayedMnemonicIndex);
    }

    public Icon getLargeIcon() {
        return (Icon)delegate.getValue("LargeIcon");
    }

    public void setLargeIcon(Icon icon) {
        delegate.putValue("LargeIcon", icon);
    }

    public String getLongDescription() {
        return (String)delegate.getValue(Action.LONG_DESCRIPTION);
    }

    public void setLongDescription(String description) {
        delegate.putValue(Action.LONG_DESCRIPTION, description);
    }

    public Integer getMnemonicKey() {
        return (Integer)delegate.getValue(Action.MNEMONIC_KEY);
    }

    public void setMnemonicKey(Integer key) {
        delegate.putValue(Action.MNEMONIC_KEY, key);
    }

    public String getName() {
        return (String)delegate.getValue(Action.NAME);
    }

    public void setName(String name) {
        delegate.putValue(Action.NAME, name);
    }

    public String getShortDescription() {
        return (String)delegate.getValue(Action.SHORT_DESCRIPTION);
    }

    public void setShortDescription(String shortDescription) {
        delegate.putValue(Action.SHORT_DESCRIPTION, shortDescription);
    }

    public Icon getSmallIcon() {
        return (Icon)delegate.getValue(Action.SMALL_ICON);
    }

    public void setSmallIcon(Icon icon) {
        delegate.putValue(Action.SMALL_ICON, icon);
    }

    public String getNamePattern() {
        return (String)delegate.getValue("NamePattern");
    }

    public void setNamePattern(String name) {
        delegate.putValue("NamePattern", name);
    }

    private void propertyChanged(PropertyChangeEvent e) {
        // A null property name means any value may have changed, so it is passed on as a
        // null-named event.
        if (e.getPropertyName() == null) {
            firePropertyChange(null, null, null);
        } else if (nameMap.containsKey(e.getPropertyName())) {
            // For example, a change to Action.SMALL_ICON is fired as smallIcon with the action's
            // old and new values.
            firePropertyChange((String)nameMap.get(e.getPropertyName()), e.getOldValue(), e.getNewValue());
        }
    }

    public String getHelpID() {
        return (String)delegate.getValue("HelpID");
    }

    public void setHelpID(String helpID) {
        delegate.putValue("HelpID", helpID);
    }

    /**
     * Bridges ActionPropertyChangeListener callbacks to the private propertyChanged of the target
     * adapter.
     */
    private static class ChangeDelagator extends ActionPropertyChangeListener {

        public ChangeDelagator(ActionAdapter target, Action action) {
            super(target, action);
        }

        protected void actionPropertyChanged(Object aTarget, Action action, PropertyChangeEvent e) {
            ActionAdapter target = (ActionAdapter)aTarget;
            target.propertyChanged(e);
        }

    }

}
