/*
 * Opens an editor for the S-group behind the current selection. That selection is either a picked
 * graphic object (a bracket or one of its rectangle points) or, when no object is picked, the
 * whole selection document. getSelection prefers the object over the document, and isEnabledFor
 * dispatches by type to one of two isEnabled overloads. actionPerformed uses the same split to
 * find the group. Bracket objects open their containing group through openEditGroup, while a
 * document goes through the editor's SgroupPO and doEditSgroup.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectanglePoint;

import java.util.HashSet;
import java.util.Set;

import javax.swing.Action;

public class EditSGroupAction extends AbstractSelectionAction
        implements PopupActionProvider
{
    public EditSGroupAction()
    {
    }

    public EditSGroupAction(SketchPanel panel)
    {
        super(panel);
        stateChanged();
    }

    protected void actionPerformed(Object selection)
    {
        if (selection instanceof MRectanglePoint) 
        {
            MRectanglePoint rp = (MRectanglePoint)selection;
            // The enabling check only admits a rectangle point whose parent bracket lies inside a
            // group, so this branch assumes the lookup returns a group.
            Sgroup sgroup = getPanel().getEditor().findContainingSgroup((MBracket)rp.getParentRect());
            getPanel().openEditGroup(sgroup);
            return;
        }
        if (selection instanceof MBracket)
        {
            MBracket bracket = (MBracket)selection;
            Sgroup sgroup = getPanel().getEditor().findContainingSgroup(bracket);
            if (sgroup != null) 
            {
                getPanel().openEditGroup(sgroup);
            }
            return;
        }
        if (selection instanceof MSelectionDocument)
        {
            MSelectionDocument doc = (MSelectionDocument)selection;
            SgroupPO po = getEditor().getSgroupPO(doc.getMainMoleculeGraph());
            if(po != null)
            {
                getPanel().doEditSgroup(po);
            }
        }
    }

    protected Object getSelection()
    {
        if (getSelectedMObject() != null)
        {
            return getSelectedMObject();
        }
        else
        {
            return getSelectionDocument();
        }
    }

    protected boolean isEnabledFor(Object selection)
    {
        if (selection instanceof MObject)
        {
            return isEnabled( (MObject)selection);
        }
        else if (selection instanceof MSelectionDocument)
        {
            return isEnabled( (MSelectionDocument)selection);
        }
        else
        {
            return false;
        }
    }

    private boolean isEnabled(MObject mo)
    {
        if (mo instanceof MRectanglePoint)
        {
            Object parent = ((MRectanglePoint)mo).getParentRect();
            if (parent instanceof MBracket)
            {
                Sgroup sg = getPanel().getEditor().findContainingSgroup((MBracket)parent);
                if (sg != null) {
                    return true;
                }
            }
        }
        else if (mo instanceof MBracket)
        {
            // Any bracket enables the action, even one outside every group; actionPerformed then
            // does nothing for such a bracket because of its null check.
            return true;
        }

        return false;
    }

    private boolean isEnabled(MSelectionDocument doc)
    {
        SgroupPO po = getEditor().getSgroupPO(doc.getMainMoleculeGraph());
        Object sg = (po == null ? null : po.getContainedObject());
        // -1 marks the selection as not editable; it stays -1 when the editor finds no group for
        // the selection's main molecule graph.
        int sgtype = -1;
        
        if(sg != null && sg instanceof Sgroup)
        {
            sgtype = ((Sgroup)sg).getType();
            
            // A data group takes its parent's type, so a data group with no parent stays at -1 and
            // disables the action, while data under a parent group is editable whenever that
            // parent has a type.
            if (sgtype == Sgroup.ST_DATA)
            {
                // for this type editing depends on the parent group's type
                sgtype = ( ((Sgroup)sg).getParentSgroup() == null) ? -1 : ((Sgroup)sg).getParentSgroup().getType();
            }
        }

        return sgtype != -1;
    }

    public Action createLocalInstance(Context context)
    {
        MObject mo = lookupContainedMObject(context);
        
        if (mo != null)
        {
            return createLocalInstance(mo);
        }
        else 
        {
            // With no object in the context, the instance is built for the context's selection
            // document and passed through filterAction.
            return filterAction(createLocalInstance(lookupSelectionDocument(context)));     
        }
    }

    private Set collectAtoms(MoleculeGraph mg)
    {
        Set atoms = new HashSet();
        for (int i=0; i<mg.getAtomCount(); i++)
        {
            atoms.add(mg.getAtom(i));
        }
        return atoms;
    }

}
