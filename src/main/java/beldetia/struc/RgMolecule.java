package beldetia.struc;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Molecule with R-group definitions: a root structure whose R atoms (atomic
 * number 134, {@link MolAtom#getRgroup()} = R-group id) stand for any member
 * of the definition with that id. The graph methods of this class act on the
 * root structure; {@link #getGraphUnion()} gives the root atoms followed by the
 * atoms of every member.
 * <p>
 * A member id ({@link #getRgroupMemberID(MolAtom)}) packs the R-group index
 * (high 32 bits) and the member index (low 32 bits).
 */
public class RgMolecule extends Molecule implements RgMoleculeGraphIface {

    /**
     * The members are kept in a list parallel to rgroupIds: index k of both lists is one
     * definition, so every insert or remove must touch both.
     */
    private static final long serialVersionUID = -1739261742051137288L;

    private Molecule root;
    private final List<Integer> rgroupIds = new ArrayList<Integer>();
    private final List<List<Molecule>> members = new ArrayList<List<Molecule>>();

    public RgMolecule() {
        root = new Molecule();
        root.parentGraph = this;
    }

    public Molecule newInstance() {
        return new RgMolecule();
    }

    // ---------------------------------------------------------------- root

    /**
     * The root structure.
     * @return the root molecule
     */
    public Molecule getRoot() {
        return root;
    }

    /**
     * Sets the root structure (the molecule itself is used, not a copy).
     * @param m the new root
     */
    public void setRoot(Molecule m) {
        root = m;
        if (m != null) {
            m.parentGraph = this;
        }
        structureChanged();
    }

    /**
     * Without R-group definitions the root is enough to describe the structure.
     * @return the root or this molecule
     */
    public Molecule getSimplifiedMolecule() {
        // A definition with no members still counts, so then this molecule is returned rather than
        // the root.
        return rgroupIds.isEmpty() && root != null ? root : this;
    }

    // ---------------------------------------------------------------- definitions

    public int getRgroupCount() {
        return rgroupIds.size();
    }

    /**
     * Returns the R-group id of a definition.
     * @param idx the definition index
     * @return the id
     */
    public int getRgroupId(int idx) {
        return rgroupIds.get(idx);
    }

    /**
     * Finds a definition by R-group id.
     * @param id the id
     * @return the index or -1
     */
    public int findRgroupIndex(int id) {
        return rgroupIds.indexOf(id);
    }

    public int getRgroupMemberCount(int idx) {
        return members.get(idx).size();
    }

    public Molecule getRgroupMember(int idx, int m) {
        return members.get(idx).get(m);
    }

    /**
     * Adds a member to the definition with the given id (the definition is
     * created if needed, definitions are kept in increasing id order).
     * @param id the R-group id
     * @param m the member
     */
    public void addRgroup(int id, Molecule m) {
        int idx = findRgroupIndex(id);
        if (idx < 0) {
            // Linear scan for the sorted slot. For example, ids [1, 3] plus id 2 gives idx 1 and
            // [1, 2, 3].
            idx = 0;
            while (idx < rgroupIds.size() && rgroupIds.get(idx) < id) {
                idx++;
            }
            rgroupIds.add(idx, id);
            members.add(idx, new ArrayList<Molecule>());
        }
        members.get(idx).add(m);
        // The member's parent is this molecule, not the root.
        m.parentGraph = this;
        // Only a molecule that has no dimension yet takes the member's.
        if (m.getDim() != 0 && getDim() == 0) {
            setDim(m.getDim());
        }
        structureChanged();
    }

    /**
     * Removes a definition with its members.
     * @param idx the definition index
     */
    public void removeRgroup(int idx) {
        rgroupIds.remove(idx);
        // Members of a removed definition are detached so they no longer point to this molecule.
        for (Molecule m : members.remove(idx)) {
            m.parentGraph = null;
        }
        structureChanged();
    }

    /**
     * Returns the member id (R-group index and member index) of the member
     * holding an atom.
     * @param a the atom
     * @return the id, -1 for atoms of the root (or of no member)
     */
    public long getRgroupMemberID(MolAtom a) {
        for (int i = 0; i < members.size(); i++) {
            List<Molecule> l = members.get(i);
            for (int j = 0; j < l.size(); j++) {
                if (l.get(j).indexOf(a) >= 0) {
                    // Both indexes are non-negative, so a found id is never below zero. For
                    // example, index 2 and member 5 give (2L << 32) | 5 = 8589934597.
                    return ((long) i << 32) | j;
                }
            }
        }
        return -1;
    }

    /** The R-group index of a member id. */
    public int getRgroupIndex(long memberId) {
        // Arithmetic shift: passing -1 would give -1, so callers check for a negative id first.
        return (int) (memberId >> 32);
    }

    /** The member index of a member id. */
    public int getRgroupMemberIndex(long memberId) {
        return (int) (memberId & 0xffffffffL);
    }

    /**
     * The definition index of the member holding an atom.
     * @param a the atom
     * @return the index, -1 for root atoms
     */
    public int rgroupIndexOf(MolAtom a) {
        long id = getRgroupMemberID(a);
        // The -1 of root atoms must not reach getRgroupIndex.
        return id < 0 ? -1 : getRgroupIndex(id);
    }

    /**
     * The R-group id of the member holding an atom.
     * @param a the atom
     * @return the id, -1 for root atoms
     */
    public int rgroupIdOf(MolAtom a) {
        int i = rgroupIndexOf(a);
        return i < 0 ? -1 : rgroupIds.get(i);
    }

    /**
     * Tells whether the atoms of a whole member are in the given set.
     * @param atoms a set of atoms
     * @return true if some member lies in the set
     */
    public boolean hasRgroupContainedBy(Set atoms) {
        for (List<Molecule> l : members) {
            for (Molecule m : l) {
                // An empty member is skipped; otherwise it would count as contained in any set.
                if (m.getAtomCount() == 0) {
                    continue;
                }
                boolean all = true;
                // The loop stops at the first atom missing from the set.
                for (int i = 0; i < m.getAtomCount() && all; i++) {
                    all = atoms.contains(m.getAtom(i));
                }
                if (all) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A selection of the root atoms and bonds followed by those of every
     * member, in definition and member order.
     */
    public MoleculeGraph getGraphUnion() {
        SelectionMolecule u = new SelectionMolecule();
        u.parentGraph = this;
        if (root != null) {
            // The root is fused first, so its atoms come before every member atom in the union.
            u.fuse(root.getGraphUnion(), true);
        }
        for (List<Molecule> l : members) {
            for (Molecule m : l) {
                u.fuse(m.getGraphUnion(), true);
            }
        }
        u.setDim(getDim());
        return u;
    }

    // ---------------------------------------------------------------- graph of the root

    public int getAtomCount() {
        return root != null ? root.getAtomCount() : 0;
    }

    public int getBondCount() {
        return root != null ? root.getBondCount() : 0;
    }

    public MolAtom getAtom(int i) {
        return root.getAtom(i);
    }

    public MolBond getBond(int i) {
        return root.getBond(i);
    }

    public MolAtom[] getAtomArray() {
        return root != null ? root.getAtomArray() : new MolAtom[0];
    }

    public MolBond[] getBondArray() {
        return root != null ? root.getBondArray() : new MolBond[0];
    }

    public int indexOf(MolAtom a) {
        return root != null ? root.indexOf(a) : -1;
    }

    public int indexOf(MolBond b) {
        return root != null ? root.indexOf(b) : -1;
    }

    public boolean contains(MolAtom a) {
        return indexOf(a) >= 0;
    }

    public boolean contains(MolBond b) {
        return indexOf(b) >= 0;
    }

    public void add(MolAtom a) {
        rootForEdit().add(a);
    }

    public void add(MolBond b) {
        rootForEdit().add(b);
    }

    /** Fuses a graph into the root. */
    public void fuse(MoleculeGraph g, boolean check) {
        // Fusing this molecule or its root into the root would fuse a graph into itself.
        if (g != this && g != root) {
            rootForEdit().fuse(g, check);
        }
    }

    public void removeAtom(MolAtom a) {
        if (root != null) {
            root.removeAtom(a);
        }
    }

    public void removeAtom(int i) {
        root.removeAtom(i);
    }

    public void removeBond(MolBond b) {
        if (root != null) {
            root.removeBond(b);
        }
    }

    public void removeBond(int i) {
        root.removeBond(i);
    }

    /** Removes the root content and every R-group definition. */
    public void removeAll() {
        if (root != null) {
            root.removeAll();
        }
        // Removing from the end keeps the remaining indexes valid; removeRgroup detaches the
        // members.
        while (!rgroupIds.isEmpty()) {
            removeRgroup(rgroupIds.size() - 1);
        }
    }

    public boolean isEmpty() {
        // A molecule with no root atoms but with definitions, even empty ones, is not empty.
        return getAtomCount() == 0 && rgroupIds.isEmpty();
    }

    public void setDim(int d) {
        // Only the root gets the new dimension; the members keep their own.
        super.setDim(d);
        if (root != null) {
            root.setDim(d);
        }
    }

    public int[][] getCtab() {
        return root.getCtab();
    }

    public int[][] getBtab() {
        return root.getBtab();
    }

    public int[][] getSSSR() {
        return root.getSSSR();
    }

    public int getParity(int i) {
        return root.getParity(i);
    }

    public int getChirality(int i) {
        return root.getChirality(i);
    }

    public int getLocalParity(int i) {
        return root.getLocalParity(i);
    }

    public int getFragCount() {
        return root.getFragCount();
    }

    public int[] getFragIds() {
        return root.getFragIds();
    }

    public int getSgroupCount() {
        return root != null ? root.getSgroupCount() : 0;
    }

    public Sgroup getSgroup(int i) {
        return root.getSgroup(i);
    }

    /** The S-groups belong to the root. */
    public void addSgroup(Sgroup sg, boolean check) {
        rootForEdit().addSgroup(sg, check);
    }

    public void removeSgroup(Sgroup sg) {
        if (root != null) {
            root.removeSgroup(sg);
        }
    }

    public void replaceSgroup(Sgroup oldsg, Sgroup newsg) {
        rootForEdit().replaceSgroup(oldsg, newsg);
    }

    public DPoint3 getLocation() {
        return root.getLocation();
    }

    public void calcCenter(DPoint3 c) {
        root.calcCenter(c);
    }

    /** Transforms the root and every member. */
    public void transform(CTransform3D t, boolean use3D) {
        root.transform(t, use3D);
        for (List<Molecule> l : members) {
            for (Molecule m : l) {
                m.transform(t, use3D);
            }
        }
        incGrinvCCOnly();
    }

    public void aromatize(int method) {
        root.aromatize(method);
        for (List<Molecule> l : members) {
            for (Molecule m : l) {
                m.aromatize(method);
            }
        }
    }

    public boolean dearomatize() {
        boolean ok = root.dearomatize();
        for (List<Molecule> l : members) {
            for (Molecule m : l) {
                // &= always evaluates the call, so every member is dearomatized even after one
                // fails.
                ok &= m.dearomatize();
            }
        }
        return ok;
    }

    public void valenceCheck() {
        root.valenceCheck();
        for (List<Molecule> l : members) {
            for (Molecule m : l) {
                m.valenceCheck();
            }
        }
    }

    /**
     * Cleans the root and the members separately; the members are placed in
     * rows below the root.
     */
    public void clean(int dim, String opts, beldetia.marvin.util.MProgressMonitor pmon) {
        root.clean(dim, opts, pmon);
        DPoint3[] box = root.getEnclosingCube();
        // box[0] is the lower corner, so the first row starts 3 units below the root.
        double y = box[0].y - 3;
        for (List<Molecule> l : members) {
            double x = box[0].x;
            double rowMin = y;
            for (Molecule m : l) {
                m.clean(dim, opts, pmon);
                DPoint3[] mb = m.getEnclosingCube();
                CTransform3D t = new CTransform3D();
                // Each member's top edge is moved to y and its left edge to x.
                t.setTranslation(x - mb[0].x, y - mb[1].y, 0);
                m.transform(t, false);
                // Members sit side by side with a gap of 3.
                x += mb[1].x - mb[0].x + 3;
                rowMin = Math.min(rowMin, y - (mb[1].y - mb[0].y));
            }
            // The next row starts 3 below the lowest bottom of this row. For example, with y = -4
            // and a tallest member of height 2, the next y is -9.
            y = rowMin - 3;
        }
        // super is used because the override would set the root again; the members keep their own
        // dimension.
        super.setDim(dim);
    }

    private Molecule rootForEdit() {
        if (root == null) {
            // setRoot also sets the parent and reports the change.
            setRoot(new Molecule());
        }
        return root;
    }

    // ---------------------------------------------------------------- copies

    /**
     * A copy of the R-group molecule (root and members deep copied), or of
     * the root when the target is not an R-group molecule.
     */
    public void clonecopy(int[] iatoms, MoleculeGraph g) {
        // A target that is not an R-group molecule gets only the root; members and properties are
        // not copied.
        if (!(g instanceof RgMolecule)) {
            if (root != null) {
                root.clonecopy(iatoms, g);
            } else {
                g.removeAll();
            }
            return;
        }
        RgMolecule r = (RgMolecule) g;
        // The target is emptied first so that none of its old definitions survive.
        r.removeAll();
        if (root != null) {
            Molecule rc = root.newInstance();
            root.clonecopy(iatoms, rc);
            r.setRoot(rc);
        } else {
            // Set directly, because setRoot(null) would also report a structure change.
            r.root = null;
        }
        for (int i = 0; i < rgroupIds.size(); i++) {
            for (Molecule m : members.get(i)) {
                // Ids are already in increasing order here, so addRgroup appends. Any dimension it
                // adopts is overwritten at the end.
                r.addRgroup(rgroupIds.get(i), m.cloneMolecule());
            }
        }
        r.setName(getName());
        r.properties().clear();
        for (String key : properties().getKeys()) {
            MProp p = properties().get(key);
            // Properties are copied one by one; null values are kept as null.
            r.properties().set(key, p != null ? p.cloneProp() : null);
        }
        r.dim = dim;
    }

    public void clonelesscopy(MoleculeGraph g) {
        clonecopy(null, g);
    }

    public RgMolecule cloneMolecule() {
        return (RgMolecule) clone();
    }

    public Object clone() {
        RgMolecule r = new RgMolecule();
        clonecopy(null, r);
        return r;
    }

    /** The root structure as a graph. */
    public MoleculeGraph getRootG() {
        return getRoot();
    }

    /** Member m of R-group definition idx as a graph. */
    public MoleculeGraph getRgroupMemberG(int idx, int m) {
        return getRgroupMember(idx, m);
    }
}
