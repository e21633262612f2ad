/*
 * Builds the tabbed customize panel from one CustomizeGUIModel. The Toolbars tab is always
 * present; Menus, Popups and Keyboard are added only when the registry has a menu bar, at least
 * one popup ID, or the model has a scheme model. The toolbar tab wires a checkbox list, a style
 * combo and two buttons that open sub-dialogs through the model's providers, each given a new
 * ItemGroupModel over the selected toolbar. The keyboard tab lays out four lists and the scheme
 * model's actions.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.CategoriesModel;
import beldetia.marvin.uif.dialog.model.CustomizeGUIModel;
import beldetia.marvin.uif.dialog.model.ItemGroupModel;
import beldetia.marvin.uif.dialog.model.SchemeManagerModel;
import beldetia.marvin.uif.model.ToolBarGroup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

/**
 * Tabs of the customize dialog: Toolbars (shown or not, button style, contents and commands),
 * Menus, Popups and Keyboard shortcuts.
 */
public class CustomizeView {

    /**
     * Combo positions double as button style values: index 0..2 is passed to setButtonStyle, and a
     * style read back selects the same index.
     */
    private static final String[] STYLES = {"Icons", "Text", "Icons and text"};

    private final CustomizeGUIModel model;

    public CustomizeView(CustomizeGUIModel model) {
        this.model = model;
    }

    public JComponent getComponent() {
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Toolbars", buildToolBars());
        if (model.getGUIRegistry().getMenuBar() != null) {
            tabs.addTab("Menus", new MenuView(model.getMenuModel()).getComponent());
        }
        if (model.getGUIRegistry().getPopupIDs().length > 0) {
            tabs.addTab("Popups", new PopupView(model.getPopupModel()).getComponent());
        }
        SchemeManagerModel schemes = model.getSchemeModel();
        if (schemes != null) {
            tabs.addTab("Keyboard", buildShortcuts(schemes));
        }
        return tabs;
    }

    private JComponent buildToolBars() {
        // Every row is painted by one shared checkbox that is reconfigured for each cell. It only
        // paints, so clicks on it are handled by the mouse listener below.
        final JList list = ViewUtil.list(model.getToolBars(), model.getToolBarSelection(), new ListCellRenderer() {
            private final JCheckBox box = new JCheckBox();

            public Component getListCellRendererComponent(JList l, Object value, int index,
                    boolean selected, boolean focus) {
                ToolBarGroup g = (ToolBarGroup)value;
                String name = g.getDisplayProperties().getDisplayName();
                // Uses the display name without '&', or the toolbar ID when no name is set.
                box.setText(name != null ? name.replace("&", "") : g.getID());
                box.setSelected(g.isVisible());
                box.setBackground(selected ? l.getSelectionBackground() : l.getBackground());
                box.setForeground(selected ? l.getSelectionForeground() : l.getForeground());
                return box;
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int i = list.locationToIndex(e.getPoint());
                // Only a click within 20 pixels of the left edge toggles visibility; clicks
                // elsewhere just select the row. locationToIndex gives -1 for an empty list, which
                // is skipped.
                if (i >= 0 && e.getX() < 20) {
                    ToolBarGroup g = (ToolBarGroup)model.getToolBars().getElementAt(i);
                    model.setToolBarVisible(g, !g.isVisible());
                }
            }
        });
        final JComboBox style = new JComboBox(STYLES);
        style.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ToolBarGroup g = model.getSelectedToolBar();
                // Writes the chosen style to the selected toolbar; an index of -1 (no combo
                // selection) or no selected toolbar changes nothing.
                if (g != null && style.getSelectedIndex() >= 0) {
                    g.setButtonStyle(style.getSelectedIndex());
                }
            }
        });
        // When the toolbar selection changes, the combo shows that toolbar's style, and a style
        // outside 0..2 leaves the combo as it was. Setting the index also fires the combo's action
        // listener above, which writes the same style back.
        model.getToolBarSelection().addListSelectionListener(e -> {
            ToolBarGroup g = model.getSelectedToolBar();
            if (g != null && g.getButtonStyle() >= 0 && g.getButtonStyle() < STYLES.length) {
                style.setSelectedIndex(g.getButtonStyle());
            }
        });
        Action edit = new AbstractAction("Edit...") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                ToolBarGroup g = model.getSelectedToolBar();
                // Nothing opens when no toolbar is selected or no provider is set. The dialog is
                // owned by the window that holds the list.
                if (g != null && model.getMenuMoveProvider() != null) {
                    model.getMenuMoveProvider().create(SwingUtilities.getWindowAncestor(list),
                            new ItemGroupModel(g, model.getActions())).open();
                }
            }
        };
        Action commands = new AbstractAction("Commands...") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                ToolBarGroup g = model.getSelectedToolBar();
                if (g != null && model.getCategoriesProvider() != null) {
                    // The categories dialog gets the action registry and a new ItemGroupModel over
                    // the selected toolbar.
                    model.getCategoriesProvider().create(SwingUtilities.getWindowAncestor(list),
                            new CategoriesModel(model.getActions(), new ItemGroupModel(g, model.getActions()))).open();
                }
            }
        };
        JPanel east = new JPanel(new BorderLayout(0, 8));
        east.add(style, BorderLayout.NORTH);
        east.add(ViewUtil.buttons(new Action[] {edit, commands}), BorderLayout.CENTER);
        JPanel p = new JPanel(new BorderLayout(8, 0));
        p.add(ViewUtil.scroll(list, null), BorderLayout.CENTER);
        p.add(east, BorderLayout.EAST);
        return p;
    }

    private JComponent buildShortcuts(SchemeManagerModel m) {
        // Four equal columns: schemes, categories, commands and shortcuts, each bound to the
        // scheme model's list and selection.
        JPanel lists = new JPanel(new GridLayout(1, 4, 6, 0));
        lists.add(ViewUtil.scroll(ViewUtil.list(m.getSchemesList(), m.getSchemeSelection(), null), "Schemes"));
        lists.add(ViewUtil.scroll(ViewUtil.list(m.getCategoriesList(), m.getCategorySelection(),
                ViewUtil.actionRenderer()), "Categories"));
        lists.add(ViewUtil.scroll(ViewUtil.list(m.getActionsList(), m.getActionSelection(),
                ViewUtil.actionRenderer()), "Commands"));
        lists.add(ViewUtil.scroll(ViewUtil.list(m.getShortcutsList(), m.getShortcutsSelection(), null), "Shortcuts"));
        JPanel p = new JPanel(new BorderLayout(8, 0));
        p.add(lists, BorderLayout.CENTER);
        p.add(ViewUtil.buttons(new Action[] {m.getActivateAction(), m.getDuplicateAction(),
                m.getRemoveAction(), m.getAddShortcutAction(), m.getRemoveShortcutAction()}), BorderLayout.EAST);
        // The scheme model receives the finished keyboard panel.
        m.setComponent(p);
        return p;
    }
}
