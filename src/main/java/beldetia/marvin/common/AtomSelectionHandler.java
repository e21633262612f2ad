package beldetia.marvin.common;

import beldetia.struc.MoleculeGraph;
import beldetia.util.IntVector;

/**
 * This class handles specified atom selections
 */
public class AtomSelectionHandler
{
    /**
     * Constant indicating all atoms.
     */
    public static final int ALL = -2;

    /**
     * Bulk modes stored in allOption; 0 means no bulk mode is pending, so only the explicit lists
     * apply.
     */
    private static final int ALL_SELECT = 1;
    private static final int ALL_UNSELECT = 2;

    /**
     * Both lists are null rather than empty when they hold nothing, and an atom index appears in
     * at most one of them.
     */
    private IntVector selection = null;
    private IntVector unselection = null;
    private int allOption = 0;

    /**
     * Selects or unselects an atom or all atoms.
     * @param atom the atom's index or {@link #ALL} (meaning all the atoms)
     * @param addToSelection <code>true</code> if the atom (or atoms)
     * must be selected<br>
     * <code>false</code> if it must be unselected
     */
    public final void selectAtom(int atom, boolean addToSelection)
    {
        IntVector sel = this.selection;
        IntVector unsel = this.unselection;
        int index;
        // A bulk request discards every earlier per-atom choice, since the whole molecule gets one
        // state.
        if (atom == ALL) {
            this.selection = null;
            this.unselection = null;
            allOption = addToSelection ? ALL_SELECT : ALL_UNSELECT;
        } else if (addToSelection) {
            // Under a pending select-all the atom is already covered, so it is not recorded again.
            if (allOption != ALL_SELECT) {
                if (sel == null) {
                    this.selection = sel = new IntVector();
                }
                if (sel.indexOf(atom) < 0) {
                    sel.add(atom);
                }
            }
            // Removing the atom from the opposite list keeps the last call for that atom the one
            // that wins.
            if ((unsel != null) && ((index = unsel.indexOf(atom)) >= 0)) {
                unsel.remove(index);
                if (unsel.size() == 0) {
                    unselection = null;
                }
            }
        } else {
            // Under a pending unselect-all the atom is already covered, so it is not recorded
            // again.
            if (allOption != ALL_UNSELECT) {
                if (unsel == null) {
                    this.unselection = unsel = new IntVector();
                }
                if (unsel.indexOf(atom) < 0) {
                    unsel.add(atom);
                }
            }
            if ((sel != null) && ((index = sel.indexOf(atom)) >= 0)) {
                sel.remove(index);
                if (sel.size() == 0) {
                    this.selection = null;
                }
            }
        }
    }

    /**
     * The applier method.
     * @param molecule the molecule or mol-graph to apply the handler on
     */
    public final void apply(MoleculeGraph molecule)
    {
        // Works on the graph union, so indices refer to atoms across all fragments.
        MoleculeGraph m = molecule.getGraphUnion();
        int atomNum = m.getAtomCount();
        IntVector sel = this.selection;
        IntVector unsel = this.unselection;
        // Order matters: the bulk state is set first, then explicit selections and unselections
        // override it per atom.
        if (allOption != 0) {
            boolean sel2 = (allOption == ALL_SELECT);
            for (int i = 0; i < atomNum; ++i) {
                apply(m, i, sel2);
            }
        }
        if (sel != null) {
            for (int i = 0; i < sel.size(); ++i) {
                apply(m, sel.get(i), true);
            }
        }
        if (unsel != null) {
            for (int i = 0; i < unsel.size(); ++i) {
                apply(m, unsel.get(i), false);
            }
        }
    }

    /**
     * Applies the handled selection to one of the atoms.
     * @param mol the mol-graph to which to apply the selection
     * @param atom the applied atom's index
     * @param sel the selection's state<br><code>true</code> means selected
     */
    public void apply(MoleculeGraph mol, int atom, boolean sel)
    {
        mol.getAtom(atom).setSelected(sel);
    }
}
