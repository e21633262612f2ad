package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * A structure search over an index: the query structure, the search options
 * (as a TableScanInfo) and the optional profiling session id.
 */
public class SearchInfo extends TableScanInfo {
    private static final long serialVersionUID = 1L;

    private String query;
    private Long profileId;
    /**
     * On unless setEarlyResults(false) is called; the constructor does not take this flag.
     */
    private boolean earlyResults = true;

    public SearchInfo(JCartIndexDescriptor idesc, UserInfo userInfo, int threadCount,
            String query, String predicateInfo, String options, Long profileId) {
        // The predicate info goes to the superclass as in EvalChemTermInfo; only the query
        // structure and profile id are kept here.
        super(idesc, userInfo, threadCount, predicateInfo, options);
        this.query = query;
        this.profileId = profileId;
    }

    public String getQuery() {
        return query;
    }

    /**
     * @return the profiler session id, or null if the search is not profiled
     */
    public Long getProfileId() {
        return profileId;
    }

    /**
     * Whether hits may be returned while the search still runs.
     */
    public boolean isEarlyResults() {
        return earlyResults;
    }

    public void setEarlyResults(boolean earlyResults) {
        this.earlyResults = earlyResults;
    }

    @Override
    public String toString() {
        return "SearchInfo[super=" + super.toString() + ", query=" + query
            + ", profileId=" + profileId + ", earlyResults=" + earlyResults + "]";
    }
}
