/*
 * Hands off to the panel's doOpenWithChemSpider routine. With the no-argument constructor the
 * panel must be set before use.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class OpenWithChemSpiderAction extends AbstractSketchAction {

    public OpenWithChemSpiderAction(SketchPanel panel) {
        super(panel);
    }

    public OpenWithChemSpiderAction() {
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doOpenWithChemSpider();
    }

}
