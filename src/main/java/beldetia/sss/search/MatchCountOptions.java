package beldetia.sss.search;

/**
 * A condition on the number of hits: a comparison with one value
 * (<code>"=", "<", "<=", ">", ">="</code>) or a range with inclusive or
 * exclusive ends.
 */
public class MatchCountOptions implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private final int low;
    private final boolean lowIncluded;
    private final int high;
    private final boolean highIncluded;

    /**
     * @param operator one of =, &lt;, &lt;=, &gt;, &gt;=
     * @param value the value compared with
     */
    public MatchCountOptions(String operator, int value) {
        // Surrounding spaces are allowed, so " <= " is read as "<=".
        String op = operator.trim();
        if (op.equals("=")) {
            low = value;
            high = value;
            lowIncluded = true;
            highIncluded = true;
        } else if (op.equals("<") || op.equals("<=")) {
            // "< 3" gives the range [0, 3), which accepts 0, 1 and 2.
            low = 0;
            lowIncluded = true;
            high = value;
            highIncluded = op.equals("<=");
        } else if (op.equals(">") || op.equals(">=")) {
            low = value;
            lowIncluded = op.equals(">=");
            // With ">" or ">=" the upper end is Integer.MAX_VALUE, which getCountLimit and
            // toString treat as unbounded.
            high = Integer.MAX_VALUE;
            highIncluded = true;
        } else {
            throw new IllegalArgumentException("Unknown match count operator: " + operator);
        }
    }

    /**
     * @param low lower end
     * @param lowIncluded whether the lower end is allowed
     * @param high upper end
     * @param highIncluded whether the upper end is allowed
     */
    public MatchCountOptions(int low, boolean lowIncluded, int high, boolean highIncluded) {
        this.low = low;
        this.lowIncluded = lowIncluded;
        this.high = high;
        this.highIncluded = highIncluded;
    }

    /**
     * @param count a number of hits
     * @return whether it meets the condition
     */
    public boolean accepts(int count) {
        // With low 3 excluded, a count of 3 fails and a count of 4 passes.
        boolean aboveLow = lowIncluded ? count >= low : count > low;
        boolean belowHigh = highIncluded ? count <= high : count < high;
        return aboveLow && belowHigh;
    }

    /**
     * @return the number of hits after which counting can stop: one more
     * than the largest accepted count (Integer.MAX_VALUE if unbounded)
     */
    public int getCountLimit() {
        if (high == Integer.MAX_VALUE) {
            // With no upper end, the limit is the smallest accepted count: ">= 5" gives 5 and ">
            // 5" gives 6.
            return lowIncluded ? low : low + 1;
        }
        // "<= 3" and "= 3" give 4, and "< 3" gives 3.
        return highIncluded ? high + 1 : high;
    }

    public int getLow() {
        return low;
    }

    public boolean isLowIncluded() {
        return lowIncluded;
    }

    public int getHigh() {
        return high;
    }

    public boolean isHighIncluded() {
        return highIncluded;
    }

    @Override
    public String toString() {
        return (lowIncluded ? "[" : "(") + low + ", "
            + (high == Integer.MAX_VALUE ? "inf" : Integer.toString(high)) + (highIncluded ? "]" : ")");
    }
}
