/*
 * Enumerates the repetition counts of the first marked link node that has both outer atoms set.
 * setMol finds that node and fixes the range of counts, and each nextElement0 call returns a new
 * copy of the molecule with the link part inserted min + idx times. The branch comes from the
 * running index, or from the inherited branch picker in random mode.
 */
package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Enumerates the repetitions of one link node: the atom (with its fragment) repeated from its
 * minimum to its maximum count between its two outer atoms.
 */
class LinkNodeEnumerator extends MolEnumerator {
    private Molecule mol = null;
    private int linkNode = -1;
    private int min = 1;
    private int count = 0;
    private int index = 0;

    /** The first marked link node with both outer atoms set, or -1. */
    private static int findLinkNode(Molecule m) {
        for (int i = 0, n = m.getAtomCount(); i < n; i++) {
            MolAtom a = m.getAtom(i);
            if (isMarkedAtom(a) && a.isLinkNode() && a.getLinkNodeOuterAtom(0) >= 0
                    && a.getLinkNodeOuterAtom(1) >= 0) {
                return i;
            }
        }
        return -1;
    }

    public void setMol(Molecule mol) {
        this.mol = mol;
        linkNode = findLinkNode(mol);
        if (linkNode != -1) {
            MolAtom a = mol.getAtom(linkNode);
            min = Math.max(1, a.getMinRepetitions());
            // With minimum 2 and maximum 4, count is 3, giving 2, 3 and 4 repetitions; a maximum
            // below the minimum still leaves one branch.
            count = Math.max(1, a.getMaxRepetitions() - min + 1);
            index = 0;
        }
    }

    protected boolean hasMoreElements0() {
        boolean more = linkNode != -1 && index < count;
        // In random mode, enumeration ends once numOfGeneratedEnumerates reaches numOfEnums,
        // whatever the index.
        if (random && numOfEnums - numOfGeneratedEnumerates <= 0) {
            more = false;
        }
        return more;
    }

    protected Molecule nextElement0(boolean isRandom) {
        if (!hasMoreElements0()) {
            return null;
        }
        int idx = isRandom ? getIndexOfBranchToEnumerateFrom() : index++;
        // Works on a clone, so mol keeps its link node for the later branches.
        Molecule out = mol.cloneMolecule();
        preventValenceCheck(out);
        MolAtom a = out.getAtom(linkNode);
        ExpansionUtil.insertLinkPart(out, a, min + idx);
        if (getEnumCodeNeeded()) {
            // With EnumIndex 0 and 2 repetitions, the code is "L1:2".
            addMarkushCodeToMolecule(out, "L" + (mol.getAtom(linkNode).getQPropAsInt("EnumIndex") + 1)
                    + ":" + (min + idx));
        }
        return out;
    }

    protected int getBranchIndex() {
        return index;
    }

    protected int getBranchCount() {
        return count;
    }

    protected int getRandomBranchIndex() {
        return (int) (Math.random() * count);
    }

    protected int incrementAndGetBranchIndex() {
        return ++index;
    }

    protected int getEnumeratorLabel() {
        return mol.getAtom(linkNode).getQPropAsInt("randomlabel");
    }
}
