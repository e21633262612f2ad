/*
 * Turns text into Completable objects: signature strings such as "name(type arg, [type opt])"
 * become DefaultCompletable functions or plug-ins, and tab-separated lines become
 * UserDefinedCompletable macros. parseString does the signature work and throws ParseException.
 * The public parse methods catch that exception and return null, so callers test for null instead.
 */
package beldetia.marvin.util.codeassist;

import beldetia.jep.UserParam;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class CompletableFactory
{
    /**
     * The class offers only static factory methods; the private constructor prevents instances.
     */
    private CompletableFactory() {}
    
    /**
     * Parses a string of the form {@code name(type arg, [type optionalArg], ...)}.
     * A {@code [...} entry marks the previous argument as multiple.
     */
    static Completable parseString( String function, Completable.CompletableType type ) throws ParseException
    {
        Completable ci = null;

        // Only the first '(' and the first ')' are used, and the name is everything before '('
        // without trimming, so "max (int a)" gives the name "max ".
        int leftIndex = function.indexOf( '(' );
        int rightIndex = function.indexOf( ')' );

        if( leftIndex > -1 && rightIndex > -1 )
        {
            String functionName = function.substring( 0, leftIndex );
            List args = new LinkedList();

            // Empty parentheses skip argument parsing and give a completable with an empty
            // parameter array.
            if( leftIndex + 1 < rightIndex )
            {
                String[] argNamesType = function.substring( leftIndex + 1, rightIndex).split( "," );
                for( int i = 0; i < argNamesType.length; i++ )
                {
                    boolean mandatory = true;
                    argNamesType[i] = argNamesType[i].trim();

                    // Worked case: "max(int a, [int b], [...)" yields a mandatory int a, then an
                    // optional int b. The "[..." entry then rebuilds b as multiple, keeping its
                    // name, type, mandatory flag and default value.
                    if(argNamesType[i].equalsIgnoreCase("[...")) {
                        int last = args.size() - 1;
                        UserParam up = (UserParam) args.get(last);
                        args.set(last, new UserParam(up.getName(), up.getType(), up.isMandatory(), true, up.getDefaultValue()));
                        continue;
                    }
                    
                    // A leading '[' makes the argument optional; the brackets are stripped below,
                    // with or without the closing ']'.
                    if( argNamesType[i].charAt( 0 ) == '[' )
                        mandatory = false;
                    
                    // A mandatory entry that ends in ']' without a leading '[' adds no parameter
                    // and raises no error.
                    if( !argNamesType[i].endsWith( "]" ) || !mandatory)
                    {
                        if( !mandatory )
                            argNamesType[i] = argNamesType[i].substring( 1, argNamesType[i].endsWith( "]" ) ? argNamesType[i].length() - 1 : argNamesType[i].length() );

                        // Type and name split at the first space, so "int count" gives type "int"
                        // and name "count"; an entry with no space is rejected.
                        int whiteSpaceIndex = argNamesType[i].indexOf( ' ' );
                        if( whiteSpaceIndex > -1 )
                        {
                            String argType = argNamesType[i].substring( 0, whiteSpaceIndex );
                            String name = argNamesType[i].substring( whiteSpaceIndex + 1 );
                            args.add( new UserParam( name, argType, mandatory ) );
                        }
                        else
                        {
                            throw new ParseException( "Not a valid CompletionItem, Invalid Argument: '" + argNamesType[i] + "'", -1 );
                        }
                    }
                }
            }

            ci = new DefaultCompletable( functionName, type, (UserParam[]) args.toArray( new UserParam[0] ) );
        }
        else
        {
            throw new ParseException( "Not a valid CompletionItem: missing '(' or ')'", -1 );
        }

        return ci;
    }
    
    /**
     * @param function
     * @return a CompletionItem if given string is a function, null otherwise.
     */
    public static Completable parseAsFunction( String function )
    {
        Completable completable = null;
        try
        {
            completable = parseString( function, Completable.CompletableType.FUNCTION );
        }
        catch( ParseException e )
        {
            return null;
        }

        return completable;
    }
    
    /**
     * @param function
     * @return a CompletionItem if given string is a plug-in function, null otherwise.
     */
    public static Completable parseAsPlugIn( String function )
    {
        Completable completable = null;
        try
        {
            completable = parseString( function, Completable.CompletableType.PLUG_IN );
        }
        catch( ParseException e )
        {
            return null;
        }

        return completable;
    }
    
    /**
     * @param macro
     * @return a {@link UserDefinedCompletable} built from three tab separated fields,
     * or null if the string does not have exactly three fields.
     */
    public static Completable parseAsMacro(String macro) {
        // String.split drops trailing empty fields, so a line ending in a tab has fewer than three
        // fields and yields null.
        String[] macroFields = macro.split("\t");
        UserDefinedCompletable udc = null;
        
        if(macroFields.length == 3) {
            for(int i=0; i< 3; i++) {
                // After splitting, each field turns the two-character escapes backslash-t and
                // backslash-n into a real tab and newline, so escaped tabs never create extra
                // fields.
                macroFields[i] = macroFields[i].replaceAll("\\\\t", "\t");
                macroFields[i] = macroFields[i].replaceAll("\\\\n", "\n");
            }
            
            udc = new UserDefinedCompletable(macroFields[0], macroFields[1], macroFields[2]);
        }
        
        return udc;
    }
}
