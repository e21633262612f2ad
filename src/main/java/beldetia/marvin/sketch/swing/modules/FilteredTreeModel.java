package beldetia.marvin.sketch.swing.modules;

import java.util.HashMap;
import java.util.Map;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A {@link TreeModel} based filtered implementation.
 *
 * The filter limits the visible children. A node is visible if the filter
 * includes it or one of its descendants.
 *
 * @see #setFilter(Filter)
 * @see Filter
 */

final class FilteredTreeModel implements TreeModel {
    private Filter filter;
    private TreeModel delegate;
    private DefaultMutableTreeNode rootNode;
    private Map modelToFilteredMap;
    private EventListenerList listenerList;

    /**
     * Constructs a <tt>FilteredTreeModel</tt> based upon the delegate model.
     * @param delegate the delegate model this implementation is based upon.
     */
    public FilteredTreeModel(TreeModel delegate) {
        this.delegate = delegate;
        listenerList = new EventListenerList();
    }

    /**
     * Sets the delegate of the <tt>FilteredTreeModel</tt>.
     * A {@link TreeModelListener#treeStructureChanged}
     * called upon all {@link TreeModelListener}s to indicate that
     * filtered representation of the <tt>FilteredTreeModel</tt> is changed.
     *
     * @param delegate the new delegate model.
     */
    public void setDelegate(TreeModel delegate) {
        if( delegate == null ) {
            throw new NullPointerException();
        }

        this.delegate = delegate;
        filter();
        fireTreeStructureChanged();
    }

    private void fireTreeStructureChanged() {
        // With the whole tree filtered out, listeners get a null path.
        if( getRoot() == null ) {
            fireTreeStructureChanged(null);
        } else {
            fireTreeStructureChanged(new TreePath(getRoot()));
        }
    }

    /**
     * Changes the actual {@link Filter} used to filter the node.
     *
     * If the filter is changed, a
     * {@link TreeModelListener#treeStructureChanged}
     * called upon all {@link TreeModelListener}s to indicate that
     * filtered representation of the <tt>FilteredTreeModel</tt> is changed.
     *
     * @param filter the new filter object. If the filter is null
     *        the <tt>FilteredTreeModel</tt> behaves like the delegate.
     */
    public void setFilter(Filter filter) {
        // Setting an equal filter does nothing and fires no event, so listeners are not told about
        // a rebuild that changes nothing.
        if( this.filter == filter || this.filter != null &&
                this.filter.equals(filter) ) {
            return;
        }

        this.filter = filter;
        filter();
        fireTreeStructureChanged();
    }

    /**
     * Rebuilds the filtered copy. Without a filter or root, the map and root node are cleared, and
     * the accessors then pass through to the delegate.
     */
    private void filter() {
        if( filter == null || this.delegate.getRoot() == null  ) {
            rootNode = null;
            if( modelToFilteredMap != null ) {
                modelToFilteredMap.clear();
            }
            modelToFilteredMap = null;
            return;
        }

        modelToFilteredMap = new HashMap();

        visit(new TreePath(delegate.getRoot()));

        // The root is in the map only if something matched, so with no match this is null and
        // getRoot returns null.
        rootNode = nodeForObject(delegate.getRoot());
    }

    /**
     * Visits every delegate node, so the cost grows with the size of the whole tree and not just
     * the matches.
     */
    private void visit(TreePath path) {
        Object o = path.getLastPathComponent();
        if( filter.include(o) ) {
            // keep the whole path to this node
            ensurePathExists(path);
        }

        for( int i = 0; i < delegate.getChildCount(o); i++ ) {
            visit(path.pathByAddingChild(
               delegate.getChild(o, i)));
        }
    }

    /**
     * Creates nodes from the root downward, reusing any already in the map, so a node that several
     * matches share appears only once. The map keys on the delegate's own objects, so equal
     * objects are merged into one node.
     */
    private DefaultMutableTreeNode ensurePathExists(TreePath path) {
        Object o = path.getLastPathComponent();
        DefaultMutableTreeNode node;
        if( !hasNode(o) ) {
            node = createNode(o);
            if( path.getParentPath() != null ) {
                ensurePathExists(path.getParentPath()).add(node);
            }
        } else {
            node = nodeForObject(o);
        }
        return node;
    }

    private boolean hasNode(Object o) {
        return modelToFilteredMap.containsKey(o);
    }

    private DefaultMutableTreeNode createNode(Object o) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(o);
        modelToFilteredMap.put(o, node);
        return node;
    }

    private DefaultMutableTreeNode nodeForObject(Object o) {
        return (DefaultMutableTreeNode )modelToFilteredMap.get(o);
    }

    /**
     * With a filter set, o must be a node kept by the filter; otherwise nodeForObject returns null
     * and the call fails.
     */
    public Object getChild(Object o, int i) {
        if( filter != null ) {
            return ((DefaultMutableTreeNode )nodeForObject(o).
                getChildAt(i)).getUserObject();
        }

        return delegate.getChild(o, i);
    }

    public int getChildCount(Object o) {
        if( filter != null ) {
            return nodeForObject(o).getChildCount();
        }

        return delegate.getChildCount(o);
    }

    public int getIndexOfChild(Object o, Object o1) {
        if( filter != null ) {
            DefaultMutableTreeNode node = nodeForObject(o);
            DefaultMutableTreeNode node1 = nodeForObject(o1);

            // Either object may be absent from the filtered tree; -1 follows the TreeModel
            // convention for "not a child".
            if( node == null || node1 == null ) {
                return -1;
            }

            return node.getIndex(node1);
        }

        return delegate.getIndexOfChild(o, o1);
    }

    public Object getRoot() {
        if( filter != null ) {
            return rootNode != null ? rootNode.getUserObject() : null;
        }

        return delegate.getRoot();
    }

    /**
     * Leaf status comes from the delegate, so a parent whose children are all filtered out still
     * counts as a non-leaf.
     */
    public boolean isLeaf(Object o) {
        return delegate.isLeaf(o);
    }

    public void valueForPathChanged(TreePath treePath, Object o) {
    }

    /**
     * Adds listener.
     */
    public void addTreeModelListener(TreeModelListener listener) {
        listenerList.add(TreeModelListener.class, listener);
    }

    /**
     * Removes listener.
     */
    public void removeTreeModelListener(TreeModelListener listener) {
        listenerList.remove(TreeModelListener.class, listener);
    }

    private void fireTreeStructureChanged(TreePath path) {
        Object[] listeners = listenerList.getListenerList();
        TreeModelEvent e = null;
        // Listeners are stored as pairs of class and instance and are called from last to first;
        // one event object is shared by all of them.
        for( int i = listeners.length-2; i >= 0; i -= 2 ) {
            if( listeners[i] == TreeModelListener.class ) {
                if( e == null ) {
                    e = new TreeModelEvent(this, path);
                }
                ((TreeModelListener )listeners[i+1]).
                    treeStructureChanged(e);
            }
        }
    }

    /**
     * A <tt>Filter</tt> decides if the object is visible in the tree model or
     * not.
     */
    public static interface Filter {
        /**
         * Returns true if the object visible, a false value otherwise.
         */
        public boolean include(Object o);
    }
}
