/*
 * Prints molecule records from a file as a grid of cells, with a fixed number of rows and columns
 * per page, by painting a Swing JTable into the print graphics. The constructor fixes the column
 * count and loads a page-sized window of records into the inherited document storage. On its first
 * call, print builds the table panel; after that, each call moves the window forward one page
 * through nextPage, so pages must be requested in increasing order. The table model maps each cell
 * to a record in the window, and the renderer, itself a view panel, fills the cell with the
 * structure, an optional 1-based record label and a text block.
 */
package beldetia.marvin.modules.print;

import beldetia.formats.MFileFormatUtil;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * @skip
 */
class GridBagMPageTable extends MultiPageTable {

    /** table model */
    private PageTableModel tableModel;

    /** table for printing */
    private JTable table;

    /** swing container for table and printing   */
    private JPanel tablePanel = null;

    /**
     * Columns per page, read from the view panel; with the inherited rowPerPage it gives the page
     * size used for storage windows, cell indexing and renderer width.
     */
    private int cols;

    public GridBagMPageTable(ViewPanel viewPanel, File inputFile, Integer maxrec) {
        super(viewPanel, inputFile, maxrec);
        // Set before initDocStorage because the window size comes from getMaxRecPerPage, which
        // multiplies by cols; with cols still zero the first window would hold no records.
        this.cols = viewPanel.getVisibleCols();

        tableModel = new PageTableModel();
        initDocStorage();
    }

    /**
     * @skip
     */
    public int getMaxRecPerPage() {
        // For example, 3 rows and 2 columns give 6 records per page, and shift moves by this
        // amount on each page turn.
        return rowPerPage * cols;
    }

    /**
     * @skip
     */
    public boolean isFirstPage() {
        return shift == 0;
    }

    /**
     * @skip
     */
    public void nextPage() {
        // Hiding a shown panel, or invalidating a hidden one, while the storage window changes
        // lets Swing lay it out once afterwards; the matching restore is at the end of the method.
        boolean visible = tablePanel.isVisible();
        // swing optimize started
        if (visible) {
            tablePanel.setVisible(false);
        } else {
            tablePanel.invalidate();
        }

        hasMorePages();
        shift += getMaxRecPerPage();
        // The cache holds two pages of records, and the same importer is repositioned to read one
        // page starting at the new shift.
        docStorage.setCacheCapacity(getMaxRecPerPage() * 2);
        docStorage.setDocSource(docStorage.getDocSource(), shift, getMaxRecPerPage());
        if (maxrec != -1) { //estimation of max remained rec
            if (shift > maxrec) {
                docStorage.setSize(shift - maxrec);
            }
        }
        hasMorePages();

        // swing optimize ended
        if (visible) {
            tablePanel.setVisible(true);
        } else {
            tablePanel.validate();
        }
    }

    /**
     * @skip
     */
    public void previousPage() {
        // Moves the window back one page with the same cache sizing as nextPage; it does not
        // change previousPage, so print's page counting is unaffected.
        shift -= getMaxRecPerPage();
        docStorage.setCacheCapacity(getMaxRecPerPage() * 2);
        docStorage.setDocSource(docStorage.getDocSource(), shift, getMaxRecPerPage());
    }

    /**
     * @skip
     */
    public boolean hasMorePages() {
        // previousPage is the last page index printed, or -1 before any. With 6 records per page
        // and maxrec 14 this gives true at -1, 0 and 1 (0, 6, 12 < 14) and false after page 2
        // (18), so three pages print.
        return ((previousPage + 1) * getMaxRecPerPage() < maxrec);
    }

    /**
     * @skip
     */
    protected void initTablePanel(int width, int height) {
        tablePanel = new JPanel();
        table = new JTable(tableModel);
        MViewCellRenderer viewRenderer = new MViewCellRenderer();

        // Matches getColumnClass of the model, so every cell is drawn by this renderer.
        table.setDefaultRenderer(MDocument.class, viewRenderer);
        tablePanel.setLayout(new BorderLayout());
        tablePanel.add(table, BorderLayout.CENTER);
        // Integer division spreads the imageable height over the page rows; for example, 700 px
        // over 3 rows gives 233 px rows and leaves 1 px unused.
        int optimalRowHeight = height / rowPerPage;

        tablePanel.setPreferredSize(new Dimension(width, height));
        table.setRowHeight(optimalRowHeight);
        table.setGridColor(Color.black);
        tablePanel.validate();
    }

    /**
     * display table panel
     */
    private void displayTablePanel() {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(tablePanel);
        // pack makes the panel displayable and laid out, so it can be printed; the frame is not
        // shown here.
        frame.pack();
    }

    /**
     * print request
     */
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws
            PrinterException {
        Graphics2D g = (Graphics2D) graphics;

        // Stops once the pages already printed cover maxrec records (see hasMorePages).
        if (!hasMorePages()) {
            return Printable.NO_SUCH_PAGE;
        }
        // A second request for the page index just printed returns NO_SUCH_PAGE without moving the
        // window, so each index advances the records only once.
        if (pageIndex == previousPage) {
            return Printable.NO_SUCH_PAGE;
        }
        previousPage = pageIndex;
        Dimension d = new Dimension();
        d.setSize(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());
        // The first page builds the panel at the imageable size and keeps the window set by
        // initDocStorage; every later page moves the window one page forward, whatever pageIndex
        // is.
        if (tablePanel == null) {
            initTablePanel(d.width, d.height);
            displayTablePanel();
        } else {
            nextPage();
        }

        tablePanel.print(g);
        return Printable.PAGE_EXISTS;
    }

    private String getFields(Molecule m, String[] props) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < props.length; ++i) {
            appendField(m, props[i], sb);
        }
        // Each appended field ends with a newline; this drops the last one, and gives an empty
        // result when no field had a value.
        sb.setLength((sb.length() == 0) ? 0 : sb.length() - 1);
        return sb.toString();
    }

    /**
     * Values that parse as integers or doubles are rewritten in canonical form, for example " 007
     * " becomes "7" and "1.50" becomes "1.5"; other text stays trimmed. Missing or blank values
     * add nothing, and getFields ignores the return value.
     */
    private static String appendField(Molecule m, String name, StringBuffer sb) {
        String v = m.getProperty(name);
        if (v != null) {
            v = v.trim();
            try {
                //execute only if v is integer
                v = Integer.valueOf(v).toString();
            } catch (NumberFormatException e) {
                try {
                    //execute only if v is double
                    v = Double.valueOf(v).toString();
                } catch (NumberFormatException x) {
                    ; // not a number, keep the trimmed text
                }

            }

            if (!v.equals("")) {
                sb.append(name + ": " + v + "\n");
            }
        }
        return v;
    }

    /**
     * create table model
     */
    class PageTableModel extends AbstractTableModel {

        public Class getColumnClass(int columnIndex) {
            return MDocument.class;
        }

        public int getColumnCount() {
            return cols;
        }

        public int getRowCount() {
            // When maxrec is not -1, the size is capped by the records left after shift; for
            // example, size 6, maxrec 14 and shift 12 give 2. A zero result is raised to 1 so the
            // table keeps one row.
            int size = docStorage.getSize();
            if (maxrec != -1) {
                size = Math.min(size, maxrec - shift);
            }
            return (size == 0) ? 1 : size;
        }

        public Object getValueAt(int row, int column) {
            MDocument doc = null;
            try {
                // The index is within the current storage window, which starts at shift; row 1,
                // column 0 with 2 columns reads the window's third record. A failed read yields
                // null, for which the renderer returns no component.
                int index = row * cols + column;
                doc = docStorage.getDoc(index, null, null);
            } catch (Exception e) {
                ;
            }
            return doc;
        }
    }

    /**
     * renderer class
     */
    class MViewCellRenderer extends ViewPanel implements TableCellRenderer {

        private ArrayList labelComps = new ArrayList();
        private ArrayList textComps = new ArrayList();

        public MViewCellRenderer() {
            super(null, 2, null);
            initLayout();
        }

        /**
         * User settings are copied in first, so the rows, cols, layout and param keys loaded next
         * override only those entries.
         */
        private void setParams(String scparam) {
            ByteArrayInputStream popis = new ByteArrayInputStream(scparam.getBytes());
            Properties props = new Properties();
            getUserSettings().addTo(props);
            try {
                props.load(popis);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            setProperties(props);
        }

        private void initLayout() {

            // The cell layout follows the display options of the view panel being printed, read
            // once when the renderer is built.
            CellFiller cellFiller = GridBagMPageTable.this.viewPanel.getViewHandler().getCellFiller();
            boolean isShowMolName = cellFiller.isMolNameShown();
            boolean isShowGenName = cellFiller.isGenNameShown() &&
                    LicenseHandler.getInstance().isLicensed("Structure to Name Plugin");
            boolean isShowSmiles = cellFiller.isSMILESShown();
            boolean isShowFields = cellFiller.getFieldsShown();
            int compCount = 0;
            labelComps = new ArrayList();
            textComps = new ArrayList();
            StringBuffer layoutBuff = new StringBuffer();
            StringBuffer paramBuff = new StringBuffer();
            // The record label is added only when a page holds more than one record.
            if (GridBagMPageTable.this.getMaxRecPerPage() > 1) {
                labelComps.add("$index");
                layoutBuff.append(":L:" + Integer.toString(compCount++) + ":0:1:1:c:n:0:0");
                paramBuff.append(":L:10b");
            }
            // The structure component is always present and is the one filled by setM(0, ...) in
            // fillCell.
            layoutBuff.append(":M:" + Integer.toString(compCount++) + ":0:1:1:c:b:1:1");
            paramBuff.append(":M:100:100");
            if (isShowMolName) {
                layoutBuff.append(":T:" + Integer.toString(compCount++) + ":0:1:1:nw:h:0:0");
                paramBuff.append(":T:10:10:r");
                textComps.add("$molname");
            }
            if (isShowGenName) {
                layoutBuff.append(":T:" + Integer.toString(compCount++) + ":0:1:1:nw:h:0:0");
                paramBuff.append(":T:10:10:r");
                textComps.add("$genname");
            }
            if (isShowSmiles) {
                layoutBuff.append(":T:" + Integer.toString(compCount++) + ":0:1:1:nw:h:0:0");
                paramBuff.append(":T:10:10:r");
                textComps.add("$smiles");
            }
            String[] fields = cellFiller.getSelectedFields();
            if (isShowFields && fields != null && fields.length > 0) {
                layoutBuff.append(
                        ":T:" + Integer.toString(compCount++) + ":0:" +
                                Integer.toString(fields.length) + ":1:nw:h:0:0");
                paramBuff.append(":T:10:10:r");
                textComps.add("$fields");
                // The fields entry adds fields.length to compCount, matching the span written into
                // its layout entry. For example, a label, structure, name and 3 fields give
                // compCount 6 and a layout starting ":6:1".
                compCount += fields.length - 1;
            }
            String layout = ":" + Integer.toString(compCount) + ":1" + layoutBuff.toString();
            String param = paramBuff.toString();
            // Configures this renderer as a one-row, one-column view whose single cell uses the
            // layout and param strings built above.
            this.setParams("rows=1\ncols=1\nlayout=" + layout + "\n" + "param=" + param + "\n");
            
            this.setBackground(Color.white);
        }

        private String getKeyValue(int index, MDocument curDoc, String param) {
            String result = null;
            if (param.equals("$index")) {
                // Label numbers are 1-based positions in the whole file, because index already
                // includes shift.
                result = Integer.toString(index + 1);
            } else if (param.equals("$molname")) {
                result = curDoc.getMainMoleculeGraph().getName();
                if (result == null) {
                    // A space in place of null keeps the name line in the text block even for
                    // unnamed molecules.
                    result = " ";
                }
            } else if (param.equals("$genname")) {
                if (LicenseHandler.getInstance().isLicensed("Structure to Name Plugin")) {
                    Molecule m = curDoc.getPrimaryMolecule();

                    try {
                        result = m.exportToFormat("name");
                    } catch (MolExportException x) {
                        Throwable t = x;
                        // Walks to the deepest cause, so its message is shown in place of the
                        // name.
                        while (t != null) {
                            result = t.getMessage();
                            t = t.getCause();
                        }
                    }
                }
            } else if (param.equals("$smiles")) {
                // get the first (at index 0) exported string of the array
                try {
                    result = MFileFormatUtil.convertToSmilingFormat(curDoc.getPrimaryMolecule())[0];
                } catch (Throwable x) {
                    Throwable t = x;
                    // As for the generated name, a failure leaves the deepest cause's message as
                    // the SMILES text.
                    while (t != null) {
                        result = t.getMessage();
                        t = t.getCause();
                    }
                }
            } else if (param.equals("$fields")) {
                Molecule m = (Molecule) curDoc.getMainMoleculeGraph();
                // Field values use the selected-field list current at render time, not the one
                // read in initLayout.
                if (m.getPropertyCount() > 0) {
                    CellFiller cellFiller = GridBagMPageTable.this.viewPanel.getViewHandler().getCellFiller();
                    result = getFields(m, cellFiller.getSelectedFields());
                }
            }
            return result;
        }

        /**
         * template used for filling cell with content
         */
        private void fillCell(int index, MDocument curDoc) {
            Molecule m = (Molecule) curDoc.getMainMoleculeGraph();
            // Component 0 of the structure type is the single one created in initLayout.
            setM(0, m);
            for (int i = 0; i < labelComps.size(); i++) {
                setL(i, getKeyValue(index, curDoc, (String) labelComps.get(i)));
            }
            // one cell: the text components are the lines of its text, in their order
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < textComps.size(); i++) {
                String t = getKeyValue(index, curDoc, (String) textComps.get(i));
                if (t != null) {
                    // A newline is added only between values, and null values are skipped without
                    // leaving an empty line.
                    text.append(text.length() == 0 ? "" : "\n").append(t);
                }
            }
            // null rather than an empty string when no text key produced a value.
            setT(0, text.length() == 0 ? null : text.toString());
        }

        /**
         * return component to be rendered
         */
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            if (value == null) {
                return null;
            }
            int optimalRowHeight = table.getRowHeight(row);
            // Each cell asks for an equal share of the table width and the row height set in
            // initTablePanel.
            int optimalColWidth = table.getWidth() / cols;
            setPreferredSize(new Dimension(optimalColWidth, optimalRowHeight));
            MDocument curDoc = (MDocument) value;
            // Adding shift turns the window position into the position in the whole file; for
            // example, shift 12, row 0 and column 1 with 2 columns give 13, which is labelled 14.
            fillCell(shift + row * cols + column, curDoc);
            return this;

        }
    }
} // GridBagMPageTable
