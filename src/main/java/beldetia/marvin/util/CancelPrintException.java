/*
 * Checked exception with no state of its own, optionally carrying a message.
 */
package beldetia.marvin.util;

public class CancelPrintException extends Exception {

    public CancelPrintException() {
    }

    /**
     * The message goes to Exception, so getMessage returns it.
     */
    public CancelPrintException(String s) {
        super(s);
    }

}
