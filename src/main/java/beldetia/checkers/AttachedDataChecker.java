/*
 * Reports every data sgroup of a molecule by marking the atoms it contains.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks for data (attached data) sgroups
 */
public class AttachedDataChecker extends AbstractStructureChecker {

    /**
	 * Creates a new instance of AttachedDataChecker
	 */
    public AttachedDataChecker() {
        super(StructureCheckerErrorType.ATTACHED_DATA);
	}
	
	protected StructureCheckerResult check1(Molecule mol) {
		if (mol.getSgroupCount() == 0) {
			return null;
		}

		// Indexes are kept so that each data sgroup can be fetched again below.
		List<Integer> attachedDataIndexes = new ArrayList<Integer>();
		for (int i = 0; i < mol.getSgroupCount(); i++) {
			if (mol.getSgroup(i) instanceof DataSgroup) {
				attachedDataIndexes.add(i);
			}
		}
		
		if (attachedDataIndexes.isEmpty()) {
			return null;
		}

		List<MolAtom> attachedDataSgroupAtoms = new ArrayList<MolAtom>();
		MolAtom[] atoms = mol.getAtomArray();
		List<MolAtom> molAtoms = Arrays.asList(atoms);
		for (int i : attachedDataIndexes) {
			Sgroup sgroup1 = mol.getSgroup(i);
			List<MolAtom> sgAtoms1 = Arrays.asList(sgroup1.getAtomArray());
			for (MolAtom molAtom : sgAtoms1) {
				// An atom counts only if the molecule's atom array holds an equal atom.
				int j = molAtoms.indexOf(molAtom);
				if (j != -1) {
					attachedDataSgroupAtoms.add(molAtom);
				}
			}
		}
		
		// The message counts data sgroups, not atoms, and a result is returned even when none of
		// their atoms was found in the molecule.
		return new DefaultStructureCheckerResult(attachedDataSgroupAtoms, new ArrayList<MolBond>(), errorType, mol, getErrorDescription(attachedDataIndexes.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
	}
}
