package beldetia.marvin.util;

import java.io.IOException;

/**
 * An IOException, so callers catching IOException also catch this.
 */
public class MolExportException extends IOException {
	
	/**
     * Creates an exception with the specified error message. 
     */
    public MolExportException(String s) {
		super(s);
    }
    
    /**
     * Creates an exception with the specified error message
     * and the original throwable object that caused this exception. 
     */
    public MolExportException(String s, Throwable cause) {
		super(s);
		initCause(cause);
    }
    
    /**
     * Creates an exception with the original throwable object
     * that caused this exception. The error message of this 
     * exception will be inherited from the cause Throwable. 
     */
    public MolExportException(Throwable cause) {
    	// The message is copied from the cause; a null cause throws NullPointerException here.
    	super(cause.getMessage());
    	initCause(cause);
    }

}
