/*
 * Builds the print, save, structure-editing and animation actions for one ViewPanel and passes
 * each one to the inherited add method. Every action gets the same view panel and the class-wide
 * resource bundle. The fields keep references to the same objects that were passed to add, so each
 * getter returns the instance that was registered. Only the structure-editing action's enabled
 * state is set here, and it depends on the panel's editable value.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.view.swing.action.DragToSpinAction;
import beldetia.marvin.view.swing.action.MsketchAction;
import beldetia.marvin.view.swing.action.PrintAllAction;
import beldetia.marvin.view.swing.action.PrintCellAction;
import beldetia.marvin.view.swing.action.PrintVisibleAction;
import beldetia.marvin.view.swing.action.QuantSpinAction;
import beldetia.marvin.view.swing.action.RewindAction;
import beldetia.marvin.view.swing.action.SaveAllAction;
import beldetia.marvin.view.swing.action.SaveSelectedAction;
import beldetia.marvin.view.swing.action.StartrotAction;

import java.util.ResourceBundle;

/**
 * This class creates view specific actions such as print all, visible, cell or saving.
 */
public class ViewActions extends BasicActions {

    /**
     * Loaded once when the class is initialised, using this class's fully qualified name as the
     * bundle name, and shared by every instance and every action it creates.
     */
    static final ResourceBundle RESOURCES 
            = getResourceBundle(ViewActions.class.getName());
   
    private MAction printAllAction;
    private MAction printVisibleAction;
    private MAction printCellAction;
    private MAction saveAllAction;
    private MAction saveSelectedAction;
    private MAction editStructureAction;
    private MAction animPlayAction;
    private MAction animRewindAction;
    private MAction animQuantSpinAction;
    private ToggleButtonAction dragToSpinAction;
    
    
    /**
     * The viewpanel is handed to each action's constructor, so it must be usable by then; the
     * getEditable call below also requires it to be non-null.
     */
    public ViewActions(ViewPanel viewpanel) {
        super();
        add(printAllAction = new PrintAllAction(RESOURCES, viewpanel));
        add(printVisibleAction = new PrintVisibleAction(RESOURCES, viewpanel));
        add(printCellAction = new PrintCellAction(RESOURCES, viewpanel));
        add(saveAllAction = new SaveAllAction(RESOURCES, viewpanel));
        add(saveSelectedAction = new SaveSelectedAction(RESOURCES, viewpanel));
        add(editStructureAction = new MsketchAction(RESOURCES, viewpanel));

        add(animPlayAction = new StartrotAction(RESOURCES, viewpanel));
        add(animRewindAction = new RewindAction(RESOURCES, viewpanel));
        
        add(animQuantSpinAction = new QuantSpinAction(RESOURCES, viewpanel));
        add(dragToSpinAction = new DragToSpinAction(RESOURCES, viewpanel));
        
        // This runs after the action is constructed, so it overrides whatever enabled state the
        // action set for itself; for example, an editable value of 0 or -1 disables it, and 1
        // enables it.
        editStructureAction.setEnabled(viewpanel.getEditable() > 0);
    }
    
    public MAction getPrintAll() {
        return printAllAction;
    }

    public MAction getPrintVisible() {
        return printVisibleAction;
    }

    public MAction getPrintCell() {
        return printCellAction;
    }

    public MAction getSaveAll() {
        return saveAllAction;
    }

    public MAction getSaveSelected() {
        return saveSelectedAction;
    }

    public MAction getEditStructure() {
    	return editStructureAction;
    }
    
    public MAction getAnimPlay() {
        return animPlayAction;
    }

    public MAction getAnimRewind() {
        return animRewindAction;
    }

    public MAction getAnimQuantSpin() {
        return animQuantSpinAction;
    }

    /**
     * Drag-to-spin is the only action typed as ToggleButtonAction rather than MAction, so callers
     * get the toggle-specific type without casting.
     */
    public ToggleButtonAction getDragToSpin() {
        return dragToSpinAction;
    }
    
 
}
