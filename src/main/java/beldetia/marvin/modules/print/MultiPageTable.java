/*
 * Base for printers that page through molecules read from a file, holding the view panel, the
 * file, the window of stored records and the paging counters shared with subclasses. The
 * constructor only records settings. A subclass must call initDocStorage itself once
 * getMaxRecPerPage can be computed; that call opens the file with MolImporter and loads a one-page
 * window starting at shift.
 */
package beldetia.marvin.modules.print;

import beldetia.formats.MolImporter;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

abstract class MultiPageTable implements PrintProvider {

    /**
     * ViewPanel contains printing settings
     */
    protected ViewPanel viewPanel;

    /**
     * input file for printing
     * file must be readable with MolImporter
     */
    protected File inputFile;

    /**
     * document storage from input file
     */
    protected MDocStorage docStorage;

    /**
     * number of rows per page
     */
    protected int rowPerPage;

    /**
     * shift from the begin of the file document storage
     */
    protected int shift = 0;

    /**
     * max molecule records in table.
     */
    protected int maxrec;

    /**
     * Index of the last page printed, or -1 before the first.
     */
    protected int previousPage = -1;

    public MultiPageTable(final ViewPanel viewPanel,
            final File inputFile,
            final Integer maxrec) {
        this.viewPanel = viewPanel;
        this.inputFile = inputFile;
        // Rows per page come from the view panel once; the subclass multiplies them by its column
        // count to get the page size.
        this.rowPerPage = viewPanel.getVisibleRows();
        // maxrec is unboxed, so a null Integer fails here; the subclass treats -1 as having no
        // cap.
        this.maxrec = maxrec.intValue();
    }

    protected void initDocStorage() {
        // Failures are only printed, so docStorage may remain null if opening or importing fails.
        try {
            FileInputStream fis = new FileInputStream(this.inputFile);
            MolImporter mi = new MolImporter(fis);
            this.docStorage = new MDocStorage();
            this.docStorage.setDocSource(mi, this.shift, getMaxRecPerPage());
            this.docStorage.setSize(getMaxRecPerPage());

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public abstract int getMaxRecPerPage();

    public abstract boolean hasMorePages();

    public abstract boolean isFirstPage();

    public abstract void nextPage();

    public abstract void previousPage();

    public abstract int print(Graphics graphics, PageFormat pageFormat,
            int pageIndex) throws PrinterException;

    protected abstract void initTablePanel(int width, int height);

    /**
     * Always true here, since every subclass pages through the file window.
     */
    public boolean isMultiPageSupported() {
        return true;
    }

} // MultiPageTable
