/*
 * Makes the template library manager and the template properties dialog, each owned by the window
 * that holds the sketch panel or the invoking component. The owner decides which dialog
 * constructor is used: a Frame, a Dialog, or null when the window is neither. The panel from
 * setSketchPanel is passed to every dialog made.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateDialogFactory;
import beldetia.marvin.sketch.swing.templates.TemplateAction;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Creates the template library manager and the template properties dialog, owned by
 * the window of the component they are asked from.
 */
public class TemplateDialogFactoryImpl implements TemplateDialogFactory {

    private SketchPanel panel;

    public void setSketchPanel(SketchPanel panel) {
	this.panel = panel;
    }

    public Object createTemplateLibraryDialog() {
	Window w = SwingUtilities.getWindowAncestor(panel);
	if (w instanceof Frame) {
	    return new TemplateLibraryManagerDialogImpl((Frame) w, panel);
	}
	// When the window is not a Frame, the cast still picks the Dialog constructor, so a window
	// that is neither (or none) gives a null owner.
	return new TemplateLibraryManagerDialogImpl(w instanceof Dialog ? (Dialog) w : null, panel);
    }

    public void showTemplatePropertiesDialog(Component invoker, TemplateAction action) {
	// The invoking component's window is preferred, so a dialog opened from a popup is owned by
	// the window holding the popup's invoker; without an invoker the panel's window is used.
	Window w = SwingUtilities.getWindowAncestor(invoker != null ? invoker : panel);
	TemplatePropertiesDialogImpl d;
	if (w instanceof Frame) {
	    d = new TemplatePropertiesDialogImpl((Frame) w, panel, action);
	} else {
	    d = new TemplatePropertiesDialogImpl(w instanceof Dialog ? (Dialog) w : null, panel, action);
	}
	d.open();
    }
}
