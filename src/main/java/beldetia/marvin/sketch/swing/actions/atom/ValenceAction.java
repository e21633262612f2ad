/*
 * Radio-style action that shows and sets the valence property of one atom, with one instance per
 * valence choice. setAtom supplies the atom and refreshes the enabled and selected state. Acting
 * writes this instance's valence, or one typed into a dialog, and then runs the atom's valence
 * check.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class ValenceAction extends AbstractStateAction {
    private static final ResourceBundle bundle = BundleUtil.getBundle(ValenceAction.class.getName(), ValenceAction.class);
    private SketchPanel panel;
    private MolAtom atom;
    private int valence;

    public ValenceAction(SketchPanel panel, int valence) {
        this.panel = panel;
        this.valence = valence;
        setRadio(true);
        init();
        // At construction no atom has been given yet, so this first refresh runs with atom null;
        // setAtom must be called before the action can act.
        update();
    }

    private void init() {
        // Integer.MAX_VALUE marks the entry that asks for a number, -1 the entry labelled from the
        // bundle's "noneLabel"; any other value is shown as its own label, e.g. 4 becomes "4".
        if (this.valence == Integer.MAX_VALUE) {
            putValue("Name", "Valence...");
        } else if (this.valence == -1) {
            putValue("Name", bundle.getString("noneLabel"));
        } else {
            putValue("Name", "" + this.valence);
        }
    }

    private void update() {
        setEnabled(AbstractSketchAction.isNormalAtom(this.atom));
        // Selected only when enabled, an atom is set and its valence property equals this
        // instance's value.
        setSelected(isEnabled() && this.atom != null && this.atom.getValenceProp() == this.valence);
    }

    void setAtom(MolAtom atom) {
        this.atom = atom;
        update();
    }

    public void actionPerformed(ActionEvent evt) {
        int newValence = this.valence;
        if (this.valence == Integer.MAX_VALUE) {
            Integer value = MenuUtil.showIntegerInputDialog(this.panel, bundle.getString("message"), bundle.getString("title"));
            // A null result means the dialog gave no number, so the atom is left unchanged.
            if (value == null) {
                return;
            }
            newValence = value;
        }
        // Writes and rechecks only on a real change, so choosing the atom's current valence does
        // nothing.
        if (this.atom.getValenceProp() != newValence) {
            this.atom.setValenceProp(newValence);
            this.atom.valenceCheck();
        }
    }
}
