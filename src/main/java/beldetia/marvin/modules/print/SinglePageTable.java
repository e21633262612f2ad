/*
 * Prints a viewer panel's visible cells as a single page in the panel's own grid. The printing
 * system calls print with page indices. Page 0 splits the imageable width and height evenly among
 * the columns and rows. Each cell's canvas is then painted into a clipped child graphics over its
 * background colour and framed. The first page-0 call sets a flag, so hasMorePages turns false
 * after that.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

/**
 * Prints the visible cells of a viewer panel on one page (print type 1), in the grid of the
 * panel: the imageable area is divided into the visible rows and columns, and each cell is
 * drawn scaled to fit with a thin frame.
 */
public class SinglePageTable implements PrintProvider {

    private final ViewPanel viewPanel;
    private boolean printed;

    public SinglePageTable(ViewPanel viewPanel) {
        this.viewPanel = viewPanel;
    }

    public boolean isMultiPageSupported() {
        return false;
    }

    public boolean hasMorePages() {
        return !printed;
    }

    public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
        // Only page 0 exists, so a higher index ends the job.
        if (pageIndex > 0) {
            return Printable.NO_SUCH_PAGE;
        }
        printed = true;
        ViewHandler vh = viewPanel.getViewHandler();
        // Zero visible rows or columns would make the cell size a division by zero, hence at least
        // one.
        int rows = Math.max(1, viewPanel.getVisibleRows());
        int cols = Math.max(1, viewPanel.getVisibleCols());
        // Integer division, e.g. 540 / 4 columns = 135 per cell; any remainder stays blank.
        int w = (int)pf.getImageableWidth() / cols;
        int h = (int)pf.getImageableHeight() / rows;
        Dimension cell = new Dimension(w, h);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Canvases are indexed row by row: row 1, column 2 of 3 columns is index 5.
                ViewCanvas canvas = vh != null ? vh.getCanvas(r * cols + c) : null;
                if (canvas == null) {
                    continue;
                }
                MDocument doc = canvas.getDocument();
                int dim = (doc != null && doc.getMainMoleculeGraph() != null)
                        ? doc.getMainMoleculeGraph().getDim() : 2;
                Color bg = viewPanel.getMolbg(dim);
                // The child graphics is moved to the cell and clipped to it, so drawing stays
                // inside the cell.
                Graphics cg = g.create(c * w, r * h, w, h);
                try {
                    if (bg != null) {
                        cg.setColor(bg);
                        cg.fillRect(0, 0, w, h);
                    }
                    canvas.paintGraphics(cg, cell, true, -1, null, 4);
                    cg.setColor(Color.lightGray);
                    // Width and height minus one keep the right and bottom frame lines inside the
                    // clip.
                    cg.drawRect(0, 0, w - 1, h - 1);
                } finally {
                    cg.dispose();
                }
            }
        }
        return Printable.PAGE_EXISTS;
    }
}
