/*
 * Pairs a molecule with an integer type and records as label the index of the first atom whose
 * atom map number is 1. If no atom has map 1, label keeps its previous value, which is 0 for a new
 * object.
 */
package beldetia.marvin.modelling.forcefield;

import beldetia.struc.Molecule;

public class FFAtomType {
    Molecule m;
    int type;
    int label;

    /**
     * Repeats the constructor's search but does not reset label, so a molecule without map 1
     * leaves the old index.
     */
    public void set(Molecule m, int type) {
        this.m = m;
        this.type = type;
        for (int i = 0; i < this.m.getAtomCount(); i++) {
            if (this.m.getAtom(i).getAtomMap() == 1) {
                label = i;
                break;
            }
        }
    }

    public int getType() {
        return type;
    }

    public Molecule getMolecule() {
        return m;
    }

    public int getLabel() {
        return label;
    }

    public FFAtomType(Molecule m, int type) {
        this.m = m;
        this.type = type;
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getAtomMap() == 1) {
                label = i;
                break;
            }
        }
    }

    public FFAtomType() {
    }
}
