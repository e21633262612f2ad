/*
 * Expands a contracted S-group, or every expandable group when no specific group is chosen. With a
 * null selection the action is enabled when the editor reports an expandable group (passing
 * false); otherwise only a non-expanded Expandable qualifies. actionPerformed wraps a non-null
 * group in an SgroupPO and passes null through for the expand-all case.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;

import javax.swing.Action;

public class ExpandSGroupAction extends AbstractSelectionAction
        implements PopupActionProvider
{
    public ExpandSGroupAction()
    {
    }
    
    public ExpandSGroupAction(SketchPanel panel)
    {
        super(panel);
        stateChanged();
    }

    protected void actionPerformed(Object selection)
    {
        SgroupPO po = null;
        if (selection != null)
        {
            po = new SgroupPO((Sgroup)selection);
        }
        getPanel().doExpandSgroup(po);
    }

    protected Object getSelection()
    {
        return getSelectedSGroup();
    }

    protected boolean isEnabledFor(Object selection)
    {
        if (selection == null)
        {
            return getEditor().hasContractableOrExpandableSgroup(false);
        }
        
        return (selection instanceof Expandable) &&
            ! ((Expandable)selection).isExpanded();
    }

    public Action createLocalInstance(Context context)
    {
        Sgroup sgroup = lookupSGroup(context);
        MSelectionDocument doc = lookupSelectionDocument(context);

        Action action = null;
        if (sgroup != null) 
        {
            action = createLocalInstance(sgroup);
        }
        else if (doc.isEmpty())
        {
            action = this; // Expand all
        }
        return filterAction(action);
    }
}
