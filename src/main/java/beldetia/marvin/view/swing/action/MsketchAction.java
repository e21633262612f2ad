/*
 * Action that opens a sketcher on the selected cell's document. It loads the sketcher module by
 * name, then passes it the parent panel, the cell index and the document through callbacks before
 * showing it.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Opens the molecule of the selected cell in a sketcher window; the edited
 * molecule comes back through ViewPanel.callback("setSketchMol", ...)
 * (resource key "editStructure").
 */
public class MsketchAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final ViewPanel viewPanel;

    public MsketchAction(ResourceBundle res, ViewPanel viewPanel) {
        super("editStructure", res.getString("editStructure"));
        this.viewPanel = viewPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        int i = viewPanel.getSelectedCellIndex();
        // If nothing is selected (index below zero) or the cell has no document, there is nothing
        // to edit, so the action returns without a message.
        MDocument doc = i >= 0 ? viewPanel.getDocument(i) : null;
        if (doc == null) {
            return;
        }
        CallbackIface sketch;
        try {
            sketch = (CallbackIface) MarvinModule.load("sketch.swing.SketchInView", viewPanel);
        } catch (Throwable t) {
            sketch = null;
        }
        if (sketch == null) {
            viewPanel.getErrorDisplay().error("The sketcher is not available.", null);
            return;
        }
        sketch.callback("setParentPanel", viewPanel);
        sketch.callback("setIndex", Integer.valueOf(i));
        sketch.callback("setDocument", doc.cloneDocument());
        // show is sent last, after the parent, index and document are set.
        sketch.callback("show", null);
    }
}
