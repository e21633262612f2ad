package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * One R-group decomposition of a target: the query (scaffold with R atoms),
 * the target, the group hit, the ligand of each query R atom and the
 * scaffold part of the target.
 * <p>
 * Ligand ids ({@link #getLigandIds()}) are given per target atom: the index
 * of the query R atom whose ligand holds the atom, -1 for scaffold atoms and
 * -2 for atoms not in the hit.
 * <p>
 * Colouring puts atoms into atom sets (set sequence numbers): the scaffold
 * into set 0 and the ligand of R-group n into set n; with a colour tag the
 * sets are also written to the molecule property of that name as
 * "set:atom,atom,...;" items (atom numbers from 1).
 */
public class Decomposition {
    private final Molecule query;
    private final Molecule target;
    private final int[][] groupHit;
    private final Molecule[] ligands;
    private final Molecule scaffold;
    private final int attachmentType;

    /**
     * @param query the query
     * @param target the target
     * @param groupHit the group hit (target atoms of each query atom)
     * @param ligands the ligand of each query R atom, null for other atoms
     * @param scaffold the scaffold part of the target
     * @param attachmentType how attachment points of the ligands are marked
     */
    public Decomposition(Molecule query, Molecule target, int[][] groupHit, Molecule[] ligands,
                         Molecule scaffold, int attachmentType) {
        this.query = query;
        this.target = target;
        this.groupHit = groupHit;
        this.ligands = ligands;
        this.scaffold = scaffold;
        this.attachmentType = attachmentType;
    }

    public Molecule getQuery() {
        return query;
    }

    public Molecule getTarget() {
        return target;
    }

    public Molecule getScaffold() {
        return scaffold;
    }

    /** @return the ligand of each query atom, null where there is none */
    public Molecule[] getLigands() {
        return ligands;
    }

    public int[][] getGroupHit() {
        return groupHit;
    }

    public int getAttachmentType() {
        return attachmentType;
    }

    /** @return the ligand id of each target atom (see the class comment) */
    public int[] getLigandIds() {
        int[] ids = new int[target.getAtomCount()];
        // Target atoms that no query atom hits keep -2.
        java.util.Arrays.fill(ids, -2);
        RgMolecule rg = query instanceof RgMolecule ? (RgMolecule) query : null;
        // Bounded by both lengths, so a group hit longer than the query is cut short.
        for (int i = 0; i < groupHit.length && i < query.getAtomCount(); i++) {
            boolean r = SearchUtil.isUndefinedRAtom(query.getAtom(i), rg);
            for (int t : groupHit[i]) {
                // Negative or out-of-range target indexes are skipped.
                if (t >= 0 && t < ids.length) {
                    // If two query atoms hit the same target atom, the later query atom wins.
                    ids[t] = r ? i : -1;
                }
            }
        }
        return ids;
    }

    /** Colours the target, the scaffold and the ligands. */
    public void color() {
        color((String) null);
    }

    /**
     * Colours the target, the scaffold and the ligands.
     * @param colorTag property name for the atom sets, or null
     */
    public void color(String colorTag) {
        int[] ids = getLigandIds();
        int[] sets = new int[ids.length];
        for (int t = 0; t < ids.length; t++) {
            // A ligand whose R-group number is negative falls into set 0, together with the
            // scaffold.
            sets[t] = ids[t] >= 0 ? Math.max(query.getAtom(ids[t]).getRgroup(), 0) : 0;
        }
        applySets(target, sets, colorTag);
        if (scaffold != null) {
            // All scaffold atoms go into set 0.
            applySets(scaffold, new int[scaffold.getAtomCount()], colorTag);
        }
        if (ligands != null) {
            for (int i = 0; i < ligands.length; i++) {
                // Ligand entries beyond the query's atom count are left uncoloured.
                if (ligands[i] != null && i < query.getAtomCount()) {
                    int[] s = new int[ligands[i].getAtomCount()];
                    java.util.Arrays.fill(s, Math.max(query.getAtom(i).getRgroup(), 0));
                    applySets(ligands[i], s, colorTag);
                }
            }
        }
    }

    /**
     * Colours a query: R atoms by their R-group number, other atoms set 0.
     * @param mol the molecule
     */
    public static void color(Molecule mol) {
        color(mol, null);
    }

    /**
     * Colours a query: R atoms by their R-group number, other atoms set 0.
     * @param mol the molecule
     * @param colorTag property name for the atom sets, or null
     */
    public static void color(Molecule mol, String colorTag) {
        int[] sets = new int[mol.getAtomCount()];
        for (int i = 0; i < sets.length; i++) {
            MolAtom a = mol.getAtom(i);
            sets[i] = a.getAtno() == MolAtom.RGROUP ? Math.max(a.getRgroup(), 0) : 0;
        }
        applySets(mol, sets, colorTag);
    }

    private static void applySets(Molecule mol, int[] sets, String colorTag) {
        // A TreeMap lists the sets in ascending order. For example, sets {0,1,0,2} give
        // "0:1,3;1:2;2:4;".
        java.util.TreeMap<Integer, StringBuilder> bySet = new java.util.TreeMap<Integer, StringBuilder>();
        // Only the first min(sets.length, atom count) atoms are coloured.
        for (int i = 0; i < sets.length && i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setSetSeq(sets[i]);
            StringBuilder sb = bySet.get(sets[i]);
            if (sb == null) {
                sb = new StringBuilder();
                bySet.put(sets[i], sb);
            } else {
                sb.append(',');
            }
            sb.append(i + 1);
        }
        // Without a tag only the set sequence numbers of the atoms change.
        if (colorTag != null) {
            StringBuilder v = new StringBuilder();
            for (java.util.Map.Entry<Integer, StringBuilder> e : bySet.entrySet()) {
                v.append(e.getKey()).append(':').append(e.getValue()).append(';');
            }
            mol.setProperty(colorTag, v.toString());
        }
    }
}
