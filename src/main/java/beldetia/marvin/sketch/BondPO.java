/*
 * Wraps one bond as the editor's pointed object: it is the contained object, its midpoint is the
 * insertion point, and the painter highlights it within the editor's molecule.
 */
package beldetia.marvin.sketch;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Graphics2D;

/**
 * A pointed bond.
 */
public class BondPO extends PointedObject {
    private final MolBond bond;

    public BondPO(MolBond bond) {
        this.bond = bond;
    }

    public MolBond getBond() {
        return bond;
    }

    @Override
    public Object getContainedObject() {
        return bond;
    }

    /** New objects are placed at the middle of the bond. */
    @Override
    public MPoint getContainedObjectMPointerPos() {
        if (bond == null) {
            return null;
        }
        // Averages each coordinate. Example: ends at (0,0,0) and (1.54,0,0) give (0.77,0,0).
        DPoint3 p1 = bond.getAtom1().getLocation();
        DPoint3 p2 = bond.getAtom2().getLocation();
        return new MPoint(new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2));
    }

    @Override
    public MolJoin highlightMe(Graphics2D g, SketchMode sm, MolJoin join, Molecule piece, MolEditor editor) {
        // The highlight is skipped without a bond or painter, and the join is passed back
        // unchanged.
        if (bond != null && editor.getPainter() != null) {
            editor.getPainter().hilitBond(editor.getMol(), bond, hiliteRadius(editor), g);
        }
        return join;
    }
}
