/*
 * Action that forwards any action event straight to the panel's name-insertion command, ignoring
 * the event itself; it has no enabling logic of its own.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.event.ActionEvent;

public class InsertNameAction extends AbstractSketchAction
{
    public InsertNameAction()
    {
    }
    
    public InsertNameAction(SketchPanel panel)
    {
        super(panel);
    }
    
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        getPanel().doInsertName();        
    }
}
