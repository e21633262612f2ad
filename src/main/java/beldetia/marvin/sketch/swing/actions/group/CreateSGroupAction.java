/*
 * Creates a group of kind 10 directly from the current selection when the selection document's
 * main molecule graph has content. Otherwise it falls back to the inherited sketch-mode behaviour,
 * which enters a group-selection mode for kind 10.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.GroupSelectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;

import java.awt.event.ActionEvent;

public class CreateSGroupAction extends AbstractSketchModeAction
{
    public CreateSGroupAction()
    {
    }
    
    public CreateSGroupAction(SketchPanel panel)
    {
        super(panel);
    }
    
    public void actionPerformed(ActionEvent evt)
    {
    	if(!getPanel().getEditor().getSelectionDocument().getMainMoleculeGraph().isEmpty())
    	{
    		getPanel().doCreateGroup(10);
    	}
    	else 
    	{
    		super.actionPerformed(evt);
    	}
    }

    protected SketchMode createSketchMode()
    {
        return new GroupSelectSM(getEditor(), 10);
    }
}
