package beldetia.marvin.util.codeassist;

import beldetia.jep.UserParam;

/**
 * A macro of the user: a name standing for an expression, with a description.
 * Choosing it inserts the expression.
 */
public class UserDefinedCompletable implements Completable
{
    /** The category of every user-defined item. */
    public static final String CATEGORY= "User defined";

    private final String name;
    private final String expression;
    private final String description;

    /**
     * @param name the name of the macro.
     * @param expression the expression it stands for.
     * @param description its description.
     */
    public UserDefinedCompletable( String name, String expression, String description )
    {
        this.name= name;
        this.expression= expression;
        this.description= description;
    }

    public String getName()
    {
        return name;
    }

    /**
     * @return the expression the macro stands for.
     */
    public String getExpression()
    {
        return expression;
    }

    public CompletableType getType()
    {
        return CompletableType.USER_DEFINED;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * @return the expression, as HTML.
     */
    public String getExample()
    {
        // "&" is replaced first so the entities added next are not escaped again. Example:
        // "a<b\nc" gives "a&lt;b<br>c".
        return expression == null ? null
                : expression.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\n", "<br>" );
    }

    public UserParam[] getParameters()
    {
        // A new empty array on each call; macros take no parameters.
        return new UserParam[0];
    }

    public String getReturnType()
    {
        return "Unknown";
    }

    public String[] getCategories()
    {
        // A new array on each call, so a caller that changes it cannot affect other items.
        return new String[] { CATEGORY };
    }

    public String toSimpleString()
    {
        return name;
    }

    public boolean matchCategory( String category )
    {
        // Case is ignored, so "user defined" matches; null gives false.
        return CATEGORY.equalsIgnoreCase( category );
    }

    public int compareTo( Completable c )
    {
        // Orders by name only, while equals compares all three fields, so two different macros
        // with the same name compare as 0. A null name throws NullPointerException here.
        return toString().compareTo( c.toString() );
    }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public boolean equals( Object o )
    {
        if( !(o instanceof UserDefinedCompletable) )
            return false;
        UserDefinedCompletable c= (UserDefinedCompletable) o;
        // Fields may be null. equals and hashCode use the same three fields, so they stay
        // consistent.
        return java.util.Objects.equals( name, c.name ) && java.util.Objects.equals( expression, c.expression )
                && java.util.Objects.equals( description, c.description );
    }

    @Override
    public int hashCode()
    {
        return java.util.Objects.hash( name, expression, description );
    }
}
