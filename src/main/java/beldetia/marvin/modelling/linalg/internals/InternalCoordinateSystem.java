package beldetia.marvin.modelling.linalg.internals;

import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Vector;

/**
 * The internal coordinates of one molecule over a shared Cartesian coordinate array: every bond,
 * every bond angle (or its cosine for nearly straight angles when cosine angles are enabled),
 * every proper torsion and, at atoms with three neighbours, the three out-of-plane angles. It also
 * keeps the atom pairs that are 1-2 or 1-3 neighbours ("close") and the 1-4 pairs.
 */
public class InternalCoordinateSystem {

    /** Angles at least this wide (degrees) get a cosine coordinate when cosine angles are on. */
    public static final double COS_ANGLE_LIMIT = 170.0;
    /** Torsions over an angle at least this wide (degrees) are left out: their value is undefined. */
    public static final double LINEAR_TORSION_LIMIT = 175.0;

    private Molecule m;
    private double[] crd = new double[0];
    private boolean cosAngleEnabled = false;
    private final Vector<InternalCoordinate> internals = new Vector<InternalCoordinate>();
    private final HashMap<String, InternalCoordinate> hm = new HashMap<String, InternalCoordinate>();
    /**
     * Empty until the first build; the returned arrays are replaced on each build.
     */
    private BitSet[] close = new BitSet[0];
    private BitSet[] close14 = new BitSet[0];

    public InternalCoordinateSystem() {
    }

    public void setCosAngleEnabled(boolean b) {
        cosAngleEnabled = b;
    }

    public boolean isCosAngleEnabled() {
        return cosAngleEnabled;
    }

    public Molecule getM() {
        return m;
    }

    /**
     * Takes the coordinates of the atoms of m and builds all internal coordinates and neighbour
     * sets; earlier contents are dropped.
     */
    public void setM(Molecule m) {
        // The coordinates are copied once; later moves of m's atoms are not seen. The neighbours
        // come from m's connection table.
        this.m = m;
        int n = m.getAtomCount();
        crd = new double[3 * n];
        for (int i = 0; i < n; i++) {
            crd[3 * i] = m.getAtom(i).getX();
            crd[3 * i + 1] = m.getAtom(i).getY();
            crd[3 * i + 2] = m.getAtom(i).getZ();
        }
        build(m.getCtab());
    }

    /**
     * Builds the coordinates from a neighbour table over the current Cartesian array.
     */
    public void setConnections(int[][] ctab, double[] cartesian) {
        // The array is kept by reference, so changes to it show in every coordinate.
        this.m = null;
        this.crd = cartesian;
        build(ctab);
    }

    private void build(int[][] ctab) {
        int n = ctab.length;
        // Keys from an earlier build would otherwise still map to coordinates of the old
        // connections.
        internals.clear();
        hm.clear();
        // bonds
        for (int i = 0; i < n; i++) {
            for (int j : ctab[i]) {
                // Each bond is added once, from its lower-numbered atom, assuming every bond is
                // listed at both ends.
                if (i < j) {
                    add(new Internals.InternalBondLength(crd, new int[] {i, j}));
                }
            }
        }
        // angles
        for (int j = 0; j < n; j++) {
            for (int a = 0; a < ctab[j].length; a++) {
                // Each neighbour pair gives one angle at j. E.g. four neighbours give 6 angles.
                for (int b = a + 1; b < ctab[j].length; b++) {
                    int[] at = {ctab[j][a], j, ctab[j][b]};
                    // The cosine or angle choice is made from the geometry at build time and is
                    // not revisited as atoms move.
                    if (cosAngleEnabled && angleDeg(at[0], at[1], at[2]) >= COS_ANGLE_LIMIT) {
                        add(new Internals.InternalCosAngle(crd, at));
                    } else {
                        add(new Internals.InternalBondAngle(crd, at));
                    }
                }
            }
        }
        // torsions around every bond j-k
        for (int j = 0; j < n; j++) {
            for (int k : ctab[j]) {
                // Each bond is handled once, from its lower-numbered end.
                if (j > k) {
                    continue;
                }
                for (int i : ctab[j]) {
                    // Near 180 degrees the torsion plane is undefined, so such torsions are
                    // skipped.
                    if (i == k || angleDeg(i, j, k) >= LINEAR_TORSION_LIMIT) {
                        continue;
                    }
                    for (int l : ctab[k]) {
                        // l == i skips three-membered rings, where the torsion would start and end
                        // at the same atom.
                        if (l == j || l == i || angleDeg(j, k, l) >= LINEAR_TORSION_LIMIT) {
                            continue;
                        }
                        add(new Internals.InternalDihedralAngle(crd, new int[] {i, j, k, l}));
                    }
                }
            }
        }
        // out-of-plane angles at atoms with three neighbours
        for (int j = 0; j < n; j++) {
            // Each neighbour is put last once, with the other two in positions 0 and 2, which the
            // key treats as the in-plane pair.
            if (ctab[j].length == 3) {
                int[] nb = ctab[j];
                add(new Internals.InternalOutOfPlane(crd, new int[] {nb[0], j, nb[1], nb[2]}));
                add(new Internals.InternalOutOfPlane(crd, new int[] {nb[0], j, nb[2], nb[1]}));
                add(new Internals.InternalOutOfPlane(crd, new int[] {nb[1], j, nb[2], nb[0]}));
            }
        }
        // neighbour sets
        close = new BitSet[n];
        close14 = new BitSet[n];
        for (int i = 0; i < n; i++) {
            close[i] = new BitSet(n);
            close14[i] = new BitSet(n);
            for (int j : ctab[i]) {
                // 1-2 and 1-3 neighbours. Excluding k == i keeps the atom out of its own set.
                close[i].set(j);
                for (int k : ctab[j]) {
                    if (k != i) {
                        close[i].set(k);
                    }
                }
            }
        }
        for (int i = 0; i < n; i++) {
            for (int j : ctab[i]) {
                for (int k : ctab[j]) {
                    for (int l : ctab[k]) {
                        // Ring atoms also reached in one or two bonds stay only in close, so the
                        // two sets never overlap.
                        if (l != i && !close[i].get(l)) {
                            close14[i].set(l);
                        }
                    }
                }
            }
        }
    }

    private double angleDeg(int i, int j, int k) {
        double[] u = {crd[3 * i] - crd[3 * j], crd[3 * i + 1] - crd[3 * j + 1], crd[3 * i + 2] - crd[3 * j + 2]};
        double[] v = {crd[3 * k] - crd[3 * j], crd[3 * k + 1] - crd[3 * j + 1], crd[3 * k + 2] - crd[3 * j + 2]};
        double c = Internals.norm(Internals.cross(u, v));
        // atan2 of |u x v| and u·v gives 0..180 degrees and stays accurate near 0 and 180.
        return Math.toDegrees(Math.atan2(c, Internals.dot(u, v)));
    }

    private void add(InternalCoordinate ic) {
        internals.add(ic);
        // A later coordinate with the same key replaces the map entry, but both stay in the list.
        hm.put(getKeyForInternalCoordinate(ic), ic);
    }

    public InternalCoordinate[] getInternalCoordinates() {
        return internals.toArray(new InternalCoordinate[internals.size()]);
    }

    public InternalCoordinate[] getInternalsForType(int type) {
        Vector<InternalCoordinate> v = new Vector<InternalCoordinate>();
        for (InternalCoordinate ic : internals) {
            if (ic.getType() == type) {
                v.add(ic);
            }
        }
        return v.toArray(new InternalCoordinate[v.size()]);
    }

    /**
     * Removes the given coordinate object (compared by identity).
     */
    public void removeInternalCoordinate(InternalCoordinate ic) {
        for (int i = 0; i < internals.size(); i++) {
            // Only the first identical entry is removed.
            if (internals.get(i) == ic) {
                internals.remove(i);
                break;
            }
        }
        String key = getKeyForInternalCoordinate(ic);
        // The entry is removed only if it maps to this object, so another coordinate with the same
        // key keeps its entry.
        if (hm.get(key) == ic) {
            hm.remove(key);
        }
    }

    /**
     * Puts newIc in the place of oldIc; newIc follows this system's coordinate array from now on.
     */
    public void replaceInternalCoordinate(InternalCoordinate oldIc, InternalCoordinate newIc) {
        newIc.setCartesianCoordinates(crd);
        for (int i = 0; i < internals.size(); i++) {
            if (internals.get(i) == oldIc) {
                internals.set(i, newIc);
                String key = getKeyForInternalCoordinate(oldIc);
                if (hm.get(key) == oldIc) {
                    hm.remove(key);
                }
                hm.put(getKeyForInternalCoordinate(newIc), newIc);
                return;
            }
        }
        // If oldIc is not found, newIc is appended instead.
        add(newIc);
    }

    /**
     * Coordinates by getKeyForInternalCoordinate.
     */
    public HashMap getInternalCoordinateHashMap() {
        // The live map is returned, so callers see later changes and can change it.
        return hm;
    }

    /**
     * A key that does not depend on the direction the atoms are listed in: "type:atoms" with the
     * atom list read from the end whose first index is lower (for out-of-plane angles the two
     * in-plane atoms are sorted).
     */
    public static String getKeyForInternalCoordinate(InternalCoordinate ic) {
        int[] a = ic.getAtomIndeces().clone();
        if (ic.getType() == InternalCoordinate.OUT_OF_PLANE) {
            if (a[0] > a[2]) {
                int t = a[0];
                a[0] = a[2];
                a[2] = t;
            }
        } else {
            boolean reverse = false;
            // E.g. torsion 7,3,2,1 becomes "3:1,2,3,7", and out-of-plane 5,1,3,2 becomes
            // "4:3,1,5,2". A palindromic list is kept as it is.
            for (int i = 0, j = a.length - 1; i < j; i++, j--) {
                if (a[i] != a[j]) {
                    reverse = a[i] > a[j];
                    break;
                }
            }
            if (reverse) {
                for (int i = 0, j = a.length - 1; i < j; i++, j--) {
                    int t = a[i];
                    a[i] = a[j];
                    a[j] = t;
                }
            }
        }
        StringBuilder sb = new StringBuilder().append(ic.getType()).append(':');
        for (int i = 0; i < a.length; i++) {
            sb.append(i > 0 ? "," : "").append(a[i]);
        }
        return sb.toString();
    }

    public double[] getCartesianCoordinates() {
        return crd;
    }

    /**
     * Sets the array all coordinates read from (kept by reference).
     */
    public void setCartesianCoordinates(double[] cartesian) {
        // Only the array is swapped. Angle/cosine choices, torsions and neighbour sets are not
        // rebuilt.
        crd = cartesian;
        for (InternalCoordinate ic : internals) {
            ic.setCartesianCoordinates(cartesian);
        }
    }

    /**
     * For each atom, the atoms one or two bonds away.
     */
    public BitSet[] getCloseAtoms() {
        return close;
    }

    /**
     * For each atom, the atoms three bonds away that are not also one or two bonds away.
     */
    public BitSet[] getClose14Atoms() {
        return close14;
    }
}
