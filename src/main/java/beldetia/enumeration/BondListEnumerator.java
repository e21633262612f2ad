/*
 * Expands one query bond between two marked atoms into one output molecule per candidate bond
 * type. init picks the first query bond whose two ends both pass isMarkedAtom. It then takes that
 * bond's candidate types from the shared BOND_TYPES table. Each nextElement0 call clones the input
 * and sets that bond's type. Sequential mode walks typeIndex once through the candidates, while
 * random mode uses the inherited branch choice.
 */
package beldetia.enumeration;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * This class enumerates bonds from bond list between two marked atoms
 */
public class BondListEnumerator extends MolEnumerator {

    static final int[][] BOND_TYPES = ExpansionUtil.BOND_TYPES;

    Molecule mol = null;
    int listBond = -1;
    int typeIndex = -1;
    int[] bondTypes = null;

    /**
     * Returns -1 when no bond qualifies, which leaves typeIndex at -1 and bondTypes null.
     */
    int findBondList(Molecule m) {
        for (int i = 0, ni = m.getBondCount(); i < ni; ++i) {
            MolBond bond = m.getBond(i);

            if (!isMarkedAtom(bond.getAtom1()) || !isMarkedAtom(bond.getAtom2())) {
                continue;
            }

            if (!bond.isQuery()) {
                continue;
            }

            return i;
        }
        return -1;
    }

    public BondListEnumerator() {
    }

    public BondListEnumerator(Molecule mol) {
        setMol(mol);
    }

    public void setMol(Molecule mol) {
        this.mol = mol;
        init();
    }

    public Object clone() {
        BondListEnumerator clone = (BondListEnumerator) super.clone();
        clone.mol = this.mol;
        clone.listBond = this.listBond;
        clone.typeIndex = this.typeIndex;
        clone.bondTypes = this.bondTypes;
        return clone;
    }

    void init() {
        listBond = findBondList(mol);
        if (listBond != -1) {
            bondTypes = getBondTypes(mol.getBond(listBond));
            typeIndex = 0;
        }
    }

    protected int getBranchIndex() {
        return typeIndex;
    }

    protected int getBranchCount() {
        return bondTypes.length;
    }

    protected int getRandomBranchIndex() {
        return (int) (Math.random() * bondTypes.length);
    }

    protected int incrementAndGetBranchIndex() {
        return ++typeIndex;
    }

    protected boolean hasMoreElements0() {
        // False without a list bond; in random mode also false once the inherited counter reaches
        // numOfEnums.
        boolean hasMoreEnumerates = (listBond != -1 && typeIndex < bondTypes.length);
        if (random && numOfEnums - numOfGeneratedEnumerates <= 0) {
            hasMoreEnumerates = false;
        }
        return hasMoreEnumerates;
    }

    protected Molecule nextElement0(boolean isRandom) {
        return hasMoreElements0() ? generateOutMol(isRandom) : null;
    }

    Molecule generateOutMol(boolean isRandom) {
        Molecule outMol = this.mol.cloneMolecule();
        preventValenceCheck(outMol);

        int idx;
        if (isRandom) {
            if (numOfEnumsFromBranch == null) {
                initNumOfEnumsFromBranch();
            }
            idx = getIndexOfBranchToEnumerateFrom();
        } else {
            // Only sequential mode advances typeIndex; random output ends through the count check
            // in hasMoreElements0.
            idx = typeIndex++;
        }
        outMol.getBond(listBond).setType(bondTypes[idx]);

        if (getEnumCodeNeeded()) {
            MolBond b = mol.getBond(listBond);
            // Both end atoms' EnumIndex values and the chosen position are printed one-based:
            // indexes 2 and 3 with idx 0 give B3-4:1.
            String rcode = "B" + (b.getAtom1().getQPropAsInt("EnumIndex") + 1)
                    + "-" + (b.getAtom2().getQPropAsInt("EnumIndex") + 1)
                    + ":" + (idx + 1);
            addMarkushCodeToMolecule(outMol, rcode);
        }

        return outMol;
    }

    int[] getBondTypes(MolBond b) {
        // The bond's own type value is the row index, so every query type used needs a row in the
        // table.
        return BOND_TYPES[b.getType()];
    }
}
