package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SgroupAtom;

/**
 * Editor module for S-group commands. Methods (callback protocol):
 * "init" (the editor), "contractAll", "expandOrUngroupAll" (Integer: {@link
 * MolEditor#GROUP_EXPAND_ALL} or {@link MolEditor#GROUP_UNGROUP_ALL}) and "editSgroup"
 * (int[] {command, atom index}: {@link MolEditor#SGROUP_CONTRACT}, {@link
 * MolEditor#SGROUP_EXPAND}, {@link MolEditor#SGROUP_UNGROUP} or {@link
 * MolEditor#SGROUP_REMOVE} on the smallest S-group of the atom). Each returns a Boolean telling
 * whether the molecule changed.
 */
public class SgroupUtil implements CallbackIface {
    private MolEditor editor;

    public Object callback(String method, Object arg) {
        if (method.equals("init")) {
            editor = (MolEditor) arg;
            return null;
        }
        // Every command except "init" runs under the molecule lock, and "init" must have run
        // first. Unknown methods return null.
        Molecule mol = editor.getMol();
        synchronized (mol.getLock()) {
            if (method.equals("contractAll")) {
                return Boolean.valueOf(mol.contractSgroups());
            } else if (method.equals("expandOrUngroupAll")) {
                // Any value other than GROUP_UNGROUP_ALL expands the groups.
                int ec = ((Integer) arg).intValue();
                return Boolean.valueOf(ec == MolEditor.GROUP_UNGROUP_ALL ? mol.ungroupSgroups()
                        : mol.expandSgroups());
            } else if (method.equals("editSgroup")) {
                int[] p = (int[]) arg;
                return Boolean.valueOf(editSgroup(mol, p[0], p[1]));
            }
        }
        return null;
    }

    /** The S-group of the atom: the group of a superatom, else the smallest group holding it. */
    static Sgroup sgroupOf(Molecule mol, MolAtom a) {
        if (a instanceof SgroupAtom) {
            return ((SgroupAtom) a).getSgroup();
        }
        return mol.findSmallestSgroupContaining(a);
    }

    private boolean editSgroup(Molecule mol, int cmd, int index) {
        // The index counts atoms of the graph union. An index out of range changes nothing and
        // returns false.
        if (index < 0 || index >= mol.getGraphUnion().getAtomCount()) {
            return false;
        }
        Sgroup sg = sgroupOf(mol, mol.getGraphUnion().getAtom(index));
        // An atom that belongs to no S-group gives false.
        if (sg == null) {
            return false;
        }
        switch (cmd) {
        case MolEditor.SGROUP_CONTRACT:
            if (sg instanceof Expandable && ((Expandable) sg).isExpanded()) {
                ((Expandable) sg).contract(0);
                // The result of contract is ignored, so this branch always reports a change.
                return true;
            }
            return false;
        case MolEditor.SGROUP_EXPAND:
            if (sg instanceof Expandable && !((Expandable) sg).isExpanded()) {
                // Expanding an already expanded group does nothing and returns false.
                return ((Expandable) sg).expand(0);
            }
            return false;
        case MolEditor.SGROUP_UNGROUP:
            return mol.ungroupSgroup(sg);
        case MolEditor.SGROUP_REMOVE:
            // the group goes with its atoms
            if (sg instanceof Expandable && !((Expandable) sg).isExpanded()) {
                ((Expandable) sg).expand(0);
            }
            // The atoms are copied before the group is removed, so the list does not depend on sg
            // afterwards.
            MolAtom[] atoms = new MolAtom[sg.getAtomCount()];
            for (int i = 0; i < atoms.length; ++i) {
                atoms[i] = sg.getAtom(i);
            }
            mol.removeSgroup(sg);
            for (MolAtom a : atoms) {
                // Atoms that are already gone are skipped, so each one is removed at most once.
                if (mol.contains(a)) {
                    mol.removeAtom(a);
                }
            }
            return true;
        default:
            // An unknown command changes nothing.
            return false;
        }
    }
}
