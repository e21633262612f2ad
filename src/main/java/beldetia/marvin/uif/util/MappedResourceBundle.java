package beldetia.marvin.uif.util;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * A resource bundle wrapper that caches the set of keys of the wrapped
 * bundle, so that the presence of a key can be checked with contains.
 */
public class MappedResourceBundle extends ResourceBundle {

    /**
     * Every lookup and key listing is forwarded to this bundle, so it must not be null.
     */
    private ResourceBundle delegate;
    private Set keys;

    public MappedResourceBundle(ResourceBundle delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean equals(Object obj) {
        return delegate.equals(obj);
    }

    @Override
    public Enumeration getKeys() {
        return delegate.getKeys();
    }

    @Override
    public Locale getLocale() {
        return delegate.getLocale();
    }

    /**
     * The key set is filled on the first call and never refreshed afterwards.
     */
    public boolean contains(String key) {
        if (keys == null) {
            keys = new HashSet();
            for (Enumeration en = getKeys(); en.hasMoreElements();) {
                keys.add(en.nextElement());
            }
        }
        return keys.contains(key);
    }

    @Override
    protected Object handleGetObject(String key) {
        try {
            return delegate.getObject(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }

}
