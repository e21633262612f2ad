package beldetia.struc;

/**
 * A chemical bond between two atoms. The bond type and the stereo
 * information are held in the flags: bits 0-3 are the type, bits 4-5 the
 * wedge seen from the first atom (STEREO1), bits 6-7 the cis/trans
 * information (STEREO2) relative to {@link #getCTAtom1()} and
 * {@link #getCTAtom4()}.
 */
public class MolBond implements java.io.Serializable, Cloneable, StereoConstants {

    private static final long serialVersionUID = 1L;

    /** Single bond. */
    public static final int SINGLE = 1;
    /** Double bond. */
    public static final int DOUBLE = 2;
    /** Triple bond. */
    public static final int TRIPLE = 3;
    /** Aromatic bond. */
    public static final int AROMATIC = 4;
    /** Single or double query bond. */
    public static final int SINGLE_OR_DOUBLE = 5;
    /** Single or aromatic query bond. */
    public static final int SINGLE_OR_AROMATIC = 6;
    /** Double or aromatic query bond. */
    public static final int DOUBLE_OR_AROMATIC = 7;
    /** Any bond (query). */
    public static final int ANY = 0;
    /** Coordinate bond. */
    public static final int COORDINATION = 9;

    /** Mask of the bond type bits. */
    public static final int TYPE_MASK = 0xf;
    /** Wedge bits (seen from the first atom). */
    public static final int STEREO1_MASK = 0x30;
    /** Wedge up. */
    public static final int UP = 0x10;
    /** Wedge down. */
    public static final int DOWN = 0x20;
    /** Either wedge (wavy). */
    public static final int WAVY = 0x30;
    /**
     * Cis/trans bits: CIS, TRANS, CTUNSPEC (both) and the 0x100 bit of a
     * crossed (unknown) double bond.
     */
    public static final int STEREO2_MASK = 0x1c0;
    /** Crossed double bond: cis/trans unknown. */
    public static final int CT_CROSSED = 0x100;
    /** Bold bond. */
    public static final int BOLD = 0x40000000;
    /** Both stereo masks. */
    public static final int STEREO_MASK = STEREO1_MASK | STEREO2_MASK;

    MolAtom atom1;
    MolAtom atom2;
    private int flags;
    private int setSeq;
    private String querystr;
    /** The graph owning this bond. */
    transient MoleculeGraph parent;

    /** Creates a single bond. */
    public MolBond(MolAtom a1, MolAtom a2) {
        this(a1, a2, SINGLE);
    }

    /** Creates a bond with the given flags (type and stereo bits). */
    public MolBond(MolAtom a1, MolAtom a2, int flags) {
        atom1 = a1;
        atom2 = a2;
        this.flags = flags;
    }

    /** Creates a copy of this bond between the given atoms (not added to the atoms). */
    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        MolBond b = (MolBond) clone();
        b.atom1 = a1;
        b.atom2 = a2;
        b.parent = null;
        return b;
    }

    public Object clone() {
        try {
            MolBond b = (MolBond) super.clone();
            // The copy shares both atoms but has no parent, so its changes are not reported to the
            // original graph.
            b.parent = null;
            return b;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public final MolAtom getAtom1() {
        return atom1;
    }

    public final MolAtom getAtom2() {
        return atom2;
    }

    /** The atom at the other end of the bond, or null if a is not an end. */
    public MolAtom getOtherAtom(MolAtom a) {
        if (a == atom1) {
            return atom2;
        }
        if (a == atom2) {
            return atom1;
        }
        return null;
    }

    /** The molecule graph the bond belongs to. */
    public MoleculeGraph getParent() {
        return parent;
    }

    public int getType() {
        return flags & TYPE_MASK;
    }

    public void setType(int type) {
        // Only the low 4 bits of type are stored, and all stereo and other flag bits are kept.
        flags = (flags & ~TYPE_MASK) | (type & TYPE_MASK);
        changed();
    }

    /** Tells the parent graph that the bond changed. */
    private void changed() {
        // A bond that is not in a graph has nobody to notify.
        if (parent != null) {
            parent.incGrinvCC();
        }
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
        changed();
    }

    /** Sets the flag bits selected by mask. */
    public void setFlags(int f, int mask) {
        flags = (flags & ~mask) | (f & mask);
        changed();
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int s) {
        setSeq = s;
    }

    /** Query string of the bond (SMARTS) or null. */
    public String getQuerystr() {
        return querystr;
    }

    void setQuerystrInternal(String s) {
        querystr = s;
    }

    public boolean isQuery() {
        int t = getType();
        // Types 5 to 7 are the combined query types, and ANY also counts as a query.
        return querystr != null || t == ANY || (t >= SINGLE_OR_DOUBLE && t <= DOUBLE_OR_AROMATIC);
    }

    public boolean isCoordinate() {
        return getType() == COORDINATION;
    }

    public boolean isBold() {
        return (flags & BOLD) != 0;
    }

    /** Position variation bond: one end is a multicenter atom. */
    public boolean isPositionVariation() {
        return (atom1 != null && atom1.getAtno() == MolAtom.MULTICENTER)
            || (atom2 != null && atom2.getAtno() == MolAtom.MULTICENTER);
    }

    /** Swaps the two ends of the bond. */
    public void swap() {
        MolAtom a = atom1;
        atom1 = atom2;
        atom2 = a;
    }

    /** Length of the bond from the atom coordinates. */
    public double getLength() {
        // Both atoms must be set and have locations.
        return atom1.getLocation().distance(atom2.getLocation());
    }

    /**
     * The wedge of the bond as seen from the given atom: UP or DOWN from the
     * first atom are reversed when seen from the second atom.
     */
    public int getStereo1(MolAtom a) {
        int s = flags & STEREO1_MASK;
        if (a == atom1 || s == 0 || s == WAVY) {
            return s;
        }
        // Seen from the second atom, UP and DOWN swap: 0x10 ^ 0x30 = 0x20 and 0x20 ^ 0x30 = 0x10.
        // No wedge and WAVY have no direction, so they are returned as they are.
        return s ^ STEREO1_MASK;
    }

    /**
     * Steps the wedge of the bond: none, up, down, none. Returns false when it
     * wrapped around to none.
     */
    public boolean stepWedge() {
        int s = flags & STEREO1_MASK;
        if (s == 0) {
            setFlags(UP, STEREO1_MASK);
            return true;
        } else if (s == UP) {
            setFlags(DOWN, STEREO1_MASK);
            return true;
        }
        setFlags(0, STEREO1_MASK);
        return false;
    }

    /**
     * Steps the wedges of the bonds like an odometer. Returns false when every
     * combination has been visited (all wedges are back to none).
     */
    public static boolean stepWedge(MolBond[] bonds) {
        for (int i = 0; i < bonds.length; i++) {
            // A bond that wraps back to none carries over to the next bond, as on an odometer. For
            // n bonds, the calls visit all 3^n combinations before returning false. An empty array
            // returns false at once.
            if (bonds[i].stepWedge()) {
                return true;
            }
        }
        return false;
    }

    /** Reference ligand at the first atom for the cis/trans information. */
    public MolAtom getCTAtom1() {
        return ctLigand(atom1, atom2);
    }

    /** Reference ligand at the second atom for the cis/trans information. */
    public MolAtom getCTAtom4() {
        return ctLigand(atom2, atom1);
    }

    private MolAtom ctLigand(MolAtom a, MolAtom other) {
        MolAtom best = null;
        int bestIdx = Integer.MAX_VALUE;
        for (int i = 0; i < a.getBondCount(); i++) {
            MolAtom l = a.getLigand(i);
            if (l == other) {
                continue;
            }
            // With a parent, the ligand with the lowest index in the graph wins, which keeps the
            // choice stable. Without one, the bond position at the atom is used instead.
            int idx = parent != null ? parent.indexOf(l) : i;
            // A ligand with a negative index is taken only as the first candidate. This returns
            // null when the atom has no ligand other than the far end of this bond.
            if (best == null || (idx >= 0 && idx < bestIdx)) {
                best = l;
                bestIdx = idx;
            }
        }
        return best;
    }

    /** Cis/trans stereo of the bond from the coordinates, relative to the CT atoms. */
    public int calcStereo2() {
        return calcStereo2(getCTAtom1(), getCTAtom4());
    }

    /**
     * Cis/trans stereo of the double bond from the coordinates, seen from
     * ligand a1 of the first atom and a4 of the second atom: CIS, TRANS,
     * CTUNSPEC for wavy, or 0 if it cannot be determined.
     */
    public int calcStereo2(MolAtom a1, MolAtom a4) {
        if (getType() != DOUBLE || a1 == null || a4 == null) {
            return 0;
        }
        // If a1 has no bond to atom1, the two ligands are taken to be given in the other order and
        // are swapped. After this, a1 belongs to atom1 and a4 to atom2.
        if (a1.getBondTo(atom1) == null) {
            MolAtom t = a1;
            a1 = a4;
            a4 = t;
        }
        // A wavy wedge or a crossed bond makes the result unspecified before any geometry is used.
        if ((flags & STEREO1_MASK) == WAVY || (flags & CT_CROSSED) != 0
                || (flags & CTUMASK) == CTUNSPEC) {
            return CTUNSPEC;
        }
        for (int i = 0; i < 2; i++) {
            MolAtom a = i == 0 ? atom1 : atom2;
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                // A wavy wedge on a neighbouring bond counts only when it starts at this bond's
                // end, because wedges are read from the first atom.
                if (b != this && b.getAtom1() == a && (b.getFlags() & STEREO1_MASK) == WAVY) {
                    return CTUNSPEC;
                }
            }
        }
        DPoint3 p2 = atom1.getLocation(), p3 = atom2.getLocation();
        DPoint3 p1 = a1.getLocation(), p4 = a4.getLocation();
        double bx = p3.x - p2.x, by = p3.y - p2.y, bz = p3.z - p2.z;
        // n1 and n4 are the normals of the planes through the bond and each ligand. Take p2 =
        // (0,0,0), p3 = (1,0,0), p1 = (-1,1,0) and p4 = (2,1,0). Both normals are then (0,0,1), so
        // dot = 1 > 0 and the result is CIS.
        double[] n1 = cross(bx, by, bz, p1.x - p2.x, p1.y - p2.y, p1.z - p2.z);
        double[] n4 = cross(bx, by, bz, p4.x - p3.x, p4.y - p3.y, p4.z - p3.z);
        double dot = n1[0] * n4[0] + n1[1] * n4[1] + n1[2] * n4[2];
        double l = Math.sqrt((n1[0] * n1[0] + n1[1] * n1[1] + n1[2] * n1[2])
                           * (n4[0] * n4[0] + n4[1] * n4[1] + n4[2] * n4[2]));
        // This returns 0 when a ligand lies on the bond axis, which gives a zero normal. It also
        // returns 0 when the cosine between the normals is below 0.001, meaning the planes are
        // nearly perpendicular.
        if (l < 1e-12 || Math.abs(dot) < 1e-3 * l) {
            return 0;
        }
        return dot > 0 ? CIS : TRANS;
    }

    private static double[] cross(double ax, double ay, double az, double bx, double by, double bz) {
        return new double[] {ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx};
    }

    /**
     * Converts cis/trans information given relative to the CT atoms into
     * information relative to ligands a1 and a4: it flips if exactly one of
     * the reference ligands differs.
     */
    public int transformCT(MolAtom a1, MolAtom a4, int ct) {
        if ((ct & CT_CROSSED) != 0) {
            return CTUNSPEC;
        }
        int v = ct & CTUMASK;
        if (v == 0 || v == CTUNSPEC) {
            return v;
        }
        // Only a1 is checked for null. Like calcStereo2, this puts a1 on atom1's side first.
        if (a1 != null && a1.getBondTo(atom1) == null) {
            MolAtom t = a1;
            a1 = a4;
            a4 = t;
        }
        // Changing exactly one reference ligand turns cis into trans. Changing both leaves the
        // value unchanged.
        boolean flip = (a1 != getCTAtom1()) ^ (a4 != getCTAtom4());
        return flip ? v ^ CTUMASK : v;
    }

    /**
     * Desired bond length in Angstroms for the given elements and bond type:
     * the sum of covalent radii shortened for multiple bonds.
     */
    public static double desiredLength(int atno1, int atno2, int type, int dim) {
        // Outside 3D, every bond gets 1.54 regardless of elements and type.
        if (dim != 3) {
            return 1.54;
        }
        double r = MolAtom.covalentRadiusOf(atno1, 1) + MolAtom.covalentRadiusOf(atno2, 1);
        switch (type) {
            case DOUBLE:
                // For a radius sum of 1.54, this gives about 1.34.
                return r * 0.87;
            case TRIPLE:
                return r * 0.78;
            case AROMATIC:
                return r * 0.91;
            default:
                return r;
        }
    }

    public String toString() {
        return "MolBond(" + (atom1 != null ? atom1.getSymbol() : "?") + "-"
             + (atom2 != null ? atom2.getSymbol() : "?") + ", type=" + getType() + ")";
    }
}
