package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Draws bonds of one kind (type and stereo flags). Dragging draws a bond from the pressed atom
 * (or point) to the pointer; a click on an atom adds a bond from it in the freest direction; a
 * click on a bond gives that bond this kind; a click on empty space adds a lone bond.
 */
public class BondSM extends MoleculeSM {
    private static final long serialVersionUID = 1L;

    /** Bond length, the C-C distance. */
    static final double BOND_LENGTH = 1.54;

    private transient MolAtom pressedAtom;
    private transient MolBond pressedBond;
    private transient DPoint3 pressPos;
    private transient boolean drawing;

    public BondSM(MolEditor editor, MolBond bond) {
        super(editor, moleculeOf(bond));
    }

    public BondSM(BondSM sm) {
        super(sm);
    }

    /** For ChainSM. */
    protected BondSM(MolEditor editor) {
        super(editor);
    }

    private static Molecule moleculeOf(MolBond b) {
        // The parent molecule is reused only when it has just this bond. Otherwise the bond is
        // copied between cloned atoms, so the mode holds none of the source's atoms.
        if (b.getParent() instanceof Molecule && b.getParent().getBondCount() == 1) {
            return (Molecule) b.getParent();
        }
        return createMolFromBond(b, (MolAtom) b.getAtom1().clone(), (MolAtom) b.getAtom2().clone());
    }

    /** A molecule of two carbons 1.54 apart along x joined by a bond with the given flags. */
    public static Molecule createBondMol(int flags) {
        return createBondMol(flags, new MolAtom(6, 0, 0, 0), new MolAtom(6, BOND_LENGTH, 0, 0));
    }

    /** A molecule of the two atoms joined by a new bond with the given flags. */
    public static Molecule createBondMol(int flags, MolAtom a1, MolAtom a2) {
        Molecule m = new Molecule();
        m.add(a1);
        m.add(a2);
        m.add(new MolBond(a1, a2, flags));
        m.setDim(2);
        return m;
    }

    /** A molecule of the two atoms joined by a copy of the bond. */
    public static Molecule createMolFromBond(MolBond b, MolAtom a1, MolAtom a2) {
        Molecule m = new Molecule();
        m.add(a1);
        m.add(a2);
        m.add(b.cloneBond(a1, a2));
        m.setDim(2);
        return m;
    }

    /** The bond placed by this mode. */
    public MolBond getBond() {
        return molecule.getBond(0);
    }

    @Override
    public boolean isFloatingObjectPainted() {
        // No floating bond is painted while a drag is drawing one.
        return !drawing && getEditor().isBondDraggedAlong() && super.isFloatingObjectPainted();
    }

    /** Bonds start on atoms and change bonds, so both are pointed even while the bond floats. */
    @Override
    public boolean canPointToAtom() {
        return true;
    }

    @Override
    public boolean canPointToBond() {
        return true;
    }

    @Override
    public int buttonDown(boolean upKind, int modifiers) {
        MolEditor mdt = getEditor();
        // The press is ignored, and since pressPos stays null, so are the following drag and
        // release.
        if (mdt.isMoveModePersistent()) {
            return 0;
        }
        PointedObject po = mdt.getPointedObject();
        pressedAtom = po instanceof AtomPO ? ((AtomPO) po).getAtom() : null;
        pressedBond = po instanceof BondPO ? ((BondPO) po).getBond() : null;
        // A press on an atom starts from the atom; any other press, a bond included, starts from
        // the pointer.
        pressPos = pressedAtom != null ? pressedAtom.getLocation() : mdt.getPointerPos();
        drawing = false;
        return 1;
    }

    @Override
    public boolean pointerDrag(int modifiers) {
        MolEditor mdt = getEditor();
        if (pressPos == null) {
            return false;
        }
        // The first drag event only creates the bond; later ones move its end.
        if (!drawing) {
            drawing = true;
            startDrawing();
            return true;
        }
        return continueDrawing(modifiers);
    }

    /** Where the button was pressed (the pressed atom's place), or null. */
    protected DPoint3 getPressPos() {
        return pressPos;
    }

    /** Starts drawing from the press position (the pressed atom is the start when there is one). */
    protected void startDrawing() {
        MolAtom a1 = new MolAtom(6, pressPos.x, pressPos.y, pressPos.z);
        DPoint3 p = getEditor().getPointerPos();
        MolAtom a2 = new MolAtom(6, p.x, p.y, p.z);
        // The copied bond keeps this mode's type and stereo flags on two new carbons.
        getEditor().beginBondDrawing(createMolFromBond(getBond(), a1, a2));
    }

    /** Follows the pointer while drawing. */
    protected boolean continueDrawing(int modifiers) {
        return getEditor().doBondDrawing(modifiers);
    }

    @Override
    public int buttonUp(int modifiers, boolean bDrag) {
        MolEditor mdt = getEditor();
        if (pressPos == null) {
            return 0;
        }
        int ret;
        if (drawing) {
            // 2 reports a change, 0 none.
            ret = mdt.endBondOrChainDrawing() ? 2 : 0;
        } else {
            ret = click() ? 2 : 0;
        }
        // Cleared after every release so a later drag without a press does nothing.
        reset();
        return ret;
    }

    /** A click without drag. */
    protected boolean click() {
        MolEditor mdt = getEditor();
        Molecule mol = mdt.getMol();
        boolean changed;
        synchronized (mol.getLock()) {
            if (pressedBond != null) {
                MolBond b = getBond();
                if (pressedBond.getFlags() == b.getFlags()) {
                    // Same flags: nothing changes, and no history entry is made.
                    return false;
                }
                pressedBond.setFlags(b.getFlags());
                // Both ends are rechecked because the bond's kind changed.
                pressedBond.getAtom1().valenceCheck();
                pressedBond.getAtom2().valenceCheck();
                changed = true;
            } else {
                DPoint3 from = pressPos;
                DPoint3 dir = pressedAtom != null ? freeDirection(pressedAtom)
                        : new DPoint3(Math.cos(Math.PI / 6), Math.sin(Math.PI / 6), 0);
                MolAtom a1 = new MolAtom(6, from.x, from.y, from.z);
                MolAtom a2 = new MolAtom(6, from.x + BOND_LENGTH * dir.x,
                        from.y + BOND_LENGTH * dir.y, from.z);
                Molecule bm = createMolFromBond(getBond(), a1, a2);
                // A stick distance of zero or less falls back to 0.1. For example, a stickdst of
                // 0.5 gives 0.77.
                double d = mdt.getStickdst() * BOND_LENGTH;
                MolJoin join = new MolJoin(mol, bm, d > 0 ? d : 0.1, mdt.getMergedst() * BOND_LENGTH,
                        pressedAtom, null);
                join.join(bm, 5);
                // All atoms are rechecked, since the join may merge atoms anywhere in the
                // molecule.
                for (int i = 0; i < mol.getAtomCount(); ++i) {
                    mol.getAtom(i).valenceCheck();
                }
                changed = true;
            }
        }
        mdt.historize();
        return changed;
    }

    /**
     * Unit vector pointing away from the neighbours of the atom: opposite to the sum of the bond
     * directions, or 120 degrees from the only bond, or along +30 degrees for a lone atom.
     */
    static DPoint3 freeDirection(MolAtom a) {
        DPoint3 p = a.getLocation();
        int n = a.getBondCount();
        if (n == 0) {
            return new DPoint3(Math.cos(Math.PI / 6), Math.sin(Math.PI / 6), 0);
        }
        double sx = 0, sy = 0;
        for (int i = 0; i < n; ++i) {
            DPoint3 q = a.getBond(i).getOtherAtom(a).getLocation();
            double dx = q.x - p.x, dy = q.y - p.y;
            double l = Math.hypot(dx, dy);
            // A neighbour on the same spot adds no direction.
            if (l > 0) {
                sx += dx / l;
                sy += dy / l;
            }
        }
        double ang;
        // One bond gives its direction turned by 120 degrees. When unit vectors nearly cancel, as
        // with two opposite bonds, the same turn is applied to whatever direction the small sum
        // has.
        if (n == 1 || Math.hypot(sx, sy) < 1e-6) {
            double b = Math.atan2(sy, sx);
            ang = b + 2 * Math.PI / 3;
        } else {
            // For example, bonds at 0 and 120 degrees sum towards 60 degrees, so the free
            // direction is 240 degrees.
            ang = Math.atan2(-sy, -sx);
        }
        return new DPoint3(Math.cos(ang), Math.sin(ang), 0);
    }

    @Override
    public boolean pointerMove(int modifiers) {
        return getEditor().pntAB(false);
    }

    @Override
    public void reset() {
        pressedAtom = null;
        pressedBond = null;
        pressPos = null;
        drawing = false;
    }

    @Override
    public Object clone() {
        return new BondSM(this);
    }
}
