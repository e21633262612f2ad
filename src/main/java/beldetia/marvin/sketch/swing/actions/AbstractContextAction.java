package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.lang.ref.WeakReference;

/**
 * Base class of the actions whose state (enabled, selected) depends on the editing context of
 * the panel: the selection, the pointed object, the sketch mode. The panel's change events are
 * passed to {@link #stateChanged(SketchChangeEvent)}; events of type 0 mean that the context
 * changed and the state has to be computed again.
 */
public abstract class AbstractContextAction extends AbstractSketchAction {

    /** The panel this action listens to, null when detached. */
    private transient SketchPanel listenedPanel;

    /** The listener registered on {@link #listenedPanel}. */
    private transient SketchPanel.SketchChangeListener listener;

    /**
     * Creates an action that is not yet associated to any panel.
     */
    public AbstractContextAction() {
        // No listener is registered until setSketchPanel gives a panel.
        super();
    }

    /**
     * Creates an action working on the given panel and listening to its change events.
     *
     * @param panel the sketch panel
     */
    public AbstractContextAction(SketchPanel panel) {
        super(panel);
        // Registers right away; subclass constructors compute their state after this returns.
        attach();
    }

    /** {@inheritDoc} */
    @Override
    public void setSketchPanel(SketchPanel panel) {
        super.setSketchPanel(panel);
        attach();
        // An action created by class name gets its panel here, so its state is computed now.
        stateChanged();
    }

    /**
     * Computes the state of the action again for the current context of the panel, as if a
     * change event of type 0 had arrived. Does nothing without a panel.
     */
    protected void stateChanged() {
        if (getPanel() != null) {
            stateChanged(new SketchChangeEvent(getPanel(), SketchChangeEvent.CONTEXT_CHANGED));
        }
    }

    /**
     * Called on each change event of the panel. The default does nothing; subclasses set their
     * enabled/selected state here.
     *
     * @param event the change event
     */
    public void stateChanged(SketchChangeEvent event) {
    }

    /**
     * Moves the change listener to the current panel. The panel holds the action only weakly,
     * so an action dropped by the GUI does not stay alive with the panel.
     */
    private void attach() {
        SketchPanel panel = getPanel();
        // The same panel, or null twice, is a no-op, so repeated setSketchPanel calls never
        // register a second listener.
        if (panel == listenedPanel) {
            return;
        }
        if (listenedPanel != null && listener != null) {
            listenedPanel.removeSketchChangeListener(listener);
        }
        listenedPanel = panel;
        // Cleared before the new panel is checked, so moving to a null panel leaves no listener
        // behind.
        listener = null;
        if (panel != null) {
            // The handler holds the action weakly and the panel strongly. The panel therefore
            // never keeps the action alive, and the handler can still unregister itself.
            listener = new ChangeHandler(this, panel);
            panel.addSketchChangeListener(listener);
        }
    }

    /**
     * Forwards the change events of a panel to an action held by a weak reference; unregisters
     * itself once the action is gone.
     */
    private static class ChangeHandler implements SketchPanel.SketchChangeListener {

        private final WeakReference<AbstractContextAction> ref;
        private final SketchPanel panel;

        ChangeHandler(AbstractContextAction action, SketchPanel panel) {
            this.ref = new WeakReference<AbstractContextAction>(action);
            this.panel = panel;
        }

        public void stateChanged(SketchChangeEvent event) {
            AbstractContextAction action = ref.get();
            // Once the action has been collected, the next event removes the handler instead of
            // forwarding it.
            if (action == null) {
                panel.removeSketchChangeListener(this);
            } else if (action.getPanel() == panel) {
                action.stateChanged(event);
            }
        }
    }
}
