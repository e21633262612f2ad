/*
 * Builds the controllers that put one action into menus, popups, menu bars and toolbars. An
 * ActionItemController creates its button on the first fill, choosing item or button type from the
 * menu flag and from whether the action has a Selected value. It binds the button through the
 * BindingManager and attaches a StateHandler to both the action and the button. The handler copies
 * selection both ways and hides the button when the action's Visible value is FALSE. Dispose
 * undoes all of this, so a later fill builds a fresh component.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.action.ExtendedAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.impl.binding.Binding;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.controller.support.ToolBarItemController;
import beldetia.marvin.uif.model.DisplayProperties;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Creates the controllers of single action items: menu items (check box / radio button items
 * for actions with a "Selected" state) and toolbar buttons (toggle buttons for those).
 * The components are created when first filled into a container and bound to the action
 * through the {@link BindingManager}; a selectable component and its action keep the same
 * selection; an action whose "Visible" value is FALSE hides its components.
 */
public class ItemFactory {

    private final BindingManager manager;
    private MenuFactory menuFactory;
    private ButtonFactory buttonFactory;

    public ItemFactory(BindingManager manager, MenuFactory menuFactory, ButtonFactory buttonFactory) {
        this.manager = manager;
        this.menuFactory = menuFactory;
        this.buttonFactory = buttonFactory;
    }

    /**
     * Only components created afterwards use the new factory; a button already built keeps its
     * type.
     */
    public void setButtonFactory(ButtonFactory f) {
        buttonFactory = f;
    }

    public void setMenuFactory(MenuFactory f) {
        menuFactory = f;
    }

    public MenuItemController createController(Action action, DisplayProperties p) {
        // A provider action still gets an ordinary controller inside the dynamic one, used for the
        // entry that stands for the action itself.
        if (DynamicItemController.handles(action)) {
            return new DynamicItemController(action, new ActionItemController(action, p, true));
        }
        return new ActionItemController(action, p, true);
    }

    public ToolBarItemController createToolBarController(Action action, DisplayProperties p) {
        return new ActionItemController(action, p, false);
    }

    /**
     * Any non-null Selected value, FALSE included, makes the action a toggle.
     */
    private static boolean isSelectable(Action a) {
        return a.getValue(ExtendedAction.SELECTED) != null;
    }

    private class ActionItemController implements MenuItemController, ToolBarItemController {

        private final Action action;
        private final DisplayProperties properties;
        private final boolean menu;
        private AbstractButton component;
        private Binding binding;
        private StateHandler stateHandler;

        ActionItemController(Action action, DisplayProperties p, boolean menu) {
            this.action = action;
            this.properties = p;
            this.menu = menu;
        }

        /**
         * Created once and reused; the selectable check is made only here, so an action that gains
         * a Selected value later keeps its plain button until dispose and a new fill.
         */
        private AbstractButton getComponent() {
            if (component == null) {
                if (menu) {
                    if (isSelectable(action)) {
                        component = AbstractExtendedAction.isRadio(action)
                                ? (AbstractButton)menuFactory.createRadioButtonMenuItem()
                                : menuFactory.createCheckBoxMenuItem();
                    } else {
                        component = menuFactory.createMenuItem();
                    }
                    binding = manager.bindMenuItem(component, action, properties);
                } else {
                    component = isSelectable(action) ? (AbstractButton)buttonFactory.createToggleButton()
                                                     : buttonFactory.createButton();
                    binding = manager.bindToolBarButton(component, action, properties);
                }
                stateHandler = new StateHandler();
                action.addPropertyChangeListener(stateHandler);
                component.addItemListener(stateHandler);
                // Brings the new component to the action's current selection and visibility before
                // it is shown, since no event has fired yet.
                stateHandler.update();
            }
            return component;
        }

        public void fill(JMenu parent) {
            parent.add(getComponent());
        }

        public void fill(JMenuBar parent) {
            parent.add(getComponent());
        }

        public void fill(JPopupMenu parent) {
            parent.add(getComponent());
        }

        public void fill(JToolBar parent) {
            parent.add(getComponent());
        }

        public boolean isDynamic() {
            return false;
        }

        public void updateUI() {
            if (component != null) {
                SwingUtilities.updateComponentTreeUI(component);
            }
        }

        public void dispose() {
            if (component != null) {
                action.removePropertyChangeListener(stateHandler);
                component.removeItemListener(stateHandler);
                // Nulling the component lets the next fill build and bind a new one; the
                // StateHandler stays referenced but is no longer registered.
                manager.release(binding);
                component = null;
                binding = null;
            }
        }

        private class StateHandler implements PropertyChangeListener, ItemListener {

            void update() {
                if (component == null) {
                    return;
                }
                // The check against the current state stops the echo: setting the button fires
                // itemStateChanged, which finds the action already equal and writes nothing back.
                if (isSelectable(action)) {
                    boolean sel = AbstractExtendedAction.isSelected(action);
                    if (component.isSelected() != sel) {
                        component.setSelected(sel);
                    }
                }
                // Only an explicit FALSE hides; a missing or any other value shows the component.
                component.setVisible(!Boolean.FALSE.equals(action.getValue(ExtendedAction.VISIBLE)));
            }

            public void propertyChange(PropertyChangeEvent e) {
                String name = e.getPropertyName();
                // A null property name is taken, as usual for property change events, to mean any
                // property may have changed.
                if (name == null || ExtendedAction.SELECTED.equals(name) || ExtendedAction.VISIBLE.equals(name)) {
                    update();
                }
            }

            public void itemStateChanged(ItemEvent e) {
                // Writes a Boolean back only when it differs, so a change that came from the
                // action does not fire the action's listeners again.
                if (component != null && isSelectable(action)) {
                    Boolean sel = Boolean.valueOf(component.isSelected());
                    if (!sel.equals(action.getValue(ExtendedAction.SELECTED))) {
                        action.putValue(ExtendedAction.SELECTED, sel);
                    }
                }
            }
        }
    }
}
