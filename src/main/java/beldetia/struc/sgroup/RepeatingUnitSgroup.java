package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Polymer S-group (structural repeating unit, copolymer, crosslink ...).
 * Ladder type polymers have four crossing bonds, two at the head and two at
 * the tail; the bond correspondence tells which head bond continues which
 * tail bond.
 */
public class RepeatingUnitSgroup extends Sgroup {

    private static final long serialVersionUID = -2684011870264431853L;

    /** Atomic number of the star atoms closing open polymer ends. */
    public static final int STAR_ATNO = 137;

    private MolBond[] headCrossingBonds = null;
    private MolBond[] tailCrossingBonds = null;
    private MolBond[] bondCorrespondence = null;
    private boolean flipped = false;
    private List<MolAtom> starAtoms = new ArrayList<MolAtom>();

    /**
     * Creates a polymer group with head-to-tail connectivity.
     * @param mol the parent molecule
     * @param type the group type
     */
    public RepeatingUnitSgroup(Molecule mol, int type) {
        super(mol, type);
    }

    /**
     * Creates a polymer group.
     * @param mol the parent molecule
     * @param conn connectivity: "hh" head-to-head, "eu" either/unknown,
     *        anything else head-to-tail
     * @param type the group type
     */
    public RepeatingUnitSgroup(Molecule mol, String conn, int type) {
        super(mol, type);
        setConnectivity(connectivityOf(conn));
    }

    protected RepeatingUnitSgroup(RepeatingUnitSgroup orig, Molecule cloneMol,
            Sgroup parent, int[] copyToOrig) {
        super(orig, cloneMol, parent, copyToOrig);
        flipped = orig.flipped;
        // Crossing bond arrays and star atoms are mapped through atom positions into the clone.
        Molecule om = orig.getParentMolecule();
        headCrossingBonds = mapBonds(orig.headCrossingBonds, om, cloneMol, copyToOrig);
        tailCrossingBonds = mapBonds(orig.tailCrossingBonds, om, cloneMol, copyToOrig);
        bondCorrespondence = mapBonds(orig.bondCorrespondence, om, cloneMol, copyToOrig);
        for (MolAtom a : orig.starAtoms) {
            int i = om != null ? om.indexOf(a) : -1;
            if (i >= 0 && cloneMol != null) {
                MolAtom c = cloneAtom(i, cloneMol, copyToOrig);
                if (c != null) {
                    starAtoms.add(c);
                }
            }
        }
    }

    private static MolAtom cloneAtom(int idx, Molecule cloneMol, int[] copyToOrig) {
        // Without a map the clone is taken to keep the original atom order. With one,
        // copyToOrig[i] is the original index of clone atom i and the first match wins.
        if (copyToOrig == null) {
            return idx < cloneMol.getAtomCount() ? cloneMol.getAtom(idx) : null;
        }
        for (int i = 0; i < copyToOrig.length; i++) {
            if (copyToOrig[i] == idx) {
                return cloneMol.getAtom(i);
            }
        }
        return null;
    }

    private static MolBond[] mapBonds(MolBond[] bonds, Molecule om, Molecule cm,
            int[] copyToOrig) {
        if (bonds == null || om == null || cm == null) {
            return null;
        }
        MolBond[] res = new MolBond[bonds.length];
        for (int i = 0; i < bonds.length; i++) {
            MolBond b = bonds[i];
            MolAtom a1 = cloneAtom(om.indexOf(b.getAtom1()), cm, copyToOrig);
            MolAtom a2 = cloneAtom(om.indexOf(b.getAtom2()), cm, copyToOrig);
            // All or nothing: one bond whose ends are missing, or no longer bonded in the clone,
            // makes the whole array null.
            if (a1 == null || a2 == null || a1.getBondTo(a2) == null) {
                return null;
            }
            res[i] = a1.getBondTo(a2);
        }
        return res;
    }

    protected Sgroup cloneSgroup(Molecule clonedMol, Sgroup parent,
            int[] clonedAtomNumbers) {
        return new RepeatingUnitSgroup(this, clonedMol, parent, clonedAtomNumbers);
    }

    /**
     * Converts a connectivity string to a connectivity value.
     * @param conn "hh", "eu" or "ht"
     * @return the value
     */
    public static int connectivityOf(String conn) {
        if (conn == null) {
            return SCN_HEAD_TO_TAIL;
        }
        // Case-insensitive prefix match after trimming: "HH", " hh " and "hhx" give head-to-head.
        // Null and anything unmatched give head-to-tail.
        String c = conn.trim().toLowerCase();
        if (c.startsWith("hh")) {
            return SCN_HEAD_TO_HEAD;
        } else if (c.startsWith("eu")) {
            return SCN_EITHER_UNKNOWN;
        }
        return SCN_HEAD_TO_TAIL;
    }

    /**
     * Returns the polymer superscript: "hh", "ht" or "eu".
     * @return the superscript
     */
    public String getSuperscript() {
        switch (getConnectivity()) {
            case SCN_HEAD_TO_HEAD:
                return "hh";
            case SCN_EITHER_UNKNOWN:
                return "eu";
            default:
                return "ht";
        }
    }

    public String getSubscript() {
        String s = super.getSubscript();
        // Only SRU groups fall back to "n"; other types keep an empty subscript.
        if (s.length() == 0 && getType() == ST_SRU) {
            return "n";
        }
        return s;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean f) {
        flipped = f;
    }

    // ---------------------------------------------------------------- crossing bonds

    public MolBond[] getHeadCrossingBonds() {
        return headCrossingBonds;
    }

    public void setHeadCrossingBonds(MolBond[] b) {
        headCrossingBonds = b;
    }

    public MolBond[] getTailCrossingBonds() {
        return tailCrossingBonds;
    }

    public void setTailCrossingBonds(MolBond[] b) {
        tailCrossingBonds = b;
    }

    public MolBond[] getBondCorrespondence() {
        return bondCorrespondence;
    }

    public void setBondCorrespondence(MolBond[] b) {
        bondCorrespondence = b;
    }

    /**
     * Puts two crossing bonds under one bracket: the first call gives the
     * head bonds, the second the tail bonds of a ladder polymer.
     * @param b1 first crossing bond
     * @param b2 second crossing bond
     */
    public void mergeBrackets(MolBond b1, MolBond b2) {
        // The first call fills the head bonds; every later call replaces the tail bonds.
        if (headCrossingBonds == null) {
            headCrossingBonds = new MolBond[] {b1, b2};
        } else {
            tailCrossingBonds = new MolBond[] {b1, b2};
            // Built only once, as pairs: head 0 with tail 0, then head 1 with tail 1. Later tail
            // changes leave it as it was.
            if (bondCorrespondence == null) {
                bondCorrespondence = new MolBond[] {headCrossingBonds[0],
                    tailCrossingBonds[0], headCrossingBonds[1], tailCrossingBonds[1]};
            }
        }
    }

    /**
     * Tells whether this is a ladder type polymer: four crossing bonds or
     * merged head and tail bonds.
     * @return true for ladder polymers
     */
    public boolean containsLadderTypePolymer() {
        // Merged brackets count even when fewer than four crossing bonds are found.
        return (headCrossingBonds != null && tailCrossingBonds != null)
            || findCrossingBonds().length == 4;
    }

    // ---------------------------------------------------------------- star atoms

    /**
     * Closes the open ends of the repeating unit with star atoms: while the
     * group has fewer than two crossing bonds, a star atom is bonded to an end
     * atom of the unit (an atom with the fewest neighbours in the unit),
     * 1.54 away from its neighbours.
     */
    public void addStarAtoms() {
        Molecule m = getParentMolecule();
        if (m == null || getAtomCount() == 0) {
            return;
        }
        // Two or more crossing bonds mean nothing is added; one crossing bond gives one star atom.
        int need = 2 - findCrossingBonds().length;
        List<MolAtom> used = new ArrayList<MolAtom>();
        // Crossing atoms start as used so stars go on other atoms.
        for (MolAtom a : getCrossingAtoms(findCrossingBonds())) {
            used.add(a);
        }
        while (need > 0) {
            MolAtom end = null;
            int best = Integer.MAX_VALUE;
            // Scanning downward with <= makes ties go to the lowest index. Neighbours are counted
            // inside the group only, and star atoms are not group atoms.
            for (int i = getAtomCount() - 1; i >= 0; i--) {
                MolAtom a = getAtom(i);
                // A one-atom group may take both stars.
                if (used.contains(a) && getAtomCount() > 1) {
                    continue;
                }
                int n = 0;
                for (int j = 0; j < a.getBondCount(); j++) {
                    if (hasAtom(a.getBond(j).getOtherAtom(a))) {
                        n++;
                    }
                }
                if (n <= best) {
                    best = n;
                    end = a;
                }
            }
            if (end == null) {
                break;
            }
            used.add(end);
            DPoint3 d = new DPoint3();
            // Sum of vectors from every neighbour to the end atom, with outside atoms and earlier
            // stars included, so the star points away from them. End at (0,0) with one neighbour
            // at (1.54,0) puts the star at (-1.54,0).
            for (int j = 0; j < end.getBondCount(); j++) {
                MolAtom o = end.getBond(j).getOtherAtom(end);
                d.x += end.getX() - o.getX();
                d.y += end.getY() - o.getY();
            }
            double len = Math.sqrt(d.x * d.x + d.y * d.y);
            // With no neighbours, or neighbours that cancel out, the first star goes to -x and the
            // second to +x.
            if (len < 1e-6) {
                d.x = need == 2 ? -1 : 1;
                d.y = 0;
                len = 1;
            }
            MolAtom star = new MolAtom(STAR_ATNO, end.getX() + 1.54 * d.x / len,
                    end.getY() + 1.54 * d.y / len, end.getZ());
            // The star is added to the molecule and bonded, but not added to the group.
            m.add(star);
            m.add(new MolBond(end, star));
            starAtoms.add(star);
            need--;
        }
    }

    /** Removes the star atoms added by {@link #addStarAtoms()}. */
    public void removeStarAtoms() {
        Molecule m = getParentMolecule();
        // Stars already gone from the molecule are skipped; the list is cleared in either case.
        for (MolAtom a : starAtoms) {
            if (m != null && m.indexOf(a) >= 0) {
                m.removeAtom(a);
            }
        }
        starAtoms.clear();
        // Head and tail crossing bonds are reset too, but the bond correspondence is kept.
        headCrossingBonds = null;
        tailCrossingBonds = null;
    }
}
