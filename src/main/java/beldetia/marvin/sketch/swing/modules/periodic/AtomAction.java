/*
 * Swing action bound to one atomic number: its name and tooltip both come from
 * PeriodicSystem.getName, and firing it hands the atomic number to the PeriodicSystemPM.
 */
package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.PeriodicSystem;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class AtomAction extends AbstractAction {

    private PeriodicSystemPM pm;
    private int atomNumber;


    public AtomAction(PeriodicSystemPM pm, int atomNumber) {
        this.pm = pm;
        this.atomNumber = atomNumber;
        putValue(NAME, PeriodicSystem.getName(atomNumber));
        putValue(SHORT_DESCRIPTION, PeriodicSystem.getName(atomNumber));
    }

    public void actionPerformed(ActionEvent e) {
        pm.atomActionPerformed(atomNumber);
    }

    public int getAtomNumber() {
        return atomNumber;
    }
}
