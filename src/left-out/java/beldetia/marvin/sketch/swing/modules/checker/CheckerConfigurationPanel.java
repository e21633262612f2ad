/*
 * Presents an ordered list of checker configuration items in a single-column CheckerTable, with a
 * vertical toolbar whose actions move, add, remove, import and export entries. Each component is
 * built lazily by its getter on first call; the constructor only triggers the table and the
 * toolbar, and the add popup is built the first time it is shown. The popup lists the provider's
 * items sorted by name and narrowed by a keyword field; picking one appends the result of its
 * cloneItem() to the table. Import and export open files through a shared chooser and pass the
 * streams to the reader and writer, which must be set through their setters first. Every table
 * selection change calls updateActions, which enables or disables remove and the two move actions.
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
import java.util.Iterator;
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
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

public class CheckerConfigurationPanel extends JPanel {
    private static final long serialVersionUID = -7527646282392152372L;

    /**
     * Handed to the table and shown there while it has no rows.
     */
    private static final String EMPTY_TABLE_MESSAGE =
            "There are no active checkers.\nYou can add checkers by pressing the 'Add' button on the right";

    /**
     * Drawn in light gray inside the popup filter field only while that field is empty.
     */
    private static final String FILTER_HELP = "Type keywords to narrow your search";

    private final String CHECKER_COLUMN_TITLE = "List of active checkers";

    private JToolBar toolbar = null;


    private JButton moveUpButton = null;
    private JButton moveDownButton = null;
    private JButton addButton = null;
    private JButton removeButton = null;
    private JButton importButton = null;
    private JButton exportButton = null;

    /**
     * Created by getCheckersTable, which also registers the selection listener that keeps the
     * action states in step with the selected row.
     */
    private CheckerTable checkersTable = null;

    /**
     * Shared by import and export, so both start in the last folder used; it stays null if
     * construction throws, and both actions check for that.
     */
    private JFileChooser fileChooser = null;

    /**
     * Neither has a default: readCheckers and writeCheckers call them directly, so setReader and
     * setWriter must be called before import or export is used.
     */
    private CheckerConfigurationReader reader = null;
    private CheckerConfigurationWriter writer = null;

    /**
     * Read only once, when the popup list is first built, so items the provider adds later do not
     * appear in the popup.
     */
    private final CheckerItemProvider provider;

    // Add Checker popup
    private JPopupMenu availableCheckersMenu = null;

    private JList popupList = null;

    private JTextField popupFilterText = null;

    // Actions

    private final Action MOVE_UP_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 4471725996048235621L;

        // Any open edit is committed, or cancelled if the commit is refused, so no edit stays open
        // while its row moves. Row 0 and no selection (-1) are ignored; selecting row 3 moves it
        // to 2 and then selects 2, and that selection change re-runs updateActions.
        public void actionPerformed(ActionEvent e) {
            int row = getCheckersTable().getSelectedRow();
            if (row > 0) {
                CellEditor ce = getCheckersTable().getCellEditor();
                if (ce != null && !ce.stopCellEditing()) {
                    ce.cancelCellEditing();
                }
                getCheckersTable().getModel().moveRow(row, row, row - 1);
                getCheckersTable().getSelectionModel().setSelectionInterval(row - 1, row - 1);
            }
        }
    };

    private final Action MOVE_DOWN_ACTION = new AbstractAction() {

        private static final long serialVersionUID = -3286209517143411953L;

        // The upper bound leaves out the last row: with 5 rows, index 4 cannot move down, while 0
        // to 3 can.
        public void actionPerformed(ActionEvent e) {
            int row = getCheckersTable().getSelectedRow();
            if (row > -1 && row < getCheckersTable().getRowCount() - 1) {
                CellEditor ce = getCheckersTable().getCellEditor();
                if (ce != null && !ce.stopCellEditing()) {
                    ce.cancelCellEditing();
                }
                getCheckersTable().getModel().moveRow(row, row, row + 1);
                getCheckersTable().getSelectionModel().setSelectionInterval(row + 1, row + 1);
            }
        }
    };

    private final Action ADD_ACTION = new AbstractAction() {

        private static final long serialVersionUID = -222467631748756920L;

        // The popup opens over the add button's top-left corner. The focus request is queued with
        // invokeLater so it runs after the popup has been shown, letting arrow, Enter, Space and
        // Escape keys go straight to the list.
        public void actionPerformed(ActionEvent e) {
            getAvailableCheckersMenu().show(getAddButton(), 0, 0);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    getPopupList().requestFocus();
                }
            });
        }
    };

    private final Action REMOVE_ACTION = new AbstractAction() {

        private static final long serialVersionUID = -1223035953425425571L;

        // After the removal the same index is selected again, which now holds the next row; when
        // the last row was removed, the previous one is chosen instead. Example: 3 rows, remove
        // index 2, leaving 2 rows; 2 is not below 2, so index 1 is selected.
        public void actionPerformed(ActionEvent e) {
            int row = getCheckersTable().getSelectedRow();
            if (row > -1 && row < getCheckersTable().getRowCount()) {
                CellEditor ce = getCheckersTable().getCellEditor();
                if (ce != null && !ce.stopCellEditing()) {
                    ce.cancelCellEditing();
                }
                getCheckersTable().getModel().removeRow(row);
                if (getCheckersTable().getModel().getRowCount() > row) {
                    getCheckersTable().setSelectedRow(row);
                } else if (getCheckersTable().getModel().getRowCount() > 0) {
                    getCheckersTable().setSelectedRow(row - 1);
                }
                getCheckersTable().getViewport().repaint();
            }
        }
    };

    private final Action IMPORT_ACTION = new AbstractAction() {

        private static final long serialVersionUID = -397678241016423265L;

        // The chosen file is opened here and handed to readCheckers; a missing or unreadable file
        // only prints the stack trace and leaves the table as it was.
        public void actionPerformed(ActionEvent e) {
            if (getFileChooser() != null && getFileChooser().showOpenDialog(CheckerConfigurationPanel.this) == JFileChooser.APPROVE_OPTION) {
                try {
                    readCheckers(new FileInputStream(getFileChooser().getSelectedFile()));
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
            }
        }
    };

    private final Action EXPORT_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 4408445169452416111L;

        // The selected file is opened for writing and handed to writeCheckers; if it cannot be
        // created, only the stack trace is printed.
        public void actionPerformed(ActionEvent e) {
            if (getFileChooser() != null && getFileChooser().showSaveDialog(CheckerConfigurationPanel.this) == JFileChooser.APPROVE_OPTION) {
                try {
                    writeCheckers(new FileOutputStream(getFileChooser().getSelectedFile()));
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
            }
        }
    };

    /**
     * The provider is stored before initComponents runs, though only the lazily built popup list
     * reads it.
     */
    CheckerConfigurationPanel(CheckerItemProvider provider) {
        super();
        this.provider = provider;
        initComponents();
    }

    /**
     * Builds the table first, which also sets the initial action states, then places the toolbar
     * on the east side.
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
     * Finishes or cancels any open edit, reads the whole list, and only then clears the table, so
     * a reader that throws leaves the old rows in place. Each element becomes a one-cell row in
     * list order; an element that is not a CheckerConfigurationItem fails the cast after the table
     * has already been cleared.
     */
    public void readCheckers(InputStream input) {
        CellEditor ce = getCheckersTable().getCellEditor();
        if (ce != null && !ce.stopCellEditing()) {
            ce.cancelCellEditing();
        }
        List list = reader.readConfiguration(input);
        getCheckersTable().clear();
        for (Iterator it = list.iterator(); it.hasNext();) {
            getCheckersTable().getModel().addRow(new Object[]{(CheckerConfigurationItem) it.next()});
        }
    }

    /**
     * Collects column 0 of every row in table order, keeping only CheckerConfigurationItem values,
     * so null or other cells are skipped, and hands the list to the writer together with the
     * caller's stream.
     */
    public void writeCheckers(OutputStream output) {
        List list = new ArrayList();
        for (int i = 0; i < getCheckersTable().getModel().getRowCount(); i++) {
            Object o = getCheckersTable().getModel().getValueAt(i, 0);
            if (o instanceof CheckerConfigurationItem) {
                list.add((CheckerConfigurationItem) o);
            }
        }
        writer.writeConfiguration(list, output);
    }

    /**
     * The field is assigned before updateActions runs; since updateActions calls this getter
     * again, that order stops it from creating a second table. The first call leaves remove and
     * both move actions disabled because nothing is selected yet.
     */
    private CheckerTable getCheckersTable() {
        if (checkersTable == null) {
            checkersTable = new CheckerTable(CHECKER_COLUMN_TITLE, EMPTY_TABLE_MESSAGE);
            checkersTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    updateActions();
                }
            });
            updateActions();
        }
        return checkersTable;
    }

    /**
     * The filter field sits above a scroll pane holding the list, with a fixed 350 by 450 size and
     * no horizontal scrollbar, so long names are cut off rather than scrolled.
     */
    private JPopupMenu getAvailableCheckersMenu() {
        if (availableCheckersMenu == null) {
            availableCheckersMenu = new JPopupMenu();
            JScrollPane scroll = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scroll.setViewportView(getPopupList());
            availableCheckersMenu.add(getPopupFilterText());
            availableCheckersMenu.add(scroll);
            availableCheckersMenu.setPopupSize(350, 450);
        }
        return availableCheckersMenu;
    }

    /**
     * If construction throws, the field stays null and the next call tries again, because the null
     * check runs each time.
     */
    private JFileChooser getFileChooser() {
        if (fileChooser == null) {
            try {
                fileChooser = new JFileChooser();
                fileChooser.setFileFilter(new FileFilter() {

                    @Override
                    public boolean accept(File f) {
                        // Directories are accepted so the user can navigate into them; files match
                        // on a case-insensitive ".xml" ending, so "CONF.XML" is listed too.
                        return f.isDirectory() || f.getAbsolutePath().toLowerCase().endsWith(".xml");
                    }

                    @Override
                    public String getDescription() {
                        return "Structure Checker Configuration (*.xml)";
                    }
                });

            } catch (Exception ex) {
                // no luck
            }
        }
        return fileChooser;
    }

    private JTextField getPopupFilterText() {
        if (popupFilterText == null) {
            popupFilterText = new JTextField() {

                private static final long serialVersionUID = -517441470284843554L;

                @Override
                protected void paintComponent(Graphics g) {
                    // The hint is drawn on a copy of the Graphics that is disposed afterwards, so
                    // the gray color never leaks into later painting. It is centered horizontally,
                    // and the baseline is (height + font size) / 2, e.g. a height of 24 and size
                    // 12 put it at y = 18.
                    super.paintComponent(g);
                    if ("".equalsIgnoreCase(getText())) {
                        Graphics2D gg = (Graphics2D) g.create();
                        gg.setColor(Color.LIGHT_GRAY);
                        int len = SwingUtilities.computeStringWidth(getFontMetrics(getFont()), FILTER_HELP);
                        gg.drawString(FILTER_HELP, (getWidth() - len) / 2, (getHeight() + getFont().getSize()) / 2);
                        gg.dispose();
                    }
                }

            };
            // Every insert, removal or attribute change re-runs the list model's filter.
            // getPopupList builds the list if it does not exist yet.
            popupFilterText.getDocument().addDocumentListener(new DocumentListener() {

                private void handleChanges(DocumentEvent e) {
                    ListModel m = getPopupList().getModel();
                    if (m instanceof AbstractFilterListModel) {
                        ((AbstractFilterListModel) m).filter();
                    }
                }

                public void removeUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                public void insertUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                public void changedUpdate(DocumentEvent e) {
                    handleChanges(e);
                }
            });
        }
        return popupFilterText;
    }

    private JList getPopupList() {
        if (popupList == null) {
            // Sorting uses String.compareTo on the names, which is case-sensitive: "Zeta" sorts
            // before "alpha". A null name throws during the sort.
            CheckerConfigurationItem[] items = (CheckerConfigurationItem[]) provider.getConfigurationItemList().toArray(new CheckerConfigurationItem[0]);
            Arrays.sort(items, new Comparator<CheckerConfigurationItem>() {

                public int compare(CheckerConfigurationItem first, CheckerConfigurationItem second) {
                    return first.getName().compareTo(second.getName());
                }
            });
            AbstractFilterListModel model = new AbstractFilterListModel() {

                private static final long serialVersionUID = -3032268995697117796L;

                @Override
                protected boolean filter(Object object) {
                    if (object instanceof CheckerConfigurationItem) {
                        String buff = ((CheckerConfigurationItem) object).getName().toLowerCase() + " " + ((CheckerConfigurationItem) object).getDescription().toLowerCase();
                        String[] filter = getPopupFilterText().getText().trim().toLowerCase().split(" ");
                        for (int i = 0; i < filter.length; i++) {
                            if (buff.contains(filter[i])) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            };
            for (int i = 0; i < items.length; i++) {
                model.addElement(items[i]);
            }
            popupList = new JList();
            popupList.setModel(model);
            popupList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            popupList.addMouseMotionListener(new MouseMotionAdapter() {

                @Override
                public void mouseMoved(MouseEvent e) {
                    // The hovered row becomes selected so the list behaves like a menu. The
                    // comparison skips redundant selection events while the pointer stays on one
                    // row.
                    int index = popupList.locationToIndex(e.getPoint());
                    if (popupList.getSelectedIndex() != index) {
                        popupList.setSelectedIndex(index);
                    }
                }
            });

            popupList.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    // A click adds the result of cloneItem(), not the list's own instance, then
                    // scrolls to the new last row, selects it, clears the list selection and hides
                    // the popup.
                    if (popupList.getSelectedIndex() != -1) {
                        getCheckersTable().getModel().addRow(new Object[]{((CheckerConfigurationItem) popupList.getSelectedValue()).cloneItem()});
                        getCheckersTable().scrollToRow(getCheckersTable().getRowCount() - 1);
                        getCheckersTable().setSelectedRow(getCheckersTable().getRowCount() - 1);
                        popupList.getSelectionModel().clearSelection();
                        getAvailableCheckersMenu().setVisible(false);
                    }
                }
            });
            popupList.addKeyListener(new KeyAdapter() {

                @Override
                public void keyPressed(KeyEvent e) {
                    // Unlike a click, Enter or Space does not scroll to or select the new row; the
                    // popup hides even when nothing was selected. Escape hides it without adding
                    // anything.
                    if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) {
                        if (popupList.getSelectedValue() != null) {
                            getCheckersTable().getModel().addRow(new Object[]{((CheckerConfigurationItem) popupList.getSelectedValue()).cloneItem()});
                        }
                        popupList.getSelectionModel().clearSelection();
                        getAvailableCheckersMenu().setVisible(false);
                        getCheckersTable().getViewport().repaint();
                    } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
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
            // The buttons appear top to bottom in the order added: up, down, add, remove, import,
            // export.
            toolbar = new JToolBar(JToolBar.VERTICAL);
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

    /**
     * With 3 rows: index 0 enables remove and down but not up; index 2 enables remove and up but
     * not down; no selection (-1) disables all three. Add, import and export are never changed
     * here.
     */
    private void updateActions() {
        int index = getCheckersTable().getSelectedRow();
        REMOVE_ACTION.setEnabled(index != -1);
        MOVE_UP_ACTION.setEnabled(index > 0);
        MOVE_DOWN_ACTION.setEnabled(index > -1 && index < getCheckersTable().getRowCount() - 1);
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
