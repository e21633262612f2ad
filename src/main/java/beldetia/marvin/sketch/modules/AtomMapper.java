package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Editor module for atom maps. "mapAtoms" with {@link MolEditor#MAPATOMS} numbers the atoms of
 * the selection (or of the whole structure when nothing is selected) that have no map number
 * yet, from the next free number; with {@link MolEditor#UNMAPATOMS} it clears their map numbers.
 * "atomMappingMethod" ({@link MolEditor#MAPATOMS_COMPLETE}, {@link MolEditor#MAPATOMS_CHANGING}
 * or {@link MolEditor#MAPATOMS_MATCHING}) sets the method of the editor: with "changing" only
 * reaction atoms whose bonds differ on the two sides of the reaction are numbered, with
 * "matching" only atoms whose element occurs on both sides. Both return a Boolean telling
 * whether anything changed.
 */
public class AtomMapper implements CallbackIface {
    /**
     * The mapping method is kept per editor and shared by all AtomMapper instances. The weak keys
     * let an entry go once its editor is unreachable. An editor with no entry uses
     * MAPATOMS_COMPLETE.
     */
    private static final Map<MolEditor, Integer> METHODS = new WeakHashMap<MolEditor, Integer>();
    private MolEditor editor;

    public Object callback(String method, Object arg) {
        if (method.equals("init")) {
            editor = (MolEditor) arg;
            return null;
        } else if (method.equals("atomMappingMethod")) {
            // The first call for an editor compares against the default, so setting
            // MAPATOMS_COMPLETE first reports no change.
            Integer old = METHODS.put(editor, (Integer) arg);
            return Boolean.valueOf(old == null ? ((Integer) arg).intValue() != MolEditor.MAPATOMS_COMPLETE
                    : !old.equals(arg));
        } else if (method.equals("mapAtoms")) {
            return Boolean.valueOf(mapAtoms(((Integer) arg).intValue() == MolEditor.MAPATOMS));
        }
        return null;
    }

    private boolean mapAtoms(boolean map) {
        Molecule mol = editor.getMol();
        MoleculeGraph target = editor.hasSelection() ? editor.getSelectionMolecule() : mol.getGraphUnion();
        boolean changed = false;
        synchronized (mol.getLock()) {
            if (!map) {
                for (int i = 0; i < target.getAtomCount(); ++i) {
                    MolAtom a = target.getAtom(i);
                    if (a.getAtomMap() != 0) {
                        a.setAtomMap(0);
                        changed = true;
                    }
                }
                return changed;
            }
            Integer m = METHODS.get(editor);
            int method = m == null ? MolEditor.MAPATOMS_COMPLETE : m.intValue();
            RxnMolecule rxn = RxnMolecule.getReaction(mol);
            // Numbering starts above the highest map number anywhere in the structure, not only in
            // the target, so new numbers never repeat existing ones. Example: maps 3 and 7 present
            // give next 8.
            int next = 1;
            MoleculeGraph all = mol.getGraphUnion();
            for (int i = 0; i < all.getAtomCount(); ++i) {
                next = Math.max(next, all.getAtom(i).getAtomMap() + 1);
            }
            for (int i = 0; i < target.getAtomCount(); ++i) {
                MolAtom a = target.getAtom(i);
                // Atoms that already have a map number keep it and use no number.
                if (a.getAtomMap() != 0 || !selected(rxn, a, method)) {
                    continue;
                }
                a.setAtomMap(next++);
                changed = true;
            }
        }
        return changed;
    }

    /** Whether the method numbers the atom. */
    private static boolean selected(RxnMolecule rxn, MolAtom a, int method) {
        if (rxn == null || method == MolEditor.MAPATOMS_COMPLETE) {
            return true;
        }
        // An atom in no reactant, including any atom when there are no reactants, is compared with
        // the reactants.
        boolean reactant = rxn.getReactantCount() > 0 && contains(rxn, true, a);
        int otherCount = 0;
        // Stays -1 unless the other side has an atom of the same element with the same bond count.
        int sameElementBonds = -1;
        for (int k = 0; k < (reactant ? rxn.getProductCount() : rxn.getReactantCount()); ++k) {
            Molecule c = reactant ? rxn.getProduct(k) : rxn.getReactant(k);
            for (int i = 0; i < c.getAtomCount(); ++i) {
                MolAtom o = c.getAtom(i);
                if (o.getAtno() == a.getAtno()) {
                    ++otherCount;
                    if (o.getBondCount() == a.getBondCount()) {
                        sameElementBonds = 1;
                    }
                }
            }
        }
        if (method == MolEditor.MAPATOMS_MATCHING) {
            return otherCount > 0;
        }
        // changing: no atom of the same element with the same number of bonds on the other side
        return otherCount > 0 && sameElementBonds < 0;
    }

    private static boolean contains(RxnMolecule rxn, boolean reactants, MolAtom a) {
        int n = reactants ? rxn.getReactantCount() : rxn.getProductCount();
        for (int k = 0; k < n; ++k) {
            Molecule c = reactants ? rxn.getReactant(k) : rxn.getProduct(k);
            if (c.contains(a)) {
                return true;
            }
        }
        return false;
    }
}
