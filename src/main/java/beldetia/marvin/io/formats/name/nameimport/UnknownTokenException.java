/*
 * Name format exception that keeps the unrecognized token text in a public field.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.naming.NameFormatException;

public class UnknownTokenException extends NameFormatException{

	public final String token;
	
	public UnknownTokenException(String token){
		super("Unknown token: " + token);
		this.token = token;
	}
}
