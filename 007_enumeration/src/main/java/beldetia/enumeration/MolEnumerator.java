package beldetia.enumeration;

import beldetia.struc.Molecule;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Base of the enumerators that give the molecules a generic (Markush) structure stands for, one
 * by one.
 */
public abstract class MolEnumerator implements Enumeration<Object> {
    /** The licence environment the enumeration runs in. */
    protected String licenseEnvironment = "";

    /** Sets the licence environment the enumeration runs in. */
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    /** Tells whether there are more molecules. */
    public abstract boolean hasMoreElements0();

    /**
     * Gives the next molecule.
     * @param random pick a random one instead of the next one in order
     */
    public abstract Molecule nextElement0(boolean random);

    public boolean hasMoreElements() {
        return hasMoreElements0();
    }

    /**
     * Gives the next molecule.
     * @throws NoSuchElementException if there are no more
     */
    public Object nextElement() {
        if (!hasMoreElements0()) {
            throw new NoSuchElementException();
        }
        return nextElement0(false);
    }
}
