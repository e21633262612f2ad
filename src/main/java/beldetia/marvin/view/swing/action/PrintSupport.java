package beldetia.marvin.view.swing.action;

import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.view.swing.ViewPanel;

/**
 * Runs a print of a viewer through the print module loaded by name.
 * Types: 0 selected cell, 1 visible cells, 2 all records.
 */
final class PrintSupport {

    /** Class of the print module; "print2pdf"/"printPreview" parameters choose others. */
    static final String DEVICE = "beldetia.marvin.modules.print.Print2Device";
    static final String PDF = "beldetia.marvin.modules.print.Print2Pdf";
    static final String PREVIEW = "beldetia.marvin.modules.print.PrintPreview";

    private PrintSupport() {
    }

    static void print(ViewPanel vp, int type) {
        String cls = DEVICE;
        // The printMode parameter chooses the module: "pdf" or "preview", compared without case.
        // Any other value, or none, keeps the device printer.
        String mode = vp.getParameter("printMode");
        if ("pdf".equalsIgnoreCase(mode)) {
            cls = PDF;
        } else if ("preview".equalsIgnoreCase(mode)) {
            cls = PREVIEW;
        }
        try {
            // The module is loaded by name through its no-argument constructor. A missing class is
            // reported to the user rather than thrown.
            PrintControl pc = (PrintControl) Class.forName(cls).getDeclaredConstructor().newInstance();
            pc.setContent(vp);
            pc.initSettings(type);
            pc.doPrint();
        } catch (CancelPrintException ex) {
            // canceled by the user
        } catch (ReflectiveOperationException ex) {
            vp.getErrorDisplay().error("Printing is not available.", ex);
        }
    }
}
