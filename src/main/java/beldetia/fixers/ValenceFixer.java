/*
 * Finds the hydrogen neighbours of each error atom through the connection table and removes them
 * all. Then it reruns the valence check on each atom that lost hydrogens. It succeeds only if the
 * molecule reports no valence error after every check.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements a valence Fixer.
 * On the atoms given in the error, it removes the attached H atoms and rechecks the valence of these atoms.
 */
@Fixes(StructureCheckerErrorType.VALENCE)
public class ValenceFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        boolean success = true;
        Molecule mol = result.getMolecule();
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        List<MolAtom> erroneousAtoms = new ArrayList<MolAtom>();
        for (MolAtom atom : result.getAtoms()) {
            Integer atomIndex = mol.indexOf(atom);
            // Hydrogens are only collected here and removed after the loop, so every index read
            // from the table refers to the unchanged molecule.
            int[][] ctab = mol.getCtab();
            for (int i = 0; i < ctab[atomIndex].length; i++) {
                if (mol.getAtom(ctab[atomIndex][i]).getAtno() == 1) {
                    atoms.add(mol.getAtom(ctab[atomIndex][i]));
                    // An atom with several hydrogen neighbours is recorded only once.
                    if (!erroneousAtoms.contains(atom)) {
                        erroneousAtoms.add(atom);
                    }
                }
            }
        }

        for (MolAtom atom : atoms) {
            mol.removeAtom(atom);
        }

        for (MolAtom atom : erroneousAtoms) {
            atom.valenceCheck();
            // If no hydrogens were found, no check runs and success stays true.
            success &= !mol.hasValenceError();
        }
        return success;
    }
}
