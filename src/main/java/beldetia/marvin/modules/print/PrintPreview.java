/*
 * Shows a print preview dialog for the view content, with the same default page and providers as
 * printing. initSettings stores the type and page format; doPrint builds the provider, after a
 * background table save for type 2, and opens a PreviewPanel. The outer pageIndex is shared:
 * PreviewPanel resets it, next and previous move it, and PaperPanel renders that page into a
 * cached image. After painting, PaperPanel fires "firstPage" and "lastPage", and PreviewPanel
 * updates its Next button from them.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class PrintPreview implements PrintControl {

    private ViewPanel viewPanel;
    /**
     * Passed to PrintFactory; type 2 defers building the provider until the table has been saved.
     */
    private int type = 0;
    private PageFormat pageFormat = null;
    /**
     * Set in doPrint or SerializeEndListener before any PreviewPanel exists, since the panel reads
     * it while being built.
     */
    private PrintProvider printProvider = null;
    private int pageIndex = 0;

    /**
     * Empty constructor.
     */
    public PrintPreview() {
    }

    /**
     * Structure-panel ViewPanel object constructor.
     */
    public PrintPreview(ViewPanel viewPanel) {
        setContent(viewPanel);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.util.PrintControl#setContent(java.lang.Object)
     */
    public void setContent(Object component) throws ClassCastException {
        viewPanel = (ViewPanel)component;
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.util.PrintControl#initSettings(int)
     */
    public void initSettings(int type) throws CancelPrintException {
        this.type = type;
        // The printer job's default page is used, as in Print2Pdf, so the preview shows the same
        // paper size and margins.
        pageFormat = PrinterJob.getPrinterJob().defaultPage();
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.util.PrintControl#doPrint()
     */
    public void doPrint() {
        // As in Print2Pdf, type 2 continues in SerializeEndListener after the "fileSaveEnd" event.
        if (type == 2) {
            TableSerializer serializeObj = new TableSerializer(viewPanel);
            serializeObj.addListener(new SerializeEndListener());
            serializeObj.saveViewPanelInBackground();
        } else {
            try {
                printProvider = new PrintFactory(viewPanel)
                        .createPrintProvider(type);
            } catch (InstantiationException ie) {
                viewPanel.getErrorDisplay().error(ie.getMessage(), ie);
                return;
            }
            PreviewPanel previewPanel = new PreviewPanel();
            previewPanel.showInDialog();
        }
    }

    private void next() {
        // No bound is checked here; the range depends only on the Next button's enabled state, set
        // by updateControlButtons.
        pageIndex++;
    }

    private void previous() {
        pageIndex--;
    }

    /**
     * A JPanel class with a "print preview" constructor and a function "move" (next - previous)
     * Control Buttons
     */
    private class PreviewPanel extends JPanel implements ActionListener, PropertyChangeListener {
        private static final long serialVersionUID = 1L;

        JDialog dialog = null;
        JButton nextButton = null;
        PaperPanel paperPanel = null;

        /**
         * Constructor
         */
        public PreviewPanel() {
            // Each new preview starts at page 0, even if this PrintPreview has shown pages before.
            pageIndex = 0;
            initGUI();
        }

        private Dimension calcMaxSize() {
            // determines local graphics environment
            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            Rectangle envBounds = env.getMaximumWindowBounds();
            // calculates maximum preview dialog size
            int maxWidth = Math.min(envBounds.width, (int)pageFormat.getWidth());
            int maxHeight = Math.min(envBounds.height - 40, (int)pageFormat.getHeight());
            return new Dimension(maxWidth, maxHeight);
        }

        private void updateControlButtons() {
            // enable/disable control buttons
            if (printProvider instanceof MultiPageTable) {
                nextButton.setEnabled(((MultiPageTable)printProvider).hasMorePages());
            } else {
                nextButton.setEnabled(false);
            }
        }

        /**
         * Initialize GUI
         */
        private void initGUI() {
            setLayout(new BorderLayout());
            // add scroll pane
            JScrollPane scrollPane = new JScrollPane();
            scrollPane.setBackground(Color.gray);
            paperPanel = new PaperPanel();
            scrollPane.setViewportView(paperPanel);
            add(scrollPane, BorderLayout.CENTER);

            // The dialog is capped at the screen or page size, and the scroll pane takes any
            // overflow.
            setPreferredSize(calcMaxSize());
            // create JToolBar
            JToolBar toolBarBar = new JToolBar();
            // add Next button
            nextButton = new JButton();
            nextButton.setText("Next");
            nextButton.setActionCommand("next");
            nextButton.addActionListener(this);
            toolBarBar.add(nextButton);

            // add paperSize
            String paperSizeText = "Paper size: "
                + Integer.toString((int)pageFormat.getWidth())
                + "x"
                + Integer.toString((int)pageFormat.getHeight())
                + " pixel";
            JLabel paperSize = new JLabel(paperSizeText);
            paperSize.setBorder(new EmptyBorder(0, 5, 0, 5));
            toolBarBar.add(paperSize);
            // add tool bar to the preview panel
            add(toolBarBar, BorderLayout.PAGE_START);
            // disable NEXT button if the printProvider is not multi page printable
            if (!printProvider.isMultiPageSupported()) {
                nextButton.setEnabled(false);
            }
            paperPanel.addPropertyChangeListener("firstPage", this);
            paperPanel.addPropertyChangeListener("lastPage", this);
        }

        /**
         * Shows this panel in a dialog.
         */
        public void showInDialog() {
            Dialog dialogParent = viewPanel.getParentDialog();
            Frame frameParent = viewPanel.getParentFrame();
            // A parent dialog is preferred over the frame, so the preview belongs to whichever
            // window holds the panel.
            if (dialogParent != null) {
                dialog = new JDialog(dialogParent, "Print Preview");
            } else {
                dialog = new JDialog(frameParent, "Print Preview");
            }
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            // A 1x1 grid makes the panel fill the content pane; pack then sizes the dialog from
            // calcMaxSize.
            dialog.getContentPane().setLayout(new GridLayout(1, 1));
            dialog.getContentPane().add(this);
            dialog.pack();
            dialog.setVisible(true);
        }

        /* (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            String actionCommand = e.getActionCommand();
            // The toolbar sends only "next"; after any command the repaint rebuilds the cached
            // image for the new index and the button state is refreshed.
            if (actionCommand.equals("next")) {
                next();
            } else if (actionCommand.equals("previous")) {
                previous();
            }
            paperPanel.repaint();
            updateControlButtons();
        }

        /* (non-Javadoc)
         * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
         */
        public void propertyChange(PropertyChangeEvent e) {
            String propName = e.getPropertyName();
            if (propName != null) {
                if (propName.equals("firstPage") ||
                        propName.equals("lastPage")) {
                    updateControlButtons();
                }
            }
        }
    }

    /**
     * A JPanel class with a "paper" constructor and a "paint" function
     */
    private class PaperPanel extends JPanel {
        private static final long serialVersionUID = 1L;

        /**
         * Zero, so the preferred size equals the page size.
         */
        private int emptyInset = 0;
        /**
         * Page rendered into cachedImage; -1 forces a render on the first paint.
         */
        private int cachedPage = -1;
        private BufferedImage cachedImage = null;

        /**
         * Constructor
         */
        public PaperPanel() {
            setBackground(Color.white);
            // With emptyInset at 0, the 20-pixel gray border is drawn over the page edges from
            // paint rather than around them.
            setBorder(new LineBorder(Color.gray, 20));
        }

        /* (non-Javadoc)
         * @see java.awt.Component#getPreferredSize()
         */
        public Dimension getPreferredSize() {
            return new Dimension((int)pageFormat.getWidth() + emptyInset * 2,
                    (int)pageFormat.getHeight() + emptyInset * 2);
        }

        private void createCachedImage() throws PrinterException {
            // The image has the imageable size and is cleared to white before the provider draws,
            // so areas it leaves blank stay white; the page it shows is recorded in cachedPage.
            BufferedImage biPage = new BufferedImage(
                    (int)pageFormat.getImageableWidth(),
                    (int)pageFormat.getImageableHeight(),
                    BufferedImage.TYPE_3BYTE_BGR);
            Graphics gBuff = biPage.getGraphics();
            gBuff.setColor(Color.white);
            gBuff.fillRect(0, 0, biPage.getWidth(), biPage.getHeight());
            printProvider.print(gBuff, pageFormat, pageIndex);
            cachedPage = pageIndex;
            cachedImage = biPage;
        }

        /**
         * A rebuild is needed on the first paint, after a page change, or when the cached size
         * differs: cachedPage 0 with pageIndex 1 after Next forces one.
         */
        private boolean isUpdateCachedImage(int curWidth, int curHeight) {
            boolean isUpdate = true;
            if (cachedImage != null) {
                if (cachedPage == pageIndex) {
                    int cachedWidth = cachedImage.getWidth();
                    int cachedHeight = cachedImage.getHeight();
                    if ((cachedWidth == curWidth) && (cachedHeight == curHeight)) {
                        isUpdate = false;
                    }
                }
            }
            return isUpdate;
        }

        /* (non-Javadoc)
         * @see java.awt.Component#paint(java.awt.Graphics)
         */
        public void paint(Graphics g) {
            int pageWidth = (int)pageFormat.getWidth();
            int pageHeight = (int)pageFormat.getHeight();
            int imageableWidth = (int)pageFormat.getImageableWidth();
            int imageableHeight = (int)pageFormat.getImageableHeight();

            // draw paper
            g.setColor(Color.white);
            g.fillRect(0, 0, pageWidth, pageHeight);

            // draw border to the "paper"
            int paperWidth = getWidth();
            int paperHeight = getHeight();
            Border borderObject = getBorder();
            borderObject.paintBorder(this, g, 0, 0, paperWidth, paperHeight);

            // paint page into the "paper"
            int printableX = (int)pageFormat.getImageableX();
            int printableY = (int)pageFormat.getImageableY();
            // The provider draws at the image origin, so g is moved to the imageable corner here
            // and moved back at the end; without the reset, later painting on g would be offset.
            g.translate(printableX, printableY);
            try {
                // try to create the next page
                if (isUpdateCachedImage(imageableWidth, imageableHeight)) {
                    createCachedImage();
                }
                g.drawImage(cachedImage, 0, 0, null);
                // verify first/last pages
                if (printProvider.isMultiPageSupported()) {
                    boolean isFirstPage = ((MultiPageTable)printProvider).isFirstPage();
                    boolean isLastPage = !((MultiPageTable)printProvider).hasMorePages();
                    if (isFirstPage) {
                        firePropertyChange("firstPage", null, null);
                    }
                    if (isLastPage) {
                        firePropertyChange("lastPage", null, null);
                    }
                }
            } catch (PrinterException e1) {
                e1.printStackTrace();
            }
            g.translate(-printableX, -printableY);
        }
    }


    /**
     * This is an internal class is invoked after table serializing.
     */
    private class SerializeEndListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            File tserFile = null;
            int tserMolcount = -1;
            String propertyName = e.getPropertyName();
            // As in Print2Pdf, the serializer arrives as the new value and the listener detaches
            // before building the provider and opening the preview.
            if (propertyName != null && propertyName.equals("fileSaveEnd")) {
                TableSerializer serializeObj = (TableSerializer)e.getNewValue();
                serializeObj.removeListener(this);
                tserFile = serializeObj.getFile();
                tserMolcount = serializeObj.getMolCount();
                try {
                    printProvider = new PrintFactory(viewPanel, tserFile, tserMolcount)
                            .createPrintProvider(type);
                } catch (InstantiationException ie) {
                    viewPanel.getErrorDisplay().error(ie.getMessage(), ie);
                    return;
                }
                PreviewPanel previewPanel = new PreviewPanel();
                previewPanel.showInDialog();
            }
        }
    }
}
