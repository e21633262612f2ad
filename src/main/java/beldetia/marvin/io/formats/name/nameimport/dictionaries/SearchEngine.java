package beldetia.marvin.io.formats.name.nameimport.dictionaries;

/**
 * Source of exact-phrase hit counts used for dictionary decisions.
 */
public interface SearchEngine {
    /**
     * Searches for the given string exactly (including quotes).
     *
     * @param query the search query
     * @return the number of search results, not including the quotes in the query
     */
    int getHitCount(String query);
}
