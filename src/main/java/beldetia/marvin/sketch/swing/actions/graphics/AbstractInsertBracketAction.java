/*
 * Narrows the inherited selection test for bracket-inserting graphics modes. The mode only counts
 * as selected when the action's mode and the editor's current mode hold brackets of the same type.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.MObjectSM;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.graphics.MBracket;

public class AbstractInsertBracketAction extends AbstractGraphicsAction 
{
    public AbstractInsertBracketAction(String smName) 
    {
        super(smName);
    }
       
    public AbstractInsertBracketAction(SketchPanel panel, String smName) 
    {
        super(panel, smName);
    }

    protected boolean isModeSelected()
    {
        if (! super.isModeSelected())
        {
            return false;
        }
        
        // check for bracket type
        MObjectSM objectSM = getObjectSM();
        MObjectSM currentSM = (MObjectSM)getEditor().getSketchMode();
        // Guards the cast of the editor's current object; if it is not a bracket, the two types
        // cannot be compared and the mode is not selected.
        if (! (currentSM.getMObject() instanceof MBracket))
        {
            return false;
        }
        
        MBracket bracket1 = (MBracket)objectSM.getMObject();
        MBracket bracket2 = (MBracket)currentSM.getMObject();
        return bracket1.getType() == bracket2.getType();
    }
}
