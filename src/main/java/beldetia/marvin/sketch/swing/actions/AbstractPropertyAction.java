package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;

/**
 * This abstract action class can be used for actions that need to be notified
 * about the property changes on the <a
 * href="SketchPanel.html">SketchPanel</a> instance they are attached to. When a
 * property changes, the overriding class can ask the panel for the new
 * value of the observed property and update the enabled/visible state of the
 * action instance accordingly.
 *
 */
public abstract class AbstractPropertyAction extends AbstractSketchAction {
    
    /**
     * The property names.
     */
    private final String[] propertyNames;

    /**
     * Creates an <tt>AbstractPropertyAction</tt> instance observing the
     * given property.
     *
     * @param propertyName the property name to observe.
     */
    public AbstractPropertyAction(String propertyName) {
        this(new String[] {propertyName});
    }

    /**
     * Creates an <tt>AbstractPropertyAction</tt> instance observing the
     * given properties.
     *
     * @param propertyNames the array of property names to observe.
     */
    public AbstractPropertyAction(String[] propertyNames) {
        // The array is cloned so later changes to the caller's array cannot alter which properties
        // are observed.
        this.propertyNames = propertyNames.clone();
    }

    /**
     * Creates an <tt>AbstractPropertyAction</tt> instance observing the
     * given property.
     *
     * @param panel the <tt>SketchPanel</tt> instance associated with this
     * action.
     * @param propertyName the property name to observe.
     */
    public AbstractPropertyAction(SketchPanel panel, String propertyName) {
        this(panel, new String[] {propertyName});
    }

    /**
     * Creates an <tt>AbstractPropertyAction</tt> instance observing the
     * given properties.
     *
     * @param panel the <tt>SketchPanel</tt> instance associated with this
     * action.
     * @param propertyNames the array of the property names to observe.
     */
    public AbstractPropertyAction(SketchPanel panel, String[] propertyNames) {
        super(panel);
        this.propertyNames = propertyNames.clone();

        // Only this constructor registers a listener; the panel-less constructors wait for
        // setSketchPanel, because there is no panel to attach to yet.
        init();
    }

    /**
     * Utility method that attaches this action to the <tt>SketchPanel</tt>
     * instance using a <a
     * href="WeakPropertyChangeListener.html">WeakPropertyChangeListener</a> to
     * prevent memory leaks.
     */
    private void init() {
        // The weak listener lets the action be collected while the panel is still alive. Each call
        // adds a new handler, and any earlier one stays registered.
        getPanel().addPropertyChangeListener(new PropertyHandler(this,
                getPanel()));
    }

    /**
     * This method is get called when any of the observed properties changes.
     * Implementations of this method may calculate the visible/enabled status
     * of the action based on the corresponding properties of the
     * <tt>SketchPanel</tt> instance associated with the action.
     */
    protected abstract void propertyChanged();

    /** {@inheritDoc} */
    @Override
    public void setSketchPanel(SketchPanel panel) {
        super.setSketchPanel(panel);

        // Attaches to the new panel, then refreshes the state at once so the action is correct
        // before any event arrives.
        init();
        propertyChanged();
    }

    /**
     * Calls {@link #propertyChanged} if the invoked property is an observed
     * property.
     */
    public final void propertyChange(PropertyChangeEvent event) {
        // A null property name is treated as "possibly everything changed", so the action always
        // re-evaluates its state.
        if (event.getPropertyName() == null
                || isObservedProperty(event.getPropertyName())) {
            propertyChanged();
        }
    }

    /**
     * Returns {@code true} if the given property is an observed property.
     * 
     * @param propertyName the property name to search.
     * 
     * @return {@code true} if the given property is an observed property.
     */
    private boolean isObservedProperty(final String propertyName) {
        // This is a linear scan; the lists are short, and duplicate names are harmless.
        for (int i = 0; i < propertyNames.length; i++) {
            if (propertyName.equals(propertyNames[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Utility class for creating a <a
     * href="WeakPropertyChangeListener.html">WeakPropertyChangeListener</a>
     * to referrer to the parent <tt>AbstractPropertyAction</tt>.
     */
    private static class PropertyHandler extends WeakPropertyChangeListener {
        
        /**
         * Creates a {@code PropertyHanlder} instance.
         * 
         * @param referer    the referrer object.
         * @param panel      the sketch panel.
         */
        @SuppressWarnings("unchecked")
        public PropertyHandler(final AbstractPropertyAction referer,
                               final SketchPanel panel) {
            // Only a weak reference to the action is held, so the panel does not keep the action
            // alive.
            super(referer, panel);
        }

        /** {@inheritDoc} */
        @Override
        protected void propertyChanged(final Object referer,
                                       final Object source,
                                       final PropertyChangeEvent event) {
            ((AbstractPropertyAction)referer).propertyChange(event);
        }
    }
}
