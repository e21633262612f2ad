package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

/**
 * A single ring named as a cycloalkane (cyclohexane, cyclopentene), with replacement prefixes
 * for its heteroatoms (oxacyclohexane).
 */
class Monocycle extends SimplePart {
    /** The local atom indices in ring order. */
    int[] order;

    Monocycle(Molecule mol, int[] atomIndexMap) {
        super(mol, atomIndexMap);
    }

    /** The atoms of the ring molecule in the order they follow each other around the ring. */
    static int[] ringOrder(Molecule mol) {
        // The walk starts at local atom 0 and always steps to the first unvisited ligand, so the
        // result depends on atom and bond order, not only on the ring.
        int n = mol.getAtomCount();
        int[] o = new int[n];
        if (n == 0) {
            return o;
        }
        boolean[] done = new boolean[n];
        o[0] = 0;
        done[0] = true;
        for (int k = 1; k < n; k++) {
            MolAtom a = mol.getAtom(o[k - 1]);
            int next = -1;
            for (int j = 0; j < a.getBondCount() && next < 0; j++) {
                int l = mol.indexOf(a.getLigand(j));
                // Ligands outside this molecule give a negative index and are skipped, so
                // exocyclic neighbours never enter the order.
                if (l >= 0 && !done[l]) {
                    next = l;
                }
            }
            // Reached when an atom has no unvisited neighbour before all n atoms are placed, as on
            // a branch.
            if (next < 0) {
                throw new IUPACNamer.UnsupportedError("Not a simple ring");
            }
            o[k] = next;
            done[next] = true;
        }
        return o;
    }

    /** The 2n numberings of a ring: from each atom, in both directions. */
    static int[][][] ringNumberings(int[] order) {
        int n = order.length;
        int[][][] r = new int[2 * n][][];
        for (int s = 0; s < n; s++) {
            for (int d = 0; d < 2; d++) {
                int[] num = new int[n];
                for (int k = 0; k < n; k++) {
                    // Example for n = 6, s = 2, d = 1: positions 2, 1, 0, 5, 4, 3 get locants 1 to
                    // 6. The entry lands at index 2s + d.
                    int pos = d == 0 ? (s + k) % n : (s - k + n) % n;
                    num[order[pos]] = k + 1;
                }
                // Slot 0 stays null; the locants, indexed by local atom, are in slot 1.
                r[2 * s + d] = new int[][] {null, num};
            }
        }
        return r;
    }

    @Override
    int[][][] recognize() {
        // The order is computed once and shared with addMissingNumbering, so both produce the same
        // 2n numberings.
        if (order == null) {
            order = ringOrder(originalMolecule);
        }
        return ringNumberings(order);
    }

    /** Numberings the part left open (a retained ring such as benzene) become the ring numberings. */
    @Override
    int[][][] addMissingNumbering(int[][][] match, IntVector exoRing, boolean trivial) {
        java.util.ArrayList<int[][]> l = new java.util.ArrayList<int[][]>();
        for (int i = 0; i < match.length; i++) {
            // Null matches are dropped, and each open match expands into all 2n ring numberings,
            // so the result can be longer than match.
            if (match[i] == null) {
                continue;
            }
            if (match[i][1] != null) {
                l.add(match[i]);
            } else {
                if (order == null) {
                    order = ringOrder(originalMolecule);
                }
                int[][][] all = ringNumberings(order);
                for (int k = 0; k < all.length; k++) {
                    l.add(all[k]);
                }
            }
        }
        return Util.intArrayArrayArray(l);
    }

    /**
     * Rings of 3 to 8 atoms with O, S or N that are saturated or mancude are named by the
     * Hantzsch-Widman system (oxane, 1,3-diazine) instead of replacement names.
     */
    boolean hantzschWidman() {
        Molecule m = originalMolecule;
        int size = m.getAtomCount();
        // Only rings of 3 to 8 atoms with at least one heteroatom qualify.
        if (size < 3 || size > 8 || !HeteroAnalyser.hasHeteroAtoms(m)) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            int z = m.getAtom(i).getAtno();
            // Any element other than C, N, O or S (by atomic number) rules the name out.
            if (z != 6 && z != 7 && z != 8 && z != 16) {
                return false;
            }
        }
        return SaturationAnalyser.saturation(m) == 1 || mancude(m);
    }

    /**
     * The ring has the most non-cumulative double bonds it can have: all its bonds aromatic,
     * or size / 2 double bonds with at most one atom outside them, a heteroatom (furan, 1H-pyrrole).
     */
    static boolean mancude(Molecule m) {
        int arom = 0, dbl = 0;
        for (int i = 0; i < m.getBondCount(); i++) {
            int t = m.getBond(i).getType();
            // Bond type 4 counts as aromatic, 2 as double and 1 as single; any other type, such as
            // triple, rejects the ring.
            if (t == 4) {
                arom++;
            } else if (t == 2) {
                dbl++;
            } else if (t != 1) {
                return false;
            }
        }
        if (arom == m.getBondCount()) {
            return true;
        }
        // Mixed aromatic and localised bonds are rejected. The double bonds must number atomCount
        // / 2 after integer division: 2 for a 5-ring, 3 for a 6-ring.
        if (arom > 0 || dbl != m.getAtomCount() / 2) {
            return false;
        }
        int outside = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            boolean d = false;
            for (int k = 0; k < a.getBondCount(); k++) {
                d |= a.getBond(k).getType() == 2;
            }
            // A carbon with no double bond fails at once. Only a heteroatom increments outside,
            // and the second such atom fails.
            if (!d && (a.getAtno() == 6 || ++outside > 1)) {
                return false;
            }
        }
        return true;
    }

    @Override
    boolean hasRetainedName() {
        // the Hantzsch-Widman name covers the mancude bonds and the heteroatoms
        return hantzschWidman() && SaturationAnalyser.saturation(originalMolecule) == 0;
    }

    @Override
    boolean ignoreHeteroAtoms() {
        return hantzschWidman();
    }

    @Override
    String nameDescriptor(int[] atoms, int[] nums, boolean replaceIne, boolean zero) {
        if (hantzschWidman()) {
            return getName(originalMolecule, nums, true, replaceIne,
                    SaturationAnalyser.saturation(originalMolecule) == 0, originalMolecule.getAtomCount());
        }
        return "cyclo" + Chem.alkaneStem(originalMolecule.getAtomCount()) + "ane";
    }

    @Override
    boolean cyclic() {
        return true;
    }

    /** A homogeneous ring with one modification needs no locant (cyclohexanol, but oxan-4-ol). */
    @Override
    boolean needsLocants() {
        // More than one locant, or any heteroatom, forces locants.
        return modifiers.getNumberOfLocants() > 1 || HeteroAnalyser.hasHeteroAtoms(originalMolecule);
    }

    /**
     * The Hantzsch-Widman name of a mancude heteromonocycle (furan, 1,3-oxazole, thiazole),
     * as used in fused names.
     *
     * @param numbering locant of each atom of mol (atoms of other rings may be numbered too)
     * @param locants whether heteroatom locants are written in front
     * @param size the ring size
     */
    static String getName(Molecule mol, int[] numbering, boolean locants, boolean replaceIne, boolean mancude, int size) {
        int o = 0, s = 0, n = 0, other = 0;
        java.util.ArrayList<int[]> hetero = new java.util.ArrayList<int[]>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            int z = mol.getAtom(i).getAtno();
            // Carbon and hydrogen are skipped; every other atom counts as a heteroatom, with
            // locant 0 when numbering is null.
            if (z == 6 || z == 1) {
                continue;
            }
            hetero.add(new int[] {numbering == null ? 0 : numbering[i], z});
            if (z == 8) {
                o++;
            } else if (z == 16) {
                s++;
            } else if (z == 7) {
                n++;
            } else {
                other++;
            }
        }
        // Retained names apply only to a mancude 5-ring with exactly one heteroatom.
        if (size == 5 && hetero.size() == 1 && mancude) {
            // retained names (P-22.2.1)
            if (o == 1) {
                return "furan";
            }
            if (s == 1) {
                return "thiophene";
            }
            if (n == 1) {
                return "pyrrole";
            }
        }
        if (size == 6 && n == 1 && hetero.size() == 1 && mancude) {
            return "pyridine";
        }
        StringBuffer sb = new StringBuffer();
        // Heteroatom locants are written only for two or more heteroatoms, in ascending order.
        if (locants && hetero.size() > 1) {
            int[] l = new int[hetero.size()];
            for (int i = 0; i < l.length; i++) {
                l[i] = hetero.get(i)[0];
            }
            java.util.Arrays.sort(l);
            HeteroAnalyser.printHeteroAtomLocations(l, false, sb);
        }
        // The prefixes always come in the order O, S, N, whatever their locants are.
        int[][] els = {{8, o}, {16, s}, {7, n}};
        for (int i = 0; i < els.length; i++) {
            if (els[i][1] > 0) {
                Util.appendRemovingVowel(Chem.multiplier(els[i][1]) + Chem.aPrefixForAtom(els[i][0], false, true), sb);
            }
        }
        // Any heteroatom other than O, S or N throws here, and the prefixes already appended are
        // discarded.
        if (other > 0) {
            throw new IUPACNamer.UnsupportedError("Hantzsch-Widman name with other heteroatoms");
        }
        String stem;
        switch (size) {
            case 3: stem = mancude ? "irene" : "irane"; break;
            case 4: stem = mancude ? "ete" : "etane"; break;
            // Saturated 5- and 6-rings take a different stem when the ring holds nitrogen.
            case 5: stem = mancude ? "ole" : n > 0 ? "olidine" : "olane"; break;
            case 6: stem = mancude ? "ine" : n > 0 ? "inane" : "ane"; break;
            case 7: stem = mancude ? "epine" : "epane"; break;
            case 8: stem = mancude ? "ocine" : "ocane"; break;
            // Ring sizes outside 3 to 8 throw.
            default: throw new IUPACNamer.UnsupportedError("Hantzsch-Widman name of a " + size + "-membered ring");
        }
        Util.appendRemovingVowel(stem, sb);
        return sb.toString();
    }
}
