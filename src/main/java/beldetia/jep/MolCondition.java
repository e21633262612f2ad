package beldetia.jep;

import beldetia.struc.Molecule;

/**
 * A yes/no condition on a molecule, offered to expressions by
 * {@link beldetia.jep.function.MolConditionFunction}.
 */
public interface MolCondition {

    /**
     * @param mol the molecule
     * @return true if the molecule satisfies the condition
     * @throws ConditionException if the condition cannot be checked
     */
    boolean check(Molecule mol) throws ConditionException;
}
