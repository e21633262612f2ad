/*
 * Unchecked exception for failures inside the name converter; SystematicNameConverter catches it
 * around parsing and rethrows it as a checked NameFormatException.
 */
package beldetia.marvin.io.formats.name.nameimport;

/**
 * Exception related to the IUPAC converter component.
 */
public class MolNameFormatException extends RuntimeException {
	
	
    private static final long serialVersionUID = 1L;

	public MolNameFormatException() {super();}
    public MolNameFormatException(String msg) {super(msg);}
    
    /**
     * Raised for lexing failures, so callers can tell them apart.
     */
    public static class LexerException extends MolNameFormatException{
    	private static final long serialVersionUID = -8308377212131678737L;
    	
    	public LexerException(String msg){super(msg);}
    }
}
