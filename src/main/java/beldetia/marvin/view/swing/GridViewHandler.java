/*
 * Shows the records of an MDocStorage in a grid of visibleRows x visibleCols cells scrolled by
 * whole rows, where visible cell i holds record topRow * visibleCols + i. init must run first: it
 * creates the storage (if none was set), the RecordFetcher, the panels and the cells, and most
 * other methods use them without null checks. refresh decides what the cells show: without a
 * source it takes the documents straight from the storage, otherwise it enqueues a read on the
 * fetcher's task thread and applies the result on the event thread only if the grid has not been
 * scrolled meanwhile. Storage size changes and fetcher steps reach the scroll bar only through
 * EventQueue.invokeLater, because they may come from the reading thread. Labels and "T" texts are
 * kept per record index, label colours per visible cell index, and GridCellFiller writes the HTML
 * text under each molecule.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;

/**
 * The grid view: records shown in a grid of <code>visibleRows</code> x
 * <code>visibleCols</code> cells, one record per cell, scrolled by rows.
 * Each cell holds the molecule canvas, a label (name or "L" text) and the
 * "T" text and the texts chosen by the {@link CellFiller} (name, SMILES, SDF fields).
 */
public class GridViewHandler extends ViewHandler {

    private static final long serialVersionUID = 1L;

    /**
     * The transient fields are created by init; initTransientC recreates only the cell list, so
     * the others stay null until init runs again.
     */
    protected transient ViewPanel viewPanel;
    protected transient MDocStorage storage;
    protected transient RecordFetcher recordFetcher;
    protected transient CellFiller cellFiller;
    protected transient JPanel component;
    protected transient JPanel gridPanel;
    protected transient JScrollBar scrollBar;
    /**
     * Indexed by visible cell index; after buildCells it holds exactly visibleRows * visibleCols
     * cells in row-major order.
     */
    protected transient List<Cell> cells = new ArrayList<Cell>();

    protected int visibleRows = 2;
    protected int visibleCols = 2;
    /**
     * Index of the first visible row; the top-left record index is topRow * visibleCols.
     */
    protected int topRow = 0;
    /**
     * Storage index of the selected record, -1 for none; fillCell compares each cell's record with
     * it.
     */
    protected int selectedRecord = -1;
    protected int borderWidth = 1;
    protected boolean detachable = true;
    /**
     * Keyed by storage (record) index, so a label follows its record when the grid scrolls.
     */
    protected final Map<Integer, String> labels = new HashMap<Integer, String>();
    /**
     * Also keyed by record index; despite the name these are the "T" texts that GridCellFiller
     * puts first in the cell text.
     */
    protected final Map<Integer, String> tooltips = new HashMap<Integer, String>();
    /**
     * Keyed by visible cell index, so a colour stays with the cell position, not with the record,
     * when the grid scrolls; entries are never removed here.
     */
    protected final Map<Integer, Color> idBackgrounds = new HashMap<Integer, Color>();
    protected final Map<Integer, Color> idForegrounds = new HashMap<Integer, Color>();
    /**
     * At most one timer exists at a time: setAnimated and destruct stop the old one before
     * dropping it.
     */
    private transient javax.swing.Timer animTimer;

    /** One visible cell. */
    protected class Cell extends JPanel {
        private static final long serialVersionUID = 1L;
        final ViewCanvas canvas;
        final JLabel label = new JLabel("", SwingConstants.CENTER);
        final JLabel text = new JLabel("", SwingConstants.LEFT);

        /**
         * visibleIndex is given to the canvas so it knows its cell; the border takes the current
         * borderWidth, so cells rebuilt later keep the width set by setBorderWidth.
         */
        Cell(int visibleIndex) {
            super(new BorderLayout());
            canvas = new ViewCanvas(viewPanel, viewPanel.painterCommon, visibleIndex);
            canvas.setPreferredSize(new Dimension(180, 160));
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            text.setVerticalAlignment(SwingConstants.TOP);
            add(label, BorderLayout.NORTH);
            add(canvas, BorderLayout.CENTER);
            add(text, BorderLayout.SOUTH);
            setBorder(BorderFactory.createLineBorder(Color.gray, borderWidth));
        }

        String getText() {
            return text.getText();
        }
    }

    public String getNameAndArgs() {
        return "GridView:" + visibleRows + ":" + visibleCols;
    }

    /**
     * The storage is kept if one was set before, so documents already stored survive a new init.
     */
    protected void init(ViewPanel vp, Window window) {
        this.viewPanel = vp;
        if (storage == null) {
            storage = new MDocStorage();
        }
        // Size events may be fired from the thread that reads or counts records, so the listener
        // only posts updateScrollBar to the event thread instead of touching Swing here.
        storage.addListener(new MDocStorage.Listener() {
            public void sizeChanged(MDocStorage s, int oldSize, int newSize) {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        updateScrollBar();
                    }
                });
            }

            // Finalizing needs the same scroll bar update; passing equal sizes just reuses that
            // path.
            public void sizeFinalized(MDocStorage s, int newSize) {
                sizeChanged(s, newSize, newSize);
            }
        });
        // Only posts the update, so it may be run from any thread.
        Runnable sbUpdater = new Runnable() {
            public void run() {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        updateScrollBar();
                    }
                });
            }
        };
        recordFetcher = new RecordFetcher(storage, sbUpdater, null, null, Integer.MAX_VALUE);
        recordFetcher.setProgressBar(null);
        recordFetcher.setErrorDisplay(vp.getErrorDisplay());
        cellFiller = new GridCellFiller();
        component = new JPanel(new BorderLayout());
        gridPanel = new JPanel();
        // Scroll bar values are rows, not records; the range 0..1 is a placeholder until
        // updateScrollBar sets it from the record count.
        scrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, 1, 0, 1);
        scrollBar.addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                // setTopLeft sets the scroll bar itself after updating topRow; this check makes
                // the resulting event a no-op instead of a second refresh.
                if (e.getValue() != topRow) {
                    setTopLeft(e.getValue() * getNumRecordsInARow());
                }
            }
        });
        component.add(gridPanel, BorderLayout.CENTER);
        component.add(scrollBar, BorderLayout.EAST);
        // Must come last: buildCells needs gridPanel and scrollBar, and ends with updateScrollBar
        // and refresh.
        buildCells();
    }

    /** Returns the component of the view put into the panel. */
    public JComponent getComponent() {
        return component;
    }

    /** (Re)creates the visible cells. */
    protected void buildCells() {
        // Old canvases are destroyed before the list is cleared, so rebuilding after a size change
        // does not leave them behind.
        for (Cell c : cells) {
            destroyViewCanvas(c.canvas);
        }
        cells.clear();
        gridPanel.removeAll();
        gridPanel.setLayout(new GridLayout(visibleRows, visibleCols));
        for (int i = 0; i < visibleRows * visibleCols; ++i) {
            Cell c = new Cell(i);
            cells.add(c);
            gridPanel.add(c);
        }
        gridPanel.revalidate();
        updateScrollBar();
        // New cells start empty; refresh fills them with the records from topRow on.
        refresh();
    }

    /**
     * The timer is stopped first so it cannot call spin on a view being torn down.
     */
    protected void destruct() {
        if (animTimer != null) {
            animTimer.stop();
            animTimer = null;
        }
        for (Cell c : cells) {
            destroyViewCanvas(c.canvas);
        }
        cells.clear();
        if (recordFetcher != null) {
            recordFetcher.cancelPreread();
        }
    }

    protected void setMarvinCursor() {
        if (component != null) {
            component.setCursor(Cursor.getDefaultCursor());
        }
    }

    protected void initTransientC() {
        if (cells == null) {
            cells = new ArrayList<Cell>();
        }
    }

    public boolean isIncrementable() {
        return true;
    }

    public MDocStorage getStorage() {
        return storage;
    }

    public CellFiller getCellFiller() {
        return cellFiller;
    }

    public RecordFetcher getRecordFetcher() {
        return recordFetcher;
    }

    public int getColumnCount() {
        return visibleCols;
    }

    public int getNumRecordsInARow() {
        return visibleCols;
    }

    /**
     * Number of records: the storage size, or the records counted in the source
     * if more.
     */
    public int getNumRecords() {
        // Example: storage size 10, offset 5, source counted up to record 40: max(10, 40 - 5) = 35
        // records, then capped by the fetcher's end index minus the offset. Requires init, as
        // recordFetcher is not null-checked.
        if (storage == null) {
            return 0;
        }
        MDocSource src = storage.getDocSource();
        int n = storage.getSize();
        if (src != null) {
            n = Math.max(n, src.getRecordCountMax() - storage.getOffset());
        }
        return Math.min(n, recordFetcher.getEndRecordIndex() - storage.getOffset());
    }

    protected void setNumRecords(int numrecords) {
        storage.setSize(numrecords);
    }

    protected void storageSizeChanged(int oldSize, int newSize) {
        updateScrollBar();
        refresh();
    }

    protected void storageSizeFinalized(int newSize) {
        updateScrollBar();
    }

    public int getNumMoleculesInRecord() {
        return 1;
    }

    public String[] readTextFieldValues(int storageIndex, String[] fields) {
        // Tries the cache first; only then reads, which may block on the source. A read error
        // gives all-null values rather than an exception.
        MDocument doc = storage.getCachedMainDoc(storageIndex);
        if (doc == null) {
            try {
                doc = storage.getMainDoc(storageIndex);
            } catch (IOException e) {
                doc = null;
            }
        }
        String[] v = new String[fields.length];
        Molecule m = doc != null ? doc.getPrimaryMolecule() : null;
        for (int i = 0; i < fields.length; ++i) {
            v[i] = m != null ? m.getProperty(fields[i]) : null;
        }
        return v;
    }

    protected void setMainDocumentInRecord(int recindex, MDocument mdoc) {
        // setMainDoc also fixes the record, so the cache never drops the new document.
        storage.setMainDoc(recindex, mdoc);
        // fillCell prefers VisibleDocuments over the cache, so the visible copy must be updated
        // too or the old document would still be drawn.
        VisibleDocuments vd = getVisibleDocs();
        if (vd != null) {
            vd.store(recindex, mdoc);
        }
        updateRecord(recindex);
    }

    protected void initMainDocumentInRecord(int recIndex, boolean doPaint) {
        MDocument doc = storage.getCachedMainDoc(recIndex);
        if (doc != null && doPaint) {
            updateRecord(recIndex);
        }
    }

    protected void setDocument(int storageIndex, int n, MDocument mdoc) {
        setMainDocumentInRecord(storageIndex, mdoc);
    }

    protected MDocument getCachedDocument(int storageIndex, int valindex) {
        return storage.getCachedMainDoc(storageIndex);
    }

    /**
     * A visible record answers with its canvas's painter; any other falls back to the first stored
     * painter, as there is one molecule per record.
     */
    public MolPainter getMolPainter(int absoluteCellIndex) {
        int v = getVisibleCellIndex(absoluteCellIndex);
        if (v >= 0) {
            return cells.get(v).canvas.getPainter();
        }
        MolPainter[] p = storage.getMolPainters(absoluteCellIndex);
        return p != null ? p[0] : null;
    }

    protected void setMolPainter(int recindex, int valindex, MolPainter molPainter) {
        // Stored as a one-element array since a grid record holds one molecule; the canvas is
        // updated only when the record is on screen.
        storage.setMolPainters(recindex, new MolPainter[] {molPainter});
        int v = getVisibleCellIndex(recindex);
        if (v >= 0) {
            cells.get(v).canvas.setPainter(molPainter);
        }
    }

    public void setMolCenter(int storageIndex, DPoint3 newPoint) {
        storage.setMolCenters(storageIndex, new DPoint3[] {newPoint});
    }

    public DPoint3 getMolCenter(int storageIndex) {
        DPoint3[] c = storage.getMolCenters(storageIndex);
        return c != null ? c[0] : null;
    }

    protected void molLoaded(MDocument mdoc, int storageIndex) {
        setMainDocumentInRecord(storageIndex, mdoc);
        updateScrollBar();
    }

    protected void setValueAt(Object aValue, int row, String fieldKey) {
        // Only an in-memory document is edited; if the record is not cached, nothing happens.
        MDocument doc = storage.getCachedMainDoc(row);
        Molecule m = doc != null ? doc.getPrimaryMolecule() : null;
        if (m != null) {
            m.setProperty(fieldKey, aValue != null ? aValue.toString() : null);
            // Fixing the record keeps the edited document in the cache; otherwise it could be
            // dropped and read again from the source without the edit.
            storage.setFixed(row);
            updateRecord(row);
        }
    }

    public void setAtomSetSeq(int n, int selection, int ss) {
        repaintMols();
    }

    public void setBondSetSeq(int n, int column, int selection, int ss) {
        repaintMols();
    }

    public void setBondSetSeqAll(int n, int ss) {
        repaintMols();
    }

    protected void setWinScale(double scale) {
        repaintMols();
    }

    protected void setWinScale(int usedOnly, double scale) {
        repaintMols();
    }

    protected void setDetachable(boolean detachable) {
        this.detachable = detachable;
    }

    protected void setWinmode(int mode, int visibleMolIndex) {
    }

    /**
     * Every visible index gives the same window, the one holding the view panel.
     */
    public Window getFrame(int visibleMolIndex) {
        return viewPanel != null ? javax.swing.SwingUtilities.getWindowAncestor(viewPanel) : null;
    }

    /** Shows the record again if it is visible. */
    protected void updateRecord(int n) {
        // Records that are not on screen are ignored; -1 (no selection) maps to a negative index
        // too, so setSelectedCellIndex can pass it safely.
        int v = getVisibleCellIndex(n);
        if (v >= 0) {
            fillCell(v, n);
        }
    }

    protected void repaintMolComponent(int visibleIndex) {
        if (visibleIndex >= 0 && visibleIndex < cells.size()) {
            cells.get(visibleIndex).canvas.repaint();
        }
    }

    protected void repaintMols() {
        for (Cell c : cells) {
            c.canvas.repaint();
        }
    }

    protected void repaintText() {
        for (int v = 0; v < cells.size(); ++v) {
            fillCell(v, getAbsoluteCellIndex(v));
        }
    }

    protected void setVisibleSize(int maxVisibleCols, int maxVisibleRows) {
        // Non-positive values keep the current size; cells are rebuilt only once init has created
        // gridPanel.
        if (maxVisibleCols > 0) {
            visibleCols = maxVisibleCols;
        }
        if (maxVisibleRows > 0) {
            visibleRows = maxVisibleRows;
        }
        if (gridPanel != null) {
            buildCells();
        }
    }

    /**
     * Starts or stops spinning the molecule of a record (a few degrees every
     * 50 ms); one record spins at a time.
     */
    public void setAnimated(int row, boolean anim) {
        // Any running animation is stopped first, so only one record spins at a time.
        if (animTimer != null) {
            animTimer.stop();
            animTimer = null;
        }
        viewPanel.setAnimated(anim && row >= 0);
        if (anim && row >= 0) {
            final int rec = row;
            // The Swing timer fires on the event thread; each tick passes the angle Math.PI / 36
            // to viewPanel.spin for the captured record.
            animTimer = new javax.swing.Timer(50, e -> viewPanel.spin(rec, Math.PI / 36));
            animTimer.start();
        }
    }

    public ViewCanvas getCanvas(int index) {
        return index >= 0 && index < cells.size() ? cells.get(index).canvas : null;
    }

    /** Text shown under the molecule of a visible cell. */
    public String getCellText(int visibleIndex) {
        return cells.get(visibleIndex).getText();
    }

    /** Label shown above the molecule of a visible cell. */
    public String getCellLabel(int visibleIndex) {
        return cells.get(visibleIndex).label.getText();
    }

    public void updateVisibleCells(int n) {
        for (int v = 0; v < cells.size(); ++v) {
            fillCell(v, getAbsoluteCellIndex(v));
        }
    }

    /** Puts record rec (or nothing) into visible cell v. */
    protected void fillCell(int v, int rec) {
        // rec < 0 gives an empty cell. The document comes from VisibleDocuments first, then from
        // the storage cache; this method never reads the source.
        Cell c = cells.get(v);
        MDocument doc = null;
        if (rec >= 0) {
            VisibleDocuments vd = getVisibleDocs();
            doc = vd != null ? vd.getMainDocument(rec) : null;
            if (doc == null) {
                doc = storage.getCachedMainDoc(rec);
            }
        }
        c.canvas.setDocument(doc);
        c.canvas.setCellIndex(v);
        // An empty cell is never drawn as selected even if its index matches.
        c.canvas.setSelected(rec == selectedRecord && doc != null);
        String l = labels.get(rec);
        c.label.setText(l != null ? l : "");
        // The label area is hidden when the record has no label, so the molecule gets the space.
        c.label.setVisible(l != null);
        // Colours are looked up by visible cell index v; once a background is set the label stays
        // opaque.
        Color bg = idBackgrounds.get(v);
        if (bg != null) {
            c.label.setOpaque(true);
            c.label.setBackground(bg);
        }
        Color fg = idForegrounds.get(v);
        if (fg != null) {
            c.label.setForeground(fg);
        }
        // Cleared first because the cell filler writes into c.text and returns without writing for
        // a null document.
        c.text.setText("");
        if (doc != null) {
            // Example with 3 columns: rec 7 gives row 2, column 1; GridCellFiller computes 2 * 3 +
            // 1 = 7 again to find the cell.
            cellFiller.fillCellInViewApp(rec / getNumRecordsInARow(), doc, null, rec % getNumRecordsInARow());
        }
        c.text.setVisible(c.text.getText().length() != 0);
    }

    protected void removeCellFromPanel(int visibleMolIndex) {
        if (visibleMolIndex >= 0 && visibleMolIndex < cells.size()) {
            gridPanel.remove(cells.get(visibleMolIndex));
            gridPanel.revalidate();
        }
    }

    protected void addCanvasAgain(int gridIndex, int visibleMolIndex) {
        if (visibleMolIndex >= 0 && visibleMolIndex < cells.size()) {
            // The position is clamped to the component count, so add does not throw when fewer
            // cells are in the panel.
            gridPanel.add(cells.get(visibleMolIndex), Math.min(gridIndex, gridPanel.getComponentCount()));
            gridPanel.revalidate();
        }
    }

    public int getVisibleRows() {
        return visibleRows;
    }

    public int getVisibleCols() {
        return visibleCols;
    }

    public int getVisibleCellIndex(int n) {
        // Example: topRow 4, 3 columns, 6 cells: record 14 gives 14 - 12 = 2; record 18 gives 6,
        // outside the cells, so -1.
        int v = n - topRow * getNumRecordsInARow();
        return v >= 0 && v < cells.size() ? v : -1;
    }

    public int getAbsoluteCellIndex(int visibleIndex) {
        return topRow * getNumRecordsInARow() + visibleIndex;
    }

    public void setBorderWidth(int n) {
        // Stored as well, so cells created later by buildCells get the same width.
        borderWidth = n;
        for (Cell c : cells) {
            c.setBorder(BorderFactory.createLineBorder(Color.gray, n));
        }
    }

    public String getL(int i) {
        return labels.get(i);
    }

    public void setL(int i, String l) {
        // A null label removes the entry; the record is redrawn at once if visible.
        if (l == null) {
            labels.remove(i);
        } else {
            labels.put(i, l);
        }
        updateRecord(i);
    }

    public String getT(int i) {
        return tooltips.get(i);
    }

    public void setT(int i, String t) {
        // A null text removes the entry; the cell text is rebuilt at once if the record is
        // visible.
        if (t == null) {
            tooltips.remove(i);
        } else {
            tooltips.put(i, t);
        }
        updateRecord(i);
    }

    public void setRecordIDBackground(int visibleCellIndex, Color color) {
        // Takes effect at the next fillCell of that cell; nothing is redrawn here.
        idBackgrounds.put(visibleCellIndex, color);
    }

    public void setRecordIDForeground(int visibleCellIndex, Color color) {
        idForegrounds.put(visibleCellIndex, color);
    }

    protected void visibleCells(boolean isReferenced) {
        refresh();
    }

    protected void keyPressed(int keyCode) {
        int n = getNumRecordsInARow();
        // With no selection, movement starts from record 0.
        int sel = selectedRecord < 0 ? 0 : selectedRecord;
        switch (keyCode) {
        case KeyEvent.VK_LEFT: sel -= 1; break;
        case KeyEvent.VK_RIGHT: sel += 1; break;
        case KeyEvent.VK_UP: sel -= n; break;
        case KeyEvent.VK_DOWN: sel += n; break;
        case KeyEvent.VK_PAGE_UP: sel -= n * visibleRows; break;
        case KeyEvent.VK_PAGE_DOWN: sel += n * visibleRows; break;
        default: return;
        }
        int max = getNumRecords() - 1;
        // Example: 3 columns, 2 visible rows, selection 4, Page Down: 4 + 6 = 10, clamped to the
        // last record. With no records max is -1, and the clamp still gives 0.
        sel = Math.max(0, Math.min(sel, max));
        setSelectedCellIndex(sel);
        int row = rowFromRecordIndex(sel);
        // Scrolls only if the new row is off screen. Example: row 10 / 3 = 3 with topRow 0 and 2
        // visible rows: top left becomes (3 - 2 + 1) * 3 = 6, making row 3 the last visible row.
        if (row < topRow) {
            setTopLeft(row * n);
        } else if (row >= topRow + visibleRows) {
            setTopLeft((row - visibleRows + 1) * n);
        }
    }

    public int getTopLeft() {
        return topRow * getNumRecordsInARow();
    }

    /** Scrolls so that the row of record n is the first visible row. */
    public void setTopLeft(int n) {
        // Any record index is rounded down to the start of its row, e.g. records 6..8 with 3
        // columns all give row 2.
        int row = Math.max(0, rowFromRecordIndex(n));
        if (row != topRow) {
            // topRow is set before the scroll bar so the adjustment listener sees an equal value
            // and does not call back in.
            topRow = row;
            if (scrollBar != null && scrollBar.getValue() != row) {
                scrollBar.setValue(row);
            }
        }
        // Refreshes even when the row is unchanged, so calling it also reloads the visible
        // records.
        refresh();
    }

    public void setVerticalScrollBarMaximum(int max) {
        if (scrollBar != null) {
            scrollBar.setMaximum(max);
        }
    }

    public void setScrollBarsValue(int rowIncr, int columnIncr) {
        setTopLeft((topRow + rowIncr) * getNumRecordsInARow());
    }

    public int getScrollBarRowIncrement() {
        return 1;
    }

    public int[] getScrollBarsMax() {
        return new int[] {scrollBar != null ? scrollBar.getMaximum() : 0, 0};
    }

    public void setScrollBarsMax(int rowMax, int columnMax) {
        setVerticalScrollBarMaximum(rowMax);
    }

    public int[] getScrollBarsMin() {
        return new int[] {0, 0};
    }

    public int[] getScrollBarsValue() {
        return new int[] {topRow, 0};
    }

    public boolean setSelectedCellIndex(int i) {
        // Returns false when nothing changed; otherwise both the old and the new record are
        // redrawn.
        if (i == selectedRecord) {
            return false;
        }
        int old = selectedRecord;
        selectedRecord = i;
        updateRecord(old);
        updateRecord(i);
        return true;
    }

    /** Index of the selected record, -1 if none. */
    public int getSelectedCellIndex() {
        return selectedRecord;
    }

    public void unselectMoleculeCell(int n) {
        if (selectedRecord == n) {
            setSelectedCellIndex(-1);
        }
    }

    public int molCellIndexFromCellIndex(int n) {
        return n;
    }

    public int recordIndexFromCellIndex(int n) {
        return n;
    }

    public int recordIndexFromMolCellIndex(int n) {
        return n;
    }

    public String fieldKeyFromMolCellIndex(int n) {
        return null;
    }

    public int rowFromRecordIndex(int i) {
        return i / getNumRecordsInARow();
    }

    public int getCellCount() {
        return cells.size();
    }

    public String getMultiPageSupportedPrintProviderClassName() {
        return "beldetia.marvin.modules.print.GridBagMPageTable";
    }

    /** Updates the scroll bar from the number of records. */
    protected void updateScrollBar() {
        if (scrollBar == null) {
            return;
        }
        // Example: 10 records, 3 columns: 4 rows; with 2 visible rows max is 4, the value is
        // limited to 4 - 2 = 2 and the extent is 2.
        int n = getNumRecordsInARow();
        int rows = (getNumRecords() + n - 1) / n;
        int max = Math.max(rows, visibleRows);
        scrollBar.setValues(Math.min(topRow, Math.max(0, max - visibleRows)), visibleRows, 0, max);
        // Hidden when all rows fit. Must run on the event thread, which is why the listeners post
        // it.
        scrollBar.setVisible(rows > visibleRows);
    }

    /**
     * Shows the visible records: documents without a source are set at once,
     * others are fetched by the record fetcher in the background.
     */
    protected void refresh() {
        // Nothing to show before init or without cells.
        if (storage == null || cells == null || cells.isEmpty()) {
            return;
        }
        int first = getTopLeft();
        int last = first + cells.size() - 1;
        // Without a source all documents are in memory, so the cells are filled at once.
        if (storage.getDocSource() == null) {
            MDocument[] docs = new MDocument[cells.size()];
            for (int i = 0; i < docs.length; ++i) {
                docs[i] = storage.getCachedMainDoc(first + i);
            }
            setVisibleDocs(new VisibleDocuments(first, docs));
            updateVisibleCells(topRow);
        } else {
            VisibleDocuments vd = getVisibleDocs();
            // The current VisibleDocuments are kept if they start at the same record, so cells
            // already read do not blank while the new read runs.
            if (vd == null || vd.getRecordIndex() != first) {
                setVisibleDocs(new VisibleDocuments(first, new MDocument[cells.size()]));
            }
            updateVisibleCells(topRow);
            final int f0 = first;
            final int n = cells.size();
            // read through the fetcher's queue: the records are read in the task
            // thread, before the counting of the rest of the source
            recordFetcher.enqueueAccess(new Runnable() {
                public void run() {
                    // Records are read one by one; RecordUnavailableException stops at the end of
                    // the source, leaving the later entries null.
                    final MDocument[] docs = new MDocument[n];
                    try {
                        for (int i = 0; i < n; ++i) {
                            docs[i] = storage.getMainDoc(f0 + i);
                        }
                    } catch (MDocStorage.RecordUnavailableException ex) {
                        // after the last record
                    } catch (IOException ex) {
                        // A read error keeps the records read so far, which are still shown below.
                        viewPanel.getErrorDisplay().error("Read error after molecule "
                                                          + storage.getSize() + ":\n" + ex.getMessage(), ex);
                    }
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            // Applied only if the grid was not scrolled meanwhile; otherwise a
                            // later refresh has its own read for the new position.
                            if (getTopLeft() == f0) {
                                setVisibleDocs(new VisibleDocuments(f0, docs));
                                updateVisibleCells(topRow);
                                updateScrollBar();
                            }
                        }
                    });
                }
            }, first, "update visible cells", this);
        }
    }

    /** Reads the records of a new source. */
    public void setDocSource(MDocSource src) {
        // The old fetcher's preread is cancelled first so it stops reading before the storage
        // switches source.
        recordFetcher.cancelPreread();
        // Resets the storage to offset 0 and size 0; earlier documents are dropped.
        storage.setDocSource(src, 0, 0);
        // Labels and "T" texts are keyed by record index and would attach to the wrong records of
        // the new source; colour maps are keyed by cell and are kept.
        labels.clear();
        tooltips.clear();
        selectedRecord = -1;
        topRow = 0;
        setVisibleDocs(null);
        // a new source: forget the last fetched range
        recordFetcher = new RecordFetcher(storage, new Runnable() {
            public void run() {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        updateScrollBar();
                    }
                });
            }
        }, null, recordFetcher.getScheduler(), Integer.MAX_VALUE);
        recordFetcher.setProgressBar(null);
        recordFetcher.setErrorDisplay(viewPanel.getErrorDisplay());
        updateScrollBar();
        refresh();
        recordFetcher.startPrereadIfNeeded();
    }

    /** Fills the text of a grid cell: the "T" text, name, generated name, SMILES and chosen SDF fields. */
    protected class GridCellFiller extends CellFiller {
        public void fillCellInViewApp(int row, MDocument m, String selectedIds, int column) {
            // Maps row and column back to the record and returns if that record is not on screen
            // or has no document.
            int v = getVisibleCellIndex(row * getNumRecordsInARow() + column);
            if (v < 0 || m == null) {
                return;
            }
            Cell c = cells.get(v);
            Molecule mol = m.getPrimaryMolecule();
            StringBuilder sb = new StringBuilder();
            // Order of lines: the "T" text (split at newlines), then name, SMILES and the chosen
            // fields, each only when enabled and present.
            String t = tooltips.get(row * getNumRecordsInARow() + column);
            if (t != null) {
                for (String s : t.split("\n")) {
                    line(sb, null, s);
                }
            }
            if (mol != null) {
                if (isMolNameShown() && mol.getName() != null && mol.getName().length() != 0) {
                    line(sb, null, mol.getName());
                }
                if (isSMILESShown()) {
                    line(sb, null, mol.toFormat("smiles"));
                }
                if (getFieldsShown()) {
                    String[] f = getSelectedFields();
                    for (int i = 0; f != null && i < f.length; ++i) {
                        String val = mol.getProperty(f[i]);
                        // Fields without a value are skipped, not shown empty.
                        if (val != null) {
                            line(sb, f[i], val);
                        }
                    }
                }
            }
            // An empty text stays "" so fillCell can hide the text area.
            c.text.setText(sb.length() == 0 ? "" : "<html>" + sb + "</html>");
            // With SDF colouring set the text is forced to black.
            if (getSDFColoring() != null) {
                c.text.setForeground(Color.black);
            }
        }

        private void line(StringBuilder sb, String key, String value) {
            // Lines are joined with <br>; the optional key is shown in bold before the value.
            if (sb.length() != 0) {
                sb.append("<br>");
            }
            if (key != null) {
                sb.append("<b>").append(esc(key)).append(":</b> ");
            }
            sb.append(esc(value.trim()));
        }

        private String esc(String s) {
            // & is replaced first so the entities added later are not escaped again; "a<b" becomes
            // "a&lt;b".
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }
}
