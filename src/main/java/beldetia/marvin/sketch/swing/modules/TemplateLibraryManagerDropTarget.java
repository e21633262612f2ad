/*
 * Accepts molecules dragged onto the template library manager dialog and adds them to the user's
 * own templates through the template handler. The constructor registers this adapter as the
 * dialog's drop target. While dragging, dragOver and dropActionChanged share one location check.
 * On drop, the transferable is read through the clipboard handler, and the drop counts as complete
 * only when a molecule comes back.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.struc.Molecule;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

public class TemplateLibraryManagerDropTarget extends DropTargetAdapter
{
    private DropTarget target;
    private TemplateLibraryManagerDialogImpl libraryManager;
    private TemplateHandler templateHandler;
    
    public TemplateLibraryManagerDropTarget(TemplateLibraryManagerDialogImpl mgr, TemplateHandler handler)
    {
    	libraryManager = mgr;
    	templateHandler = handler;
    	// Creating the DropTarget with the dialog and this listener attaches the listener to that
    	// component, so no separate registration call is needed.
    	target = new DropTarget(mgr,this);
    }
    
    public void drop(DropTargetDropEvent e) {
        
        // A drop offering only other actions, such as link, is rejected here; drop does not repeat
        // the visibility or location check.
        if (templateHandler == null || (e.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE ) == 0) {
            e.rejectDrop();
        } else {
	        e.acceptDrop(e.getDropAction());
	        Molecule mol = (Molecule)ClipboardHandler.getObjectFromTransferable(e.getTransferable());
	        // A null result from the clipboard handler ends the drop as failed, and nothing is
	        // added to the templates.
	        if (mol != null) {
	            templateHandler.addToMyTemplates(mol);
	            e.dropComplete(true);
	        } else {
	        	e.dropComplete(false);
	        }
        }
    }
    
    public void dragOver(DropTargetDragEvent e) {
        handleDragEvent(e);
    }
    
    public void dropActionChanged(DropTargetDragEvent e) {
        handleDragEvent(e);
    }
    
    private void handleDragEvent(DropTargetDragEvent e) {
    	if (isValidLocation(e.getLocation())) {
    	    // Both copy and move are accepted, matching the ACTION_COPY_OR_MOVE mask that drop
    	    // tests against.
    	    e.acceptDrag(DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY);
    	} else {
    	    e.rejectDrag();
    	}
    }

    
    
    private boolean isValidLocation(Point p)
    {
    	// The null test comes first, so the dialog's visibility and bounds are only checked when a
    	// handler exists.
    	return templateHandler != null &&
    		   libraryManager.isVisible() &&
    		   libraryManager.contains(p);
    }

}
