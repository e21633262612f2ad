package beldetia.marvin.util.codeassist;

import beldetia.jep.UserParam;

/**
 * Default implementation of {@link Completable}.
 * It represents a function or a variable.
 */
public class DefaultCompletable implements Completable, Comparable<Completable>
{
    /**
     * Categories of a completable default to {@code {UNCATEGORIZED}}.
     */
    protected static final String UNCATEGORIZED= "Uncategorized";
    
    private String                name;
    private String                description;
    private String                parameterDesc;
    private UserParam[]           parameters;
    private CompletableType       type;
    private String                returnType;
    private String[]              categories;
    private String                examples;
    
    /**
     * @param name the name of the {@link Completable}.
     * @param type the {@link CompletableType}.
     */
    public DefaultCompletable( String name, CompletableType type )
    {
        this( name, type, new UserParam[0] );
    }
    
    /**
     * @param name the name of the {@link Completable}.
     * @param type the {@link CompletableType}.
     * @param description a description for the {@link Completable}.
     */
    public DefaultCompletable( String name, CompletableType type, String description )
    {
        this( name, type, new UserParam[0], "Unknown", description );
    }

    /**
     * Constructor used for functions.
     * @param name the name of the function.
     * @param t the {@link CompletableType}.
     * @param ps the parameters of the function. May be {@code null}.
     */
    public DefaultCompletable( String name, CompletableType t, UserParam[] ps )
    {
        this( name, t, ps, "Unknown" );
    }

    /**
     * Constructor used for functions.
     * @param name the name of the function.
     * @param t the {@link CompletableType}.
     * @param ps the parameters of the function. May be {@code null}.
     * @param returnType the type of the returned value.
     */
    public DefaultCompletable( String name, CompletableType t, UserParam[] ps, String returnType )
    {
        this( name, t, ps, returnType, "No Description" );
    }

    /**
     * Constructor used for functions.
     * @param name the name of the function.
     * @param t the {@link CompletableType}.
     * @param ps the parameters of the function. May be {@code null}.
     * @param returnType the type of the returned value.
     * @param description the description of the function.
     */
    public DefaultCompletable( String name, CompletableType t, UserParam[] ps, String returnType, String description )
    {
        this( name, t, ps, returnType, description, "No Examples" );
    }
    
    /**
     * Constructor used for functions.
     * @param name the name of the function.
     * @param t the {@link CompletableType}.
     * @param ps the parameters of the function. May be {@code null}.
     * @param returnType the type of the returned value.
     * @param description the description of the function.
     * @param examples the examples of the function.
     */
    public DefaultCompletable( String name, CompletableType t, UserParam[] ps, String returnType, String description, String examples )
    {
        this( name, t, ps, returnType, description, examples, new String[] { UNCATEGORIZED } );
    }
    
    /**
     * Constructor used for functions.
     * @param name the name of the function.
     * @param t the {@link CompletableType}.
     * @param ps the parameters of the function. May be {@code null}.
     * @param returnType the type of the returned value.
     * @param description the description of the function.
     * @param categories the categories in which this completable belong.
     * @param examples the examples of the function.
     */
    public DefaultCompletable( String name, CompletableType t, UserParam[] ps, String returnType, String description, String examples, String[] categories )
    {
        // Null arguments are replaced by placeholders, so name, parameters, return type and
        // description are never null right after construction. Categories and examples keep null.
        this.name= name == null ? "Unnamed" : name;
        this.type= t;
        this.parameters= ps == null ? new UserParam[0] : ps;
        this.returnType= returnType == null ? "Unknown" : returnType;
        this.description= description == null ? "No Description" : description;
        // The arrays are stored as given, not copied; cloneCompletable shares them with the
        // original too.
        this.categories= categories;
        this.examples= examples;
        // The parameter description is always reset to the placeholder here and must be set
        // afterwards with setParameterDescription.
        this.parameterDesc= "No Description";
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription()
    {
        return this.description;
    }

    /**
     * {@inheritDoc}
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * {@inheritDoc}.
     * Returns a non {@code null} array unless {@code null} was set with {@link #setParameters}.
     */
    public UserParam[] getParameters()
    {
        return this.parameters;
    }

    /**
     * 
     * @param params sets the parameter list of the {@link DefaultCompletable}.
     */
    public void setParameters( UserParam[] params )
    {
        this.parameters= params;
    }
    
    /**
     * {@inheritDoc}
     */
    public CompletableType getType()
    {
        return this.type;
    }

    /**
     * Sets the CompletionType of this CompletionItem.
     */
    public void setType( CompletableType type )
    {
        this.type= type;
    }

    /**
     * {@inheritDoc}
     */
    public String getReturnType()
    {
        return this.returnType;
    }
    
    /**
     * {@inheritDoc}
     */
    public String[] getCategories()
    {
        return this.categories;
    }
    
    /**
     * Gets the examples of this {@link DefaultCompletable}.
     * Examples are formated as html.
     * 
     * @return the examples, may be {@code null}.
     */
    public String getExample()
    {
        return this.examples;
    }

    public String getParameterDescription()
    {
        return parameterDesc;
    }

    public void setParameterDescription( String parameterDesc )
    {
        this.parameterDesc= parameterDesc;
    }

    public int compareTo( Completable citem )
    {
        // Ordering follows the full signature text from toString, so items with the same name but
        // different parameters sort next to each other.
        return toString().compareTo( citem.toString() );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Produces the signature form that parseString reads, for example "f(int a, [str b])". A
        // multiple parameter is written as "int a, [..., a]", so the output may not parse back
        // into the same item.
        StringBuilder buffer= new StringBuilder( this.name );
        
        // A null array set through setParameters makes this line throw NullPointerException.
        if( this.parameters.length > 0 )
        {
            for( int i= 0; i < this.parameters.length; i++ )
            {
                buffer.append( i == 0 ? "(" : ", " );
                
                if( !this.parameters[i].isMandatory() )
                {
                    buffer.append( "[" );
                }
                
                buffer.append( (this.parameters[i].getType().trim().length() == 0 ? "Unknown" : this.parameters[i].getType().trim()) + " " );
                buffer.append( this.parameters[i].getName().trim().length() == 0 ? "Unnamed" : this.parameters[i].getName().trim() );
                
                if( this.parameters[i].isMultiple() )
                    buffer.append( ", ["+ "..., " + (this.parameters[i].getName().trim().length() == 0 ? "Unnamed" : this.parameters[i].getName().trim()) + "]" );
                
                if( !this.parameters[i].isMandatory() )
                    buffer.append( "]" );
            }
            
            buffer.append( ")" );
        }
        else if( this.type != CompletableType.CONSTANT )
        {
            buffer.append( "()" );
        }
        
        return buffer.toString();
    }
    
    /**
     * Like {@link #toString}, but lists only the names of the
     * mandatory arguments.
     * 
     * @return the name of the {@link Completable} with the mandatory argument names inside parenthesis,
     * empty parenthesis if there are no arguments, and no parenthesis for constants.
     */
    public String toSimpleString()
    {
        StringBuilder buffer= new StringBuilder( this.name );
        
        if( this.parameters.length > 0 )
        {
            buffer.append( "(" );
            
            // Counts written names so that commas go only between mandatory arguments; if all
            // arguments are optional, the result is "name()".
            int argCounter= 0;
            for( int i= 0; i < this.parameters.length; i++ )
            {
                if( this.parameters[i].isMandatory() )
                {
                    if( argCounter > 0 )
                        buffer.append( ", " );
                    
                    argCounter++;
                    buffer.append( this.parameters[i].getName().trim().length() == 0 ? "Unnamed" : this.parameters[i].getName().trim() );
                }
            }
            
            buffer.append( ")" );
        }
        else if( this.type != CompletableType.CONSTANT )
        {
            buffer.append( "()" );
        }
        
        return buffer.toString();
    }
    
    /**
     * Checks if this {@link DefaultCompletable} match the given category.
     * 
     * @param category the category to check.
     * @return {@code true} if matches the given category, false otherwise.
     */
    public boolean matchCategory( String category )
    {
        // Matching ignores case. A null categories array, allowed by the constructor, throws
        // NullPointerException here.
        for( int i= 0; i < categories.length; i++ )
            if( categories[i].equalsIgnoreCase( category ) )
                return true;
        
        return false;
    }
    
    /**
     * @return a copy of this instance.
     */
    public DefaultCompletable cloneCompletable()
    {
        // The parameter description is not passed on, so the copy falls back to the placeholder
        // text.
        return new DefaultCompletable( name, type, parameters, returnType, description, examples, categories );
    }
    
    /**
     * Two {@link DefaultCompletable} are equals is they have the same string representation, ignoring case.
     * @param o the {@link Object} to test the equality with.
     * @return true if the given {@link Object} is equals to this one, false otherwise.
     */
    @Override
    public boolean equals( Object o )
    {
        if( o instanceof DefaultCompletable )
        {
            // Equality ignores case but hashCode below does not, so two items that differ only in
            // case are equal yet can have different hash codes.
            return this.toString().equalsIgnoreCase( o.toString() );
        }
        
        return super.equals( o );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return this.toString().hashCode();
    }
}
