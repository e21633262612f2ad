/*
 * Expands one atom-list node into one output molecule per listed element. setMol finds the first
 * atom that passes isMarkedAtom and has the list atomic number, caches its element list and resets
 * the cursor. Each nextElement0 call clones the input and sets that atom's element. Sequential
 * mode walks the list once, while random mode takes the inherited branch choice and stops on the
 * inherited counters.
 */
package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * This class enumerates atoms from an atom list on a markush containing only one atom list
 */
public class AtomListEnumerator extends MolEnumerator {

    private Molecule mol = null;
    private int listNode = -1;
    private int listIndex = -1;
    /**
     * Element list of the node; a clone refers to this same array.
     */
    private int[] listAtnos = null;

    private static int findAtomListNode(Molecule m) {
        for (int i = 0, ni = m.getAtomCount(); i < ni; ++i) {
            MolAtom atom = m.getAtom(i);
            // 128 is the atom list atomic number
            if (isMarkedAtom(atom) && atom.getAtno() == MolAtom.LIST) {
                return i;
            }
        }
        return -1;
    }

    public AtomListEnumerator() {
    }

    public AtomListEnumerator(Molecule mol) {
        setMol(mol);
    }

    public void setMol(Molecule mol) {
        this.mol = mol;
        init();
    }

    public Object clone() {
        AtomListEnumerator clone = (AtomListEnumerator) super.clone();
        clone.mol = this.mol;
        clone.listNode = this.listNode;
        clone.listIndex = this.listIndex;
        clone.listAtnos = this.listAtnos;
        return clone;
    }

    private void init() {
        listNode = findAtomListNode(mol);
        if (listNode != -1) {
            listAtnos = mol.getAtom(listNode).getList();
            listIndex = 0;
        }
    }

    protected boolean hasMoreElements0() {
        // False when no list node was found. With a three-element list, sequential calls use
        // indexes 0, 1 and 2, then listIndex is 3 and this returns false.
        boolean hasMoreEnumerates = (listNode != -1 && listIndex < listAtnos.length);
        if (random && numOfEnums - numOfGeneratedEnumerates <= 0) {
            hasMoreEnumerates = false;
        }
        return hasMoreEnumerates;
    }

    protected Molecule nextElement0(boolean isRandom) {
        assert isRandom == random;
        return hasMoreElements0() ? generateOutMol(isRandom) : null;
    }

    protected int getBranchIndex() {
        return listIndex;
    }

    protected int getBranchCount() {
        return listAtnos.length;
    }

    protected int getRandomBranchIndex() {
        return (int) (Math.random() * listAtnos.length);
    }

    protected int incrementAndGetBranchIndex() {
        return ++listIndex;
    }

    private Molecule generateOutMol(boolean isRandom) {
        Molecule outMol = this.mol.cloneMolecule();
        preventValenceCheck(outMol);

        int idx;
        if (isRandom) {
            if (numOfEnumsFromBranch == null) {
                initNumOfEnumsFromBranch();
            }
            idx = getIndexOfBranchToEnumerateFrom();
        } else {
            // Random mode leaves listIndex untouched, so only the count check in hasMoreElements0
            // ends random output.
            idx = listIndex++;
        }
        outMol.getAtom(listNode).setAtno(listAtnos[idx]);

        if (getEnumCodeNeeded()) {
            // EnumIndex is read from the unchanged input, and both numbers are printed one-based:
            // EnumIndex 4 with idx 1 gives A5:2.
            String rcode = "A" + (mol.getAtom(listNode).getQPropAsInt("EnumIndex") + 1)
                    + ":" + (idx + 1);
            addMarkushCodeToMolecule(outMol, rcode);
        }

        return outMol;
    }
}
