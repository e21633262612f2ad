/*
 * Drives printing of a view panel through the Java print system. initSettings stores the print
 * type and asks the user for a page format; doPrint opens the print dialog and, if the user
 * confirms, hands pages to a provider made by PrintFactory. An inner Printable bridge sits between
 * PrinterJob and the provider, rendering each page once into an off-screen image and redrawing
 * that image when the same page is requested again. For type 2 the view panel is first saved in
 * the background, and a listener starts printing with the saved file and molecule count when
 * saving ends; other types print at once.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

public class Print2Device implements PrintControl {

    /**
     * ViewPanel contains the data for printing
     */
    private ViewPanel viewPanel;

    /**
     * type of printing
     */
    private int type = 0;

    /**
     * PageFormat for printing
     */
    private PageFormat pageFormat = null;

    /**
     * current print provider
     */
    private PrintProviderBridge ppbridge = null;

    /**
     * Constructor
     */
    public Print2Device() {
    }

    /**
     * Constructor
     *
     * @param viewPanel ViewPanel base class. ViewHandler from ViewPanel used for printing
     */
    public Print2Device(ViewPanel viewPanel) {
        setContent(viewPanel);
    }

    /**
     * set content for printing
     * @param content has to be instance of ViewPanel
     */
    public void setContent(Object content) throws ClassCastException {
        viewPanel = (ViewPanel) content;
    }

    /**
     * show print settings
     */
    public void initSettings(int type) throws CancelPrintException {
        this.type = type;
        PrinterJob printJob;
        try {
            // A SecurityException from obtaining a job is turned into CancelPrintException for the
            // caller.
            printJob = PrinterJob.getPrinterJob();
        } catch (SecurityException e) {
            throw new CancelPrintException("Printing is not allowed:" + e.getMessage());
        }
        // The page dialog starts from the job's default page, and its result is the format doPrint
        // passes to the job.
        pageFormat = printJob.pageDialog(printJob.defaultPage());
    }

    /**
     * Printing
     */
    public void doPrint() {
        // A new bridge is created for each print; performPrint drops it when done and rejects a
        // call once it is gone.
        ppbridge = new PrintProviderBridge();
        try {
            PrinterJob printJob = PrinterJob.getPrinterJob();
            printJob.setPrintable(ppbridge, pageFormat);
            ppbridge.bindPrinterJob(printJob);
            // printDialog returns false when the user cancels, in which case nothing is printed.
            final boolean doPrinting = printJob.printDialog();
            if (doPrinting) {
                if (type == 2) {
                    TableSerializer serializer = new TableSerializer(this.viewPanel);
                    serializer.addListener(new SerializeEndListener());
                    // Printing continues in SerializeEndListener once the background save ends.
                    // ppbridge must stay set until then, because performPrint refuses a null
                    // bridge.
                    serializer.saveViewPanelInBackground();
                } else {
                    // Types other than 2 have no saved file, so the count is -1.
                    performPrint(null, -1);
                }
            }
        } catch (InstantiationException x) {
            viewPanel.getErrorDisplay().error(x.getMessage(), x);
        } catch (SecurityException x) {
            viewPanel.getErrorDisplay().error("Printing is not allowed.", x);
        } catch (PrinterException x) {
            viewPanel.getErrorDisplay().error("Printing failed.", x);
        }

    }

    private void performPrint(File serializerFile, int count) throws InstantiationException, SecurityException, PrinterException {
        if (ppbridge == null) {
            throw new PrinterException("PrintProviderBridge is null.");
        }
        PrintProvider printProvider = null;
        if (type == 2) {
            // Type 2 prints from the saved file with its molecule count; other types print
            // directly from the view panel.
            printProvider = new PrintFactory(viewPanel, serializerFile, count).createPrintProvider(type);
        } else {
            printProvider = new PrintFactory(viewPanel).createPrintProvider(type);
        }
        ppbridge.setPrintProvider(printProvider);
        // Runs the bound PrinterJob, which calls the bridge's print for each page; the job is then
        // released and the bridge dropped.
        ppbridge.print();
        ppbridge.releasePrinterJob();
        ppbridge = null;
    }

    /**
     * Provides connection between Java print system and print provider
     */
    class PrintProviderBridge implements Printable {

        /**
         * current print provider
         */
        private PrintProvider printProvider = null;

        /**
         * page index painted in cache
         */
        private int cachedPage = -1;

        /**
         * cached Image
         */
        private BufferedImage cachedImage = null;

        /**
         * PrinterJob bound to current print bridge.
         */
        private PrinterJob currentPrinterJob = null;

        /**
         * set print provider. Removes old one.
         *
         * @param mpt the print provider
         */
        void setPrintProvider(final PrintProvider mpt) {
            this.printProvider = mpt;
        }

        /**
         * print action is prepared by print provider
         */
        public void print() throws PrinterException {
            this.currentPrinterJob.print();
        }

        public void bindPrinterJob(PrinterJob printerJob) {
            // Binding replaces any previously bound job.
            releasePrinterJob();
            this.currentPrinterJob = printerJob;
        }

        public void releasePrinterJob() {
            this.currentPrinterJob = null;
        }

        /**
         * Create cached image for specified page index.
         */
        private void createCachedImage(PageFormat pageFormat, int pageIndex)
                throws PrinterException {
            // The image is sized to the imageable area and filled white, so the provider draws a
            // white page from 0,0; the provider's return value is not checked.
            BufferedImage bi = new BufferedImage(((int) pageFormat.getImageableWidth()),
                    ((int) pageFormat.getImageableHeight()),
                    BufferedImage.TYPE_3BYTE_BGR);
            Graphics g = bi.getGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, bi.getWidth(), bi.getHeight());

            this.printProvider.print(g, pageFormat, pageIndex);

            this.cachedPage = pageIndex;
            this.cachedImage = bi;
        }

        /**
         * Check if image must be updated/recreated.
         */
        private boolean isUpdateCachedImage(int w, int h, int pageIndex) {
            // The image is recreated when no page is cached, a different page is requested, or the
            // imageable size changed; for example, a cached 468x648 image for page 0 is reused for
            // another page 0 request at 468x648.
            if (this.cachedImage == null || this.cachedPage != pageIndex) {
                return true;
            }
            int ciw = this.cachedImage.getWidth();
            int cih = this.cachedImage.getHeight();
            if (ciw != w || cih != h) {
                return true;
            }
            return false;
        }

        /**
         * Prints MDocument page using by PrintProvider
         */
        public int print(Graphics g,
                PageFormat pageFormat,
                int pageIndex)
                throws PrinterException {
            // The print system may ask for the same page more than once. A repeat of the cached
            // page skips the provider's page check and is redrawn from the cache without asking
            // the provider to print again.
            if (pageIndex != this.cachedPage && !this.printProvider.hasMorePages()) {
                return Printable.NO_SUCH_PAGE;
            }
            int w = (int) pageFormat.getImageableWidth();
            int h = (int) pageFormat.getImageableHeight();
            int x = (int) pageFormat.getImageableX();
            int y = (int) pageFormat.getImageableY();

            int translateW = x;
            int translateH = y;

            // Drawing is shifted to the imageable origin and shifted back afterwards, so the
            // graphics ends with its original translation.
            g.translate(translateW, translateH);
            try {
                if (!isUpdateCachedImage(w, h, pageIndex)) {
                    g.drawImage(this.cachedImage, 0, 0, null);
                } else {
                    createCachedImage(pageFormat, pageIndex);
                    g.drawImage(this.cachedImage, 0, 0, null);
                }
            } catch (PrinterException e) {
                // A provider failure is only printed, and the page is still reported as existing.
                e.printStackTrace();
            }
            g.translate(-translateW, -translateH);
            return Printable.PAGE_EXISTS;
        }
    } // PrintProviderBridge

    private class SerializeEndListener implements PropertyChangeListener {

        /** @inheritDoc */
        public void propertyChange(final PropertyChangeEvent changeEvent) {
            TableSerializer serializer = null;
            File file = null;
            int molCount = -1;

            final String propName = changeEvent.getPropertyName();

            // Only the end-of-save event starts printing; its new value is the serializer.
            if (propName != null && propName.equals("fileSaveEnd")) {
                serializer = (TableSerializer) changeEvent.getNewValue();
                // Removing the listener first means a later event from the same serializer does
                // not trigger a second print.
                serializer.removeListener(this);
                file = serializer.getFile();
                molCount = serializer.getMolCount();
                try {
                    // Errors are reported through the view panel the same way as in doPrint.
                    performPrint(file, molCount);
                } catch (InstantiationException x) {
                    viewPanel.getErrorDisplay().error(x.getMessage(), x);
                } catch (SecurityException x) {
                    viewPanel.getErrorDisplay().error("Printing is not allowed.", x);
                } catch (PrinterException x) {
                    viewPanel.getErrorDisplay().error("Printing failed.", x);
                }
            }
        }
    }
} // Print2Device
