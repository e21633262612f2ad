/*
 * Keeps constraints in a Vector whose live reference getVector hands out, so sorting it, as
 * CXNPotAlignment does, reorders this list; energy sums and match checks iterate every entry.
 */
package beldetia.marvin.alignment;

import java.util.Iterator;
import java.util.Vector;

/**
 * Holds constraints in a vector. This list is used by the
 * optimizer
 *
 */
class ConstraintList<T extends Constraint> implements Iterable<T> {
    // -------------- fields ----------------
    Vector<T> cl = new Vector<T>();

    // -------------- constr ----------------
    public ConstraintList() {
    }

    // -------------- is --------------------

    public boolean isMatch() {
        // An empty list counts as a match.
        for (Constraint c : this) {
            if (!c.isMatch()) {
                return false;
            }
        }
        return true;
    }

    public void resetDist() {
        for (Constraint c : this) {
            c.resetDist();
        }
    }

    public Iterator<T> iterator() {
        return cl.iterator();
    }

    public int size() {
        return cl.size();
    }

    /**
     * Vector.removeElementAt shifts later entries down one index.
     */
    public void remove(int i) {
        cl.removeElementAt(i);
    }

    public void add(T t) {
        cl.add(t);
    }

    public void removeAllElements() {
        cl.removeAllElements();
    }

    public T get(int i) {
        return cl.elementAt(i);
    }

    /**
     * Returns the raw Vector, so changes made through it act on this list directly.
     */
    public Vector getVector() {
        return cl;
    }

    public void addAll(ConstraintList<T> ecl) {
        cl.addAll(ecl.getVector());
    }

    public double getEnergy() {
        double result = 0;
        // Sums per-constraint energies; an empty list gives 0.
        for (Constraint c : this) {
            result += c.getEnergy();
        }
        return result;
    }

    public void print() {
        for (Constraint c : this) {
            System.err.println(c);
        }
    }
}
