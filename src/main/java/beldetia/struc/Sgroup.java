package beldetia.struc;

import beldetia.struc.graphics.MBracket;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Structural group (S-group) of a molecule: a set of atoms of the parent
 * molecule with a type (superatom, polymer kinds, data, mixture ...),
 * optional parent/child groups, brackets and bracket labels.
 * <p>
 * Type numbers are those the whole code base uses as literals.
 */
public class Sgroup implements Serializable {

    private static final long serialVersionUID = 6290874216591238452L;

    /** Superatom (abbreviated group). */
    public static final int ST_SUPERATOM = 0;
    /** Multiple group. */
    public static final int ST_MULTIPLE = 1;
    /** Structural repeating unit. */
    public static final int ST_SRU = 2;
    public static final int ST_MONOMER = 3;
    public static final int ST_MER = 4;
    public static final int ST_COPOLYMER = 5;
    public static final int ST_CROSSLINK = 6;
    public static final int ST_MODIFICATION = 7;
    /** Unordered mixture. */
    public static final int ST_MIXTURE = 8;
    /** Ordered mixture (formulation). */
    public static final int ST_FORMULATION = 9;
    public static final int ST_DATA = 10;
    /** Any polymer. */
    public static final int ST_ANY = 11;
    public static final int ST_GENERIC = 12;
    public static final int ST_COMPONENT = 13;
    public static final int ST_MULTICENTER = 14;
    public static final int ST_GRAFT = 15;

    /** Expansion state: not expandable. */
    public static final int XSTATE_NONE = 0;
    /** Expansion state: contracted. */
    public static final int XSTATE_C = 1;
    /** Expansion state: expanded. */
    public static final int XSTATE_X = 2;

    /** Sort option for {@link #sort(Sgroup[], int)}: parents before children. */
    public static final int SORT_PARENT_CHILD = 0;
    /** Sort option for {@link #sort(Sgroup[], int)}: children before parents. */
    public static final int SORT_CHILD_PARENT = 1;

    /** Connectivity values of polymer groups. */
    public static final int SCN_EITHER_UNKNOWN = 0;
    public static final int SCN_HEAD_TO_HEAD = 1;
    public static final int SCN_HEAD_TO_TAIL = 2;

    /**
     * Indexed by the ST_ value, so the order must match the constants 0 to 15.
     */
    private static final String[] TYPE_NAMES = {"SUP", "MUL", "SRU", "MON",
        "MER", "COP", "CRO", "MOD", "MIX", "FOR", "DAT", "ANY", "GEN", "COM",
        "MUC", "GRA"};

    private int type;
    private int subType = 0;
    private Molecule parentMol;
    private List<MolAtom> atoms = new ArrayList<MolAtom>();
    private Sgroup parentSgroup = null;
    private List<Sgroup> children = new ArrayList<Sgroup>();
    private ArrayList<MBracket> brackets = new ArrayList<MBracket>();
    private String subscript = null;
    private String superscript = null;
    private int connectivity = SCN_HEAD_TO_TAIL;
    private int chargeLocation = 0;
    private int xstate = XSTATE_NONE;
    private boolean visible = true;

    /**
     * Creates a group of the given type and registers it in the molecule.
     * @param mol the parent molecule, may be null
     * @param type the group type (ST_ constants)
     */
    public Sgroup(Molecule mol, int type) {
        // Type and molecule are set before registering, so addSgroup already sees them.
        this.type = type;
        this.parentMol = mol;
        if (mol != null) {
            mol.addSgroup(this, true);
        }
    }

    /**
     * Clone constructor. The clone is not registered in the molecule; it becomes
     * a child of <code>parent</code> if that is given.
     * @param orig the group to copy
     * @param cloneMol molecule of the clone, may be null
     * @param parent parent group of the clone, may be null
     * @param copyToOrig atom index mapping (clone index to original index) or
     *        null if the clone keeps the original atom order
     */
    protected Sgroup(Sgroup orig, Molecule cloneMol, Sgroup parent,
            int[] copyToOrig) {
        type = orig.type;
        subType = orig.subType;
        parentMol = cloneMol;
        subscript = orig.subscript;
        superscript = orig.superscript;
        connectivity = orig.connectivity;
        chargeLocation = orig.chargeLocation;
        xstate = orig.xstate;
        visible = orig.visible;
        // Brackets are cloned, so transforming the copy leaves the original's brackets unchanged.
        for (MBracket b : orig.brackets) {
            brackets.add((MBracket) b.clone());
        }
        // The parent link is set before the atoms are mapped. Atoms outside the clone molecule are
        // then looked up in the clone parent.
        if (parent != null) {
            parentSgroup = parent;
            parent.children.add(this);
        }
        for (MolAtom a : orig.atoms) {
            MolAtom c = orig.findCloneAtom(a, cloneMol, parent, copyToOrig);
            // Atoms without a clone are dropped, so the copy may hold fewer atoms than the
            // original.
            if (c != null) {
                atoms.add(c);
            }
        }
    }

    /**
     * Finds the clone of an atom of this group: by index in the parent
     * molecule, or (for atoms not in the molecule) by index in the parent
     * group.
     */
    protected MolAtom findCloneAtom(MolAtom a, Molecule cloneMol,
            Sgroup cloneParent, int[] copyToOrig) {
        // Index in the original molecule; -1 when there is no molecule or the atom is not in it.
        int idx = parentMol != null ? parentMol.indexOf(a) : -1;
        if (idx >= 0 && cloneMol != null) {
            if (copyToOrig == null) {
                // Without a mapping, clone atom i is the copy of original atom i. Indexes past the
                // clone's atom count give null.
                return idx < cloneMol.getAtomCount() ? cloneMol.getAtom(idx) : null;
            }
            // copyToOrig[i] == idx means clone atom i copies original atom idx. For example, with
            // {3, 0} original atom 0 maps to clone atom 1. An index missing from the mapping gives
            // null.
            for (int i = 0; i < copyToOrig.length; i++) {
                if (copyToOrig[i] == idx) {
                    return cloneMol.getAtom(i);
                }
            }
            return null;
        }
        // This assumes the clone parent holds its atoms in the same order as the original parent
        // group.
        if (cloneParent != null && parentSgroup != null) {
            int k = parentSgroup.indexOf(a);
            if (k >= 0 && k < cloneParent.getAtomCount()) {
                return cloneParent.getAtom(k);
            }
        }
        return null;
    }

    /**
     * Creates a copy of this group for another molecule.
     * @param clonedMol molecule of the clone, may be null
     * @param parent parent group of the clone, may be null
     * @param clonedAtomNumbers atom mapping (clone index to original index), may be null
     * @return the copy
     */
    protected Sgroup cloneSgroup(Molecule clonedMol, Sgroup parent,
            int[] clonedAtomNumbers) {
        return new Sgroup(this, clonedMol, parent, clonedAtomNumbers);
    }

    /**
     * Creates a copy of this group for another molecule keeping the atom order.
     * @param clonedMol molecule of the clone, may be null
     * @param parent parent group of the clone, may be null
     * @return the copy
     */
    public Sgroup cloneSgroup(Molecule clonedMol, Sgroup parent) {
        return cloneSgroup(clonedMol, parent, null);
    }

    // ---------------------------------------------------------------- type

    public int getType() {
        return type;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    /**
     * Returns the three letter code of a group type ("SUP", "SRU", "DAT" ...).
     * @param type the type
     * @return the code, "GEN" for unknown types
     */
    public static String typeToString(int type) {
        // Negative and out-of-range types give "GEN", the same code as ST_GENERIC.
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "GEN";
    }

    /**
     * Tells whether a group type changes the structure meaning (so it has to be
     * ungrouped when replaced): superatom, multiple and the polymer kinds.
     * @param type the type
     * @return true for structure changing types
     */
    public static boolean isStructureChanging(int type) {
        switch (type) {
            case ST_SUPERATOM:
            case ST_MULTIPLE:
            case ST_SRU:
            case ST_MONOMER:
            case ST_MER:
            case ST_COPOLYMER:
            case ST_CROSSLINK:
            case ST_MODIFICATION:
            case ST_ANY:
            case ST_GRAFT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Tells whether a group of the given type shows a subscript label on its
     * brackets.
     * @param type the type
     * @return false for superatom, data and multicenter groups
     */
    public static boolean canHaveSubScript(int type) {
        return type != ST_SUPERATOM && type != ST_DATA && type != ST_MULTICENTER;
    }

    /**
     * Tells whether a group of the given type shows the polymer connectivity
     * superscript ("hh", "ht", "eu").
     * @param type the type
     * @return true for the polymer kinds
     */
    public static boolean canHavePolymerSuperScript(int type) {
        switch (type) {
            case ST_SRU:
            case ST_COPOLYMER:
            case ST_CROSSLINK:
            case ST_MODIFICATION:
            case ST_ANY:
            case ST_GRAFT:
                return true;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- molecule

    public Molecule getParentMolecule() {
        return parentMol;
    }

    /** Sets the parent molecule (used when a group moves to another molecule). */
    protected void setParentMolecule(Molecule mol) {
        parentMol = mol;
    }

    // ---------------------------------------------------------------- atoms

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public MolAtom[] getAtomArray() {
        return atoms.toArray(new MolAtom[atoms.size()]);
    }

    public int indexOf(MolAtom a) {
        for (int i = 0; i < atoms.size(); i++) {
            if (atoms.get(i) == a) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasAtom(MolAtom a) {
        return indexOf(a) >= 0;
    }

    public boolean isEmpty() {
        return atoms.isEmpty();
    }

    /**
     * Adds an atom to this group (and to the ancestor groups).
     * @param a the atom
     */
    public void add(MolAtom a) {
        // A duplicate is not added again, but it is still passed up. Every ancestor therefore
        // always holds the atom.
        if (indexOf(a) < 0) {
            atoms.add(a);
        }
        if (parentSgroup != null) {
            parentSgroup.add(a);
        }
    }

    /**
     * Removes an atom from this group and from its descendants.
     * @param a the atom
     */
    public void removeAtom(MolAtom a) {
        int i = indexOf(a);
        if (i >= 0) {
            atoms.remove(i);
        }
        // Removal goes down to the children while add goes up to the ancestors. A child's atoms
        // then stay a subset of its parent's.
        for (Sgroup c : children) {
            c.removeAtom(a);
        }
    }

    /**
     * Replaces an atom of this group (and of the ancestors) by another one.
     * @param oldAtom the atom to replace
     * @param newAtom the new atom
     * @param flags not used
     */
    public void replaceAtom(MolAtom oldAtom, MolAtom newAtom, int flags) {
        int i = indexOf(oldAtom);
        if (i >= 0) {
            // If the new atom is already present, the old entry is dropped rather than duplicated,
            // and the group shrinks by one.
            if (indexOf(newAtom) >= 0) {
                atoms.remove(i);
            } else {
                atoms.set(i, newAtom);
            }
        }
        if (parentSgroup != null) {
            parentSgroup.replaceAtom(oldAtom, newAtom, flags);
        }
    }

    /**
     * Adds an atom to this group only (not to the ancestors).
     * @param a the atom
     */
    protected void addAtomOnly(MolAtom a) {
        if (indexOf(a) < 0) {
            atoms.add(a);
        }
    }

    /** Removes every atom of the group (the atoms stay in the molecule). */
    protected void removeAllAtoms() {
        atoms.clear();
    }

    /**
     * Returns the group atoms and the bonds between them as a selection.
     * @return a new selection molecule
     */
    public SelectionMolecule getSgroupGraph() {
        SelectionMolecule sm = new SelectionMolecule();
        for (MolAtom a : atoms) {
            sm.add(a);
        }
        for (MolAtom a : atoms) {
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                MolAtom o = b.getOtherAtom(a);
                // Only the end stored as atom1 adds a bond, so each inner bond is taken once. A
                // bond whose ends are the same atom is also skipped.
                if (b.getAtom1() == a && hasAtom(o) && !sm.contains(b)) {
                    sm.add(b);
                }
            }
        }
        return sm;
    }

    /**
     * Sets the group atoms from a selection.
     * @param sm the selection
     */
    public void setSgroupGraph(SelectionMolecule sm) {
        // Only this group is cleared. The ancestors keep their old atoms as well as gaining the
        // new ones through add.
        atoms.clear();
        for (int i = 0; i < sm.getAtomCount(); i++) {
            add(sm.getAtom(i));
        }
    }

    /**
     * Bonds of the parent molecule with exactly one end in this group.
     * @return the crossing bonds in molecule order
     */
    public MolBond[] findCrossingBonds() {
        List<MolBond> res = new ArrayList<MolBond>();
        if (parentMol != null) {
            for (int i = 0; i < parentMol.getBondCount(); i++) {
                MolBond b = parentMol.getBond(i);
                // The inequality means exactly one end is inside the group.
                if (hasAtom(b.getAtom1()) != hasAtom(b.getAtom2())) {
                    res.add(b);
                }
            }
        } else {
            // Without a molecule, bonds come from the atoms' own bond lists. Their order follows
            // the group atoms, and the contains check keeps each bond once.
            for (MolAtom a : atoms) {
                for (int j = 0; j < a.getBondCount(); j++) {
                    MolBond b = a.getBond(j);
                    if (!hasAtom(b.getOtherAtom(a)) && !res.contains(b)) {
                        res.add(b);
                    }
                }
            }
        }
        return res.toArray(new MolBond[res.size()]);
    }

    /**
     * The ends inside this group of the given bonds.
     * @param xbonds crossing bonds
     * @return the inner atoms, one for each bond
     */
    public MolAtom[] getCrossingAtoms(MolBond[] xbonds) {
        MolAtom[] res = new MolAtom[xbonds.length];
        for (int i = 0; i < xbonds.length; i++) {
            MolBond b = xbonds[i];
            // The precondition is that each bond crosses. A bond with neither end inside still
            // yields its atom2.
            res[i] = hasAtom(b.getAtom1()) ? b.getAtom1() : b.getAtom2();
        }
        return res;
    }

    /**
     * Atoms of this group that may take new bonds from outside. For simple
     * groups every atom may.
     * @return the atoms
     */
    public MolAtom[] getFreeLegalAttachAtoms() {
        return getAtomArray();
    }

    /**
     * Tells whether all atoms of another group are in this group.
     * @param sg the other group
     * @return true if so (false for an empty group)
     */
    public boolean containsAllAtomsOf(Sgroup sg) {
        return containsAllAtomsOf(sg.getSgroupGraph());
    }

    /**
     * Tells whether all atoms of a fragment are in this group.
     * @param fragment the fragment
     * @return true if so (false for an empty fragment)
     */
    public boolean containsAllAtomsOf(MoleculeGraph fragment) {
        int n = fragment.getAtomCount();
        // An empty fragment counts as not contained, so an empty group is never "contained".
        if (n == 0) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (!hasAtom(fragment.getAtom(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether some but not all atoms of this group are selected.
     * @param selection the selection
     * @return true for a partial selection
     */
    public boolean isPartSelected(MoleculeGraph selection) {
        if (selection == null || atoms.isEmpty()) {
            return false;
        }
        int n = 0;
        for (MolAtom a : atoms) {
            if (selection.indexOf(a) >= 0) {
                n++;
            }
        }
        // Both none selected and all selected give false.
        return n > 0 && n < atoms.size();
    }

    /**
     * Tells whether every atom of this group is selected.
     * @param selection the selection
     * @return true if so (true for an empty group)
     */
    public boolean isTotalSelected(MoleculeGraph selection) {
        if (selection == null) {
            return false;
        }
        for (MolAtom a : atoms) {
            if (selection.indexOf(a) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts the atoms of the group, the contained atoms of superatoms
     * included.
     * @return the atom count
     */
    public int countAllAtoms() {
        return atoms.size();
    }

    // ---------------------------------------------------------------- hierarchy

    public Sgroup getParentSgroup() {
        return parentSgroup;
    }

    public int getChildSgroupCount() {
        return children.size();
    }

    public Sgroup getChildSgroup(int i) {
        return children.get(i);
    }

    /**
     * Makes a group the child of this group (it leaves its former parent).
     * @param sg the child
     */
    public void addChildSgroup(Sgroup sg) {
        // Refusing an ancestor of this group as a child keeps the hierarchy free of cycles.
        // getDepth and isDescendantOf would loop on a cycle.
        if (sg == null || sg == this || isDescendantOf(sg)) {
            return;
        }
        // The group leaves its former parent's child list, so it is never listed under two
        // parents.
        if (sg.parentSgroup != null && sg.parentSgroup != this) {
            sg.parentSgroup.children.remove(sg);
        }
        sg.parentSgroup = this;
        // Adding a group that is already a child does not list it twice.
        if (!children.contains(sg)) {
            children.add(sg);
        }
    }

    /**
     * Detaches a child group.
     * @param sg the child
     */
    public void removeChildSgroup(Sgroup sg) {
        if (children.remove(sg)) {
            sg.parentSgroup = null;
        }
    }

    /**
     * Tells whether this group is a (direct or indirect) child of another.
     * @param sg the possible ancestor
     * @return true if it is an ancestor
     */
    public boolean isDescendantOf(Sgroup sg) {
        for (Sgroup p = parentSgroup; p != null; p = p.parentSgroup) {
            if (p == sg) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts groups by their place in the hierarchy.
     * @param sgroups the groups
     * @param opts SORT_PARENT_CHILD or SORT_CHILD_PARENT
     */
    public static void sort(Sgroup[] sgroups, final int opts) {
        Arrays.sort(sgroups, new Comparator<Sgroup>() {
            public int compare(Sgroup a, Sgroup b) {
                // Depth is the number of ancestors: a top level group has 0 and its child 1.
                // Ascending order puts parents first. Arrays.sort on objects is stable, so groups
                // of equal depth keep their order.
                int d = a.getDepth() - b.getDepth();
                return opts == SORT_CHILD_PARENT ? -d : d;
            }
        });
    }

    private int getDepth() {
        int d = 0;
        // This terminates only because addChildSgroup never builds a cycle.
        for (Sgroup p = parentSgroup; p != null; p = p.parentSgroup) {
            d++;
        }
        return d;
    }

    // ---------------------------------------------------------------- labels

    /**
     * Returns the bracket subscript (label); groups without one give "".
     * @return the subscript
     */
    public String getSubscript() {
        // Null is reported as "", while toString tests the field itself and omits the parentheses
        // for null.
        return subscript != null ? subscript : "";
    }

    public void setSubscript(String s) {
        subscript = s;
    }

    public String getSuperscript() {
        return superscript;
    }

    public void setSuperscript(String s) {
        superscript = s;
    }

    public int getConnectivity() {
        return connectivity;
    }

    public void setConnectivity(int c) {
        connectivity = c;
    }

    public int getChargeLocation() {
        return chargeLocation;
    }

    public void setChargeLocation(int loc) {
        chargeLocation = loc;
    }

    public int getXState() {
        return xstate;
    }

    /**
     * Sets the expansion state. Expandable groups are expanded or contracted
     * to match.
     * @param xs XSTATE_ value
     */
    public void setXState(int xs) {
        // This class only stores the value here, exactly like setXStateField.
        xstate = xs;
    }

    /** Stores the expansion state without any structure change. */
    protected void setXStateField(int xs) {
        xstate = xs;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean v) {
        visible = v;
    }

    // ---------------------------------------------------------------- brackets

    public boolean hasBrackets() {
        return true;
    }

    public void addBracket(MBracket b) {
        brackets.add(b);
    }

    public int getBracketCount() {
        return brackets.size();
    }

    /**
     * The internal list itself is returned, so changes to it change the group's brackets.
     */
    public ArrayList getBrackets() {
        return brackets;
    }

    /**
     * Removes a bracket.
     * @param b the bracket
     */
    public void removeObject(MBracket b) {
        brackets.remove(b);
    }

    /** Removes all brackets so that they can be generated again. */
    public void initBrackets() {
        brackets.clear();
    }

    // ---------------------------------------------------------------- geometry

    /**
     * Called when the parent molecule is transformed, so that coordinates
     * kept by the group (not atoms) follow.
     * @param t the transformation
     * @param incg not used by the base class
     */
    protected void transformByParent(CTransform3D t, boolean incg) {
        // Only bracket coordinates follow the transformation; atom coordinates are not touched
        // here.
        for (MBracket b : brackets) {
            b.transform(t, 0, null);
        }
    }

    /**
     * Calculates the geometric center of the group atoms.
     * @return the center, origin for an empty group
     */
    public DPoint3 calcCenter() {
        DPoint3 p = new DPoint3();
        int n = atoms.size();
        for (MolAtom a : atoms) {
            p.x += a.getX();
            p.y += a.getY();
            p.z += a.getZ();
        }
        // Guards against division by zero; an empty group gives (0, 0, 0).
        if (n > 0) {
            p.x /= n;
            p.y /= n;
            p.z /= n;
        }
        return p;
    }

    // ---------------------------------------------------------------- graph edits
    // Low level edits used by groups that change the structure (contract,
    // expand): they bypass the S-group bookkeeping of the molecule.

    /** Removes an atom from a molecule without touching its S-groups. */
    protected static void graphRemoveAtom(Molecule m, MolAtom a) {
        m.removeAtomOnly(a);
    }

    /** Adds an atom to a molecule without touching its S-groups. */
    protected static void graphAddAtom(Molecule m, MolAtom a) {
        m.addAtomOnly(a);
    }

    /** Removes a bond from a molecule; the bond keeps its end atoms. */
    protected static void graphRemoveBond(Molecule m, MolBond b) {
        m.removeBondOnly(b);
    }

    /** Adds a bond to a molecule and links it to its end atoms once. */
    protected static void graphAddBond(Molecule m, MolBond b) {
        m.addBondOnly(b);
    }

    /** Links a bond to an atom's bond list (once). */
    protected static void linkBond(MolAtom a, MolBond b) {
        int n = 0;
        // The loop scans backwards, so removing an entry does not shift the entries not yet
        // visited. The occurrence nearest the end is kept and the others are removed. For example,
        // [b, x, b] becomes [x, b]. When no occurrence is found, the bond is added once.
        for (int i = a.getBondCount() - 1; i >= 0; i--) {
            if (a.getBond(i) == b) {
                if (n++ > 0) {
                    a.removeBond(i);
                }
            }
        }
        if (n == 0) {
            a.add(b);
        }
    }

    /** Removes a bond from an atom's bond list. */
    protected static void unlinkBond(MolAtom a, MolBond b) {
        // Every occurrence is removed, scanning backwards so indexes stay valid.
        for (int i = a.getBondCount() - 1; i >= 0; i--) {
            if (a.getBond(i) == b) {
                a.removeBond(i);
            }
        }
    }

    /** Replaces the end <code>old</code> of a bond by <code>nu</code>. */
    protected static void setBondAtom(MolBond b, MolAtom old, MolAtom nu) {
        // If old is neither end, nothing changes. For a bond with both ends equal to old, only
        // atom1 is replaced.
        if (b.getAtom1() == old) {
            MolAtom.setAtom1(b, nu);
        } else if (b.getAtom2() == old) {
            MolAtom.setAtom2(b, nu);
        }
    }

    public String toString() {
        // For example, "SRU(n)[3 atoms]", or "SUP[2 atoms]" when the subscript is null.
        return typeToString(type) + (subscript != null ? "(" + subscript + ")" : "")
            + "[" + atoms.size() + " atoms]";
    }
}
