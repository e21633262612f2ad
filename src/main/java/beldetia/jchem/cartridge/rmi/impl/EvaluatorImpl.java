/*
 * Each public method runs the same path through evaluateUc: it reads the molecule bytes,
 * standardizes them with a pooled Standardizer when the configuration yields one, compiles the
 * expression with one shared evaluator and evaluates it on a MolContext of the molecule. The raw
 * result is then turned into text. Whole numbers and booleans become compact integer strings,
 * molecules are exported in the output format, and array results are converted element by element.
 * Any failure goes to RmiExceptionHandler, and null is returned if the handler does not throw.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.formats.MolExporter;
import beldetia.jchem.cartridge.rmi.Evaluator;
import beldetia.jchem.cartridge.util.Pools;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.CxOptions;
import beldetia.util.MolHandler;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The EvaluatorServer service: evaluates Chemical Terms expressions on a structure.
 * The structure is standardized with the given configuration first (when there is one).
 * <p>
 * {@link #evaluateToNumeric} takes the expression itself; {@link #evaluate} and
 * {@link #evaluateToArray} take the operator's option string, whose {@code chemTerms} option
 * is the expression and whose {@code outFormat} option is the format of a molecule result
 * (default smiles).
 */
public class EvaluatorImpl implements Evaluator {

    private static final Logger logger = Logger.getLogger(EvaluatorImpl.class.getName());

    /**
     * Created lazily on first use and then shared by all calls; reads and writes happen only under
     * the EvaluatorImpl.class lock.
     */
    private static beldetia.jep.Evaluator evaluator;

    /**
     * Being static synchronized, this takes the same class lock as the block in evaluateUc, which
     * calls it while already holding that lock.
     */
    private static synchronized beldetia.jep.Evaluator getEvaluator() throws Exception {
        if (evaluator == null) {
            evaluator = new beldetia.jep.Evaluator();
        }
        return evaluator;
    }

    private static Object evaluateUc(byte[] mol, String stdrConfig, String expression)
            throws Exception {
        // A blank or whitespace-only expression is rejected before any molecule parsing or
        // standardizer borrowing happens.
        if (expression == null || expression.trim().length() == 0) {
            throw new IllegalArgumentException("No Chemical Terms expression given");
        }
        Molecule m = new MolHandler(mol).getMolecule();
        // A null standardizer means no standardization. The finally block returns the standardizer
        // to the pool even when standardize throws.
        Standardizer standardizer = Pools.getCreateStandardizer(stdrConfig);
        if (standardizer != null) {
            try {
                standardizer.standardize(m);
            } finally {
                Pools.recycleStandardizer(stdrConfig, standardizer);
            }
        }
        ChemJEP jep;
        // Only compilation is serialized on the class lock; the compiled ChemJEP is evaluated
        // outside the lock.
        synchronized (EvaluatorImpl.class) {
            jep = getEvaluator().compile(expression, MolContext.class);
        }
        Object result = jep.evaluate(new MolContext(m));
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("expression=" + expression + ", result=" + result);
        }
        return result;
    }

    /**
     * Booleans map to 1 or 0. A whole value below 1e15 drops its fraction, so 3.0 gives "3" while
     * 2.5 gives "2.5". Larger values such as 1e16 keep the double form "1.0E16". Infinity passes
     * the rint test and needs the isInfinite check to print "Infinity", and NaN fails the rint
     * test.
     */
    private static String numberToString(Object o) {
        if (o instanceof Boolean) {
            return ((Boolean) o).booleanValue() ? "1" : "0";
        }
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
                return Long.toString((long) d);
            }
            return Double.toString(d);
        }
        return o == null ? null : o.toString();
    }

    private static String toText(Object o, String outFormat) throws Exception {
        if (o instanceof Molecule) {
            return MolExporter.exportToFormat((Molecule) o, outFormat);
        }
        return numberToString(o);
    }

    /**
     * Double arrays go through numberToString, int arrays print directly, and object arrays go
     * through toText so that molecule elements are exported. Any other value becomes a one-element
     * array.
     */
    private static String[] toArray(Object o, String outFormat) throws Exception {
        if (o instanceof double[]) {
            double[] d = (double[]) o;
            String[] s = new String[d.length];
            for (int i = 0; i < d.length; i++) {
                s[i] = numberToString(Double.valueOf(d[i]));
            }
            return s;
        }
        if (o instanceof int[]) {
            int[] d = (int[]) o;
            String[] s = new String[d.length];
            for (int i = 0; i < d.length; i++) {
                s[i] = Integer.toString(d[i]);
            }
            return s;
        }
        if (o instanceof Object[]) {
            Object[] a = (Object[]) o;
            String[] s = new String[a.length];
            for (int i = 0; i < a.length; i++) {
                s[i] = toText(a[i], outFormat);
            }
            return s;
        }
        return new String[] { toText(o, outFormat) };
    }

    public String evaluateToNumeric(byte[] mol, String stdrConfig, String chemTerms)
            throws RemoteException {
        try {
            // The result goes straight to numberToString, so a molecule result yields its toString
            // text rather than an export in any format.
            return numberToString(evaluateUc(mol, stdrConfig, chemTerms));
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return null;
        }
    }

    public String evaluate(byte[] mol, String stdrConfig, String options) throws RemoteException {
        try {
            CxOptions cx = new CxOptions(options);
            Object o = evaluateUc(mol, stdrConfig, cx.getStringValue("chemTerms"));
            return toText(o, cx.getStringValue("outFormat", "smiles"));
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return null;
        }
    }

    public String[] evaluateToArray(byte[] mol, String stdrConfig, String options)
            throws RemoteException {
        try {
            CxOptions cx = new CxOptions(options);
            Object o = evaluateUc(mol, stdrConfig, cx.getStringValue("chemTerms"));
            return toArray(o, cx.getStringValue("outFormat", "smiles"));
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return null;
        }
    }
}
