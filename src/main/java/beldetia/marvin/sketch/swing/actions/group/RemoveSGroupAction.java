/*
 * Removes the selected S-group by handing it to the panel wrapped in an SgroupPO. Only an Sgroup
 * selection enables the action, which excludes null and so guards the cast in actionPerformed.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.Sgroup;

import javax.swing.Action;

public class RemoveSGroupAction extends AbstractSelectionAction
        implements PopupActionProvider
{
    public RemoveSGroupAction()
    {
    }
    
    public RemoveSGroupAction(SketchPanel panel)
    {
        super(panel);
        stateChanged();
    }

    protected void actionPerformed(Object selection)
    {
        getPanel().doRemoveSgroup(new SgroupPO((Sgroup)selection));
    }

    protected Object getSelection()
    {
        return getSelectedSGroup();
    }

    protected boolean isEnabledFor(Object selection)
    {
        return (selection instanceof Sgroup);
    }

    public Action createLocalInstance(Context context)
    {
        Sgroup sgroup = lookupSGroup(context);
        if (sgroup != null)
        {
            Action action = createLocalInstance(sgroup);
            // The local instance is checked for being enabled here rather than through
            // filterAction, so a disabled instance is never offered in the popup.
            if (action.isEnabled())
            {
                return action;
            }
        }
        return null;
    }
}
