/*
 * Runs a non-modal Swing dialog for managing template sets: a tree of sets on the left, and on the
 * right a tabbed pane with clickable previews of the selected set's templates plus a properties
 * tab. The tree model, its selection model, the selected set and its actions all come from the
 * sketch panel's presentation model. The dialog listens to that model and rebuilds the right-hand
 * tabs or re-installs the tree. Preview clicks run a template action on the sketch panel, and
 * toolbar buttons hand add, remove and reorder requests to the template handler. buildContentPanel
 * relies on the fields that init sets in each constructor.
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Main Template Library Manager dialog. You can add, remove and reorder template libraries and you can also edit the general Template Options.
 */
public class TemplateLibraryManagerDialogImpl extends AbstractDialog implements PropertyChangeListener, TemplateLibraryManager {
    
    /**
     * Looked up in RESOURCES by init to set the dialog title.
     */
    private static final String TITLE_KEY = "TemplateLibaryManagerDialog.title";
    
    /**
     * Bundle keys for the labels of the two bottom tabs that createTabbedTemplatePanel builds.
     */
    private static final String TEMPLATES_TAB_TITLE = "Templates.tabTitle";
    private static final String PROPERTIES_TAB_TITLE = "Properties.tabTitle";

    /**
     * Set once in init; it supplies the presentation model, the template handler and the target of
     * every applied template.
     */
    private SketchPanel sketchPanel;
    /**
     * The left side always holds the tree scroll pane; the right side is replaced by a fresh
     * tabbed pane on each rebuild.
     */
    private JSplitPane splitPane;
    /**
     * A single instance shared by all preview icons, which read its size each time Swing asks for
     * their dimensions.
     */
    private TemplateDisplayOption displayOptions;
    private JTree templateTree;
    /**
     * Loaded in init and also read by the inner toolbar class for its tooltips.
     */
    ResourceBundle RESOURCES;
    
    /**
     * The preview label clicked last, drawn with selectedTemplateBackground; null until the first
     * click.
     */
    private JComponent selectedTemplate = null;
    private Color selectedTemplateBackground = new Color(0xdd,0xdd,0xdd);

    /**
     * Passes false for modality and an empty title; init replaces the title from the resource
     * bundle.
     */
    public TemplateLibraryManagerDialogImpl(java.awt.Frame owner, SketchPanel sketchPanel) {
        super(owner,"",false);
        init(sketchPanel);
    }

    public TemplateLibraryManagerDialogImpl(Dialog owner, SketchPanel sketchPanel) {
        super(owner,"",false);
        init(sketchPanel);

    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Dispatches on the property name; names not handled here are ignored.
        if("templateActions".equals(evt
                .getPropertyName())){
            // Builds a new right-hand panel for the newly selected set, then revalidates and
            // repaints later on the event thread so layout runs on the finished swap.
            createTabbedTemplatePanel();
            javax.swing.SwingUtilities.invokeLater(new Runnable(){
                @Override
                public void run(){
                    splitPane.revalidate();
                    splitPane.repaint();
                }
            });

        }else if("templateStructure".equals(evt.getPropertyName())){
            // Row indexes from the selected node up to the root, e.g. [5, 2, 0] for a node at row
            // 5 under row 2 under the root; empty when nothing is selected.
            ArrayList<Integer> lastSelectedRowIndexes = getRowIndexes(templateTree.getSelectionPath());
            // Expanded rows above the selection shift the stored rows, so every expanded row is
            // remembered and expanded again from the top downward.
            ArrayList<Integer> expandedRows = new ArrayList<Integer>();
            for(int r=0;r < templateTree.getRowCount();r++){
                if(templateTree.isExpanded(r)){
                    expandedRows.add(r);
                }
            }
            // Installing the new model collapses the tree, so expansion and selection are restored
            // afterwards by row index.
            templateTree.setModel(sketchPanel.getTemplatePresentationModel().getTemplateSetTreeModel());
            for(int row : expandedRows){
                templateTree.expandRow(row);
            }
            // Walks the list from the root end so each ancestor is expanded before the rows below
            // it are counted; [5, 2, 0] expands rows 0, 2, then 5.
            for(int i=lastSelectedRowIndexes.size()-1;i >= 0;--i){
                templateTree.expandRow(lastSelectedRowIndexes.get(i));
            }
            if(lastSelectedRowIndexes.size() > 0){
                // Element 0 is the old selected row, so the node now at that row becomes selected.
                templateTree.setSelectionPath(templateTree.getPathForRow(lastSelectedRowIndexes.get(0)));
            }
        }else if("treeSelectionStarted".equals(evt.getPropertyName())){
            // The model brackets slow selection work with these two events, and the wait cursor
            // shows for that span.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }else if("treeSelectionFinished".equals(evt.getPropertyName())){
            setCursor(Cursor.getDefaultCursor());
        }
    }
    
    /**
     * getRowForPath returns -1 for a path that is not currently viewable, so such entries may
     * appear in the list.
     */
    private ArrayList<Integer> getRowIndexes(TreePath treePath){
        ArrayList<Integer> indexes = new ArrayList<Integer>();
        while(treePath!=null){
            indexes.add(templateTree.getRowForPath(treePath));
            treePath = treePath.getParentPath();
        }
        return indexes;
    }
    
    /**
     * Rebuilds both tabs for the currently selected set while keeping the chosen tab and the split
     * divider position across the swap.
     */
    private void createTabbedTemplatePanel(){
        TemplatePresentationModel presentationModel = sketchPanel.getTemplatePresentationModel();
        JComponent templatePanel = createTemplatePanel(presentationModel.getSelectedTemplateActions());
        // A new drop target is created for this dialog on each rebuild; the reference is not kept
        // here.
        new TemplateLibraryManagerDropTarget(this, sketchPanel.getTemplateHandler());

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setTabPlacement(SwingConstants.BOTTOM);
        tabbedPane.addTab(RESOURCES.getString(TEMPLATES_TAB_TITLE), templatePanel);
        tabbedPane.addTab(RESOURCES.getString(PROPERTIES_TAB_TITLE), createPropertiesPanel(presentationModel.getSelectedTemplateSet()));
        
        // The divider location is read before the right component is replaced; -1 means it was
        // never set, and then it is left alone.
        int pos = splitPane.getDividerLocation();
        Component rightComp = splitPane.getRightComponent();
        // On the first build the right side is not yet a tabbed pane, so the first tab stays
        // selected.
        if(rightComp instanceof JTabbedPane){
            tabbedPane.setSelectedIndex(((JTabbedPane)rightComp).getSelectedIndex());
        }
        splitPane.setRightComponent(tabbedPane);
        if(pos != -1){
            splitPane.setDividerLocation(pos);
        }
    }
    
    /**
     * Builds a scrollable panel with one cell per action: a bordered icon label and a numbered
     * name below it; a null list yields an empty panel with the default layout.
     */
    private JComponent createTemplatePanel(ArrayList<TemplateAction> templateActions){
        JPanel templatePanel = new JPanel();
        templatePanel.setBackground(Color.white);
        templatePanel.setOpaque(true);
        templatePanel.setBorder(Borders.TABBED_DIALOG_BORDER);
        final JScrollPane templatePaneScroller = new JScrollPane(templatePanel);
        // Horizontal scrolling is switched off and FlowScrollLayout is given the scroller, so
        // cells are laid out against the viewport and scrolled vertically.
        templatePaneScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        templatePaneScroller.getVerticalScrollBar().setUnitIncrement(10);
        if(templateActions != null){
            templatePanel.setLayout(new FlowScrollLayout(templatePaneScroller));
            // 1-based counter used in the name labels, e.g. "1: name", "2: name".
            int ix = 1;
            for(final TemplateAction templateAction : templateActions){
                JPanel templateItemPanel = new JPanel();
                templateItemPanel.setBackground(Color.white);
                templateItemPanel.setOpaque(true);
                templateItemPanel.setLayout(new BorderLayout());
                // icon is created lazily on first paint
                Icon icon = new Icon(){
                    
                    // Cached icon built on the first paint and reused afterwards.
                    Icon image = null;
                    
                    @Override
                    public void paintIcon(Component c, Graphics g, int x, int y){
                        if(image == null){
                            image = TemplateIconFactory.getInstance().getIcon(templateAction.getTemplate(), displayOptions);
                        }
                        image.paintIcon(c, g, x, y);
                    }
                    
                    @Override
                    public int getIconWidth(){
                        // Width and height come straight from displayOptions, so layout can size
                        // the square cell before any image exists.
                        return displayOptions.getSize();
                    }
                    
                    @Override
                    public int getIconHeight(){
                        return displayOptions.getSize();
                    }
                };
                JLabel templateLabel = new JLabel();
                templateLabel.setBorder(new LineBorder(Color.lightGray));
                templateLabel.setIcon(icon);
                templateItemPanel.add(templateLabel, BorderLayout.CENTER);
                // The short description serves both as tooltip and as the visible name text.
                String toolTipText = templateAction.getValue(Action.SHORT_DESCRIPTION).toString();
                templateLabel.setToolTipText(toolTipText);
                JLabel templateNameLabel = new JLabel();
                templateNameLabel.setText(ix + ": " + toolTipText);
                templateNameLabel.setToolTipText(toolTipText);
                templateNameLabel.setHorizontalAlignment(SwingConstants.CENTER);// middle
                // horizontally
                templateNameLabel.setPreferredSize(new Dimension(displayOptions.getSize(), templateNameLabel.getPreferredSize().height));
                templateItemPanel.add(templateNameLabel, BorderLayout.SOUTH);
                // Hover borders and click handling are wired on the icon label only, not on the
                // name label.
                addMouseListener(templateLabel, templateAction);
                // Only editable templates get the context menu from the presentation model.
                if(templateAction.getTemplate().isEditable()){
                    sketchPanel.getTemplatePresentationModel().addPopupMenu(templateLabel, templateAction);
                }
                templatePanel.add(templateItemPanel);
                ++ix;
            }
        }
        return templatePaneScroller;
    }
    
    /**
     * Builds the Properties tab with read-only name and location, the toolbar check box and a
     * reload button; a null set gives empty fields and a disabled check box.
     */
    private JComponent createPropertiesPanel(TemplateSet selectedTemplateSet){
        String templateSetName = selectedTemplateSet == null ? "" : selectedTemplateSet.getName();
        String templateSetLocation = selectedTemplateSet == null ? "" : selectedTemplateSet.getLocation();
        JPanel propertiesPanel = new JPanel();
        propertiesPanel.setBorder(Borders.TABBED_DIALOG_BORDER);
        // Five columns: labels, gap, growing fields, gap, and a column at least 80 px wide for the
        // button. Odd rows hold content; row 9 grows and stays empty, pushing the reload button in
        // row 11 to the bottom.
        propertiesPanel.setLayout(new FormLayout(new ColumnSpec[] { FormFactory.DEFAULT_COLSPEC, FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1), FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                new ColumnSpec("max(default;80px)"), }, new RowSpec[] { FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.UNRELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, new RowSpec(RowSpec.CENTER, Sizes.DEFAULT, 1),
                FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, }));
        DefaultComponentFactory factory = DefaultComponentFactory.getInstance();
        CellConstraints cc = new CellConstraints();

        JLabel templateSetLabel = factory.createTitle(RESOURCES.getString("Properties.TemplateSet")
                        + ":");
        JLabel templateSetNameLabel = factory.createLabel(RESOURCES.getString("Properties.Name")
                        + ":");
        JLabel templateSetLocationLabel = factory.createLabel(RESOURCES.getString("Properties.Location")
                        + ":");
        JTextField templateSetLocationField = new JTextField();
        JTextField templateSetNameField = new JTextField();
        JLabel toolbarLabel = factory.createTitle(RESOURCES.getString("Properties.ToolBar") + ":");
        JCheckBox toolbarCheckBox = new JCheckBox();

        propertiesPanel.add(templateSetLabel, cc.xy(1, 1));
        propertiesPanel.add(templateSetNameLabel, cc.xy(1, 3));
        templateSetNameField.setText(templateSetName);
        templateSetNameField.setEditable(false);
        // The text fields span columns 3 to 5, so they run to the right edge.
        propertiesPanel.add(templateSetNameField, cc.xywh(3, 3, 3, 1));
        propertiesPanel.add(templateSetLocationLabel, cc.xy(1, 5));
        templateSetLocationField.setText(templateSetLocation);
        templateSetLocationField.setEditable(false);
        propertiesPanel.add(templateSetLocationField, cc.xywh(3, 5, 3, 1));
        propertiesPanel.add(toolbarLabel, cc.xy(1, 7));

        toolbarCheckBox.setText(RESOURCES.getString("Properties.DisplayOnToolBar"));
        // The initial state is set before the item listener is added, so it does not trigger
        // setTemplateSetVisibleOnToolbar.
        toolbarCheckBox.setSelected(sketchPanel.getTemplateHandler().isTemplateSetVisibleOnToolbar(selectedTemplateSet));
        // Editable only when toolbar customization is enabled and a set is selected that contains
        // templates.
        toolbarCheckBox.setEnabled(sketchPanel.getTemplateHandler().isToolBarCustomizationEnabled() && selectedTemplateSet != null && selectedTemplateSet.isContainsTemplates());
        toolbarCheckBox.addItemListener(new ItemListener() {
            
            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean enabled = e.getStateChange() == ItemEvent.SELECTED;
                sketchPanel.getTemplateHandler().setTemplateSetVisibleOnToolbar(selectedTemplateSet, enabled, true);
                // The tree is repainted so CustomTreeRenderer picks up the changed toolbar marker.
                templateTree.repaint();
            }
        });
        propertiesPanel.add(toolbarCheckBox, cc.xywh(3, 7, 3, 1));
        JButton reloadButton = new JButton(RESOURCES.getString("Properties.Reload"));
        reloadButton.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Reloads the set that was selected when this panel was built, since the listener
                // captures that reference.
                sketchPanel.getTemplateHandler().reloadTemplateSet(selectedTemplateSet);
            }
        });
        // Column 5, row 11 places the button at the bottom right.
        propertiesPanel.add(reloadButton, cc.xy(5, 11));
        return propertiesPanel;
    }
    
    /**
     * Adds hover and click behaviour to one preview label; the highlight moves between labels
     * through the shared selectedTemplate field.
     */
    private void addMouseListener(final JComponent templateLabel, final TemplateAction templateAction) {
        templateLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseEntered(MouseEvent e) {
                templateLabel.setBorder(new LineBorder(Color.black));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                templateLabel.setBorder(new LineBorder(Color.lightGray));
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Releases that are popup triggers are left to the context menu, so right-clicking
                // does not apply a template.
                if (!e.isPopupTrigger()) {
                    // The previous label is made transparent again before the new one is
                    // highlighted, so at most one preview looks selected.
                    if (selectedTemplate != null) {
                        selectedTemplate.setOpaque(false);
                        selectedTemplate.setBackground(null);
                    }
                    selectedTemplate = templateLabel;
                    selectedTemplate.setOpaque(true);
                    selectedTemplate.setBackground(selectedTemplateBackground);
                    // The template is applied to the sketch panel, then focus returns there so the
                    // user can keep drawing.
                    templateAction.actionPerformed(sketchPanel);
                    sketchPanel.requestFocus();
                }
            }
        });
    }
    
    /**
     * Stores the sketch panel, sets up the shared preview options with size 100 and a white
     * background, and loads the bundle that names the title, tabs and tooltips.
     */
    private void init(SketchPanel sketchPanel){
        this.sketchPanel = sketchPanel;
        displayOptions = new TemplateDisplayOption(100);
        displayOptions.setDisplayMode(1);
        displayOptions.setBackground(Color.white);
        displayOptions.setSimpleMoleculeScale(28);
        // The bundle is found by this class's fully qualified name.
        RESOURCES = MolPanel.getResourceBundle(TemplateLibraryManagerDialogImpl.class.getName());
        setTitle(RESOURCES.getString(TITLE_KEY));
        setResizable(true);
    }

    private JToolBar createToolBar(TemplatePresentationModel model){
        return new TemplateLibraryManagerToolbar(model);
    }

    /**
     * Builds the tree, split pane and toolbar. splitPane must exist before
     * createTabbedTemplatePanel is called, because that method reads and replaces its right side.
     */
    @Override
    protected JComponent buildContentPanel(){
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        JScrollPane treePane = new JScrollPane();
        TemplatePresentationModel templatePresentationModel = sketchPanel.getTemplatePresentationModel();
        // Registers this dialog so propertyChange receives the model's events.
        templatePresentationModel.addListener(this);
        // tree
        templateTree = new JTree(templatePresentationModel.getTemplateSetTreeModel());
        // The tree uses the model's own selection model, so clicking a node changes the model's
        // selected set directly.
        templateTree.setSelectionModel(templatePresentationModel.getTemplateTreeSelectionModel());
        templateTree.setShowsRootHandles(true);
        // Two clicks are needed to expand or collapse a node.
        templateTree.setToggleClickCount(2);
        templateTree.setCellRenderer(new CustomTreeRenderer());
        treePane.setViewportView(templateTree);
        treePane.setMinimumSize(new Dimension(150, 150));
        splitPane = new JSplitPane();
        splitPane.setLeftComponent(treePane);
        splitPane.setPreferredSize(new Dimension(650, 300));
        
        createTabbedTemplatePanel();
        
        // library toolbar
        JToolBar toolBar = createToolBar(templatePresentationModel);
        contentPanel.add(splitPane,BorderLayout.CENTER);
        contentPanel.add(toolBar,BorderLayout.NORTH);
        return contentPanel;
    }

    /**
     * The button bar holds only a close button.
     */
    protected JComponent buildButtonBar(){
        return buildCloseButtonBar();
    }
    
    /**
     * Sets template size on the template preview panel.
     * @param size the template icon size
     */
    public void setTemplateLabelSize(int size){
        // The size changes at once, and the tabs are rebuilt later on the event thread; the
        // rebuild creates new icons, so none keeps an image cached at the old size.
        displayOptions.setSize(size);
        SwingUtilities.invokeLater(new Runnable() {
            
            @Override
            public void run() {
                createTabbedTemplatePanel();
            }
        });
    }

    /**
     * Renders tree nodes as usual, but swaps in a marked icon for leaf nodes holding a TemplateSet
     * that is shown on the toolbar.
     */
    private class CustomTreeRenderer extends DefaultTreeCellRenderer {
        Icon customIcon = null;
        
        public CustomTreeRenderer(){
            super();
            customIcon = createCustomIcon();
        }
        
        /**
         * Paints the default leaf icon into a 16x16 image with alpha and overlays a T-shaped mark
         * in its lower left corner.
         */
        private Icon createCustomIcon(){
            Icon baseIcon = getLeafIcon();
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g2d = image.createGraphics();
            baseIcon.paintIcon(this, g2d, 0, 0);
            // The same two lines are drawn twice, wide in white and then thin in blue, giving a
            // blue mark with a white outline that stays visible on any leaf icon.
            g2d.setColor(Color.white);
            g2d.setStroke(new BasicStroke(3.0f));
            g2d.drawLine(3, 13, 3, 8);
            g2d.drawLine(0, 8, 5, 8);
            g2d.setColor(Color.blue);
            g2d.setStroke(new BasicStroke(1.0f));
            g2d.drawLine(3, 13, 3, 8);
            g2d.drawLine(0, 8, 5, 8);
            return  new ImageIcon(image);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
                boolean hasFocus){
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            // The marker appears only when all three hold: a leaf, a TemplateSet user object, and
            // that set being visible on the toolbar.
            if(leaf && node.getUserObject() instanceof TemplateSet && sketchPanel.getTemplateHandler().isTemplateSetVisibleOnToolbar((TemplateSet) node.getUserObject())){
                setIcon(customIcon);
            }
            return this;
        }
    }

    /**
     * Toolbar above the split pane with buttons for add, remove, move up, move down and options,
     * in that order, separated into three groups.
     */
    class TemplateLibraryManagerToolbar extends JToolBar{
        
        TemplateLibraryManagerToolbar(TemplatePresentationModel model){
            super();
            setRollover(true);
            add(createAddLibraryButton());
            final JButton removeLibraryButton = createRemoveLibraryButton();
            // The remove button is enabled or disabled from the model's "removeTemplateSetEnabled"
            // events, whose new value is a Boolean.
            model.addListener(new PropertyChangeListener() {
                
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if("removeTemplateSetEnabled".equals(evt.getPropertyName())){
                        removeLibraryButton.setEnabled((Boolean)evt.getNewValue());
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
        
        /**
         * Opens the template options dialog with this dialog as owner.
         */
        private JButton createTemplateOptionsButton(){
            JButton tlodButton = new JButton();
            tlodButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/options24.png")));
            tlodButton.setToolTipText(RESOURCES.getString("Options"));
            tlodButton.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    new TemplateOptionsDialogImpl(TemplateLibraryManagerDialogImpl.this, sketchPanel).open();
                }
            });
            return tlodButton;
        }

        /**
         * Opens the dialog for adding a template set with this dialog as owner.
         */
        private JButton createAddLibraryButton(){
            JButton addButton = new JButton();
            addButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/add_templates24.png")));
            addButton.setToolTipText(RESOURCES.getString("AddLibrary"));
            addButton.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    new AddTemplateSetDialogImpl(TemplateLibraryManagerDialogImpl.this, sketchPanel).open();
                }
            });
            return addButton;
        }

        private JButton createRemoveLibraryButton(){
            JButton removeButton = new JButton();
            removeButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/remove_templates24.png")));
            removeButton.setToolTipText(RESOURCES.getString("RemoveLibrary"));
            removeButton.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Acts on the tree's current selection; non-TemplateSet nodes are ignored, and
                    // removal needs an OK in the confirmation dialog.
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)templateTree.getSelectionPath().getLastPathComponent();
                    Object nodeInfo = node.getUserObject();
                    if(nodeInfo instanceof TemplateSet){
                        String templateName = ((TemplateSet)nodeInfo).getName();
                        if (JOptionPane.OK_OPTION  == JOptionPane.showConfirmDialog(TemplateLibraryManagerDialogImpl.this,
                                "Remove the Template Set '" + templateName + "' from the Library?\n" +
                                "No files will be deleted on disk.","Remove Template Set", JOptionPane.OK_CANCEL_OPTION)) {
                            sketchPanel.getTemplateHandler().removeTemplateSet((TemplateSet)nodeInfo);
                        }
                    }
                }
            });
            return removeButton;
        }

        /**
         * The selection moves up one row only when the handler reports that the set actually
         * moved.
         */
        private JButton createMoveLibraryUpButton(){
            JButton removeButton = new JButton();
            removeButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/pages/up24.png")));
            removeButton.setToolTipText(RESOURCES.getString("MoveLibraryUp"));
            removeButton.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    if(sketchPanel.getTemplateHandler().moveTemplateSetUp(sketchPanel.getTemplatePresentationModel().getSelectedTemplateSet())){
                        int selectedRow = templateTree.getRowForPath(templateTree.getSelectionPath());
                        // At row 0 there is no row above, so the selection stays.
                        if(selectedRow > 0){
                            templateTree.setSelectionPath(templateTree.getPathForRow(selectedRow-1));
                        }
                    }
                }
            });
            return removeButton;
        }
        
        /**
         * The selection moves down one row only when the handler reports that the set actually
         * moved.
         */
        private JButton createMoveLibraryDownButton(){
            JButton removeButton = new JButton();
            removeButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/pages/down24.png")));
            removeButton.setToolTipText(RESOURCES.getString("MoveLibraryDown"));
            removeButton.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    if(sketchPanel.getTemplateHandler().moveTemplateSetDown(sketchPanel.getTemplatePresentationModel().getSelectedTemplateSet())){
                        int selectedRow = templateTree.getRowForPath(templateTree.getSelectionPath());
                        // On the last row there is no row below, so the selection stays.
                        if(selectedRow < templateTree.getRowCount()-1){
                            templateTree.setSelectionPath(templateTree.getPathForRow(selectedRow+1));
                        }
                    }
                }
            });
            return removeButton;
        }
    }

}
