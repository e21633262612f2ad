package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks for specified bond errors.
 */
public abstract class BondChecker extends ComponentChecker<MolBond> {
	
	/**<p>Creats a new instance of BondChecker.</p>
	 * This constructor is for subclasses
	 * @param errorType the type of the created checker
	 */
	public BondChecker(StructureCheckerErrorType errorType) {
		// Feeds bonds to ComponentChecker. A result lists the failing bonds with an empty atom
		// list and the checker's own error type, or is null when no bond fails.
		super(errorType);
	}

	/**
	 * Returns the number of bonds that should be checked
	 * @return the number of bonds
	 */
	protected int getComponentCount(Molecule mol) {
		return mol.getBondCount();
	}

	/**
	 * Returns the bond with the given index
	 * @param i the index of the bond to return
	 * @return the bond with the given index
	 */
	protected MolBond getComponent(Molecule mol, int i) {
		return mol.getBond(i);
	}
	
	/**
	 * Creates the result of the checker algorithm
	 * @param errors the bonds that are not acceptable
	 * @return the object of the result 
	 */
	protected StructureCheckerResult createResult(Molecule mol, List<MolBond> errors) {
		return ((errors.size() == 0) ? null : new DefaultStructureCheckerResult(new ArrayList<MolAtom>(), errors, errorType, mol, getErrorDescription(errors.size()), getName(), getLocalMenuName(), getHelpText(), getIcon()));
	}
	
}
