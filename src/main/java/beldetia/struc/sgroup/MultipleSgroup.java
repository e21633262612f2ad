package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Multiple group: a repeating unit that stands for <code>multiplier</code>
 * copies. Contracted, only the repeating unit atoms are in the molecule;
 * expanded, the copies are there too, chained head to tail when the unit has
 * two crossing bonds.
 */
public class MultipleSgroup extends Sgroup implements Expandable {

    private static final long serialVersionUID = 4430112930557602491L;

    private int multiplier = 1;
    private List<MolAtom> unitAtoms = new ArrayList<MolAtom>();

    /**
     * Creates a multiple group.
     * @param mol the parent molecule
     * @param expanded whether the atoms added later include the copies
     */
    public MultipleSgroup(Molecule mol, boolean expanded) {
        super(mol, ST_MULTIPLE);
        // Only the state flag is set here. No copies are made or removed, so atoms added
        // afterwards are taken to be already in that state.
        setXStateField(expanded ? XSTATE_X : XSTATE_C);
    }

    protected MultipleSgroup(MultipleSgroup orig, Molecule cloneMol, Sgroup parent,
            int[] copyToOrig) {
        super(orig, cloneMol, parent, copyToOrig);
        multiplier = orig.multiplier;
        // Each unit atom is mapped by its position in the original group to the clone's atom at
        // the same position. Positions past the clone's atom count are skipped.
        for (MolAtom a : orig.unitAtoms) {
            int k = orig.indexOf(a);
            if (k >= 0 && k < getAtomCount()) {
                unitAtoms.add(getAtom(k));
            }
        }
    }

    protected Sgroup cloneSgroup(Molecule clonedMol, Sgroup parent,
            int[] clonedAtomNumbers) {
        return new MultipleSgroup(this, clonedMol, parent, clonedAtomNumbers);
    }

    public int getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(int m) {
        multiplier = m;
    }

    /** The subscript is the multiplier. */
    public String getSubscript() {
        return Integer.toString(multiplier);
    }

    /**
     * Marks an atom as a member of the repeating unit (or unmarks it).
     * @param a the atom
     * @param b true to mark
     */
    public void setRepeatingUnitAtom(MolAtom a, boolean b) {
        // Marking also adds the atom to the group, but unmarking leaves it there. A later contract
        // then treats it as a copy and removes it from the molecule.
        if (b) {
            if (!unitAtoms.contains(a)) {
                unitAtoms.add(a);
            }
            add(a);
        } else {
            unitAtoms.remove(a);
        }
    }

    public boolean isRepeatingUnitAtom(MolAtom a) {
        return unitAtoms.contains(a);
    }

    public void removeAtom(MolAtom a) {
        // Keeps the unit list a subset of the group atoms.
        super.removeAtom(a);
        unitAtoms.remove(a);
    }

    public boolean isExpanded() {
        return getXState() == XSTATE_X;
    }

    public void setXState(int xs) {
        // Values other than XSTATE_C and XSTATE_X are ignored.
        if (xs == XSTATE_C) {
            contract(0);
        } else if (xs == XSTATE_X) {
            expand(0);
        }
    }

    /**
     * Creates the copies of the repeating unit. With two crossing bonds the
     * copies are chained: the tail bond moves to the last copy.
     * @param flags not used
     * @return true if the structure changed
     */
    public boolean expand(int flags) {
        Molecule m = getParentMolecule();
        if (isExpanded() || m == null) {
            return false;
        }
        // The state becomes expanded before the checks below. A multiplier of 1 or less, or an
        // empty unit, still marks the group expanded while returning false.
        setXStateField(XSTATE_X);
        if (multiplier <= 1 || unitAtoms.isEmpty()) {
            return false;
        }
        MolBond[] xb = findCrossingBonds();
        MolAtom[] inner = getCrossingAtoms(xb);
        DPoint3 shift = unitShift(xb, inner);
        MolAtom[] prev = unitAtoms.toArray(new MolAtom[unitAtoms.size()]);
        // Every copy is cloned from the original unit and offset by k times the shift. With a
        // shift of (3, 0, 0) and multiplier 3 the copies sit at +3 and +6.
        MolAtom[] unit = prev;
        for (int k = 1; k < multiplier; k++) {
            MolAtom[] copy = new MolAtom[unit.length];
            for (int i = 0; i < unit.length; i++) {
                copy[i] = (MolAtom) unit[i].clone();
                copy[i].setXYZ(unit[i].getX() + k * shift.x, unit[i].getY() + k * shift.y,
                        unit[i].getZ() + k * shift.z);
                m.add(copy[i]);
                add(copy[i]);
            }
            for (int i = 0; i < unit.length; i++) {
                // Only bonds with unit[i] as first atom and both ends in the unit are copied, so
                // each inner bond is copied once and crossing bonds are not.
                for (int j = 0; j < unit[i].getBondCount(); j++) {
                    MolBond b = unit[i].getBond(j);
                    int o = indexOfAtom(unit, b.getAtom2());
                    if (b.getAtom1() == unit[i] && o >= 0) {
                        m.add(b.cloneBond(copy[i], copy[o]));
                    }
                }
            }
            // With exactly two crossing bonds, a clone of the tail bond links the previous piece's
            // tail atom to this copy's head; otherwise copies stay unlinked. inner[i] is taken as
            // the group-side atom of xb[i], and both must be unit atoms.
            if (xb.length == 2) {
                int head = indexOfAtom(unit, inner[0]);
                int tail = indexOfAtom(unit, inner[1]);
                MolAtom prevTail = k == 1 ? inner[1] : prev[tail];
                m.add(xb[1].cloneBond(prevTail, copy[head]));
            }
            prev = copy;
        }
        if (xb.length == 2) {
            // the tail bond leaves from the last copy
            int tail = indexOfAtom(unit, inner[1]);
            // The replacement is cloned before the original tail bond is removed, since cloneBond
            // reads it.
            MolAtom outer = xb[1].getOtherAtom(inner[1]);
            MolBond nb = xb[1].cloneBond(prev[tail], outer);
            m.removeBond(xb[1]);
            m.add(nb);
        }
        return true;
    }

    /**
     * Removes the copies of the repeating unit; a crossing bond of a removed
     * copy goes back to the unit atom of the same place.
     * @param flags not used
     */
    public void contract(int flags) {
        Molecule m = getParentMolecule();
        if (!isExpanded() || m == null) {
            return;
        }
        setXStateField(XSTATE_C);
        List<MolAtom> copies = new ArrayList<MolAtom>();
        // Any group atom outside the unit counts as a copy, in group order.
        for (int i = 0; i < getAtomCount(); i++) {
            if (!unitAtoms.contains(getAtom(i))) {
                copies.add(getAtom(i));
            }
        }
        if (copies.isEmpty()) {
            return;
        }
        int n = unitAtoms.size();
        // Crossing bonds are found while the copies are still in the group, so the bond from the
        // last copy to the outer atom is one of them.
        MolBond[] xb = findCrossingBonds();
        for (MolBond b : xb) {
            MolAtom in = hasAtom(b.getAtom1()) ? b.getAtom1() : b.getAtom2();
            int ci = copies.indexOf(in);
            if (ci >= 0 && n > 0) {
                // Copies are taken to follow unit order, so position ci % n gives the matching
                // unit atom; with 3 unit atoms, copy position 4 maps to unit atom 1. An existing
                // bond to the outer atom is not duplicated.
                MolAtom unitAtom = unitAtoms.get(ci % n);
                MolAtom outer = b.getOtherAtom(in);
                if (unitAtom.getBondTo(outer) == null) {
                    m.add(b.cloneBond(unitAtom, outer));
                }
            }
        }
        for (MolAtom a : copies) {
            super.removeAtom(a);
            m.removeAtom(a);
        }
    }

    private static int indexOfAtom(MolAtom[] arr, MolAtom a) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == a) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Translation between neighbouring copies: along the head to tail
     * direction, the unit length plus one bond.
     */
    private DPoint3 unitShift(MolBond[] xb, MolAtom[] inner) {
        // The x extent is used only when there are not exactly two crossing bonds.
        double minx = Double.MAX_VALUE;
        double maxx = -Double.MAX_VALUE;
        for (MolAtom a : unitAtoms) {
            minx = Math.min(minx, a.getX());
            maxx = Math.max(maxx, a.getX());
        }
        if (xb.length == 2) {
            MolAtom h = inner[0];
            MolAtom t = inner[1];
            MolAtom o = xb[1].getOtherAtom(t);
            double dx = o.getX() - t.getX();
            double dy = o.getY() - t.getY();
            double dz = o.getZ() - t.getZ();
            // Head to tail span plus the tail bond vector. Head (0,0,0), tail (2,0,0) and outer
            // atom (3.5,0,0) give (3.5,0,0), so the first copy's head lands where the outer atom
            // was.
            return new DPoint3(t.getX() - h.getX() + dx, t.getY() - h.getY() + dy,
                    t.getZ() - h.getZ() + dz);
        }
        // Otherwise copies step along x by the unit width plus 1.54: atoms from x = 0 to 2.5 give
        // 4.04.
        return new DPoint3(maxx - minx + 1.54, 0, 0);
    }
}
