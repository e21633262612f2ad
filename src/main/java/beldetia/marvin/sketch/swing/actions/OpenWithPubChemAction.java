/*
 * Hands off to the panel's doOpenWithPubChem routine; with the no-argument constructor a panel
 * must be set first.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class OpenWithPubChemAction extends AbstractSketchAction {

    public OpenWithPubChemAction(SketchPanel panel) {
        super(panel);
    }

    public OpenWithPubChemAction() {
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doOpenWithPubChem();
    }

}
