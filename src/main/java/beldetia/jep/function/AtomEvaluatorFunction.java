/*
 * Evaluates an inner expression once per atom of a target molecule and pushes the per-atom
 * results. run sorts the stack parameters into a target molecule, atom indices, a filter
 * expression string and one extra argument. It compiles the filter into innerJEP, then calls
 * evaluate with innerContext pointed at the molecule, and evaluate steps innerContext through the
 * chosen atoms. Subclasses override evaluate to change what is collected, and override newInstance
 * so that getFunction copies keep their type.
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

/**
 * Base class for atom-centered filtering and evaluating functions.
 * 
 */
@SuppressWarnings("unchecked")
public class AtomEvaluatorFunction extends EvaluatorFunction {

    /**
     * Compiled from the first filter string this instance sees; later calls reuse it even if they
     * pass a different string.
     */
    protected ChemJEP innerJEP = null;
    protected AtomContext innerContext = new AtomContext();
    protected Molecule target = null;
    /**
     * Indices of the atoms to evaluate; null means every atom of target.
     */
    protected int[] atoms = null;
    /**
     * Holds the single parameter that is not a molecule, atom, index array or string; a second
     * such parameter is rejected.
     */
    protected Object arg = null;

    public AtomEvaluatorFunction() {
        super(-1);
    }

    protected AtomEvaluatorFunction newInstance() {
        return new AtomEvaluatorFunction();
    }

    /**
     * Returns one double per selected atom in selection order, so atoms {3, 4} give a length-2
     * array; with no index list the length equals the atom count.
     */
    protected Object evaluate() throws ParseException {
        int len = atoms != null ? atoms.length : target.getAtomCount();
        double[] res = new double[len];
        for (int i = 0; i < len; i++) {
            int index = atoms != null ? atoms[i] : i;
            innerContext.setAtom(index);
            res[i] = innerJEP.evaluate_double(innerContext);
        }
        return res;
    }

    public void run(Stack inStack) throws ParseException {
        target = null;
        atoms = null;
        arg = null;
        int atomPars = 0;
        boolean lastIsMolecule = false;
        int i = curNumberOfParameters - 1;
        ArrayList list = new ArrayList(curNumberOfParameters);
        // Parameters come off the stack last first. A number counts as an atom index unless it is
        // the last parameter, and a MolAtom always counts. Molecules go to target instead of list,
        // so with several the first parameter wins.
        for (; i >= 0; i--) {
            Object o = inStack.pop();
            if (o instanceof Molecule) {
                target = (Molecule)o;
                if (i == curNumberOfParameters - 1) {
                    lastIsMolecule = true;
                }
            } else {
                list.add(o);
                if (!(i < (curNumberOfParameters - 1)) 
                        || !(o instanceof Number)) {
                    if (!(o instanceof MolAtom)) {
                        continue;
                    }
                }
                atomPars++;
            }
        }
        if (target == null) {
            target = (Molecule)callback("mol", null);
        }
        if (atomPars > 0) {
            atoms = new int[atomPars];
        }
        int atIndex = 0;
        String filter = null;
        // Walks list backwards to restore parameter order. Example: ("expr", 3, 4, mol) gives
        // atoms {3, 4}, but ("expr", 3, 4) gives atoms {3} and arg 4, because a trailing number is
        // only an index when a molecule follows it.
        for (i = list.size() - 1; i >= 0; i--) {
            Object o = list.get(i);
            if ((i > 0 || lastIsMolecule) && o instanceof Number) {
                atoms[atIndex++] = getInt(o);
            } else if (o instanceof MolAtom) {
                MolAtom a = (MolAtom)o;
                if (target == null) {
                    target = (Molecule)a.getParent();
                }
                int idx = target.indexOf((MolAtom)o);
                if (idx == -1) {
                    throw new ParseException(
                            "atom parameter does not belong to the "
                                    + "target molecule");
                }
                atoms[atIndex++] = idx;
            } else if (o instanceof int[]) {
                // An index array replaces the whole selection, including indices gathered before
                // it.
                atoms = (int[])o;
            } else if (o instanceof String) {
                filter = (String)o;
            } else if (arg == null) {
                arg = o;
            } else {
                throw new ParseException("Illegal argument: " + o);
            }
        }
        if (target == null) {
            atoms = null;
            arg = null;
            inStack.push(UNDECIDED);
            return;
        }
        if (filter == null) {
            throw new ParseException("No filtering condition specified.");
        }
        if (innerJEP == null) {
            innerJEP = compile(filter, AtomContext.class);
        }
        // Per-call state is reset after evaluation so this instance can be reused for the next
        // call; the reset also runs if evaluate throws.
        innerContext.setMolecule(target);
        Object result;
        try {
            result = evaluate();
        } finally {
            innerContext.setMolecule(null);
            target = null;
            atoms = null;
            arg = null;
        }
        inStack.push(result);
    }

    public PostfixMathCommandI getFunction() {
        // Each use gets a fresh instance sharing only the JEP and evaluator, so per-call fields
        // and the cached innerJEP are not shared between uses.
        AtomEvaluatorFunction f = newInstance();
        f.setJEP(getJEP());
        f.setEvaluator(getEvaluator());
        return f;
    }
}
