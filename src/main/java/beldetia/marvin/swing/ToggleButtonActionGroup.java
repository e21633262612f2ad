package beldetia.marvin.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.KeyStroke;
import javax.swing.event.EventListenerList;

/**
 * Mutually exclusive toggle actions, one for each value of an option (e.g. the rendering
 * styles). Exactly one action is selected; performing an action selects it and notifies the
 * group's listeners with the value as action command. Shown as radio button menu items.
 */
public class ToggleButtonActionGroup {

    /**
     * Held as passed, not copied; values[i] is the option of actions[i]. The getters return
     * copies.
     */
    private final ToggleButtonAction[] actions;
    private final String[] values;
    private int selectedIndex = -1;
    private final EventListenerList listenerList = new EventListenerList();
    private final List items = new ArrayList();

    /**
     * @param actions the actions, in the order of the values
     * @param values  the option values the actions stand for
     */
    public ToggleButtonActionGroup(ToggleButtonAction[] actions, String[] values) {
        if (actions.length != values.length) {
            throw new IllegalArgumentException("One value is needed for each action");
        }
        this.actions = actions;
        this.values = values;
        for (int i = 0; i < actions.length; i++) {
            final int index = i;
            actions[i].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    select(index, true);
                }
            });
        }
        if (actions.length > 0) {
            // Selected without notification, so exactly one action is on from the start. An empty
            // group keeps -1, and getValue then returns null.
            select(0, false);
        }
    }

    public ToggleButtonAction[] getActions() {
        return actions.clone();
    }

    public String[] getValues() {
        return values.clone();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String getValue() {
        return selectedIndex >= 0 ? values[selectedIndex] : null;
    }

    /** Selects the action of the index (without notifying the listeners). */
    public void setSelectedIndex(int index) {
        if (index < 0 || index >= actions.length) {
            throw new IllegalArgumentException("Invalid index: " + index);
        }
        select(index, false);
    }

    /** Selects the action of the value (without notifying the listeners). */
    public void setValue(String value) {
        for (int i = 0; i < values.length; i++) {
            // The match ignores case and the first match wins. Because equalsIgnoreCase(null) is
            // false, a null value throws.
            if (values[i].equalsIgnoreCase(value)) {
                select(i, false);
                return;
            }
        }
        throw new IllegalArgumentException("Invalid value: " + value);
    }

    /**
     * Every other action is cleared, so only one stays selected even if one was toggled on its
     * own.
     */
    private void select(int index, boolean notify) {
        selectedIndex = index;
        for (int i = 0; i < actions.length; i++) {
            actions[i].setSelected(i == index);
        }
        if (notify) {
            // The event source is the group, and the action command is the selected value.
            ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, values[index]);
            ActionListener[] ls = listenerList.getListeners(ActionListener.class);
            for (int i = 0; i < ls.length; i++) {
                ls[i].actionPerformed(e);
            }
        }
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    /**
     * Adds radio button items for the actions from the given one on to the menu.
     * @param menu  the menu
     * @param first index of the first action to add (0: all)
     * @param flags MAction flags (MAction.AUTORM: the items detach themselves when the menu goes)
     */
    public void addTo(JMenu menu, int first, int flags) {
        // A new ButtonGroup is made per call, so exclusivity holds within one menu. Items in other
        // menus follow through the actions' states.
        ButtonGroup bg = new ButtonGroup();
        // A first index at or past the end gives an empty array and adds nothing.
        ActionRadioButtonMenuItem[] added = new ActionRadioButtonMenuItem[Math.max(0, actions.length - first)];
        for (int i = first; i < actions.length; i++) {
            ActionRadioButtonMenuItem item = new ActionRadioButtonMenuItem(actions[i]);
            item.setSelected(actions[i].isSelected());
            actions[i].setMenuItem(item, flags);
            bg.add(item);
            menu.add(item);
            added[i - first] = item;
            // Items from all addTo calls are collected so that cleanup can detach every one.
            items.add(item);
        }
        if ((flags & MAction.AUTORM) != 0 && added.length > 0) {
            new ToggleButtonActionGroupCleanUp(menu, added, this);
        }
    }

    /** Binds the accelerators of the actions in the component's input map. */
    public void initInputMap(JComponent comp, int condition) {
        InputMap im = comp.getInputMap(condition);
        ActionMap am = comp.getActionMap();
        for (int i = 0; i < actions.length; i++) {
            KeyStroke k = (KeyStroke)actions[i].getValue(Action.ACCELERATOR_KEY);
            if (k != null) {
                // The value is also the action map key, so two actions sharing a value overwrite
                // each other's binding. An existing binding of the keystroke is replaced.
                im.put(k, values[i]);
                am.put(values[i], actions[i]);
            }
        }
    }

    /** Detaches the menu items made by {@link #addTo} from the actions. */
    public void cleanup() {
        for (int i = 0; i < items.size(); i++) {
            ((MActionComponent)items.get(i)).removeFromAction();
        }
        // A second cleanup does nothing until addTo adds items again.
        items.clear();
    }
}
