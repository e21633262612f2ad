package beldetia.marvin.util;

/**
 * A module reached by name: every operation is one call with an operation
 * name and one argument (an array when more are needed).
 */
public interface CallbackIface {

    /**
     * Performs a named operation.
     *
     * @param name  the operation name
     * @param param its argument, may be <code>null</code>
     * @return the result, <code>null</code> if the operation has none
     */
    Object callback(String name, Object param);
}
