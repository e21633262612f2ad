package beldetia.struc;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A molecule: a molecule graph with S-groups, properties, a name and a
 * comment, and 2D/3D coordinate generation ({@link #clean(int, String)}).
 */
public class Molecule extends MoleculeGraph {

    private static final long serialVersionUID = 7213453160911425583L;

    /** setGUIContracted / expandSgroups option: keep the coordinates. */
    public static final int EXPAND_KEEP_COORDS = 8;

    private List<Sgroup> sgroups = new ArrayList<Sgroup>();
    private String name = null;
    private Object comment = null;
    private String inputFormat = null;
    private boolean guiContracted = false;
    private transient MDocument document = null;
    private long startPosition = -1;
    private long endPosition = -1;

    public Molecule() {
    }

    /**
     * Creates a molecule of one atom.
     * @param parent the R-group molecule this one belongs to, may be null
     * @param a the atom
     */
    public Molecule(RgMolecule parent, MolAtom a) {
        parentGraph = parent;
        add(a);
    }

    /**
     * Creates a molecule of one bond (and its atoms).
     * @param parent the R-group molecule this one belongs to, may be null
     * @param b the bond
     */
    public Molecule(RgMolecule parent, MolBond b) {
        parentGraph = parent;
        add(b);
    }

    /**
     * Creates an empty molecule of the same class.
     * @return the new molecule
     */
    public Molecule newInstance() {
        return new Molecule();
    }

    // ---------------------------------------------------------------- names, properties

    public String getName() {
        // Never null; an unset name reads as empty.
        return name != null ? name : "";
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getComment() {
        return comment;
    }

    public void setComment(Object c) {
        comment = c;
    }

    /**
     * The format the molecule was read from (e.g. "mol", "smiles"), or null.
     * @return the format name
     */
    public String getInputFormat() {
        return inputFormat;
    }

    /**
     * Empties the molecule before an import: atoms, bonds, S-groups, name and
     * properties go.
     * @param format the format to be read
     */
    public void clearForImport(String format) {
        clear();
        // clear does not touch inputFormat, so the new format replaces the old one here.
        inputFormat = format;
    }

    /** Removes atoms, bonds, S-groups, name, comment and properties. */
    public void clear() {
        removeAll();
        sgroups.clear();
        name = null;
        comment = null;
        clearProperties();
        setDim(0);
    }

    public MDocument getDocument() {
        return document != null ? document : super.getDocument();
    }

    /** Set by the document that holds the molecule. */
    void setDocument(MDocument doc) {
        document = doc;
    }

    /**
     * Returns a property as string.
     * @param key the property name
     * @return the value or null if there is no such property
     */
    public String getProperty(String key) {
        return properties().getString(key);
    }

    /**
     * Sets (or with null value removes) a string property.
     * @param key the property name
     * @param value the value
     */
    public void setProperty(String key, String value) {
        if (value == null) {
            properties().remove(key);
        } else {
            properties().setString(key, value);
        }
    }

    public Object getPropertyObject(String key) {
        return properties().getObject(key);
    }

    /**
     * Sets (or with null value removes) a property of any type.
     * @param key the property name
     * @param value the value
     */
    public void setPropertyObject(String key, Object value) {
        if (value == null) {
            properties().remove(key);
        } else {
            properties().setObject(key, value);
        }
    }

    public int getPropertyCount() {
        return properties().size();
    }

    public String getPropertyKey(int i) {
        return properties().getKeys()[i];
    }

    public void clearProperties() {
        properties().clear();
    }

    /**
     * Tells whether a molecule property refers to this molecule itself.
     * @param p the property
     * @return true if its value is this molecule
     */
    public boolean isSelfReference(MProp p) {
        return p != null && p.getPropValue() == this;
    }

    // ---------------------------------------------------------------- kind

    /** A plain molecule is not a reaction. */
    public boolean isReaction() {
        return false;
    }

    /**
     * Tells whether some atom or bond is a query feature.
     * @return true for query molecules
     */
    public boolean isQuery() {
        for (int i = 0; i < atomCount; i++) {
            if (theAtoms[i].isQuery()) {
                return true;
            }
        }
        for (int i = 0; i < bondCount; i++) {
            if (theBonds[i].isQuery()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether the molecule is one contracted S-group (an abbreviated
     * group template).
     * @return true if its only atom is a superatom
     */
    public boolean isSgroup() {
        return atomCount == 1 && theAtoms[0] instanceof SgroupAtom;
    }

    /**
     * Tells whether the molecule is one simple ring: connected and every atom
     * has two bonds.
     * @return true for a ring
     */
    public boolean isRing() {
        // A simple ring has as many bonds as atoms, at least 3, with two bonds on every atom. Two
        // separate rings fail only on the fragment count.
        if (atomCount < 3 || bondCount != atomCount) {
            return false;
        }
        for (int i = 0; i < atomCount; i++) {
            if (theAtoms[i].getBondCount() != 2) {
                return false;
            }
        }
        return getFragCount() == 1;
    }

    /**
     * Tells whether a ring is symmetric: all atoms alike and the bond types
     * equal or alternating (like benzene).
     * @return true for a symmetric ring
     */
    public boolean isSymmetric() {
        if (!isRing()) {
            return false;
        }
        MolAtom a0 = theAtoms[0];
        for (int i = 1; i < atomCount; i++) {
            if (theAtoms[i].getAtno() != a0.getAtno()
                    || theAtoms[i].getCharge() != a0.getCharge()) {
                return false;
            }
        }
        // walk the ring
        MolAtom prev = a0;
        MolBond b = a0.getBond(0);
        int[] types = new int[atomCount];
        for (int k = 0; k < atomCount; k++) {
            types[k] = b.getType();
            MolAtom next = b.getOtherAtom(prev);
            MolBond nb = next.getBond(0) == b ? next.getBond(1) : next.getBond(0);
            prev = next;
            b = nb;
        }
        boolean same = true;
        // Alternation needs an even ring size. Then every bond must equal the first or the second
        // bond, by the parity of its position, e.g. benzene as 2,1,2,1,2,1. An odd ring can only
        // pass as all bonds equal.
        boolean alternating = atomCount % 2 == 0;
        for (int k = 0; k < atomCount; k++) {
            same &= types[k] == types[0];
            alternating &= types[k] == types[k % 2];
        }
        return same || alternating;
    }

    // ---------------------------------------------------------------- counts, formula

    /**
     * Sum of the formal charges.
     * @return the total charge
     */
    public int getFormalCharge() {
        int c = 0;
        for (int i = 0; i < atomCount; i++) {
            c += theAtoms[i].getCharge();
        }
        return c;
    }

    /**
     * Sum of the implicit hydrogen counts of the atoms.
     * @return the count
     */
    public int getImplicitHcount() {
        int h = 0;
        for (int i = 0; i < atomCount; i++) {
            // Negative implicit counts add nothing.
            h += Math.max(0, theAtoms[i].getImplicitHcount());
        }
        return h;
    }

    /**
     * Sum of the explicit hydrogen counts of the atoms (hydrogen atoms bonded
     * to them).
     * @return the count
     */
    public int getExplicitHcount() {
        int h = 0;
        for (int i = 0; i < atomCount; i++) {
            h += theAtoms[i].getExplicitHcount();
        }
        return h;
    }

    /**
     * The molecular formula in Hill order (C, H, then alphabetical; without
     * carbon all alphabetical), with the charge appended, e.g. "C2H6O".
     * Contracted groups count with their atoms.
     * @return the formula
     */
    public String getFormula() {
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        int[] hydrogens = new int[1];
        for (int i = 0; i < atomCount; i++) {
            countFormula(theAtoms[i], counts, hydrogens);
        }
        // Hydrogens are added only after every atom, including those inside contracted groups, is
        // counted, so a net total of zero or below adds no H.
        if (hydrogens[0] > 0) {
            counts.merge("H", hydrogens[0], Integer::sum);
        }
        StringBuilder sb = new StringBuilder();
        // The TreeMap keeps the symbols in alphabetical order. With carbon present, C and then H
        // go first. Without carbon, H stays in its alphabetical place, e.g. "BrH".
        boolean hill = counts.containsKey("C");
        if (hill) {
            appendElement(sb, "C", counts.remove("C"));
            Integer h = counts.remove("H");
            if (h != null) {
                appendElement(sb, "H", h);
            }
        }
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            appendElement(sb, e.getKey(), e.getValue());
        }
        int charge = getFormalCharge();
        // A charge of 1 is written without the number, so +1 gives "+" and -2 gives "2-".
        if (charge != 0) {
            int ac = Math.abs(charge);
            sb.append(ac > 1 ? Integer.toString(ac) : "").append(charge > 0 ? '+' : '-');
        }
        return sb.toString();
    }

    /**
     * Adds the element of an atom to counts and its implicit hydrogens to hydrogens[0], a
     * one-element array used as a running total. Atoms with an atomic number of 0 or below, or of
     * MolAtom.LIST and above, add nothing, hydrogens included.
     */
    private static void countFormula(MolAtom a, Map<String, Integer> counts, int[] hydrogens) {
        if (a instanceof SgroupAtom) {
            SuperatomSgroup sg = ((SgroupAtom) a).getSgroup();
            // the bonds of the superatom replace hydrogens of its attachment atoms
            MolAtom[] att = sg.getAttachAtoms();
            Map<MolAtom, Integer> used = new HashMap<MolAtom, Integer>();
            // Bond i of the superatom is paired with attachment atom i. Bond types 1 to 3 count
            // with their order and any other type counts as 1. An atom with several attachments
            // sums them.
            for (int i = 0; i < att.length && i < a.getBondCount(); i++) {
                int t = a.getBond(i).getType();
                used.merge(att[i], t >= 1 && t <= 3 ? t : 1, Integer::sum);
            }
            for (int i = 0; i < sg.getAtomCount(); i++) {
                MolAtom in = sg.getAtom(i);
                Integer u = used.get(in);
                countFormula(in, counts, hydrogens);
                if (u != null && !(in instanceof SgroupAtom)) {
                    // The hydrogens taken by the outer bonds are capped by the implicit count of
                    // the attachment atom. For example, a CH3 attachment with one single bond
                    // counts as CH2. For an attachment that is itself a superatom nothing is
                    // subtracted.
                    hydrogens[0] -= Math.min(u, Math.max(0, in.getImplicitHcount()));
                }
            }
            return;
        }
        int z = a.getAtno();
        if (z <= 0 || z >= MolAtom.LIST) {
            return;
        }
        counts.merge(MolAtom.symbolOf(z), 1, Integer::sum);
        hydrogens[0] += Math.max(0, a.getImplicitHcount());
    }

    private static void appendElement(StringBuilder sb, String sym, int n) {
        sb.append(sym);
        if (n > 1) {
            sb.append(n);
        }
    }

    /**
     * Tells whether some atom has a valence error (after a valence check).
     * @return true if so
     */
    public boolean hasValenceError() {
        valenceCheck();
        for (int i = 0; i < atomCount; i++) {
            if (theAtoms[i].hasValenceError()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Desired bond length between two elements.
     * @param atno1 first atomic number
     * @param atno2 second atomic number
     * @param type bond type
     * @return the length
     */
    public double getDesiredLength(int atno1, int atno2, int type) {
        return MolBond.desiredLength(atno1, atno2, type, getDim());
    }

    /**
     * Records where the molecule was found in its source (set by importers).
     * @param pos the position of the first byte of the record
     */
    public void setStartPosition(long pos) {
        startPosition = pos;
    }

    /**
     * Records where the record of the molecule ends in its source.
     * @param pos the position after the last byte of the record
     */
    public void setEndPosition(long pos) {
        endPosition = pos;
    }

    /**
     * Fragment (component) id of every atom.
     * @return the ids, indexed by atom
     */
    public int[] findComponentIds() {
        return getFragIds();
    }

    /**
     * Connected components of the subgraph made by the given atoms and the
     * bonds among them.
     * @param inds atom indexes
     * @return the component id of each given atom, counted from 0
     */
    public int[] findComponentIds(int[] inds) {
        // pos maps an atom index to its place in inds, with -1 for atoms not given, so bonds to
        // those atoms are not followed.
        int[] pos = new int[getAtomCount()];
        java.util.Arrays.fill(pos, -1);
        for (int i = 0; i < inds.length; i++) {
            pos[inds[i]] = i;
        }
        int[] res = new int[inds.length];
        java.util.Arrays.fill(res, -1);
        // Ids count from 0 in the order the components are first met in inds. For example, inds
        // {5, 2, 9} with only 5 and 9 bonded gives {0, 1, 0}.
        int comp = 0;
        for (int i = 0; i < inds.length; i++) {
            if (res[i] >= 0) {
                continue;
            }
            java.util.ArrayDeque<Integer> todo = new java.util.ArrayDeque<Integer>();
            res[i] = comp;
            todo.push(i);
            while (!todo.isEmpty()) {
                MolAtom a = getAtom(inds[todo.pop()]);
                for (int j = 0; j < a.getBondCount(); j++) {
                    int k = indexOf(a.getBond(j).getOtherAtom(a));
                    if (k >= 0 && pos[k] >= 0 && res[pos[k]] < 0) {
                        res[pos[k]] = comp;
                        todo.push(pos[k]);
                    }
                }
            }
            comp++;
        }
        return res;
    }

    /**
     * The fragments as selections of the atoms and bonds of this molecule.
     * @return the fragments
     */
    public SelectionMolecule[] findFrags() {
        MoleculeGraph[] f = findFrags(SelectionMolecule.class);
        SelectionMolecule[] res = new SelectionMolecule[f.length];
        for (int i = 0; i < f.length; i++) {
            res[i] = (SelectionMolecule) f[i];
        }
        return res;
    }

    /**
     * Converts the aromatic bonds to single and double bonds.
     * @param method dearomatization method (one method is known: all give the
     *        Kekule structure)
     * @return false if some aromatic bonds could not be assigned
     */
    public boolean dearomatize(int method) {
        // method is not used.
        return dearomatize();
    }

    /**
     * Drops the cached ring, fragment and graph invariant data.
     * @param flags not used
     */
    public void clearCachedInfo(int flags) {
        structureChanged();
    }

    /**
     * Redraws the wedge bonds: the parities are kept, the wedges are removed
     * and set again from them.
     * @return true if every parity could be set again
     */
    public boolean stereoClean() {
        // Parities are read while the wedges still exist, because clearing the STEREO1 flags below
        // removes them.
        int[] parities = new int[getAtomCount()];
        for (int i = 0; i < parities.length; i++) {
            parities[i] = getParity(i);
        }
        for (int i = 0; i < getBondCount(); i++) {
            getBond(i).setFlags(0, MolBond.STEREO1_MASK);
        }
        incGrinvCC();
        return setParity(parities);
    }

    // ---------------------------------------------------------------- S-groups

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        return sgroups.get(i);
    }

    public int indexOf(Sgroup sg) {
        return sgroupList().indexOf(sg);
    }

    /** The groups seen through getSgroupCount and getSgroup. */
    private List<Sgroup> sgroupList() {
        // Built through getSgroupCount and getSgroup rather than the field, so overrides of those
        // two methods decide what the lookups see. The list is a fresh one, so callers may change
        // the groups while iterating it.
        int n = getSgroupCount();
        List<Sgroup> l = new ArrayList<Sgroup>(n);
        for (int i = 0; i < n; i++) {
            l.add(getSgroup(i));
        }
        return l;
    }

    /**
     * Adds an S-group to the molecule.
     * @param sg the group
     * @param check if true, a group already in the molecule is not added again
     */
    public void addSgroup(Sgroup sg, boolean check) {
        // Without check, the same group can be listed twice.
        if (check && sgroups.contains(sg)) {
            return;
        }
        sgroups.add(sg);
        sg.setParentMolecule(this);
        incGrinvCC();
    }

    /**
     * Removes an S-group (not its atoms); its children lose their parent.
     * @param sg the group
     */
    public void removeSgroup(Sgroup sg) {
        if (!sgroups.remove(sg)) {
            return;
        }
        if (sg.getParentSgroup() != null) {
            sg.getParentSgroup().removeChildSgroup(sg);
        }
        // Children are removed from the last one back, so the indexes not yet visited stay valid.
        for (int i = sg.getChildSgroupCount() - 1; i >= 0; i--) {
            sg.removeChildSgroup(sg.getChildSgroup(i));
        }
        incGrinvCC();
    }

    /**
     * Puts a group in place of another one (same index, same parent and
     * children).
     * @param oldsg the group to replace
     * @param newsg the new group
     */
    public void replaceSgroup(Sgroup oldsg, Sgroup newsg) {
        // If oldsg is not listed, newsg is appended once. Otherwise newsg takes the index of
        // oldsg, and any other entry of newsg is dropped so that it is listed once.
        int i = sgroups.indexOf(oldsg);
        if (i < 0) {
            if (!sgroups.contains(newsg)) {
                sgroups.add(newsg);
            }
        } else {
            int j = sgroups.indexOf(newsg);
            sgroups.set(i, newsg);
            if (j >= 0 && j != i) {
                sgroups.remove(j);
            }
        }
        newsg.setParentMolecule(this);
        Sgroup parent = oldsg.getParentSgroup();
        if (parent != null) {
            parent.removeChildSgroup(oldsg);
            parent.addChildSgroup(newsg);
        }
        for (int k = oldsg.getChildSgroupCount() - 1; k >= 0; k--) {
            newsg.addChildSgroup(oldsg.getChildSgroup(k));
        }
        incGrinvCC();
    }

    /**
     * Makes an atom a member of a group (and of its ancestors), or removes it
     * from the group (and from its descendants).
     * @param a the atom
     * @param sg the group
     * @param b true to add, false to remove
     */
    public void setSgroupParent(MolAtom a, Sgroup sg, boolean b) {
        if (b) {
            sg.add(a);
            if (indexOf(sg) < 0) {
                addSgroup(sg, false);
            }
        } else {
            sg.removeAtom(a);
        }
        incGrinvCC();
    }

    /**
     * The group holding an atom (or whose superatom it is); the innermost
     * such group.
     * @param a the atom
     * @return the group or null
     */
    public Sgroup findSgroupOf(MolAtom a) {
        // A superatom of a group listed in this molecule stands for its own group, before any
        // group that holds it as a member.
        if (a instanceof SgroupAtom && sgroupList().contains(((SgroupAtom) a).getSgroup())) {
            return ((SgroupAtom) a).getSgroup();
        }
        return findSmallestSgroupContaining(a);
    }

    /**
     * The first group containing an atom (a contracted superatom counts for
     * its group).
     * @param a the atom
     * @return the group or null
     */
    public Sgroup findSgroupContaining(MolAtom a) {
        if (a instanceof SgroupAtom && sgroupList().contains(((SgroupAtom) a).getSgroup())) {
            return ((SgroupAtom) a).getSgroup();
        }
        for (Sgroup sg : sgroupList()) {
            if (sg.hasAtom(a)) {
                return sg;
            }
        }
        return null;
    }

    /**
     * The group with the fewest atoms among those containing an atom.
     * @param a the atom
     * @return the group or null
     */
    public Sgroup findSmallestSgroupContaining(MolAtom a) {
        Sgroup best = null;
        for (Sgroup sg : sgroupList()) {
            if (sg.hasAtom(a) && (best == null || sg.getAtomCount() < best.getAtomCount())) {
                best = sg;
            }
        }
        return best;
    }

    /**
     * Every group containing an atom.
     * @param a the atom
     * @return the groups (may be empty)
     */
    public Sgroup[] findAllSgroupContaining(MolAtom a) {
        List<Sgroup> res = new ArrayList<Sgroup>();
        for (Sgroup sg : sgroupList()) {
            if (sg.hasAtom(a) || (a instanceof SgroupAtom && ((SgroupAtom) a).getSgroup() == sg)) {
                res.add(sg);
            }
        }
        return res.toArray(new Sgroup[res.size()]);
    }

    /**
     * The multicenter group of an atom: the group whose central atom it is,
     * else a multicenter group containing it.
     * @param a the atom
     * @return the group or null
     */
    public MulticenterSgroup findContainingMulticenterSgroup(MolAtom a) {
        List<Sgroup> l = sgroupList();
        // Two passes, so that being the central atom wins over plain membership in a multicenter
        // group listed earlier.
        for (Sgroup sg : l) {
            if (sg instanceof MulticenterSgroup && ((MulticenterSgroup) sg).getCentralAtom() == a) {
                return (MulticenterSgroup) sg;
            }
        }
        for (Sgroup sg : l) {
            if (sg instanceof MulticenterSgroup && sg.hasAtom(a)) {
                return (MulticenterSgroup) sg;
            }
        }
        return null;
    }

    /** The first expanded group that can be contracted, or null. */
    public Sgroup findContractableSgroup() {
        for (Sgroup sg : sgroupList()) {
            if (sg instanceof Expandable && ((Expandable) sg).isExpanded()) {
                return sg;
            }
        }
        return null;
    }

    /** The first contracted group that can be expanded, or null. */
    public Sgroup findExpandableSgroup() {
        for (Sgroup sg : sgroupList()) {
            if (sg instanceof Expandable && !((Expandable) sg).isExpanded()) {
                return sg;
            }
        }
        return null;
    }

    /**
     * Tells whether some group is contracted (could be expanded).
     * @param flags not used
     * @return true if so
     */
    public boolean isExpandable(int flags) {
        return findExpandableSgroup() != null;
    }

    /**
     * Contracts every expandable group (innermost first).
     * @return true if something changed
     */
    public boolean contractSgroups() {
        // Copied to an array because contracting can change the list. Child-parent order contracts
        // inner groups before the groups holding them.
        Sgroup[] arr = sgroupList().toArray(new Sgroup[0]);
        Sgroup.sort(arr, Sgroup.SORT_CHILD_PARENT);
        boolean changed = false;
        for (Sgroup sg : arr) {
            if (sg instanceof Expandable && ((Expandable) sg).isExpanded()) {
                ((Expandable) sg).contract(0);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Expands every contracted group (outermost first).
     * @return true if something changed
     */
    public boolean expandSgroups() {
        return expandSgroups0(0);
    }

    /**
     * Expands every contracted group.
     * @param flags expansion options
     */
    public void expandSgroups(int flags) {
        expandSgroups0(flags);
    }

    private boolean expandSgroups0(int flags) {
        boolean changed = false;
        boolean again = true;
        // Passes repeat while some expand call returns true. A pass in which every expand returns
        // false ends the loop, so a group that does not expand cannot keep it going.
        while (again) {
            again = false;
            Sgroup[] arr = sgroupList().toArray(new Sgroup[0]);
            Sgroup.sort(arr, Sgroup.SORT_PARENT_CHILD);
            for (Sgroup sg : arr) {
                if (sg instanceof Expandable && !((Expandable) sg).isExpanded()) {
                    if (((Expandable) sg).expand(flags)) {
                        changed = true;
                        again = true;
                    }
                }
            }
        }
        return changed;
    }

    public boolean isGUIContracted() {
        return guiContracted;
    }

    /**
     * Shows the groups contracted or expanded.
     * @param c true to contract
     */
    public void setGUIContracted(boolean c) {
        setGUIContracted(c, 0);
    }

    /**
     * Shows the groups contracted or expanded.
     * @param c true to contract
     * @param flags expansion options
     */
    public void setGUIContracted(boolean c, int flags) {
        // The flag is set even if no group changes.
        guiContracted = c;
        if (c) {
            contractSgroups();
        } else {
            expandSgroups0(flags);
        }
    }

    /**
     * Removes a group keeping its atoms (a contracted one is expanded first).
     * @param sg the group
     * @return true if the group was in the molecule
     */
    public boolean ungroupSgroup(Sgroup sg) {
        if (!sgroupList().contains(sg)) {
            return false;
        }
        ungroupSgroup(sg, 0);
        return true;
    }

    /**
     * Removes a group keeping its atoms; its children go to its parent.
     * @param sg the group
     * @param flags expansion options
     */
    public void ungroupSgroup(Sgroup sg, int flags) {
        // Expanded first, so the atoms of the group are shown when the group goes.
        if (sg instanceof Expandable && !((Expandable) sg).isExpanded()) {
            ((Expandable) sg).expand(flags);
        }
        Sgroup parent = sg.getParentSgroup();
        // Children move to the parent, last one first. Without a parent they become top-level
        // groups.
        for (int k = sg.getChildSgroupCount() - 1; k >= 0; k--) {
            Sgroup c = sg.getChildSgroup(k);
            sg.removeChildSgroup(c);
            if (parent != null) {
                parent.addChildSgroup(c);
            }
        }
        removeSgroup(sg);
    }

    /**
     * Removes every group keeping the atoms.
     * @return true if there was a group
     */
    public boolean ungroupSgroups() {
        boolean any = getSgroupCount() > 0;
        ungroupSgroups(0);
        return any;
    }

    /**
     * Removes every group keeping the atoms.
     * @param flags expansion options
     */
    public void ungroupSgroups(int flags) {
        Sgroup[] arr = sgroupList().toArray(new Sgroup[0]);
        // Parents are ungrouped before their children.
        Sgroup.sort(arr, Sgroup.SORT_PARENT_CHILD);
        for (Sgroup sg : arr) {
            ungroupSgroup(sg, flags);
        }
    }

    /**
     * Atoms outside the superatom groups bonded to a superatom (the ligands of
     * an abbreviated group template), or null if there are none.
     * @return the ligand atoms or null
     */
    public MolAtom[] getSgroupLigands() {
        List<MolAtom> res = new ArrayList<MolAtom>();
        for (int i = 0; i < atomCount; i++) {
            if (theAtoms[i] instanceof SgroupAtom) {
                MolAtom sa = theAtoms[i];
                for (int j = 0; j < sa.getBondCount(); j++) {
                    MolAtom o = sa.getBond(j).getOtherAtom(sa);
                    if (!(o instanceof SgroupAtom) && !res.contains(o)) {
                        res.add(o);
                    }
                }
            }
        }
        // Returns null, not an empty array, when no superatom has an outside neighbour. Each
        // ligand is listed once.
        return res.isEmpty() ? null : res.toArray(new MolAtom[res.size()]);
    }

    /**
     * Merges the fragments held together by S-groups (multicenter groups with
     * their central atom, groups spanning several fragments), except mixtures,
     * formulations, components and data groups.
     */
    public void mergeFrags() {
        for (Sgroup sg : sgroups) {
            int t = sg.getType();
            if (t == Sgroup.ST_MIXTURE || t == Sgroup.ST_FORMULATION
                    || t == Sgroup.ST_COMPONENT || t == Sgroup.ST_DATA) {
                continue;
            }
            // Merging starts from the central atom of a multicenter group, else from the first
            // member found in the molecule, so every member joins that atom's fragment. Members
            // not in the molecule are skipped.
            int first = -1;
            if (sg instanceof MulticenterSgroup) {
                first = indexOf(((MulticenterSgroup) sg).getCentralAtom());
            }
            for (int i = 0; i < sg.getAtomCount(); i++) {
                int k = indexOf(sg.getAtom(i));
                if (k < 0) {
                    continue;
                }
                if (first < 0) {
                    first = k;
                } else {
                    gearch().mergeFrags(first, k);
                }
            }
        }
    }

    // ---------------------------------------------------------------- structure edits

    /**
     * Removes the atom with the given index; it leaves its S-groups, and a
     * group left without atoms is removed (a superatom takes its group along).
     */
    public void removeAtom(int i) {
        MolAtom a = theAtoms[i];
        // S-groups are updated while the atom is still in the molecule.
        removeFromSgroups(a);
        super.removeAtom(i);
    }

    /**
     * Removes an atom.
     * @param a the atom
     * @param flags not used
     */
    public void removeAtom(MolAtom a, int flags) {
        removeAtom(a);
    }

    /**
     * Removes the atom with the given index.
     * @param i the index
     */
    public void removeNode(int i) {
        removeAtom(i);
    }

    private void removeFromSgroups(MolAtom a) {
        if (sgroups.isEmpty()) {
            return;
        }
        // A superatom takes its group along, while the members of that group stay.
        if (a instanceof SgroupAtom) {
            SuperatomSgroup sg = ((SgroupAtom) a).getSgroup();
            if (sgroups.contains(sg)) {
                removeSgroup(sg);
            }
        }
        // Copied to an array because removeSgroup changes the list during the loop. A removed
        // central atom is replaced by null in its multicenter group. A group left empty is dropped
        // unless it is a data group.
        Sgroup[] arr = sgroups.toArray(new Sgroup[sgroups.size()]);
        for (Sgroup sg : arr) {
            if (sg instanceof MulticenterSgroup
                    && ((MulticenterSgroup) sg).getCentralAtom() == a) {
                ((MulticenterSgroup) sg).replaceMulticenterAtom(a, null);
            }
            if (sg.hasAtom(a)) {
                sg.removeAtom(a);
                if (sg.isEmpty() && sg.getType() != Sgroup.ST_DATA) {
                    removeSgroup(sg);
                }
            }
        }
    }

    /** Removes every atom, bond and S-group. */
    public void removeAll() {
        sgroups.clear();
        super.removeAll();
    }

    /**
     * Moves the bonds of the molecule into the given order (bonds not listed
     * keep their place after the listed ones).
     * @param order bonds of the molecule
     */
    public void sortBondsAccordingTo(MolBond[] order) {
        // Nulls, bonds of other graphs and repeats in order are ignored. The remaining bonds
        // follow in their old order, so exactly bondCount entries are written back.
        List<MolBond> res = new ArrayList<MolBond>();
        for (MolBond b : order) {
            if (b != null && contains(b) && !res.contains(b)) {
                res.add(b);
            }
        }
        for (int i = 0; i < bondCount; i++) {
            if (!res.contains(theBonds[i])) {
                res.add(theBonds[i]);
            }
        }
        for (int i = 0; i < bondCount; i++) {
            theBonds[i] = res.get(i);
        }
        // Bond indexes changed, so cached data is dropped.
        structureChanged();
    }

    // low level edits for the S-groups (no S-group bookkeeping)

    void removeAtomOnly(MolAtom a) {
        int i = indexOf(a);
        if (i >= 0) {
            super.removeAtom(i);
        }
    }

    void addAtomOnly(MolAtom a) {
        super.add(a);
    }

    void removeBondOnly(MolBond b) {
        super.removeBond(b);
    }

    void addBondOnly(MolBond b) {
        super.add(b);
    }

    void changed() {
        structureChanged();
    }

    /**
     * Moves or copies the atoms and bonds of another graph into this one; the
     * S-groups of a molecule move along.
     */
    public void fuse(MoleculeGraph g, boolean check) {
        // S-groups move before the atoms and bonds, and the other molecule keeps none. Fusing a
        // molecule into itself leaves its groups as they are.
        if (g instanceof Molecule && g != this) {
            Molecule m = (Molecule) g;
            for (Sgroup sg : m.sgroups) {
                if (!sgroups.contains(sg)) {
                    sgroups.add(sg);
                    sg.setParentMolecule(this);
                }
            }
            m.sgroups.clear();
        }
        super.fuse(g, check);
    }

    /**
     * Splits the molecule into its fragments. The atoms and bonds (and the
     * S-groups) move into the new molecules, this molecule becomes empty.
     * @return the fragments in the order of their first atoms
     */
    public Molecule[] convertToFrags() {
        int n = atomCount;
        int[] comp = new int[n];
        java.util.Arrays.fill(comp, -1);
        int nc = 0;
        // A depth-first search numbers the components by their lowest atom index. For example,
        // atoms 0 and 1 bonded and atom 2 alone give {0, 0, 1}.
        for (int s = 0; s < n; s++) {
            if (comp[s] >= 0) {
                continue;
            }
            List<MolAtom> stack = new ArrayList<MolAtom>();
            stack.add(theAtoms[s]);
            comp[s] = nc;
            while (!stack.isEmpty()) {
                MolAtom a = stack.remove(stack.size() - 1);
                for (int j = 0; j < a.getBondCount(); j++) {
                    int k = indexOf(a.getBond(j).getOtherAtom(a));
                    if (k >= 0 && comp[k] < 0) {
                        comp[k] = nc;
                        stack.add(theAtoms[k]);
                    }
                }
            }
            nc++;
        }
        // The arrays and the atom-to-component map are taken before the molecule is emptied.
        MolAtom[] atoms = getAtomArray();
        MolBond[] bonds = getBondArray();
        List<Sgroup> groups = new ArrayList<Sgroup>(sgroups);
        Map<MolAtom, Integer> compOf = new HashMap<MolAtom, Integer>();
        for (int i = 0; i < n; i++) {
            compOf.put(atoms[i], comp[i]);
        }
        sgroups.clear();
        super.removeAll();
        Molecule[] frags = new Molecule[nc];
        for (int c = 0; c < nc; c++) {
            frags[c] = new Molecule();
            frags[c].setDim(getDim());
        }
        for (int i = 0; i < n; i++) {
            frags[comp[i]].add(atoms[i]);
        }
        // A bond goes with its first atom, and both of its atoms are in the same component.
        for (MolBond b : bonds) {
            Integer c = compOf.get(b.getAtom1());
            if (c != null) {
                frags[c].add(b);
            }
        }
        // A contracted superatom group goes with its superatom, and any other group with its first
        // atom. A group with no such atom in the molecule is dropped. The fragments get the
        // dimension but no name, comment or properties.
        for (Sgroup sg : groups) {
            Integer c = null;
            if (sg instanceof SuperatomSgroup && ((SuperatomSgroup) sg).isContracted()) {
                c = compOf.get(((SuperatomSgroup) sg).getSuperAtom());
            } else if (sg.getAtomCount() > 0) {
                c = compOf.get(sg.getAtom(0));
            }
            if (c != null) {
                frags[c].sgroups.add(sg);
                sg.setParentMolecule(frags[c]);
            }
        }
        return frags;
    }

    // ---------------------------------------------------------------- copies

    /**
     * Copies atoms, bonds and also S-groups, properties, name and comment when
     * the target is a molecule.
     */
    protected int[] cloneInto(int[] iatoms, MoleculeGraph g) {
        int[] map = super.cloneInto(iatoms, g);
        if (g instanceof Molecule) {
            Molecule m = (Molecule) g;
            m.name = name;
            m.comment = comment;
            m.inputFormat = inputFormat;
            m.guiContracted = guiContracted;
            // Each property value is copied with cloneProp, and a null entry stays null.
            m.properties().clear();
            MPropertyContainer src = properties();
            for (String key : src.getKeys()) {
                MProp p = src.get(key);
                m.properties().set(key, p != null ? p.cloneProp() : null);
            }
            // A non-null iatoms means a partial copy.
            cloneSgroupsTo(m, map, iatoms != null);
        }
        return map;
    }

    /**
     * Copies the S-groups into a copy of this molecule, parents before
     * children. With a partial copy only groups whose atoms were all copied
     * are kept.
     */
    private void cloneSgroupsTo(Molecule m, int[] origToCopy, boolean partial) {
        m.sgroups.clear();
        if (sgroups.isEmpty()) {
            return;
        }
        // copyToOrig inverts the atom map. Entries outside the range of the copy are left -1.
        int[] copyToOrig = new int[m.getAtomCount()];
        java.util.Arrays.fill(copyToOrig, -1);
        for (int i = 0; i < origToCopy.length; i++) {
            if (origToCopy[i] >= 0 && origToCopy[i] < copyToOrig.length) {
                copyToOrig[origToCopy[i]] = i;
            }
        }
        Map<Sgroup, Sgroup> clones = new HashMap<Sgroup, Sgroup>();
        Sgroup[] arr = sgroups.toArray(new Sgroup[sgroups.size()]);
        // Parent-child order, so the clone of a parent exists when its children are cloned. A
        // child whose parent was not copied gets no parent.
        Sgroup.sort(arr, Sgroup.SORT_PARENT_CHILD);
        for (Sgroup sg : arr) {
            if (partial && !allAtomsCopied(sg, origToCopy)) {
                continue;
            }
            Sgroup parent = sg.getParentSgroup() != null ? clones.get(sg.getParentSgroup()) : null;
            Sgroup c = sg.cloneSgroup(m, parent, copyToOrig);
            clones.put(sg, c);
        }
        // The clones are listed in the original order, not the sorted one.
        for (Sgroup sg : sgroups) {
            Sgroup c = clones.get(sg);
            if (c != null) {
                m.sgroups.add(c);
            }
        }
    }

    private boolean allAtomsCopied(Sgroup sg, int[] origToCopy) {
        // A contracted group counts as copied when its superatom was. Members not found in this
        // molecule are not checked.
        if (sg instanceof SuperatomSgroup && ((SuperatomSgroup) sg).isContracted()) {
            int k = indexOf(((SuperatomSgroup) sg).getSuperAtom());
            return k >= 0 && origToCopy[k] >= 0;
        }
        for (int i = 0; i < sg.getAtomCount(); i++) {
            int k = indexOf(sg.getAtom(i));
            if (k >= 0 && origToCopy[k] < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Exports the molecule as text in a format, e.g. "mrv", "smiles", "sdf:-a".
     * @param fmtOpts the format name and its options
     * @return the text
     * @throws beldetia.marvin.io.MolExportException if the format cannot be written
     */
    public String exportToFormat(String fmtOpts)
            throws beldetia.marvin.io.MolExportException {
        return beldetia.formats.MolExporter.exportToFormat(this, fmtOpts);
    }

    /**
     * Exports the molecule as text like {@link #exportToFormat(String)}.
     * @throws IllegalArgumentException if the format cannot be written
     */
    public String toFormat(String fmtOpts) {
        try {
            return exportToFormat(fmtOpts);
        } catch (beldetia.marvin.io.MolExportException e) {
            // The checked export exception is rethrown unchecked, with it as the cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Exports the molecule to an object: text, bytes or the module's own
     * object (e.g. an image for "image:w200h150").
     * @throws IllegalArgumentException if the format cannot be written
     */
    public Object toObject(String fmtOpts) {
        try {
            return beldetia.formats.MolExporter.exportToObject(this, fmtOpts);
        } catch (beldetia.marvin.io.MolExportException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Exports the molecule to a binary format (e.g. "cdx", "png").
     * @throws IllegalArgumentException if the format cannot be written
     */
    public byte[] toBinFormat(String fmtOpts) {
        try {
            return beldetia.formats.MolExporter.exportToBinFormat(this, fmtOpts);
        } catch (beldetia.marvin.io.MolExportException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * A deep copy: atoms, bonds, S-groups and properties are copied.
     * @return the copy (of the same class)
     */
    public Molecule cloneMolecule() {
        return (Molecule) clone();
    }

    /**
     * A deep copy placed in a copy of the document of this molecule (the
     * other objects of the document are copied too).
     * @return the copy
     */
    public Molecule cloneMoleculeWithDocument() {
        Molecule m = cloneMolecule();
        MDocument doc = getDocument();
        // The document is copied along only when this molecule is its main one. Otherwise the copy
        // gets a new document of its own.
        if (doc != null && doc.getMainMoleculeGraph() == this) {
            new MDocument(doc).setMainMoleculeGraph(m);
        } else {
            new MDocument(m);
        }
        return m;
    }

    /**
     * The simplest molecule class holding the structure; a plain molecule
     * returns itself.
     * @return the molecule
     */
    public Molecule getSimplifiedMolecule() {
        return this;
    }

    // ---------------------------------------------------------------- geometry

    public void transform(CTransform3D t, boolean use3D) {
        super.transform(t, use3D);
        // S-groups get the same transformation as the atoms.
        for (Sgroup sg : sgroups) {
            sg.transformByParent(t, use3D);
        }
    }

    /**
     * Moves the molecule so that its first atom gets to the given place.
     * @param p the new location
     */
    public void setLocation(DPoint3 p) {
        DPoint3 o = getLocation();
        translate(p.x - o.x, p.y - o.y, p.z - o.z);
    }

    /**
     * Moves the molecule so that its center gets to the given place.
     * @param p the new center
     */
    public void moveTo(DPoint3 p) {
        DPoint3 c = calcCenter();
        translate(p.x - c.x, p.y - c.y, p.z - c.z);
    }

    private void translate(double dx, double dy, double dz) {
        CTransform3D t = new CTransform3D();
        t.setTranslation(dx, dy, dz);
        // use3D is true, so z moves too.
        transform(t, true);
    }

    /**
     * Generates coordinates.
     * @param dim 2 for a 2D layout (bond length 1.54, no overlapping atoms),
     *        3 for a 3D embedding of it, 0 removes the coordinates
     * @param opts options: "e" (2D) makes the double bonds that can be cis or trans and have
     *        no configuration given either (crossed)
     */
    public void clean(int dim, String opts) {
        clean(dim, opts, null);
    }

    /**
     * Generates coordinates.
     * @param dim 2 or 3
     * @param opts options ("e", see {@link #clean(int, String)})
     * @param pmon progress monitor, may be null
     */
    public void clean(int dim, String opts, MProgressMonitor pmon) {
        // A cancelled monitor leaves the molecule untouched.
        if (pmon != null && pmon.isCanceled()) {
            return;
        }
        if (dim == 0) {
            // Dimension 0 sets every coordinate to 0, whatever opts say.
            for (int i = 0; i < atomCount; i++) {
                theAtoms[i].setXYZ(0, 0, 0);
            }
            setDim(0);
            return;
        }
        crossUnspecifiedCT(dim, opts);
        // Parities are read from the old coordinates, because the new layout replaces them.
        int[] parities = stereoParities();
        // If layout2D returns false, no dimension, parity or bracket is set.
        if (CdkConverter.layout2D(this)) {
            if (parities != null) {
                // the new layout shows the stereo centres with wedges
                setDim(2);
                setParity(parities);
            }
            setDim(dim == 3 ? 3 : 2);
            if (dim == 3) {
                liftWedges();
            }
            // Falls back to embed3D when the modelling class is missing or fails.
            if (dim == 3 && !embedWithModelling()) {
                embed3D();
            }
            // The 3D result may show the stereo centres mirrored, so the parities read before
            // decide whether z is negated.
            if (dim == 3 && parities != null) {
                mirrorToParities(parities);
            }
            for (Sgroup sg : sgroups) {
                sg.initBrackets();
            }
            incGrinvCCOnly();
        }
    }

    /**
     * Option "e" of a 2D clean: makes the double bonds that can be cis or trans (not in a ring
     * smaller than 8) and have no cis/trans given crossed.
     */
    private void crossUnspecifiedCT(int dim, String opts) {
        if (dim != 2 || opts == null || opts.indexOf('e') < 0) {
            return;
        }
        boolean[] smallRing = new boolean[bondCount];
        for (int[] ring : getSSSRBonds()) {
            for (int b : ring) {
                // A bond counts as in a small ring if any SSSR ring of fewer than 8 bonds holds
                // it. So a double bond of cyclohexene is never crossed, while one of cyclooctene
                // can be.
                smallRing[b] |= ring.length < 8;
            }
        }
        for (int i = 0; i < bondCount; i++) {
            MolBond b = theBonds[i];
            int ct = getStereo2(b);
            if (b.getType() == MolBond.DOUBLE && !smallRing[i] && ct != CIS && ct != TRANS
                    && canBeCT(indexOf(b.getAtom1()), indexOf(b.getAtom2()))) {
                b.setFlags(MolBond.CT_CROSSED, MolBond.STEREO2_MASK);
            }
        }
    }

    /** The parities of the atoms, null if no atom has an odd or even one. */
    private int[] stereoParities() {
        int[] p = new int[atomCount];
        boolean any = false;
        for (int i = 0; i < atomCount; i++) {
            p[i] = getParity(i);
            // Values other than odd or even are stored as 0, which mirrorToParities skips.
            if (p[i] == PARITY_ODD || p[i] == PARITY_EVEN) {
                any = true;
            } else {
                p[i] = 0;
            }
        }
        return any ? p : null;
    }

    /** Starts the 3D embedding with the wedged atoms above or below the plane. */
    private void liftWedges() {
        for (int i = 0; i < bondCount; i++) {
            int w = theBonds[i].getFlags() & MolBond.STEREO1_MASK;
            if (w == MolBond.UP || w == MolBond.DOWN) {
                MolAtom c = theBonds[i].getAtom1();
                // The wedged neighbour goes 0.8 above (UP) or below (DOWN) the start atom. A start
                // atom with fewer than four bonds moves half that the other way, e.g. z 0 with UP
                // gives 0.8 and -0.4.
                double z = c.getZ(), d = w == MolBond.UP ? 0.8 : -0.8;
                theBonds[i].getAtom2().setZ(z + d);
                if (c.getBondCount() < 4) {
                    // the implicit hydrogen points the other way
                    c.setZ(z - d / 2);
                }
            }
        }
    }

    /** Mirrors the 3D coordinates if most stereo centres came out inverted. */
    private void mirrorToParities(int[] parities) {
        int wrong = 0;
        for (int i = 0; i < atomCount; i++) {
            if (parities[i] != 0) {
                // Each centre with a parity votes -1 if it matches and +1 if not. z is negated
                // only when mismatches outnumber matches, and a tie keeps it.
                wrong += getParity(i) == parities[i] ? -1 : 1;
            }
        }
        if (wrong > 0) {
            for (int i = 0; i < atomCount; i++) {
                theAtoms[i].setZ(-theAtoms[i].getZ());
            }
        }
    }

    /**
     * 3D coordinates from the modelling part's embedding (bond lengths, angles,
     * sp3 geometry), reached by name so that the model does not need that part.
     * @return false if it is not there or failed
     */
    private boolean embedWithModelling() {
        try {
            // Reflection, so the class is needed only at run time. LinkageError is caught
            // separately because it is not an Exception, e.g. a NoClassDefFoundError.
            Class.forName("beldetia.marvin.modelling.struc.Embed3D")
                .getMethod("embed", Molecule.class).invoke(null, this);
            return true;
        } catch (Exception e) {
            return false;
        } catch (LinkageError e) {
            return false;
        }
    }

    /**
     * Lifts a planar layout into 3D (when the modelling part cannot embed it): atoms with more than two neighbours push
     * their terminal neighbours alternately above and below the plane.
     */
    private void embed3D() {
        for (int i = 0; i < atomCount; i++) {
            MolAtom a = theAtoms[i];
            if (a.getBondCount() < 3) {
                continue;
            }
            int sign = 1;
            for (int j = 0; j < a.getBondCount(); j++) {
                MolAtom o = a.getBond(j).getOtherAtom(a);
                if (o.getBondCount() == 1) {
                    // Terminal neighbours alternate 0.5 above and below the z of the centre. Atoms
                    // with fewer than three bonds are skipped, and all other coordinates stay as
                    // laid out.
                    o.setXYZ(o.getX(), o.getY(), a.getZ() + sign * 0.5);
                    sign = -sign;
                }
            }
        }
    }

    /**
     * Cleans the molecule keeping some atoms in place: a new layout is fitted
     * (rotation, reflection and translation) onto the fixed atoms and only the
     * other atoms move.
     * @param dim the dimension (2)
     * @param fixed indexes of the atoms to keep
     * @param opts options ("e", see {@link #clean(int, String)})
     * @return true on success
     */
    public boolean partialClean(int dim, int[] fixed, String opts) {
        if (fixed == null || fixed.length == 0) {
            // With no fixed atoms a full clean is done, and true is returned whatever it did.
            clean(dim, opts);
            return true;
        }
        // The old coordinates are saved before the layout overwrites them.
        double[][] old = new double[atomCount][];
        for (int i = 0; i < atomCount; i++) {
            old[i] = new double[] {theAtoms[i].getX(), theAtoms[i].getY(), theAtoms[i].getZ()};
        }
        crossUnspecifiedCT(dim, opts);
        if (!CdkConverter.layout2D(this)) {
            return false;
        }
        fitLayout(fixed, old);
        // The layout and the fit are planar, so dimension 3 only changes the recorded dimension.
        setDim(dim == 3 ? 3 : 2);
        return true;
    }

    /**
     * Cleans the molecule with the atoms <code>map[i]</code> placed at the
     * coordinates of atom i of a template.
     * @param tmpl the template graph
     * @param map template atom index to atom index of this molecule
     * @param opts options ("e", see {@link #clean(int, String)})
     * @return true on success
     */
    public boolean partialClean(MoleculeGraph tmpl, int[] map, String opts) {
        if (map == null) {
            return partialClean(2, null, opts);
        }
        List<Integer> fixed = new ArrayList<Integer>();
        for (int i = 0; i < map.length && i < tmpl.getAtomCount(); i++) {
            // Negative map entries and those past either size are skipped. Mapped atoms are moved
            // to the template coordinates first, so partialClean keeps them there. The dimension
            // is always 2 here.
            if (map[i] >= 0 && map[i] < atomCount) {
                MolAtom t = tmpl.getAtom(i);
                theAtoms[map[i]].setXYZ(t.getX(), t.getY(), t.getZ());
                fixed.add(map[i]);
            }
        }
        int[] f = new int[fixed.size()];
        for (int i = 0; i < f.length; i++) {
            f[i] = fixed.get(i);
        }
        return partialClean(2, f, opts);
    }

    /** Fits the new layout onto the old coordinates of the fixed atoms. */
    private void fitLayout(int[] fixed, double[][] old) {
        // A least-squares fit in the plane. The new layout of the fixed atoms is centred and tried
        // both as is and mirrored in y. It is then rotated and moved onto the centroid of the old
        // places. Indexes outside the atom range are skipped, and a repeated index weighs twice.
        boolean[] isFixed = new boolean[atomCount];
        double cnx = 0, cny = 0, cox = 0, coy = 0;
        int n = 0;
        for (int i : fixed) {
            if (i < 0 || i >= atomCount) {
                continue;
            }
            isFixed[i] = true;
            cnx += theAtoms[i].getX();
            cny += theAtoms[i].getY();
            cox += old[i][0];
            coy += old[i][1];
            n++;
        }
        cnx /= n;
        cny /= n;
        cox /= n;
        coy /= n;
        double best = Double.MAX_VALUE;
        double bc = 1, bs = 0;
        int bm = 1;
        // Both the plain (1) and the mirrored (-1) layout are tried, since the new layout may come
        // out as the mirror image of the old drawing.
        for (int mirror = 1; mirror >= -1; mirror -= 2) {
            double sxx = 0, sxy = 0;
            for (int i : fixed) {
                if (i < 0 || i >= atomCount) {
                    continue;
                }
                double px = theAtoms[i].getX() - cnx;
                double py = mirror * (theAtoms[i].getY() - cny);
                double qx = old[i][0] - cox;
                double qy = old[i][1] - coy;
                sxx += px * qx + py * qy;
                sxy += px * qy - py * qx;
            }
            // The angle that minimises the squared distances is atan2(sxy, sxx). For example, a
            // layout turned by 90 degrees against the old one gives sxx 0 and a positive sxy, so
            // the angle is pi/2.
            double ang = Math.atan2(sxy, sxx);
            double c = Math.cos(ang), s = Math.sin(ang);
            double err = 0;
            for (int i : fixed) {
                if (i < 0 || i >= atomCount) {
                    continue;
                }
                double px = theAtoms[i].getX() - cnx;
                double py = mirror * (theAtoms[i].getY() - cny);
                double dx = c * px - s * py + cox - old[i][0];
                double dy = s * px + c * py + coy - old[i][1];
                err += dx * dx + dy * dy;
            }
            // The comparison is strict, so on equal error the unmirrored fit, which is tried
            // first, is kept.
            if (err < best) {
                best = err;
                bc = c;
                bs = s;
                bm = mirror;
            }
        }
        for (int i = 0; i < atomCount; i++) {
            // Fixed atoms get their old coordinates back exactly, z included, rather than the
            // fitted ones. The other atoms are placed in the plane with z 0.
            if (isFixed[i]) {
                theAtoms[i].setXYZ(old[i][0], old[i][1], old[i][2]);
            } else {
                double px = theAtoms[i].getX() - cnx;
                double py = bm * (theAtoms[i].getY() - cny);
                theAtoms[i].setXYZ(bc * px - bs * py + cox, bs * px + bc * py + coy, 0);
            }
        }
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + getName() + ", " + atomCount + " atoms, "
            + bondCount + " bonds, " + sgroups.size() + " S-groups]";
    }
}
