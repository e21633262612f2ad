/*
 * Shows a non-modal dialog for managing template sets: a tree of sets on the left of a split pane
 * and, on the right, a tab pane with the selected set's template thumbnails and its properties.
 * The SketchPanel's presentation model supplies the tree model and selection model, and it calls
 * back through property change events. "templateActions" rebuilds the right side,
 * "templateStructure" swaps the tree model while keeping expansion and selection, and the
 * tree-selection events toggle a wait cursor. Clicking a thumbnail highlights it and runs its
 * action on the sketch panel, while the toolbar adds, removes and reorders sets through the
 * template handler. init must run before buildContentPanel, which reads sketchPanel,
 * displayOptions and RESOURCES.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.templates.TemplateAction;
import beldetia.marvin.sketch.swing.templates.TemplateDisplayOption;
import beldetia.marvin.sketch.swing.templates.TemplateIconFactory;
import beldetia.marvin.sketch.swing.templates.TemplateLibraryManager;
import beldetia.marvin.sketch.swing.templates.TemplatePresentationModel;
import beldetia.marvin.sketch.templates.TemplateSet;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Organize template sets and templates.
 */
public class TemplateLibraryManagerDialogImpl
        extends AbstractDialog
        implements PropertyChangeListener, TemplateLibraryManager {
    /**
     * Resource bundle keys looked up in RESOURCES; each string must match its bundle entry exactly
     * as written.
     */
    private static final String TITLE_KEY = "TemplateLibaryManagerDialog.title";
    private static final String TEMPLATES_TAB_TITLE = "Templates.tabTitle";
    private static final String PROPERTIES_TAB_TITLE = "Properties.tabTitle";
    /**
     * reference to the owner sketchPanel instance
     */
    private SketchPanel sketchPanel;

    /**
     * The left side holds the tree's scroll pane; createTabbedTemplatePanel replaces the right
     * side on every rebuild.
     */
    private JSplitPane splitPane;

    /**
     * Shared by every thumbnail icon: its size gives both icon width and height and the caption
     * width, and setTemplateLabelSize changes it.
     */
    private TemplateDisplayOption displayOptions;

    /**
     * Created in buildContentPanel; its selection model belongs to the presentation model, so
     * selecting a node updates the model.
     */
    private JTree templateTree;
    /**
     * Loaded in init and used for the title, tab names, labels and tooltips, so init must run
     * before any of these are built.
     */
    ResourceBundle RESOURCES;

    /**
     * The dialog title starts empty and is filled from the bundle in init; the dialog is never
     * modal.
     */
    public TemplateLibraryManagerDialogImpl(Frame aOwner,
            SketchPanel aRealOwner) {
        super(aOwner, "", false);
        init(aRealOwner);
    }

    public TemplateLibraryManagerDialogImpl(Dialog aOwner,
            SketchPanel aRealOwner) {
        super(aOwner, "", false);
        init(aRealOwner);
    }

    /**
     * Dispatches on the event's property name; names not listed here are ignored.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if ("templateActions".equals(evt.getPropertyName())) {
            // The right side is rebuilt at once, but revalidate and repaint wait until the current
            // event has been handled.
            createTabbedTemplatePanel();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    splitPane.revalidate();
                    splitPane.repaint();
                }
            });
        } else if ("templateStructure".equals(evt.getPropertyName())) {
            // Rows from the selected node up to the root, selected node first; the list is empty
            // when nothing is selected.
            ArrayList<Integer> selectedTSPath = getRowIndexes(templateTree
                    .getSelectionPath());
            // Rows above the selection may be expanded too, and they shift the stored rows, so
            // every expanded row is remembered in ascending order.
            ArrayList<Integer> expandedRows = new ArrayList<Integer>();
            for (int r = 0; r < templateTree.getRowCount(); r++) {
                if (templateTree.isExpanded(r)) {
                    expandedRows.add(r);
                }
            }
            // A new model drops all expansion state, which is why expanded rows and the selection
            // path are captured first.
            templateTree.setModel(sketchPanel.getTemplatePresentationModel()
                    .getTemplateSetTreeModel());
            // Restoring from the top downward keeps each stored row valid, because every expanded
            // row above it has been expanded again first.
            for (int row : expandedRows) {
                templateTree.expandRow(row);
            }
            // Walks the path from the root end so each parent is expanded before its child; e.g. a
            // path recorded as [5, 2, 0] expands rows 0, 2, then 5.
            for (int i = selectedTSPath.size() - 1; i >= 0; i--) {
                templateTree.expandRow(selectedTSPath.get(i));
            }
            // Index 0 is the row of the node that was selected, now reachable because its
            // ancestors are expanded again.
            if (selectedTSPath.size() > 0) {
                templateTree.setSelectionPath(templateTree
                        .getPathForRow(selectedTSPath.get(0)));
            }
        } else if ("treeSelectionStarted".equals(evt.getPropertyName())) {
            // A wait cursor is shown between the start and finish events, while the model
            // processes a tree selection.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        } else if ("treeSelectionFinished".equals(evt.getPropertyName())) {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Follows the path's parents up to the root and records the tree row of each, so the list runs
     * from deepest node to root; a null path gives an empty list.
     */
    private ArrayList<Integer> getRowIndexes(TreePath aPath) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        TreePath path = aPath;

        while (path != null) {
            result.add(templateTree.getRowForPath(path));
            path = path.getParentPath();
        }
        return result;
    }

    /**
     * Builds a new tab pane on each call, from the model's current selection, and carries the
     * previous tab index and divider position over to it.
     */
    private void createTabbedTemplatePanel() {
        TemplatePresentationModel presentationModel = sketchPanel
                .getTemplatePresentationModel();

        JComponent templatePanel = createTemplatePanel(presentationModel
                .getSelectedTemplateActions());
        new TemplateLibraryManagerDropTarget(this, sketchPanel
                .getTemplateHandler());

        JTabbedPane tabbedPanel = new JTabbedPane();
        tabbedPanel.setTabPlacement(SwingConstants.BOTTOM);
        tabbedPanel.addTab(RESOURCES.getString(TEMPLATES_TAB_TITLE),
                templatePanel);
        tabbedPanel.addTab(RESOURCES.getString(PROPERTIES_TAB_TITLE),
                createPropertiesPanel(presentationModel.getSelectedTemplateSet()));

        // JSplitPane reports -1 until a location has been set, so on the first build the split
        // pane sizes itself from preferred sizes.
        int dividerLoc = splitPane.getDividerLocation();
        Component oldRight = splitPane.getRightComponent();
        // On the first call the right side still holds the split pane's default component, not a
        // tab pane, so there is no tab index to copy.
        if (oldRight instanceof JTabbedPane) {
            tabbedPanel.setSelectedIndex(((JTabbedPane) oldRight)
                    .getSelectedIndex());
        }
        splitPane.setRightComponent(tabbedPanel);
        if (dividerLoc != -1) {
            splitPane.setDividerLocation(dividerLoc);
        }
    }

    /**
     * Builds a white, vertically scrolling panel with one captioned thumbnail per action, numbered
     * from 1; a null list gives an empty panel without the flow layout.
     */
    private JComponent createTemplatePanel(ArrayList<TemplateAction> acts) {
        JPanel templPanel = new JPanel();
        templPanel.setBackground(Color.white);
        templPanel.setOpaque(true);
        templPanel.setBorder(Borders.TABBED_DIALOG_BORDER);

        JScrollPane scroll = new JScrollPane(templPanel);
        // With no horizontal scroll bar, only vertical scrolling is offered; a unit increment of
        // 10 makes wheel and arrow steps move 10 pixels.
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getVerticalScrollBar().setUnitIncrement(10);

        if (acts == null) {
            return scroll;
        }
        templPanel.setLayout(new FlowScrollLayout(scroll));

        int i = 1;
        for (final TemplateAction act : acts) {
            JPanel templateHolder = new JPanel();
            templateHolder.setBackground(Color.white);
            templateHolder.setOpaque(true);
            templateHolder.setLayout(new BorderLayout());
            // The real icon is rendered only on first paint and then cached, so building the panel
            // does not render every template up front; a size change rebuilds the panel and so
            // creates fresh icons.
            Icon templateIcon = new Icon() {
                Icon icon = null;

                public void paintIcon(Component c, Graphics g, int x, int y) {
                    if (icon == null) {
                        icon = TemplateIconFactory.getInstance().getIcon(
                                act.getTemplate(), displayOptions);
                    }
                    icon.paintIcon(c, g, x, y);
                }

                public int getIconWidth() {
                    return displayOptions.getSize();
                }

                public int getIconHeight() {
                    return displayOptions.getSize();
                }
            };
            JLabel temp = new JLabel();
            temp.setBorder(new LineBorder(Color.lightGray));
            temp.setIcon(templateIcon);
            templateHolder.add(temp, BorderLayout.CENTER);

            // The action's short description serves as both tooltips and the caption text, e.g.
            // "3: Benzene" for the third action.
            String tooltip = act.getValue(Action.SHORT_DESCRIPTION).toString();
            temp.setToolTipText(tooltip);
            JLabel lab = new JLabel();
            lab.setText(i + ": " + tooltip);
            lab.setToolTipText(tooltip);
            lab.setHorizontalAlignment(SwingConstants.CENTER);
            // The caption is held to the thumbnail width, keeping its height, so a long name is
            // cut short by the label instead of widening the holder.
            lab.setPreferredSize(new Dimension(displayOptions.getSize(), lab
                    .getPreferredSize().height));
            templateHolder.add(lab, BorderLayout.SOUTH);

            addMouseListener(temp, act);

            // Only editable templates get the model's popup menu.
            if (act.getTemplate().isEditable()) {
                sketchPanel.getTemplatePresentationModel().addPopupMenu(temp,
                        act);
            }
            templPanel.add(templateHolder);
            i++;
        }
        return scroll;
    }

    /**
     * Builds a read-only form with the set's name and location, a toolbar-visibility checkbox and
     * a reload button. A null set gives empty fields and a disabled checkbox.
     */
    private JComponent createPropertiesPanel(final TemplateSet aTemplateSet) {
        String tsname = aTemplateSet == null ? ""
                : aTemplateSet.getName();
        String tslocation = aTemplateSet == null ? ""
                : aTemplateSet.getLocation();

        JPanel panel = new JPanel();
        panel.setBorder(Borders.TABBED_DIALOG_BORDER);

        // Column 3 takes all extra width, and column 5 is at least 80 pixels for the reload
        // button; the text fields span columns 3 to 5.
        FormLayout layout = new FormLayout(new ColumnSpec[] {
                // 1
                FormFactory.DEFAULT_COLSPEC,
                // 2
                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                // 3
                new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1),
                // 4
                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                // 5
                new ColumnSpec("max(default;80px)") }, new RowSpec[] {
                // 1
                FormFactory.DEFAULT_ROWSPEC,
                // 2
                FormFactory.LINE_GAP_ROWSPEC,
                // 3
                FormFactory.DEFAULT_ROWSPEC,
                // 4
                FormFactory.LINE_GAP_ROWSPEC,
                // 5
                FormFactory.DEFAULT_ROWSPEC,
                // 6
                FormFactory.UNRELATED_GAP_ROWSPEC,
                // 7
                FormFactory.DEFAULT_ROWSPEC,
                // 8
                FormFactory.LINE_GAP_ROWSPEC,
                // 9
                new RowSpec(RowSpec.CENTER, Sizes.DEFAULT, 1),
                // 10
                FormFactory.LINE_GAP_ROWSPEC,
                // 11
                FormFactory.DEFAULT_ROWSPEC });
        panel.setLayout(layout);

        DefaultComponentFactory factory = DefaultComponentFactory.getInstance();
        CellConstraints cc = new CellConstraints();

        JLabel tsHeader = factory.createTitle(RESOURCES
                .getString("Properties.TemplateSet")
                + ":");
        JLabel label1 = factory.createLabel(RESOURCES
                .getString("Properties.Name")
                + ":");
        JLabel label2 = factory.createLabel(RESOURCES
                .getString("Properties.Location")
                + ":");

        // textField2 shows the name in row 3 and textField1 the location in row 5.
        JTextField textField1 = new JTextField();
        JTextField textField2 = new JTextField();
        JLabel toolbarHeader = factory.createTitle(RESOURCES
                .getString("Properties.ToolBar")
                + ":");
        JCheckBox showOnToolbar = new JCheckBox();

        panel.add(tsHeader, cc.xy(1, 1));

        panel.add(label1, cc.xy(1, 3));

        textField2.setText(tsname);
        textField2.setEditable(false);

        panel.add(textField2, cc.xywh(3, 3, 3, 1));

        panel.add(label2, cc.xy(1, 5));

        textField1.setText(tslocation);
        textField1.setEditable(false);

        panel.add(textField1, cc.xywh(3, 5, 3, 1));

        panel.add(toolbarHeader, cc.xy(1, 7));

        showOnToolbar.setText(RESOURCES
                .getString("Properties.DisplayOnToolBar"));
        // The initial state is set before the listener is added, so showing the panel does not
        // call setTemplateSetVisibleOnToolbar.
        showOnToolbar.setSelected(sketchPanel.getTemplateHandler()
                .isTemplateSetVisibleOnToolbar(aTemplateSet));
        // Enabled only when the handler allows toolbar customization and a set with templates is
        // selected.
        showOnToolbar
                .setEnabled(sketchPanel.getTemplateHandler()
                        .isToolBarCustomizationEnabled()
                        && aTemplateSet != null
                        && aTemplateSet.isContainsTemplates());
        showOnToolbar.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                boolean state = e.getStateChange() == ItemEvent.SELECTED;
                sketchPanel.getTemplateHandler().setTemplateSetVisibleOnToolbar(
                        aTemplateSet, state, true);
                // The tree is repainted so CustomTreeRenderer redraws the toolbar marker for the
                // changed set.
                templateTree.repaint();
            }
        });
        panel.add(showOnToolbar, cc.xywh(3, 7, 3, 1));

        JButton reloadButton = new JButton(RESOURCES
                .getString("Properties.Reload"));
        // Reloading goes through the handler; any resulting change reaches this dialog through the
        // model's property change events.
        reloadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sketchPanel.getTemplateHandler().reloadTemplateSet(
                        aTemplateSet);
            }
        });
        panel.add(reloadButton, cc.xy(5, 11));

        return panel;
    }

    /**
     * Adds a <code>MouseListener</code> to the given JComponent. Adds the given
     * action to the listener.
     * 
     * @param aComponent <code>JComponent</code> whose mouse events are being listened.
     * @param aAction <code>TemplateAction</code> to perform on mouse release.
     */
    private void addMouseListener(final JComponent aComponent,
            final TemplateAction aAction) {
        // Hovering switches the border from light gray to black and back.
        aComponent.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                aComponent.setBorder(new LineBorder(Color.black));
            }

            public void mouseExited(MouseEvent e) {
                aComponent.setBorder(new LineBorder(Color.lightGray));
            }

            public void mouseReleased(MouseEvent e) {
                // A popup-trigger release is left to the popup menu, so it neither selects the
                // thumbnail nor runs its action.
                if (e.isPopupTrigger()) {
                    return;
                }
                // Only one thumbnail is highlighted at a time: the previous one loses its
                // background before the new one gets it.
                if (selectedTemplate != null) {
                    selectedTemplate.setOpaque(false);
                    selectedTemplate.setBackground(null);
                }
                selectedTemplate = aComponent;
                selectedTemplate.setOpaque(true);
                selectedTemplate
                        .setBackground(selectedTemplateBackground);
                // The action runs against the sketch panel, and focus goes back to the sketch so
                // editing can continue at once.
                aAction.actionPerformed(sketchPanel);
                sketchPanel.requestFocus();
            }
        });
    }

    /**
     * The last clicked thumbnail label, or null before the first click.
     */
    private JComponent selectedTemplate = null;
    /**
     * Light gray background of the highlighted thumbnail.
     */
    private Color selectedTemplateBackground = new Color(221, 221, 221);

    /**
     * Initializes the dialog.
     * 
     * @param aSrc the SketchPanel holding the molecule.
     */
    private void init(final SketchPanel aSrc) {
        sketchPanel = aSrc;
        displayOptions = new TemplateDisplayOption(100);
        displayOptions.setDisplayMode(1);
        displayOptions.setBackground(Color.white);
        displayOptions.setSimpleMoleculeScale(28.0);

        // The bundle is looked up by this class's fully qualified name.
        RESOURCES = MolPanel.getResourceBundle(TemplateLibraryManagerDialogImpl.class.getName());
        setTitle(RESOURCES.getString(TITLE_KEY));
        setResizable(true);
    }

    private JToolBar createToolBar(TemplatePresentationModel aModel) {
        return new TemplateLibraryManagerToolbar(aModel);
    }

    /**
     * Registers this dialog for the model's events and wires the tree to the model's tree and
     * selection models. splitPane must exist before createTabbedTemplatePanel runs, since that
     * method reads and replaces its right side.
     */
    protected JComponent buildContentPanel() {
        JPanel content = new JPanel();
        content.setLayout(new BorderLayout());

        JScrollPane scrollPane = new JScrollPane();
        TemplatePresentationModel model = sketchPanel
                .getTemplatePresentationModel();
        model.addListener(this);

        templateTree = new JTree(model.getTemplateSetTreeModel());
        templateTree.setSelectionModel(model.getTemplateTreeSelectionModel());
        templateTree.setShowsRootHandles(true);
        // Two clicks are needed to expand or collapse a node, so a single click only selects.
        templateTree.setToggleClickCount(2);
        templateTree.setCellRenderer(new CustomTreeRenderer());
        scrollPane.setViewportView(templateTree);

        // Keeps at least 150 by 150 pixels for the tree when the divider is dragged.
        scrollPane.setMinimumSize(new Dimension(150, 150));

        splitPane = new JSplitPane();
        splitPane.setLeftComponent(scrollPane);
        splitPane.setPreferredSize(new Dimension(650, 300));

        createTabbedTemplatePanel();

        content.add(splitPane, BorderLayout.CENTER);
        content.add(createToolBar(model), BorderLayout.NORTH);

        return content;
    }

    /**
     * Only a close button is offered; changes take effect as they are made.
     */
    protected JComponent buildButtonBar() {
        return super.buildCloseButtonBar();
    }

    /**
     * Overlays a small blue mark on the standard leaf icon and uses it for leaf nodes whose
     * template set is shown on the toolbar; other nodes keep the default icons.
     */
    private class CustomTreeRenderer extends DefaultTreeCellRenderer {
        Icon customIcon = null;

        public CustomTreeRenderer() {
            super();
            customIcon = createCustomIcon();
        }

        /**
         * Paints the default leaf icon into a 16 by 16 image, then draws the mark twice, a 3-pixel
         * white stroke under a 1-pixel blue one, so it stays visible on any icon colors.
         */
        private Icon createCustomIcon() {
            Icon leafIcon = getLeafIcon();
            BufferedImage image = new BufferedImage(16, 16,
                    BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g = image.createGraphics();
            leafIcon.paintIcon(this, g, 0, 0);
            g.setColor(Color.white);
            g.setStroke(new BasicStroke(3.0f));
            g.drawLine(3, 13, 3, 8);
            g.drawLine(0, 8, 5, 8);
            g.setColor(Color.blue);
            g.setStroke(new BasicStroke(1.0f));
            g.drawLine(3, 13, 3, 8);
            g.drawLine(0, 8, 5, 8);
            return new ImageIcon(image);
        }

        public Component getTreeCellRendererComponent(JTree anArg0, Object obj,
                boolean anArg2, boolean isExpanded, boolean anArg4, int anArg5,
                boolean anArg6) {
            super.getTreeCellRendererComponent(anArg0, obj, anArg2, isExpanded,
                    anArg4, anArg5, anArg6);
            // Every tree node is cast to DefaultMutableTreeNode; anArg4 is the leaf flag, so only
            // leaf set nodes can get the marker.
            DefaultMutableTreeNode mutableNode = (DefaultMutableTreeNode) obj;
            if (anArg4
                    && mutableNode.getUserObject() instanceof TemplateSet
                    && sketchPanel.getTemplateHandler()
                            .isTemplateSetVisibleOnToolbar(
                                    (TemplateSet) mutableNode.getUserObject())) {
                setIcon(customIcon);
            }
            return this;
        }
    }

    /**
     * Toolbar above the split pane; the remove button's enabled state follows the model's
     * "removeTemplateSetEnabled" events, starting enabled until the first one arrives.
     */
    class TemplateLibraryManagerToolbar
            extends JToolBar {
        TemplateLibraryManagerToolbar(TemplatePresentationModel aModel) {
            super();
            setRollover(true);

            add(createAddLibraryButton());
            final JButton removeLibraryButton = createRemoveLibraryButton();
            aModel.addListener(new PropertyChangeListener() {
                public void propertyChange(final PropertyChangeEvent evt) {
                    if ("removeTemplateSetEnabled".equals(evt.getPropertyName())) {
                        removeLibraryButton.setEnabled((Boolean) evt
                                .getNewValue());
                    }
                }
            });
            add(removeLibraryButton);
            addSeparator();
            add(createMoveLibraryUpButton());
            add(createMoveLibraryDownButton());
            addSeparator();
            add(createTemplateOptionsButton());
        }

        private JButton createTemplateOptionsButton() {
            JButton button = new JButton();
            button.setIcon(new ImageIcon(getClass().getResource(
                    "/beldetia/icons/marvin/options24.png")));
            button.setToolTipText(RESOURCES.getString("Options"));
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // The options dialog gets this dialog as owner and the same sketch panel.
                    new TemplateOptionsDialogImpl(TemplateLibraryManagerDialogImpl.this,
                            sketchPanel).open();
                }
            });
            return button;
        }

        private JButton createAddLibraryButton() {
            JButton button = new JButton();
            button.setIcon(new ImageIcon(getClass().getResource(
                    "/beldetia/icons/marvin/add_templates24.png")));
            button.setToolTipText(RESOURCES.getString("AddLibrary"));
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    new AddTemplateSetDialogImpl(TemplateLibraryManagerDialogImpl.this,
                            sketchPanel).open();
                }
            });
            return button;
        }

        private JButton createRemoveLibraryButton() {
            JButton button = new JButton();
            button.setIcon(new ImageIcon(getClass().getResource(
                    "/beldetia/icons/marvin/remove_templates24.png")));
            button.setToolTipText(RESOURCES.getString("RemoveLibrary"));
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // The selected node's user object decides what to do; only a TemplateSet leads
                    // to the confirmation and removal.
                    DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) templateTree
                            .getSelectionPath().getLastPathComponent();
                    Object uObj = selectedNode.getUserObject();
                    if (uObj instanceof TemplateSet) {
                        String name = ((TemplateSet) uObj).getName();
                        // Removal happens only after OK; the handler then updates the library, and
                        // the tree follows through the model's events.
                        if (JOptionPane.showConfirmDialog(
                                TemplateLibraryManagerDialogImpl.this,
                                "Remove the Template Set \'"
                                        + name
                                        + "\' from the Library?\n"
                                        + "No files will be deleted on disk.",
                                "Remove Template Set",
                                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                            sketchPanel.getTemplateHandler().removeTemplateSet(
                                    (TemplateSet) uObj);
                        }
                    }
                }
            });
            return button;
        }

        private JButton createMoveLibraryUpButton() {
            JButton button = new JButton();
            button.setIcon(new ImageIcon(getClass().getResource(
                    "/beldetia/icons/marvin/pages/up24.png")));
            button.setToolTipText(RESOURCES.getString("MoveLibraryUp"));
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // When the handler reports a successful move, the selection moves one row up
                    // to follow the set, e.g. from row 3 to row 2; row 0 keeps its selection.
                    if (sketchPanel
                            .getTemplateHandler()
                            .moveTemplateSetUp(
                                    sketchPanel.getTemplatePresentationModel()
                                            .getSelectedTemplateSet())) {
                        int selectedIdx = templateTree.getRowForPath(templateTree
                                .getSelectionPath());
                        if (selectedIdx > 0) {
                            templateTree.setSelectionPath(templateTree
                                    .getPathForRow(selectedIdx - 1));
                        }
                    }
                }
            });
            return button;
        }

        private JButton createMoveLibraryDownButton() {
            JButton button = new JButton();
            button.setIcon(new ImageIcon(getClass().getResource(
                    "/beldetia/icons/marvin/pages/down24.png")));
            button.setToolTipText(RESOURCES.getString("MoveLibraryDown"));
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (sketchPanel
                            .getTemplateHandler()
                            .moveTemplateSetDown(
                                    sketchPanel.getTemplatePresentationModel()
                                            .getSelectedTemplateSet())) {
                        int selectedIdx = templateTree.getRowForPath(templateTree
                                .getSelectionPath());
                        // The selection moves one row down unless the selected row is already the
                        // last one.
                        if (selectedIdx < templateTree.getRowCount() - 1) {
                            templateTree.setSelectionPath(templateTree
                                    .getPathForRow(selectedIdx + 1));
                        }
                    }
                }
            });
            return button;
        }
    }

    /**
     * Sets the size - in pixel - of both dimensions used for render templates.
     * 
     * @param aSize the size in pixels to use to draw templates - both width and
     *            height.
     */
    public void setTemplateLabelSize(int aSize) {
        // The new size applies to both width and height; the rebuild is deferred with invokeLater
        // so it runs on the event thread after the current event, replacing thumbnails that were
        // cached at the old size.
        displayOptions.setSize(aSize);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createTabbedTemplatePanel();
            }
        });
    }


}
