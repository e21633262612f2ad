/*
 * Builds the abbreviated-group dialog for a sketch panel and gives it the window that holds the
 * panel as owner; showDialog creates a new dialog on every call and opens it.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

public class AbbrevGroupsDialogFactoryImpl implements DialogFactory {
	SketchPanel panel;

	public void setSketchPanel(SketchPanel panel) {
		this.panel = panel;
	}

	public void showDialog() {
		((AbstractDialog)createDialog()).open();
	}
	
	public Object createDialog() {
		return createDialog(SwingUtilities.getWindowAncestor(panel), panel);
	}

	/**
	 * A Frame or Dialog owner goes to the matching constructor. A null window, which
	 * getWindowAncestor returns for a panel not yet in a window, or any other Window type gives a
	 * dialog with no owner.
	 */
	public static AbstractDialog createDialog(Window window, SketchPanel panel) {
		AbbrevGroupsDialogImpl d;
		if (window instanceof Frame) {
			d = new AbbrevGroupsDialogImpl((Frame)window, panel);
		} else
		if (window instanceof Dialog) {
			d = new AbbrevGroupsDialogImpl((Dialog)window, panel);
		} else {
			d = new AbbrevGroupsDialogImpl((Dialog) null, panel);
		}
		return d;
	}


}
