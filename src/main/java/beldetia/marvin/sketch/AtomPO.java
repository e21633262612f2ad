/*
 * Wraps one atom as the editor's pointed object: it is the contained object, its location is the
 * insertion point, and the painter highlights it.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Graphics2D;

/**
 * A pointed atom.
 */
public class AtomPO extends PointedObject {
    private final MolAtom atom;

    public AtomPO(MolAtom atom) {
        this.atom = atom;
    }

    public MolAtom getAtom() {
        return atom;
    }

    @Override
    public Object getContainedObject() {
        return atom;
    }

    /** New objects are placed on the atom itself. */
    @Override
    public MPoint getContainedObjectMPointerPos() {
        // A new MPoint is built from the atom's location; a null atom gives null.
        return atom == null ? null : new MPoint(atom.getLocation());
    }

    @Override
    public MolJoin highlightMe(Graphics2D g, SketchMode sm, MolJoin join, Molecule piece, MolEditor editor) {
        // Nothing is drawn without an atom or a painter; the join is returned unchanged either
        // way.
        if (atom != null && editor.getPainter() != null) {
            editor.getPainter().hilitAtom(atom, hiliteRadius(editor), g);
        }
        return join;
    }
}
