/*
 * Splits a matched target molecule into R-ligand fragments, one per undefined R-atom of the query,
 * plus a scaffold. The caller sets the query, target, optional excluded query atoms, attachment
 * type and align flag, then calls convertToLigands with groupHit, which lists the matched target
 * atom indices for each query atom. The target copy is tagged with FRAGID query properties by
 * setFragIds. processAttachments then cuts the bonds between each R-atom neighbour's match and the
 * tagged atoms, marking both ends through setAttachment. Finally the copy is split into fragments,
 * which are routed into queryToRLigand or the scaffold. Results live in fields that each call
 * overwrites and that the getters read.
 */
package beldetia.sss.search.ratom;

import beldetia.marvin.util.AttachmentUtil;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;

public class LigandHandler {
    private static final String FRAGID = "FRAGID";
    private static final String ATTACH_QUERY_INDEX = "ATTACH_QUERY_INDEX";
    private static final String ATTACHMENT_MARKER = "ATTACHMENT_MARKER";
    private Molecule target = null;
    private Molecule query = null;
    private int[] excludedQueryAtoms = null;
    /**
     * Selects how setAttachment marks the ligand side of a cut bond; 4, the default, adds a new
     * ANY atom, and arrangeLigandAttachments acts only for 4.
     */
    private int attachmentType = 4;
    private boolean align = false;
    private Molecule[] queryToRLigand = null;
    private Molecule scaffold = null;
    private static final int ACTION_BREAK_BONDS = 0;
    private static final int ACTION_REORDER_GROUPS = 1;

    public void setQuery(Molecule query) {
        this.query = query;
        // The query is cleaned only when align is already set, so setAlign must be called before
        // setQuery for the query to be made 2D.
        if (align && query.getDim() != 2) {
            query.clean(2, null);
        }
    }

    public Molecule getQuery() {
        return query;
    }

    public void setTarget(Molecule target) {
        this.target = target;
    }

    public Molecule getTarget() {
        return target;
    }

    public void setExcludedQueryAtoms(int[] excludedQueryAtoms) {
        this.excludedQueryAtoms = excludedQueryAtoms;
    }

    public void setAttachmentType(int attachmentType) {
        this.attachmentType = attachmentType;
    }

    public int getAttachmentType() {
        return attachmentType;
    }

    public void setAlign(boolean align) {
        this.align = align;
    }

    public Molecule[] getQueryToRLigand() {
        return queryToRLigand;
    }

    public Molecule getScaffold() {
        return scaffold;
    }

    /**
     * Splits the target into R-ligands and scaffold.
     *
     * @param groupHit     RAtom matches
     * @param fullSearch   fail if a fragment is neither an R-ligand nor attached to the scaffold
     * @return             false if fullSearch is set and such a fragment is found, true otherwise
     */
    public boolean convertToLigands(int[][] groupHit, boolean fullSearch) {
        // Results of an earlier call are dropped before any work, so a false return leaves only
        // partly filled results.
        queryToRLigand = null;
        scaffold = null;

        if (align) {
            // Aligns the target itself, not the copy, so the clone and its fragments inherit the
            // new coordinates.
            alignTarget(groupHit);
        }

        // Work on a copy of the target
        Molecule mol = target.cloneMolecule();
        // Indexed by query atom index, and groupHit must not be longer than the query's atom list;
        // entries for ordinary query atoms stay null.
        queryToRLigand = new Molecule[groupHit.length];
        scaffold = mol.newInstance();

        // Copy R-ligands from undefined R-atom attachments
        RgMolecule rgmol = query instanceof RgMolecule ? (RgMolecule)query : null;

        for (int i = 0; i < queryToRLigand.length; i++) {
            MolAtom queryAtom = query.getAtom(i);
            if (!SearchUtil.isUndefinedRAtom(queryAtom, rgmol)) {
                continue;
            }

            // An undefined R-atom matched to nothing gets an empty molecule as its ligand.
            if (groupHit[i].length == 0) { // empty group
                queryToRLigand[i] = new Molecule();
            } else {
                // A group holding one negative value x names heavy atom -x, and Integer.MIN_VALUE
                // names atom 0; with 10 target atoms, {-9} gives 9 while {-10} gives -1. The
                // ligand built is a lone hydrogen attached to that atom.
                int heavyAtomIndex = getHeavyAtomIndex(groupHit[i]);
                if (heavyAtomIndex != -1) {
                    assert queryAtom.getBondCount() == 1;
                    Molecule rligand = new Molecule();
                    MolAtom targetAtom = mol.getAtom(heavyAtomIndex);
                    MolAtom queryLigandAtom = queryAtom.getLigand(0);
                    MolAtom hydrogenAtom = new MolAtom(1);
                    rligand.add(hydrogenAtom);
                    // Passing the target atom marks it in the working copy, so the scaffold
                    // fragment containing it later passes hasAttachment; bond is null, so type 4
                    // creates a fresh bond.
                    setAttachment(rligand, targetAtom, hydrogenAtom, null, queryAtom, query.indexOf(queryLigandAtom));
                    if (align) {
                        rligand.clean(2, null);
                    }
                    queryToRLigand[i] = rligand;
                }
            }
        }

        // This needed to convert the target molecule to fragments
        setFragIds(mol, groupHit);
        breakBonds(mol, groupHit);
        // Convert target molecule to fragments
        Molecule[] frags = mol.convertToFrags();

        // Assign R-ligands to undefined R-atom matches
        for (Molecule frag : frags) {
            // Only the first atom's FRAGID is read; an atom listed in several groups hands the
            // same fragment to each of those R-atoms, and the ids are cleared so they do not stay
            // on the result.
            int[] fragIds = getFragIds(frag.getAtom(0));
            if (fragIds != null) {
                clearFragIds(frag);
                for (int fragId : fragIds) {
                    queryToRLigand[fragId] = frag;
                }
            } else if (hasAttachment(frag)) {
                // Unassigned pieces carrying an attachment marker are merged into the single
                // scaffold molecule.
                scaffold.fuse(frag, false);
            } else if (fullSearch) {
                // Other pieces are dropped, unless fullSearch makes them fail the whole split.
                return false;
            }
        }

        if (align) {
            arrangeLigandAttachments(frags);
        }
        return true;
    }

    /**
     * Sets the frag ID's on the target molecule. Each atom gets a vector of associated frag IDs as a qprop.
     */
    private void setFragIds(Molecule mol, int[][] groupHit) {
        RgMolecule rgmol = query instanceof RgMolecule ? (RgMolecule)query : null;

        // Only groups of undefined R-atoms are tagged, and the negative heavy-atom codes are
        // skipped.
        for (int i = 0; i < groupHit.length; i++) {
            if (SearchUtil.isUndefinedRAtom(query.getAtom(i), rgmol)) {
                for (int k : groupHit[i]) {
                    if (k >= 0) { // ignore empty and negative indexes
                        setFragId(mol.getAtom(k), i);
                    }
                }
            }
        }
    }

    /**
     * Ids accumulate, so an atom in the groups of two R-atoms carries both.
     */
    private void setFragId(MolAtom atom, int fragId) {
        IntVector fragIds = (IntVector)atom.getQProp(FRAGID);
        if (fragIds == null) {
            fragIds = new IntVector();
            atom.setQProp(FRAGID, fragIds);
        }
        fragIds.add(fragId);
    }

    private int getHeavyAtomIndex(int[] group) {
        if (group.length != 1) {
            return -1;
        }
        int x = group[0];
        if (x == Integer.MIN_VALUE) {
            return 0;
        } else if (x < 0 && x > -target.getAtomCount()) {
            return -x;
        } else {
            return -1;
        }
    }

    private void breakBonds(Molecule mol, int[][] groupHit) {
        processAttachments(mol, groupHit, 0);
    }

    void reorderGroups(Molecule mol, int[][] groupHit) {
        processAttachments(mol, groupHit, 1);
    }

    /**
     * Action 0 cuts bonds and action 1 reorders groups. For each non-excluded undefined R-atom,
     * every query neighbour must map to exactly one target atom; a negative mapping is skipped.
     */
    private void processAttachments(Molecule mol, int[][] groupHit, int action) {
        // Process bonds originating from the undefined R-atoms in the query.
        RgMolecule rgmol = query instanceof RgMolecule ? (RgMolecule)query : null;
        for (int i = query.getAtomCount() - 1; i >= 0; i--) {
            MolAtom queryAtom = query.getAtom(i);
            if (!SearchUtil.isUndefinedRAtom(queryAtom, rgmol)) {
                continue;
            }
            if (isExcludedQueryAtomIndex(i)) {
                continue;
            }

            ligandLoop:
            for (int j = queryAtom.getBondCount() - 1; j >= 0; j--) {
                MolAtom queryLigand = queryAtom.getLigand(j);
                int queryIndex = query.indexOf(queryLigand);
                assert groupHit[queryIndex].length == 1;
                int targetIndex = groupHit[queryIndex][0];
                if (targetIndex < 0) {
                    continue;
                }
                MolAtom targetLigand = mol.getAtom(targetIndex);
                switch (action) {
                case ACTION_BREAK_BONDS:
                    breakBonds(mol, targetLigand, i, queryAtom, queryIndex);
                    break;
                case ACTION_REORDER_GROUPS:
                    if (reorderGroup(groupHit[i], mol, targetLigand)) {
                        // Stops at the first neighbour whose group was reordered.
                        break ligandLoop;
                    }
                }
            }
        }
    }

    /**
     * @param mol    targetMolecule
     * @param atom   targetLigand
     * @return       true if found
     */
    private boolean reorderGroup(int[] group, Molecule mol, MolAtom atom) {
        // Looks for a neighbour of atom inside group; binarySearch needs the group sorted
        // ascending. A hit past position 0 is moved to the front, shifting the earlier entries
        // right: {3,7,9} with neighbour 9 becomes {9,3,7}. A hit already at 0 counts as not found.
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            MolAtom ligand = atom.getLigand(i);
            int ligandIndex = mol.indexOf(ligand);
            int groupIndex = Arrays.binarySearch(group, ligandIndex);
            if (groupIndex > 0) {
                for (int j = groupIndex; j >= 1; j--) {
                    group[j] = group[j - 1];
                }
                group[0] = ligandIndex;
                return true;
            }
        }
        return false;
    }

    /**
     *  @param mol              target molecule
     *  @param atom             target ligand
     *  @param fragId           query atom index
     */
    private void breakBonds(Molecule mol, MolAtom atom, int fragId, MolAtom ratom, int attachQueryIndex) {
        // Walks bonds backwards because removeBond shrinks the atom's bond list; every bond
        // reaching an atom of this R-atom's group is cut. setAttachment runs before removal so
        // type 4 can clone the bond.
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            MolBond bond = atom.getBond(i);
            MolAtom ligand = bond.getOtherAtom(atom);
            if (containedInFrag(ligand, fragId)) {
                setAttachment(mol, atom, ligand, bond, ratom, attachQueryIndex);
                mol.removeBond(bond);
            }
        }
    }

    /**
     * @param mol               target molecule
     * @param atom              target ligand
     * @param ligand            attachment atom
     * @param ratom             query R-ligand atom
     * @param attachQueryIndex  queryR-ligand atom index, attachment bond end
     */
    private void setAttachment(Molecule mol, MolAtom atom, MolAtom ligand, MolBond bond, MolAtom ratom, int attachQueryIndex) {
        // The scaffold-side atom is always marked with the query index of the R-atom's neighbour.
        setAttachmentAtom(atom, attachQueryIndex);
        int rid = ratom.getRgroup();
        query.getAtom(attachQueryIndex);
        switch (attachmentType) {
        // Types 1, 2, 3 and 5 mark the ligand-side atom in place and record the R-group number as
        // attach flags, atom map, label or "R"-prefixed label; an unknown type marks only the
        // scaffold side.
        case 1:
            setAttachmentAtom(ligand, attachQueryIndex);
            setAttach(ligand, ratom, attachQueryIndex);
            break;
        case 2:
            setAttachmentAtom(ligand, attachQueryIndex);
            ligand.setAtomMap(rid);
            break;
        case 3:
            setAttachmentAtom(ligand, attachQueryIndex);
            ligand.setExtraLabel("" + rid);
            break;
        case 4:
            {
                // Type 4 leaves the ligand atom unmarked and bonds it to a new ANY atom placed at
                // the scaffold atom's coordinates, which becomes the ligand's attachment atom.
                MolAtom anyAtom = new MolAtom(MolAtom.ANY, atom.getX(), atom.getY(), atom.getZ());
                setAttachmentAtom(anyAtom, attachQueryIndex);
                // Copying FRAGID lets the ligand's fragment be identified even if this new atom is
                // its first atom.
                anyAtom.setQProp(FRAGID, ligand.getQProp(FRAGID));
                anyAtom.setExtraLabel(rid > 0 ? "" + rid : "");
                // A cloned bond keeps the cut bond's properties; without one, a plain bond is
                // created.
                MolBond attachmentBond = bond != null ? bond.cloneBond(ligand, anyAtom) : new MolBond(ligand, anyAtom);
                mol.add(anyAtom);
                mol.add(attachmentBond);
            }
            break;
        case 5:
            setAttachmentAtom(ligand, attachQueryIndex);
            ligand.setExtraLabel("R" + (rid > 0 ? "" + rid : ""));
            break;
        }
    }

    /**
     * @param atom               target ligand atom
     * @param ratom        query R-ligand atom
     * @param attachQueryIndex   query R-ligand atom index
     */
    private void setAttach(MolAtom atom, MolAtom ratom, int attachQueryIndex) {
        int count = ratom.getBondCount();
        switch (count) {
        // A one-bond R-atom always gives attach value 1.
        case 1:
            atom.setAttach(1);
            break;
        case 2:
            {
                // For a two-bond R-atom the value is this neighbour's position, 1 or 2; an atom
                // already holding the other value gets 3, e.g. 1 then 2 gives 3.
                int newAttach = getAttach(ratom, attachQueryIndex);
                assert newAttach != 0;
                int oldAttach = atom.getAttach();
                if (oldAttach == 0) {
                    atom.setAttach(newAttach);
                } else if (oldAttach != newAttach) {
                    atom.setAttach(3);
                }
            }
            break;
        default:
            {
                int attach = getAttach(ratom, attachQueryIndex);
                assert attach != 0;
                // Three or more bonds are handed to AttachmentUtil with the 1-based position.
                AttachmentUtil.setAttach(atom, attach);
            }
        }
    }

    /**
     * @param atom  attachment atom
     * @return      attachment query atom index
     */
    static int getAttachQueryIndex(MolAtom atom) {
        // Reads the index stored by setAttachmentAtom.
        return atom.getQPropAsInt(ATTACH_QUERY_INDEX);
    }

    private void alignTarget(int[][] groupHit) {
        // collect mapped atoms for alignment
        IntVector fixed = new IntVector();
        ArrayList<MolAtom> qatoms = new ArrayList<MolAtom>();
        IntVector bridge = new IntVector();
        boolean bridging = false;
        // Single non-negative matches become fixed atoms paired with their query atoms; two
        // multi-atom groups starting on the same target atom count as bridging.
        for (int i = 0; i < groupHit.length; i++) {
            if (groupHit[i].length == 1 && groupHit[i][0] >= 0) {
                MolAtom qatom = query.getAtom(i);
                fixed.add(groupHit[i][0]);
                qatoms.add(qatom);
            } else if (!bridging && groupHit[i].length > 1) {
                if (bridge.contains(groupHit[i][0])) {
                    bridging = true;
                } else {
                    bridge.add(groupHit[i][0]);
                }
            }
        }
        // Align to the query only if no bridging occurred and the fixed atoms are connected,
        // otherwise clean the whole target
        int[] fixedInds = fixed.toArray();
        // Fixed atoms take the query's coordinates and only the rest is cleaned; otherwise the
        // whole target is cleaned to 2D unless already 2D.
        if (!bridging && isConnected(target, fixedInds)) {
            for (int i = 0; i < fixedInds.length; i++) {
                MolAtom qatom = qatoms.get(i);
                target.getAtom(fixedInds[i]).setXYZ(qatom.getX(), qatom.getY(), qatom.getZ());
            }
            target.partialClean(2, fixedInds, null);
        } else if (target.getDim() != 2) {
            target.clean(2, null);
        }
    }

    private static boolean isConnected(Molecule mol, int[] inds) {
        int[] compIds = mol.findComponentIds(inds);
        // Comparing neighbours pairwise shows all component ids are equal; zero or one atom counts
        // as connected.
        for (int i = compIds.length - 1; i >= 1; --i) {
            if (compIds[i] != compIds[i - 1]) {
                return false;
            }
        }
        return true;
    }

    private void arrangeLigandAttachments(Molecule[] frags) {
        if (attachmentType != 4) {
            return;
        }

        int dim = target.getDim();
        // A target without coordinates leaves fragments untouched.
        if (dim == 0) {
            return;
        }

        // In 3D every fragment is recleaned; otherwise only fragments without coordinates or
        // hydrogen ligands are cleaned to the target's dimension.
        for (Molecule mol : frags) {
            if (mol == null) {
            } else if (dim == 3) {
                mol.clean(3, null);
            } else if (mol.getDim() == 0) {
                mol.clean(dim, null);
            } else if (isHLigand(mol)) {
                mol.clean(dim, null);
            }
        }
    }
    /**
     * Is mol a hydrogen ligand ?
     *
     */
    private static boolean isHLigand(Molecule mol) {
        // At most two atoms, each hydrogen or an attachment atom, such as a hydrogen plus its type
        // 4 ANY atom.
        int count = mol.getAtomCount();
        if (count > 2) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            if (!(QueryModifier.isH(atom) || isAttachmentAtom(atom))) {
                return false;
            }
        }
        return true;
    }

    private int[] getFragIds(MolAtom atom) {
        IntVector fragIds = (IntVector)atom.getQProp(FRAGID);
        return fragIds != null ? fragIds.toArray() : null;
    }

    private boolean containedInFrag(MolAtom atom, int fragId) {
        IntVector fragIds = (IntVector)atom.getQProp(FRAGID);
        return fragIds != null ? fragIds.contains(fragId) : false;
    }

    private static void clearFragIds(Molecule mol) {
        clearQProp(FRAGID, mol);
    }

    public static void clearAttachQueryIndexes(Molecule mol) {
        clearQProp(ATTACH_QUERY_INDEX, mol);
    }

    static void getAttachmentAtoms(ArrayList<MolAtom> attachmentAtoms, Molecule mol) {
        attachmentAtoms.clear();
        // The list is refilled in descending atom index order.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            if (isAttachmentAtom(atom)) {
                attachmentAtoms.add(atom);
            }
        }
    }

    private static void setAttachmentAtom(MolAtom attachAtom, int attachQueryIndex) {
        // Only the marker's presence is tested; its value is never read.
        attachAtom.setQProp(ATTACHMENT_MARKER, "true");
        attachAtom.setQProp(ATTACH_QUERY_INDEX, attachQueryIndex);
    }

    public static boolean isAttachmentAtom(MolAtom atom) {
        // Requires an ANY atom, so only type 4 attachment atoms qualify, while
        // hasAttachment(Molecule) checks the marker alone.
        return atom.getAtno() == MolAtom.ANY && hasAttachment(atom);
    }

    private static boolean hasAttachment(MolAtom atom) {
        return atom.getQProp(ATTACHMENT_MARKER) != null;
    }

    private static boolean hasAttachment(Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            if (hasAttachment(mol.getAtom(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param ratom              query R-ligand atom
     * @param attachQueryIndex   query R-ligand atom index
     * @return                   1-based position among the R-ligands, or 0 if not found
     */
    private int getAttach(MolAtom ratom, int attachQueryIndex) {
        MolAtom[] rligands = AttachmentUtil.getRLigands(ratom);
        for (int i = 0; i < rligands.length; i++) {
            // The position is 1-based, matching attach values 1 and 2.
            if (query.indexOf(rligands[i]) == attachQueryIndex) {
                return i + 1;
            }
        }
        return 0;
    }

    boolean isExcludedQueryAtomIndex(int i) {
        // With no excluded atoms set, no index is excluded.
        return contains(excludedQueryAtoms, i);
    }

    private static void clearQProp(String prop, Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            mol.getAtom(i).setQProp(prop, null);
        }
    }

    private static boolean contains(int[] indexes, int index) {
        if (indexes == null) {
            return false;
        }
        for (int x : indexes) {
            if (x == index) {
                return true;
            }
        }
        return false;
    }

}
