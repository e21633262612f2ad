package beldetia.struc;

import java.io.Serializable;

/**
 * Page layout of a document: a grid of pages of the same size whose upper
 * left corner is given in molecule coordinates, and the page currently
 * shown. Multi-page layout is off by default.
 */
public class PageSettings implements Serializable, Cloneable {

	/**
	 * Keeping this value fixed lets instances serialized earlier still be read; changing it makes
	 * those streams fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -6412395716420512339L;

	private boolean multiPageEnabled = false;
	private int columnCount = 1;
	private int rowCount = 1;
	private int width;
	private int height;
	private int selectedPage = 0;
	private DPoint3 upperLeftPoint = new DPoint3(0, 0, 0);

	/**
	 * Tells whether the document is laid out on several pages.
	 */
	public boolean isMultiPageEnabled() {
		return multiPageEnabled;
	}

	public void setMultiPageEnabled(boolean b) {
		multiPageEnabled = b;
	}

	/** Returns the number of page columns. */
	public int getColumnCount() {
		return columnCount;
	}

	public void setColumnCount(int n) {
		columnCount = n;
	}

	/** Returns the number of page rows. */
	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int n) {
		rowCount = n;
	}

	/** Returns the width of one page in molecule coordinates. */
	public int getWidth() {
		return width;
	}

	public void setWidth(int w) {
		width = w;
	}

	/** Returns the height of one page in molecule coordinates. */
	public int getHeight() {
		return height;
	}

	public void setHeight(int h) {
		height = h;
	}

	/**
	 * Returns the index of the page shown, counted from 0 row by row.
	 */
	public int getSelectedPage() {
		return selectedPage;
	}

	/**
	 * Selects a page; an index outside 0..columns*rows-1 is ignored.
	 */
	public void setSelectedPage(int page) {
		// The bound uses the current column and row counts, so set those first; shrinking the grid
		// later leaves an out-of-range selection in place. Example: a 2 x 3 grid accepts 0..5 and
		// drops 6.
		if (page >= 0 && page < columnCount * rowCount) {
			selectedPage = page;
		}
	}

	/**
	 * Returns the upper left corner of the page grid (the point itself, not a copy).
	 */
	public DPoint3 getUpperLeftPoint() {
		return upperLeftPoint;
	}

	public void setUpperLeftPoint(DPoint3 p) {
		// Stores a new point object rather than p itself, so later changes through the caller's
		// object do not move the grid.
		upperLeftPoint = new DPoint3(p);
	}

	public Object clone() {
		// Built field by field, so a field added to the class must also be copied here. The corner
		// gets its own object, so editing the clone's point through getUpperLeftPoint leaves the
		// original unchanged.
		PageSettings ps = new PageSettings();
		ps.multiPageEnabled = multiPageEnabled;
		ps.columnCount = columnCount;
		ps.rowCount = rowCount;
		ps.width = width;
		ps.height = height;
		ps.selectedPage = selectedPage;
		ps.upperLeftPoint = new DPoint3(upperLeftPoint);
		return ps;
	}
}
