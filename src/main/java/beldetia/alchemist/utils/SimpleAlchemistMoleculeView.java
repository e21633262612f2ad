package beldetia.alchemist.utils;

import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * A fixed grid of molecule cells: each cell draws its molecule and, when the labels are visible,
 * the molecule's name under it. The grid is a JTable ({@link #getView()}), so mouse listeners
 * can be added to it.
 */
public class SimpleAlchemistMoleculeView extends JComponent {

	private static final long serialVersionUID = 1L;

	private static final int CELL_SIZE = 160;

	private final Molecule[][] molecules;

	private boolean moleculeLabelVisible = true;

	private int dispOpts = AlchemistMoleculePainter.DEFAULT;

	/** The table of the grid, created by {@link #getView()}. */
	protected JTable view;

	private final AbstractTableModel model = new AbstractTableModel() {
		private static final long serialVersionUID = 1L;

		public int getRowCount() {
			return molecules.length;
		}

		public int getColumnCount() {
			// The array is created rectangular, so the first row gives the column count. Zero rows
			// gives zero columns.
			return molecules.length == 0 ? 0 : molecules[0].length;
		}

		public Object getValueAt(int row, int col) {
			return molecules[row][col];
		}
	};

	/**
	 * @param rows the number of rows
	 * @param cols the number of columns
	 */
	public SimpleAlchemistMoleculeView(int rows, int cols) {
		molecules = new Molecule[rows][cols];
		setLayout(new BorderLayout());
		// The table is created here, and setMoleculeLabelVisible and setDispOpts use the view
		// field directly on that basis.
		add(getView(), BorderLayout.CENTER);
	}

	/**
	 * @return the table showing the grid (created on the first call)
	 */
	protected JTable getView() {
		if (view == null) {
			view = new JTable(model);
			view.setTableHeader(null);
			view.setShowGrid(false);
			view.setRowSelectionAllowed(false);
			view.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Only the row height is fixed at CELL_SIZE. Column widths come from the table's
			// width.
			view.setRowHeight(CELL_SIZE);
			// Registered for Object.class, the renderer covers every column, since the model
			// declares no column class.
			view.setDefaultRenderer(Object.class, new MoleculeCell());
		}
		return view;
	}

	/**
	 * @return the molecule of the cell, or null
	 */
	public Molecule getMolecule(int row, int col) {
		return molecules[row][col];
	}

	/**
	 * Sets the molecule of the cell and redraws it.
	 */
	public void setMolecule(int row, int col, Molecule mol) {
		molecules[row][col] = mol;
		// Without the event the table would not repaint the changed cell.
		model.fireTableCellUpdated(row, col);
	}

	public boolean isMoleculeLabelVisible() {
		return moleculeLabelVisible;
	}

	/**
	 * @param visible whether the molecule names are shown under the molecules
	 */
	public void setMoleculeLabelVisible(boolean visible) {
		this.moleculeLabelVisible = visible;
		view.repaint();
	}

	/**
	 * @param dispOpts the display options of {@link AlchemistMoleculePainter}
	 */
	public void setDispOpts(int dispOpts) {
		this.dispOpts = dispOpts;
		view.repaint();
	}

	public int getDispOpts() {
		return dispOpts;
	}

	private class MoleculeCell extends JComponent implements TableCellRenderer {
		private static final long serialVersionUID = 1L;

		private Molecule mol;

		/**
		 * One component renders every cell: it keeps the cell's value and returns itself, and the
		 * table paints it before asking for the next cell.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			mol = (Molecule) value;
			return this;
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setColor(view.getBackground());
			// The cell's background is filled here, since this component paints all of its own
			// area.
			g2.fillRect(0, 0, getWidth(), getHeight());
			int labelHeight = 0;
			// Without a non-empty name, or with labels hidden, labelHeight stays 0 and the
			// molecule gets the whole cell.
			if (moleculeLabelVisible && mol != null && mol.getName() != null && mol.getName().length() > 0) {
				labelHeight = g2.getFontMetrics().getHeight();
				g2.setColor(view.getForeground());
				int w = g2.getFontMetrics().stringWidth(mol.getName());
				// The baseline sits one descent above the bottom, so descenders stay inside the
				// cell.
				g2.drawString(mol.getName(), (getWidth() - w) / 2, getHeight() - g2.getFontMetrics().getDescent());
			}
			// The molecule area is the cell minus the label line, e.g. 160 - 15 = 145 px high with
			// a 15 px font height. mol is null for an empty cell.
			AlchemistMoleculePainter.paint(g2, mol, new Rectangle(0, 0, getWidth(), getHeight() - labelHeight), dispOpts);
			g2.dispose();
		}
	}
}
