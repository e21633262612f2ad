package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.support.DefaultActionProperties;
import beldetia.marvin.uif.action.support.PropertiesUtil;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.util.listener.ActionPropertyChangeListener;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * Defines the API and the base implementation for actions represented
 * by an AbstractButton
 */
class ButtonBinding implements Binding {
    /**
     * Connects an AbstractButton to an Action, its face and optional display properties, and
     * reconfigures the button when any of them changes.
     */
    private AbstractButton button;
    private Configurer configurer;
    private Action action;
    private DisplayProperties displayProperties;
    private ActionProperties face;
    private PropertyChangeListener actionPropertyChangeHandler;
    private PropertyChangeListener displayPropertyHandler;
    private ConfigurationContext context;
    private FaceHandler faceHandler;

    /**
     * Creates a new ButtonBinding instance.
     * @param b used to represent the action
     * @param a the action defining the behaviour
     * @param p the face of the action
     * @param cfg the display properties overriding the face, may be null
     * @param ep the configurer defining the implementation details of the
     * specific component.
     */
    public ButtonBinding(AbstractButton b, Action a, ActionProperties p, DisplayProperties cfg, Configurer ep) {
        this(b, a, p, cfg, ep, null);
    }

    public ButtonBinding(AbstractButton b, Action a, ActionProperties p, DisplayProperties cfg, Configurer ep, ConfigurationContext context) {
        this.button = b;
        this.action = a;
        this.configurer = ep;
        this.context = context;
        this.face = p;
        this.displayProperties = cfg;
        init();
    }

    /**
     * Enablement and the action command are set before listeners attach; reconfigureButton does
     * nothing until a context is present.
     */
    private void init() {
        updateEnablement();
        setActionCommand();
        initListeners();
        registerListeners();
        reconfigureButton();
    }

    /**
     * Display properties override the face: icon, display name and help ID, applied after the name
     * pattern.
     */
    private ActionProperties createProperties() {
        DefaultActionProperties ret = new DefaultActionProperties(this.face);
        // A pattern that fails to decode, from a missing key or an unclosed brace, leaves the
        // face's name unchanged.
        if (ret.getNamePattern() != null && decodeString(ret.getNamePattern()) != null) {
            PropertiesUtil.configure(ret, decodeString(ret.getNamePattern()));
        }
        if (this.displayProperties != null) {
            if (this.displayProperties.getIcon() != null) {
                ret.setSmallIcon(this.displayProperties.getIcon());
            }
            if (this.displayProperties.getDisplayName() != null) {
                PropertiesUtil.configure(ret, this.displayProperties.getDisplayName());
            }
            if (this.displayProperties.getHelpID() != null) {
                ret.setHelpID(this.displayProperties.getHelpID());
            }
        }
        return ret;
    }

    /**
     * Replaces the ${key} references with the values of the action;
     * a backslash before the reference escapes it.
     */
    private String decodeString(String s) {
        if (s == null || s.indexOf("${") == -1) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int ind = s.indexOf("${");
        int act = 0;
        while (ind != -1) {
            // An escaped reference keeps "${" literally. For example "a\${b}" yields "a${b}", and
            // the closing brace is copied as plain text.
            if (ind > 0 && s.charAt(ind - 1) == '\\') {
                sb.append(s.substring(act, ind - 1));
                sb.append("${");
                act = ind + 2;
            } else {
                // The search starts after "${", so a "}" that comes before the reference is not
                // taken as its close.
                int cind = s.indexOf("}", ind + 2);
                if (cind == -1) {
                    System.out.println("Closing brace not found in "+s);
                    return null;
                }
                sb.append(s.substring(act, ind));
                String key = s.substring(ind + 2, cind);
                Object val = action.getValue(key);
                // Any unresolved key voids the whole string, not just that reference.
                if (val == null) {
                    return null;
                } else {
                    sb.append(val.toString());
                }
                act = cind + 1;
            }
            ind = s.indexOf("${", act);
        }
        sb.append(s.substring(act));
        return sb.toString();
    }

    private String getActionCommand() {
        return (String) this.action.getValue(Action.ACTION_COMMAND_KEY);
    }

    private boolean isEnabeld() {
        return this.action.isEnabled();
    }

    private void initListeners() {
        this.actionPropertyChangeHandler = new ActionHandler(this, this.action);
        this.faceHandler = new FaceHandler(this, face);
        if (this.displayProperties != null) {
            this.displayPropertyHandler = new DisplayPropertiesHandler(this, displayProperties);
        }
    }

    private void registerListeners() {
        this.action.addPropertyChangeListener(this.actionPropertyChangeHandler);
        this.face.addPropertyChangeListener(this.faceHandler);
        if (this.displayProperties != null) {
            this.displayProperties.addPropertyChangeListener(this.displayPropertyHandler);
        }
        // The action itself is the button's ActionListener, so clicks call actionPerformed
        // directly.
        this.button.addActionListener(this.action);
    }

    private void removeListeners() {
        this.action.removePropertyChangeListener(this.actionPropertyChangeHandler);
        this.face.removePropertyChangeListener(this.faceHandler);
        if (this.displayProperties != null) {
            this.displayProperties.removePropertyChangeListener(this.displayPropertyHandler);
        }
        this.button.removeActionListener(this.action);
    }

    protected final boolean isDisposed() {
        return this.button == null;
    }

    protected final AbstractButton getButton() {
        return this.button;
    }

    protected final Action getAction() {
        return this.action;
    }


    /**
     * A null context is rejected; the button is refreshed only when the new context differs by
     * value.
     */
    public final void setContext(ConfigurationContext context) {
        if (context == null) {
            throw new NullPointerException("Context cannot be null");
        }
        ConfigurationContext old = this.context;
        this.context = context;
        if (!context.equals(old)) {
            reconfigureButton();
            updateEnablement();
        }
    }

    /**
     * The object must be disposed of when becomes invisible,
     * since the object itself can be a listener of several
     * models; note that the inner objects (listeners) are only
     * the member of their specific type of listener lists,
     * so listener lists of different type won't block the
     * garbage collector.
     */
    public void release() {
        // After release every field is null, so later calls throw; isDisposed tests the button
        // field.
        removeListeners();
        this.displayProperties = null;
        this.displayPropertyHandler = null;
        this.face = null;
        this.faceHandler = null;
        this.action = null;
        this.actionPropertyChangeHandler = null;
        this.button = null;
    }

    /**
     * Reconfigures the actual button state.
     */
    protected void reconfigureButton() {
        if (this.context != null) {
            this.configurer.configure(this.button, createProperties(), this.context);
        }
    }

    /**
     * Called when the action looped by this button fires property changes.
     *
     * @param e the property change event of the action
     */
    protected void actionPropertyChanged(PropertyChangeEvent e) {
        if ("enabled".equals(e.getPropertyName())) {
            updateEnablement();
        } else if (Action.ACTION_COMMAND_KEY.equals(e.getPropertyName())) {
            setActionCommand();
        } else {
            reconfigureButton();
        }
    }

    /**
     * Called when the button is added to a component.
     */
    protected void addNotify() {
        registerListeners();
        reconfigureButton();
    }

    /**
     * Called when the button is removed from a component.
     */
    protected void removeNotify() {
        removeListeners();
    }

    /**
     * Called when the face properties change.
     */
    protected void faceChanged() {
        reconfigureButton();
    }

    private void setActionCommand() {
        this.button.setActionCommand(getActionCommand());
    }

    private void updateEnablement() {
        // the enabled state of the whole container is handled here too
        this.button.setEnabled(isEnabeld() && (this.context == null || this.context.isEnabled()));
    }

    /**
     * Called when the display properties change.
     * The component must be refreshed.
     *
     * @param e the property change event of the display properties
     */
    private void displayPropertyChanged(PropertyChangeEvent e) {
        reconfigureButton();
    }



    /// Listeners

    /**
     * A property change listener that redirect property changes from the
     *  owned action to the owner calling actionPropertyChanged.
     *  This listener is attached to the contained action and notifies
     *  ButtonBinding when some property of the controlled action changes.
     */
    static class ActionHandler extends ActionPropertyChangeListener {
        private static final long serialVersionUID = 5145742076948669839L;
        public ActionHandler(Object owner, Action action) {
            super(owner, action);
        }

        protected void actionPropertyChanged(Object owner, Action action, PropertyChangeEvent e) {
            // Events that arrive after release are ignored, because the listener may still be
            // registered on the action.
            if (!((ButtonBinding) owner).isDisposed()) {
                ((ButtonBinding)owner).actionPropertyChanged(e);
            }
        }
    }

    /**
     * A property change listener that redirects the property change events
     * to the related button binding calling {@link ButtonBinding#displayPropertyChanged(PropertyChangeEvent)}
     */
    static class DisplayPropertiesHandler extends WeakPropertyChangeListener {
        private static final long serialVersionUID = 376245920711576285L;

        public DisplayPropertiesHandler(Object owner, Object source) {
            super(owner, source);
        }

        protected void propertyChanged(Object owner, Object source, PropertyChangeEvent evt) {
            ((ButtonBinding)owner).displayPropertyChanged(evt);
        }
    }


    static class FaceHandler extends WeakPropertyChangeListener {
        private static final long serialVersionUID = 1L;
        public FaceHandler(ButtonBinding button, ActionProperties p) {
            super(button, p);
        }

        protected void propertyChanged(Object owner, Object source, PropertyChangeEvent evt) {
            ((ButtonBinding)owner).faceChanged();
        }
    }
}
