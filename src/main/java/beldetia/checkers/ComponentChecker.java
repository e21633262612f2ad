package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the components (atoms, bonds) of a molecule one by one and reports those that fail.
 * @param <T> the type of the checked component
 */
public abstract class ComponentChecker<T> extends AbstractStructureChecker {

	/**
	 * Creates a new instance of ComponentChecker.
	 * @param errorType the type of the created checker
	 */
	public ComponentChecker(StructureCheckerErrorType errorType) {
		super(errorType);
	}

	/**
	 * Checks each component in index order and passes the failing ones to
	 * {@link #createResult(Molecule, List)}.
	 */
	protected StructureCheckerResult check1(Molecule mol) {
		// Failing components keep index order, and the list goes to createResult even when it is
		// empty, so createResult alone decides whether null is returned.
		List<T> errors = new ArrayList<T>();
		// The count is read once, before the loop, and getComponent is called only for indices 0
		// to n-1.
		for (int i = 0, n = getComponentCount(mol); i < n; i++) {
			T component = getComponent(mol, i);
			if (check(mol, component)) {
				errors.add(component);
			}
		}
		return createResult(mol, errors);
	}

	/**
	 * Returns the number of components that should be checked
	 */
	protected abstract int getComponentCount(Molecule mol);

	/**
	 * Returns the component with the given index
	 */
	protected abstract T getComponent(Molecule mol, int i);

	/**
	 * Checks one component.
	 * @return true if the component is erroneous
	 */
	protected abstract boolean check(Molecule mol, T component);

	/**
	 * Creates the result of the checker algorithm
	 * @param errors the erroneous components, maybe empty
	 * @return the result, or null if there is no error
	 */
	protected abstract StructureCheckerResult createResult(Molecule mol, List<T> errors);
}
