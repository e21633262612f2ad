package beldetia.marvin.uif.util;

/**
 * An object whose clone method is public and throws no checked exception, so that
 * containers (e.g. {@link Utils#clone(java.util.HashMap)}) can copy it deeply.
 */
public interface PublicCloneable extends Cloneable {

    /** Returns the copy; the result type is the caller's (as the copy of a value of that type). */
    public <T> T clone();
}
