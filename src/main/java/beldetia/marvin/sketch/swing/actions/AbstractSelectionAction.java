package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Abstract action class that can be used for actions that can be performed on
 * the selected objects.
 *
 */
public abstract class AbstractSelectionAction extends AbstractContextAction {

	public AbstractSelectionAction() {
	}
	
	/**
	 * The listener is registered only when a panel is given; the no-arg constructor relies on
	 * setSketchPanel to attach later.
	 */
	public AbstractSelectionAction(SketchPanel panel) {
		super(panel);
		initListener();
	}

    private void initListener() {
		// The weak handler avoids the panel pinning this action. Every call registers another
		// handler, and earlier ones are not removed.
		getPanel().addPropertyChangeListener(new PropertyHandler(this, getPanel()));
	}

    @Override
	public void setSketchPanel(SketchPanel panel) {
		super.setSketchPanel(panel);
		// Re-registers after the panel changes; without this, selection changes on the new panel
		// would not be seen.
		initListener();
	}

	/**
	 * Returns the currently selected context object. Derived classes must
	 * specify which kind of singular context object they work with (e.g.
	 * bond, atom, etc.)
	 *
	 * @return the currently selected <tt>MObject</tt> or <tt>null</tt> if
	 * no object is selected.
	 */
	protected abstract Object getSelection();

	/**
	 * Performs the associated action.
	 *
	 * @param object the object acting as context for this action.
	 */
	protected abstract void actionPerformed(Object object);
	
	/**
	 * Determines whether this action should be enabled for the given selection.
	 *
	 * @param selection the currently selected object
	 *
	 * @return <tt>boolean</tt> flag indicating whether the action should be
	 * enabled.
	 */
	protected abstract boolean isEnabledFor(Object selection);

    /**
     * Updates the enabled state for the current selection on events of type 0.
     *
     * @param e the sketch change event.
     */
	public void stateChanged(SketchChangeEvent e) {
		// Only events of type 0 re-evaluate the enabled state; other event types leave it
		// unchanged.
		if (e.getType() == SketchChangeEvent.CONTEXT_CHANGED) {
			setEnabled(isEnabledFor(getSelection()));
		}
	}

	/**
	 * Called when the action is invoked. Delegates to
	 * {@link #actionPerformed(Object)} with the current selection.
	 *
	 * @param e the ActionEvent that this Action is responding to.
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		// The selection is read at invocation time, not when the menu was built;
		// createLocalInstance binds it earlier instead.
		actionPerformed(getSelection());
	}

    /**
     * Creates an action bound to the given selection.
     *
     * @param selection the selected object.
     * @return the bound action.
     */
    protected Action createLocalInstance(final Object selection) {
        // The returned action keeps the given selection, so it acts on that object even if the
        // selection later changes.
        return new Delegate(this, selection);
    }

    /**
     * Inner delegator class used to bind the struc associated with the selected
     * context object and the delegated action class.
     */
    private static class Delegate extends AbstractAction {
        
        /** The selected object. */
        private Object selection;
        
        /** The delegate action. */
        private AbstractSelectionAction delegate;

        /**
         * Initializes a newly created <tt>Delegate</tt> binding the selected
         * object and the given action together.
         *
         * @param delegate the delegate <code>AbstractSelectionAction</code>.
         * @param selection the selected object.
         */
        private Delegate(final AbstractSelectionAction delegate,
                         final Object selection) {
            this.selection = selection;
            this.delegate = delegate;
           
            // The enabled state is computed once, at construction, and is not refreshed
            // afterwards.
            setEnabled(
                    this.delegate.isEnabledFor(selection));
        }

        /** {@inheritDoc} */
        @Override
        public void actionPerformed(final ActionEvent e) {
            delegate.actionPerformed(selection);
        }
    }

    /**
     * Utility class for creating a <a
     * href="WeakPropertyChangeListener.html">WeakPropertyChangeListener</a>
     * to referrer to the parent <tt>AbstractSelectionAction</tt>.
     */
    private static class PropertyHandler extends WeakPropertyChangeListener {
        
        /**
         * Creates a {@code PropertyHanlder} instance.
         * 
         * @param referer    the referrer object.
         * @param panel      the sketch panel.
         */
        @SuppressWarnings("unchecked")
        public PropertyHandler(final AbstractSelectionAction referer,
                               final SketchPanel panel) {
            super(referer, panel);
        }

        /** {@inheritDoc} */
        @Override
        protected void propertyChanged(final Object referer,
                                       final Object source,
                                       final PropertyChangeEvent event) {
            // Only "selectionChanged" triggers a refresh, unlike the base property handler, which
            // also reacts to null names.
            if ("selectionChanged".equals(event.getPropertyName())) {
                ((AbstractSelectionAction)referer).stateChanged();
            }
        }
    }
}
