/*
 * Contracts an expandable S-group, or every contractable group when no specific group is chosen.
 * The selected group drives enabling: null means the all-groups case and is enabled when the
 * editor reports a contractable group (passing true), otherwise only an expanded Expandable
 * qualifies. The popup variant builds a per-group instance for a group found in the context, or
 * reuses this shared action for contract-all when the selection document is empty.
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

public class ContractSGroupAction extends AbstractSelectionAction
        implements PopupActionProvider
{
    public ContractSGroupAction()
    {
    }
    
    public ContractSGroupAction(SketchPanel panel)
    {
        super(panel);
        stateChanged();
    }
    

    protected void actionPerformed(Object selection)
    {
        SgroupPO po = null;
        // A null selection is passed through as a null SgroupPO, which is what the panel receives
        // in the contract-all case.
        if (selection != null)
        {
            po = new SgroupPO((Sgroup)selection);
        }
        getPanel().doContractSgroup(po);
    }

    protected Object getSelection()
    {
        return getSelectedSGroup();    
    }

    protected boolean isEnabledFor(Object selection)
    {
        if (selection == null)    
        {
            return getEditor().hasContractableOrExpandableSgroup(true);    
        }
        
        return (selection instanceof Expandable) &&
            ((Expandable)selection).isExpanded();
    }
    
    public Action createLocalInstance(Context context)
    {
        MSelectionDocument doc = lookupSelectionDocument(context);
        Sgroup sgroup = lookupSGroup(context);
        Action action = null;

        if (sgroup != null) 
        {
            action = createLocalInstance(sgroup);
        }
        else if (doc.isEmpty())
        {
            action = this; // Contract all
        }
        return filterAction(action);
    }
}
