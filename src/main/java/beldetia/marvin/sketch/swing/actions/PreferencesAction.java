/*
 * Opens the preferences through the panel; with the no-argument constructor the panel must be set
 * first.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class PreferencesAction extends AbstractSketchAction {

    public PreferencesAction() {
    }

    public PreferencesAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doPreferences();
    }


}
