/*
 * Pops the function's arguments off the JEP stack and sorts them into a target molecule, a list of
 * atom indices, a condition string and at most one extra argument. It then evaluates the condition
 * once for each selected atom and pushes the results as a double array. run parses the arguments
 * and calls evaluate, which reads the shared fields target and atoms and the reused innerContext.
 * run clears those fields before and after each call. getFunction hands out fresh instances that
 * share the JEP and evaluator.
 */
package beldetia.jep.function;

import beldetia.jep.ChemJEP;
import beldetia.jep.EvaluatorFunction;
import beldetia.jep.context.AtomContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommandI;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Stack;

/** A function for filtering atoms in a molecule using a JEP expression. */

public class AtomEvaluatorFunction extends EvaluatorFunction {

    /**
     * Compiled from the condition string on the first run only; later runs reuse it whatever
     * condition they pass.
     */
    protected ChemJEP innerJEP = null;
    /**
     * Reused across calls; run sets its molecule before evaluate and resets it to null right
     * after.
     */
    protected AtomContext innerContext = new AtomContext();

    protected Molecule target = null;
    /**
     * Null means every atom of the target is evaluated, indices 0 to atom count minus one.
     */
    protected int[] atoms = null;
    /**
     * Holds at most one argument that is not a molecule, atom, number, int[] or string; a second
     * such argument raises ParseException.
     */
    protected Object arg = null;


    /** Creates a new instance. */

    public AtomEvaluatorFunction() {
        // -1 tells the JEP parser that the number of parameters is variable.
        super(-1);
    }


    protected AtomEvaluatorFunction newInstance() {
        return new AtomEvaluatorFunction();
    }


    protected Object evaluate()
        throws ParseException {

        // With atoms {3,7}, N is 2 and the context is pointed at atom 3, then atom 7; with no
        // atoms and a 5-atom target, atoms 0 to 4 are used.
        int N = atoms != null ? atoms.length : target.getAtomCount();
        double[] vals = new double[N];
        for (int i = 0; i < N; i++) {
            int idx = atoms != null ? atoms[i] : i;
            innerContext.setAtom(idx);
            // vals[i] belongs to atoms[i], or to atom i when no list was given.
            vals[i] = innerJEP.evaluate_double(innerContext);
        }

        return vals;
    }


    /** Inherited from PostfixMathCommand class. */

    public void run(Stack stack)
        throws ParseException {

        target = null;
        atoms = null;
        arg = null;
        int atomParams = 0;
        boolean lastIsMolecule = false;
        // The stack pops the last argument first, so params ends up holding the non-molecule
        // arguments in reverse order.
        int start = curNumberOfParameters - 1;
        ArrayList params = new ArrayList(curNumberOfParameters);
        for (int i = start; i >= 0; i--) {
            Object param = stack.pop();
            if (param instanceof Molecule) {
                target = (Molecule) param;
                // Marks that the final argument is a molecule, which lets the last non-molecule
                // argument still count as an atom index.
                if (i == start) {
                    lastIsMolecule = true;
                }
            } else {
                params.add(param);
                // && binds tighter than ||, so a MolAtom always counts, but a Number counts only
                // when it is not the final argument. For f(2, 5, "c") that gives atomParams 2.
                if (i < start && param instanceof Number
                    || param instanceof MolAtom) {
                    atomParams++;
                }
            }
        }

        if (target == null) {
            // Without a molecule argument, the target comes from the evaluator's "mol" callback.
            target = (Molecule) callback("mol", null);
        }

        if (atomParams > 0) {
            atoms = new int[atomParams];
        }

        int ap = 0;
        String condition = null;
        // Walking params backwards restores argument order. For f(2, 5, "c") this gives atoms
        // {2,5} and condition "c".
        for (int i = params.size() - 1; i >= 0; i--) {
            Object param = params.get(i);
            if ((i > 0 || lastIsMolecule) && param instanceof Number) {
                atoms[ap++] = getInt(param);
            } else if (param instanceof MolAtom) {
                MolAtom atom = (MolAtom) param;
                // If neither an argument nor the callback supplied a molecule, the atom's parent
                // becomes the target.
                if (target == null) {
                    target = (Molecule) atom.getParent();
                }
                int idx = target.indexOf((MolAtom) param);
                if (idx == -1) {
                    throw new ParseException
                        ("atom parameter does not belong to the target molecule");
                } else {
                    atoms[ap++] = idx;
                }
            } else if (param instanceof int[]) {
                // An int[] argument replaces the whole atom list, including indices already
                // collected.
                atoms = (int[]) param;
            } else if (param instanceof String) {
                condition = (String) param;
            } else {
                if (arg == null) {
                    arg = param;
                } else {
                    throw new ParseException("Illegal argument: " + param);
                }
            }
        }

        // UNDECIDED is pushed when no molecule could be found at all.
        if (target == null) {
            stack.push(UNDECIDED);
            return;
        }

        if (condition == null) {
            throw new ParseException("No filtering condition specified.");
        }

        Object result = null;
        if (innerJEP == null) {
            innerJEP = compile(condition, AtomContext.class);
        }

        innerContext.setMolecule(target);
        result = evaluate();
        innerContext.setMolecule(null);

        // Cleared so that no molecule or index list stays referenced between calls.
        target = null;
        atoms = null;
        arg = null;

        stack.push(result);
    }


    public PostfixMathCommandI getFunction() {
        // Each copy gets its own innerJEP and context, so it compiles its own condition on its
        // first run.
        AtomEvaluatorFunction result = newInstance();
        result.setJEP(getJEP());
        result.setEvaluator(getEvaluator());
        return result;
    }
}
