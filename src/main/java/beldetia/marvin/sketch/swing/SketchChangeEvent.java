package beldetia.marvin.sketch.swing;

import java.util.EventObject;

/**
 * Tells the listeners of a {@link SketchPanel} that its editing context changed. The type says
 * what changed: {@link #CONTEXT_CHANGED} (the structure, the selection or the pointed object;
 * the state of every context dependent action has to be computed again) or
 * {@link #SKETCH_MODE_CHANGED} (another drawing mode was chosen).
 */
public class SketchChangeEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    /** The structure, the selection, the pointed object or the document changed. */
    public static final int CONTEXT_CHANGED = 0;
    /** The view changed (zoom, scroll, page). */
    public static final int VIEW_CHANGED = 1;
    /** The sketch mode (the drawing tool) changed. */
    public static final int SKETCH_MODE_CHANGED = 5;

    private final int type;

    /**
     * @param panel the panel the change happened in
     * @param type  the kind of change
     */
    public SketchChangeEvent(SketchPanel panel, int type) {
        // EventObject throws IllegalArgumentException for a null source, so a panel is always
        // required.
        super(panel);
        this.type = type;
    }

    /** The kind of change: {@link #CONTEXT_CHANGED}, {@link #VIEW_CHANGED} or {@link #SKETCH_MODE_CHANGED}. */
    public int getType() {
        // Any int is kept as given; the constructor does not check it against the three constants.
        return type;
    }

    /** The panel the change happened in. */
    public SketchPanel getSketchPanel() {
        // The cast always succeeds, because the constructor accepts only a SketchPanel as the
        // source.
        return (SketchPanel) getSource();
    }
}
