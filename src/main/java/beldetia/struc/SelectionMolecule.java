package beldetia.struc;

/**
 * A selection of atoms and bonds of another graph. The selection refers to
 * the atoms and bonds without owning them: adding or removing them here does
 * not change the atoms, their bonds or their parent.
 */
public class SelectionMolecule extends MoleculeGraph {

    private static final long serialVersionUID = 1L;

    public SelectionMolecule() {
    }

    protected boolean isOwnerOfAtoms() {
        // Returning false marks this graph as not owning its atoms, so adding or removing them
        // here leaves their bonds and parent as they are.
        return false;
    }

    /** A new selection of the same atoms and bonds. */
    public Object clone() {
        SelectionMolecule s = new SelectionMolecule();
        s.fuse(this, true);
        s.setDim(getDim());
        return s;
    }

    /** Makes g a copy of this selection: with cloned atoms, unless g is a selection too. */
    public void clonecopy(int[] iatoms, MoleculeGraph g) {
        // A selection target gets the same atom objects, not clones.
        if (g instanceof SelectionMolecule) {
            g.removeAll();
            if (iatoms == null) {
                g.fuse(this, true);
            } else {
                for (int i : iatoms) {
                    g.add(getAtom(i));
                }
                for (int k = 0; k < getBondCount(); k++) {
                    MolBond b = getBond(k);
                    // A bond is copied only when both of its ends are among the chosen atoms.
                    if (g.contains(b.getAtom1()) && g.contains(b.getAtom2())) {
                        g.add(b);
                    }
                }
            }
            g.setDim(getDim());
            return;
        }
        super.clonecopy(iatoms, g);
    }

    /** The graph owning the selected atoms (the parent of the first atom). */
    public MoleculeGraph getParent() {
        // An empty selection, or one whose first atom has no parent, falls back to parentGraph.
        return atomCount > 0 && theAtoms[0].getParent() != null ? theAtoms[0].getParent() : parentGraph;
    }

    public MDocument getDocument() {
        MoleculeGraph p = getParent();
        // The p != this check stops the call from recursing into itself when the selection is its
        // own parent.
        return p != null && p != this ? p.getDocument() : null;
    }
}
