package beldetia.jchem.interop.core;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.struc.Molecule;

import java.util.Iterator;
import java.util.Map;

/**
 * Molecule helpers of the database integrations.
 */
public final class InteropMiscellanious {

    /**
     * Created on first use and shared by all callers. Only compile touches it, under the class
     * lock.
     */
    private static Evaluator evaluator;

    private InteropMiscellanious() {
    }

    /**
     * Each molecule in the format; a null molecule gives null.
     */
    public static String[] exportMoleculesToArray(Molecule[] mols, String format) {
        String[] result = new String[mols.length];
        for (int i = 0; i < mols.length; i++) {
            // Null entries stay null, so the results line up with mols by index.
            result[i] = mols[i] == null ? null : mols[i].toFormat(format);
        }
        return result;
    }

    /**
     * Synchronized, so the shared evaluator is created once and concurrent callers compile one at
     * a time.
     */
    private static synchronized ChemJEP compile(String expression) throws Exception {
        if (evaluator == null) {
            evaluator = new Evaluator();
        }
        return evaluator.compile(expression, MolContext.class);
    }

    /**
     * The values of user defined columns: each entry of the map is a column name and the
     * Chemical Terms expression that gives its value for the molecule.
     * @return {column name, value} rows in the map's order (a null result gives a null value)
     * @throws IllegalArgumentException if an expression cannot be evaluated
     */
    public static String[][] getXColNamesAndValues(Map colMap, Molecule mol) {
        String[][] result = new String[colMap.size()][];
        int ix = 0;
        // ix advances with the iterator, so the rows follow the map's iteration order.
        for (Iterator it = colMap.entrySet().iterator(); it.hasNext(); ix++) {
            Map.Entry e = (Map.Entry) it.next();
            Object v;
            try {
                // The expression is compiled again for each call. A null expression becomes the
                // text "null" through String.valueOf.
                v = compile(String.valueOf(e.getValue())).evaluate(new MolContext(mol));
            } catch (Exception ex) {
                // The column name is put in front of the message so the failing column can be
                // found.
                throw new IllegalArgumentException("Column " + e.getKey() + ": " + ex.getMessage(), ex);
            }
            result[ix] = new String[] { String.valueOf(e.getKey()), v == null ? null : v.toString() };
        }
        return result;
    }
}
