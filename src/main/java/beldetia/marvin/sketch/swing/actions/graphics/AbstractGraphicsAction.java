/*
 * Sketch-mode action whose mode is loaded from the editor by a stored name and bound to this
 * action's panel. It reports itself as selected when the editor's current mode has the same class
 * as its own initialized mode.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.MObjectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;

public class AbstractGraphicsAction extends AbstractSketchModeAction
{
    private String smName;
    
    public AbstractGraphicsAction(String smName)
    {
        this.smName = smName;
    }
    
    public AbstractGraphicsAction(SketchPanel panel, String smName)
    {
        super(panel);
        this.smName = smName;
    }

    protected SketchMode createSketchMode()
    {
        return getEditor().loadSM(smName, getPanel());
    }

    protected MObjectSM getObjectSM()
    {
        return (MObjectSM)getSketchMode();
    }
    
    protected boolean isModeSelected()
    {
        // Compares classes, not instances, so a separately loaded mode of the same class also
        // counts; the null and initialization checks run first so neither side is dereferenced
        // when absent.
        return getEditor().getSketchMode() != null && 
            isModeInitialized() && 
            getSketchMode().getClass() == getEditor().getSketchMode().getClass();
    }
}
