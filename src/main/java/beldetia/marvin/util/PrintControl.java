package beldetia.marvin.util;

/**
 * A way of printing a panel (printer, PDF file, preview).
 */
public interface PrintControl {

    /**
     * Sets what to print.
     *
     * @param content the panel to print
     * @exception ClassCastException if the content is not of the expected kind
     */
    void setContent(Object content) throws ClassCastException;

    /**
     * Asks for the settings of one print job.
     *
     * @param type what to print, see {@link PrintConstants}
     * @exception CancelPrintException if the user cancels
     */
    void initSettings(int type) throws CancelPrintException;

    /**
     * Prints.
     */
    void doPrint();
}
