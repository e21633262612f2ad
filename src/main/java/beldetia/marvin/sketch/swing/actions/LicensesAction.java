/*
 * Opens the license manager dialog for the attached panel. If no panel is attached, nothing
 * happens.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.license.LicenseManagerGUI;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

import javax.swing.JDialog;

public class LicensesAction extends AbstractSketchAction {

    public LicensesAction() {
    }

    public LicensesAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        if (getPanel() != null) {
            JDialog lmg = LicenseManagerGUI.createDialog(getPanel());
            lmg.setVisible(true);
            // Runs only after setVisible returns and uses the same dialog instance.
            LicenseManagerGUI.doLicenseCheck(lmg);
        }
    }

}
