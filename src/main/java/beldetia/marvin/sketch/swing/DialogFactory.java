package beldetia.marvin.sketch.swing;

/**
 * Creates a dialog of the sketcher. Implementations are loaded by name (module
 * "sketch.swing.XDialogFactoryImpl") and get the panel before use.
 */
public interface DialogFactory {

    /** The panel the dialog works on. */
    void setSketchPanel(SketchPanel panel);

    /** Creates a new dialog owned by the window of the panel. */
    Object createDialog();

    /** Creates a dialog and opens it. */
    void showDialog();
}
