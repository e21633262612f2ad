/*
 * Opens formatting dialogs. From a menu it calls the panel's general doFormat. In a popup it looks
 * for an element under the context and wraps it in a Delegate, which opens the object properties
 * dialog for an MObject or the molecule format dialog for anything else.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class FormatAction extends AbstractSketchAction implements PopupActionProvider {

    public FormatAction() {
    }

    public FormatAction(SketchPanel panel) {
        super(panel);
    }


    public void actionPerformed(ActionEvent e) {
        getPanel().doFormat();
    }

    public Action createLocalInstance(Context context){
        // Atoms are looked up first, then bonds, then other objects, so an atom in the context
        // wins over a bond or object.
        Object element = context.lookup(MolAtom.class);
        if (element == null) {
            element = context.lookup(MolBond.class);
        }
        if (element == null) {
            element = context.lookup(MObject.class);
        }
        if (element != null) {
            return new Delegate(getPanel(), element);
        }
        // When the context holds none of these, the popup falls back to this general format
        // action.
        return this;
    }

    /**
     * Remembers the panel and target given at creation, so each popup gets its own action bound to
     * one element.
     */
    private static class Delegate extends AbstractAction {
        private Object target;
        private SketchPanel panel;

        public Delegate(SketchPanel panel, Object target) {
            this.target = target;
            this.panel = panel;
        }

        public void actionPerformed(ActionEvent e) {
            if (target instanceof MObject) {
                panel.getCanvas().showObjectPropertiesDialog((MObject) target);
            } else {
                panel.showFormatMoleculeDialog(target);
            }
        }
    }

}
