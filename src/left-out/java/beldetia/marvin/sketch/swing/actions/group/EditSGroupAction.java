/*
 * Opens an S-group editor for what is selected in the sketch: a resize point on a bracket, a
 * bracket itself, or a selection document whose main molecule graph maps to an S-group wrapper.
 * getSelection prefers the single selected object over the selection document. isEnabledFor and
 * actionPerformed split on the same cases, so each enabled case reaches either openEditGroup or
 * doEditSgroup on the panel. createLocalInstance builds a popup instance for an object found in
 * the context, or else for the selection document.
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

/**
 * Action class for editing an S-group.
 */
public class EditSGroupAction extends AbstractSelectionAction implements PopupActionProvider {

	public EditSGroupAction() {
	}

	public EditSGroupAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

	@Override
	protected void actionPerformed(Object selection) {
        if (selection instanceof MRectanglePoint) {
        	// The cast relies on the point's parent rectangle being a bracket, which isEnabled
        	// checks for this case.
        	MBracket bracket = (MBracket) ((MRectanglePoint) selection).getParentRect();
        	Sgroup sgroup = getPanel().getEditor().findContainingSgroup(bracket);
        	getPanel().openEditGroup(sgroup);
        } else if (selection instanceof MBracket) {
        	MBracket bracket = (MBracket) selection;
        	Sgroup sgroup = getPanel().getEditor().findContainingSgroup(bracket);
        	// A bracket enables the action even when no S-group contains it, so a null lookup here
        	// just does nothing.
        	if (sgroup != null) {
        		getPanel().openEditGroup(sgroup);
        	}
        } else if (selection instanceof MSelectionDocument) {
        	MSelectionDocument mSelectionDoc = (MSelectionDocument) selection;
        	SgroupPO sgroupPO = getEditor().getSgroupPO(mSelectionDoc.getMainMoleculeGraph());
        	if (sgroupPO != null) {
        		getPanel().doEditSgroup(sgroupPO);
        	}
        }
	}

	@Override
	protected Object getSelection() {
        if (getSelectedMObject() != null)
            return getSelectedMObject();
        return getSelectionDocument();
	}

	@Override
	protected boolean isEnabledFor(Object object) {
		if (object instanceof MObject) {
            return isEnabled((MObject) object);
        } else if (object instanceof MSelectionDocument) {
        	return isEnabled((MSelectionDocument) object);
        }
        return false;
    }

	private boolean isEnabled(MObject object) {
		
		if (object instanceof MRectanglePoint) {
			if (((MRectanglePoint) object).getParentRect() instanceof MBracket) {
				MBracket bracket = (MBracket) ((MRectanglePoint) object).getParentRect();
				Sgroup sgroup = getPanel().getEditor().findContainingSgroup(bracket);
				if (sgroup != null) { // sgroup != null, resize points available
					return true;
				}
			}
		} else if (object instanceof MBracket) {
			return true;
		}
		return false;
	}

	private boolean isEnabled(MSelectionDocument mSelDoc) {
		// The main molecule graph of the selection is mapped to its S-group wrapper. A null
		// wrapper, or one holding something other than an Sgroup, leaves the type at -1 and
		// disables the action.
		SgroupPO sgroupPO = getEditor().getSgroupPO(mSelDoc.getMainMoleculeGraph());
		
		Object obj = sgroupPO == null ? null : sgroupPO.getContainedObject();
		// -1 means no usable type was found. For example, a type 10 group with no parent ends at
		// -1, so the method returns false.
		int sType = -1;
		
    	if (obj != null && obj instanceof Sgroup) {
    		sType = ((Sgroup) obj).getType();
            // for type 10 the parent S-group's type decides
            if (sType == 10) {
                Sgroup parent = (Sgroup) ((Sgroup) obj).getParentSgroup();
                sType = parent == null ? -1 : parent.getType();
            }
    	}
    	if (sType != -1) {
    		return true;
    	}
    	return false;
	}

	public Action createLocalInstance(Context context) {
	    MObject aobj = lookupContainedMObject(context);
	    if (aobj != null) {
	        return createLocalInstance(aobj);
	    }
	    // Only the selection-document path goes through filterAction; an MObject found in the
	    // context gets its instance unfiltered.
	    return filterAction(createLocalInstance(lookupSelectionDocument(context)));
	}
	
    private Set collectAtoms(MoleculeGraph mpo) {
        Set atoms = new HashSet();
        for (int i = 0; i < mpo.getAtomCount(); i++) {
            atoms.add(mpo.getAtom(i));
        }
        return atoms;
    }

}
