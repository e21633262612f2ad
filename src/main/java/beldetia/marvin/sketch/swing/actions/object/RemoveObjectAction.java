/*
 * Removes the selected sketch object from the canvas, and is enabled only while an MObject is
 * selected. A popup instance for an internally selectable object acts on its container object from
 * the editor instead, so the whole container is removed.
 */
package beldetia.marvin.sketch.swing.actions.object;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MObject;

import javax.swing.Action;

/**
 * Action class for removing an MObject.
 */
public class RemoveObjectAction extends AbstractSelectionAction implements PopupActionProvider {

	public RemoveObjectAction() {
	}
	
    public RemoveObjectAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    @Override
    protected void actionPerformed(Object selection) {
        getCanvas().removeObject((MObject) selection);
    }

    @Override
    protected Object getSelection() {
        return getSelectedMObject();
    }

    @Override
    protected boolean isEnabledFor(Object selection) {
        return selection instanceof MObject;
    }
	
	public Action createLocalInstance(Context context) {
        MObject mobject = context.lookup(MObject.class);
        if (mobject != null && mobject.isInternalSelectable()) {
        	mobject = getEditor().getContainerMObject(mobject);
        }
        // Returns null when the context holds no object or the editor yields no container, so no
        // popup entry is offered.
        return (mobject != null) ? createLocalInstance(mobject) : null;
    }
	
}
