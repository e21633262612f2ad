/*
 * Asks the JVM to run garbage collection when triggered; System.gc is only a request and may not
 * collect at once.
 */
package beldetia.marvin.sketch.swing.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Calls the garbage collecter
 */
public class GCAction extends AbstractAction {

    public void actionPerformed(ActionEvent evt) {
        System.gc();
    }

}
