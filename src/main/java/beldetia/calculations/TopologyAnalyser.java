package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

/**
 * Topological properties of a molecule.
 */
public class TopologyAnalyser {

    private Molecule mol;

    public TopologyAnalyser() {
    }

    public void setMolecule(Molecule mol) {
        this.mol = mol;
    }

    /**
     * Returns the indexes of the tetrahedral stereo centres: sp3 atoms with four different
     * ligands (an implicit hydrogen counting as one), ligands compared by graph invariants.
     */
    public int[] chiralCenters() {
        IntVector res = new IntVector();
        if (mol == null) {
            // Without a molecule this gives an empty array. The other methods need a molecule set.
            return res.toArray();
        }
        int[] grinv = new int[mol.getAtomCount()];
        // Ligands with equal graph invariants count as equal.
        mol.getGrinv(grinv);
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom a = mol.getAtom(i);
            int h = a.getImplicitHcount() + a.getExplicitHcount();
            int n = a.getBondCount();
            // More than one hydrogen means two equal ligands. Explicit hydrogens are bonded atoms,
            // so they are already in n. E.g. CHFClBr with an implicit H: 3 + 1 = 4.
            if (h > 1 || n + a.getImplicitHcount() != 4) {
                continue;
            }
            boolean single = true;
            for (int j = 0; j < n; ++j) {
                // A double, triple or aromatic bond means the atom is not sp3.
                if (a.getBond(j).getType() != MolBond.SINGLE) {
                    single = false;
                }
            }
            if (!single) {
                continue;
            }
            boolean distinct = true;
            for (int j = 0; j < n && distinct; ++j) {
                for (int k = j + 1; k < n; ++k) {
                    MolAtom lj = a.getLigand(j);
                    MolAtom lk = a.getLigand(k);
                    // Two hydrogen ligands count as equal whatever their invariants.
                    if (lj.getAtno() == 1 && lk.getAtno() == 1
                            || grinv[mol.indexOf(lj)] == grinv[mol.indexOf(lk)]) {
                        distinct = false;
                        break;
                    }
                }
            }
            if (distinct) {
                res.add(i);
            }
        }
        return res.toArray();
    }

    /** The molecule analysed. */
    public Molecule getMolecule() {
        return mol;
    }

    /** The smallest set of smallest rings that are not aromatic (atom indexes, ring order). */
    public int[][] aliphaticRings() {
        return rings(false);
    }

    /** The smallest set of smallest rings whose bonds are all aromatic (atom indexes, ring order). */
    public int[][] aromaticRings() {
        return rings(true);
    }

    private int[][] rings(boolean aromatic) {
        // Each ring lists atoms in ring order. Consecutive atoms, the last wrapping to the first,
        // give its bonds. btab holds a bond index, or a negative value where there is no bond.
        int[][] sssr = mol.getSSSR();
        int[][] btab = mol.getBtab();
        java.util.List<int[]> res = new java.util.ArrayList<int[]>();
        for (int[] r : sssr) {
            boolean arom = true;
            for (int j = 0; j < r.length && arom; ++j) {
                int b = btab[r[j]][r[(j + 1) % r.length]];
                // A missing bond counts as not aromatic, so such a ring is reported among the
                // aliphatic rings.
                arom = b >= 0 && mol.getBond(b).getType() == MolBond.AROMATIC;
            }
            if (arom == aromatic) {
                res.add(r);
            }
        }
        return res.toArray(new int[res.size()][]);
    }

    /** True if the bond is a member of a ring. */
    public boolean isRingBond(int bond) {
        return mol.isRingBond(bond);
    }

    /**
     * True if the bond is rotatable: a single bond outside rings between two atoms that both have
     * another heavy-atom neighbour and neither is linear (sp, a triple bond or two double bonds).
     */
    public boolean isRotatableBond(int bond) {
        MolBond b = mol.getBond(bond);
        if (b.getType() != MolBond.SINGLE || mol.isRingBond(bond)) {
            return false;
        }
        return !terminalOrLinear(b.getAtom1()) && !terminalOrLinear(b.getAtom2());
    }

    private static boolean terminalOrLinear(MolAtom a) {
        int heavy = 0;
        int dbl = 0;
        for (int j = 0; j < a.getBondCount(); ++j) {
            MolBond b = a.getBond(j);
            // Only heavy-atom neighbours count; hydrogens do not.
            if (b.getOtherAtom(a).getAtno() != 1) {
                ++heavy;
            }
            if (b.getType() == MolBond.TRIPLE) {
                return true;
            }
            if (b.getType() == MolBond.DOUBLE) {
                ++dbl;
            }
        }
        // Fewer than two heavy neighbours means a terminal atom, e.g. a methyl carbon. Two double
        // bonds mean an allene-like linear centre.
        return heavy < 2 || dbl > 1;
    }

    /** True if the atom has an aromatic bond. */
    public boolean isAromaticAtom(int atom) {
        MolAtom a = mol.getAtom(atom);
        for (int j = 0; j < a.getBondCount(); ++j) {
            if (a.getBond(j).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if the atom is barred from free rotation about its bonds: it has a multiple (double,
     * triple or aromatic) bond, so it is planar or linear.
     */
    public boolean isBarredAtom(int atom) {
        MolAtom a = mol.getAtom(atom);
        for (int j = 0; j < a.getBondCount(); ++j) {
            // Aromatic bonds count here too.
            if (a.getBond(j).getType() != MolBond.SINGLE) {
                return true;
            }
        }
        return false;
    }
}
