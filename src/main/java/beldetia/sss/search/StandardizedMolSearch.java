package beldetia.sss.search;

/**
 * A {@link MolSearch} that standardizes both the query and the target
 * before searching (by its standardizer if one is set, else by
 * aromatization).
 */
public class StandardizedMolSearch extends MolSearch {

    public StandardizedMolSearch() {
        // With both flags on, the query and the target are both standardized before searching.
        isQueryStandardizable = true;
        isTargetStandardizable = true;
    }
}
