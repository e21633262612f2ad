package beldetia.sss.search;

/**
 * Options of a structure search in a database table: the
 * {@link MolSearchOptions} plus the limits of the result (number of hits,
 * running time) and an SQL query whose first column gives the ids the search
 * is restricted to.
 */
public class JChemSearchOptions extends MolSearchOptions {
    private static final long serialVersionUID = 1L;

    /**
     * A value of 0 means no limit for both this and maxTime. The setters reject negative values,
     * so neither field is ever below 0.
     */
    private int maxResultCount = 0;
    private long maxTime = 0;
    private String filterQuery = null;

    public JChemSearchOptions() {
    }

    /**
     * @param searchType the search type
     */
    public JChemSearchOptions(int searchType) {
        super(searchType);
    }

    /** @return the largest number of hits returned, 0 for no limit */
    public int getMaxResultCount() {
        return maxResultCount;
    }

    public void setMaxResultCount(int n) {
        if (n < 0) {
            throw new IllegalArgumentException("Negative result count limit: " + n);
        }
        maxResultCount = n;
        // The options are marked changed, so MolSearch passes them to its sub-searcher again
        // before the next search.
        dirty = true;
    }

    /** @return the longest running time in milliseconds, 0 for no limit */
    public long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(long ms) {
        if (ms < 0) {
            throw new IllegalArgumentException("Negative time limit: " + ms);
        }
        maxTime = ms;
        dirty = true;
    }

    /** @return the SQL query of the ids to search among, or null */
    public String getFilterQuery() {
        return filterQuery;
    }

    public void setFilterQuery(String sql) {
        filterQuery = sql;
        dirty = true;
    }

    /**
     * Copies the options; the database limits too if the destination is
     * also a JChemSearchOptions.
     */
    @Override
    public void clonecopy(MolSearchOptions o) {
        super.clonecopy(o);
        // The copy goes into o, so the database fields are set only when the destination can hold
        // them.
        if (o instanceof JChemSearchOptions) {
            JChemSearchOptions j = (JChemSearchOptions) o;
            j.maxResultCount = maxResultCount;
            j.maxTime = maxTime;
            j.filterQuery = filterQuery;
        }
    }

    @Override
    public Object clone() {
        // The copy starts from a fresh instance, and clonecopy then fills every field, the
        // database ones included.
        JChemSearchOptions o = new JChemSearchOptions();
        clonecopy(o);
        return o;
    }

    @Override
    public String toString() {
        return super.toString() + " maxResultCount:" + maxResultCount + " maxTime:" + maxTime;
    }

    /**
     * Also reads <code>maxResultCount</code> and <code>maxTime</code>
     * items besides those of {@link MolSearchOptions#setOptions(String)}.
     */
    @Override
    public void setOptions(String options) {
        if (options == null) {
            return;
        }
        StringBuilder rest = new StringBuilder();
        // Items may be split by whitespace, by semicolons or by both. The English locale keeps the
        // prefix test free of default-locale case rules.
        for (String item : options.trim().split("[\\s;]+")) {
            String lower = item.toLowerCase(java.util.Locale.ENGLISH);
            try {
                if (lower.startsWith("maxresultcount:")) {
                    // 15 is the length of "maxresultcount:", so "maxResultCount:50" sets 50. The
                    // number is read from the item as given, not from its lowered form.
                    setMaxResultCount(Integer.parseInt(item.substring(15)));
                } else if (lower.startsWith("maxtime:")) {
                    setMaxTime(Long.parseLong(item.substring(8)));
                } else {
                    // Items that are not database limits go on to the base parser, separated by
                    // single spaces.
                    rest.append(item).append(' ');
                }
            } catch (NumberFormatException e) {
                // A malformed number is reported with its whole item. A negative number is
                // rejected by its setter instead.
                throw new IllegalArgumentException("Bad search option: " + item);
            }
        }
        super.setOptions(rest.toString());
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf lets two null filter queries compare equal.
        return o instanceof JChemSearchOptions && super.equals(o)
            && String.valueOf(filterQuery).equals(String.valueOf(((JChemSearchOptions) o).filterQuery));
    }

    @Override
    public int hashCode() {
        // Objects equal here also agree on the base fields, so the base hash keeps hashCode
        // consistent with equals.
        return super.hashCode();
    }
}
