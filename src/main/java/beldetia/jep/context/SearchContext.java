/*
 * Extends the molecule context for substructure search: the inherited molecule is the target, and
 * a query, a query fingerprint, a hit array and an atom-map table are added. setQuery rebuilds the
 * table from the query atoms' map numbers, so a map number can be turned into a query atom index
 * and then, through the hit array, into a target atom index. callback lets the molecule context
 * answer first, then handles the search names. It returns ParseException objects for undefined
 * values and null for names it does not know.
 */
package beldetia.jep.context;

import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * Contextual evaluation of match functions
 *
 *
 */

public class SearchContext extends MolContext {

    public static String[] CFNS = {
        "mol", "target", "query", "m",
        "hit", "h", "hm", "hitmap",
        "fingerprint", "tfingerprint", "qfingerprint"
    };
    
    /**
     * Map numbers index the table directly, so only map numbers below 1024 have a slot.
     */
    protected static final int MAXMAPS = 1024;

    private Molecule query = null;

    private int[] queryFingerprint = null;

    /**
     * map[n] holds the query atom index carrying map number n, or -1 when there is none. The array
     * is allocated once and refilled by setQuery and clear.
     */
    private int[] map = new int[MAXMAPS];
    private int[] hit = null; // hit[query atom index] = target atom index

    public SearchContext() {}

    public String[] getContextFunctionNames() {
        return CFNS;
    }

    public Object callback(String name, Object param) {
        // "mol" and "fingerprint" are answered here by the molecule context; "target" and
        // "tfingerprint" below give the same target data under search names.
        Object result = super.callback(name, param);
        if (result != null) {
            return result;
        }
        if (name.equalsIgnoreCase("target")) {
            return getTarget();
        }
        if (name.equalsIgnoreCase("tfingerprint")) {
            return getFingerprint(param);
        }
        if (name.equalsIgnoreCase("query")) {
            return (query != null || queryFingerprint != null) ?
                   query :
                   (Object)new ParseException("Undefined symbol: query");
        }
        if (name.equalsIgnoreCase("qfingerprint")) {
            return getQueryFingerprint(param);
        }

        // Turns a map number into a query atom index: if query atom 4 has map 7, m(7) gives 4.
        if (name.equalsIgnoreCase("m")) {
            if (query == null) {
                return new ParseException("Undefined symbol: query");
            }

            int v = ((Number)param).intValue();
            return (map[v] != -1) ?
                new Integer(map[v]) :
                (Object)new ParseException("Undefined map: " + v);
        }

        if (name.equalsIgnoreCase("hit") || name.equalsIgnoreCase("h")) {
            if (hit == null) {
                return new ParseException("Undefined symbols: hit, h");
            }

            // With an argument, gives the target atom for one query atom, or null when that target
            // index is outside the target's atoms; with no argument, gives the whole array.
            if (param != null) {
                int q = ((Number)param).intValue();
                int t = hit[q];
                return (isValidTargetAtomIndex(t)) ? new Integer(t) : null;
            }
            return hit;
        }

        if (name.equalsIgnoreCase("hitmap") || name.equalsIgnoreCase("hm")) {
            if (query == null || hit == null) {
                return new ParseException("Undefined symbols: hitmap, hm");
            }

            int v = ((Number)param).intValue();
            if (map[v] == -1) {
                return new ParseException("Undefined map: " + v);
            }

            // Two lookups: map 7 gives query atom 4, and hit[4] = 12 gives target atom 12,
            // provided the target has more than 12 atoms.
            int ha = hit[map[v]];
            return (isValidTargetAtomIndex(ha)) ? new Integer(ha) : null;
        }

        return null;
    }

    /**
     * Validates hit atom index.
     */
    private boolean isValidTargetAtomIndex(int i) {
        // This check uses the target's atom count, so a target must be set before hit, h, hitmap
        // or hm is asked for an index.
        return (i >= 0 && i < getTarget().getAtomCount());
    }

    public void setTarget(Molecule mol) {
        setMolecule(mol);
    }

    public Molecule getTarget() {
        return getMolecule();
    }

    public void setQuery(Molecule m) {
        query = m;

        // The table is reset first so that entries from an earlier query do not remain. Map 0
        // means unmapped and is skipped. The loop runs downward, so when two atoms share a map
        // number, the lower atom index is written last and wins.
        Arrays.fill(map, -1);
        if (m != null) {
            int i = m.getAtomCount();
            while (--i >= 0) {
                int atommap = m.getAtom(i).getAtomMap();
                if (atommap != 0) {
                    map[atommap] = i;
                }
            }
        }
    }

    public Molecule getQuery() {
        return query;
    }

    public void setTargetFingerprint(int[] ti) {
        setFingerprint(ti);
    }

    public int[] getTargetFingerprint() {
        return getFingerprint();
    }

    public void setQueryFingerprint(int[] qi) {
        queryFingerprint = qi;
    }

    public int[] getQueryFingerprint() {
        return queryFingerprint;
    }

    /**
     * Returns the internal fingerprint array if (molecule == key).
     */
    protected int[] getQueryFingerprint(Object key) {
        // The query is compared by identity, as in the molecule context, so the query fingerprint
        // is only paired with this exact query object.
        return (query == key) ? queryFingerprint : null;
    }

    public void setHit(int[] h) {
        hit = h;
    }

    public void clear() {
        // The map table is reset as well as the query, so "m" and "hitmap" find nothing until a
        // new query is set.
        super.clear();
        Arrays.fill(map, -1);
        query = null;
        hit = null;
    }
}
