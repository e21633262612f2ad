package beldetia.marvin.sketch.swing;

/**
 * An editor of the graphical object (text box) that has the keyboard focus in the sketcher.
 * The key bindings call {@link #update()} after each cursor move or text change, so the
 * editor can show the state (font, style) at the new cursor position.
 */
public interface MObjectEditor {

    /** Shows the state of the focused object at its current cursor position. */
    void update();
}
