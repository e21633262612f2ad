package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Superatom (abbreviated group) S-group. Expanded, its atoms are part of the
 * molecule; contracted, they are replaced by one {@link SgroupAtom} that takes
 * over the crossing bonds. <code>attachAtoms[i]</code> is the inner atom that
 * bond <code>i</code> of the superatom belongs to when expanded.
 */
public class SuperatomSgroup extends Sgroup implements Expandable {

    private static final long serialVersionUID = 3304521781253106723L;

    /** The atom standing for the contracted group. */
    SgroupAtom superAtom;
    /** Inner ends of the superatom bonds, in the order of the superatom bonds. */
    MolAtom[] attachAtoms = new MolAtom[0];

    /**
     * Creates an expanded superatom group in the molecule.
     * @param mol the parent molecule
     */
    public SuperatomSgroup(Molecule mol) {
        super(mol, ST_SUPERATOM);
        // The superatom is created here but enters the molecule only on contract.
        superAtom = new SgroupAtom(this);
        setXStateField(XSTATE_X);
    }

    /**
     * Clone constructor. A contracted group gets a deep copy of its inner atoms
     * and bonds; its superatom is the clone of the original superatom in
     * <code>cloneMol</code> (or none when no molecule is given: the caller sets it).
     */
    protected SuperatomSgroup(SuperatomSgroup orig, Molecule cloneMol,
            Sgroup parent, int[] copyToOrig) {
        super(orig, cloneMol, parent, copyToOrig);
        if (orig.isContracted()) {
            // A contracted group's atoms are outside the molecule, so the atoms taken over by the
            // base copy are dropped. The group is rebuilt from clones of the original atoms.
            removeAllAtoms();
            List<MolAtom> origAtoms = new ArrayList<MolAtom>();
            for (int i = 0; i < orig.getAtomCount(); i++) {
                origAtoms.add(orig.getAtom(i));
            }
            MolAtom[] copies = new MolAtom[origAtoms.size()];
            for (int i = 0; i < copies.length; i++) {
                copies[i] = (MolAtom) origAtoms.get(i).clone();
                addInner(copies[i]);
            }
            for (int i = 0; i < copies.length; i++) {
                MolAtom a = origAtoms.get(i);
                // Each bond is cloned once, from its first atom, and linked to both ends without
                // entering any molecule.
                for (int j = 0; j < a.getBondCount(); j++) {
                    MolBond b = a.getBond(j);
                    if (b.getAtom1() != a) {
                        continue;
                    }
                    int k = origAtoms.indexOf(b.getAtom2());
                    if (k >= 0) {
                        MolBond nb = b.cloneBond(copies[i], copies[k]);
                        linkBond(copies[i], nb);
                        linkBond(copies[k], nb);
                    }
                }
            }
            attachAtoms = new MolAtom[orig.attachAtoms.length];
            for (int i = 0; i < attachAtoms.length; i++) {
                // Attachment entries map by position; entries not among the group atoms become
                // null.
                int k = origAtoms.indexOf(orig.attachAtoms[i]);
                attachAtoms[i] = k >= 0 ? copies[k] : null;
            }
            superAtom = null;
            Molecule om = orig.getParentMolecule();
            if (cloneMol != null && om != null) {
                int idx = om.indexOf(orig.superAtom);
                MolAtom sa = null;
                // Without copyToOrig the clone molecule is taken to keep atom order. With it, the
                // last matching position wins.
                if (idx >= 0 && copyToOrig == null) {
                    sa = idx < cloneMol.getAtomCount() ? cloneMol.getAtom(idx) : null;
                } else if (idx >= 0) {
                    for (int i = 0; i < copyToOrig.length; i++) {
                        if (copyToOrig[i] == idx) {
                            sa = cloneMol.getAtom(i);
                        }
                    }
                }
                // If no SgroupAtom is found, superAtom stays null for the caller to set.
                if (sa instanceof SgroupAtom) {
                    superAtom = (SgroupAtom) sa;
                    superAtom.sgroup = this;
                }
            }
        } else {
            // An expanded original gets a fresh superatom at the same coordinates; names and label
            // setting are not carried over.
            superAtom = new SgroupAtom(this);
            superAtom.setXYZ(orig.superAtom.getX(), orig.superAtom.getY(),
                    orig.superAtom.getZ());
        }
    }

    private void addInner(MolAtom a) {
        // inner atoms belong to this group only (the ancestors hold the superatom)
        addAtomOnly(a);
    }

    protected Sgroup cloneSgroup(Molecule clonedMol, Sgroup parent,
            int[] clonedAtomNumbers) {
        return new SuperatomSgroup(this, clonedMol, parent, clonedAtomNumbers);
    }

    /**
     * Returns the atom that stands for the group when contracted.
     * @return the superatom
     */
    public MolAtom getSuperAtom() {
        return superAtom;
    }

    public boolean isContracted() {
        return getXState() == XSTATE_C;
    }

    public boolean isExpanded() {
        return !isContracted();
    }

    public boolean hasBrackets() {
        return false;
    }

    /**
     * Sets the expansion state by expanding or contracting the group.
     * @param xs XSTATE_C or XSTATE_X
     */
    public void setXState(int xs) {
        if (xs == XSTATE_C) {
            contract(0);
        } else if (xs == XSTATE_X) {
            expand(0);
        } else {
            super.setXState(xs);
        }
    }

    // ---------------------------------------------------------------- attachment

    /**
     * Returns the inner ends of the bonds of the contracted superatom (or of
     * the crossing bonds when expanded).
     * @return the attachment atoms
     */
    public MolAtom[] getAttachAtoms() {
        if (isContracted()) {
            // A copy, so callers cannot reorder the stored array.
            return attachAtoms.clone();
        }
        return getCrossingAtoms(findCrossingBonds());
    }

    /**
     * Appends an attachment atom (for a new bond of the superatom).
     * @param a the inner atom
     */
    public void addAttachAtom(MolAtom a) {
        MolAtom[] n = new MolAtom[attachAtoms.length + 1];
        System.arraycopy(attachAtoms, 0, n, 0, attachAtoms.length);
        n[attachAtoms.length] = a;
        attachAtoms = n;
    }

    /**
     * Removes the attachment entry of a removed superatom bond.
     * @param index the bond index
     */
    public void removeAttachAtomFromArray(int index) {
        // Out-of-range indices are ignored. Removing index 1 from [a, b, c] leaves [a, c].
        if (index < 0 || index >= attachAtoms.length) {
            return;
        }
        MolAtom[] n = new MolAtom[attachAtoms.length - 1];
        System.arraycopy(attachAtoms, 0, n, 0, index);
        System.arraycopy(attachAtoms, index + 1, n, index, n.length - index);
        attachAtoms = n;
    }

    /**
     * Atoms marked as attachment points (nonzero attach value).
     * @return the atoms
     */
    public MolAtom[] getLegalAttachAtoms() {
        List<MolAtom> res = new ArrayList<MolAtom>();
        for (int i = 0; i < getAtomCount(); i++) {
            // Attach value 0 marks an atom that is not an attachment point.
            if (getAtom(i).getAttach() != 0) {
                res.add(getAtom(i));
            }
        }
        return res.toArray(new MolAtom[res.size()]);
    }

    /**
     * Attachment points not yet used by a bond: an atom with attach value 3
     * takes two bonds, other marked atoms one.
     * @return the free attachment atoms
     */
    public MolAtom[] getFreeLegalAttachAtoms() {
        MolAtom[] used = isContracted() ? attachAtoms : getAttachAtoms();
        List<MolAtom> res = new ArrayList<MolAtom>();
        for (MolAtom a : getLegalAttachAtoms()) {
            int n = 0;
            for (MolAtom u : used) {
                if (u == a) {
                    n++;
                }
            }
            // An atom with attach value 3 used once is still free; used twice it is not.
            if (n < (a.getAttach() == 3 ? 2 : 1)) {
                res.add(a);
            }
        }
        return res.toArray(new MolAtom[res.size()]);
    }

    /**
     * Makes the attachment array agree with the bonds of the contracted
     * superatom: missing entries get a free attachment point (or the first
     * atom).
     */
    public void updateSgroupCrossings() {
        if (!isContracted()) {
            return;
        }
        int n = superAtom.getBondCount();
        MolAtom[] old = attachAtoms;
        // Rebuilt from empty, so while filling, only the entries kept so far count as used. Old
        // entries are kept by position, and those past the bond count are dropped.
        attachAtoms = new MolAtom[0];
        for (int i = 0; i < n; i++) {
            MolAtom a = i < old.length ? old[i] : null;
            if (a == null || !hasAtom(a)) {
                MolAtom[] free = getFreeLegalAttachAtoms();
                // Falls back to the first group atom even if it is already used, and to null when
                // the group is empty.
                a = free.length > 0 ? free[0] : (getAtomCount() > 0 ? getAtom(0) : null);
            }
            addAttachAtom(a);
        }
    }

    /**
     * Orders the bonds of the contracted superatom by the attachment value of
     * their inner atoms.
     */
    public void sortXBonds() {
        if (!isContracted()) {
            return;
        }
        int n = superAtom.getBondCount();
        MolBond[] bonds = new MolBond[n];
        MolAtom[] att = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            bonds[i] = superAtom.getBond(i);
            att[i] = i < attachAtoms.length ? attachAtoms[i] : null;
        }
        // stable insertion sort by attach value
        for (int i = 1; i < n; i++) {
            // Null and attach value 0 sort last, and equal values keep their order: values [2, 0,
            // 1] become [1, 2, 0].
            for (int j = i; j > 0 && attachValue(att[j - 1]) > attachValue(att[j]); j--) {
                MolBond tb = bonds[j];
                bonds[j] = bonds[j - 1];
                bonds[j - 1] = tb;
                MolAtom ta = att[j];
                att[j] = att[j - 1];
                att[j - 1] = ta;
            }
        }
        // Bonds are re-added in the new order. Binding to the superatom itself leaves the bond
        // ends unchanged, and the attachment array is set just after to match.
        superAtom.removeAllBonds();
        superAtom.bind(new MolAtom[] {superAtom}, bonds);
        attachAtoms = att;
    }

    private static int attachValue(MolAtom a) {
        int v = a != null ? a.getAttach() : 0;
        return v == 0 ? Integer.MAX_VALUE : v;
    }

    public int countAllAtoms() {
        int n = 0;
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            // A nested superatom counts as all atoms of its group.
            n += a instanceof SgroupAtom ? ((SgroupAtom) a).countAllAtoms() : 1;
        }
        return n;
    }

    // ---------------------------------------------------------------- contract / expand

    /**
     * Replaces the group atoms in the molecule by the superatom, which takes
     * over the crossing bonds. The superatom is placed on the first attachment
     * atom (on the group center without crossing bonds).
     * @param flags not used
     */
    public void contract(int flags) {
        contractIn(getParentMolecule());
    }

    private void contractIn(Molecule m) {
        if (isContracted() || m == null || getAtomCount() == 0) {
            return;
        }
        MolAtom[] inner = getAtomArray();
        List<MolBond> xb = new ArrayList<MolBond>();
        List<MolBond> ib = new ArrayList<MolBond>();
        // Both ends inside make an inner bond, one end inside a crossing bond. xbonds keeps
        // molecule bond order, and att[i] is the inner end of xbonds[i].
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            boolean in1 = hasAtom(b.getAtom1());
            boolean in2 = hasAtom(b.getAtom2());
            if (in1 && in2) {
                ib.add(b);
            } else if (in1 || in2) {
                xb.add(b);
            }
        }
        MolBond[] xbonds = xb.toArray(new MolBond[xb.size()]);
        MolAtom[] att = getCrossingAtoms(xbonds);
        // The superatom sits on the first crossing atom, or on the group center when there are no
        // crossing bonds.
        DPoint3 p = referencePoint(att);
        superAtom.setXYZ(p.x, p.y, p.z);
        for (int i = 0; i < xbonds.length; i++) {
            // Crossing bonds are taken off their inner atoms first, so the detached group atoms do
            // not keep them.
            unlinkBond(att[i], xbonds[i]);
        }
        graphAddAtom(m, superAtom);
        superAtom.removeAllBonds();
        // Each crossing bond's inner end is swapped for the superatom; attachAtoms then pairs bond
        // i with its former inner atom.
        superAtom.bind(inner, xbonds);
        attachAtoms = att;
        // Inner bonds leave the molecule before their atoms do. They are linked back afterwards so
        // the group keeps them for a later expand.
        for (MolBond b : ib) {
            graphRemoveBond(m, b);
        }
        for (MolAtom a : inner) {
            graphRemoveAtom(m, a);
        }
        for (MolBond b : ib) {
            linkBond(b.getAtom1(), b);
            linkBond(b.getAtom2(), b);
        }
        setXStateField(XSTATE_C);
    }

    /**
     * Puts the group atoms back into the molecule in place of the superatom;
     * the superatom bonds go back to their attachment atoms. If the superatom
     * was moved, the group atoms follow it.
     * @param flags not used
     * @return true if the structure changed
     */
    public boolean expand(int flags) {
        return expandIn(getParentMolecule());
    }

    /**
     * Expands the group into another molecule that holds its superatom (for
     * example after the superatom was joined into it).
     * @param flags not used
     * @param mol the molecule holding the superatom
     */
    public void expandOther(int flags, Molecule mol) {
        expandIn(mol);
    }

    private boolean expandIn(Molecule m) {
        if (!isContracted() || m == null) {
            return false;
        }
        // Superatom bonds are read before updateSgroupCrossings, which rebuilds only the
        // attachment array.
        int nb = superAtom.getBondCount();
        MolBond[] xbonds = new MolBond[nb];
        for (int i = 0; i < nb; i++) {
            xbonds[i] = superAtom.getBond(i);
        }
        if (attachAtoms.length < nb) {
            updateSgroupCrossings();
        }
        MolAtom[] att = attachAtoms;
        MolAtom[] inner = getAtomArray();
        // Reference taken before moving: a superatom at (5, 0, 0) with first attachment atom at
        // (3, 0, 0) moves every group atom by (2, 0, 0).
        DPoint3 ref = referencePoint(att);
        double dx = superAtom.getX() - ref.x;
        double dy = superAtom.getY() - ref.y;
        double dz = superAtom.getZ() - ref.z;
        if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) > 1e-9) {
            for (MolAtom a : inner) {
                a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ() + dz);
            }
        }
        List<MolBond> ib = new ArrayList<MolBond>();
        for (MolAtom a : inner) {
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                // Each inner bond is collected once, from its first atom.
                if (b.getAtom1() == a && hasAtom(b.getAtom2())) {
                    ib.add(b);
                }
            }
        }
        for (MolAtom a : inner) {
            graphAddAtom(m, a);
        }
        for (MolBond b : ib) {
            graphAddBond(m, b);
        }
        superAtom.removeAllBonds();
        // A bond with no attachment atom is dropped from the superatom and linked to no group
        // atom.
        for (int i = 0; i < nb; i++) {
            if (att[i] != null) {
                setBondAtom(xbonds[i], superAtom, att[i]);
                linkBond(att[i], xbonds[i]);
            }
        }
        // The superatom leaves the molecule only after its bonds were handed back.
        graphRemoveAtom(m, superAtom);
        // Emptied because an expanded group reads attachment atoms from its crossing bonds.
        attachAtoms = new MolAtom[0];
        setXStateField(XSTATE_X);
        return true;
    }

    /**
     * The point the superatom sits on: the first attachment atom, or the
     * center of the group.
     */
    private DPoint3 referencePoint(MolAtom[] att) {
        for (MolAtom a : att) {
            if (a != null) {
                return new DPoint3(a.getX(), a.getY(), a.getZ());
            }
        }
        // Used when every attachment atom is null or there are none.
        return calcCenter();
    }
}
