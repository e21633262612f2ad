/*
 * Asks the panel to regenerate the bonds of its structure through doRegenBonds.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.event.ActionEvent;

public class RegenerateBondsAction extends AbstractSketchAction {
    public RegenerateBondsAction(SketchPanel panel) {
        super(panel);
    }

    public RegenerateBondsAction() {
    }

    public void actionPerformed(ActionEvent e) {
        // Takes no selection or event data; the panel works on its own structure.
        getPanel().doRegenBonds();
    }
}
