package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.JComponent;

/**
 * Defines the API allowing the component representing the action 
 * reflect a set of states defined by the component descriptor.
 */
interface Configurer {

    /**
     * Reconfigures the state of the component "b" according to
     * "cfg".
     *
     * @param b the component representing the action
     * @param cfg the face of the action
     * @param context the context that is used to render the component
     */
    public void configure(JComponent b, ActionProperties cfg, ConfigurationContext context);
}
