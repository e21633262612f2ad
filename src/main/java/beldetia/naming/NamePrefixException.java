/*
 * Reports a name-format error concerning a prefix, with an optional location string appended to
 * the message.
 */
package beldetia.naming;

public class NamePrefixException extends NameFormatException {
    public NamePrefixException() {
	super("Name prefix");
    }
    public NamePrefixException(String loc) {
	super("Name prefix: " + loc);
    }
}
