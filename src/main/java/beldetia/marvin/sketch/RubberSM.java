package beldetia.marvin.sketch;

import java.awt.Graphics2D;

/**
 * Eraser: a click removes the pointed atom, bond, S-group or graphical object; a press over
 * empty space starts a rectangle whose atoms are removed on release. The removal itself is done
 * by the {@code RubberUtil} editor module.
 */
public class RubberSM extends SketchMode {
    private static final long serialVersionUID = 1L;

    /**
     * Transient and created on first use, so it is rebuilt after deserialization instead of being
     * stored with the mode.
     */
    private transient SelectUtil selectUtil;

    public RubberSM(MolEditor editor) {
        super(editor);
    }

    /**
     * The rectangle helper is not copied; the copy builds its own, bound to itself, with no
     * rectangle in progress.
     */
    public RubberSM(RubberSM sm) {
        super(sm);
    }

    @Override
    public SelectUtil getSelectUtil() {
        if (selectUtil == null) {
            selectUtil = new SelectUtil(this);
        }
        return selectUtil;
    }

    @Override
    public boolean isRubber() {
        return true;
    }

    @Override
    public boolean isFloatingObjectPainted() {
        return false;
    }

    @Override
    public boolean canPointToAtomPair() {
        return false;
    }

    @Override
    public int buttonDown(boolean upKind, int modifiers) {
        return getEditor().callInteger("RubberUtil.buttonDown",
                new Object[] {getSelectUtil(), Boolean.valueOf(upKind), Integer.valueOf(modifiers)});
    }

    @Override
    public boolean pointerDrag(int modifiers) {
        // Dragging only matters while a rectangle is open; otherwise the move is reported as
        // unhandled.
        if (getSelectUtil().isSelecting()) {
            getSelectUtil().dragRS();
            return true;
        }
        return false;
    }

    /** A finished rectangle removes the atoms inside it (with their bonds). */
    @Override
    public int buttonUp(int modifiers, boolean bDrag) {
        SelectUtil su = getSelectUtil();
        if (!su.isSelecting()) {
            return 0;
        }
        MolEditor mdt = getEditor();
        // endRS adds to the current selection, so clearing it first keeps DELSEL from also
        // deleting atoms that were selected before.
        mdt.unselect();
        int n = su.endRS();
        if (n > 0) {
            mdt.edit(MolEditor.DELSEL);
            return 2;
        }
        return 0;
    }

    @Override
    public void reset() {
        getSelectUtil().selRect = null;
    }

    @Override
    public boolean isTemporaryObjectPaintingNeeded() {
        return getSelectUtil().selRect != null;
    }

    @Override
    public void paintTemporaryObject(Graphics2D g) {
        getSelectUtil().paint(g);
    }

    @Override
    public Object clone() {
        return new RubberSM(this);
    }
}
