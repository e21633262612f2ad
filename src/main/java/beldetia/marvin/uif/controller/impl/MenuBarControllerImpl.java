/*
 * Top-level controller that shows an item group as a menu bar: each item gets a menu controller
 * from createMenuController, and each controller fills itself into the bar made by the menu
 * factory.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.support.ItemController;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;

import javax.swing.JComponent;
import javax.swing.JMenuBar;

class MenuBarControllerImpl extends AbstractTopLevelController<JMenuBar> {

    public MenuBarControllerImpl(final ItemGroup menu, final BindingManager table,
                                 final ItemControllerFactory factory) {
        super(menu, factory, table);
        // Pushes the initial icon and mnemonic context to the binding manager; no bar exists yet,
        // so nothing is repainted.
        updateBindings();
    }

    @Override
    public JMenuBar getComponent() {
        return (JMenuBar) getContainer();
    }

    @Override
    protected JComponent createContainer() {
        // Runs on the first getComponent call, so the menu factory must be set by then;
        // ControllerBuilder sets it right after construction.
        return getMenuFactory().createMenuBar();
    }

    @Override
    protected void fillContainer(final ItemController controller) {
        ((MenuItemController) controller).fill(getComponent());
    }

    @Override
    protected ItemController createController(final Item m) {
        return createMenuController(m);
    }
}
