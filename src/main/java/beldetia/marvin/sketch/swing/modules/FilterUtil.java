/*
 * Narrows a JTree to the nodes whose text starts, ignoring case, with what is typed in a text
 * component. The constructor keeps the tree's original model at the bottom of a FilterList and
 * installs a FilteredTreeModel on the tree that forwards to whichever model is on top of that
 * list. Each insert or removal in the document runs updateFilter. That call brings the list in
 * line with the current text, repoints the displayed model, expands the rows and restores or picks
 * a selection. bind stores the instance as a client property of the tree, so that release can
 * later find it, detach the listener and put the original model back.
 */
package beldetia.marvin.sketch.swing.modules;

import java.util.LinkedList;

import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Filters a tree by the text of a text component.
 */
class FilterUtil implements DocumentListener {
    private JTextComponent component;
    private JTree tree;

    /**
     * Created without a filter, so it passes every call to its current delegate; setDelegate is
     * only used to swap that delegate and make the tree reload.
     */
    private FilteredTreeModel filteredModel;
    private FilterList filterList;

    public FilterUtil(JTextComponent component, JTree tree) {
        this.component = component;
        this.tree = tree;

        filterList = new FilterList(tree.getModel());
        filteredModel = new FilteredTreeModel(tree.getModel());

        component.getDocument().addDocumentListener(this);
        tree.setModel(filteredModel);
    }

    public static FilteredTreeModel.Filter createTextFilter(String str) {
        return new TextFilter(str);
    }

    public static void bind(JTree tree, JTextComponent component) {
        FilterUtil util = new FilterUtil(component, tree);
        // The constructor has already registered this listener and installed the model, so
        // setting the model here repeats that step.
        tree.setModel(util.filteredModel);
        tree.putClientProperty(FilterUtil.class, util);
    }

    /**
     * Does nothing for a tree that was never bound. Otherwise the original model, the first entry
     * of the list, goes back on the tree.
     */
    public static void release(JTree tree) {
        FilterUtil util =
                (FilterUtil )tree.getClientProperty(FilterUtil.class);
        if( util == null ) {
            return;
        }

        tree.putClientProperty(FilterUtil.class, null);
        util.component.getDocument().removeDocumentListener(util);
        tree.setModel(util.filterList.getDefaultModel());
    }

    private void updateFilter() {
        // Captured before the model is swapped, so it can be restored if the same path still
        // exists in the new model.
        TreePath path = tree.getSelectionPath();

        filterList.setFilter(component.getText());
        filteredModel.setDelegate(filterList.getModel());

        if( component.getText().length() != 0 ) {
            expandTree();
        }

        // With empty text the tree is unfiltered, so a lost selection is left empty instead of
        // jumping to a leaf.
        if( path == null || !isPathExists(path) ) {
            if( component.getText().length() > 0 ) {
                path = firstNode(tree.getModel());
            }
        }

        if( path != null ) {
            if( isPathExists(path) ) {
                tree.setSelectionPath(path);
                tree.scrollPathToVisible(path);
            }
        }
    }

    private void expandTree() {
        // getRowCount grows as rows open, so the loop also reaches newly revealed rows and expands
        // the whole tree.
        for( int i = 0; i < tree.getRowCount(); i++ ) {
            tree.expandRow(i);
        }
    }

    /**
     * Checks each parent/child step through the displayed model's getIndexOfChild; a path whose
     * first element is not the current root fails at once.
     */
    private boolean isPathExists(TreePath path) {
        if( !path.getPathComponent(0).equals(filteredModel.getRoot()) ) {
            return false;
        }
        for( int i = 1; i < path.getPathCount(); i++ ) {
            int idx = filteredModel.getIndexOfChild(path.getPathComponent(i-1),
                path.getPathComponent(i));
            if( idx == -1 ) {
                return false;
            }
        }
        return true;
    }

    private static TreePath firstNode(TreeModel model) {
        if( model.getRoot() == null ) {
            return null;
        }

        // Depth-first pre-order search: children are pushed to the front in reverse, so the first
        // child comes out next. For root→{A→{A1}, B} it visits root, A, A1 and returns A1, the
        // first leaf.
        LinkedList nodes = new LinkedList();
        nodes.add(new TreePath(model.getRoot()));
        while( !nodes.isEmpty() ) {
            TreePath path = (TreePath )nodes.removeFirst();
            if( model.isLeaf(path.getLastPathComponent()) ) {
                return path;
            }
            for( int i = model.getChildCount(path.getLastPathComponent()) - 1;
                    i >= 0; i-- ) {
                nodes.addFirst(path.pathByAddingChild(
                        model.getChild(path.getLastPathComponent(), i)));
            }
        }
        return null;
    }

    public void changedUpdate(DocumentEvent e) {
        // nincs rá szükség
    }

    public void insertUpdate(DocumentEvent e) {
        updateFilter();
    }

    public void removeUpdate(DocumentEvent e) {
        updateFilter();
    }

    private static class TextFilter implements FilteredTreeModel.Filter {
        private String text;

        public TextFilter(String text) {
            if( text == null ) {
                throw new NullPointerException();
            }

            this.text = text;
        }

        public boolean include(Object o) {
            return startsWithIgnoreCase(o);
        }

        /**
         * Compares the first text.length() characters from the end backwards. For "Benzene" and
         * "be", i runs 1 then 0 and both match; a node string shorter than the text never matches.
         */
        private boolean startsWithIgnoreCase(Object o) {
            String str = o.toString();
            if( str.length() < text.length() ) {
                return false;
            }

            int i = text.length();
            while( --i >= 0 ) {
                if( Character.toLowerCase(str.charAt(i)) !=
                        Character.toLowerCase(text.charAt(i)) ) {
                    return false;
                }
            }
            return true;
        }

        public int hashCode() {
            return text.hashCode();
        }

        public boolean equals(Object o) {
            if( !(o instanceof TextFilter) ) {
                return false;
            }
            TextFilter other = (TextFilter )o;
            return text.equals(other.text);
        }
    }

    /**
     * Stack of models: the original one, then one filtered model per prefix of the text, each
     * filtering the one below it. For "ab" the stack is [default, "a", "ab"], and lastFilter
     * equals the longest prefix.
     */
    private static class FilterList {
        private LinkedList models;
        private String lastFilter;

        private FilterList(TreeModel defaultModel) {
            lastFilter = "";
            models = new LinkedList();
            models.add(defaultModel);
        }

        private void setFilter(String text) {
            // Pops prefixes until the new text extends the old one. From "abc" to "abd" it pops to
            // "ab", then pushes "abd". Any text starts with "", so popping stops before lastFilter
            // is empty.
            while( !text.startsWith(lastFilter) ) {
                removeLastFilter();
            }
            for( int i = lastFilter.length(); i < text.length(); i++ ) {
                addFilter(text.substring(0, i+1));
            }
        }

        private TreeModel getDefaultModel() {
            return (TreeModel )models.getFirst();
        }

        private TreeModel getModel() {
            return (TreeModel )models.getLast();
        }

        private void removeLastFilter() {
            lastFilter =  lastFilter.substring(0, lastFilter.length()-1);
            models.removeLast();
        }

        private void addFilter(String text) {
            lastFilter = text;

            FilteredTreeModel model = new FilteredTreeModel(
                (TreeModel )models.getLast());
            model.setFilter(new TextFilter(text));
            models.add(model);
        }
    }
}
