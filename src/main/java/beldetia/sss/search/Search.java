package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Base class of the structure searchers: a query is looked for in a target.
 * A hit is an array indexed by the query atoms holding the matching target
 * atom indexes (negative for query atoms without a target atom, like
 * hydrogens matched by implicit ones).
 */
public abstract class Search implements SearchConstants {

    /** The options of the search. */
    protected MolSearchOptions searchOptions = new MolSearchOptions();

    /** Number of valid entries in the pre-match arrays. */
    protected int preMatchLength = 0;
    /** Query atoms of the pre-matched (query, target) atom pairs. */
    protected int[] preMatchQueryAtoms = null;
    /** Target atoms of the pre-matched (query, target) atom pairs. */
    protected int[] preMatchTargetAtoms = null;

    /** Set by {@link #stop()}, cleared when a new search starts. */
    protected volatile boolean stopped = false;

    public abstract void setQuery(Molecule mol);

    /**
     * @param mol the query
     * @param exclude indexes of query atoms left out of the hits
     */
    public abstract void setQuery(Molecule mol, int[] exclude);

    public abstract void setTarget(Molecule mol);

    /**
     * @param mol the target
     * @param exclude indexes of target atoms no hit may use
     */
    public abstract void setTarget(Molecule mol, int[] exclude);

    public abstract Molecule getQuery();

    public abstract Molecule getTarget();

    /** @return the query being matched (the query itself here) */
    public Molecule getMatchingQuery() {
        return getQuery();
    }

    /** @return whether the query has a hit in the target */
    public abstract boolean isMatching() throws SearchException;

    /** @return the first hit, null if there is none */
    public abstract int[] findFirst() throws SearchException;

    /** @return the next hit, null if there is no more */
    public abstract int[] findNext() throws SearchException;

    /**
     * @return all hits, null if there is none
     */
    public int[][] findAll() throws SearchException {
        ArrayList<int[]> hits = new ArrayList<int[]>();
        for (int[] hit = findFirst(); hit != null; hit = findNext()) {
            hits.add(hit);
        }
        return hits.isEmpty() ? null : hits.toArray(new int[hits.size()][]);
    }

    /**
     * @return the number of hits
     */
    public int getMatchCount() throws SearchException {
        int[][] all = findAll();
        return all == null ? 0 : all.length;
    }

    /** Stops a running search; the searching call returns no more hits. */
    public void stop() {
        stopped = true;
    }

    /**
     * Requires the query atom to match the target atom.
     * @param queryAtom query atom index
     * @param targetAtom target atom index
     */
    public void addMatch(int queryAtom, int targetAtom) {
        addMatch(new int[] {queryAtom}, new int[] {targetAtom}, 1);
    }

    /**
     * Requires queryAtoms[i] to match targetAtoms[i] for i &lt; length.
     */
    public void addMatch(int[] queryAtoms, int[] targetAtoms, int length) {
        if (length <= 0 || queryAtoms == null || targetAtoms == null) {
            return;
        }
        int[] q = new int[preMatchLength + length];
        int[] t = new int[preMatchLength + length];
        if (preMatchLength > 0) {
            System.arraycopy(preMatchQueryAtoms, 0, q, 0, preMatchLength);
            System.arraycopy(preMatchTargetAtoms, 0, t, 0, preMatchLength);
        }
        System.arraycopy(queryAtoms, 0, q, preMatchLength, length);
        System.arraycopy(targetAtoms, 0, t, preMatchLength, length);
        preMatchQueryAtoms = q;
        preMatchTargetAtoms = t;
        preMatchLength += length;
    }

    /** Removes the pre-matched atom pairs. */
    public void clearMatch() {
        preMatchLength = 0;
        preMatchQueryAtoms = null;
        preMatchTargetAtoms = null;
    }

    /**
     * @param hit a hit
     * @return for each checked stereo feature (Integer query atom index, or
     * the bond as "i-j" for double bonds) Boolean.TRUE if its configuration
     * is the same in the target, FALSE if it is inverted; empty here
     */
    Hashtable getStereoMatchingDirections(int[] hit) {
        return new Hashtable();
    }

    /**
     * @param hit a hit
     * @return the hit with a group of target atoms per query atom, or null
     * if the searcher makes single atom hits only
     */
    public int[][] getGroupHit(int[] hit) {
        return null;
    }

    /**
     * @return the undefined R atom matching this searcher uses when the
     * options leave it open (2: decided by the options)
     */
    protected int getDefaultUndefinedRAtom() {
        return UNDEF_R_MATCHING_GROUP;
    }

    public MolSearchOptions getSearchOptions() {
        return searchOptions;
    }

    public void setSearchOptions(MolSearchOptions options) {
        searchOptions = options;
        searchOptions.setDirty(true);
    }

    public void setSearchType(int type) {
        searchOptions.setSearchType(type);
    }

    public boolean isOrderSensitiveSearch() {
        return searchOptions.isOrderSensitiveSearch();
    }

    public void setOrderSensitiveSearch(boolean b) {
        searchOptions.setOrderSensitiveSearch(b);
    }

    /** @return a short text of the query for messages */
    public String getQueryAsString() {
        return describe(getQuery());
    }

    /** @return a short text of the target for messages */
    public String getTargetAsString() {
        return describe(getTarget());
    }

    /** Atoms with charges and isotopes, then the bonds as i-j:type. */
    static String describe(Molecule m) {
        if (m == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (i > 0) {
                sb.append(',');
            }
            if (a.getMassno() > 0) {
                sb.append(a.getMassno());
            }
            sb.append(a.getSymbol());
            if (a.getCharge() != 0) {
                sb.append(a.getCharge() > 0 ? "+" : "").append(a.getCharge());
            }
        }
        sb.append(' ');
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            if (i > 0) {
                sb.append(',');
            }
            sb.append(m.indexOf(b.getAtom1())).append('-').append(m.indexOf(b.getAtom2()))
              .append(':').append(b.getType());
        }
        return sb.toString();
    }

    /**
     * Whether a query bond type matches a target bond type: any (8) matches
     * everything, 5, 6 and 7 match single or double, single or aromatic,
     * double or aromatic, other types match the same type.
     */
    public static boolean areMatchingBondTypes(int queryType, int targetType) {
        switch (queryType) {
            case MolBond.ANY:
                return true;
            case MolBond.SINGLE_OR_DOUBLE:
                return targetType == MolBond.SINGLE || targetType == MolBond.DOUBLE
                    || targetType == MolBond.SINGLE_OR_DOUBLE;
            case MolBond.SINGLE_OR_AROMATIC:
                return targetType == MolBond.SINGLE || targetType == MolBond.AROMATIC
                    || targetType == MolBond.SINGLE_OR_AROMATIC;
            case MolBond.DOUBLE_OR_AROMATIC:
                return targetType == MolBond.DOUBLE || targetType == MolBond.AROMATIC
                    || targetType == MolBond.DOUBLE_OR_AROMATIC;
            default:
                return queryType == targetType;
        }
    }
}
