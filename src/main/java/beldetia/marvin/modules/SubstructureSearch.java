package beldetia.marvin.modules;

import beldetia.sss.search.StructureSearch;
import beldetia.struc.Molecule;

/**
 * Plain substructure matcher for the program's own uses (functional group
 * checks, name generation): finds the query in the target with the atom by
 * atom matcher of the structure search, without licence, standardization or
 * Markush handling. Hits are reported once per set of target atoms.
 */
public class SubstructureSearch {

    /** Error of the search, e.g. a missing query or target. */
    public static class SearchException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public SearchException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final StructureSearch searcher = new StructureSearch();
    private int[] result = null;

    public SubstructureSearch() {
        searcher.setSearchType(2);
    }

    public void setQuery(Molecule query) {
        searcher.setQuery(query);
        // Cleared so getResult never reports a hit of the previous query.
        result = null;
    }

    public void setTarget(Molecule target) {
        searcher.setTarget(target);
        // Cleared so getResult never reports a hit in the previous target.
        result = null;
    }

    /**
     * @param ignore true: bonds of any type match each other
     */
    public void setIgnoreBondType(boolean ignore) {
        searcher.getSearchOptions().setVagueBondLevel(ignore ? 3 : 0);
    }

    /**
     * Starts the search.
     * @return whether there is a hit; {@link #getResult()} gives it
     */
    public boolean findFirst() {
        try {
            result = searcher.findFirst();
        } catch (beldetia.sss.search.SearchException e) {
            // Rethrown as this class's unchecked exception, keeping the original as cause.
            throw new SearchException(e.getMessage(), e);
        }
        return result != null;
    }

    /**
     * @return whether there is a next hit
     */
    public boolean findNext() {
        try {
            result = searcher.findNext();
        } catch (beldetia.sss.search.SearchException e) {
            throw new SearchException(e.getMessage(), e);
        }
        return result != null;
    }

    /**
     * @return the last hit: the target atom index of each query atom, or
     * null
     */
    public int[] getResult() {
        // A copy is returned, so callers cannot change the stored hit. It is null before any
        // search, after a miss, or after the query or target changed.
        return result == null ? null : result.clone();
    }
}
