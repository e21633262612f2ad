/*
 * An ordered context that maps class keys to bound objects. bind appends an entry under either an
 * explicit class or the object's runtime class. Lookups scan the entries in bind order and match
 * any entry whose key is the requested class or a subtype of it.
 */
package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.action.Context;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SimpleContext implements Context {

    private static final Context EMPTY_CONTEXT = new SimpleContext(Collections.EMPTY_SET);

    /**
     * The same key may be bound many times, and in lookup the earliest entry wins.
     */
    private LinkedList content = new LinkedList();

    public SimpleContext(Collection objects) {
        this();
        for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
            bind(iterator.next());
        }
    }

    public SimpleContext() {
        super();
    }

    public static Context emptyContext() {
        return EMPTY_CONTEXT;
    }

    public void bind(Object object) {
        // The runtime class becomes the key, so a null object fails in getClass.
        bind(object.getClass(), object);
    }

    public void bind(Class key, Object object) {
        content.add(new Entry(key, object));
    }

    public Object lookup(Class key) {
        for (Iterator iterator = content.iterator(); iterator.hasNext();) {
            Entry entry = (Entry)iterator.next();
            // After bind(Integer.valueOf(1)), lookup(Number.class) returns that Integer because
            // Number is assignable from Integer; lookup(String.class) returns null.
            if (entry.isInstanceOf(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public Object[] lookupAll(Class key) {
        List result = new ArrayList();
        for (Iterator iterator = content.iterator(); iterator.hasNext();) {
            Entry entry = (Entry)iterator.next();
            if (entry.isInstanceOf(key)) {
                result.add(entry.getValue());
            }
        }
        // The array is typed by the key: an Integer and a Long bound give a Number[] of both, in
        // bind order, for Number.class.
        return result.toArray((Object[])Array.newInstance(key, result.size()));
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SimpleContext)) {
            return false;
        }
        // Entry does not override equals, so entries compare by identity: two contexts are equal
        // only if they share the same Entry objects, as a fresh clone does.
        return content.equals(((SimpleContext)obj).content);
    }

    public int hashCode() {
        return content.hashCode();
    }

    public Object clone() {
        Object result;
        try {
            result = super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
        ((SimpleContext)result).content = (LinkedList)content.clone();
        return result;
    }

    private static class Entry {

        private Class clazz;
        private Object value;

        public Entry(Class clazz, Object value) {
            this.clazz = clazz;
            this.value = value;
        }

        public boolean isInstanceOf(Class clazz) {
            return clazz.isAssignableFrom(this.clazz);
        }

        public Object getValue() {
            return value;
        }

    }

}
