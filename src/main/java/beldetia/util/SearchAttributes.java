package beldetia.util;

/**
 * The structure search settings that functions and reactions pass on to
 * the searcher (stereo, double bond stereo, subgraph and exact matching).
 */
public class SearchAttributes implements java.io.Serializable {

    /**
     * A mutable settings holder: no setter checks its value, and the int mode is stored as given.
     */
    private boolean stereoSearch;
    /**
     * What each mode value means is up to the search code that reads it.
     */
    private int doubleBondStereoMatchingMode;
    private boolean subgraphSearch;
    private boolean exactAtomMatching;
    private boolean exactStereoMatching;

    /**
     * @param stereoSearch                 stereo is taken into account
     * @param doubleBondStereoMatchingMode the double bond stereo matching mode of the search options
     * @param subgraphSearch               subgraph (not full structure) search
     * @param exactAtomMatching            radical, charge and isotope must match
     * @param exactStereoMatching          stereo must match exactly
     */
    public SearchAttributes(boolean stereoSearch, int doubleBondStereoMatchingMode,
			    boolean subgraphSearch, boolean exactAtomMatching,
			    boolean exactStereoMatching)
    {
	this.stereoSearch = stereoSearch;
	this.doubleBondStereoMatchingMode = doubleBondStereoMatchingMode;
	this.subgraphSearch = subgraphSearch;
	this.exactAtomMatching = exactAtomMatching;
	this.exactStereoMatching = exactStereoMatching;
    }

    public boolean isStereoSearch() {
	return stereoSearch;
    }

    public void setStereoSearch(boolean b) {
	stereoSearch = b;
    }

    public int getDoubleBondStereoMatchingMode() {
	return doubleBondStereoMatchingMode;
    }

    public void setDoubleBondStereoMatchingMode(int mode) {
	doubleBondStereoMatchingMode = mode;
    }

    public boolean isSubgraphSearch() {
	return subgraphSearch;
    }

    public void setSubgraphSearch(boolean b) {
	subgraphSearch = b;
    }

    public boolean isExactAtomMatching() {
	return exactAtomMatching;
    }

    public void setExactAtomMatching(boolean b) {
	exactAtomMatching = b;
    }

    public boolean isExactStereoMatching() {
	return exactStereoMatching;
    }

    public void setExactStereoMatching(boolean b) {
	exactStereoMatching = b;
    }
}
