package beldetia.calculations;

import beldetia.struc.MolAtom;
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
            return res.toArray();
        }
        int[] grinv = new int[mol.getAtomCount()];
        mol.getGrinv(grinv);
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom a = mol.getAtom(i);
            int h = a.getImplicitHcount() + a.getExplicitHcount();
            int n = a.getBondCount();
            if (h > 1 || n + h != 4) {
                continue;
            }
            boolean single = true;
            for (int j = 0; j < n; ++j) {
                if (a.getBond(j).getType() != 1) {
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
}
