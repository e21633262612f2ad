package beldetia.enumeration;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.marvin.util.AttachmentUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.IntVector;
import beldetia.util.ShortestPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Static helpers for expanding Markush features (R-groups, link nodes, repeating units) in place.
 * Intermediate state is kept in query properties on atoms and properties on molecules, so calls
 * that store data must be paired with the calls that restore or clear it.
 */
public class ExpansionUtil {

    /**
     * Value is {@value}.
     */
    public static final int MAX_ENUM_COUNT = 10;

    private static final String MARKED = "MARKED";
    private static final String ORIGINDEX = "ORIGINDEX";
    private static final String SHORTEST_PATH = "SHORTEST_PATH";
    private static final String ATTACHMENT_PAIRS = "ATTACHMENT_PAIRS";
    public static final String BASE_RING_PROP = "AMBIG_RING";
    private static final String RGROUP_LIGAND_ORDER = "RGROUP_LIGAND_ORDER";
    private static final String RGROUP_OUTERS = "RGROUP_OUTERS";
    private static final String LINKNODE_ALLBONDS = "LINKNODE_ALLBONDS";
    private static final String LINKNODE_OUTERBONDS = "LINKNODE_OUTERBONDS";
    private static final String LINKNODE_REPETITIONS = "LINKNODE_REPETITIONS";
    private static final String HELPER = "HELPER";
    /**
     * Key prefix for per-R-group order data stored on an R-atom. The R-group ID follows the
     * prefix, so "ORDER R" plus 3 gives "ORDER R3". restoreOrderData parses the ID back from the
     * text after ORDERLEN.
     */
    private static final String ORDER = "ORDER R";
    private static final int ORDERLEN = ORDER.length();

    /**
     * Indexed by bond type. Every entry is non-null after static initialization, so
     * isMarkushMolecule can index it directly. A bond type of 16 or more would throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[][] BOND_TYPES = new int[16][];

    // ambiguous bond types list their alternatives, all others map to themselves
    static {
        BOND_TYPES[0] = new int[] { 1, 2, 3 };
        BOND_TYPES[5] = new int[] { 1, 2 };
        BOND_TYPES[6] = new int[] { 4, 1 };
        BOND_TYPES[7] = new int[] { 4, 2 };
        // Fills every type not set above with a one-element array holding itself. An array length
        // other than 1 therefore means the bond type is ambiguous.
        for (int i = 0; i < BOND_TYPES.length; i++) {
            if (BOND_TYPES[i] == null) {
                BOND_TYPES[i] = new int[] { i };
            }
        }
    }


    /**
     * Marks all atoms in the graph union of <code>molecule</code> with indexes in the
     * array <code>atoms</code>.
     *
     * @param molecule  containing the atoms
     * @param atoms     array with the atom indexes
     * @see #unmarkUnionAtoms(Molecule molecule)
     * @see #isMarkedAtom(MolAtom atom)
     */
    public static void markUnionAtoms(Molecule molecule, int[] atoms) {
        MoleculeGraph union = molecule.getGraphUnion();
        // Resets every atom of the union to unmarked (0) first, so only the listed indexes end up
        // marked (-1). Each index must be valid in the graph union, not just in the root.
        for (int i = union.getAtomCount() - 1; i >= 0; i--) {
            union.getAtom(i).setQProp(MARKED, 0);
        }
        for (int i = 0; i < atoms.length; i++) {
            union.getAtom(atoms[i]).setQProp(MARKED, -1);
        }
    }

    /**
     * Marks <code>atom</code>.
     *
     * @param atom  marked atom
     * @see #unmarkUnionAtoms(Molecule)
     * @see #markUnionAtoms(Molecule molecule, int[] atoms)
     */
    public static void markAtom(MolAtom atom) {
        atom.setQProp(MARKED, -1);
    }

    /**
     * Clears all the usage of {@link #markUnionAtoms(Molecule molecule, int[] atoms)
     * markUnionAtoms(Molecule molecule, int[] atoms)} or
     * {@link #markAtom(MolAtom atom) markAtom(MolAtom atom)}.
     *
     * @param molecule  to be unmarked
     * @see #markUnionAtoms(Molecule molecule, int[] atoms)
     * @see #markAtom(MolAtom atom)
     */
    public static void unmarkUnionAtoms(Molecule molecule) {
        MoleculeGraph union = molecule.getGraphUnion();
        // This sets every atom to -1, which isMarkedAtom reads as marked, not as cleared.
        // Afterwards every atom counts as marked.
        for (int i = union.getAtomCount() - 1; i >= 0; i--) {
            union.getAtom(i).setQProp(MARKED, -1);
        }
    }

    /**
     * Looks up whether <code>atom</code> is marked or not.
     *
     * @param atom  to be looked up
     * @return      true if marked, false otherwise
     */
    public static boolean isMarkedAtom(MolAtom atom) {
        return atom.getQPropAsInt(MARKED) == -1;
    }

    /**
     * Looks up whether all the atoms of <code>sgroup</code> are marked.
     *
     * @param sgroup  Sgroup to be looked up
     * @return        true if all atoms of <code>sgroup</code> are marked, false otherwise
     */
    public static boolean isMarkedSgroup(Sgroup sgroup) {
        for (int i = sgroup.getAtomCount() - 1; i >= 0; i--) {
            if (!isMarkedAtom(sgroup.getAtom(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clones <code>bond</code> between <code>newAtom1</code> and <code>newAtom2</code>, keeping its
     * direction: if <code>oldAtom1</code> is the first atom of <code>bond</code>, <code>newAtom1</code>
     * becomes the first atom of the new bond.
     *
     * @param bond      to be cloned
     * @param oldAtom1  atom of <code>bond</code> deciding the direction
     * @param newAtom1  first atom of new bond
     * @param newAtom2  second atom of new bond
     * @return          new bond
     *
     * @see MolBond#cloneBond(MolAtom a1, MolAtom a2) MolBond.cloneBond(MolAtom a1, MolAtom a2)
     */
    public static MolBond cloneBond(MolBond bond,
            MolAtom oldAtom1,
            MolAtom newAtom1, MolAtom newAtom2) {
        // Comparison is by reference. If oldAtom1 is the bond's second atom, the new atoms are
        // swapped so the bond direction stays the same, which matters for directional bond types.
        return (bond.getAtom1() == oldAtom1) ?
            bond.cloneBond(newAtom1, newAtom2) :
            bond.cloneBond(newAtom2, newAtom1);
    }

    /**
     * Counts the R-group attachment points in <code>molecule</code>.
     *
     * @param molecule  to be counted
     * @return          number of R-group attachment points
     * @see AttachmentUtil#countAttachments(Molecule molecule)
     *   AttachmentUtil.countAttachments(Molecule molecule)
     */
    public static int countAttachments(Molecule molecule) {
        return AttachmentUtil.countAttachments(molecule);
    }

    /**
     * Counts the R-group attachments linking to <code>atom</code>.
     *
     * @param atom  target atom
     * @return      number of R-group attachments linking to <code>atom</code>
     * @see AttachmentUtil#countAttachments(MolAtom atom)
     *   AttachmentUtil.countAttachments(MolAtom atom)
     */
    public static int countAttachments(MolAtom atom) {
        return AttachmentUtil.countAttachments(atom);
    }

    /**
     * <p>Clears the R-group attachment data of the attachment atoms of
     * <code>molecule</code>. If <code>molecule</code> is a single hydrogen,
     * its charge is reset and its valence is checked.</p>
     *
     * @param molecule  to be converted
     * @return          converted attachment atoms
     */
    public static MolAtom[] convertAttachments(Molecule molecule) {
        // The one-atom hydrogen test is made before the attachment data is cleared. The charge
        // reset applies only to that single-hydrogen member.
        boolean hydrogen = ((molecule.getAtomCount() == 1) &&
            (molecule.getAtom(0).getAtno() == 1));
        MolAtom[] innerAtoms = findAttachments(molecule);
        for (int i = 0; i < innerAtoms.length; i++) {
            AttachmentUtil.clearAttach(innerAtoms[i]);
            if (hydrogen) {
                innerAtoms[i].setCharge(0);
                innerAtoms[i].valenceCheck();
            }
        }
        return innerAtoms;
    }

    /**
     * Finds the attachment atoms of <code>molecule</code>.
     *
     * @param molecule  to be searched in
     * @return          array of the attachment atoms
     */
    public static MolAtom[] findAttachments(Molecule molecule) {
        return AttachmentUtil.findAttachments(molecule);
    }

    /**
     * Any R-atom can be connected to the rest of the molecule by 1 or 2 R-ligands.
     * This method identifies the base atom belonging to the R-ligands of <code>atom</code>.
     *
     * @param molecule  containing the atoms
     * @param atom      R-atom
     * @return array    of atoms attached to <code>atom</code> by R-ligands. It contains 1 or 2
     *                  atoms (or nulls if <code>atom</code> is an unfinished R-atom). In case
     *                  of 2 atoms they are sorted in ascending order according to their indexes
     *                  in <code>molecule</code>, except if within R-group definition
     *                  <code>atom</code> appears in inverse order.
     *
     * @see AttachmentUtil#getRLigands(MolAtom atom)
     *   AttachmentUtil.getRLigands(MolAtom atom)
     * @see #getRgroupLigandOrder(MolAtom atom)
     *   getRgroupLigandOrder(MolAtom atom)
     */
    public static MolAtom[] getOuterAtoms(Molecule molecule, MolAtom atom) {
        MolAtom[] result;
        int bondCount = atom.getBondCount();
        // Zero bonds gives an empty array, not null. Callers loop over the result without a null
        // check.
        if (bondCount <= 0) {
            result = new MolAtom[0];
        } else if (bondCount <= 2 && !AttachmentUtil.hasOrderData(atom)) {
            MolAtom ligand1 = atom.getLigand(0);
            if (bondCount == 2) {
                MolAtom ligand2 = atom.getLigand(1);
                result = new MolAtom[2];
                int roLigand = getRgroupLigandOrder(atom);
                // The stored ligand order acts as a sign multiplier. With +1 the lower index comes
                // second, with -1 the lower index comes first. With 0 (no property) both products
                // are 0, so the original ligand order is kept.
                if (roLigand*molecule.indexOf(ligand1) < roLigand*molecule.indexOf(ligand2)) {
                    result[0] = ligand2;
                    result[1] = ligand1;
                } else {
                    result[0] = ligand1;
                    result[1] = ligand2;
                }
            } else {
                result = new MolAtom[1];
                result[0] = ligand1;
            }
        } else {
            result = AttachmentUtil.getRLigands(atom);
            for (int i = 0; i < result.length; i++) {
                if (result[i] != null) {
                    // Clears the per-ligand order entries once they are read. A second call on the
                    // same atom therefore takes the fast path or sees different data.
                    AttachmentUtil.clearOrder(result[i], atom);
                }
            }
        }
        return result;
    }

    /**
     * Initializes <code>molecule</code> for aromatization. It analyses <code>molecule</code> for
     * aromatic rings spiralling across R-groups.
     *
     * @param markush  to be analysed
     * @throws NullPointerException in case of <code>null</code> parameter
     *
     * @see #finishAromatize(RgMolecule markush)
     */
    public static void initAromatize(RgMolecule markush) {
        for (int rgroup = markush.getRgroupCount() - 1; rgroup >= 0; rgroup--) {
            for (int member = markush.getRgroupMemberCount(rgroup) - 1; member >= 0; member--) {
                Molecule rgmember = markush.getRgroupMember(rgroup, member);
                // A shortest-path table is built only for members with distinct attachment atoms.
                // aromatize and markushAromatize skip members whose attachments are all the same,
                // and they never read the table for those members.
                if (!allTheSame(AttachmentUtil.findAttachments(rgmember))) {
                    ShortestPath shortestPath = new ShortestPath();
                    shortestPath.calculate(rgmember);
                    rgmember.setPropertyObject(ExpansionUtil.SHORTEST_PATH, shortestPath);
                }
            }
        }

        MoleculeGraph union = markush.getGraphUnion();
        int[][] sssr = union.getSSSR();
        // Without rings there are no attachment pairs, so aromatize returns early on every atom.
        if (sssr.length > 0) {
            for (int i = union.getAtomCount() - 1; i >= 0; i--) {
                MolAtom atom = union.getAtom(i);
                // Only marked R-atoms (atomic number 134) with two or more bonds can close a ring
                // through an R-group, so only those get attachment pairs.
                if (isMarkedAtom(atom) && atom.getAtno() == MolAtom.RGROUP && atom.getBondCount() > 1) {
                    // This is null if any R-ligand is unresolved. That would throw
                    // NullPointerException in the ring loop below for an atom that lies on a ring.
                    int[] ligandIndex = getAtomIndexes(union, AttachmentUtil.getRLigands(atom));
                    ArrayList pairList = new ArrayList();
                    // For each SSSR ring through the R-atom, records the first two R-ligand
                    // positions that lie on that ring. If only one ligand lies on it, both entries
                    // hold the same position.
                    for (int ringIndex = 0; ringIndex < sssr.length; ringIndex++) {
                        int[] ring = sssr[ringIndex];
                        if (contains(ring, i)) {
                            int firstRingIndex = -1;
                            int secondRingIndex = -1;
                            for (int ligCount = 0; ligCount < ligandIndex.length; ligCount++) {
                                if (contains(ring, ligandIndex[ligCount])) {
                                    if (firstRingIndex != -1) {
                                        secondRingIndex = ligCount;
                                        break;
                                    }
                                    firstRingIndex = secondRingIndex = ligCount;
                                }
                            }
                            // A ring through the R-atom must contain at least one of its ligands,
                            // because the ring enters and leaves the atom through its bonds.
                            assert firstRingIndex != -1;
                            pairList.add(new int[] { firstRingIndex, secondRingIndex });
                        }
                    }
                    int[][] pairs = new int[pairList.size()][];
                    pairList.toArray(pairs);
                    // Stored on the atom of the graph union. aromatize later reads it through the
                    // same MolAtom object.
                    atom.setQProp(ATTACHMENT_PAIRS, pairs);
                }
            }
        }
    }

    /**
     * Clears the shortest path data stored on the R-group members by
     * {@link #initAromatize(RgMolecule markush) initAromatize(RgMolecule markush)}.
     *
     * @param markush  to be cleaned up
     *
     * @see #initAromatize(RgMolecule markush)
     */
    public static void finishAromatize(RgMolecule markush) {
        for (int rgroup = markush.getRgroupCount() - 1; rgroup >= 0; rgroup--) {
            for (int member = markush.getRgroupMemberCount(rgroup) - 1; member >= 0; member--) {
                Molecule rgmember = markush.getRgroupMember(rgroup, member);
                // Must run after enumeration is finished. It releases the ShortestPath tables that
                // initAromatize attached to the members.
                rgmember.setPropertyObject(ExpansionUtil.SHORTEST_PATH, null);
            }
        }
    }

    private static int[] getAtomIndexes(MoleculeGraph molecule, MolAtom[] atoms) {
        int[] result = new int[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i] == null) {
                // One unresolved ligand makes the whole result null, not a partial array.
                return null;
            }
            result[i] = molecule.indexOf(atoms[i]);
        }
        return result;
    }

    private static boolean contains(int[] ring, int index) {
        for (int i = 0; i < ring.length; i++) {
            if (ring[i] == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * Also true for an empty or one-element array. Callers treat that as having no path to
     * aromatize.
     */
    private static boolean allTheSame(MolAtom[] atoms) {
        for (int i = 1; i < atoms.length; i++) {
            if (atoms[i] != atoms[0]) {
                return false;
            }
        }
        return true;
    }

    /**
     * <p>Aromatizes those bonds of <code>rgMember</code> which lie on the shortest path
     * between the attachment pairs recorded on <code>atom</code> by
     * {@link #initAromatize(RgMolecule markush) initAromatize(RgMolecule markush)},
     * if both corresponding R-ligand bonds of <code>atom</code> are aromatic.</p>
     *
     * @param atom      being considered from its R-group
     * @param rgMember  original definition of its R-group related to <code>atom</code>
     * @see #initAromatize(RgMolecule markush)
     */
    public static void aromatize(MolAtom atom, Molecule rgMember) {
        // An empty bond set, no aromatic bond on the R-atom, or no recorded pairs each means
        // nothing to do. These checks come before the shortest-path property is read, and that
        // property may be absent.
        if (rgMember.getBondCount() == 0) {
            return;
        }
        if (!hasAromaticBond(atom)) {
            return;
        }
        int[][] pairs = (int[][]) atom.getQProp(ATTACHMENT_PAIRS);
        if (pairs == null || pairs.length == 0) {
            return;
        }

        ShortestPath shortestPath = (ShortestPath) rgMember.getPropertyObject(ExpansionUtil.SHORTEST_PATH);
        MolAtom[] attachments = AttachmentUtil.findAttachments(rgMember);
        if (allTheSame(attachments)) {
            return;
        }
        // Pair entries are R-ligand positions. They are used directly as indexes into the
        // attachments array, which assumes that ligand i corresponds to attachment i.
        MolAtom[] ligands = AttachmentUtil.getRLigands(atom);
        IntVector bondOrderIndex = new IntVector();
        for (int i = 0; i < ligands.length; i++) {
            MolBond bond = atom.getBondTo(ligands[i]);
            // Type 4 is the aromatic bond type used throughout this class. A pair is aromatized
            // only when both of its R-ligand bonds are aromatic.
            if (bond != null && bond.getType() == MolBond.AROMATIC) {
                bondOrderIndex.add(i);
            }
        }

        int isize = rgMember.getAtomCount();
        int[] path = new int[isize];
        for (int i = 0; i < pairs.length; i++) {
            int startIndex = pairs[i][0];
            int endIndex = pairs[i][1];
            if (bondOrderIndex.contains(startIndex) && bondOrderIndex.contains(endIndex)) {
                // getPath fills path and returns the number of atoms on it. The loop sets the type
                // of the isize-1 bonds between consecutive path atoms.
                isize = shortestPath.getPath(rgMember.indexOf(attachments[startIndex]),
                    rgMember.indexOf(attachments[endIndex]), path);
                for (int j = isize - 1; j >= 1; j--) {
                    rgMember.getAtom(path[j]).getBondTo(rgMember.getAtom(path[j-1])).
                        setType(MolBond.AROMATIC);
                }
            }
        }
    }

    /**
     * <p>Marks with {@link #BASE_RING_PROP} the atoms of <code>rgMember</code> lying on the
     * shortest path between the attachment atoms whose R-ligands of <code>atom</code> are
     * already marked. If <code>rgMember</code> has a single atom or a single attachment atom,
     * only that atom is marked.</p>
     *
     * @param atom      to be indicated
     * @param rgMember  original definition of its R-group related to <code>atom</code>
     */
    public static void markushAromatize(MolAtom atom, Molecule rgMember) {
        // A one-atom member is the whole ring contribution, so it is marked without any path
        // search.
        if (rgMember.getAtomCount() == 1) {
            rgMember.getAtom(0).setQProp(BASE_RING_PROP, 1);
            return;
        }
        MolAtom[] attachments = AttachmentUtil.findAttachments(rgMember);
        if (allTheSame(attachments)) {
            if (attachments.length != 0) {
                attachments[0].setQProp(BASE_RING_PROP, 1);
            }
            return;
        }
        MolAtom[] ligands = AttachmentUtil.getRLigands(atom);
        int start = -1;
        int end = -1;
        for (int i = 0; i < ligands.length; i++) {
            // Looks for the first two R-ligands already flagged with BASE_RING_PROP. Their
            // attachment atoms are the ends of the path to mark.
            if (ligands[i].getQProp(BASE_RING_PROP) != null) {
                if (start != -1) {
                    end = rgMember.indexOf(attachments[i]);
                    break;
                } else {
                    start = rgMember.indexOf(attachments[i]);
                }
            }
        }
        // Requires two flagged ligands. Otherwise, with assertions off, getPath runs with -1
        // indexes.
        assert start != -1;
        assert end != -1;
        ShortestPath shortestPath = (ShortestPath) rgMember.getPropertyObject(ExpansionUtil.SHORTEST_PATH);
        // minDist counts bonds, so the path array needs one more slot, for the atoms. For example,
        // distance 3 gives 4 atoms.
        int[] path = new int[shortestPath.minDist(start, end)+1];
        shortestPath.getPath(start, end, path);
        for (int i = 0; i < path.length; i++) {
            rgMember.getAtom(path[i]).setQProp(BASE_RING_PROP, 1);
        }
    }

    /**
     * Decides if <code>atom</code> has aromatic bonds.
     *
     * @param atom  to decide from
     * @return      true if <code>atom</code> has aromatic bonds
     */
    public static boolean hasAromaticBond(MolAtom atom) {
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            if (atom.getBond(i).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the attachment order data into query properties so it survives removal of the R-atom.
     * restoreOrderData reads it back from the removed atom.
     */
    public static void storeOrderData(MolAtom atom) {
        AttachmentUtil.writeOrderDataToQueryProps(atom);
    }

    private static void restoreOrderData(Molecule molecule, MolAtom oldParent, MolAtom[] innerAtoms,
            MolAtom[] outerAtoms) {
        // Query properties are read from the removed R-atom. The key set is copied so that keys
        // can be dropped from the copy while the original stays unchanged.
        Set names = oldParent.getQPropNameSet();
        if (names == null) {
            return;
        }
        Set copy = new HashSet();
        copy.addAll(names);

        // First pass: order data for R-groups that are themselves outer atoms goes only to the
        // matching inner atom.
        for (int i = 0; i < outerAtoms.length; i++) {
            if (outerAtoms[i] != null) {
                int rgID = outerAtoms[i].getRgroup();
                if (rgID != 0) {
                    String key = ORDER+rgID;
                    int[] orders = (int[]) oldParent.getQProp(key);
                    if (orders != null) {
                        for (int j = 0; j < orders.length; j++) {
                            AttachmentUtil.setOrder(innerAtoms[i], rgID, orders[j]);
                        }
                        copy.remove(key);
                    }
                }
            }
        }

        // Second pass: every other "ORDER R" key not used above applies to all inner atoms.
        for (Iterator it = copy.iterator(); it.hasNext(); ) {
            String key = (String) it.next();
            if (key.startsWith(ORDER)) {
                int rgID = Integer.parseInt(key.substring(ORDERLEN));
                int[] orders = (int[]) oldParent.getQProp(key);
                for (int i = 0; i < innerAtoms.length; i++) {
                    for (int j = 0; j < orders.length; j++) {
                        AttachmentUtil.setOrder(innerAtoms[i], rgID, orders[j]);
                    }
                }
            }
        }
    }

    /**
     * <p>Inserts <code>rgMember</code> to <code>atom</code>. Note: <code>rgMember</code>
     * gets fused into <code>molecule</code>!</p>
     *
     * @param molecule  containing the atoms
     * @param atom      R-atom being replaced with <code>rgMember</code>
     * @param rgMember  R-group member inserted to R-atom
     * @param transform whether to create attachment bonds with 3D-coordinates
     * @throws IllegalArgumentException in case of inconsistent attachment data
     *
     * @see #convertAttachments(Molecule molecule)
     *   convertAttachments(Molecule molecule)
     * @see #getOuterAtoms(Molecule molecule, MolAtom atom)
     *   getOuterAtoms(Molecule molecule, MolAtom atom)
     * @see Molecule#removeAtom(MolAtom atom) Molecule.removeAtom(MolAtom atom)
     * @see Molecule#fuse(Molecule mol, boolean vertical)  Molecule.fuse(Molecule mol, boolean vertical)
     * @see Molecule#add(MolBond bond) Molecule.add(MolBond bond)
     */
    public static void insertRgroupMember(Molecule molecule, MolAtom atom, Molecule rgMember, boolean transform)
            throws IllegalArgumentException {
        // Multicenter groups that reference the R-atom cannot be rewired, so the call fails before
        // anything is modified.
        if (getMulticenterSgroups(molecule, atom).length > 0) {
            throw new IllegalArgumentException("R-atom in multicenter group: "
                +(molecule.getGraphUnion().indexOf(atom)+1));
        }
        MolAtom[] innerAtoms = convertAttachments(rgMember);
        MolAtom[] outerAtoms = getOuterAtoms(molecule, atom);
        MolBond[] bondList = new MolBond[outerAtoms.length];
        for (int i = 0; i < outerAtoms.length; i++) {
            if (outerAtoms[i] != null) {
                bondList[i] = atom.getBondTo(outerAtoms[i]);
                // Outer R-atoms and link nodes remember their neighbours before removal changes
                // the bond indexes. restoreData corrects them afterwards.
                storeData(molecule, outerAtoms[i]);
            }
        }
        // Must run before removeAtom. The order data is kept on the detached atom and read back
        // inside the overload below.
        storeOrderData(atom);
        // The removed atom still holds its coordinates and bonds. They are used below as the
        // template for translation and for cloning the attachment bonds.
        molecule.removeAtom(atom);
        insertRgroupMember(molecule, atom, rgMember, innerAtoms, outerAtoms, bondList, transform);
        for (int i = 0; i < outerAtoms.length; i++) {
            if (outerAtoms[i] != null) {
                restoreData(molecule, outerAtoms[i]);
            }
        }
    }

    /**
     * <p>Inserts <code>rgMember</code> to <code>atom</code>. Note: <code>rgMember</code>
     * gets fused into <code>molecule</code>!</p>
     *
     * @param molecule  containing the atoms
     * @param atom      R-atom being replaced
     * @param rgMember  inserted R-group member
     * @param innerAtoms attachment atoms of <code>rgMember</code>
     * @param outerAtoms atoms that were connected to <code>atom</code>
     * @param bondList   bonds that connected <code>atom</code> to <code>outerAtoms</code>
     * @param transform whether to create attachment bonds with 3D-coordinates
     * @throws IllegalArgumentException in case of inconsistent attachment data and missing
     *                                  attachment points
     *
     * @see #convertAttachments(Molecule molecule)
     *   convertAttachments(Molecule molecule)
     * @see #getOuterAtoms(Molecule molecule, MolAtom atom)
     *   getOuterAtoms(Molecule molecule, MolAtom atom)
     * @see Molecule#removeAtom(MolAtom atom) Molecule.removeAtom(MolAtom atom)
     * @see Molecule#fuse(Molecule mol, boolean vertical)  Molecule.fuse(Molecule mol, boolean vertical)
     * @see Molecule#add(MolBond bond) Molecule.add(MolBond bond)
     */
    public static void insertRgroupMember(Molecule molecule, MolAtom atom, Molecule rgMember, MolAtom[] innerAtoms,
            MolAtom[] outerAtoms, MolBond[] bondList, boolean transform) throws IllegalArgumentException {
        // A one-atom member without matching attachment data gets its single atom reused for every
        // attachment. Like convertAttachments, it resets the charge of hydrogen.
        if (rgMember.getAtomCount() == 1) {
            if (innerAtoms.length != outerAtoms.length) {
                innerAtoms = new MolAtom[outerAtoms.length];
                MolAtom member = rgMember.getAtom(0);
                Arrays.fill(innerAtoms, member);
                if (member.getAtno() == 1) {
                    member.setCharge(0);
                    member.valenceCheck();
                }
            }
        } else if (innerAtoms.length > outerAtoms.length) {
            MolAtom[] tmp = new MolAtom[innerAtoms.length];
            System.arraycopy(outerAtoms, 0, tmp, 0, outerAtoms.length);
            outerAtoms = tmp;
        }
        if (outerAtoms.length != 0) {
            if (innerAtoms.length == 0) {
                throw new IllegalArgumentException("No R-group attachment point for atom: R"+atom.getRgroup());
            }
            if (innerAtoms.length != outerAtoms.length) {
                throw new IllegalArgumentException("Inconsistent R-group attachment data for atom: R"+atom.getRgroup()
                    +"\n"+"innerAtoms.length = "+innerAtoms.length+"\n"+"outerAtoms.length = "+outerAtoms.length);
            }
        } else {
            innerAtoms = new MolAtom[0];
        }

        if (transform && innerAtoms.length != 0 && outerAtoms.length != 0) {
            transformRgroupMember(molecule, atom, rgMember, innerAtoms, outerAtoms);
        }
        // Fusing moves the atoms of rgMember into molecule. rgMember should not be used as an
        // independent definition afterwards.
        molecule.fuse(rgMember, false);
        for (int i = 0; i < bondList.length; i++) {
            if (bondList[i] != null) {
                // Each old R-bond is cloned from its outer atom to the matching inner atom,
                // keeping the bond direction.
                molecule.add(cloneBond(bondList[i], outerAtoms[i], outerAtoms[i], innerAtoms[i]));
            }
        }

        restoreOrderData(molecule, atom, innerAtoms, outerAtoms);
        // When one atom takes both attachments and is an aromatic N, P or C- with two aromatic
        // bonds, one implicit hydrogen is removed, down to a floor of 0.
        if (innerAtoms.length >= 2 && innerAtoms[0].equals(innerAtoms[1]) && isSpecialAromatic(innerAtoms[0])) {
            innerAtoms[0].setImplicitHcount(Math.max(innerAtoms[0].getImplicitHcount()-1, 0));
        }

        for (int i = 0; i < innerAtoms.length; i++) {
            // A nested R-atom that now bridges two attachments without order data gets its ligand
            // order adjusted against the fragment it was attached to.
            if (outerAtoms[i] != null && innerAtoms[i].getAtno() == MolAtom.RGROUP
                    && innerAtoms[i].getBondCount() == 2 && !AttachmentUtil.hasOrderData(innerAtoms[i])) {
                fixRgroup(molecule, innerAtoms[i], outerAtoms[i]);
            }
        }
    }

    private static boolean isSpecialAromatic(MolAtom atom) {
        int atno = atom.getAtno();
        int atCntArom = 0;
        // True only for N, P or a carbanion with at least two aromatic bonds. Any other atom
        // returns false, because the counter stays 0.
        if ((atno == 7) || (atno == 15) || (atno == 6 && atom.getCharge()==-1)) {
            for (int i = atom.getBondCount() - 1; i >= 0; i--) {
                if (atom.getBond(i).getType() == MolBond.AROMATIC) {
                    atCntArom++;
                }
            }
        }
        return (atCntArom >= 2);
    }

    private static void transformRgroupMember(
                                            Molecule molecule,
                                            MolAtom atom,
                                            Molecule rgMember,
                                            MolAtom[] innerAtoms,
                                            MolAtom[] outerAtoms) {
        CTransform3D transform = new CTransform3D();
        // Moves the member so its first attachment atom sits where the R-atom was.
        transform.setTranslation(atom.getX()-innerAtoms[0].getX(),
                                 atom.getY()-innerAtoms[0].getY(),
                                 atom.getZ()-innerAtoms[0].getZ());
        rgMember.transform(transform);

        // Outer fragments other than the first non-null one are shifted by each inner atom's
        // offset from the R-atom. Fragment IDs are computed before fusing, so they refer to the
        // pieces of molecule alone.
        if (outerAtoms.length > 1) {
            int[] fragId = molecule.getFragIds();
            int i = 0;
            for (; i < outerAtoms.length && outerAtoms[i] == null; i++);
            if (i == outerAtoms.length) {
                return;
            }
            int fragId0 = fragId[molecule.indexOf(outerAtoms[i])];
            for (int j = i+1; j < outerAtoms.length; j++) {
                if (outerAtoms[j] != null) {
                    int fragId1 = fragId[molecule.indexOf(outerAtoms[j])];
                    if (fragId1 != fragId0) {
                        SelectionMolecule fragment = new SelectionMolecule();
                        molecule.findFragById(fragId1, fragment);
                        CTransform3D trf = new CTransform3D();
                        trf.setTranslation(innerAtoms[j].getX()-atom.getX(),
                                           innerAtoms[j].getY()-atom.getY(),
                                           innerAtoms[j].getZ()-atom.getZ());
                        fragment.transform(trf);
                    }
                }
            }
        }
    }

    /**
     * <p>R-atom ligand order can be set to be either <em>inverse</em> or <em>forward</em>
     * with respect to the ligand order reported in the R-group definition.</p>
     *
     * @param atom  R-atom
     * @return      the ligand order value stored on <code>atom</code>
     *
     * @see #getOuterAtoms(Molecule molecule, MolAtom atom)
     *   getOuterAtoms(Molecule molecule, MolAtom atom)
     */
    public static int getRgroupLigandOrder(MolAtom atom) {
        // Returns 0 when no order is stored. getOuterAtoms then keeps the ligand order. Stored
        // values are meant to be +1 or -1.
        return atom.getQPropAsInt(RGROUP_LIGAND_ORDER);
    }

    /**
     * Swaps the ligand order of <code>atom</code> from inverse to forward or vice versa.
     *
     * @param atom  R-atom
     *
     * @see #getRgroupLigandOrder(MolAtom atom)
     *   getRgroupLigandOrder(MolAtom atom)
     */
    public static void reverseRgroupLigandOrder(MolAtom atom) {
        // Negating 0 gives 0, so a reversal has no effect until an order value has been stored.
        atom.setQProp(RGROUP_LIGAND_ORDER,
            -atom.getQPropAsInt(RGROUP_LIGAND_ORDER));
    }

    private static void fixRgroup(Molecule molecule, MolAtom atom, MolAtom endOfFrag) {
        MolAtom otherLig = atom.getLigand(0);
        if (otherLig == endOfFrag) {
            otherLig = atom.getLigand(1);
        }
        // Reverses the order when the fragment end has the lower index than the R-atom's other
        // ligand.
        if (molecule.indexOf(endOfFrag) < molecule.indexOf(otherLig)) {
            reverseRgroupLigandOrder(atom);
        }
    }

    /**
     * Stores the order of R-ligands of <code>baseAtom</code> in a metadata.
     * <code>linkAtom</code> is the base atom of <code>baseAtom.getLigand[i]</code>.
     *
     * @param molecule  containing the atoms
     * @param baseAtom  R-atom of <code>linkAtom</code>
     * @param linkAtom  base atom of <code>baseAtom.getLigand(i)</code>
     * @param otherAtom base atom of <code>baseAtom.getLigand(i+1)</code>
     *
     * @see #getRgroupLigandOrder(MolAtom atom)
     *   getRgroupLigandOrder(MolAtom atom)
     */
    public static void storeRgroupLigandOrder(Molecule molecule,
            MolAtom baseAtom, MolAtom linkAtom, MolAtom otherAtom) {
        int ind0 = molecule.indexOf(getOtherLigand(baseAtom, linkAtom));
        int ind1 = molecule.indexOf(linkAtom);
        int ind2 = molecule.indexOf(otherAtom);
        // Reverses the order when the other ligand's index falls strictly between the two given
        // atoms. For example, indexes 5 between 2 and 9 trigger a reversal.
        if ((ind0 > ind1 && ind0 < ind2) || (ind0 < ind1 && ind0 > ind2)) {
            ExpansionUtil.reverseRgroupLigandOrder(baseAtom);
        }
    }

    /**
     * <p>Finds the outer bonds of link-nodal <code>atom</code>.</p>
     *
     * @param molecule  containing <code>atom</code>
     * @param atom      link-nodal atom in <code>molecule</code>
     * @return array of 3 {@link MolBond bond} objects; first 2 being outer bonds of
     *                  <code>atom</code>, third being the one with the smaller bond type
     *
     * @see #insertLinkPart(Molecule molecule, MolAtom atom, int max, SelectionMolecule member)
     *   insertLinkPart(Molecule molecule, MolAtom atom, int max, SelectionMolecule member)
     */
    public static MolBond[] getLinkBonds(Molecule molecule, MolAtom atom) {
        MolBond bond1 = atom.getBond(atom.getLinkNodeOuterAtom(0));
        MolBond bond2 = atom.getBond(atom.getLinkNodeOuterAtom(1));
        // The third entry is the bond of the lower type, preferring bond1 on a tie. It is used for
        // the bonds that join repeated copies.
        MolBond bond3 = bond1;
        if (bond3.getType() > bond2.getType()) {
            bond3 = bond2;
        }
        return new MolBond[] { bond1, bond2, bond3 };
    }

    /**
     * <p>Creates repetitions of the fragment being connected to the link node <code>atom</code>.
     * The repetitions belong to all the multicenter Sgroups of <code>atom</code> not containing
     * the fragment.</p>
     *
     * @param molecule  containing <code>atom</code>
     * @param atom      link node atom
     * @param repCount  number of repetitions
     * @throws IllegalArgumentException if the link node or its fragment is not well defined
     *
     * @see #getLinkBonds(Molecule molecule, MolAtom atom)
     *   getLinkBonds(Molecule molecule, MolAtom atom)
     * @see #insertLinkPart(Molecule molecule, MolAtom atom, int max, SelectionMolecule member)
     *   insertLinkPart(Molecule molecule, MolAtom atom, int max, SelectionMolecule member)
     */
    public static void insertLinkPart(Molecule molecule, MolAtom atom, int repCount) throws IllegalArgumentException {
        insertLinkPart(molecule, atom, repCount, null);
    }

    /**
     * Creates repetitions of the fragment being connected to the link node <code>atom</code>.
     * The repetitions belong to all the multicenter Sgroups of <code>atom</code> not containing
     * the fragment.
     *
     * @param molecule  containing <code>atom</code>
     * @param atom      link node atom
     * @param repCount  number of repetitions
     * @param applySetSeq     flag to preserve atom, bond and Sgroup SET separation
     * @throws IllegalArgumentException if the link node or its fragment is not well defined
     *
     * @see #getLinkBonds(Molecule molecule, MolAtom atom)
     *   getLinkBonds(Molecule molecule, MolAtom atom)
     * @see #insertLinkPart(Molecule molecule, MolAtom atom, int max, SelectionMolecule member)
     *   insertLinkPart(Molecule molecule, MolAtom atom, int max, SelectionMolecule member)
     */
    public static void insertLinkPart(Molecule molecule, MolAtom atom, int repCount, boolean applySetSeq) throws IllegalArgumentException {
        insertLinkPart(molecule, atom, repCount, null, applySetSeq);
    }

    /**
     * <p>Creates repetitions of the fragment being connected to the link node <code>atom</code>.
     * The repetitions belong to all the multicenter Sgroups of <code>atom</code> not containing
     * the fragment.</p>
     *
     * @param molecule  containing <code>atom</code>
     * @param atom      link node atom
     * @param max       number of repetitions
     * @param member    to be filled with all members of the spawned fragments, can be null
     * @throws IllegalArgumentException if the link node or its fragment is not well defined
     *
     * @see #getLinkBonds(Molecule molecule, MolAtom atom)
     *   getLinkBonds(Molecule molecule, MolAtom atom)
     */
    public static void insertLinkPart(Molecule molecule, MolAtom atom,
            int max, SelectionMolecule member) throws IllegalArgumentException {
        insertLinkPart(molecule, atom, max, member, false);
    }

    /**
     * <p>Creates repetitions of the fragment being connected to the link node <code>atom</code>.
     * The repetitions belong to all the multicenter Sgroups of <code>atom</code> not containing
     * the fragment.</p>
     *
     * @param molecule  containing <code>atom</code>
     * @param atom      link node atom
     * @param max       number of repetitions
     * @param member    to be filled with all members of the spawned fragments, can be null
     * @param applySetSeq     flag to preserve atom, bond and Sgroup SET separation
     * @throws IllegalArgumentException if the link node or its fragment is not well defined
     *
     * @see #getLinkBonds(Molecule molecule, MolAtom atom)
     *   getLinkBonds(Molecule molecule, MolAtom atom)
     */
    public static void insertLinkPart(Molecule molecule, MolAtom atom,
            int max, SelectionMolecule member, boolean applySetSeq) throws IllegalArgumentException {
        // An R-atom that is also a link node needs exactly two ligands, because the repeated chain
        // joins one copy after another.
        if (molecule instanceof RgMolecule && atom.getAtno() == MolAtom.RGROUP
            && ((RgMolecule) molecule).findRgroupIndex(atom.getRgroup()) != -1
            && atom.getBondCount() != 2) {
            throw new IllegalArgumentException("Link-node r-group should have exactly 2 ligands for atom: R"+atom.getRgroup());
        }
        MolBond[] linkBonds = getLinkBonds(molecule, atom);
        MolBond bond1 = linkBonds[0];
        MolBond bond2 = linkBonds[1];
        MolBond minBond = linkBonds[2];
        MolAtom atom1 = bond1.getOtherAtom(atom);
        MolAtom atom2 = bond2.getOtherAtom(atom);
        int in1 = molecule.indexOf(atom);
        int in2 = molecule.indexOf(atom1);
        int in22 = molecule.indexOf(atom2);
        // Slots 0 and max+1 hold the outer atoms, and 1..max hold the successive copies. With max
        // = 3: atom1, atom, copy1, copy2, atom2.
        MolAtom[] leftAtom = (atom.getAtno() == MolAtom.RGROUP) ? new MolAtom[max+2] : null;
        if (leftAtom != null) {
            leftAtom[0] = atom1;
            leftAtom[1] = atom;
            leftAtom[max+1] = atom2;
        }
        // Clears the link-node settings on the atom before it is used as the first copy, so no
        // copy inherits the repetition data.
        atom.setMaxRepetitions(1);
        atom.setMinRepetitions(1);
        atom.setLinkNodeOuterAtom(0, -1);
        atom.setLinkNodeOuterAtom(1, -1);
        storeData(molecule, atom1);
        storeData(molecule, atom2);
        // Removing both outer bonds detaches the repeated fragment, so its fragment ID differs
        // from both outer atoms unless a ring path joins them.
        molecule.removeBond(bond1);
        molecule.removeBond(bond2);

        MulticenterSgroup[] s = getMulticenterSgroups(molecule, atom);
        boolean[] binMember = new boolean[s.length];

        // The clone is taken after the outer bonds are removed and before any copies are made. Its
        // atom at index in1 corresponds to atom, and its multicenter groups are in the same order
        // as s.
        Molecule copy = molecule.cloneMolecule();
        MolAtom atom11 = copy.getAtom(in1);
        MulticenterSgroup[] s1 = getMulticenterSgroups(copy, atom11);
        // The atom is taken out of the multicenter groups so the membership test below ignores it.
        // It is added back before the copies are made.
        for (int i = 0; i < s.length; i++) {
            s[i].removeAtom(atom);
            s1[i].removeAtom(atom11);
        }
        int[] fragIds = molecule.getFragIds();
        int fid = fragIds[in1];
        int fid1 = fragIds[in2];
        int fid2 = fragIds[in22];
        if (fid != fid1 && fid != fid2) {
            Molecule frag = new Molecule();
            copy.findFrag(in1, frag);
            if (applySetSeq) {
                int setSeq = atom.getSetSeq();
                for (int j = frag.getAtomCount() - 1; j >= 0; j--) {
                    MolAtom fatom = frag.getAtom(j);
                    // Atoms without an explicit set keep the link atom's set, so every copy stays
                    // separate. Bonds are forced to set 63.
                    if (fatom.getSetSeq() == 0) {
                        fatom.setSetSeq(setSeq);
                    }
                }
                for (int j = frag.getBondCount() - 1; j >= 0; j--) {
                    frag.getBond(j).setSetSeq(63);
                }
                for (int j = frag.getSgroupCount() - 1; j >= 0; j--) {
                    Sgroup sg = frag.getSgroup(j);
                    if (sg instanceof SuperatomSgroup) {
                        ((SuperatomSgroup) sg).getSuperAtom().setSetSeq(setSeq);
                    }
                }
            }
            SelectionMolecule frag1 = null;
            boolean hasMscOut = false;
            for (int j = 0; j < s1.length; j++) {
                boolean hasMscIn = false;
                for (int i = s1[j].getAtomCount() - 1; i >= 0; i--) {
                    if (frag.indexOf(s1[j].getAtom(i)) != -1) {
                        binMember[j] = true;
                    } else {
                        hasMscIn = true;
                    }
                }
                // A multicenter group must lie fully inside or fully outside the repeated
                // fragment.
                if (hasMscIn && binMember[j]) {
                    throw new IllegalArgumentException("Illegal multicenter sgroup: contains both link fragment atom and outer atom.");
                }
                if (!binMember[j]) {
                    hasMscOut = true;
                }
            }
            if (hasMscOut || member != null) {
                frag1 = new SelectionMolecule();
                molecule.findFrag(in1, frag1);
            }
            int atomIndex = frag.indexOf(atom11);
            MolAtom parentAtom = atom;
            for (int i = 0; i < s.length; i++) {
                s[i].add(atom);
                s1[i].add(atom11);
            }
            if (member != null) {
                member.fuse(frag1, false);
            }
            molecule.add(bond1);
            for (int j = 1; j < max; j++) {
                // The final iteration uses frag itself instead of a clone, because nothing needs
                // it afterwards.
                Molecule newFrag = ((j < max - 1) ? frag.cloneMolecule() : frag);
                MolAtom newAtom11 = newFrag.getAtom(atomIndex);
                MolBond clonedBond = minBond.cloneBond(newAtom11, parentAtom);
                // Clears the flags under mask 48 on the joining bond.
                clonedBond.setFlags(0, 48);
                if (leftAtom != null) {
                    leftAtom[j+1] = newAtom11;
                }
                parentAtom = newAtom11;
                if (member != null) {
                    member.fuse(newFrag, false);
                }
                molecule.fuse(newFrag, false);
                molecule.add(clonedBond);
                for (int i = 0; i < s.length; i++) {
                    if (!binMember[i]) {
                        s[i].add(newAtom11);
                    }
                }
            }
            // The original second outer bond is reattached to the last copy.
            molecule.add(cloneBond(bond2, atom2, atom2, parentAtom));
            if (leftAtom != null) {
                boolean asc = (in2 < in22);
                // Each copy's R-ligand order is made to follow the direction of the original outer
                // atoms' index order.
                for (int i = 1; i <= max; i++) {
                    int a1 = molecule.indexOf(leftAtom[i-1]);
                    int a2 = molecule.indexOf(leftAtom[i+1]);
                    if ((asc && a1 > a2) || (!asc && a1 < a2)) {
                        reverseRgroupLigandOrder(leftAtom[i]);
                    }
                }
            }
            restoreData(molecule, atom1);
            restoreData(molecule, atom2);
        } else {
            throw new IllegalArgumentException("Link-node repetition fragment is not well defined.");
        }
    }

    /**
     * Returns the head- and tail-bonds of a repetition Sgroup in the same
     * sequence.
     *
     * @see RepeatingUnitSgroup#getBondCorrespondence()
     */
    public static MolBond[][] getXBonds(RepeatingUnitSgroup member) {
        MolBond[] xBonds1 = null;
        MolBond[] xBonds2 = member.getBondCorrespondence();
        // Without bond correspondence the crossing bonds are paired directly. Connectivity 1 swaps
        // head and tail. With fewer than two crossing bonds this index would fail, and none gives
        // null arrays, which makes the unit periodic.
        if (xBonds2 == null) {
            MolBond[] crossBonds = member.findCrossingBonds();
            if (crossBonds.length != 0) {
                if (member.getConnectivity() == 1) {
                    xBonds1 = new MolBond[] {crossBonds[1], crossBonds[1]};
                    xBonds2 = new MolBond[] {crossBonds[0], crossBonds[0]};
                } else {
                    xBonds1 = new MolBond[] {crossBonds[0], crossBonds[1]};
                    xBonds2 = new MolBond[] {crossBonds[0], crossBonds[1]};
                }
            }
        } else {
            MolBond[] hXBonds = member.getHeadCrossingBonds();
            MolBond[] tXBonds = member.getTailCrossingBonds();
            // Rearranges the tail bonds to match the order of the head bonds in the correspondence
            // array.
            if (xBonds2[1] == hXBonds[0]) {
                xBonds1 = new MolBond[] {
                    tXBonds[0],
                    tXBonds[0],
                    tXBonds[1],
                    tXBonds[1]
                };
            } else if (xBonds2[1] == hXBonds[1]) {
                xBonds1 = new MolBond[] {
                    tXBonds[0],
                    tXBonds[1],
                    tXBonds[1],
                    tXBonds[0]
                };
            } else {
                xBonds1 = new MolBond[] {
                    xBonds2[0],
                    xBonds2[1],
                    xBonds2[2],
                    xBonds2[3]
                };
            }
        }
        return new MolBond[][] { xBonds1, xBonds2 };
    }

    /**
     * Creates repetitions of the fragment of <code>repeatingUnit</code>. The Sgroup is
     * ungrouped and its fragment is repeated <code>max</code> times.
     *
     * @param molecule  containing the <code>repeatingUnit</code>
     * @param repeatingUnit  repeating unit
     * @param max            number of repetitions
     * @throws IllegalArgumentException if problem with attachment points
     *
     * @see #insertLinkPart(Molecule molecule, MolAtom atom, int max, SelectionMolecule member)
     *   insertLinkPart(Molecule molecule, MolAtom atom, int max, SelectionMolecule member)
     */
    public static void insertRepeatingPart(Molecule molecule, RepeatingUnitSgroup repeatingUnit, int max)
        throws IllegalArgumentException {
        insertRepeatingPart(molecule, repeatingUnit, max, null);
    }

    /**
     * Creates repetitions of the fragment of <code>repeatingUnit</code>. The Sgroup is
     * ungrouped and its fragment is repeated <code>max</code> times.
     *
     * @param molecule  containing the <code>repeatingUnit</code>
     * @param repeatingUnit  repeating unit
     * @param max            number of repetitions
     * @param move           filled with all members of the spawned fragments, can be null
     * @throws IllegalArgumentException if problem with attachment points
     *
     * @see #insertLinkPart(Molecule molecule, MolAtom atom, int max, SelectionMolecule member)
     *   insertLinkPart(Molecule molecule, MolAtom atom, int max, SelectionMolecule member)
     */
    public static void insertRepeatingPart(Molecule molecule, RepeatingUnitSgroup repeatingUnit,
            int max, SelectionMolecule move) throws IllegalArgumentException {
        MolBond[][] xBonds = getXBonds(repeatingUnit);

        MolBond[] xBonds1 = xBonds[0];
        MolBond[] xBonds2 = xBonds[1];

        SelectionMolecule member = repeatingUnit.getSgroupGraph();
        MolAtom[] leftAtom = (xBonds1 != null) ? repeatingUnit.getCrossingAtoms(xBonds1) : null;
        MolAtom[] rightAtom = (xBonds2 != null) ? repeatingUnit.getCrossingAtoms(xBonds2) : null;
        // The graph and crossing atoms are read before ungrouping, which removes the Sgroup.
        molecule.ungroupSgroup(repeatingUnit, 0);

        insertRepeatingPart(molecule, member, max, move, 
                xBonds1, leftAtom, xBonds2, rightAtom);
    }

    /**
     * insertRepeatingPart
     * @param molecule molecule
     * @param member repeated unit
     * @param max repeat count
     * @param move selection molecule
     * @param xBonds1 bonds at head
     * @param leftAtom atoms at the left side
     * @param xBonds2 bond at tail
     * @param rightAtom atoms at the right side
     * @throws IllegalArgumentException if problem with attachment points
     */
    public static void insertRepeatingPart(Molecule molecule, MoleculeGraph member,
            int max, SelectionMolecule move, MolBond[] xBonds1,
            MolAtom[] leftAtom, 
            MolBond[] xBonds2, MolAtom[] rightAtom)
            throws IllegalArgumentException {
        for (int j = member.getAtomCount() - 1; j >= 0; j--) {
            // Each member atom records its original index, so atoms of the clones can be traced
            // back. The property is cleared from every molecule atom at the end.
            member.getAtom(j).setQProp(ORIGINDEX, j);
        }
        int[] ind1 = null;
        int[] clIndex = null;
        int[] memberIndexes = new int[member.getAtomCount()];
        // No head bonds means a periodic unit with no crossing links to rewire. Four crossing
        // bonds mean a second crossing pair.
        boolean perodic = (xBonds1 == null);
        boolean hasXBond2 = (!perodic && xBonds1.length == 4);
        ArrayList sc = new ArrayList();
        if (max > 0) {
            if (!perodic) {
                storeData(molecule, rightAtom[0]);
                sc.add(rightAtom[0]);
                storeData(molecule, leftAtom[1]);
                sc.add(leftAtom[1]);
            }
            if (hasXBond2) {
                storeData(molecule, rightAtom[2]);
                sc.add(rightAtom[2]);
                storeData(molecule, leftAtom[3]);
                sc.add(leftAtom[3]);
            }
        }
        MolAtom _atom1 = null;
        if (!perodic) {
            _atom1 = xBonds1[1].getOtherAtom(leftAtom[1]);
            storeData(molecule, _atom1);
            molecule.removeBond(xBonds1[1]);
        }
        MolAtom _atom2 = null;
        if (hasXBond2) {
            _atom2 = xBonds1[3].getOtherAtom(leftAtom[3]);
            storeData(molecule, _atom2);
            molecule.removeBond(xBonds1[3]);
        }
        if (max > 0) {
            if (move != null) {
                move.fuse(member, false);
            }
        }
        Molecule frag = null;
        boolean odd = true;
        MolAtom alink1 = !perodic ? leftAtom[1] : null;
        MolAtom alink2 = hasXBond2 ? leftAtom[3] : null;
        MolAtom _atom0 = null;
        MolAtom _atom = null;
        MolBond clonedBond1 = null;
        MolBond clonedBond2 = null;
        int[] ind2 = null;
        // Zero repetitions removes the unit and bridges its neighbours directly, unless that would
        // make a self-bond.
        if (max == 0) {
            for (int j = member.getAtomCount() - 1; j >= 0; j--) {
                molecule.removeAtom(member.getAtom(j));
            }
            if (!perodic) {
                alink1 = xBonds1[0].getOtherAtom(leftAtom[0]);
                _atom0 = _atom1;
                if (hasXBond2) {
                    alink2 = xBonds1[2].getOtherAtom(leftAtom[2]);
                    _atom = _atom2;
                }
                if (alink1 != _atom0 && (!hasXBond2 || alink2 != _atom0)) {
                    clonedBond1 = xBonds1[1].cloneBond(alink1, _atom0);
                    clonedBond1.setFlags(0, 48);
                    clonedBond1.setSetSeq(0);
                }
                if ((alink2 != _atom) && (alink2 != _atom0)) {
                    clonedBond2 = xBonds1[3].cloneBond(alink2, _atom);
                    clonedBond2.setFlags(0, 48);
                    clonedBond2.setSetSeq(0);
                }
                if (clonedBond1 != null) {
                    molecule.add(clonedBond1);
                }
                if (hasXBond2 && clonedBond2 != null) {
                    molecule.add(clonedBond2);
                }
            }
        }
        // Counts down. The final pass (i == 1) reuses the original unit atoms, and earlier passes
        // clone it. odd alternates head/tail orientation between copies.
        for (int i = max; i > 0; i--) {
            if (i > 1) {
                getAtomIndexes(memberIndexes, member, molecule);
                frag = new Molecule();
                ((molecule instanceof RgMolecule) ? ((RgMolecule) molecule).getRoot() : molecule).
                    clonecopy(memberIndexes, frag);
                // The index maps from original index to clone index are computed only once, since
                // every clone has the same layout.
                if (!perodic && ind1 == null) {
                    ind2 = new int[frag.getAtomCount()];
                    for (int j = frag.getAtomCount() - 1; j >= 0; j--) {
                        ind2[frag.getAtom(j).getQPropAsInt(ORIGINDEX)] = j;
                    }
                    ind1 = getAtomIndexes(leftAtom, frag, ind2);
                    clIndex = getAtomIndexes(rightAtom, frag, ind2);
                }
                if (!perodic) {
                    _atom0 = (odd) ? frag.getAtom(ind1[0])
                        : frag.getAtom(clIndex[0]);
                }
            } else {
                _atom0 = _atom1;
            }
            if (!perodic) {
                clonedBond1 = ((odd) ? xBonds1[1] : xBonds2[1]).cloneBond(alink1, _atom0);
                clonedBond1.setFlags(0, 48);
                clonedBond1.setSetSeq(0);
            }
            if (hasXBond2) {
                MolAtom _atom02;
                if (i > 1) {
                    _atom02 = (odd) ? frag.getAtom(ind1[2])
                        : frag.getAtom(clIndex[2]);
                } else {
                    _atom02 = _atom2;
                }
                clonedBond2 = ((odd) ? xBonds1[3] : xBonds2[3]).cloneBond(alink2, _atom02);
                clonedBond2.setFlags(0, 48);
                clonedBond2.setSetSeq(0);
            }
            if (i > 1) {
                if (!perodic) {
                    alink1 = odd ? frag.getAtom(clIndex[1])
                        : frag.getAtom(ind1[1]);
                    alink2 = hasXBond2 ? (odd ? frag.getAtom(clIndex[3])
                        : frag.getAtom(ind1[3])) : null;
                    // Copies stored R-group and link-node data onto the clone's atoms so
                    // restoreData can fix them after all bonds exist.
                    updateData(rightAtom[0], member,
                        frag.getAtom(clIndex[0]), frag, ind2, sc);
                    updateData(leftAtom[1], member,
                        frag.getAtom(ind1[1]), frag, ind2, sc);
                    if (hasXBond2) {
                        updateData(rightAtom[2], member,
                            frag.getAtom(clIndex[2]), frag, ind2, sc);
                        updateData(leftAtom[3], member,
                            frag.getAtom(ind1[3]), frag, ind2, sc);
                    }
                }
                molecule.fuse(frag, false);
                if (move != null) {
                    move.fuse(frag, false);
                }
            }
            if (!perodic) {
                molecule.add(clonedBond1);
                if (hasXBond2) {
                    molecule.add(clonedBond2);
                }
            }
            odd = !odd;
        }
        if (!perodic) {
            for (Iterator it = sc.iterator(); it.hasNext(); ) {
                restoreData(molecule, (MolAtom) it.next());
            }
            restoreData(molecule, _atom1);
            if (_atom2 != null) {
                restoreData(molecule, _atom2);
            }
        }
        // ORIGINDEX is cleared on every atom of the molecule, including the clones that copied it.
        for (int j = molecule.getAtomCount() - 1; j >= 0; j--) {
            MolAtom atom = molecule.getAtom(j);
            if (atom != null) {
                atom.setQProp(ORIGINDEX, null);
            }
        }
    }

    private static int[] getAtomIndexes(MolAtom[] atoms,
                                        MoleculeGraph mol,
                                        int[] indirect) {
        int[] result = new int[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            // Expects each atom to carry ORIGINDEX from insertRepeatingPart. A -1 here would throw
            // ArrayIndexOutOfBoundsException.
            result[i] = indirect[atoms[i].getQPropAsInt(ORIGINDEX)];
        }
        return result;
    }

    /**
     * Fills inds by position in mol. inds must be at least as long as mol's atom count.
     */
    public static void getAtomIndexes(int[] inds, MoleculeGraph mol, Molecule molecule) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            inds[i] = molecule.indexOf(mol.getAtom(i));
        }
    }

    /**
     * Gives <code>atom</code>'s second ligand. <code>oneLigand</code> is the first.
     *
     * @param atom  having two ligands
     * @param oneLigand the known ligand of <code>atom</code>
     * @return the other ligand of <code>atom</code>
     */
    private static MolAtom getOtherLigand(MolAtom atom, MolAtom oneLigand) {
        MolAtom ligand = atom.getLigand(0);
        if (ligand == oneLigand) {
            ligand = atom.getLigand(1);
        }
        return ligand;
    }

    /**
     * Creates a helper atom with the given set sequence.
     *
     * @see #createHelperAtom()
     */
    public static MolAtom createHelperAtom(int setSeq) {
        MolAtom helper = createHelperAtom();
        helper.setSetSeq(setSeq);
        return helper;
    }

    /**
     * Creates a helper atom.
     *
     * @see #isHelperAtom(MolAtom atom)
     */
    public static MolAtom createHelperAtom() {
        // Atomic number 131 with a HELPER flag. isHelperAtom checks only the flag.
        MolAtom helper = new MolAtom(MolAtom.ANY);
        helper.setQProp(HELPER, "true");
        return helper;
    }

    /**
     * Decides if <code>atom</code> is a helper atom previously created by
     * {@link #createHelperAtom() createHelperAtom()}.
     *
     * @param atom  to be looked up
     * @return true if <code>atom</code> is a helper atom
     *
     * @see #createHelperAtom()
     */
    public static boolean isHelperAtom(MolAtom atom) {
        return atom.getQProp(HELPER) != null;
    }

    /**
     * Splits <code>bond</code> by inserting new atom <code>saved</code> in the middle of
     * <code>bond</code>.
     *
     * @param molecule  containing <code>bond</code>
     * @param bond      to be split
     * @param saved     new atom inserted in the middle of <code>bond</code>
     * @param mark      Markush structure which contains our molecule, can be null
     */
    public static void splitBond(Molecule molecule, MolBond bond,
            MolAtom saved, RgMolecule mark) {
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
        // The new atom is placed at the midpoint. The two halves get set sequences 1 and 2.
        saved.setXYZ((atom1.getX()+atom2.getX()) / 2,
            (atom1.getY()+atom2.getY()) / 2, (atom1.getZ()+atom2.getZ()) / 2);
        MolBond clonBond1 = cloneBond(bond, atom1, atom1, saved);
        clonBond1.setSetSeq(1);
        MolBond clonBond2 = cloneBond(bond, atom2, atom2, saved);
        clonBond2.setSetSeq(2);
        molecule.removeBond(bond);
        molecule.add(clonBond1);
        molecule.add(clonBond2);
        int[] imp = null;

        // Order data that pointed at the far neighbour is moved to the inserted atom, for the
        // R-group and every group it implies.
        if (atom1.getAtno() == MolAtom.RGROUP) {
            imp = getImpliedRgroupIDs(atom1.getRgroup(), mark);

            for (int i = 0; i < imp.length; ++i) {
                AttachmentUtil.moveOrderData(atom2, saved, imp[i]);
            }
        }

        if (atom2.getAtno() == MolAtom.RGROUP) {
            imp = getImpliedRgroupIDs(atom2.getRgroup(), mark);

            for (int i = 0; i < imp.length; ++i) {
                AttachmentUtil.moveOrderData(atom1, saved, imp[i]);
            }
        }
    }

    public static void unsplitBond(Molecule molecule, MolAtom splt, RgMolecule mark) {
        assert splt.getBondCount() == 2;

        MolAtom r1 = splt.getLigand(0);
        MolAtom r2 = splt.getLigand(1);
        int[] imp = null;

        if (r1.getAtno() == MolAtom.RGROUP) {
            imp = getImpliedRgroupIDs(r1.getRgroup(), mark);

            for (int i = 0; i < imp.length; ++i) {
                AttachmentUtil.moveOrderData(splt, r2, imp[i]);
            }
        }

        if (r2.getAtno() == MolAtom.RGROUP) {
            imp = getImpliedRgroupIDs(r2.getRgroup(), mark);

            for (int i = 0; i < imp.length; ++i) {
                AttachmentUtil.moveOrderData(splt, r1, imp[i]);
            }
        }

        // Both halves have the inserted atom as an end, so bond 0 serves as the template for the
        // rejoined bond.
        MolBond bond = splt.getBond(0);
        molecule.removeAtom(splt);
        MolBond newb = bond.cloneBond(r1, r2);
        newb.setSetSeq(0);
        molecule.add(newb);
    }

    /**
     * Without a Markush structure only the given ID is used. Otherwise the IDs of nested R-groups
     * are collected recursively, and duplicates may occur.
     */
    private static int[] getImpliedRgroupIDs(int rgID, RgMolecule mark) {
        if (mark == null) {
            return new int[] { rgID };
        } else {
            IntVector v = new IntVector();
            v.add(rgID);
            getImpliedRgroupIDs(v, rgID, mark);

            return v.toArray();
        }
    }

    /**
     * No visited set is kept, so R-group definitions that refer to themselves in a cycle would
     * recurse without end.
     */
    private static void getImpliedRgroupIDs(IntVector v, int rgID, RgMolecule mark) {
        int m = mark.findRgroupIndex(rgID);

        if (m == -1) {
            return;
        }

        for (int i = mark.getRgroupMemberCount(m) - 1; i >= 0; --i) {
            Molecule btom = mark.getRgroupMember(m, i);

            for (int j = btom.getAtomCount() - 1; j >= 0; --j) {
                MolAtom a = btom.getAtom(j);

                if (a.getAtno() == MolAtom.RGROUP) {
                    rgID = a.getRgroup();
                    v.add(rgID);
                    getImpliedRgroupIDs(v, rgID, mark);
                }
            }
        }
    }

    private static void storeData(Molecule molecule, MolAtom atom) {
        // Only ambiguous multi-bond R-atoms without order data remember their outer atoms, for
        // restoreData to compare against.
        if ((atom.getAtno() == MolAtom.RGROUP) && atom.getBondCount() > 1
                && !(AttachmentUtil.hasOrderData(atom))) {
            atom.setQProp(ExpansionUtil.RGROUP_OUTERS, getOuterAtoms(molecule, atom));
        }
        if (atom.isLinkNode()) {
            MolBond[] list = getBonds(atom);
            atom.setQProp(ExpansionUtil.LINKNODE_ALLBONDS, list);
            // Outer bonds are saved as objects because indexes shift when bonds are removed and
            // added.
            list = new MolBond[] { atom.getBond(atom.getLinkNodeOuterAtom(0)), atom.getBond(atom.getLinkNodeOuterAtom(1)) };
            atom.setQProp(ExpansionUtil.LINKNODE_OUTERBONDS, list);
            int[] mmax = new int[] { atom.getMinRepetitions(),
                    atom.getMaxRepetitions()};
            atom.setQProp(ExpansionUtil.LINKNODE_REPETITIONS, mmax);
        }
    }

    private static void updateData(MolAtom atom, MoleculeGraph parentMol,
                                   MolAtom newAtom, MoleculeGraph newMol,
                                   int[] indirectInd, ArrayList sc) {
        MolAtom[] oldOmLigands = (MolAtom[]) atom.getQProp(ExpansionUtil.RGROUP_OUTERS);
        if (oldOmLigands != null) {
            MolAtom[] newOmLigands = new MolAtom[oldOmLigands.length];
            for (int i = 0; i < oldOmLigands.length; i++) {
                int ind = oldOmLigands[i].getQPropAsInt(ORIGINDEX);
                // An outer atom that is not in the unit maps to null.
                newOmLigands[i] = (ind != -1)
                    ? newMol.getAtom(indirectInd[ind]) : null;
            }
            newAtom.setQProp(ExpansionUtil.RGROUP_OUTERS, newOmLigands);
        }
        MolBond[] oldOmBonds = (MolBond[]) atom.getQProp(ExpansionUtil.LINKNODE_OUTERBONDS);
        if (oldOmBonds != null) {
            MolBond[] allBonds = (MolBond[])atom.getQProp(LINKNODE_ALLBONDS);
            MolBond[] newOmBonds = transformBondData(oldOmBonds, parentMol, newMol, indirectInd);
            MolBond[] newAllBonds = transformBondData(allBonds, parentMol, newMol, indirectInd);
            newAtom.setQProp(ExpansionUtil.LINKNODE_OUTERBONDS, newOmBonds);
            newAtom.setQProp(ExpansionUtil.LINKNODE_ALLBONDS, newAllBonds);
        }
        newAtom.setQProp(ExpansionUtil.LINKNODE_REPETITIONS,
            atom.getQProp(ExpansionUtil.LINKNODE_REPETITIONS));
        sc.add(newAtom);
    }

    private static MolBond[] transformBondData(MolBond[] oldBonds, MoleculeGraph parentMol,
                                               MoleculeGraph newMol, int[] indirectInd) {
        MolBond[] newBonds = new MolBond[oldBonds.length];
        for (int i = 0; i < newBonds.length; i++) {
            int ind1 = parentMol.indexOf(oldBonds[i].getAtom1());
            if (ind1 != -1) {
                int ind2 = parentMol.indexOf(oldBonds[i].getAtom2());
                if (ind2 != -1) {
                    newBonds[i] = (newMol.getAtom(indirectInd[ind1]))
                        .getBondTo(newMol.getAtom(indirectInd[ind2]));
                }
            }
        }
        return newBonds;
    }

    private static void restoreData(Molecule molecule, MolAtom atom) {
        MolAtom[] oldLigands = (MolAtom[]) atom.getQProp(ExpansionUtil.RGROUP_OUTERS);
        if (oldLigands != null) {
            MolAtom[] newLigands = getOuterAtoms(molecule, atom);
            // If either outer atom moved to the other side, the stored order is reversed. Assumes
            // at least two outer atoms were recorded.
            if (oldLigands[0] == newLigands[1]
                    || oldLigands[1] == newLigands[0]) {
                reverseRgroupLigandOrder(atom);
            }
            atom.setQProp(ExpansionUtil.RGROUP_OUTERS, null);
        }
        MolBond[] oldBonds = (MolBond[]) atom.getQProp(ExpansionUtil.LINKNODE_OUTERBONDS);
        if (oldBonds != null) {
            MolBond[] allBonds = (MolBond[])atom.getQProp(LINKNODE_ALLBONDS);
            int thirdOuter = -1;
            // clear old outer atom data
            atom.setLinkNodeOuterAtom(0, -1);
            atom.setLinkNodeOuterAtom(1, -1);
            for (int i = atom.getBondCount() - 1; i >= 0; i--) {
                MolBond bond = atom.getBond(i);
                if (bond == oldBonds[0]) {
                    atom.setLinkNodeOuterAtom(0, i);
                } else if (bond == oldBonds[1]) {
                    atom.setLinkNodeOuterAtom(1, i);
                } else if (!containsBond(allBonds, bond)) {
                    thirdOuter = i;
                }
            }
            // a new bond takes the place of the lost outer bond
            if (thirdOuter != -1) {
                if (atom.getLinkNodeOuterAtom(0) == -1) {
                    atom.setLinkNodeOuterAtom(0, thirdOuter);
                } else if (atom.getLinkNodeOuterAtom(1) == -1) {
                    atom.setLinkNodeOuterAtom(1, thirdOuter);
                }
            }
            int[] mmax = (int[]) atom.getQProp(ExpansionUtil.LINKNODE_REPETITIONS);
            atom.setMinRepetitions(mmax[0]);
            atom.setMaxRepetitions(mmax[1]);
            atom.setQProp(ExpansionUtil.LINKNODE_OUTERBONDS, null);
            atom.setQProp(ExpansionUtil.LINKNODE_ALLBONDS, null);
            atom.setQProp(ExpansionUtil.LINKNODE_REPETITIONS, null);
        }
    }

    private static boolean containsBond(MolBond[] list, MolBond bond) {
        for (int i = 0; i < list.length; i++) {
            if (bond == list[i]) {
                return true;
            }
        }
        return false;
    }

    private static MolBond[] getBonds(MolAtom atom) {
        MolBond[] bondList = new MolBond[atom.getBondCount()];
        for (int i = 0; i < bondList.length; i++) {
            bondList[i] = atom.getBond(i);
        }
        return bondList;
    }

    /**
     * Removes unreferenced R-group definitions from <code>molecule</code>.
     *
     * @param molecule  to be fixed
     * @return clean molecule without undefined R-groups
     * @throws NullPointerException in case of <code>null</code> parameter
     */
    public static Molecule fixRgroupDefs(RgMolecule molecule) {
        if (molecule.getRgroupCount() == 0) {
            return molecule.getRoot();
        }
        IntVector rgDefs = new IntVector();
        // Collects the definitions referenced from the root, then adds those referenced from
        // inside members. Unreferenced definitions are dropped.
        for (int i = molecule.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = molecule.getAtom(i);
            if (atom.getAtno() == MolAtom.RGROUP) {
                int rgi = molecule.findRgroupIndex(atom.getRgroup());
                if (rgi != -1 && !rgDefs.contains(rgi)) {
                    rgDefs.addElement(rgi);
                }
            }
        }
        int size = rgDefs.size();
        for (int i = 0; i < size; i++) {
            addReferencedRgroupIndexes(rgDefs.elementAt(i), rgDefs, molecule);
        }

        RgMolecule newMol = (RgMolecule) molecule.newInstance();
        size = rgDefs.size();
        for (int i = 0; i < size; i++) {
            int rgIndex = rgDefs.elementAt(i);
            int rgID = molecule.getRgroupId(rgIndex);
            int memberCount = molecule.getRgroupMemberCount(rgIndex);
            for (int j = 0; j < memberCount; j++) {
                newMol.addRgroup(rgID, molecule.getRgroupMember(rgIndex, j));
            }
        }
        newMol.fuse(molecule.getRoot(), false);

        return newMol.getSimplifiedMolecule();
    }

    private static void addReferencedRgroupIndexes(int rgIndex, IntVector v, RgMolecule mark) {
        for (int m = mark.getRgroupMemberCount(rgIndex) - 1; m >= 0; --m) {
            Molecule btom = mark.getRgroupMember(rgIndex, m);

            for (int j = btom.getAtomCount() - 1; j >= 0; --j) {
                MolAtom a = btom.getAtom(j);

                if (a.getAtno() == MolAtom.RGROUP) {
                    int refIndex = mark.findRgroupIndex(a.getRgroup());
                    if (refIndex != -1 && !v.contains(refIndex)) {
                        v.addElement(refIndex);
                        addReferencedRgroupIndexes(refIndex, v, mark);
                    }
                }
            }
        }
    }

    /**
     * Returns all multicenter Sgroups of <code>molecule</code>.
     *
     * @param molecule to get multicenter Sgroups from
     * @return         multicenter Sgroups of <code>molecule</code>
     *
     * @see #getMulticenterSgroups(Molecule molecule, MolAtom atom)
     *   getMulticenterSgroups(Molecule molecule, MolAtom atom)
     */
    public static MulticenterSgroup[] getMulticenterSgroups(Molecule molecule) {
        return getMulticenterSgroups(molecule, null);
    }

    /**
     * <p>Returns all multicenter Sgroups of <code>molecule</code> containing
     * <code>atom</code> or having it as central atom.</p>
     *
     * @param molecule  to get multicenter Sgroups from
     * @param atom      to get multicenter Sgroups containing it, or null for all
     * @return          multicenter Sgroups of <code>molecule</code> which contain
     *                  <code>atom</code> or have it as their central atom
     */
    public static MulticenterSgroup[] getMulticenterSgroups(Molecule molecule, MolAtom atom) {
        ArrayList list = new ArrayList(molecule.getSgroupCount());
        for (int i = molecule.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup group = molecule.getSgroup(i);
            // Type 14 is the multicenter Sgroup type, and only groups of that type are cast.
            if (group.getType() == Sgroup.ST_MULTICENTER && (atom == null ||
                group.hasAtom(atom) || ((MulticenterSgroup) group).getCentralAtom() == atom)) {
                list.add(group);
            }
        }
        MulticenterSgroup[] result = new MulticenterSgroup[list.size()];
        list.toArray(result);

        return result;
    }

    /**
     * <p>Checks whether <code>molecule</code> contains Markush structural features or not.</p>
     *
     * <p>Checked features are:
        <ul>
        <li>R-groups.</li>
        <li>Atoms with atomic number 128.</li>
        <li>Link nodes.</li>
        <li>Bonds with ambiguous bond types.</li>
        <li>Atoms with atomic number 137 connected by bonds of type other than 9.</li>
        <li>Homology groups.</li>
        <li>Repeating units.</li>
        </ul>
    </p>
     *
     * @param molecule to be checked
     * @return true if <code>molecule</code> contains a Markush structural feature
     */
    public static boolean isMarkushMolecule(Molecule molecule) {
        if (molecule instanceof RgMolecule && ((RgMolecule) molecule).getRgroupCount() > 0) {
            return true;
        }
        int atomcount = molecule.getAtomCount();
        MolAtom atom;
        for (int i = 0; i < atomcount; i++) {
            atom = molecule.getAtom(i);
            if (atom.getAtno() == MolAtom.LIST || atom.isLinkNode()) {
                return true;
            }
        }
        int bondCount = molecule.getBondCount();
        int bondType;
        for (int i = 0; i < bondCount; i++) {
            MolBond bond = molecule.getBond(i);
            bondType = bond.getType();
            // A length other than 1 marks an ambiguous bond type.
            if (ExpansionUtil.BOND_TYPES[bondType].length != 1) {
                return true;
            }
            if ((bondType != MolBond.COORDINATION) && (bond.getAtom1().getAtno() == MolAtom.MULTICENTER ||
                    bond.getAtom2().getAtno() == MolAtom.MULTICENTER)) {
                return true;
            }
        }
        if (HomologyConstants.containsHomology(molecule)) {
            return true;
        }
        if (RepeatingUnitEnumerator.findRepeatingUnit(molecule) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Clears the order data on the atoms of <code>molecule</code> for those R-group IDs
     * which occur in <code>markush</code> but no longer occur in <code>molecule</code>.
     *
     * @param molecule  to be processed
     * @param markush   Markush structure containing R-group definitions
     */
    public static void clearUnusedOrders(Molecule molecule, RgMolecule markush) {
        IntVector vect = new IntVector();
        MoleculeGraph mg = markush.getGraphUnion();
        MoleculeGraph mg2 = molecule.getGraphUnion();
        int i = mg.getAtomCount() - 1;
        while (i >= 0) {
            // IDs present in the Markush structure but absent from the molecule have their order
            // data cleared from every atom.
            int q = mg.getAtom(i).getRgroup();
            if ((q != 0) && !vect.contains(q)) {
                vect.add(q);
            }
            --i;
        }
        i = mg2.getAtomCount() - 1;
        while (i >= 0) {
            int q = mg2.getAtom(i).getRgroup();
            if (q != 0) {
                vect.removeElement(q);
            }
            --i;
        }
        int size = vect.size();
        int j;
        MolAtom a;
        i = mg2.getAtomCount() - 1;
        while (i >= 0) {
            a = mg2.getAtom(i);
            for (j = 0; j < size; ++j) {
                AttachmentUtil.clearOrder(a, vect.get(j));
            }
            --i;
        }
    }
}
