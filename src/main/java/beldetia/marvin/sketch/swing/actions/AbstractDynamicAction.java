package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.DynamicMenuProvider;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * An action standing for a sub menu whose items depend on the selected object, e.g. the list of
 * charges or isotopes of the selected atom. The items are made by {@link #createActions(Object)}
 * and refreshed for a new selection by {@link #updateActions(Action[], Object)}.
 */
public abstract class AbstractDynamicAction extends AbstractContextAction implements DynamicMenuProvider {

    /** The items made for the panel's selection, reused while the panel stays the same. */
    private Action[] actions;

    /**
     * Creates an action that is not yet associated to any panel.
     */
    public AbstractDynamicAction() {
        super();
    }

    /**
     * Creates an action for the selection of the given panel.
     *
     * @param panel the sketch panel
     */
    public AbstractDynamicAction(SketchPanel panel) {
        super(panel);
        // Replaces the enabled state the base constructor set from panel presence with the
        // selection check.
        stateChanged();
    }

    /**
     * Returns the object the items act on, or {@code null} if there is nothing to act on.
     *
     * @return the selected object
     */
    protected abstract Object getSelection();

    /**
     * Creates the items for the given selection.
     *
     * @param selection the selected object
     * @return the items
     */
    protected abstract Action[] createActions(Object selection);

    /**
     * Updates items made earlier for a new selection.
     *
     * @param actions the items made earlier
     * @param selection the selected object
     * @return the items to show (the given ones or new ones)
     */
    protected abstract Action[] updateActions(Action[] actions, Object selection);

    /** {@inheritDoc} */
    @Override
    public void setSketchPanel(SketchPanel panel) {
        // Items made for another panel act on that panel, so they are dropped.
        actions = null;
        super.setSketchPanel(panel);
    }

    /**
     * Enabled when there is a selected object, on events of type 0.
     *
     * @param event the sketch change event
     */
    @Override
    public void stateChanged(SketchChangeEvent event) {
        if (event.getType() == SketchChangeEvent.CONTEXT_CHANGED) {
            // A null selection disables the sub menu.
            setEnabled(getSelection() != null);
        }
    }

    /**
     * Returns the items for the current selection of the panel.
     *
     * @return the items, none without a panel
     */
    public synchronized Action[] getMenuItems() {
        // Without a panel, a new empty array is returned each time and the cached items are kept.
        if (getPanel() == null) {
            return new Action[0];
        }
        Object selection = getSelection();
        // The first call creates the items; later calls pass the earlier ones to updateActions so
        // subclasses can reuse them. The method is synchronized so two menu builds never create
        // items twice.
        actions = actions == null ? createActions(selection) : updateActions(actions, selection);
        return actions;
    }

    /**
     * The action itself only stands for the sub menu; its items do the work.
     *
     * @param e the action event
     */
    public void actionPerformed(ActionEvent e) {
    }

    /**
     * Creates a sub menu action bound to the given selection, e.g. for a popup menu opened on
     * an atom: its items act on that object even if the selection changes later.
     *
     * @param selection the selected object
     * @return the bound sub menu action
     */
    protected Action createLocalInstance(Object selection) {
        // Local holds this action and the selection strongly for as long as the bound menu lives.
        return new Local(this, selection);
    }

    /**
     * A sub menu bound to one selected object.
     */
    private static class Local extends AbstractAction implements DynamicMenuProvider {

        private final AbstractDynamicAction parent;
        private final Object selection;
        private Action[] items;

        Local(AbstractDynamicAction parent, Object selection) {
            // Name and icon are copied once; later changes on the parent do not reach this sub
            // menu.
            super((String) parent.getValue(NAME), (Icon) parent.getValue(SMALL_ICON));
            this.parent = parent;
            this.selection = selection;
            // Fixed at creation; a later selection change does not refresh it.
            setEnabled(selection != null);
        }

        public synchronized Action[] getMenuItems() {
            // Each bound sub menu caches its own items, separate from the parent's, so they keep
            // acting on the bound selection.
            items = items == null ? parent.createActions(selection)
                                  : parent.updateActions(items, selection);
            return items;
        }

        public void actionPerformed(ActionEvent e) {
        }
    }
}
