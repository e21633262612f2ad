/*
 * Non-modal dialog that shows a StringTree of abbreviated group names in a JTree below a filter
 * text field. Selecting a leaf immediately tells the SketchPanel which group to use, while Enter
 * or a left double-click only closes the dialog. buildContentPanel wraps whichever tree is set at
 * that moment in a read-only TreeModel adapter. In that adapter the leaves are plain Strings and
 * the inner nodes are StringTree objects, so the tree should be given through setNames or
 * setStringTree before the content is built.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.AbbrevGroupsDialog;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.text.StringTree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Dialog for selecting an abbreviated group to add to the molecule on the sketchpanel
 */
public class AbbrevGroupsDialogImpl extends AbstractDialog implements AbbrevGroupsDialog {

    private static final String TITLE_KEY = "abbrevGroupsDialog.title";

    private JTree treeView;

    private SketchPanel panel;

    private StringTree tree;

    private JTextField field;
    
    public AbbrevGroupsDialogImpl(Dialog dialog, SketchPanel panel) {
        super(dialog, "", false);
        this.panel = panel;
    }
    
    public AbbrevGroupsDialogImpl(Frame frame, SketchPanel panel) {
        super(frame, "", false);
        this.panel = panel;
    }
    
    public void setNames(String[] names) {
    	StringTree tree = new StringTree(names, 16);
        setStringTree(tree);
    }

    public void setStringTree(StringTree tree) {
        this.tree = tree;
        // The title is set here rather than in the constructors, which both pass an empty title.
        setTitle(MolPanel.getResourceBundle(AbbrevGroupsDialogImpl.class.getName()).getString(TITLE_KEY));
    }

    public void open() {
    	super.open();
    	// treeView stays null until the content panel has been built.
    	if (treeView != null) {
    		// Pairs the tree with the filter again on every open: release the old binding, restore
    		// the hint text, select all of it so the first keystroke replaces it, then bind again.
    		FilterUtil.release(treeView);
    		field.setText("type filter text");
    		field.selectAll();
    		FilterUtil.bind(treeView, field);
    	}
    }
    
    private void treeValueChanged(TreeSelectionEvent evt) {
    	Object node = treeView.getLastSelectedPathComponent();
    	// Only leaves carry a group name, so group nodes are ignored. A cleared selection is
    	// ignored too, because a null node is not a String and isLeaf returns false.
    	if (!treeView.getModel().isLeaf(node)) {
            return;
    	}
        panel.selectAbbrevGroup(convertNode(node));
    }

    protected JComponent buildContentPanel() {
        field = new JTextField();
        JPanel contentPane = new JPanel();
        JScrollPane scrollPane = new JScrollPane();
        treeView = new JTree();
        treeView.addMouseListener(new MouseHandler());
        // Enter runs the dialog's close action; the chosen group has already been sent when the
        // selection changed.
        treeView.getActionMap().put("close", getCloseAction());
        treeView.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "close");
        treeView.setCellRenderer(new Renderer());
       contentPane.setLayout(new BorderLayout());
       treeView.setShowsRootHandles(true);
       // The root StringTree stays hidden, so its children form the top level.
       treeView.setRootVisible(false);

        treeView.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                treeValueChanged(e);
            }
        });

        scrollPane.setViewportView(treeView);
        scrollPane.setPreferredSize(new Dimension(300, 200));
        contentPane.add(field, BorderLayout.NORTH);
        contentPane.add(scrollPane, BorderLayout.CENTER);
        treeView.setModel(new StringTreeAdapter(tree));
        return contentPane;
    }

    /**
     * Draws StringTree nodes by their label instead of toString; String leaves are drawn as they
     * are.
     */
    private static class Renderer extends DefaultTreeCellRenderer {
    	public Component getTreeCellRendererComponent( JTree tree, Object value,
    			boolean selected,	boolean expanded,
    			boolean leaf, int row, boolean hasFocus ) {
    		return super.getTreeCellRendererComponent(tree, convertNode(value), selected, expanded, leaf, row, hasFocus);
    	}
    }
    
    protected JComponent buildButtonBar() {
       return buildCloseButtonBar();
    }    

    private class MouseHandler extends MouseAdapter {
    	public void mouseClicked(MouseEvent e) {
    		// A left-button double-click closes the dialog, the same as Enter.
    		if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
    			close();
    		}
    	}
    }
    
	private static String convertNode(Object node) {
		return node instanceof StringTree ?
    			((StringTree)node).getLabel() :
    			node.toString();
	}
    
    /**
     * A static adapter: listener registration is ignored and no events are fired, so the JTree
     * never learns of later changes to the StringTree.
     */
    private static class StringTreeAdapter implements TreeModel {
    	
    	private StringTree root;
    	
    	public StringTreeAdapter(StringTree tree) {
    		this.root = tree;
    	}
    	
		public void addTreeModelListener(TreeModelListener l) {
		}

		public Object getChild(Object parent, int index) {
			StringTree tree = (StringTree)parent;
			return tree.get(index);
		}

		public int getChildCount(Object parent) {
			if (isLeaf(parent)) {
				return 0;
			}
			StringTree tree = (StringTree)parent;
			return tree.length();
		}

		/**
		 * Searches the children in order with equals; returns -1 for a leaf parent, a null child
		 * or no match, as TreeModel expects.
		 */
		public int getIndexOfChild(Object parent, Object child) {
			if (!isLeaf(parent) && child != null) {
				StringTree tree = (StringTree)parent;
				for (int i = 0; i < tree.length(); i++) {
					if (child.equals(tree.get(i))) {
						return i;
					}
				}
			}
			return -1;
		}

		public Object getRoot() {
			return root;
		}

		public boolean isLeaf(Object node) {
			return node instanceof String;
		}

		public void removeTreeModelListener(TreeModelListener arg0) {
		}

		/**
		 * Editing is not supported, so changes to path values are dropped.
		 */
		public void valueForPathChanged(TreePath arg0, Object arg1) {
		}
    }

}
