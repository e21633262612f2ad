package beldetia.marvin.beans;

import java.io.Serializable;

/**
 * The serialized form of a sketcher: holds an {@link MSketchPane} (with its menu bar) so a
 * whole sketcher state can be written to and read from an object stream.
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
}
