package beldetia.marvin.sketch;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.awt.Graphics2D;

/**
 * A pointed S-group (its bracket or, for data S-groups, its label).
 */
public class SgroupPO extends PointedObject {
    private final Sgroup sgroup;
    /** True when the label of a data S-group is pointed rather than the group. */
    public boolean isDataLabelPointed = false;

    /**
     * The group is kept as given, and a null group is accepted. Highlighting is skipped for it,
     * and getContainedObject returns null.
     */
    public SgroupPO(Sgroup sgroup) {
        this.sgroup = sgroup;
    }

    public Sgroup getSgroup() {
        return sgroup;
    }

    @Override
    public Object getContainedObject() {
        return sgroup;
    }

    @Override
    public MolJoin highlightMe(Graphics2D g, SketchMode sm, MolJoin join, Molecule piece, MolEditor editor) {
        // Nothing is drawn without a group or a painter. The join passed in is returned unchanged
        // in every case.
        if (sgroup != null && editor.getPainter() != null) {
            editor.getPainter().hilitSgroup(editor.getMol(), sgroup, g);
        }
        return join;
    }
}
