/*
 * Creates the attach-data dialog for a sketch panel, parented to the panel's window; each
 * showDialog call builds a new dialog and opens it.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

public class AttachDataDialogFactoryImpl implements DialogFactory {
	SketchPanel panel;

	public void setSketchPanel(SketchPanel panel) {
		this.panel = panel;
	}

	public Object createDialog() {
		return createDialog(SwingUtilities.getWindowAncestor(panel), panel);
	}

	public void showDialog() {
		((AbstractDialog)createDialog()).open();
	}
	
	/**
	 * A Frame or Dialog ancestor becomes the owner, while null or any other kind of Window falls
	 * back to a null Dialog owner.
	 */
	public static AbstractDialog createDialog(Window window, SketchPanel panel) {
		AttachDataDialogImpl d;
		if (window instanceof Frame) {
			d = new AttachDataDialogImpl((Frame)window, panel);
		} else
		if (window instanceof Dialog) {
			d = new AttachDataDialogImpl((Dialog)window, panel);
		} else {
			d = new AttachDataDialogImpl((Dialog) null, panel);
		}
		return d;
	}

}
