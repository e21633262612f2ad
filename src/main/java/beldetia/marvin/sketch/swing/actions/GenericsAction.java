/*
 * Runs the panel's doGenerics routine. With the no-argument constructor the panel must be set
 * before the action fires.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class GenericsAction extends AbstractSketchAction {

    public GenericsAction() {
    }

    public GenericsAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doGenerics();
    }


}
