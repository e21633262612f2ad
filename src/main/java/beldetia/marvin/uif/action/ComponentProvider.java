package beldetia.marvin.uif.action;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * Actions can provide their own components for toolbars and menubars. The 
 * action just needs to implement {@code ComponentProvider} interface and the 
 * methods responsible for creation and retrieving the custom components.
 */
public interface ComponentProvider extends Action {

    /**
     * Getter for custom menu item.
     */
    public interface MenuItemProvider extends ComponentProvider {

        /**
         * Returns a usually newly created menu item of type JMenu.
         * The passed actions must be used. Changes on the actions must be
         * handled.
         * 
         * @return The menu item or null if default menu item is used.
         */
        public abstract JMenuItem getMenuItem();
    }

    /**
     * Getter for custom toolbar item.
     */
    public interface ToolBarItemProvider extends ComponentProvider {

        /**
         * Returns a usually newly created toolbar item.
         * The properties of the passed action properties must be used to set 
         * the text, tooltip text, enabled state, etc properties of the button. 
         * The L&F L&F manager may change the properties through the PCS pattern.
         * 
         * @return The component which will be placed directly on the toolbar 
         * or null if default toolbar button is used.
         */
        public abstract JComponent getToolBarItem();
    }
}
