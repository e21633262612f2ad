/*
 * Merges brackets through the panel when the editor says a merge is possible. Enabling is
 * recalculated only on context-change events, so other sketch events leave the enabled state as it
 * was. The popup offers this same shared instance while it is enabled and nothing otherwise,
 * ignoring the given context.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class MergeBracketsAction extends AbstractContextAction
        implements PopupActionProvider
{
    public MergeBracketsAction()
    {
    }
    
    public MergeBracketsAction(SketchPanel panel)
    {
        super(panel);
        stateChanged();
    }

    public void stateChanged(SketchChangeEvent event)
    {
        if (event.getType() == SketchChangeEvent.CONTEXT_CHANGED)
        {
            setEnabled(getEditor().isBracketMergePossible());
        }
    }

    public void actionPerformed(ActionEvent event)
    {
        getPanel().doMergeBrackets();
    }

    public Action createLocalInstance(Context context)
    {
        return isEnabled() ? this : null;
    }
}
