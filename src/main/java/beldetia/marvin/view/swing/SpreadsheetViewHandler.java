/*
 * Lays out the viewer as one column of rows: each visible cell keeps its molecule and gets a row
 * of labels on its east side holding the record number and one value per field column. fillCell
 * first fills the cell through the grid handler, then picks the columns. It uses the selected
 * fields when fields are shown, otherwise the property keys of the top-left record's primary
 * molecule. When the column array changes, or the cell has no label row yet, it rebuilds every row
 * and the header. getRowTexts reads the current label texts back.
 */
package beldetia.marvin.view.swing;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The spreadsheet view: one record a row, the molecule in the first column
 * and the record number and the SDF fields in the following columns.
 */
public class SpreadsheetViewHandler extends GridViewHandler {

    private static final long serialVersionUID = 1L;

    private transient JPanel header;
    private transient List<JLabel[]> rowFields = new ArrayList<JLabel[]>();
    private String[] columns = new String[0];

    public SpreadsheetViewHandler() {
        visibleCols = 1;
        visibleRows = 4;
    }

    public String getNameAndArgs() {
        return "SpreadsheetView:" + visibleRows;
    }

    protected void setVisibleSize(int maxVisibleCols, int maxVisibleRows) {
        // The column count is forced to 1 whatever the caller asks, so the view is a single column
        // of rows.
        super.setVisibleSize(1, maxVisibleRows);
    }

    /** Columns shown: the selected SDF fields, else the fields of the first record. */
    public String[] getColumns() {
        return columns;
    }

    protected void buildCells() {
        // The field is transient, so it is null after deserialization and must be recreated here.
        if (rowFields == null) {
            rowFields = new ArrayList<JLabel[]>();
        }
        // Emptying the rows makes fillCell find no row for each new cell and rebuild them all.
        rowFields.clear();
        super.buildCells();
    }

    protected void fillCell(int v, int rec) {
        super.fillCell(v, rec);
        Cell c = cells.get(v);
        String[] cols = chooseColumns();
        // A reference check is enough: chooseColumns returns the very same array when the keys are
        // unchanged.
        if (cols != columns || rowFields.size() <= v || rowFields.get(v) == null) {
            columns = cols;
            rebuildRows();
        }
        JLabel[] f = rowFields.get(v);
        MDocument doc = c.canvas.getDocument();
        Molecule m = doc != null ? doc.getPrimaryMolecule() : null;
        // Record numbers are shown 1-based, so record 0 shows "1"; a cell without a document shows
        // nothing.
        f[0].setText(doc != null ? String.valueOf(rec + 1) : "");
        for (int i = 0; i < columns.length; ++i) {
            String val = m != null ? m.getProperty(columns[i]) : null;
            f[i + 1].setText(val != null ? val.trim() : "");
        }
        // The cell's own text is hidden because the field labels show the values instead.
        c.text.setVisible(false);
    }

    /** Texts of a visible row: record number then the field values. */
    public String[] getRowTexts(int v) {
        // v must be a cell whose row has been built; otherwise get fails or the array is null.
        JLabel[] f = rowFields.get(v);
        String[] s = new String[f.length];
        for (int i = 0; i < f.length; ++i) {
            s[i] = f[i].getText();
        }
        return s;
    }

    private String[] chooseColumns() {
        CellFiller cf = getCellFiller();
        String[] sel = cf.getSelectedFields();
        if (cf.getFieldsShown() && sel != null && sel.length != 0) {
            // The clone keeps columns separate from the filler's array.
            return sameAs(sel) ? columns : sel.clone();
        }
        // If the storage has no cached document for the top-left record, the visible documents are
        // asked instead.
        MDocument first = storage.getCachedMainDoc(getTopLeft());
        if (first == null) {
            VisibleDocuments vd = getVisibleDocs();
            first = vd != null ? vd.getMainDocument(getTopLeft()) : null;
        }
        Molecule m = first != null ? first.getPrimaryMolecule() : null;
        if (m == null) {
            // With no molecule to read keys from, the current columns stay.
            return columns;
        }
        String[] k = new String[m.getPropertyCount()];
        for (int i = 0; i < k.length; ++i) {
            k[i] = m.getPropertyKey(i);
        }
        return sameAs(k) ? columns : k;
    }

    private boolean sameAs(String[] k) {
        return java.util.Arrays.equals(k, columns);
    }

    /** Puts the field columns beside the molecule of each row. */
    private void rebuildRows() {
        // Null padding lets set(v) below work for cells added since the last rebuild.
        while (rowFields.size() < cells.size()) {
            rowFields.add(null);
        }
        for (int v = 0; v < cells.size(); ++v) {
            Cell c = cells.get(v);
            JLabel[] old = rowFields.get(v);
            if (old != null) {
                // The old row panel is the parent of its first label and is removed before a new
                // one is added.
                c.remove(old[0].getParent());
            }
            JPanel p = new JPanel(new GridLayout(1, columns.length + 1));
            JLabel[] f = new JLabel[columns.length + 1];
            for (int i = 0; i < f.length; ++i) {
                f[i] = new JLabel("", SwingConstants.CENTER);
                f[i].setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Color.lightGray));
                p.add(f[i]);
            }
            // Each column gets 120 pixels, so 3 fields plus the number column make a 480-pixel
            // row.
            p.setPreferredSize(new Dimension(120 * f.length, 10));
            c.add(p, BorderLayout.EAST);
            rowFields.set(v, f);
        }
        if (header != null) {
            component.remove(header);
        }
        header = new JPanel(new BorderLayout());
        JLabel mh = new JLabel("Molecule", SwingConstants.CENTER);
        header.add(mh, BorderLayout.CENTER);
        JPanel h = new JPanel(new GridLayout(1, columns.length + 1));
        h.add(new JLabel("#", SwingConstants.CENTER));
        for (String col : columns) {
            h.add(new JLabel(col, SwingConstants.CENTER));
        }
        // The width uses the same 120 pixels a column as the rows, so the header labels line up
        // with the values.
        h.setPreferredSize(new Dimension(120 * (columns.length + 1), 20));
        header.add(h, BorderLayout.EAST);
        component.add(header, BorderLayout.NORTH);
        component.revalidate();
    }
}
