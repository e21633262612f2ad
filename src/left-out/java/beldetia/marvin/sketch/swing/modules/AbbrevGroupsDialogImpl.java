/*
 * Non-modal dialog that lists abbreviated group names as a tree under a filter field; selecting a
 * leaf tells the sketch panel to select that abbreviation. The names are held in a StringTree,
 * shown through a read-only TreeModel adapter in which String nodes are leaves and StringTree
 * nodes are branches. buildContentPanel wraps whatever tree is set at that moment, and
 * setStringTree does not update an already built JTree. Each open resets the filter field and
 * binds it to the tree again. Enter or a left double-click closes the dialog.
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

public class AbbrevGroupsDialogImpl extends AbstractDialog implements AbbrevGroupsDialog {
	// Resource bundle key for the title of the dialog.
	private static final String TITLE_KEY = "abbrevGroupsDialog.title";

	private JTree tree1;
	private SketchPanel panel;
	private StringTree tree;
	private JTextField field;
	/**
	 * Both constructors pass an empty title; the real title is set once a tree is supplied.
	 */
	public AbbrevGroupsDialogImpl(Dialog dialog, SketchPanel panel) {
		super(dialog, "", false);
		this.panel = panel;
	}
	public AbbrevGroupsDialogImpl(Frame frame, SketchPanel panel) {
		super(frame, "", false);
		this.panel = panel;
	}
	public void setNames(String []names) {
		setStringTree(new StringTree(names, 16));
	}
	public void setStringTree(StringTree tree) {
		this.tree = tree;
		// The title is read from the resource bundle each time a tree is set.
		setTitle(MolPanel.getResourceBundle(AbbrevGroupsDialogImpl.class.getName()).getString(TITLE_KEY));
	}
	public void open() {
		super.open();
		// tree1 stays null until the content panel is built, so filter setup is skipped before
		// that.
		if (tree1 != null) {
			FilterUtil.release(tree1);
			field.setText("type filter text");
			// The prompt text is selected so that the first keystroke replaces it.
			field.selectAll();
			FilterUtil.bind(tree1, field);
		}
	}
	private void treeValueChanged(TreeSelectionEvent ev) {
		Object value = tree1.getLastSelectedPathComponent();
		// A branch selection is ignored. A cleared selection gives null, which isLeaf reports as
		// not a leaf, so it also returns here.
		if (!tree1.getModel().isLeaf(value)) {
			return;
		}
		panel.selectAbbrevGroup(convertNode(value));
	}

	@Override
	protected JComponent buildContentPanel() {
		field = new JTextField();
		JPanel p = new JPanel();
		JScrollPane s1 = new JScrollPane();
		
		tree1 =  new JTree();
		tree1.addMouseListener(new MouseHandler());
		// Enter in the tree runs the dialog's close action.
		tree1.getActionMap().put("close", getCloseAction());
		tree1.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "close");
		tree1.setCellRenderer(new Renderer());
		p.setLayout(new BorderLayout());
		tree1.setShowsRootHandles(true);
		// The StringTree root is hidden, and its children appear as top-level nodes with expand
		// handles.
		tree1.setRootVisible(false);
		tree1.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent ev) {
				treeValueChanged(ev);
			}});
		s1.setViewportView(tree1);
		s1.setPreferredSize(new Dimension(300, 200));
		p.add(field, BorderLayout.NORTH);
		p.add(s1, BorderLayout.CENTER);
		tree1.setModel(new StringTreeAdapter(tree));
		return p;
	}
	@Override
	protected JComponent buildButtonBar() {
		return buildCloseButtonBar();
	}
	/**
	 * Branches show their label, and leaves show the string itself. The renderer and the selection
	 * handler both use this method, so the displayed text and the selected name match.
	 */
	private static String convertNode(Object obj) {
		if (obj instanceof StringTree) {
			return ((StringTree) obj).getLabel();
		} else {
			return obj.toString();
		}
	}
	private static class Renderer extends DefaultTreeCellRenderer {
	    public Component getTreeCellRendererComponent(
                JTree tree,
                Object value,
                boolean sel,
                boolean expanded,
                boolean leaf,
                int row,
                boolean hasFocus) {
			return super.getTreeCellRendererComponent(tree, convertNode(value), sel, expanded, leaf, row, hasFocus);
	    }
	    
	}
	/**
	 * The listener methods keep nothing, so the JTree is never told about changes. The model is
	 * treated as fixed once it is built.
	 */
	private static class StringTreeAdapter implements TreeModel {
		private StringTree root;
		public StringTreeAdapter(StringTree value) {
			root = value;
		}
		public void addTreeModelListener(TreeModelListener l) {
		}
		public Object getChild(Object parent, int index) {
			return ((StringTree) parent).get(index);
		}
		public int getChildCount(Object parent) {
			if (isLeaf(parent)) {
				return 0;
			} else {
				return ((StringTree) parent).length();
			}
		}
		public int getIndexOfChild(Object parent, Object child) {
			// Scans the children with equals and returns -1 for a leaf parent, a null child, or a
			// child that is not found.
			if (isLeaf(parent) || child == null) {
				return -1;
			} else {
				StringTree pt = (StringTree) parent;
				for (int i = 0; i < pt.length(); ++i) {
					if (child.equals(pt.get(i))) {
						return i;
					}
				}
				return -1;
			}
			
		}
		public Object getRoot() {
			return root;
		}
		public boolean isLeaf(Object node) {
			return node instanceof String;
		}
		public void removeTreeModelListener(TreeModelListener l) {
		}
		public void valueForPathChanged(TreePath path, Object newValue) {
		}	
	}
	
	private class MouseHandler extends MouseAdapter {
	   	public void mouseClicked(MouseEvent e) {
	   		// Button 1 is the left button. The leaf was already reported to the panel when the
	   		// selection changed, so the double-click only closes.
	   		if (e.getClickCount() == 2 && e.getButton() == 1) {
	   			close();
	   		}
	   	}
	}
}
