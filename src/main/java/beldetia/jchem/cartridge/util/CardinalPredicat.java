package beldetia.jchem.cartridge.util;

import java.util.Locale;

/**
 * A comparison of a number with a constant, as the right-hand side of a Chemical Terms
 * predicate: {@code <expression> <op> <number>} with op one of {@code < <= > >= = == != <>}
 * (the expression part is ignored, its value is given to {@link #isMatching}). A predicate
 * without comparison is true for every non-zero value.
 */
public class CardinalPredicat {

    /**
     * Two-character operators are listed before their one-character prefixes, so "<=" is not read
     * as "<" followed by "=5".
     */
    private static final String[] OPERATORS = { "<=", ">=", "==", "!=", "<>", "<", ">", "=" };

    private final String operator;
    private final double limit;

    /**
     * @throws IllegalArgumentException if the value compared with is no number
     */
    public CardinalPredicat(String predicate) {
        String op = null;
        int pos = -1;
        // Operators inside parentheses belong to function arguments and are skipped; only one at
        // depth 0 counts, and the first found wins.
        int depth = 0;
        for (int i = 0; i < predicate.length() && op == null; i++) {
            char c = predicate.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0) {
                for (String o : OPERATORS) {
                    if (predicate.startsWith(o, i)) {
                        op = o;
                        pos = i;
                        break;
                    }
                }
            }
        }
        // No top-level operator means the predicate is value != 0, so "f(x)" matches 1 or -2 but
        // not 0.
        if (op == null) {
            operator = "!=";
            limit = 0;
            return;
        }
        operator = op;
        // Everything after the operator is the limit, for example "mass() >= 300.5" gives 300.5.
        String v = predicate.substring(pos + op.length()).trim();
        try {
            limit = Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number in predicate " + predicate + ": " + v);
        }
    }

    public boolean isMatching(double value) {
        if (operator.equals("<")) {
            return value < limit;
        } else if (operator.equals("<=")) {
            return value <= limit;
        } else if (operator.equals(">")) {
            return value > limit;
        } else if (operator.equals(">=")) {
            return value >= limit;
        } else if (operator.equals("!=") || operator.equals("<>")) {
            return value != limit;
        }
        // Reached for "=" and "==", both exact equality of doubles.
        return value == limit;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "value %s %s", operator, limit);
    }
}
