package beldetia.struc;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.graphics.MRArrow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reaction: reactant, product and agent components (molecules) and a reaction
 * arrow. The graph methods of this class see the atoms and bonds of all
 * components, reactants first, then products, then agents.
 * <p>
 * A component id ({@link #getComponentID(Molecule)}) packs the component type
 * (high 32 bits) and the index within that type (low 32 bits).
 */
public class RxnMolecule extends Molecule {

    /**
     * The components list always holds three lists, one per type, indexed by the type constant.
     */
    private static final long serialVersionUID = 2154778893501264017L;

    /** Component type of the reactants. */
    public static final int REACTANTS = 0;
    /** Component type of the products. */
    public static final int PRODUCTS = 1;
    /** Component type of the agents. */
    public static final int AGENTS = 2;

    /** Arrow type of a plain reaction arrow. */
    public static final int REGULAR_SINGLE = 0;

    private final List<List<Molecule>> components = new ArrayList<List<Molecule>>();
    private MRArrow arrow = null;
    private int arrowType = REGULAR_SINGLE;

    public RxnMolecule() {
        // A type outside 0..2 makes components.get throw.
        for (int i = 0; i < 3; i++) {
            components.add(new ArrayList<Molecule>());
        }
    }

    public Molecule newInstance() {
        return new RxnMolecule();
    }

    public boolean isReaction() {
        return true;
    }

    /**
     * The reaction a graph is (or belongs to).
     * @param g the graph
     * @return the reaction or null
     */
    public static RxnMolecule getReaction(MoleculeGraph g) {
        // The graph itself is checked first, then its parent, then the root of an R-group
        // molecule.
        if (g instanceof RxnMolecule) {
            return (RxnMolecule) g;
        }
        if (g == null) {
            return null;
        }
        MoleculeGraph p = g.getParent();
        if (p instanceof RxnMolecule) {
            return (RxnMolecule) p;
        }
        if (g instanceof RgMolecule && ((RgMolecule) g).getRoot() instanceof RxnMolecule) {
            return (RxnMolecule) ((RgMolecule) g).getRoot();
        }
        return null;
    }

    // ---------------------------------------------------------------- components

    /**
     * Adds a component.
     * @param m the molecule
     * @param type REACTANTS, PRODUCTS or AGENTS
     */
    public void addComponent(Molecule m, int type) {
        addComponent(m, type, false);
    }

    /**
     * Adds a component.
     * @param m the molecule
     * @param type REACTANTS, PRODUCTS or AGENTS
     * @param merge if true, the molecule is fused into the first component of
     *        that type (if there is one)
     */
    public void addComponent(Molecule m, int type, boolean merge) {
        List<Molecule> l = components.get(type);
        if (merge && !l.isEmpty()) {
            // When merging, m itself is not added: its parent is not set and its dimension is not
            // adopted.
            l.get(0).fuse(m, false);
        } else {
            l.add(m);
            m.parentGraph = this;
            if (getDim() == 0 && m.getDim() != 0) {
                // super is used because the override would push the dimension into every
                // component.
                super.setDim(m.getDim());
            }
        }
        structureChanged();
    }

    /**
     * Fuses a molecule into the (single) component of the given type.
     * @param m the molecule
     * @param type component type
     */
    public void addMergedComponent(Molecule m, int type) {
        addComponent(m, type, true);
    }

    public int getComponentCount(int type) {
        return components.get(type).size();
    }

    public Molecule getComponent(int type, int i) {
        return components.get(type).get(i);
    }

    public int getReactantCount() {
        return getComponentCount(REACTANTS);
    }

    public Molecule getReactant(int i) {
        return getComponent(REACTANTS, i);
    }

    public int getProductCount() {
        return getComponentCount(PRODUCTS);
    }

    public Molecule getProduct(int i) {
        return getComponent(PRODUCTS, i);
    }

    public Molecule[] getProducts() {
        return components.get(PRODUCTS).toArray(new Molecule[getProductCount()]);
    }

    public int getAgentCount() {
        return getComponentCount(AGENTS);
    }

    public Molecule getAgent(int i) {
        return getComponent(AGENTS, i);
    }

    /**
     * The id of a component.
     * @param m the component
     * @return the id or -1
     */
    public long getComponentID(Molecule m) {
        for (int t = 0; t < 3; t++) {
            int i = components.get(t).indexOf(m);
            if (i >= 0) {
                // For example, product index 3 gives (1L << 32) | 3 = 4294967299. The types are
                // tried in reactant, product, agent order.
                return ((long) t << 32) | i;
            }
        }
        return -1;
    }

    /**
     * The id of the component holding an atom.
     * @param a the atom
     * @return the id or -1
     */
    public long getComponentID(MolAtom a) {
        for (int t = 0; t < 3; t++) {
            List<Molecule> l = components.get(t);
            for (int i = 0; i < l.size(); i++) {
                if (l.get(i).indexOf(a) >= 0) {
                    return ((long) t << 32) | i;
                }
            }
        }
        return -1;
    }

    /**
     * The id of the component holding a bond (both of its atoms).
     * @param b the bond
     * @return the id or -1
     */
    public long getComponentID(MolBond b) {
        long id = getComponentID(b.getAtom1());
        // A bond whose atoms lie in different components, or in none, gives -1.
        return id == getComponentID(b.getAtom2()) ? id : -1;
    }

    /**
     * The component with the given id.
     * @param id the component id
     * @return the component or null
     */
    public Molecule getComponent(long id) {
        if (id < 0) {
            return null;
        }
        int t = (int) (id >> 32);
        int i = (int) (id & 0xffffffffL);
        // An unknown type or an index past the end gives null rather than throwing.
        List<Molecule> l = t < 3 ? components.get(t) : null;
        return l != null && i < l.size() ? l.get(i) : null;
    }

    /**
     * Every component: reactants, products and agents.
     * @return a new list
     */
    public List getAllFragments() {
        List<Molecule> res = new ArrayList<Molecule>();
        for (List<Molecule> l : components) {
            res.addAll(l);
        }
        return res;
    }

    /**
     * Splits a component into its fragments; they become components of the
     * same type in its place.
     * @param id the component id
     */
    public void splitDisconnectedComponent(long id) {
        Molecule m = getComponent(id);
        // Nothing is split for a missing or empty component, or for one with a single fragment.
        if (m == null || m.getAtomCount() == 0 || m.getFragCount() < 2) {
            return;
        }
        int t = (int) (id >> 32);
        int i = (int) (id & 0xffffffffL);
        Molecule[] frags = m.convertToFrags();
        List<Molecule> l = components.get(t);
        // The fragments take the old position in order, so later components of that type shift by
        // frags.length - 1 and their ids change.
        l.remove(i);
        for (int k = 0; k < frags.length; k++) {
            l.add(i + k, frags[k]);
            frags[k].parentGraph = this;
        }
        structureChanged();
    }

    /** Removes the components without atoms. */
    public void removeEmptyComponents() {
        for (List<Molecule> l : components) {
            // Backward, so a removal does not skip the next component.
            for (int i = l.size() - 1; i >= 0; i--) {
                if (l.get(i).getAtomCount() == 0) {
                    l.remove(i).parentGraph = null;
                }
            }
        }
        structureChanged();
    }

    /**
     * A single molecule of every component atom (the reaction loses its atoms).
     * @return the molecule
     */
    public Molecule simplifyToMolecule() {
        Molecule m = new Molecule();
        for (Object c : getAllFragments()) {
            m.fuse((Molecule) c, false);
        }
        m.setDim(getDim());
        m.setName(getName());
        return m;
    }

    /** Only single step reactions are held by this class. */
    public boolean isSingleStepReaction() {
        return true;
    }

    /**
     * The steps of a multistep reaction by their arrows; a single step
     * reaction maps its arrow to itself.
     * @return the map (empty without arrow)
     */
    public Map getMSLogic() {
        Map<Object, RxnMolecule> m = new HashMap<Object, RxnMolecule>();
        if (arrow != null) {
            m.put(arrow, this);
        }
        return m;
    }

    /**
     * The steps of the reaction; a single step reaction is its own step.
     * @return a new list
     */
    public List getReactionSteps() {
        List<RxnMolecule> l = new ArrayList<RxnMolecule>();
        l.add(this);
        return l;
    }

    // ---------------------------------------------------------------- arrow

    public MObject getReactionArrow() {
        return arrow;
    }

    /**
     * Returns the reaction arrow.
     * @param create if true, a missing arrow is created between the
     *        reactants and the products
     * @return the arrow or null
     */
    public MObject getReactionArrow(boolean create) {
        if (arrow == null && create) {
            placeArrow();
        }
        return arrow;
    }

    public MRArrow getItsArrow() {
        return arrow;
    }

    public void setReactionArrow(MRArrow a) {
        arrow = a;
    }

    /**
     * The arrows of the reaction (one for a single step reaction).
     * @return a new list
     */
    public List getReactionArrowList() {
        List<MObject> l = new ArrayList<MObject>();
        if (arrow != null) {
            l.add(arrow);
        }
        return l;
    }

    public int getReactionArrowType() {
        return arrowType;
    }

    public void setReactionArrowType(int t) {
        arrowType = t;
        if (arrow != null) {
            arrow.setType(t);
        }
    }

    /**
     * Makes a reaction of a molecule: the fragments left of the arrow become
     * reactants, those right of it products, the others agents.
     * @param mol the molecule
     * @param arrowObj the arrow (an MRArrow), or null
     * @param type arrow type
     * @return the reaction
     */
    public static Molecule createReaction(Molecule mol, MObject arrowObj, int type) {
        DPoint3[] pts = null;
        // Only the first and last points count. With fewer than two, every fragment becomes a
        // reactant, but the arrow is still cloned below.
        if (arrowObj instanceof MRArrow && ((MRArrow) arrowObj).getPointCount() >= 2) {
            MRArrow a = (MRArrow) arrowObj;
            pts = new DPoint3[] {a.getPoint(0).getLocation(),
                a.getPoint(a.getPointCount() - 1).getLocation()};
        }
        RxnMolecule r = createReaction(mol, pts);
        if (arrowObj instanceof MRArrow) {
            r.setReactionArrow((MRArrow) ((MRArrow) arrowObj).clone());
        }
        r.setReactionArrowType(type);
        return r;
    }

    /**
     * Makes a reaction of the fragments of a graph.
     * @param g the graph
     * @param arrowPts start and end of the arrow, or null (then every fragment is a reactant)
     * @return the reaction
     */
    public static RxnMolecule createReaction(MoleculeGraph g, DPoint3[] arrowPts) {
        RxnMolecule r = new RxnMolecule();
        Molecule m = new Molecule();
        // The graph is copied so that splitting into fragments works on the copy.
        g.clonecopy(m);
        // The dimension is set while there are no components yet; addComponent then adopts no
        // fragment's dimension.
        r.setDim(g.getDim());
        r.distribute(m.convertToFrags(), arrowPts);
        if (arrowPts != null) {
            r.arrow = new MRArrow(new MPoint(arrowPts[0]), new MPoint(arrowPts[1]));
        }
        return r;
    }

    /** Sorts molecules to reactants, products and agents by the arrow. */
    private void distribute(Molecule[] frags, DPoint3[] pts) {
        for (Molecule f : frags) {
            int type = REACTANTS;
            if (pts != null) {
                DPoint3 c = f.calcCenter();
                double dx = pts[1].x - pts[0].x;
                double dy = pts[1].y - pts[0].y;
                double len2 = dx * dx + dy * dy;
                // t is the projection of the fragment center onto the arrow: 0 at its start, 1 at
                // its end. For an arrow from (0,0) to (4,0), a center at (-2,1) gives -0.5
                // (reactant), (2,3) gives 0.5 (agent) and (6,0) gives 1.5 (product). A zero-length
                // arrow gives t = 0, so every fragment becomes an agent.
                double t = len2 > 0 ? ((c.x - pts[0].x) * dx + (c.y - pts[0].y) * dy) / len2 : 0;
                type = t < 0 ? REACTANTS : (t > 1 ? PRODUCTS : AGENTS);
            }
            addComponent(f, type);
        }
    }

    /** Sorts the components again by the arrow. */
    public void rebuildStructures() {
        DPoint3[] pts = null;
        // With fewer than two points pts stays null: every fragment becomes a reactant and the
        // current arrow is kept.
        if (arrow != null && arrow.getPointCount() >= 2) {
            pts = new DPoint3[] {arrow.getPoint(0).getLocation(),
                arrow.getPoint(arrow.getPointCount() - 1).getLocation()};
        }
        rebuildStructures(pts, arrowType);
    }

    /**
     * Sorts the fragments again to reactants, products and agents by an arrow.
     * @param pts start and end of the arrow
     * @param type arrow type
     */
    public void rebuildStructures(DPoint3[] pts, int type) {
        // Every component is flattened and split again, so each connected fragment ends up as a
        // separate component.
        Molecule all = simplifyToMolecule();
        for (List<Molecule> l : components) {
            l.clear();
        }
        distribute(all.convertToFrags(), pts);
        if (pts != null) {
            arrow = new MRArrow(new MPoint(pts[0]), new MPoint(pts[1]));
        }
        // This also applies the type to the new arrow.
        setReactionArrowType(type);
        structureChanged();
    }

    /** Places a new arrow between the reactants and the products. */
    private void placeArrow() {
        double left = -Double.MAX_VALUE;
        double right = Double.MAX_VALUE;
        double y = 0;
        for (Molecule m : components.get(REACTANTS)) {
            DPoint3[] b = m.getEnclosingCube();
            // left ends up as the rightmost edge of any reactant, and y as the vertical center of
            // the last reactant.
            left = Math.max(left, b[1].x);
            y = (b[0].y + b[1].y) / 2;
        }
        for (Molecule m : components.get(PRODUCTS)) {
            DPoint3[] b = m.getEnclosingCube();
            // right ends up as the leftmost edge of any product.
            right = Math.min(right, b[0].x);
        }
        if (left == -Double.MAX_VALUE) {
            // Without reactants the arrow starts 5 before the products, or at 0 when there are
            // none.
            left = right == Double.MAX_VALUE ? 0 : right - 5;
        }
        // When products are missing or closer than 2, the arrow gets a length of 5.
        if (right == Double.MAX_VALUE || right < left + 2) {
            right = left + 5;
        }
        // Inset by 1 on both sides. For example, a reactant right edge at 3 and a product left
        // edge at 10 give an arrow from 4 to 9.
        arrow = new MRArrow(new MPoint(left + 1, y, 0), new MPoint(right - 1, y, 0));
        arrow.setType(arrowType);
    }

    /**
     * Cleans every component and places reactants, the arrow and products
     * from left to right (agents above the arrow).
     */
    public void clean(int dim, String opts, MProgressMonitor pmon) {
        double x = 0;
        for (Molecule m : components.get(REACTANTS)) {
            // Reactants are centered on y = 0 with a gap of 2.
            x = placeComponent(m, dim, opts, pmon, x, 0) + 2;
        }
        double arrowStart = x;
        // Agents start 1 right of the arrow start and are centered on y = 2.
        double ax = x + 1;
        for (Molecule m : components.get(AGENTS)) {
            ax = placeComponent(m, dim, opts, pmon, ax, 2) + 2;
        }
        // The arrow spans the agents and is at least 5 long. For example, one reactant of width 4
        // and no agents give start 6 and end 11, so products start at 13.
        double arrowEnd = Math.max(ax, arrowStart + 5);
        x = arrowEnd + 2;
        for (Molecule m : components.get(PRODUCTS)) {
            x = placeComponent(m, dim, opts, pmon, x, 0) + 2;
        }
        arrow = new MRArrow(new MPoint(arrowStart, 0, 0), new MPoint(arrowEnd, 0, 0));
        arrow.setType(arrowType);
        // super is used because the override would push the dimension into every component again.
        super.setDim(dim);
    }

    /** Cleans a component and moves its left side to x, its center to y. */
    private static double placeComponent(Molecule m, int dim, String opts, MProgressMonitor pmon,
            double x, double y) {
        m.clean(dim, opts, pmon);
        DPoint3[] b = m.getEnclosingCube();
        CTransform3D t = new CTransform3D();
        t.setTranslation(x - b[0].x, y - (b[0].y + b[1].y) / 2, 0);
        m.transform(t, false);
        // Returns the new right edge of the component.
        return x + (b[1].x - b[0].x);
    }

    // ---------------------------------------------------------------- graph of the components

    private Molecule componentOf(int[] index) {
        // index[0] goes in as a global atom index and comes out as the index within the returned
        // component. For example, with reactants of 5 and 3 atoms, index 6 gives the second
        // reactant and local index 1.
        int i = index[0];
        for (List<Molecule> l : components) {
            for (Molecule m : l) {
                if (i < m.getAtomCount()) {
                    index[0] = i;
                    return m;
                }
                i -= m.getAtomCount();
            }
        }
        // Reached only when the index is not below the total atom count.
        throw new IndexOutOfBoundsException("atom index " + index[0]);
    }

    public int getAtomCount() {
        int n = 0;
        for (List<Molecule> l : components) {
            for (Molecule m : l) {
                n += m.getAtomCount();
            }
        }
        return n;
    }

    public int getBondCount() {
        int n = 0;
        for (List<Molecule> l : components) {
            for (Molecule m : l) {
                n += m.getBondCount();
            }
        }
        return n;
    }

    public MolAtom getAtom(int i) {
        int[] idx = {i};
        Molecule m = componentOf(idx);
        return m.getAtom(idx[0]);
    }

    public MolBond getBond(int i) {
        for (List<Molecule> l : components) {
            for (Molecule m : l) {
                if (i < m.getBondCount()) {
                    // Same global-to-local walk as componentOf, over bonds.
                    return m.getBond(i);
                }
                i -= m.getBondCount();
            }
        }
        throw new IndexOutOfBoundsException("bond index " + i);
    }

    public MolAtom[] getAtomArray() {
        MolAtom[] res = new MolAtom[getAtomCount()];
        int k = 0;
        for (List<Molecule> l : components) {
            for (Molecule m : l) {
                for (int i = 0; i < m.getAtomCount(); i++) {
                    res[k++] = m.getAtom(i);
                }
            }
        }
        return res;
    }

    public MolBond[] getBondArray() {
        MolBond[] res = new MolBond[getBondCount()];
        int k = 0;
        for (List<Molecule> l : components) {
            for (Molecule m : l) {
                for (int i = 0; i < m.getBondCount(); i++) {
                    res[k++] = m.getBond(i);
                }
            }
        }
        return res;
    }

    public int indexOf(MolAtom a) {
        int off = 0;
        for (List<Molecule> l : components) {
            for (Molecule m : l) {
                int i = m.indexOf(a);
                if (i >= 0) {
                    return off + i;
                }
                // off is the global index of the next component's first atom, in reactant,
                // product, agent order.
                off += m.getAtomCount();
            }
        }
        return -1;
    }

    public int indexOf(MolBond b) {
        int off = 0;
        for (List<Molecule> l : components) {
            for (Molecule m : l) {
                int i = m.indexOf(b);
                if (i >= 0) {
                    return off + i;
                }
                off += m.getBondCount();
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

    /** Adds an atom as a new reactant. */
    public void add(MolAtom a) {
        // A new atom becomes a reactant of its own; an atom already present is ignored.
        if (contains(a)) {
            return;
        }
        Molecule m = new Molecule();
        m.add(a);
        addComponent(m, REACTANTS);
    }

    /** Adds a bond to the component of its first atom (the second atom's component is merged). */
    public void add(MolBond b) {
        if (contains(b)) {
            return;
        }
        // Both atoms must be present before their components are looked up.
        add(b.getAtom1());
        add(b.getAtom2());
        Molecule m1 = getComponent(getComponentID(b.getAtom1()));
        Molecule m2 = getComponent(getComponentID(b.getAtom2()));
        if (m1 != m2) {
            // m2 leaves its type list before being fused into m1, so ids of later components of
            // that type shift down by one.
            components.get((int) (getComponentID(m2) >> 32)).remove(m2);
            m1.fuse(m2, false);
        }
        m1.add(b);
        structureChanged();
    }

    /** The atoms and bonds of a fused graph become a new reactant. */
    public void fuse(MoleculeGraph g, boolean check) {
        // Nonempty graphs, even disconnected ones, become a single new reactant.
        if (g == this || g.getAtomCount() == 0) {
            return;
        }
        Molecule m = new Molecule();
        m.fuse(g, check);
        addComponent(m, REACTANTS);
    }

    public void removeAtom(MolAtom a) {
        // An atom in no component is ignored.
        Molecule m = getComponent(getComponentID(a));
        if (m != null) {
            m.removeAtom(a);
            structureChanged();
        }
    }

    public void removeAtom(int i) {
        removeAtom(getAtom(i));
    }

    public void removeBond(MolBond b) {
        for (Object c : getAllFragments()) {
            Molecule m = (Molecule) c;
            if (m.indexOf(b) >= 0) {
                m.removeBond(b);
                structureChanged();
                return;
            }
        }
    }

    public void removeBond(int i) {
        removeBond(getBond(i));
    }

    /** Removes every component and the arrow. */
    public void removeAll() {
        for (List<Molecule> l : components) {
            for (Molecule m : l) {
                m.parentGraph = null;
            }
            l.clear();
        }
        arrow = null;
        // The inherited contents are cleared after the components are detached.
        super.removeAll();
    }

    public boolean isEmpty() {
        return getAtomCount() == 0;
    }

    public void setDim(int d) {
        super.setDim(d);
        for (Object c : getAllFragments()) {
            ((Molecule) c).setDim(d);
        }
    }

    /** The S-groups of the reaction itself followed by those of the components. */
    public int getSgroupCount() {
        // This order, the reaction's own S-groups followed by component S-groups in component
        // order, must match getSgroup.
        int n = super.getSgroupCount();
        for (Object c : getAllFragments()) {
            n += ((Molecule) c).getSgroupCount();
        }
        return n;
    }

    public Sgroup getSgroup(int i) {
        int own = super.getSgroupCount();
        if (i < own) {
            return super.getSgroup(i);
        }
        i -= own;
        for (Object c : getAllFragments()) {
            Molecule m = (Molecule) c;
            if (i < m.getSgroupCount()) {
                return m.getSgroup(i);
            }
            i -= m.getSgroupCount();
        }
        throw new IndexOutOfBoundsException("S-group index " + i);
    }

    public void removeSgroup(Sgroup sg) {
        Molecule m = sg.getParentMolecule();
        // An S-group of a component is removed from that component; any other is removed from the
        // reaction's own list.
        if (m != null && m != this && m.getParent() == this) {
            m.removeSgroup(sg);
        } else {
            super.removeSgroup(sg);
        }
    }

    public void calcCenter(DPoint3 c) {
        double x = 0, y = 0, z = 0;
        MolAtom[] atoms = getAtomArray();
        for (MolAtom a : atoms) {
            x += a.getX();
            y += a.getY();
            z += a.getZ();
        }
        // An empty reaction gets the origin as its center instead of dividing by zero.
        int n = Math.max(1, atoms.length);
        c.x = x / n;
        c.y = y / n;
        c.z = z / n;
    }

    public DPoint3 getLocation() {
        return getAtomCount() > 0 ? getAtom(0).getLocation() : new DPoint3();
    }

    public DPoint3[] getEnclosingCube() {
        MolAtom[] atoms = getAtomArray();
        if (atoms.length == 0) {
            // An empty reaction gets two origin points.
            return new DPoint3[] {new DPoint3(), new DPoint3()};
        }
        DPoint3 min = atoms[0].getLocation();
        DPoint3 max = atoms[0].getLocation();
        for (MolAtom a : atoms) {
            min.x = Math.min(min.x, a.getX());
            min.y = Math.min(min.y, a.getY());
            min.z = Math.min(min.z, a.getZ());
            max.x = Math.max(max.x, a.getX());
            max.y = Math.max(max.y, a.getY());
            max.z = Math.max(max.z, a.getZ());
        }
        return new DPoint3[] {min, max};
    }

    /** Transforms every component and the arrow. */
    public void transform(CTransform3D t, boolean use3D) {
        for (Object c : getAllFragments()) {
            ((Molecule) c).transform(t, use3D);
        }
        if (arrow != null) {
            // The arrow is moved with the components so it stays between them.
            arrow.transform(t, 0, null);
        }
        incGrinvCCOnly();
    }

    public void aromatize(int method) {
        for (Object c : getAllFragments()) {
            ((Molecule) c).aromatize(method);
        }
    }

    public boolean dearomatize() {
        boolean ok = true;
        for (Object c : getAllFragments()) {
            // &= always evaluates the call, so every component is dearomatized even after one
            // fails.
            ok &= ((Molecule) c).dearomatize();
        }
        return ok;
    }

    public void valenceCheck() {
        for (Object c : getAllFragments()) {
            ((Molecule) c).valenceCheck();
        }
    }

    // ---------------------------------------------------------------- copies

    /**
     * A deep copy of the reaction (components and arrow), or a molecule of
     * every component atom when the target is not a reaction.
     */
    public void clonecopy(int[] iatoms, MoleculeGraph g) {
        // iatoms is used only for a target that is not a reaction. That target gets one molecule
        // made of copies of every component.
        if (!(g instanceof RxnMolecule)) {
            Molecule all = new Molecule();
            for (Object c : getAllFragments()) {
                Molecule copy = ((Molecule) c).cloneMolecule();
                all.fuse(copy, false);
            }
            all.setDim(getDim());
            all.clonecopy(iatoms, g);
            return;
        }
        RxnMolecule r = (RxnMolecule) g;
        // The target is emptied first, arrow included.
        r.removeAll();
        for (int t = 0; t < 3; t++) {
            for (Molecule m : components.get(t)) {
                // Each copy keeps its type. A dimension adopted here is overwritten by r.dim at
                // the end.
                r.addComponent(m.cloneMolecule(), t);
            }
        }
        r.arrow = arrow != null ? (MRArrow) arrow.clone() : null;
        r.arrowType = arrowType;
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

    public Object clone() {
        RxnMolecule r = new RxnMolecule();
        clonecopy(null, r);
        return r;
    }
}
