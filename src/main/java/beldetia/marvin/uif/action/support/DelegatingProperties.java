/*
 * Lays local values of one appearance context over a fallback ActionProperties. A key present in
 * the local map wins even when its value is null; otherwise the getter asks the fallback through
 * the matching getter. Setting stores the value in the map and fires an event with the effective
 * old value; reset removes the key and fires from the local value to the fallback's. Changes of
 * the fallback are passed on only for keys not overridden locally, so listeners see changes of the
 * value the getters return. The fallback may itself be a DelegatingProperties, which builds a
 * chain of contexts.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.util.bean.Model;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Properties of an action in one appearance context: a value set here overrides the one of
 * the fallback (the properties of the more general context); unset values come from the
 * fallback, whose changes are passed on.
 */
public class DelegatingProperties extends Model implements ActionProperties {

    /**
     * May be null; then every unset value reads as null and no fallback events arrive.
     */
    private final ActionProperties fallback;
    /**
     * Keyed by the PROPERTY_ names; containsKey, not a null check, tells a set value from an unset
     * one. For example, after setName(null) getName returns null even if the fallback's name is
     * "Open", until reset(PROPERTY_NAME) is called.
     */
    private final Map values = new HashMap();

    public DelegatingProperties(ActionProperties fallback) {
        this.fallback = fallback;
        if (fallback != null) {
            // The handler gets this object and the fallback and calls back fallbackChanged;
            // registering in the constructor means every later change of the fallback is seen.
            fallback.addPropertyChangeListener(new FallbackHandler(this, fallback));
        }
    }

    public ActionProperties getFallback() {
        return fallback;
    }

    private Object get(String key) {
        // A local entry is returned even when it holds null.
        if (values.containsKey(key)) {
            return values.get(key);
        }
        if (fallback == null) {
            return null;
        }
        // Maps the key to the matching fallback getter; a key that is none of these ten names
        // gives null.
        if (PROPERTY_ACCELERATOR.equals(key)) {
            return fallback.getAccelerator();
        } else if (PROPERTY_DISPLAYED_MNEMONIC_INDEX.equals(key)) {
            return fallback.getDisplayedMnemonicIndex();
        } else if (PROPERTY_LARGE_ICON.equals(key)) {
            return fallback.getLargeIcon();
        } else if (PROPERTY_LONG_DESCRIPTION.equals(key)) {
            return fallback.getLongDescription();
        } else if (PROPERTY_MNEMONIC_KEY.equals(key)) {
            return fallback.getMnemonicKey();
        } else if (PROPERTY_NAME.equals(key)) {
            return fallback.getName();
        } else if (PROPERTY_NAME_PATTERN.equals(key)) {
            return fallback.getNamePattern();
        } else if (PROPERTY_SHORT_DESCRIPTION.equals(key)) {
            return fallback.getShortDescription();
        } else if (PROPERTY_SMALL_ICON.equals(key)) {
            return fallback.getSmallIcon();
        } else if (PROPERTY_HELP_ID.equals(key)) {
            return fallback.getHelpID();
        }
        return null;
    }

    private void set(String key, Object value) {
        // The old value is the effective one, which can come from the fallback, so the first local
        // set of a name reports, for example, "Open" to "Open...".
        Object old = get(key);
        values.put(key, value);
        firePropertyChange(key, old, value);
    }

    /** Drops the local value, so the fallback's value is used again. */
    public void reset(String key) {
        Object old = get(key);
        values.remove(key);
        // After the removal get(key) yields the fallback's value, so the event's new value is what
        // the getters return from now on.
        firePropertyChange(key, old, get(key));
    }

    private void fallbackChanged(PropertyChangeEvent e) {
        // A null property name, which by the java.beans convention means any number of properties
        // changed, is always passed on. A named property with a local value is not passed on,
        // because the value this object shows did not change. The forwarded event keeps the
        // fallback's old and new values.
        if (e.getPropertyName() == null || !values.containsKey(e.getPropertyName())) {
            firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());
        }
    }

    /**
     * The casts hold because values enter the map only through these typed setters.
     */
    public KeyStroke getAccelerator() { return (KeyStroke)get(PROPERTY_ACCELERATOR); }
    public void setAccelerator(KeyStroke k) { set(PROPERTY_ACCELERATOR, k); }
    public Integer getDisplayedMnemonicIndex() { return (Integer)get(PROPERTY_DISPLAYED_MNEMONIC_INDEX); }
    public void setDisplayedMnemonicIndex(Integer i) { set(PROPERTY_DISPLAYED_MNEMONIC_INDEX, i); }
    public Icon getLargeIcon() { return (Icon)get(PROPERTY_LARGE_ICON); }
    public void setLargeIcon(Icon i) { set(PROPERTY_LARGE_ICON, i); }
    public String getLongDescription() { return (String)get(PROPERTY_LONG_DESCRIPTION); }
    public void setLongDescription(String s) { set(PROPERTY_LONG_DESCRIPTION, s); }
    public Integer getMnemonicKey() { return (Integer)get(PROPERTY_MNEMONIC_KEY); }
    public void setMnemonicKey(Integer k) { set(PROPERTY_MNEMONIC_KEY, k); }
    public String getName() { return (String)get(PROPERTY_NAME); }
    public void setName(String s) { set(PROPERTY_NAME, s); }
    public String getNamePattern() { return (String)get(PROPERTY_NAME_PATTERN); }
    public void setNamePattern(String s) { set(PROPERTY_NAME_PATTERN, s); }
    public String getShortDescription() { return (String)get(PROPERTY_SHORT_DESCRIPTION); }
    public void setShortDescription(String s) { set(PROPERTY_SHORT_DESCRIPTION, s); }
    public Icon getSmallIcon() { return (Icon)get(PROPERTY_SMALL_ICON); }
    public void setSmallIcon(Icon i) { set(PROPERTY_SMALL_ICON, i); }
    public String getHelpID() { return (String)get(PROPERTY_HELP_ID); }
    public void setHelpID(String s) { set(PROPERTY_HELP_ID, s); }

    private static class FallbackHandler extends WeakPropertyChangeListener {

        FallbackHandler(DelegatingProperties owner, ActionProperties source) {
            super(owner, source);
        }

        /**
         * The owner arrives as Object and is cast back to reach the private fallbackChanged.
         */
        protected void propertyChanged(Object owner, Object source, PropertyChangeEvent evt) {
            ((DelegatingProperties)owner).fallbackChanged(evt);
        }
    }
}
