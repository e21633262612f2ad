/*
 * Adapts a MolCondition to the expression language. run accepts at most one molecule argument and
 * otherwise falls back to the context molecule from callback("mol"), then pushes TRUE or FALSE
 * from condition.check. When no molecule is available it pushes UNDECIDED instead of failing, and
 * a ConditionException is rethrown wrapped in a ParseException.
 */
package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.jep.ConditionException;
import beldetia.jep.MolCondition;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.Stack;

/**
 * A wrapper for molecule condition checks.
 */
public class MolConditionFunction extends ChemFunction {

    /**
     * Used only to label the error messages in run.
     */
    private String id = null;
    private MolCondition condition = null;

    public MolConditionFunction(String id, MolCondition cond) throws ParseException {
        super(-1);
        this.id = id;
        this.condition = cond;
    }


    /**
     * Evaluates the function using the stack.
     *
     * @param inStack input stack
     */
    public void run(Stack inStack) throws ParseException {
        Molecule mol = null;

        if (curNumberOfParameters > 1) {
            throw new ParseException("More than 1 parameters in " + id + ": " + curNumberOfParameters);
        } else if (curNumberOfParameters == 1) {
            Object param = inStack.pop();
            if (param instanceof Molecule) {
                mol = (Molecule) param;
            } else {
                throw new ParseException("Parameter is not a molecule object in " + id + ": " + param);
            }
        } else {
            mol = (Molecule) callback("mol", null);
        }

        // Unlike IsMarkush, a missing context molecule is not an error here; the result is
        // UNDECIDED rather than an exception.
        if (mol == null) {
            // no molecule available
            inStack.push(UNDECIDED);
            return;
        }

        try {
            inStack.push(condition.check(mol) ? TRUE : FALSE);
        } catch (ConditionException e) {
            throw new ParseException(e);
        }
    }


}
