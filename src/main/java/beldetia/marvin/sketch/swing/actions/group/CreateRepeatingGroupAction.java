/*
 * Creates a group of kind 19 directly from the current selection when the selection document's
 * main molecule graph has content. With an empty graph it falls back to the inherited sketch-mode
 * behaviour, which enters a group-selection mode built for the same kind 19.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.GroupSelectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;

import java.awt.event.ActionEvent;

public class CreateRepeatingGroupAction extends AbstractSketchModeAction
{
    public CreateRepeatingGroupAction()
    {
    }
    
    public CreateRepeatingGroupAction(SketchPanel panel)
    {
        super(panel);
    }

    public void actionPerformed(ActionEvent evt)
    {
        if(!getPanel().getEditor().getSelectionDocument().getMainMoleculeGraph().isEmpty())
        {
        	getPanel().doCreateGroup(19);
        }
        else 
        {
        	super.actionPerformed(evt);
        }
    }
    
    protected SketchMode createSketchMode()
    {
        return new GroupSelectSM(getEditor(), 19);
    }
}
