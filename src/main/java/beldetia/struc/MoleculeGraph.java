package beldetia.struc;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.gearch.MoleculeGearch;
import beldetia.struc.gearch.MoleculeGraphGearch;

import java.util.ArrayList;
import java.util.List;

/**
 * A molecular graph: an ordered list of atoms and bonds. Ring information,
 * fragments and graph invariants come from the search cache ({@link #gearch()}),
 * aromatization from the Aromata module, stereo parity and chirality from the
 * Parity module.
 */
public class MoleculeGraph implements java.io.Serializable, Cloneable, StereoConstants {

    private static final long serialVersionUID = 1L;

    /** Dearomatization (aromatize(int) argument). */
    public static final int AROM_NONE = 0;
    /** Basic aromatization. */
    public static final int AROM_BASIC = 1;
    /** General (Daylight like) aromatization, the default. */
    public static final int AROM_GENERAL = 2;
    /** Loose (MDL like) aromatization. */
    public static final int AROM_LOOSE = 3;
    /** Aromatization of substructure queries. */
    public static final int AROM_SUBSTRUCTURE = 4;

    /** Fragment kind of the plain connected components. */
    static final int FRAG_BASIC = 0;
    /** Fragment kind of the components merged by the molecule (e.g. S-groups). */
    static final int FRAG_MERGED = 1;

    protected MolAtom[] theAtoms = new MolAtom[8];
    protected int atomCount;
    protected MolBond[] theBonds = new MolBond[8];
    protected int bondCount;
    protected int dim;
    private boolean absStereo;
    private boolean multiChiral;
    private boolean onlyFirstAtomInStereoCalculation = true;
    private int grinvOptions;
    /** Change counter of the graph (incremented on every change). */
    private long grinvCC = 1;
    /** The graph containing this one (e.g. an R-group definition's molecule), or null. */
    protected transient MoleculeGraph parentGraph;
    private transient MoleculeGraphGearch gearch;
    private transient SmolView smolView;
    private transient MarvinModule parityModule;
    private transient MarvinModule localParityModule;
    /** True while the Parity module analyses this graph (its graph invariants must not ask for chirality). */
    private transient boolean inParityInit;
    private transient MPropertyContainer props;
    private transient Object lock;

    public MoleculeGraph() {
    }

    // ------------ change tracking ------------

    /** Increments the change counter only, caches are kept. */
    public void incGrinvCCOnly() {
        // The change counter is still raised, so the Kekule pairing and the Parity module are
        // refreshed on their next use.
        grinvCC++;
    }

    /** Increments the change counter and drops the graph invariant and ring caches. */
    public void incGrinvCC() {
        grinvCC++;
        if (gearch != null) {
            // Only the invariant data is dropped; the search cache object itself is kept.
            gearch.resetGrinv();
        }
    }

    /** Change counter of the atoms and bonds (not of their properties). */
    private transient long topologyCC;

    /** The structure changed: every cache is dropped. */
    protected void structureChanged() {
        // Dropping the search cache and raising topologyCC makes the next gearch() and smol()
        // rebuild from the current atoms and bonds.
        grinvCC++;
        topologyCC++;
        gearch = null;
    }

    /** Map from the atoms to their indexes. */
    private java.util.IdentityHashMap<MolAtom, Integer> atomIndexes() {
        // Atoms are matched by reference, not by equals.
        java.util.IdentityHashMap<MolAtom, Integer> m = new java.util.IdentityHashMap<MolAtom, Integer>(atomCount * 2);
        for (int i = 0; i < atomCount; i++) {
            m.put(theAtoms[i], Integer.valueOf(i));
        }
        return m;
    }

    /** Change counter: equal values mean the graph did not change meanwhile. */
    public long getGrinvCC() {
        return grinvCC;
    }

    public int getGrinvOptions() {
        return grinvOptions;
    }

    public void setGrinvOptions(int opts) {
        grinvOptions = opts;
        // An existing cache gets the new options at once; a new cache gets them in gearch().
        if (gearch != null) {
            gearch.setGrinvOptions(opts);
        }
    }

    /** The lock object for synchronized access (shared with the parent graph). */
    public Object getLock() {
        // Nested graphs synchronize on the lock of the topmost parent, so one graph and its parent
        // share a single lock.
        if (parentGraph != null) {
            return parentGraph.getLock();
        }
        Object l = lock;
        if (l == null) {
            // The lock is created only once, under the monitor of this graph. It is transient, so
            // it is recreated after deserialization.
            synchronized (this) {
                if (lock == null) {
                    lock = new Object();
                }
                l = lock;
            }
        }
        return l;
    }

    /** Restores the parent references of the atoms and bonds. */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        // After deserialization, an owner graph points its atoms and bonds back to itself. A graph
        // that does not own its atoms leaves their parents alone.
        if (isOwnerOfAtoms()) {
            for (int i = 0; i < atomCount; i++) {
                theAtoms[i].parent = this;
            }
            for (int i = 0; i < bondCount; i++) {
                theBonds[i].parent = this;
            }
        }
    }

    // ------------ atoms and bonds ------------

    public int getAtomCount() {
        return atomCount;
    }

    public int getBondCount() {
        return bondCount;
    }

    public MolAtom getAtom(int i) {
        // The array can be longer than the count, so indexes past the count are rejected here.
        if (i < 0 || i >= atomCount) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return theAtoms[i];
    }

    public MolBond getBond(int i) {
        if (i < 0 || i >= bondCount) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return theBonds[i];
    }

    /** A new array of the atoms. */
    public MolAtom[] getAtomArray() {
        return java.util.Arrays.copyOf(theAtoms, atomCount);
    }

    /** A new array of the bonds. */
    public MolBond[] getBondArray() {
        return java.util.Arrays.copyOf(theBonds, bondCount);
    }

    public int indexOf(MolAtom a) {
        for (int i = 0; i < atomCount; i++) {
            if (theAtoms[i] == a) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(MolBond b) {
        for (int i = 0; i < bondCount; i++) {
            if (theBonds[i] == b) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(MolAtom a) {
        return indexOf(a) >= 0;
    }

    public boolean contains(MolBond b) {
        return indexOf(b) >= 0;
    }

    /** Whether every atom and bond of g is in this graph. */
    public boolean contains(MoleculeGraph g) {
        for (int i = 0; i < g.getAtomCount(); i++) {
            if (!contains(g.getAtom(i))) {
                return false;
            }
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            if (!contains(g.getBond(i))) {
                return false;
            }
        }
        return true;
    }

    /** Whether the graph owns its atoms and bonds (a selection does not). */
    protected boolean isOwnerOfAtoms() {
        return true;
    }

    /** Adds an atom (if not yet in the graph). */
    public void add(MolAtom a) {
        // An atom is added only once, by identity; a second add does nothing.
        if (contains(a)) {
            return;
        }
        // The capacity grows as n * 2 + 1 (8 becomes 17), which also grows an array of length 0.
        if (atomCount == theAtoms.length) {
            theAtoms = java.util.Arrays.copyOf(theAtoms, atomCount * 2 + 1);
        }
        theAtoms[atomCount++] = a;
        if (isOwnerOfAtoms()) {
            a.parent = this;
        }
        structureChanged();
    }

    /**
     * Adds a bond (if not yet in the graph). In an owner graph the bond is
     * also put into the bond lists of its atoms, and missing end atoms are added.
     */
    public void add(MolBond b) {
        if (contains(b)) {
            return;
        }
        if (bondCount == theBonds.length) {
            theBonds = java.util.Arrays.copyOf(theBonds, bondCount * 2 + 1);
        }
        theBonds[bondCount++] = b;
        // Only an owner graph registers the bond with its atoms, adding any end atom that is
        // missing first. A null end is skipped.
        if (isOwnerOfAtoms()) {
            b.parent = this;
            MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
            if (a1 != null) {
                if (!contains(a1)) {
                    add(a1);
                }
                a1.add(b);
            }
            if (a2 != null) {
                if (!contains(a2)) {
                    add(a2);
                }
                a2.add(b);
            }
        }
        structureChanged();
    }

    /** Removes an atom with its bonds. */
    public void removeAtom(MolAtom a) {
        int i = indexOf(a);
        if (i >= 0) {
            removeAtom(i);
        }
    }

    /** Removes the atom with the given index and its bonds. */
    public void removeAtom(int i) {
        MolAtom a = theAtoms[i];
        if (isOwnerOfAtoms()) {
            // The loop runs backwards because each removeBond also removes the bond from this
            // atom's own bond list.
            for (int j = a.getBondCount() - 1; j >= 0; j--) {
                removeBond(a.getBond(j));
            }
        } else {
            // This graph does not own its atoms, so the atom's bond list may contain bonds outside
            // the graph. Only this graph's bonds are searched and removed.
            for (int j = bondCount - 1; j >= 0; j--) {
                MolBond b = theBonds[j];
                if (b.getAtom1() == a || b.getAtom2() == a) {
                    removeBond(j);
                }
            }
        }
        System.arraycopy(theAtoms, i + 1, theAtoms, i, atomCount - i - 1);
        theAtoms[--atomCount] = null;
        // The parent is cleared only if the atom still points to this graph.
        if (isOwnerOfAtoms() && a.parent == this) {
            a.parent = null;
        }
        structureChanged();
    }

    /** Removes a bond; in an owner graph also from its atoms. */
    public void removeBond(MolBond b) {
        int i = indexOf(b);
        if (i >= 0) {
            removeBond(i);
        }
    }

    /** Removes the bond with the given index. */
    public void removeBond(int i) {
        MolBond b = theBonds[i];
        System.arraycopy(theBonds, i + 1, theBonds, i, bondCount - i - 1);
        theBonds[--bondCount] = null;
        // A bond that has moved on to another graph (fused into it) stays in its atoms.
        if (isOwnerOfAtoms() && (b.parent == this || b.parent == null)) {
            if (b.getAtom1() != null) {
                b.getAtom1().removeBond(b);
            }
            if (b.getAtom2() != null) {
                b.getAtom2().removeBond(b);
            }
            // The parent is cleared only if the bond still points to this graph.
            if (b.parent == this) {
                b.parent = null;
            }
        }
        structureChanged();
    }

    /** Removes every atom and bond. */
    public void removeAll() {
        // The bonds are removed first, so each removeAtom finds no bonds left to remove.
        for (int i = bondCount - 1; i >= 0; i--) {
            removeBond(i);
        }
        for (int i = atomCount - 1; i >= 0; i--) {
            removeAtom(i);
        }
    }

    /** Replaces a bond by another one at the same index. */
    public void replaceBond(MolBond oldb, MolBond newb) {
        int i = indexOf(oldb);
        if (i < 0) {
            return;
        }
        if (isOwnerOfAtoms()) {
            // The old bond is replaced in the lists of its own end atoms, and the new bond goes to
            // the end of each list.
            replaceInAtom(oldb.getAtom1(), oldb, newb);
            replaceInAtom(oldb.getAtom2(), oldb, newb);
            newb.parent = this;
            if (oldb.parent == this) {
                oldb.parent = null;
            }
        }
        theBonds[i] = newb;
        structureChanged();
    }

    private static void replaceInAtom(MolAtom a, MolBond oldb, MolBond newb) {
        if (a == null) {
            return;
        }
        // Even when the atom did not list the old bond, the new bond is still added to it.
        int k = a.indexOf(oldb);
        if (k >= 0) {
            a.removeBond(k);
        }
        a.add(newb);
    }

    /**
     * Merges atom a into atom b: the bonds of a are moved to b (bonds that
     * would duplicate an existing bond of b are dropped) and a is removed.
     */
    public void mergeAtoms(MolAtom a, MolAtom b) {
        if (a == b) {
            return;
        }
        // The loop runs backwards because a.removeBond(j) shortens the list of a.
        for (int j = a.getBondCount() - 1; j >= 0; j--) {
            MolBond bond = a.getBond(j);
            MolAtom other = bond.getOtherAtom(a);
            a.removeBond(j);
            // A bond to b itself, or to an atom b is already bound to, would become a loop or a
            // duplicate bond, so it is dropped.
            if (other == b || b.isBoundTo(other)) {
                other.removeBond(bond);
                int bi = indexOf(bond);
                if (bi >= 0) {
                    // The bond is taken out of the array directly because both atoms have already
                    // dropped it. The final removeAtom then raises the change counters.
                    System.arraycopy(theBonds, bi + 1, theBonds, bi, bondCount - bi - 1);
                    theBonds[--bondCount] = null;
                }
                continue;
            }
            if (bond.getAtom1() == a) {
                MolAtom.setAtom1(bond, b);
            } else {
                MolAtom.setAtom2(bond, b);
            }
            b.add(bond);
        }
        // By now a has no bonds left, so only the atom itself is removed.
        removeAtom(a);
    }

    public boolean isEmpty() {
        return atomCount == 0;
    }

    /** Whether the graph is a single atom. */
    public boolean isAtom() {
        return atomCount == 1 && bondCount == 0;
    }

    /** Whether the graph is a single bond with its two atoms. */
    public boolean isBond() {
        return atomCount == 2 && bondCount == 1;
    }

    /** Whether the graph is a molecule (more than a single atom or bond). */
    public boolean isMolecule() {
        return !isAtom() && !isBond();
    }

    // ------------ dimension, coordinates ------------

    public int getDim() {
        return dim;
    }

    public void setDim(int d) {
        dim = d;
    }

    /** The first atom's location (the location of an atom or bond graph). */
    public DPoint3 getLocation() {
        return atomCount > 0 ? theAtoms[0].getLocation() : new DPoint3();
    }

    /** Center of the atom coordinates. */
    public DPoint3 calcCenter() {
        DPoint3 c = new DPoint3();
        calcCenter(c);
        return c;
    }

    /** Stores the center of the atom coordinates into c. */
    public void calcCenter(DPoint3 c) {
        double x = 0, y = 0, z = 0;
        for (int i = 0; i < atomCount; i++) {
            x += theAtoms[i].getX();
            y += theAtoms[i].getY();
            z += theAtoms[i].getZ();
        }
        // Dividing by at least 1 puts the center of an empty graph at the origin.
        int n = Math.max(atomCount, 1);
        c.x = x / n;
        c.y = y / n;
        c.z = z / n;
    }

    /** Transforms the coordinates of every atom. */
    public void transform(CTransform3D t) {
        transform(t, true);
    }

    /** Transforms the coordinates of every atom; z is kept unless use3D. */
    public void transform(CTransform3D t, boolean use3D) {
        for (int i = 0; i < atomCount; i++) {
            theAtoms[i].transform(t, use3D);
        }
        // Moving atoms leaves the ring and invariant caches in place; only the counter is raised.
        incGrinvCCOnly();
    }

    /**
     * Computes new coordinates: dimension 2 gives a 2D layout (bond length
     * 1.54, no overlapping atoms), dimension 0 drops the coordinates.
     * @param d the dimension of the new coordinates
     * @param opts clean options (not used by the 2D layout)
     */
    public void clean(int d, String opts) {
        synchronized (getLock()) {
            // Dimension 0 puts every atom at the origin. Only 0 and 2 are accepted, and a failed
            // 2D layout throws without changing the dimension.
            if (d == 0) {
                for (int i = 0; i < atomCount; i++) {
                    theAtoms[i].setXYZ(0, 0, 0);
                }
                setDim(0);
            } else if (d == 2) {
                if (!CdkConverter.layout2D(this)) {
                    throw new IllegalStateException("2D layout failed");
                }
                setDim(2);
            } else {
                throw new IllegalArgumentException("cannot clean in " + d + " dimensions");
            }
        }
    }

    /** Height of the bounding box of the atoms. */
    public double calcHeight() {
        DPoint3[] c = getEnclosingCube();
        return c[1].y - c[0].y;
    }

    /** The lower and upper corners of the bounding box of the atoms. */
    public DPoint3[] getEnclosingCube() {
        // An empty graph gets two origin points, so calcHeight returns 0.
        if (atomCount == 0) {
            return new DPoint3[] {new DPoint3(), new DPoint3()};
        }
        DPoint3 min = theAtoms[0].getLocation(), max = theAtoms[0].getLocation();
        for (int i = 1; i < atomCount; i++) {
            MolAtom a = theAtoms[i];
            min.x = Math.min(min.x, a.getX());
            min.y = Math.min(min.y, a.getY());
            min.z = Math.min(min.z, a.getZ());
            max.x = Math.max(max.x, a.getX());
            max.y = Math.max(max.y, a.getY());
            max.z = Math.max(max.z, a.getZ());
        }
        return new DPoint3[] {min, max};
    }

    /** Desired length of a bond from the elements of its atoms and its type. */
    public double getDesiredLength(MolBond b) {
        // Both end atoms must be set.
        return MolBond.desiredLength(b.getAtom1().getAtno(), b.getAtom2().getAtno(), b.getType(), dim);
    }

    // ------------ connection tables ------------

    /** Neighbour atom indexes of every atom. */
    public int[][] getCtab() {
        return buildCtab(atomIndexes(), null);
    }

    /**
     * Neighbour table; if nbBonds is given, it receives the bond indexes in
     * the same layout.
     */
    private int[][] buildCtab(java.util.IdentityHashMap<MolAtom, Integer> idx, int[][] nbBonds) {
        java.util.IdentityHashMap<MolBond, Integer> bidx = null;
        // In a graph that does not own its atoms, an atom's bond list can hold bonds outside the
        // graph, so bonds are checked against this graph's bonds. An owner graph needs the bond
        // map only when bond indexes are requested.
        if (nbBonds != null || !isOwnerOfAtoms()) {
            bidx = new java.util.IdentityHashMap<MolBond, Integer>(bondCount * 2);
            for (int k = 0; k < bondCount; k++) {
                bidx.put(theBonds[k], Integer.valueOf(k));
            }
        }
        int[][] ctab = new int[atomCount][];
        for (int i = 0; i < atomCount; i++) {
            MolAtom a = theAtoms[i];
            int[] tmp = new int[a.getBondCount()];
            int[] tmpb = new int[a.getBondCount()];
            int n = 0;
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                Integer bi = bidx == null ? null : bidx.get(b);
                if (bidx != null && bi == null) {
                    continue;
                }
                // Neighbours that are not atoms of this graph are left out of the row.
                Integer k = idx.get(b.getOtherAtom(a));
                if (k != null) {
                    tmpb[n] = bi == null ? -1 : bi.intValue();
                    tmp[n++] = k.intValue();
                }
            }
            // The row is copied only when some bonds were skipped.
            ctab[i] = n == tmp.length ? tmp : java.util.Arrays.copyOf(tmp, n);
            if (nbBonds != null) {
                nbBonds[i] = java.util.Arrays.copyOf(tmpb, n);
            }
        }
        return ctab;
    }

    /** Bond index table: btab[i][j] is the index of the bond between atoms i and j, or -1. */
    public int[][] getBtab() {
        int[][] btab = new int[atomCount][atomCount];
        for (int[] row : btab) {
            java.util.Arrays.fill(row, -1);
        }
        java.util.IdentityHashMap<MolAtom, Integer> idx = atomIndexes();
        for (int k = 0; k < bondCount; k++) {
            MolBond b = theBonds[k];
            Integer i = idx.get(b.getAtom1()), j = idx.get(b.getAtom2());
            if (i != null && j != null) {
                btab[i][j] = k;
                btab[j][i] = k;
            }
        }
        return btab;
    }

    /** Index view of the graph used by the graph algorithms. */
    public Smolecule smol() {
        SmolView v = smolView;
        // The view is rebuilt only when atoms or bonds were added or removed. Bond types and atom
        // maps are read from the live objects, so changing them needs no rebuild.
        if (v == null || v.cc != topologyCC) {
            smolView = v = new SmolView();
        }
        return v;
    }

    /** Search cache: fragments, rings and graph invariants. */
    public MoleculeGraphGearch gearch() {
        if (gearch == null) {
            // A Molecule gets the Molecule specific cache; either kind gets the current invariant
            // options.
            gearch = (this instanceof Molecule) ? new MoleculeGearch((Molecule) this)
                                                : new MoleculeGraphGearch(this);
            gearch.setGrinvOptions(grinvOptions);
        }
        return gearch;
    }

    /** Index arrays of the graph for a fixed state of the graph. */
    private final class SmolView implements Smolecule {
        /**
         * Field initializers run before the constructor body, so the counts and the nbBonds rows
         * exist before buildCtab fills them.
         */
        final long cc = topologyCC;
        final int[][] nbBonds = new int[atomCount][];
        final int[][] ctab;
        final int[] a1 = new int[bondCount];
        final int[] a2 = new int[bondCount];

        SmolView() {
            java.util.IdentityHashMap<MolAtom, Integer> idx = atomIndexes();
            ctab = buildCtab(idx, nbBonds);
            for (int k = 0; k < bondCount; k++) {
                Integer i = idx.get(theBonds[k].getAtom1()), j = idx.get(theBonds[k].getAtom2());
                a1[k] = i == null ? -1 : i.intValue();
                a2[k] = j == null ? -1 : j.intValue();
            }
        }

        public Gearch gearch() {
            return MoleculeGraph.this.gearch();
        }

        public int getAtomCount() {
            return ctab.length;
        }

        public int getBondCount() {
            return a1.length;
        }

        public int getAtom1(int bond) {
            return a1[bond];
        }

        public int getAtom2(int bond) {
            return a2[bond];
        }

        public int getAtomMap(int atom) {
            return theAtoms[atom].getAtomMap();
        }

        public int getNeighborCount(int atom) {
            return ctab[atom].length;
        }

        public int getNeighbor(int atom, int j) {
            return ctab[atom][j];
        }

        public int getBondIndex(int i, int j) {
            int[] nb = ctab[i];
            for (int k = 0; k < nb.length; k++) {
                if (nb[k] == j) {
                    return nbBonds[i][k];
                }
            }
            return -1;
        }

        public int getBondType(int i, int j) {
            int b = getBondIndex(i, j);
            return b < 0 ? 0 : theBonds[b].getType();
        }
    }

    // ------------ fragments ------------

    /** Number of fragments. */
    public int getFragCount() {
        return gearch().fragCount(FRAG_MERGED);
    }

    /** Fragment ids of the atoms (a new array). */
    public int[] getFragIds() {
        // A copy is returned, so callers cannot change the cached ids.
        return gearch().getFragIds(FRAG_MERGED).clone();
    }

    /**
     * Merges the fragments that belong together although not bound. A plain
     * graph has no such relation (a molecule merges by its S-groups).
     */
    public void mergeFrags() {
    }

    /**
     * Puts the atoms and bonds of fragment fragId into frag (a selection
     * gets references, other graphs get the same atom objects).
     */
    public void findFrag(int atomIdx, MoleculeGraph frag) {
        int[] ids = gearch().getFragIds(FRAG_MERGED);
        findFragById(ids[atomIdx], frag);
    }

    /** Puts the atoms and bonds of the fragment with the given id into frag. */
    public void findFragById(int fragId, MoleculeGraph frag) {
        int[] ids = gearch().getFragIds(FRAG_MERGED).clone();
        for (int i = 0; i < atomCount; i++) {
            if (ids[i] == fragId) {
                frag.add(theAtoms[i]);
            }
        }
        java.util.IdentityHashMap<MolAtom, Integer> idx = atomIndexes();
        for (int k = 0; k < bondCount; k++) {
            MolBond b = theBonds[k];
            Integer i = idx.get(b.getAtom1());
            // A bond goes to the fragment of its first atom; bonds whose first atom is not in this
            // graph are left out.
            if (i != null && ids[i] == fragId) {
                frag.add(b);
            }
        }
    }

    /**
     * Splits the graph into fragments of the given class: a SelectionMolecule
     * class gives selections of the atoms of this graph, other classes get
     * copies of the atoms and bonds.
     */
    public MoleculeGraph[] findFrags(Class<? extends MoleculeGraph> cls) {
        int n = getFragCount();
        int[] ids = getFragIds();
        // The fragment ids are used as array indexes, so they must run from 0 to the fragment
        // count - 1.
        MoleculeGraph[] frags = new MoleculeGraph[n];
        boolean selection = SelectionMolecule.class.isAssignableFrom(cls);
        try {
            for (int f = 0; f < n; f++) {
                // The fragment class needs a no-argument constructor; otherwise an
                // IllegalArgumentException is thrown.
                frags[f] = cls.getDeclaredConstructor().newInstance();
                frags[f].setDim(dim);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create fragment of " + cls.getName() + ": " + e);
        }
        MolAtom[] copies = new MolAtom[atomCount];
        for (int i = 0; i < atomCount; i++) {
            MolAtom a = theAtoms[i];
            copies[i] = selection ? a : (MolAtom) a.clone();
            frags[ids[i]].add(copies[i]);
        }
        java.util.IdentityHashMap<MolAtom, Integer> idx = atomIndexes();
        for (int k = 0; k < bondCount; k++) {
            MolBond b = theBonds[k];
            Integer i = idx.get(b.getAtom1()), j = idx.get(b.getAtom2());
            if (i == null || j == null) {
                continue;
            }
            // A copied bond is linked to the copies of its atoms, never to the originals.
            frags[ids[i]].add(selection ? b : b.cloneBond(copies[i], copies[j]));
        }
        return frags;
    }

    // ------------ copying ------------

    /** A copy of the graph with cloned atoms and bonds (same class). */
    public Object clone() {
        try {
            MoleculeGraph g = getClass().getDeclaredConstructor().newInstance();
            clonecopy(g);
            return g;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot clone " + getClass().getName() + ": " + e);
        }
    }

    /** Makes g a copy of this graph (atoms and bonds cloned, in the same order). */
    public void clonecopy(MoleculeGraph g) {
        clonecopy(null, g);
    }

    /**
     * Copies the selected atoms (all if iatoms is null) and the bonds between
     * them into g, in their order. The previous content of g is removed.
     */
    public void clonecopy(int[] iatoms, MoleculeGraph g) {
        g.removeAll();
        cloneInto(iatoms, g);
        // The cache describes the whole graph, so it is copied only for a full copy into a graph
        // of the same class.
        if (iatoms == null && gearch != null && g.getClass() == getClass()) {
            g.gearch = gearch.cloneMoleculeGraphGearch(g, false);
        }
    }

    /**
     * Copies the graph into g without the cached ring and invariant data.
     */
    public void clonelesscopy(MoleculeGraph g) {
        g.removeAll();
        cloneInto(null, g);
    }

    /** Copies the atoms and bonds into g; returns the atom index map (old to new, -1 if not copied). */
    protected int[] cloneInto(int[] iatoms, MoleculeGraph g) {
        // The map is filled in the order of iatoms. For example, iatoms {2, 5} copied into an
        // empty graph give map[2] = 0 and map[5] = 1.
        int[] map = new int[atomCount];
        java.util.Arrays.fill(map, -1);
        MolAtom[] copies = new MolAtom[atomCount];
        int n = iatoms == null ? atomCount : iatoms.length;
        for (int k = 0; k < n; k++) {
            int i = iatoms == null ? k : iatoms[k];
            copies[i] = (MolAtom) theAtoms[i].clone();
            // The index is read before add, so it is the new atom's position in g.
            map[i] = g.atomCount;
            g.add(copies[i]);
        }
        java.util.IdentityHashMap<MolAtom, Integer> idx = atomIndexes();
        for (int k = 0; k < bondCount; k++) {
            MolBond b = theBonds[k];
            Integer i = idx.get(b.getAtom1()), j = idx.get(b.getAtom2());
            // A bond is copied only if both of its end atoms were copied.
            if (i != null && j != null && copies[i] != null && copies[j] != null) {
                g.add(b.cloneBond(copies[i], copies[j]));
            }
        }
        g.dim = dim;
        g.absStereo = absStereo;
        g.grinvOptions = grinvOptions;
        return map;
    }

    /** The atom of this graph that is the copy of a (same index in the source graph), or null. */
    public MolAtom findAtomClone(MolAtom a) {
        MoleculeGraph src = a.getParent();
        if (src == null) {
            return null;
        }
        // This relies on copies keeping the atom indexes, as a full clonecopy does.
        int i = src.indexOf(a);
        return (i >= 0 && i < atomCount) ? theAtoms[i] : null;
    }

    /** Moves the atoms and bonds of g into this graph (g becomes empty). */
    public void fuse(MoleculeGraph g) {
        fuse(g, false);
    }

    /**
     * Adds the atoms and bonds of g to this graph.
     * @param check if true, atoms and bonds already in this graph are skipped
     */
    public void fuse(MoleculeGraph g, boolean check) {
        // Fusing a graph into itself does nothing.
        if (g == this) {
            return;
        }
        // The arrays are taken first, because adding to an owner graph re-parents each atom and
        // bond.
        MolAtom[] atoms = g.getAtomArray();
        MolBond[] bonds = g.getBondArray();
        for (MolAtom a : atoms) {
            if (!check || !contains(a)) {
                add(a);
            }
        }
        for (MolBond b : bonds) {
            if (!check || !contains(b)) {
                add(b);
            }
        }
        // The dimension of g is used only if this graph has none.
        if (dim == 0 && g.dim != 0) {
            dim = g.dim;
        }
    }

    // ------------ documents, properties, parents ------------

    /** The graph containing this one, or null. */
    public MoleculeGraph getParent() {
        return parentGraph;
    }

    /** The union graph holding every atom (this graph by default). */
    public MoleculeGraph getGraphUnion() {
        return this;
    }

    /** The document of the graph, through its parent; null for a standalone graph. */
    public MDocument getDocument() {
        return parentGraph != null ? parentGraph.getDocument() : null;
    }

    /** Name of the graph (a plain graph has none). */
    public String getName() {
        return "";
    }

    /** The property container of the graph. */
    public MPropertyContainer properties() {
        if (props == null) {
            props = new MPropertyContainer();
        }
        return props;
    }

    // ------------ rings ------------

    /** The smallest set of smallest rings as atom index arrays. */
    public int[][] getSSSR() {
        return gearch().getSSSR();
    }

    /** The SSSR extended with the combined rings (complete set of smallest rings). */
    public int[][] getCSSR() {
        return gearch().getCSSR();
    }

    /** The SSSR as bond index arrays. */
    public int[][] getSSSRBonds() {
        return gearch().getSSSRBonds();
    }

    /** Ring bond set as long bit vector (bond 0 is the top bit of the first word). */
    public long[] getSSSRBondSetInLong() {
        return gearch().getSSSRBondSetInLong();
    }

    /** For each atom the indexes of the SSSR rings containing it. */
    public int[][] getSSSRIdxesForAtoms() {
        return gearch().getSSSRIdxesForAtoms();
    }

    /** For each atom the size of its smallest SSSR ring, 0 for chain atoms. */
    public int[] getSmallestRingSizeForIdx() {
        return gearch().getSmallestRingSizeForIdx();
    }

    /** Whether the bond with the given index is in a ring. */
    public boolean isRingBond(int bondIdx) {
        return gearch().isRingBond(bondIdx);
    }

    // ------------ graph invariants ------------

    /**
     * Computes the graph invariants (canonical ranks) into grinv.
     * @return the number of different invariants
     */
    public int getGrinv(int[] grinv, int options) {
        return gearch().getGrinv(grinv, options);
    }

    /** Computes the graph invariants with the default options. */
    public int getGrinv(int[] grinv) {
        return getGrinv(grinv, grinvOptions);
    }

    // ------------ aromatization ------------

    private transient CallbackIface aromataModule;

    private CallbackIface aromata() {
        if (aromataModule == null) {
            // The module is loaded on first use and, being transient, again after deserialization.
            aromataModule = (CallbackIface) MarvinModule.load("Aromata", null);
        }
        return aromataModule;
    }

    /** Aromatizes with the general method. */
    public void aromatize() {
        aromatize(AROM_GENERAL);
    }

    /** Aromatizes (true) or dearomatizes (false). */
    public void aromatize(boolean b) {
        if (b) {
            aromatize();
        } else {
            dearomatize();
        }
    }

    /**
     * Aromatizes with the given method: AROM_BASIC, AROM_GENERAL, AROM_LOOSE,
     * AROM_SUBSTRUCTURE, or dearomatizes with AROM_NONE.
     */
    public void aromatize(int method) {
        String call;
        switch (method) {
            case AROM_NONE:
                dearomatize();
                return;
            case AROM_BASIC:
                call = "basicAromatize";
                break;
            case AROM_LOOSE:
                call = "mdlAromatize";
                break;
            case AROM_SUBSTRUCTURE:
                call = "substrAromatize";
                break;
            case AROM_GENERAL:
                call = "generalAromatize";
                break;
            default:
                throw new IllegalArgumentException("unknown aromatization method: " + method);
        }
        synchronized (getLock()) {
            // The H counts are saved before the module changes bond types and restored afterwards,
            // all under the graph lock.
            int[] hcount = new int[atomCount];
            for (int i = 0; i < atomCount; i++) {
                hcount[i] = theAtoms[i].getImplicitHcount();
            }
            aromata().callback(call, this);
            keepImplicitHcounts(hcount);
        }
    }

    /**
     * Fixes the implicit hydrogen counts that would change by a bond type
     * change (e.g. the H of an aromatized pyrrole nitrogen).
     */
    private void keepImplicitHcounts(int[] hcount) {
        // The loop also stops at the saved count, so atoms added during the change keep their own
        // counts.
        for (int i = 0; i < atomCount && i < hcount.length; i++) {
            if (theAtoms[i].getImplicitHcount() != hcount[i]) {
                theAtoms[i].setImplicitHcount(hcount[i]);
            }
        }
    }

    /**
     * Converts aromatic bonds to alternating single and double bonds (Kekule
     * structure) keeping the hydrogen counts.
     * @return false if some aromatic bonds could not be assigned
     */
    public boolean dearomatize() {
        boolean[] arom = new boolean[bondCount];
        boolean any = false;
        for (int k = 0; k < bondCount; k++) {
            arom[k] = theBonds[k].getType() == MolBond.AROMATIC;
            any |= arom[k];
        }
        // With no aromatic bond, the method returns before touching any counter or cache.
        if (!any) {
            return true;
        }
        int[] hcount = new int[atomCount];
        boolean[] needs = new boolean[atomCount];
        for (int i = 0; i < atomCount; i++) {
            MolAtom a = theAtoms[i];
            hcount[i] = a.getImplicitHcount();
            int na = 0, s = 0;
            for (int j = 0; j < a.getBondCount(); j++) {
                int t = a.getBond(j).getType();
                if (t == MolBond.AROMATIC) {
                    na++;
                } else if (t >= 1 && t <= 3) {
                    s += t;
                }
            }
            if (na == 0) {
                continue;
            }
            // The aromatic bonds count as 1 each, and the fitting valence decides whether one more
            // bond order is needed. For a benzene carbon, 2 aromatic bonds plus 1 H give used = 3;
            // with a valence of 4 it needs a double bond. For a pyrrole NH, 2 + 1 = 3 already
            // fills a valence of 3.
            int used = s + na + hcount[i] + (a.getRadical() != 0 ? 1 : 0);
            int[] vals = MolAtom.valencesOf(a.getAtno(), a.getCharge());
            // A valence property set on the atom replaces the element's own valences.
            if (a.getValenceProp() >= 0) {
                vals = new int[] {a.getValenceProp()};
            }
            int v = MolAtom.fittingValence(vals, used);
            needs[i] = v > used;
        }
        // maximum matching of the atoms needing a double bond over aromatic bonds
        int[] mate = new int[atomCount];
        java.util.Arrays.fill(mate, -1);
        int[][] btab = getBtab();
        int[][] ctab = getCtab();
        boolean ok = true;
        for (int i = 0; i < atomCount; i++) {
            // Every atom that still needs a partner gets one augmenting search. If a search fails,
            // the result becomes false, but the other atoms are still paired, and the unpaired
            // atoms keep single bonds.
            if (needs[i] && mate[i] < 0) {
                boolean[] visited = new boolean[atomCount];
                visited[i] = true;
                if (!augment(i, mate, needs, arom, btab, ctab, visited)) {
                    ok = false;
                }
            }
        }
        for (int k = 0; k < bondCount; k++) {
            if (arom[k]) {
                int i = indexOf(theBonds[k].getAtom1()), j = indexOf(theBonds[k].getAtom2());
                // Only an aromatic bond between two paired atoms becomes double; every other
                // aromatic bond becomes single.
                theBonds[k].setFlags(mate[i] == j ? MolBond.DOUBLE : MolBond.SINGLE, MolBond.TYPE_MASK);
            }
        }
        // Changing the bond types can change the computed implicit H counts, so the counts saved
        // before the change are put back.
        keepImplicitHcounts(hcount);
        incGrinvCC();
        return ok;
    }

    private boolean augment(int u, int[] mate, boolean[] needs, boolean[] arom, int[][] btab, int[][] ctab,
                            boolean[] visited) {
        for (int v : ctab[u]) {
            // Partners are limited to atoms that need a double bond and are joined by an aromatic
            // bond. An atom that does not need one never takes a double bond.
            if (visited[v] || !needs[v] || !arom[btab[u][v]]) {
                continue;
            }
            visited[v] = true;
            if (mate[v] < 0 || augment(mate[v], mate, needs, arom, btab, ctab, visited)) {
                mate[u] = v;
                mate[v] = u;
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the atom gets a double bond in a Kekule structure of the aromatic
     * bonds (see {@link MolAtom#piKind()}): the atoms that need one are paired
     * among themselves first, then with the atoms that may take one; a
     * pyrrole-like atom is one left unpaired.
     */
    @SuppressWarnings("unchecked")
    boolean isKekuleDoubleBonded(MolAtom atom) {
        Object[] c = kekuleCache;
        // The cached pairing is valid only for the change counter it was built with.
        // incGrinvCCOnly and dearomatize both change that counter, so coordinate or bond type
        // changes also force a new pairing.
        if (c == null || ((Long) c[0]).longValue() != grinvCC) {
            c = new Object[] {Long.valueOf(grinvCC), atomIndexes(), null};
            c[2] = kekuleMates((java.util.IdentityHashMap<MolAtom, Integer>) c[1]);
            kekuleCache = c;
        }
        Integer k = ((java.util.IdentityHashMap<MolAtom, Integer>) c[1]).get(atom);
        // A null index means the atom is not in this graph, and the result is false.
        return k != null && ((int[]) c[2])[k] >= 0;
    }

    /** Change counter, atom indexes and Kekule partners of the last pairing. */
    private transient Object[] kekuleCache;

    private int[] kekuleMates(java.util.IdentityHashMap<MolAtom, Integer> idx) {
        int[] kind = new int[atomCount];
        int[] mate = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            kind[i] = theAtoms[i].piKind();
            mate[i] = -1;
        }
        // The first pass pairs kind 1 atoms only with other kind 1 atoms. The second pass keeps
        // those pairs and may extend them to kind 2 partners, so a kind 2 atom is used only where
        // no kind 1 partner is left.
        for (int maxKind = 1; maxKind <= 2; maxKind++) {
            for (int i = 0; i < atomCount; i++) {
                // Only kind 1 atoms start a search; kind 2 atoms can only be partners. An atom
                // still unpaired after both passes has mate -1 and counts as not double bonded.
                if (kind[i] == 1 && mate[i] < 0) {
                    boolean[] visited = new boolean[atomCount];
                    visited[i] = true;
                    kekuleAugment(i, maxKind, kind, mate, visited, idx);
                }
            }
        }
        return mate;
    }

    private boolean kekuleAugment(int u, int maxKind, int[] kind, int[] mate, boolean[] visited,
                                  java.util.IdentityHashMap<MolAtom, Integer> idx) {
        MolAtom a = theAtoms[u];
        for (int j = 0; j < a.getBondCount(); j++) {
            Integer o = a.getBond(j).getType() == MolBond.AROMATIC ? idx.get(a.getLigand(j)) : null;
            int v = o == null ? -1 : o.intValue();
            // Kind 0 atoms are never paired, and in the first pass kind 2 atoms are skipped as
            // well.
            if (v < 0 || visited[v] || kind[v] == 0 || kind[v] > maxKind) {
                continue;
            }
            visited[v] = true;
            // This is an augmenting path step: a partner that is already taken is freed only if
            // its own partner finds another atom. Each search gets a fresh visited array, so no
            // atom is tried twice in one path.
            if (mate[v] < 0 || kekuleAugment(mate[v], maxKind, kind, mate, visited, idx)) {
                mate[u] = v;
                mate[v] = u;
                return true;
            }
        }
        return false;
    }

    // ------------ hydrogens and valence ------------

    /** Checks the valence of every atom. */
    public void valenceCheck() {
        for (int i = 0; i < atomCount; i++) {
            theAtoms[i].valenceCheck();
        }
    }

    /**
     * Adds (true) or removes (false) explicit hydrogens.
     * @return true on success
     */
    public boolean hydrogenize(boolean add) {
        if (add) {
            addExplicitHydrogens(0, null);
        } else {
            implicitizeHydrogens(0);
        }
        return true;
    }

    /**
     * Adds the implicit hydrogens of the given atoms (all atoms if null) as
     * explicit hydrogen atoms placed around them.
     * @param flags not used by the placement
     */
    public void addExplicitHydrogens(int flags, MolAtom[] atoms) {
        MolAtom[] list = atoms != null ? atoms : getAtomArray();
        for (MolAtom a : list) {
            if (!contains(a)) {
                continue;
            }
            int h = a.getImplicitHcount();
            for (int k = 0; k < h; k++) {
                // Each hydrogen starts at the heavy atom's position; placeHydrogens moves it
                // afterwards.
                MolAtom ha = new MolAtom(1, a.getX(), a.getY(), a.getZ());
                add(ha);
                add(new MolBond(a, ha, MolBond.SINGLE));
            }
            if (h > 0) {
                a.setImplicitHcount(-1);
            }
            // This relies on the new bonds being the last h entries in the atom's bond list.
            placeHydrogens(a, h);
        }
    }

    /** Places the last h hydrogen ligands of a around it (2D: free directions). */
    private void placeHydrogens(MolAtom a, int h) {
        if (h == 0 || dim == 0) {
            return;
        }
        int bc = a.getBondCount();
        // The bond length is 1.09 in 3D, otherwise 1.54 * 0.7 = 1.078.
        double len = dim == 3 ? 1.09 : 1.54 * 0.7;
        double base = 0;
        int others = bc - h;
        if (others > 0) {
            double sx = 0, sy = 0;
            for (int j = 0; j < others; j++) {
                MolAtom l = a.getLigand(j);
                double dx = l.getX() - a.getX(), dy = l.getY() - a.getY();
                double d = Math.sqrt(dx * dx + dy * dy);
                if (d > 0) {
                    sx += dx / d;
                    sy += dy / d;
                }
            }
            // The base direction points away from the sum of the unit vectors toward the other
            // ligands. With a single ligand along +x, base is pi, which is -x.
            base = Math.atan2(-sy, -sx);
        }
        // the hydrogens are spread evenly around the free direction
        double step = 2 * Math.PI / (others + h);
        for (int k = 0; k < h; k++) {
            MolAtom ha = a.getLigand(others + k);
            double ang = base + (k - (h - 1) / 2.0) * step;
            // Only x and y are set; z stays the heavy atom's z.
            ha.setXYZ(a.getX() + len * Math.cos(ang), a.getY() + len * Math.sin(ang), a.getZ());
        }
    }

    /**
     * Removes the explicit hydrogens that can be implicit (see
     * {@link MolAtom#isImplicitizableH(int)}); their heavy atoms keep the
     * hydrogen counts as implicit ones.
     */
    public void implicitizeHydrogens(int flags) {
        // The loop runs backwards because removeAtom shifts the later atoms down. The heavy atom
        // is read before the H is removed.
        for (int i = atomCount - 1; i >= 0; i--) {
            MolAtom a = theAtoms[i];
            if (a.isImplicitizableH(flags)) {
                MolAtom heavy = a.getLigand(0);
                removeAtom(i);
                heavy.setImplicitHcount(-1);
            }
        }
    }

    // ------------ stereo ------------

    public boolean isAbsStereo() {
        return absStereo;
    }

    public void setAbsStereo(boolean b) {
        absStereo = b;
    }

    /** Whether the graph has more than one chiral center. */
    public boolean isMultiChiral() {
        return multiChiral;
    }

    /** Sets the multi chiral flag from the current chiral centers. */
    public void adjustMultiChiralFlag() {
        // This is called while the Parity module is analysing the graph; asking for chirality then
        // would reenter a module that is only half initialized.
        if (inParityInit) {
            return;
        }
        int n = 0;
        // Fewer than 4 atoms never count as multi chiral, and the loop stops once 2 chiral centers
        // are found.
        if (atomCount >= 4) {
            for (int i = 0; i < atomCount && n < 2; i++) {
                int c = getChirality(i);
                if (c == CHIRALITY_R || c == CHIRALITY_S || c == CHIRALITY_R_OR_S) {
                    n++;
                }
            }
        }
        multiChiral = n > 1;
    }

    /** Whether only wedges starting at a stereo atom count for its parity. */
    public boolean isOnlyFirstAtomInStereoCalculation() {
        return onlyFirstAtomInStereoCalculation;
    }

    /** The Parity module initialized with the current state of this graph. */
    private MarvinModule parity() {
        MarvinModule p = parityModule;
        boolean init = false;
        if (p == null) {
            parityModule = p = (MarvinModule) MarvinModule.load("Parity", null);
            p.modfunc(Boolean.valueOf(onlyFirstAtomInStereoCalculation));
            init = true;
        } else if (!inParityInit) {
            // The module reports the change counter it was initialized with. A missing or
            // different value means the graph changed since then, and the module is initialized
            // again.
            Object cc = p.modfunc(new int[] {10});
            init = !(cc instanceof Long) || ((Long) cc).longValue() != grinvCC;
        }
        if (init) {
            inParityInit = true;
            try {
                p.modfunc(this);
            } finally {
                inParityInit = false;
            }
        }
        return p;
    }

    /** The Parity module for the local (static) calculations, not bound to a graph. */
    private MarvinModule localParity() {
        // This module is never initialized with a graph, so it has no change counter to check; the
        // graph and atom are passed with every call.
        if (localParityModule == null) {
            localParityModule = (MarvinModule) MarvinModule.load("Parity", null);
            localParityModule.modfunc(Boolean.valueOf(onlyFirstAtomInStereoCalculation));
        }
        return localParityModule;
    }

    /** Parity of the atom: PARITY_ODD, PARITY_EVEN, 3 (either) or 0 (none). */
    public int getParity(int i) {
        synchronized (getLock()) {
            return ((Integer) parity().modfunc(new int[] {1, i})).intValue();
        }
    }

    /** Sets the parity of the atom (atom flags in 0D, wedges in 2D). */
    public boolean setParity(int i, int parity) {
        synchronized (getLock()) {
            return ((Boolean) parity().modfunc(new int[] {2, i, parity})).booleanValue();
        }
    }

    /** Sets the parities of all atoms (wedges are rebuilt in 2D). */
    public boolean setParity(int[] parities) {
        // The command code 6 comes first, then the parities in atom order; for example, {1, 2}
        // becomes {6, 1, 2}.
        int[] args = new int[parities.length + 1];
        args[0] = 6;
        System.arraycopy(parities, 0, args, 1, parities.length);
        synchronized (getLock()) {
            return ((Boolean) parity().modfunc(args)).booleanValue();
        }
    }

    /** CIP chirality of the atom: CHIRALITY_R, CHIRALITY_S, 3 (R or S) or 0. */
    public int getChirality(int i) {
        synchronized (getLock()) {
            return ((Integer) parity().modfunc(new int[] {3, i})).intValue();
        }
    }

    /** Sets the CIP chirality of the atom. */
    public boolean setChirality(int i, int chirality) {
        synchronized (getLock()) {
            return ((Boolean) parity().modfunc(new int[] {4, i, chirality})).booleanValue();
        }
    }

    /** Parity of the atom from its own coordinates and wedges (ligands ordered by index). */
    public int getLocalParity(int i) {
        // In 0D there are no coordinates, so the parity comes from the atom flags.
        if (dim == 0) {
            return theAtoms[i].getFlags() & PARITY_MASK;
        }
        synchronized (getLock()) {
            return ((Integer) localParity().modfunc(new Object[] {this, theAtoms[i]})).intValue();
        }
    }

    /** Chirality of the atom from its ligand order. */
    public int getLocalChirality(int i, int[] ligandOrder, boolean useLigandOrder) {
        synchronized (getLock()) {
            Object r = localParity().modfunc(new Object[] {this, Integer.valueOf(i), ligandOrder,
                                                      Boolean.valueOf(useLigandOrder)});
            // A null answer from the module is reported as 0.
            return r == null ? 0 : ((Integer) r).intValue();
        }
    }

    /**
     * Cis/trans stereo of a double bond relative to the ligands a1 (of its first
     * atom) and a4: CIS, TRANS, CTUNSPEC or 0.
     */
    public int getStereo2(MolBond b, MolAtom a1, MolAtom a4) {
        if (b.getType() != MolBond.DOUBLE) {
            return 0;
        }
        if (dim == 0) {
            // In 0D the stored cis/trans flags are converted to the requested ligands; otherwise
            // the coordinates decide.
            return b.transformCT(a1, a4, b.getFlags() & MolBond.STEREO2_MASK);
        }
        return b.calcStereo2(a1, a4);
    }

    /**
     * Cis/trans stereo as {@link #getStereo2(MolBond, MolAtom, MolAtom)};
     * with grinvCheck it is 0 if an end of the bond has two equivalent ligands.
     */
    public int getStereo2(MolBond b, MolAtom a1, MolAtom a4, boolean grinvCheck) {
        // If an end atom is not in this graph, indexOf gives -1, and canBeCT then returns false,
        // so the result is 0.
        if (grinvCheck && !canBeCT(indexOf(b.getAtom1()), indexOf(b.getAtom2()))) {
            return 0;
        }
        return getStereo2(b, a1, a4);
    }

    /** Cis/trans stereo of a double bond relative to its CT atoms. */
    public int getStereo2(MolBond b) {
        return getStereo2(b, b.getCTAtom1(), b.getCTAtom4());
    }

    /** Cis/trans stereo of atoms i1 and i4 on the double bond i2=i3. */
    public int getStereo2(int i1, int i2, int i3, int i4) {
        MolBond b = theAtoms[i2].getBondTo(theAtoms[i3]);
        if (b == null) {
            return 0;
        }
        MolAtom a1 = theAtoms[i1], a4 = theAtoms[i4];
        // getStereo2(MolBond, MolAtom, MolAtom) expects a1 on the bond's first atom, so the
        // ligands are swapped if i2 is the bond's second atom.
        if (b.getAtom1() != theAtoms[i2]) {
            MolAtom t = a1;
            a1 = a4;
            a4 = t;
        }
        return getStereo2(b, a1, a4);
    }

    /**
     * Whether the double bond between the atoms can have cis/trans stereo:
     * both ends have one or two other ligands, and if two, they differ in
     * their graph invariants.
     */
    public boolean canBeCT(int i2, int i3) {
        if (i2 < 0 || i3 < 0) {
            return false;
        }
        int[] grinv = new int[atomCount];
        // The invariants are computed again on each call, not taken from the caller.
        getGrinv(grinv, 3);
        return canBeCTEnd(i2, i3, grinv) && canBeCTEnd(i3, i2, grinv);
    }

    private boolean canBeCTEnd(int a, int other, int[] grinv) {
        MolAtom at = theAtoms[a];
        // The count includes the explicit ligands without the double bond partner, plus the
        // implicit hydrogens. For example, =CH-C has one explicit ligand and one H, which gives n
        // = 2.
        int n = at.getBondCount() - 1 + at.getImplicitHcount();
        if (n < 1 || n > 2) {
            return false;
        }
        if (n == 1) {
            return true;
        }
        // With two other ligands and implicit H, one H means one H and one heavy ligand, which
        // differ. Two H are equivalent, so the end cannot be cis/trans.
        if (at.getImplicitHcount() > 0) {
            return at.getImplicitHcount() == 1;
        }
        int g = -1;
        for (int j = 0; j < at.getBondCount(); j++) {
            int l = indexOf(at.getLigand(j));
            // Ligands that are not atoms of this graph are ignored.
            if (l == other || l < 0) {
                continue;
            }
            // Once the partner is skipped, at most two ligands are compared here, so comparing
            // each one with the previous one covers the pair.
            if (g == grinv[l]) {
                return false;
            }
            g = grinv[l];
        }
        return true;
    }

    // ------------ lone pairs ------------

    public boolean hasExplicitLonePairs() {
        for (int i = 0; i < atomCount; i++) {
            if (theAtoms[i].getAtno() == MolAtom.LP) {
                return true;
            }
        }
        return false;
    }

    /** Removes the explicit lone pair atoms. */
    public void removeExplicitLonePairs() {
        for (int i = atomCount - 1; i >= 0; i--) {
            if (theAtoms[i].getAtno() == MolAtom.LP) {
                removeAtom(i);
            }
        }
    }

    /**
     * Adds the lone pairs of N, O, S and halogen atoms as explicit lone pair
     * atoms: (valence electrons - charge - bonds - hydrogens) / 2.
     */
    public void addExplicitLonePairs() {
        // The count is fixed first, so the lone pair atoms added here are not processed
        // themselves.
        int n = atomCount;
        for (int i = 0; i < n; i++) {
            MolAtom a = theAtoms[i];
            int ve = MolAtom.valenceElectronsOf(a.getAtno());
            // Atoms with fewer than 5 valence electrons, and atomic numbers from MolAtom.LIST
            // upward, get no lone pairs.
            if (ve < 5 || a.getAtno() >= MolAtom.LIST) {
                continue;
            }
            // For example, a neutral O with two single bonds gives (6 - 0 - 2 - 0 - 0) / 2 = 2.
            // Integer division drops an odd electron.
            int lp = (ve - a.getCharge() - a.bondOrderSum() - a.getImplicitHcount() - a.getRadicalCount()) / 2;
            for (int k = 0; k < lp; k++) {
                MolAtom l = new MolAtom(MolAtom.LP, a.getX(), a.getY(), a.getZ());
                add(l);
                add(new MolBond(a, l, MolBond.SINGLE));
            }
        }
    }

    // ------------ link nodes ------------

    /**
     * Whether atom a can be a link node with the outer atoms o1 and o2 (atom
     * indexes): both must be ligands of the atom and the atom must not be in a ring.
     */
    public boolean isValidLinkNode(int a, int o1, int o2) {
        // Both outer atoms must be distinct ligands given by valid indexes, and a ring atom can
        // never be a link node.
        if (a < 0 || o1 < 0 || o2 < 0 || o1 == o2) {
            return false;
        }
        MolAtom at = theAtoms[a];
        if (!at.isBoundTo(theAtoms[o1]) || !at.isBoundTo(theAtoms[o2])) {
            return false;
        }
        return getSmallestRingSizeForIdx()[a] == 0;
    }

    /** Sets the default outer atoms of the link node atom. */
    public void setLinkNodeDefaultOuters(MolAtom a) {
        a.setLinkNodeDefaultOuters();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('[');
        for (int i = 0; i < atomCount; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(theAtoms[i].getSymbol());
        }
        return sb.append(']').toString();
    }
}
