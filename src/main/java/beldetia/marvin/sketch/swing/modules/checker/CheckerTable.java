package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.checker.editor.CheckerEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A scrolled one-column table of checker configuration items. Rows are as high as
 * their item's component; the selected item is shown (and edited) with its own editor.
 * An empty table shows a message.
 */
public class CheckerTable extends JScrollPane {

	private static final long serialVersionUID = 1L;

	private final String emptyMessage;
	private final DefaultTableModel model;
	private final JTable table;

	/**
	 * @param title        the column title
	 * @param emptyMessage shown while there are no rows; lines separated by '\n'
	 */
	public CheckerTable(String title, String emptyMessage) {
		this.emptyMessage = emptyMessage;
		model = new DefaultTableModel(new Object[] { title }, 0) {
			private static final long serialVersionUID = 1L;

			// Only rows holding an item that has an editor can be edited; the others are only
			// drawn.
			@Override
			public boolean isCellEditable(int row, int column) {
				Object v = getValueAt(row, column);
				return v instanceof CheckerConfigurationItem
					&& CheckerEditorInstanceProvider.getEditor((CheckerConfigurationItem) v) != null;
			}
		};
		table = new JTable(model) {
			private static final long serialVersionUID = 1L;

			@Override
			public Component prepareRenderer(TableCellRenderer r, int row, int column) {
				// Row heights follow the rendered or edited component, so an item with option
				// controls gets a taller row.
				Component c = super.prepareRenderer(r, row, column);
				fitRowHeight(row, c);
				return c;
			}

			@Override
			public Component prepareEditor(TableCellEditor e, int row, int column) {
				Component c = super.prepareEditor(e, row, column);
				fitRowHeight(row, c);
				return c;
			}

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (getRowCount() == 0) {
					paintEmptyMessage(g, this);
				}
			}

			@Override
			public boolean getScrollableTracksViewportHeight() {
				// Stretches to the viewport while the rows are shorter than it, so a short or
				// empty table fills the view and the message is centred in it. A taller table
				// scrolls.
				return getPreferredSize().height < getParent().getHeight();
			}
		};
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setDefaultRenderer(Object.class, new CheckerConfigurationItemRenderer());
		table.setDefaultEditor(Object.class, new ItemEditor());
		table.setShowHorizontalLines(true);
		table.setGridColor(Color.LIGHT_GRAY);
		table.setFillsViewportHeight(true);
		setViewportView(table);
		getViewport().setBackground(Color.WHITE);
	}

	private void fitRowHeight(int row, Component c) {
		// At least 16 px, so an item whose component has no height still gets a row that can be
		// clicked.
		int h = Math.max(16, c.getPreferredSize().height);
		// Only a changed height is set, since setting one lays out and repaints the table again.
		if (table.getRowHeight(row) != h) {
			table.setRowHeight(row, h);
		}
	}

	private void paintEmptyMessage(Graphics g, JTable t) {
		if (emptyMessage == null) {
			return;
		}
		g.setColor(Color.GRAY);
		String[] lines = emptyMessage.split("\n");
		int lh = g.getFontMetrics().getHeight();
		int y = Math.max(lh, (getViewport().getHeight() - lines.length * lh) / 2);
		for (String line : lines) {
			int w = g.getFontMetrics().stringWidth(line);
			// A line wider than the table starts 2 px from its left edge.
			g.drawString(line, Math.max(2, (t.getWidth() - w) / 2), y);
			y += lh;
		}
	}

	/**
	 * The rows; each row holds one {@link CheckerConfigurationItem}.
	 */
	public DefaultTableModel getModel() {
		return model;
	}

	/**
	 * Removes all rows.
	 */
	public void clear() {
		// Editing is cancelled first, as its row goes away with the others.
		if (table.isEditing()) {
			table.getCellEditor().cancelCellEditing();
		}
		model.setRowCount(0);
	}

	public int getRowCount() {
		return table.getRowCount();
	}

	public int getSelectedRow() {
		return table.getSelectedRow();
	}

	/**
	 * Selects a row and scrolls it into view.
	 */
	public void setSelectedRow(int row) {
		table.getSelectionModel().setSelectionInterval(row, row);
		scrollToRow(row);
	}

	public ListSelectionModel getSelectionModel() {
		return table.getSelectionModel();
	}

	/**
	 * The editor of the row being edited, <code>null</code> if none is.
	 */
	public TableCellEditor getCellEditor() {
		return table.getCellEditor();
	}

	public void scrollToRow(int row) {
		if (row >= 0 && row < table.getRowCount()) {
			Rectangle r = table.getCellRect(row, 0, true);
			table.scrollRectToVisible(r);
		}
	}

	/**
	 * The table inside.
	 */
	public JTable getTable() {
		return table;
	}

	/**
	 * Edits an item in its own editor's component; the editor writes the options into
	 * the item itself.
	 */
	private static class ItemEditor extends AbstractCellEditor implements TableCellEditor {

		private static final long serialVersionUID = 1L;
		private Object value;

		/**
		 * Only called for cells the model lets be edited, so the value is an item with an editor.
		 */
		public Component getTableCellEditorComponent(JTable table, Object value,
							     boolean isSelected, int row, int column) {
			this.value = value;
			CheckerConfigurationItem item = (CheckerConfigurationItem) value;
			CheckerEditor editor = CheckerEditorInstanceProvider.getEditor(item);
			Component c = editor.getEditorComponent(item);
			// The grey background marks the item being edited.
			c.setBackground(Color.LIGHT_GRAY);
			return c;
		}

		/**
		 * The same item comes back: its editor changed it in place.
		 */
		public Object getCellEditorValue() {
			return value;
		}

		@Override
		public boolean isCellEditable(EventObject e) {
			return true;
		}
	}
}
