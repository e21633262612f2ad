/*
 * Renders evaluation results as display strings by checking the value's runtime type in a fixed
 * order. Numbers go through a DecimalFormat, which defaults to two fraction digits. Collections
 * and object arrays are rendered recursively with that same formatter, so nested numbers share one
 * format. Molecules become SMARTS when they are queries and SMILES otherwise, and any unmatched
 * type falls back to its own toString.
 */
package beldetia.jep;

import beldetia.struc.Molecule;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Iterator;

/**
 * Utilities used by context functions
 *
 *
 */

public class EvaluatorUtils {

    static public String toString(Object value) {
        return toString(value, 2);
    }

    /**
     * A new DecimalFormat takes the default locale's symbols and grouping, so with 2 digits
     * 1234.567 prints as 1,234.57 in an English locale.
     */
    static public String toString(Object value, int maximumFractionDigits) {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(maximumFractionDigits);
        return toString(value, df);
    }

    static public String toString(Object value, DecimalFormat df) {
        // A null value, including a null element inside a collection or array, prints as the word
        // null.
        if (value == null) {
            return "null";
        }
        // Elements are joined with commas inside braces and each is formatted recursively; an
        // empty collection gives "{}".
        if (value instanceof Collection) {
            Iterator it = ((Collection)value).iterator();
            StringBuffer sb = new StringBuffer();
            sb.append("{");
            while (it.hasNext()) {
                sb.append(toString(it.next(), df));
                if (it.hasNext()) {
                    sb.append(",");
                }
            }
            sb.append("}");
            return new String(sb);
        }

        if (value instanceof Molecule) {
            return ((Molecule)value).isQuery() ?
                    ((Molecule)value).toFormat("smarts") :
                    ((Molecule)value).toFormat("smiles");
        }

        // NaN prints as an empty string, so missing values show as blanks.
        if (value instanceof Double) {
            double v = ((Double)value).doubleValue();
            return Double.isNaN(v) ? "" : df.format(v);
        }

        // Entries are joined with ";" with no brackets, and a NaN entry leaves an empty slot:
        // {1.5, NaN, 2} gives "1.5;;2".
        if (value instanceof double[]) {
            StringBuffer sb = new StringBuffer();
            double[] v = (double[])value;
            for (int i = 0; i < v.length; ++i) {
                if (i > 0) {
                    sb.append(";");
                }
                if (!Double.isNaN(v[i])) {
                    sb.append(df.format(v[i]));
                }
            }
            return new String(sb);
        }

        // Each row is bracketed with no separator between rows: {{1,2},{3}} gives "[1;2][3]".
        if (value instanceof int[][]) {
            int[][] m = (int[][])value;
            StringBuffer sb = new StringBuffer();
            for (int r = 0; r < m.length; ++r) {
                int[] row = m[r];
                sb.append("[");
                for (int c = 0; c < row.length; ++c) {
                    if (Double.isNaN(row[c])) {
                        sb.append("");
                    }
                    else {
                        sb.append(row[c]);
                    }
                    if (c < row.length - 1) {
                        sb.append(";");
                    }
                }
                sb.append("]");
            }
            return sb.toString();
        }

        if (value instanceof int[]) {
            StringBuffer sb = new StringBuffer();
            int[] v = (int[])value;
            for (int i = 0; i < v.length; ++i) {
                if (i > 0) {
                    sb.append(";");
                }
                sb.append(v[i]);
            }
            return new String(sb);
        }

        if (value instanceof long[]) {
            StringBuffer sb = new StringBuffer();
            long[] v = (long[])value;
            for (int i = 0; i < v.length; ++i) {
                if (i > 0) {
                    sb.append(";");
                }
                sb.append(v[i]);
            }
            return new String(sb);
        }

        // This check must come before the Object[] check, because a Molecule[] is also an
        // Object[]; molecules are put one per line instead of being joined with ";".
        if (value instanceof Molecule[]) {
            StringBuffer sb = new StringBuffer();
            Molecule[] v = (Molecule[])value;
            for (int i = 0; i < v.length; ++i) {
                if (i > 0) {
                    sb.append("\n");
                }
                sb.append(v[i].isQuery() ?
                    v[i].toFormat("smarts") :
                    v[i].toFormat("smiles"));
            }
            return new String(sb);
        }

        if (value instanceof Object[]) {
            StringBuffer sb = new StringBuffer();
            Object[] v = (Object[])value;
            for (int i = 0; i < v.length; ++i) {
                if (i > 0) {
                    sb.append(";");
                }
                // Elements recurse with the same formatter, so a Double inside an Object[] gets
                // the same fraction digits.
                sb.append(toString(v[i], df));
            }
            return new String(sb);
        }

        // The fallback covers every type not checked above, for example Integer and String.
        return value.toString();
    }
}
