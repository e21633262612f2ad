package beldetia.marvin.modules.print;

import beldetia.marvin.view.swing.ViewCanvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

/**
 * Prints one view cell on page 0, filling the imageable area with the background first.
 */
class SimpleCellPanel implements PrintProvider {

	private ViewCanvas canvas = null;
	private Color background = null;
	/**
	 * Stays -1 until page 0 is printed; after that hasMorePages is false, so the PDF loop stops
	 * after one page.
	 */
	private int previousPage = -1;

	/**
	 * Constructor
	 */
	public SimpleCellPanel(ViewCanvas canvas, Color background) {
		this.canvas = canvas;
		this.background = background;
	}

	/* (non-Javadoc)
	 * @see beldetia.marvin.modules.print.PrintProvider#hasMorePages()
	 */
	public boolean hasMorePages() {
		// we can PRINT only ONE page
		return previousPage == -1;
	}

	/* (non-Javadoc)
	 * @see beldetia.marvin.modules.print.PrintProvider#isMultiPageSupported()
	 */
	public boolean isMultiPageSupported() {
		// we can PRINT only ONE page
		return false;
	}
	/* (non-Javadoc)
	 * @see java.awt.print.Printable#print(java.awt.Graphics, java.awt.print.PageFormat, int)
	 */
	public int print(Graphics g, PageFormat cellPF, int pageIndex) throws PrinterException {
		// Page 0 may be requested more than once; every call renders it again.
		// The preview relies on its cached image for repaints.
		if (pageIndex > 0) {
			return Printable.NO_SUCH_PAGE;
		}
		previousPage = pageIndex;
		Dimension paperSize = new Dimension();
		paperSize.setSize(cellPF.getImageableWidth(), cellPF.getImageableHeight());
		g.setColor(background);
		g.fillRect(0, 0, paperSize.width, paperSize.height);
		// The canvas is drawn at the graphics origin; callers translate first or pass an image the
		// size of the imageable area.
		canvas.paintGraphics(g, paperSize, true, -1, null, 0);
		return Printable.PAGE_EXISTS;
	}
}
