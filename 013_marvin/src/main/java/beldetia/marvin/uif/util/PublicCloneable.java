package beldetia.marvin.uif.util;

/**
 * An object whose clone method is public and throws no checked exception, so that
 * containers (e.g. {@link Utils#clone(java.util.HashMap)}) can copy it deeply.
 */
public interface PublicCloneable extends Cloneable {

    public Object clone();
}
