/*
 * Node of the tree the CDX readers build: each object holds an int type code, an id, a map of
 * named properties, a parent link, a first-child link and prev/next links that chain siblings. No
 * setter updates a reverse pointer, so callers wire both ends themselves, as CDXMLImport does by
 * pairing setNext with setPrev and setting each child's parent.
 */
package beldetia.marvin.io.formats.cdx;

import java.util.HashMap;

public class CDXObject {

    private CDXObject prev;
    private CDXObject next;
    private CDXObject firstChild;
    /**
     * Becomes true only through setFirstChild and is never reset, even if that call passes null.
     */
    private boolean hasChild;
    private CDXObject parent;
    private int type;
    private HashMap prop;
    /**
     * Stays -1 unless ID(int) or setID is called.
     */
    private int id;

    public CDXObject() {
        prev = null;
        next = null;
        firstChild = null;
        hasChild = false;
        parent = null;
        type = 0;
        prop = new HashMap();
        id = -1;
    }

    public CDXObject(int t) {
        prev = null;
        next = null;
        firstChild = null;
        hasChild = false;
        parent = null;
        type = t;
        prop = new HashMap();
        id = -1;
    }

    /**
     * p becomes the previous sibling, not the parent; parent stays null.
     */
    public CDXObject(int t, CDXObject p) {
        prev = p;
        next = null;
        firstChild = null;
        hasChild = false;
        parent = null;
        type = t;
        prop = new HashMap();
        id = -1;
    }

    public String ID() {
        return Integer.toString(id);
    }

    public void ID(int d) {
        id = d;
    }

    public int getID() {
        return id;
    }

    public void setID(int d) {
        ID(d);
    }

    public CDXObject Next() {
        return next;
    }

    public CDXObject Prev() {
        return prev;
    }

    /**
     * Only the forward link changes; call setPrev on o to keep the chain doubly linked.
     */
    public void setNext(CDXObject o) {
        next = o;
    }

    public void setPrev(CDXObject o) {
        prev = o;
    }

    public void setFirstChild(CDXObject o) {
        hasChild = true;
        firstChild = o;
    }

    public CDXObject firstChild() {
        return firstChild;
    }

    public boolean hasChild() {
        return hasChild;
    }

    public CDXObject Parent() {
        return parent;
    }

    public void setParent(CDXObject o) {
        parent = o;
    }

    public void setType(int t) {
        type = t;
    }

    public int Type() {
        return type;
    }

    public Object Prop(Object s) {
        return Property(s);
    }

    public Object getProperty(Object s) {
        if (hasProp(s)) {
            return Property(s);
        } else {
            return null;
        }
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value; hasProp tells
     * the two apart.
     */
    public Object Property(Object s) {
        if (prop.containsKey(s)) {
            return prop.get(s);
        } else {
            return null;
        }

    }

    public boolean hasProp(Object s) {
        if (prop.containsKey(s)) {
            return true;
        } else {
            return false;
        }
    }

    public void setProperty(Object s, Object o) {
        prop.put(s,o);
    }

    /**
     * Concatenates onto an existing value, so with Text holding CH, appending 3 leaves CH3; the
     * cast throws ClassCastException if the stored value is not a String.
     */
    public void appendProperty(Object s,String t) {
        if (hasProp(s)) {
            String u = (String)getProperty(s);
            setProperty(s,u+t);
        } else {
            setProperty(s,t);
        }
    }

    /**
     * With a parent, type and parent type print in hex along with the id, e.g. Type: 8004 Id: 5
     * Parent: 8003; without one the type prints in decimal and the id is left out, so a root of
     * type 0x8000 shows Type: 32768.
     */
    public String toString() {
        String str = "";
        if (parent != null)
            str += "Type: " + Integer.toHexString(type) + " " +
                    "Id: " + id + " " +
                    "Parent: " + Integer.toHexString(parent.type) + "\n";
        else
            str += "Type: " + type + " Parent: null" + "\n";
        // Properties follow HashMap iteration order, which is unspecified.
        Object props[] = prop.keySet().toArray();
        for (int i = 0; i < prop.size(); i++)
            str += props[i] + ": " + prop.get(props[i]) + " ";
        return str + "\n";
    }
}
