package beldetia.marvin.util.codeassist;

import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the user's Chemical Terms macros. They are kept in the file
 * {@value #MACRO_FILE} of the user's settings folder, one macro a line: name,
 * expression and description separated by tabs (see
 * {@link CompletableFactory#parseAsMacro(String)}).
 */
public class CodeAssistMacrosHelper
{
    /** The macro file in the user's settings folder. */
    public static final String MACRO_FILE= "chemterms.macros";

    private final File file;
    /**
     * Guarded by this object; every method that touches the list is synchronized.
     */
    private final List<Completable> macros= new ArrayList<Completable>();

    /** Uses the macro file of the user's settings folder. */
    public CodeAssistMacrosHelper()
    {
        // readMacros also copes with a null file and then leaves no macros.
        this( DotfileUtil.getDotFile( MACRO_FILE ) );
    }

    /**
     * @param file the macro file.
     */
    public CodeAssistMacrosHelper( File file )
    {
        this.file= file;
    }

    /**
     * Reads the macros again from the file. A missing or unreadable file gives
     * no macros; lines that are not macros are skipped.
     */
    public synchronized void readMacros()
    {
        // Cleared first, so a missing file never leaves macros from an earlier read behind.
        macros.clear();
        if( file == null || !file.isFile() )
            return;
        try( BufferedReader r= new BufferedReader( new InputStreamReader( new FileInputStream( file ), StandardCharsets.UTF_8 ) ) )
        {
            String line;
            while( (line= r.readLine()) != null )
            {
                // Blank lines are skipped without being parsed.
                if( line.trim().length() == 0 )
                    continue;
                // A null result marks a line that is not a macro; such lines are dropped.
                Completable c= CompletableFactory.parseAsMacro( line );
                if( c != null )
                    macros.add( c );
            }
        }
        catch( IOException e )
        {
            // A read error partway through drops the macros already read, so the result is all or
            // nothing.
            macros.clear();
        }
    }

    /**
     * @return the macros read last.
     */
    public synchronized List<Completable> getMacros()
    {
        // A copy, so callers cannot change the list, and a later readMacros does not alter a list
        // already returned.
        return new ArrayList<Completable>( macros );
    }
}
