package beldetia.marvin.util.codeassist;

import beldetia.jep.UserParam;

/**
 * An item that code assist offers: a function, a plugin function, a constant
 * or a user-defined macro.
 */
public interface Completable extends Comparable<Completable>
{
    /** The kinds of items. */
    enum CompletableType
    {
        /**
         * USER_DEFINED marks the macros from CodeAssistMacrosHelper. CompletableDisplayHelper
         * leaves the "Returns" line out for CONSTANT items, even in exportable mode. Every kind is
         * still asked for parameters and a return type through this interface.
         */
        FUNCTION, PLUG_IN, CONSTANT, USER_DEFINED
    }

    /**
     * @return the name, as typed in an expression.
     */
    String getName();

    /**
     * @return the kind of the item.
     */
    CompletableType getType();

    /**
     * @return the description, may be HTML.
     */
    String getDescription();

    /**
     * @return the examples as HTML, may be {@code null}.
     */
    String getExample();

    /**
     * @return the parameters, never {@code null} for a function.
     */
    UserParam[] getParameters();

    /**
     * @return the type of the value the item gives.
     */
    String getReturnType();

    /**
     * @return the categories the item belongs to.
     */
    String[] getCategories();

    /**
     * @return the name with the mandatory argument names in parentheses.
     */
    String toSimpleString();

    /**
     * @param category a category name
     * @return {@code true} if the item belongs to the category (ignoring case).
     */
    boolean matchCategory( String category );
}
