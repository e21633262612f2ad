package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.JComponent;

/**
 * A configurer that leaves the component unchanged.
 */
public class ComponentConfigurer implements Configurer {

    /**
     * Does nothing.
     *
     * @param component the component representing the action
     * @param p the face of the action
     * @param context the context that is used to render the component
     */
    public void configure(JComponent component, ActionProperties p, ConfigurationContext context) {

    }
}
