package beldetia.marvin.beans;

import java.io.Serializable;

/**
 * The serialized form of a sketcher: holds an {@link MSketchPane} so a whole sketcher state
 * can be written to and read from an object stream. The menu bar is left out of the stream
 * (its items may act on the enclosing window); the read pane makes its own again.
 */
public class MSketch implements Serializable {
    private static final long serialVersionUID = 1L;

    private final MSketchPane sketchPane;

    public MSketch(MSketchPane sketchPane) {
        this.sketchPane = sketchPane;
    }

    public MSketchPane getMSketchPane() {
        return sketchPane;
    }

    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        javax.swing.JMenuBar mb = sketchPane.getJMenuBar();
        // The bar is detached so defaultWriteObject does not take it into the stream. The finally
        // block puts it back even when writing throws, so the live pane keeps its menus.
        sketchPane.setJMenuBar(null);
        try {
            out.defaultWriteObject();
        } finally {
            sketchPane.setJMenuBar(mb);
        }
    }
}
