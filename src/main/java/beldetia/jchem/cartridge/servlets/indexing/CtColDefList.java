package beldetia.jchem.cartridge.servlets.indexing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The Chemical Terms columns of an index table, given as definition strings
 * {@code "colName=expression"} or {@code "colName colType=expression"}. Columns are NUMBER
 * unless a type is given. With "wcn" (with column name) definitions the column name is as
 * written; otherwise the name is made from the expression (letters and digits, prefixed
 * {@code ct_}) and, if the name is taken, numbered.
 */
public class CtColDefList {

    /** One column: name, SQL type and the Chemical Terms expression that fills it. */
    public static class CtColDef {
        private final String colName;
        private final String colType;
        private final String expression;

        public CtColDef(String colName, String colType, String expression) {
            this.colName = colName;
            this.colType = colType;
            this.expression = expression;
        }

        public String getColName() {
            return colName;
        }

        public String getColType() {
            return colType;
        }

        public String getExpression() {
            return expression;
        }

        @Override
        public String toString() {
            return colName + " " + colType + "=" + expression;
        }
    }

    private static final String DEFAULT_TYPE = "NUMBER";
    /**
     * Generated names stop at MAX_NAME - 4 characters, leaving room for a numeric suffix.
     */
    private static final int MAX_NAME = 30;

    private final List<CtColDef> defs = new ArrayList<CtColDef>();
    /**
     * Names are stored upper case, so clashes are found regardless of case.
     */
    private final Set<String> usedNames = new HashSet<String>();

    public CtColDefList() {
    }

    /**
     * @param existingColNames column names already in the table (not to be reused)
     */
    public CtColDefList(java.util.Collection<?> existingColNames) {
        if (existingColNames != null) {
            for (Object o : existingColNames) {
                // Locale.ENGLISH keeps the upper-casing the same whatever the default locale is.
                usedNames.add(o.toString().toUpperCase(Locale.ENGLISH));
            }
        }
    }

    /**
     * Adds the definitions; null adds nothing.
     * @param withColName whether each definition starts with the column name
     * @throws IllegalArgumentException on a malformed definition or a duplicate column name
     */
    public void addDefListStrings(String[] defStrings, boolean withColName) {
        if (defStrings == null) {
            return;
        }
        for (String s : defStrings) {
            if (s == null || s.trim().length() == 0) {
                continue;
            }
            // Null and blank entries are skipped rather than rejected.
            add(parse(s.trim(), withColName));
        }
    }

    private CtColDef parse(String s, boolean withColName) {
        if (!withColName) {
            return new CtColDef(generateName(s), DEFAULT_TYPE, s);
        }
        int eq = s.indexOf('=');
        // This rejects a definition with no '=', one with nothing before it, or one with nothing
        // after it.
        if (eq <= 0 || eq == s.length() - 1) {
            throw new IllegalArgumentException("Bad Chemical Terms column definition: " + s
                + " (expected name[ type]=expression)");
        }
        String head = s.substring(0, eq).trim();
        String expr = s.substring(eq + 1).trim();
        // The first space ends the name, and the rest is the type. For example, "logp
        // NUMBER(10,2)=logP()" gives the name logp and the type NUMBER(10,2).
        int sp = head.indexOf(' ');
        String name = sp < 0 ? head : head.substring(0, sp);
        String type = sp < 0 ? DEFAULT_TYPE : head.substring(sp + 1).trim();
        // The name must start with a letter, followed by letters, digits, '_', '$' or '#'.
        if (!name.matches("[A-Za-z][A-Za-z0-9_$#]*")) {
            throw new IllegalArgumentException("Bad column name in Chemical Terms column definition: " + s);
        }
        return new CtColDef(name, type, expr);
    }

    private String generateName(String expression) {
        StringBuilder b = new StringBuilder("ct_");
        // Each run of other characters becomes one '_'. For example, "logP()" gives "ct_logP_".
        for (int i = 0; i < expression.length() && b.length() < MAX_NAME - 4; i++) {
            char c = expression.charAt(i);
            // Only ASCII letters and digits are kept.
            if (Character.isLetterOrDigit(c) && c < 128) {
                b.append(c);
            } else if (b.charAt(b.length() - 1) != '_') {
                b.append('_');
            }
        }
        String base = b.toString();
        String name = base;
        // Numbering starts at 2: if "ct_logP_" is taken, then "ct_logP_2", then "ct_logP_3". The
        // name is reserved only later, in add.
        for (int n = 2; usedNames.contains(name.toUpperCase(Locale.ENGLISH)); n++) {
            name = base + n;
        }
        return name;
    }

    private void add(CtColDef d) {
        String key = d.getColName().toUpperCase(Locale.ENGLISH);
        // For written names this is the duplicate check. Generated names already avoid used names.
        if (!usedNames.add(key)) {
            throw new IllegalArgumentException("Column " + d.getColName() + " already exists");
        }
        defs.add(d);
    }

    public CtColDef[] toArray() {
        return defs.toArray(new CtColDef[defs.size()]);
    }
}
