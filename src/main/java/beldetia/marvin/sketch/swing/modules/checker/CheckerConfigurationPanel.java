/*
 * Lets the user edit an ordered list of checker configuration items shown in a CheckerTable, with
 * a vertical toolbar of six buttons: move up, move down, add, remove, import and export. Each
 * button is bound to one of the Action fields, and updateActions recomputes their enabled state
 * whenever the table selection changes. Adding goes through a popup that puts a filter text field
 * above a name-sorted list of the provider's items, and picking an entry appends a row. Import and
 * export pass file streams to the reader and writer, which must be set before use. Components are
 * built lazily by getters that cache them in fields.
 */
package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.checker.provider.CheckerItemProvider;
import beldetia.marvin.sketch.swing.checker.reader.CheckerConfigurationReader;
import beldetia.marvin.sketch.swing.checker.writer.CheckerConfigurationWriter;
import beldetia.marvin.util.codeassist.toolbar.AbstractFilterListModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.CellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * This class enables the user to modify the checker configuration.
 * 
 */
public class CheckerConfigurationPanel extends JPanel {
	
	private static final long serialVersionUID = -7527646282392152372L;
	
	private static final String EMPTY_TABLE_MESSAGE = "There are no active checkers.\nYou can add checkers by pressing the 'Add' button on the right";
	
	private static final String FILTER_HELP = "Type keywords to narrow your search";
	
	private final String CHECKER_COLUMN_TITLE = "List of active checkers";

	private JToolBar toolbar = null;
	
	private JButton moveUpButton = null;
	
	private JButton moveDownButton = null;
	
	private JButton addButton = null;
	
	private JButton removeButton = null;
	
	private JButton importButton = null;
	
	private JButton exportButton = null;
	
	private CheckerTable checkersTable = null;
	
	private JFileChooser fileChooser = null;
	
	private CheckerConfigurationReader reader = null;
	
	private CheckerConfigurationWriter writer = null;
	
	private final CheckerItemProvider provider;	
	
	private JPopupMenu availableCheckersMenu = null;
	
	private JList popupList = null;
	
	private JTextField popupFilterText = null;
	
	/**
	 * Moves the selected row one place up. Row 0 is excluded because it has no row above it.
	 */
	private final Action MOVE_UP_ACTION = new AbstractAction() {
		
		private static final long serialVersionUID = 4471725996048235621L;
		
		public void actionPerformed(ActionEvent e) {
			int selRow = getCheckersTable().getSelectedRow();
			if ((selRow > 0)) {
				CellEditor ce = getCheckersTable().getCellEditor();
				// Ends any open cell edit before rows move, so no editor stays open on a row that
				// shifts. The edit is committed if the editor accepts it and discarded otherwise.
				if ((ce != null) && !ce.stopCellEditing()) {
					ce.cancelCellEditing();
				}
				getCheckersTable().getModel().moveRow(selRow, selRow, (selRow - 1));
				// Keeps the selection on the moved row. For example, moving row 3 puts it at index
				// 2 and selects 2, and that selection change runs updateActions through the
				// table's listener.
				getCheckersTable().getSelectionModel().setSelectionInterval(selRow - 1, selRow - 1);
			}
		}
	};
	
	private final Action MOVE_DOWN_ACTION = new AbstractAction() {
		
		private static final long serialVersionUID = -3286209517143411953L;
		
		public void actionPerformed(ActionEvent e) {
			int selRow = getCheckersTable().getSelectedRow();
			// The last row cannot move down. With 4 rows, only indices 0 to 2 pass this check.
			if ((selRow > -1) && (selRow < (getCheckersTable().getRowCount() - 1))) {
				CellEditor ce = getCheckersTable().getCellEditor();
				if ((ce != null) && !ce.stopCellEditing()) {
					ce.cancelCellEditing();
				}
				getCheckersTable().getModel().moveRow(selRow, selRow, (selRow + 1));
				getCheckersTable().getSelectionModel().setSelectionInterval(selRow + 1, selRow + 1);
			}
		}
	};
	
	private final Action ADD_ACTION = new AbstractAction() {
		
		private static final long serialVersionUID = -222467631748756920L;
		
		public void actionPerformed(ActionEvent e) {
			// The popup opens over the Add button at its top-left corner.
			getAvailableCheckersMenu().show(getAddButton(), 0, 0);
			// Focus is requested on a later event-queue turn, after the popup is shown, so the
			// list receives the Enter, Space and Escape keys handled by its key listener.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					getPopupList().requestFocus();
				}
			});
		}
	};
	
	private final Action REMOVE_ACTION = new AbstractAction() {
		
		private static final long serialVersionUID = -1223035953425425571L;
		
		public void actionPerformed(ActionEvent e) {
			int selRow = getCheckersTable().getSelectedRow();
			if ((selRow > -1) && (selRow < getCheckersTable().getRowCount())) {
				CellEditor ce = getCheckersTable().getCellEditor();
				if ((ce != null) && !ce.stopCellEditing()) {
					ce.cancelCellEditing();
				}
				getCheckersTable().getModel().removeRow(selRow);
				// After removal, the selection stays at the same index, which now holds the next
				// row. If the last row was removed, it moves back by one. For example, removing
				// index 2 of 3 rows leaves 2 rows, so index 1 is selected. When the table becomes
				// empty, nothing is selected.
				if (getCheckersTable().getModel().getRowCount() > selRow){
					getCheckersTable().setSelectedRow(selRow);
				} else if (getCheckersTable().getModel().getRowCount() > 0) {
					getCheckersTable().setSelectedRow(selRow - 1);
				}
				getCheckersTable().getViewport().repaint();
			}
		}
	};
	
	private final Action IMPORT_ACTION = new AbstractAction() {
		
		private static final long serialVersionUID = -397678241016423265L;
		
		public void actionPerformed(ActionEvent e) {
			// getFileChooser returns null when building the chooser threw, so the dialog is
			// skipped in that case.
			if (getFileChooser() != null) {
				if (getFileChooser().showOpenDialog(CheckerConfigurationPanel.this) == JFileChooser.APPROVE_OPTION) {
					try {
						// A missing file is only printed to the error stream, and the table keeps
						// its rows.
						readCheckers(new FileInputStream(getFileChooser().getSelectedFile()));
					} catch (FileNotFoundException efnf) {
						efnf.printStackTrace();
					}
				}
			}
		}
	};
	
	private final Action EXPORT_ACTION = new AbstractAction() {
		
		private static final long serialVersionUID = 4408445169452416111L;
		
		public void actionPerformed(ActionEvent e) {
			if (getFileChooser() != null) {
				if (getFileChooser().showSaveDialog(CheckerConfigurationPanel.this) == JFileChooser.APPROVE_OPTION) {
					try {
						// The stream is opened on the chosen file and passed to writeCheckers.
						writeCheckers(new FileOutputStream(getFileChooser().getSelectedFile()));
					} catch (FileNotFoundException efnf) {
						efnf.printStackTrace();
					}
				}
			}
		}
	};
	
	/**
	 * Creates a panel with the given provider for the available checkers in
	 * "Add" menu
	 * 
	 * @param provider
	 *            checker provider for available checkers
	 */
	CheckerConfigurationPanel(CheckerItemProvider provider) {
		this.provider = provider;
		// Field initializers, including the Action fields, run before this body, so the buttons
		// built here can bind to existing actions. The provider is not used here; it is read
		// later, when the Add popup first builds its list.
		initComponents();
	}
	
	/**
	 * Init components on panel
	 */
	private void initComponents() {
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		add(getCheckersTable(), BorderLayout.CENTER);
		add(getToolbar(), BorderLayout.EAST);
	}	
	
	public CheckerConfigurationReader getReader() {
		return reader;
	}

	public void setReader(CheckerConfigurationReader reader) {
		this.reader = reader;
	}

	public CheckerConfigurationWriter getWriter() {
		return writer;
	}

	public void setWriter(CheckerConfigurationWriter writer) {
		this.writer = writer;
	}

	/**
	 * Reads a configuration form the given stream
	 * 
	 * @param in
	 *            input stream handled by the reader
	 * @see CheckerConfigurationReader
	 */
	public void readCheckers(InputStream in) {
		CellEditor ce = getCheckersTable().getCellEditor();
		if ((ce != null) && !ce.stopCellEditing()) {
			ce.cancelCellEditing();
		}
		// Uses the reader set through setReader. The items come back in the order the reader
		// returns them, and that becomes the row order.
		List<CheckerConfigurationItem> newItems = reader.readConfiguration(in);
		// Existing rows are dropped, so an import replaces the configuration rather than merging
		// into it.
		getCheckersTable().clear();
		for (CheckerConfigurationItem item : newItems) {
			getCheckersTable().getModel().addRow(new Object[] { item });
		}
	}
	
	/**
	 * Writes the configuration to the given stream
	 * 
	 * @param out
	 *            output stream handled by the writer
	 * @see CheckerConfigurationWriter
	 */	
	public void writeCheckers(OutputStream out) {
		List<CheckerConfigurationItem> list = new ArrayList<CheckerConfigurationItem>();
		// Only column 0 is read. Values that are not CheckerConfigurationItem are skipped, and the
		// rows are written in their current table order, which the move buttons control.
		for (int i = 0; i < getCheckersTable().getModel().getRowCount(); i++) {
			Object value = getCheckersTable().getModel().getValueAt(i, 0);
			if (value instanceof CheckerConfigurationItem) 			
				list.add((CheckerConfigurationItem) value);
		}
		writer.writeConfiguration(list, out);
	}
	
	/**
	 * Returns the list of active checkers
	 * 
	 * @return table of active checkers
	 */
	private CheckerTable getCheckersTable() {
		if (checkersTable == null) {
			// The field is assigned before updateActions runs. Because of that, the nested
			// getCheckersTable call inside updateActions returns this table instead of building a
			// second one.
			checkersTable = new CheckerTable(CHECKER_COLUMN_TITLE, EMPTY_TABLE_MESSAGE);
			checkersTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					updateActions();
				}
			});
			// Sets the initial enabled state while nothing is selected: remove, up and down all
			// start disabled.
			updateActions();
		}		
		return checkersTable;
	}
	
	private JPopupMenu getAvailableCheckersMenu() {
		if (availableCheckersMenu == null) {
			availableCheckersMenu = new JPopupMenu();
			// Only vertical scrolling is offered, so long names are cut off by the fixed popup
			// width instead of adding a horizontal bar.
			JScrollPane sp = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			sp.setViewportView(getPopupList());
			availableCheckersMenu.add(getPopupFilterText());
			availableCheckersMenu.add(sp);
			// The popup has a fixed 350 by 450 size, which holds both the filter field and the
			// list.
			availableCheckersMenu.setPopupSize(350, 450);
		}
		return availableCheckersMenu;
	}	
	
	private JFileChooser getFileChooser() {
		if (fileChooser == null) {
			try {
				// If building the chooser throws, the exception is swallowed and the field stays
				// null, so a later call tries again.
				fileChooser = new JFileChooser();
				fileChooser.setFileFilter(new FileFilter() {
					
					@Override
					public String getDescription() {
						return "Structure Checker Configuration (*.xml)";
					}
					
					@Override
					public boolean accept(File file) {
						// Directories are accepted so the user can navigate into them. The .xml
						// check ignores case, so "Config.XML" is listed.
						return file.isDirectory() || file.getAbsolutePath().toLowerCase().endsWith(".xml");
					}
				});
			} catch (Exception e) {}
		}
		return fileChooser;
	}	
	
	private JTextField getPopupFilterText() {
		if (popupFilterText == null) {
			popupFilterText = new JTextField() {
				
				private static final long serialVersionUID = -517441470284843554L;
				
				@Override
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					// The hint text is painted only while the field is empty, on top of the normal
					// painting.
					if ("".equalsIgnoreCase(getText())) {
						// Drawing on a copy of the Graphics, which is then disposed, keeps the
						// gray colour from leaking into later painting.
						Graphics2D g2 = (Graphics2D) g.create();
						g2.setColor(Color.LIGHT_GRAY);
						int width = SwingUtilities.computeStringWidth(getFontMetrics(getFont()), FILTER_HELP);
						// The hint is centred horizontally. Its baseline is placed at half of the
						// height plus the font size, which puts the text roughly in the vertical
						// middle.
						g2.drawString(FILTER_HELP, (getWidth() - width) / 2, (getHeight() + getFont().getSize()) / 2);
						g2.dispose();
					}
				}
			};
			popupFilterText.getDocument().addDocumentListener(new DocumentListener() {
				
				// Every insert, removal or attribute change in the field re-runs the list model's
				// filtering, so the list follows each keystroke.
				private void handleChanges(DocumentEvent e) {
					ListModel model = getPopupList().getModel();
					if (model instanceof AbstractFilterListModel)
						((AbstractFilterListModel) model).filter();
				}
				
				@Override
				public void removeUpdate(DocumentEvent e) {
					handleChanges(e);
				}
				
				@Override
				public void insertUpdate(DocumentEvent e) {
					handleChanges(e);
				}
				
				@Override
				public void changedUpdate(DocumentEvent e) {
					handleChanges(e);
				}
			});
		}
		return popupFilterText;
	}	
	
	private JList getPopupList() {
		if (popupList == null) {
			// The provider is queried once, when the list is first built. Later calls return the
			// cached list with the same items.
			CheckerConfigurationItem[] items = provider.getConfigurationItemList().toArray(new CheckerConfigurationItem[0]);
			Arrays.sort(items, new Comparator<CheckerConfigurationItem>() {
				@Override
				public int compare(CheckerConfigurationItem o1, CheckerConfigurationItem o2) {
					// Uses String.compareTo, which is case-sensitive: "Zeta" sorts before "alpha"
					// because upper-case letters have lower code points.
					return o1.getName().compareTo(o2.getName());
				}
			});
			
			AbstractFilterListModel model = new AbstractFilterListModel() {
				
				private static final long serialVersionUID = -3032268995697117796L;
				
				protected boolean filter(Object value) {
					if (value instanceof CheckerConfigurationItem) {
						String data =
							((CheckerConfigurationItem) value).getName().toLowerCase() +
							" " +
							((CheckerConfigurationItem) value).getDescription().toLowerCase();
						// Keywords are joined by OR: an item stays visible if any keyword occurs
						// in its lower-cased name or description. For example, "ring bond" keeps
						// items that mention either word. An empty field gives the single key "",
						// which every string contains, so all items show.
						String[] keys = getPopupFilterText().getText().trim().toLowerCase().split(" ");
						for (int i = 0; i < keys.length; i++) {
							if (data.contains(keys[i]))
								return true;
						}
					}
					return false;
				}
			};

			for (int i = 0; i < items.length; i++)
				model.addElement(items[i]);

			popupList = new JList();
			popupList.setModel(model);
			popupList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Hovering selects the entry under the pointer, so a click adds the entry being
			// pointed at.
			popupList.addMouseMotionListener(new MouseMotionAdapter() {
				@Override
				public void mouseMoved(MouseEvent e) {
					int index = popupList.locationToIndex(e.getPoint());
					if (popupList.getSelectedIndex() != index) {
						popupList.setSelectedIndex(index);
					}
				}
			});
			popupList.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (popupList.getSelectedIndex() != -1) {
						// Appends the result of cloneItem rather than the list's own instance,
						// then scrolls to the new last row and selects it. Clearing the list
						// selection and hiding the popup readies it for the next Add.
						getCheckersTable().getModel().addRow(new Object[] {((CheckerConfigurationItem) popupList.getSelectedValue()).cloneItem()});
						getCheckersTable().scrollToRow(getCheckersTable().getRowCount()-1);
						getCheckersTable().setSelectedRow(getCheckersTable().getRowCount()-1);
						popupList.getSelectionModel().clearSelection();
						getAvailableCheckersMenu().setVisible(false);
						
					}
				}
			});
			popupList.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if ((e.getKeyCode() == KeyEvent.VK_ENTER) || (e.getKeyCode() == KeyEvent.VK_SPACE)) {
						if (popupList.getSelectedIndex() != -1) {
							// Enter or Space adds the selected entry the same way as a click, but
							// does not scroll to or select the new row. The popup closes even when
							// nothing is selected.
							getCheckersTable().getModel().addRow(new Object[] {((CheckerConfigurationItem) popupList.getSelectedValue()).cloneItem()});
						}
						popupList.getSelectionModel().clearSelection();
						getAvailableCheckersMenu().setVisible(false);
						getCheckersTable().getViewport().repaint();
					} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE){
						popupList.getSelectionModel().clearSelection();
						getAvailableCheckersMenu().setVisible(false);
					}
				}
			});
			popupList.setCellRenderer(new CheckerConfigurationItemRenderer());
		}
		return popupList;
	}
	
	private JToolBar getToolbar() {
		if (toolbar == null) {
			toolbar = new JToolBar(SwingConstants.VERTICAL);
			toolbar.add(getMoveUpButton());
			toolbar.add(getMoveDownButton());
			toolbar.add(getAddButton());
			toolbar.add(getRemoveButton());
			toolbar.add(getImportButton());
			toolbar.add(getExportButton());
			toolbar.setFloatable(false);
			toolbar.setRollover(true);
			toolbar.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		}
		return toolbar;
	}	
	
	private void updateActions() {
		int selectedRow = getCheckersTable().getSelectedRow();
		// For example, with 3 rows and row 2 selected, remove and up are enabled and down is
		// disabled, because 2 is not less than 2.
		REMOVE_ACTION.setEnabled(selectedRow != -1);
		MOVE_UP_ACTION.setEnabled(selectedRow > 0);
		MOVE_DOWN_ACTION.setEnabled((selectedRow > -1) && (selectedRow < getCheckersTable().getRowCount() - 1));
	}		
	
	private JButton getMoveUpButton() {
		if (moveUpButton == null) {
			moveUpButton = new JButton(MOVE_UP_ACTION);
			moveUpButton.setToolTipText("Move selected Checker upwards in list");
			moveUpButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/checker/up.png")));
		}
		return moveUpButton;
	}	
	
	private JButton getMoveDownButton() {
		if (moveDownButton == null) {
			moveDownButton = new JButton(MOVE_DOWN_ACTION);
			moveDownButton.setToolTipText("Move selected Checker downwards in list");
			moveDownButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/checker/down.png")));
		}
		return moveDownButton;
	}		
	
	private JButton getAddButton() {
		if (addButton == null) {
			addButton = new JButton(ADD_ACTION);
			addButton.setToolTipText("Add new Checker...");
			addButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/checker/add.png")));
		}
		return addButton;
	}		
	
	private JButton getRemoveButton() {
		if (removeButton == null) {
			removeButton = new JButton(REMOVE_ACTION);
			removeButton.setToolTipText("Remove selected Checker");
			removeButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/checker/remove.png")));
		}
		return removeButton;
	}

	private JButton getImportButton() {
		if (importButton == null) {
			importButton = new JButton(IMPORT_ACTION);
			importButton.setToolTipText("Load Checker Configuration from file");
			importButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/checker/open.png")));
		}
		return importButton;
	}	
	
	private JButton getExportButton() {
		if (exportButton == null) {
			exportButton = new JButton(EXPORT_ACTION);
			exportButton.setToolTipText("Save Checker Configuration to file");
			exportButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/checker/save.png")));
		}
		return exportButton;
	}	
}
