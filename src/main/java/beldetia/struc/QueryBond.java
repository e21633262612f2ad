package beldetia.struc;

/**
 * A query bond described by a SMARTS string.
 */
public class QueryBond extends MolBond {

    private static final long serialVersionUID = 1L;

    public QueryBond(MolAtom a1, MolAtom a2, String querystr) {
        super(a1, a2, MolBond.ANY);
        setQuerystr(querystr);
    }

    /** Sets the SMARTS string of the bond; a simple one also sets the bond type. */
    public void setQuerystr(String s) {
        // The string is stored even when null. For null or an unrecognized pattern the bond type
        // stays as it was, which is ANY after the constructor.
        setQuerystrInternal(s);
        if (s == null) {
            return;
        }
        // Only surrounding whitespace is ignored. A list such as "-,=,:" keeps the previous type.
        String q = s.trim();
        if ("-".equals(q)) {
            setFlags(SINGLE, TYPE_MASK);
        } else if ("=".equals(q)) {
            setFlags(DOUBLE, TYPE_MASK);
        } else if ("#".equals(q)) {
            setFlags(TRIPLE, TYPE_MASK);
        } else if (":".equals(q)) {
            setFlags(AROMATIC, TYPE_MASK);
        } else if ("-,=".equals(q) || "=,-".equals(q)) {
            setFlags(SINGLE_OR_DOUBLE, TYPE_MASK);
        } else if ("-,:".equals(q) || ":,-".equals(q)) {
            setFlags(SINGLE_OR_AROMATIC, TYPE_MASK);
        } else if ("=,:".equals(q) || ":,=".equals(q)) {
            setFlags(DOUBLE_OR_AROMATIC, TYPE_MASK);
        } else if ("~".equals(q)) {
            setFlags(ANY, TYPE_MASK);
        }
    }
}
