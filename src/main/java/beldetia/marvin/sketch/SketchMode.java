package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics2D;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A state of the editor that interprets the mouse: placing a piece (atom, bond, chain, template),
 * selecting, erasing or drawing graphical objects. {@link MolEditor#command} forwards the pointer
 * and button events to the current mode.
 * <p>
 * The base class places the editor's piece: a press puts the piece into the molecule (joined to
 * what lies under it), a drag moves or rotates the fragment just placed, and the release ends the
 * placement as one undo step.
 */
public class SketchMode implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a deserialized mode has no editor until initSketchMode sets one. Calls that
     * reach the editor before that will fail.
     */
    private transient MolEditor editor;

    public SketchMode(MolEditor editor) {
        this.editor = editor;
    }

    /** Copy constructor: the copy works on the same editor. */
    public SketchMode(SketchMode sm) {
        this(sm.editor);
    }

    /** Creates a mode loaded by name; {@link #initSketchMode} sets the editor. */
    protected SketchMode() {
    }

    /** Sets the editor of a mode loaded by name. */
    public void initSketchMode(MolEditor editor) {
        this.editor = editor;
    }

    public MolEditor getEditor() {
        return editor;
    }

    /** The molecule this mode places, or null if the mode places none. */
    public Molecule getMol() {
        return null;
    }

    /** Sets the molecule this mode places (ignored by modes that place none). */
    public void setMol(Molecule m) {
    }

    /** Moves the placed molecule so that its location is p. */
    public void moveTo(DPoint3 p) {
    }

    /**
     * Button press: the piece is put into the molecule where the pointer is.
     * @param upKind true for the alternative (right) button
     * @param modifiers the input event modifiers
     * @return 1 if the press was handled
     */
    public int buttonDown(boolean upKind, int modifiers) {
        MolEditor mdt = getEditor();
        // In persistent move mode the press is left to the editor: 0 is returned and no piece is
        // put.
        if (mdt.isMoveModePersistent()) {
            return 0;
        }
        if (mdt.getPiece() != null) {
            mdt.putPiece();
        }
        return 1;
    }

    /**
     * Button release: a fragment dragged after placement is joined again at its new place, and
     * the state is recorded for undo.
     * @return 2 if the molecule changed, 0 otherwise
     */
    public int buttonUp(int modifiers, boolean bDrag) {
        MolEditor mdt = getEditor();
        if (mdt.isMoveModePersistent()) {
            return 0;
        }
        // This is read before clearCurfrag below empties the fragment. It decides both the rejoin
        // and whether an undo step is recorded.
        boolean placed = !mdt.getCurfrag().isEmpty();
        // The rejoin, the clearing and the move mode reset run under the molecule's lock, so no
        // other holder of that lock sees the fragment half-joined.
        synchronized (mdt.getMol().getLock()) {
            if (placed && mdt.isDragged()) {
                mdt.join(mdt.getCurfragJoin(), mdt.getCurfrag(), 1);
                mdt.restoreNonReactionIfPossible();
            }
            mdt.clearCurfrag();
            mdt.setMoveMode(MolEditor.MOV_NONE, false);
            mdt.jointAtom = null;
        }
        // Only a placement ended by a drag is historized and reported as 2. A plain click returns
        // 0 here.
        if (placed && bDrag) {
            mdt.historize();
            return 2;
        }
        return 0;
    }

    /** Pointer move without button: finds the pointed object. */
    public boolean pointerMove(int modifiers) {
        return getEditor().pntAB(false);
    }

    /** Pointer drag: moves or rotates the fragment placed at the press. */
    public boolean pointerDrag(int modifiers) {
        return getEditor().moveOrRotateCurfrag(true, modifiers);
    }

    /** Copy-drag (drag with the copy modifier); true if the mode handles it. */
    public boolean pointerCopyDrag(int modifiers) {
        return false;
    }

    /** Modifier key change; returns 1 if the display must be updated. */
    public int modkeyChange(int modifiers) {
        return 0;
    }

    /** Forgets the state of an unfinished gesture. */
    public void reset() {
    }

    /** Called when the mode becomes the current one. */
    public void setNotifiy() {
    }

    /** Called before the molecule is painted. */
    public void prepareMolPaint() {
    }

    /** Whether the mode paints a temporary object (rubber band, new graphics object). */
    public boolean isTemporaryObjectPaintingNeeded() {
        return false;
    }

    /** Paints the temporary object of the mode. */
    public void paintTemporaryObject(Graphics2D g) {
    }

    /** Paints temporary marks over everything else. */
    public void paintTemps1(Graphics2D g) {
    }

    /** Whether the piece is painted floating at the pointer. */
    public boolean isFloatingObjectPainted() {
        // The null check lets a mode loaded by name answer before initSketchMode has run.
        return getEditor() != null && getEditor().getPiece() != null;
    }

    /** Whether the join of the current fragment is highlighted while painting. */
    public boolean isCurrentJoinHighlighted() {
        return true;
    }

    /** Highlights the atoms the piece would join to. */
    public void hilitJoins(MolJoin molJoin, MolPainter painter, MoleculeGraph fixedpiece,
                           MoleculeGraph piece, double stickdst, Graphics2D g) {
        if (molJoin != null) {
            molJoin.hilitJoins(painter, fixedpiece, piece, stickdst, g);
        }
    }

    /** Whether this is an eraser mode. */
    public boolean isRubber() {
        return false;
    }

    /** Whether this is a selection mode. */
    public boolean isSelector() {
        return false;
    }

    /** The rectangle selection helper of a selection mode, or null. */
    public SelectUtil getSelectUtil() {
        return null;
    }

    public boolean canPointToAtom() {
        return true;
    }

    public boolean canPointToBond() {
        return true;
    }

    public boolean canPointToAtomPair() {
        return false;
    }

    public boolean canPointToMObject() {
        return true;
    }

    public boolean canPointToSgroup() {
        return true;
    }

    /** Atoms that can be pointed: all atoms of the molecule (with its R-group members). */
    public MolAtom[] getPointableAtoms(Molecule m) {
        return m.getGraphUnion().getAtomArray();
    }

    /** Bonds that can be pointed: all bonds of the molecule. */
    public MolBond[] getPointableBonds(Molecule m) {
        return m.getGraphUnion().getBondArray();
    }

    /** Pairs of not bonded atoms that can be pointed (a new bond between them). */
    public MolAtom[][] getPointableAtomPairs(Molecule m) {
        // Each unordered pair is listed once (j starts after i). For example, four atoms in a
        // chain have 6 pairs, less 3 bonded ones, giving 3 pairs.
        MolAtom[] atoms = getPointableAtoms(m);
        ArrayList<MolAtom[]> pairs = new ArrayList<MolAtom[]>();
        for (int i = 0; i < atoms.length; ++i) {
            for (int j = i + 1; j < atoms.length; ++j) {
                if (!atoms[i].isBoundTo(atoms[j])) {
                    pairs.add(new MolAtom[] {atoms[i], atoms[j]});
                }
            }
        }
        // The result is empty when there are fewer than two pointable atoms or all atoms are
        // bonded to each other.
        return pairs.toArray(new MolAtom[pairs.size()][]);
    }

    /** Weights of the two atom locations giving the insertion point of a pointed pair. */
    public double[] getAtomPairLocationWeights() {
        // Equal weights put the insertion point at the midpoint of the two atoms.
        return new double[] {0.5, 0.5};
    }

    /**
     * A pair is pointed only if the pointer is farther from both atoms than this ratio (squared)
     * of the pair distance.
     */
    public double getPointedAtomPairMinDstRatio2() {
        // 0.0625 is 0.25 squared, so the pointer must be more than a quarter of the pair distance
        // from each atom. With atoms 2.0 apart, that means more than 0.5 from both.
        return 0.0625;
    }

    /** Whether the other mode places the same object. */
    public boolean containedObjectEquals(SketchMode sm) {
        // Only the exact class counts, so a subclass never equals its parent mode.
        return sm != null && sm.getClass() == getClass();
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // This class implements Cloneable, so this exception is not expected. It is rethrown
            // unchecked to keep clone() free of a checked exception. The copy is shallow and
            // shares the editor.
            throw new InternalError(e.toString());
        }
    }
}
