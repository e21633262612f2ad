package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.util.ArrayList;

/**
 * Editor module replacing the selected atoms by a molecule: "changeSelection" (Molecule) puts
 * the molecule at the centre of the selection, connects the bonds that led from the selection to
 * the rest of the structure to its first atom, and removes the selected atoms. Returns a Boolean:
 * false when nothing was selected.
 */
public class ChangeSelection implements CallbackIface {
    private MolEditor editor;

    public Object callback(String method, Object arg) {
        if (method.equals("init")) {
            editor = (MolEditor) arg;
            return null;
        } else if (method.equals("changeSelection")) {
            return Boolean.valueOf(changeSelection((Molecule) arg));
        }
        return null;
    }

    private boolean changeSelection(Molecule repl) {
        Molecule mol = editor.getMol();
        SelectionMolecule sel = editor.getSelectionMolecule();
        // An empty selection or an empty or null replacement returns false before the lock is
        // taken.
        if (sel.isEmpty() || repl == null || repl.isEmpty()) {
            return false;
        }
        synchronized (mol.getLock()) {
            MolAtom[] selAtoms = sel.getAtomArray();
            double x = 0, y = 0, z = 0;
            for (MolAtom a : selAtoms) {
                x += a.getX();
                y += a.getY();
                z += a.getZ();
            }
            // The shift moves repl.getLocation() onto the mean of the selected atoms. Example:
            // selection (0,0,0) and (2,0,0), location (1,1,0): an atom at (1,1,0) goes to (1,0,0).
            int n = selAtoms.length;
            DPoint3 c0 = repl.getLocation();
            MolAtom[] ra = repl.getAtomArray();
            MolBond[] rb = repl.getBondArray();
            for (MolAtom a : ra) {
                a.setXYZ(a.getX() - c0.x + x / n, a.getY() - c0.y + y / n, a.getZ() - c0.z + z / n);
            }
            // Every outside bond is rebuilt on this first atom, whatever atom it left in the
            // selection.
            MolAtom head = ra[0];
            // bonds from the selection to the rest of the molecule
            ArrayList<MolAtom> outer = new ArrayList<MolAtom>();
            ArrayList<MolBond> outerBonds = new ArrayList<MolBond>();
            for (MolAtom a : selAtoms) {
                for (int i = 0; i < a.getBondCount(); ++i) {
                    MolBond b = a.getBond(i);
                    MolAtom o = b.getOtherAtom(a);
                    // One bond per outside neighbour. A neighbour bonded to two selected atoms
                    // keeps only the first bond found.
                    if (!sel.contains(o) && !outer.contains(o)) {
                        outer.add(o);
                        outerBonds.add(b);
                    }
                }
            }
            // The outside bonds were collected first, while the selected atoms were still in the
            // molecule.
            for (MolAtom a : selAtoms) {
                mol.removeAtom(a);
            }
            for (MolAtom a : ra) {
                mol.add(a);
            }
            for (MolBond b : rb) {
                mol.add(b);
            }
            for (int i = 0; i < outer.size(); ++i) {
                // A clone of the old bond, joining the outside atom to head.
                mol.add(outerBonds.get(i).cloneBond(outer.get(i), head));
            }
            // The selection is cleared because its atoms are no longer in the molecule.
            editor.getSelectionMolecule().removeAll();
            for (MolAtom a : ra) {
                a.valenceCheck();
            }
        }
        return true;
    }
}
