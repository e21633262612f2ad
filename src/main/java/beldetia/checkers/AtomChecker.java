package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks for specified atom errors.
 */
public abstract class AtomChecker extends ComponentChecker<MolAtom> {

	/**
	 * Creates a new instance of AtomChecker.
	 * @param errorType the type of the created checker
	 */
	public AtomChecker(StructureCheckerErrorType errorType) {
		// Feeds atoms to ComponentChecker. A result lists the failing atoms with an empty bond
		// list and the checker's own error type, or is null when none fail.
		super(errorType);
	}

	/**
	 * Returns the number of atoms that should be checked
	 * @return the number of atoms
	 */
	protected int getComponentCount(Molecule mol) {
		return mol.getAtomCount();
	}

	/**
	 * Returns the atom with the given index
	 * @param i the index of the atom to return
	 * @return the atom with the given index
	 */
	protected MolAtom getComponent(Molecule mol, int i) {
		return mol.getAtom(i);
	}
	
	/**
	 * Creates the result of the checker algorithm
	 * @param errors the atoms that are not acceptable
	 * @return the object of the result 
	 */
	protected StructureCheckerResult createResult(Molecule mol, List<MolAtom> errors) {
		return ((errors.size() == 0) ? null : new DefaultStructureCheckerResult(errors, new ArrayList<MolBond>(), errorType, mol, getErrorDescription(errors.size()), getName(), getLocalMenuName(), getHelpText(), getIcon()));
	}
	
}
