/*
 * Gathers the result's atoms plus both end atoms of each of its bonds, then runs a partial clean
 * on the molecule with every other atom excluded. Only the erroneous region is meant to be
 * rearranged. The fixer returns whatever partialClean reports.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixer for the BOND_LENGTH, BOND_ANGLE, OVERLAPPING_ATOMS, and the OVERLAPPING_BONDS errors.
 * Uses partial cleaning to optimize bond angle and unify bond length.
 *
 * Ex: <img src="doc-files/partialClean.png"/>
 */
@Fixes(
{
    StructureCheckerErrorType.BOND_ANGLE,
    StructureCheckerErrorType.BOND_LENGTH,
    StructureCheckerErrorType.OVERLAPPING_ATOMS,
    StructureCheckerErrorType.OVERLAPPING_BONDS
})
public class PartialCleanFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        Molecule m = result.getMolecule();
        List<MolAtom> errorAtoms = result.getAtoms();
        // Each bond endpoint is added only if it is absent, so an atom shared by two error bonds
        // appears once.
        for (MolBond b : result.getBonds()) {
            MolAtom atom1 = b.getAtom1();
            MolAtom atom2 = b.getAtom2();
            if (!errorAtoms.contains(atom1)) {
                errorAtoms.add(atom1);
            }
            if (!errorAtoms.contains(atom2)) {
                errorAtoms.add(atom2);
            }
        }
        List<Integer> excludeIndices = new ArrayList<Integer>();
        // Every atom outside the error set is excluded. For example, in a five-atom molecule with
        // error atoms at indexes 1 and 3, excludeAtoms becomes {0, 2, 4}.
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (!errorAtoms.contains(m.getAtom(i)) && !excludeIndices.contains(i)) {
                excludeIndices.add(i);
            }
        }
        int[] excludeAtoms = new int[excludeIndices.size()];
        for (int i = 0; i < excludeIndices.size(); i++) {
            excludeAtoms[i] = excludeIndices.get(i);
        }
        return m.partialClean(2, excludeAtoms, null);
    }
}
