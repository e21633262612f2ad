/*
 * Keeps the actions and toggle button groups that a subclass registers, and forwards accelerator
 * setup, action listener changes and group cleanup to each of them in registration order.
 */
package beldetia.marvin.swing;

import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComponent;

public class Collaction {

    private ArrayList actionList = new ArrayList();
    private ArrayList groupList = new ArrayList();

    protected void add(MAction action) {
        actionList.add(action);
    }

    protected void add(ToggleButtonActionGroup group) {
        groupList.add(group);
    }

    /**
     * Each action installs its own accelerators on comp.
     */
    public void initAccelerators(JComponent comp) {
        for (int i=0; i<actionList.size(); i++) {
            ((MAction)actionList.get(i)).initAccelerators(comp);
        }
    }
    
    /**
     * Only members already added receive the listener; an action added after this call does not.
     */
    public void addActionListener(ActionListener listener) {
        for (int i=0; i<actionList.size(); i++) {
            ((MAction)actionList.get(i)).addActionListener(listener);
        }
        for (int i=0; i<groupList.size(); i++) {
            ((ToggleButtonActionGroup)groupList.get(i)).addActionListener(listener);
        }
    }
    
    public void removeActionListener(ActionListener listener) {
        for (int i=0; i<actionList.size(); i++) {
            ((MAction)actionList.get(i)).removeActionListener(listener);
        }
        for (int i=0; i<groupList.size(); i++) {
            ((ToggleButtonActionGroup)groupList.get(i)).removeActionListener(listener);
        }
    }
    
    /**
     * Touches only the groups; plain actions get no cleanup step here.
     */
    public void cleanupActionGroups() {
        for (int i=0; i<groupList.size(); i++) {
            ((ToggleButtonActionGroup)groupList.get(i)).cleanup();
        }
    }
}
