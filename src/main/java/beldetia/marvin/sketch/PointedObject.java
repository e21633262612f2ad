package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.Molecule;

import java.awt.Graphics2D;

/**
 * The object under the mouse pointer in the editor: an atom, a bond, an atom pair, an S-group or
 * a graphical object.
 */
public abstract class PointedObject {

    /** The atom, bond, S-group or graphical object pointed at. */
    public abstract Object getContainedObject();

    /**
     * The point where a new object is inserted when this object is pointed, or null when the
     * pointer position is to be used.
     */
    public MPoint getContainedObjectMPointerPos() {
        return null;
    }

    /**
     * Paints the highlight of the pointed object.
     * @param g the graphics
     * @param sm the current sketch mode
     * @param join the join of the floating piece, or null
     * @param piece the floating piece, or null
     * @param editor the editor
     * @return the join to paint afterwards (the given one by default)
     */
    public MolJoin highlightMe(Graphics2D g, SketchMode sm, MolJoin join, Molecule piece, MolEditor editor) {
        // Modes that need no extra painting rely on this default passing the caller's join through
        // unchanged.
        return join;
    }

    /** Highlight radius in molecule units: half of the editor's atom size, at least 0.2. */
    static double hiliteRadius(MolEditor editor) {
        // The 0.2 floor keeps small atoms visibly highlighted: an atom size of 0.3 gives 0.2
        // rather than 0.15, while 1.0 gives 0.5.
        return Math.max(0.2, editor.getAtomSize() / 2);
    }
}
