package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.swing.templates.TemplateAction;

import java.awt.Component;

/**
 * Creates the template dialogs of the sketcher: the template library manager and the
 * properties dialog of a template. The implementation is loaded by name (module
 * "sketch.swing.TemplateDialogFactoryImpl") and gets the panel before use.
 */
public interface TemplateDialogFactory {

    /** The panel the dialogs work on. */
    void setSketchPanel(SketchPanel panel);

    /** Creates the template library manager dialog (not yet open). */
    Object createTemplateLibraryDialog();

    /**
     * Opens the properties dialog of the template of an action.
     *
     * @param component the component (toolbar button, label) the dialog is shown over
     * @param action    the template action
     */
    void showTemplatePropertiesDialog(Component component, TemplateAction action);
}
