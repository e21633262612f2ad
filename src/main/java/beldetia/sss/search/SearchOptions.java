package beldetia.sss.search;

import beldetia.sss.SearchConstants;

/**
 * The options of a structure search that are common to the search engines:
 * the search type, the atom and bond matching rules and stereo handling.
 * Values are the {@link SearchConstants} ones. Every change sets the dirty
 * flag, which the searchers read to know that their settings must be
 * refreshed.
 */
public class SearchOptions implements SearchConstants, Cloneable, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    protected int searchType = SUBSTRUCTURE;
    protected int chargeMatching = MATCH_DEFAULT;
    protected int isotopeMatching = MATCH_DEFAULT;
    protected int radicalMatching = MATCH_DEFAULT;
    protected int stereoSearchType = STEREO_SPECIFIC;
    protected int stereoModel = STEREO_MODEL_DEFAULT;
    protected int doubleBondStereoMatchingMode = DBS_ALL;
    protected int implicitHMatching = IMPLICIT_H_MATCHING_DEFAULT;
    protected int vagueBondLevel = 0;
    protected boolean exactQueryAtomMatching = false;
    protected boolean exactBondMatching = false;
    protected boolean exactStereoMatching = false;
    protected boolean markushEnabled = false;
    protected boolean orderSensitiveSearch = false;
    protected boolean tautomerSearch = false;
    /**
     * Starts dirty, so the first search reads all options.
     */
    protected boolean dirty = true;

    public SearchOptions() {
    }

    /**
     * @param searchType the search type
     */
    public SearchOptions(int searchType) {
        setSearchType(searchType);
    }

    public int getSearchType() {
        return searchType;
    }

    /**
     * Sets the search type: 0 or 2 substructure, 4 full, 5 duplicate,
     * 6 superstructure, 7 full fragment (3, similarity, is not an atom
     * matching search).
     * @param type the search type
     */
    public void setSearchType(int type) {
        // Valid types are 0 and 2 up to FULL_FRAGMENT; 1 and values outside the range throw.
        if (type < 0 || type > FULL_FRAGMENT || type == 1) {
            throw new IllegalArgumentException("Unknown search type: " + type);
        }
        searchType = type;
        dirty = true;
    }

    public int getChargeMatching() {
        return chargeMatching;
    }

    public void setChargeMatching(int m) {
        chargeMatching = checkMatching(m, "charge");
        dirty = true;
    }

    public int getIsotopeMatching() {
        return isotopeMatching;
    }

    public void setIsotopeMatching(int m) {
        isotopeMatching = checkMatching(m, "isotope");
        dirty = true;
    }

    public int getRadicalMatching() {
        return radicalMatching;
    }

    public void setRadicalMatching(int m) {
        radicalMatching = checkMatching(m, "radical");
        dirty = true;
    }

    private static int checkMatching(int m, String what) {
        // The matching constants are taken as one range from MATCH_DEFAULT to MATCH_IGNORE.
        if (m < MATCH_DEFAULT || m > MATCH_IGNORE) {
            throw new IllegalArgumentException("Illegal " + what + " matching: " + m);
        }
        return m;
    }

    public int getStereoSearchType() {
        return stereoSearchType;
    }

    public void setStereoSearchType(int t) {
        if (t < STEREO_SPECIFIC || t > STEREO_DIASTEREOMER) {
            throw new IllegalArgumentException("Illegal stereo search type: " + t);
        }
        stereoSearchType = t;
        dirty = true;
    }

    /** @return whether stereo features are checked at all */
    public boolean isStereoSearch() {
        return stereoSearchType != STEREO_IGNORE;
    }

    /**
     * Switches stereo checking on (specific search, unless another checking
     * type is set) or off (stereo is ignored).
     * @param b whether stereo is checked
     */
    public void setStereoSearch(boolean b) {
        // Switching stereo on keeps a checking type other than ignore; only ignore is turned into
        // specific.
        if (!b) {
            setStereoSearchType(STEREO_IGNORE);
        } else if (stereoSearchType == STEREO_IGNORE) {
            setStereoSearchType(STEREO_SPECIFIC);
        }
    }

    public int getStereoModel() {
        return stereoModel;
    }

    public void setStereoModel(int m) {
        if (m < STEREO_MODEL_DEFAULT || m > STEREO_MODEL_LOCAL) {
            throw new IllegalArgumentException("Illegal stereo model: " + m);
        }
        stereoModel = m;
        dirty = true;
    }

    public int getDoubleBondStereoMatchingMode() {
        return doubleBondStereoMatchingMode;
    }

    public void setDoubleBondStereoMatchingMode(int m) {
        if (m < DBS_ALL || m > DBS_NONE) {
            throw new IllegalArgumentException("Illegal double bond stereo matching mode: " + m);
        }
        doubleBondStereoMatchingMode = m;
        dirty = true;
    }

    public int getImplicitHMatching() {
        return implicitHMatching;
    }

    public void setImplicitHMatching(int m) {
        if (m < IMPLICIT_H_MATCHING_DEFAULT || m > IMPLICIT_H_MATCHING_IGNORE) {
            throw new IllegalArgumentException("Illegal implicit H matching: " + m);
        }
        implicitHMatching = m;
        dirty = true;
    }

    /**
     * Vague bond level: 0 strict bond types, 1 aromatic bonds also match
     * single and double ones, 2 any single, double or aromatic bond matches
     * any of them, 3 or more bond types are not checked at all.
     */
    public int getVagueBondLevel() {
        return vagueBondLevel;
    }

    public void setVagueBondLevel(int level) {
        // Not range-checked: any level below 1 acts as 0, and any level from 3 up acts as 3.
        vagueBondLevel = level;
        dirty = true;
    }

    public boolean isExactQueryAtomMatching() {
        return exactQueryAtomMatching;
    }

    public void setExactQueryAtomMatching(boolean b) {
        exactQueryAtomMatching = b;
        dirty = true;
    }

    public boolean isExactBondMatching() {
        return exactBondMatching;
    }

    public void setExactBondMatching(boolean b) {
        exactBondMatching = b;
        dirty = true;
    }

    public boolean isExactStereoMatching() {
        // STEREO_EXACT turns exact stereo on whatever this flag is, so setting the flag to false
        // does not switch it off then.
        return exactStereoMatching || stereoSearchType == STEREO_EXACT;
    }

    public void setExactStereoMatching(boolean b) {
        exactStereoMatching = b;
        dirty = true;
    }

    public boolean isMarkushEnabled() {
        return markushEnabled;
    }

    public void setMarkushEnabled(boolean b) {
        markushEnabled = b;
        dirty = true;
    }

    /**
     * @return whether hits differing only in the order of the same target
     * atoms are all returned
     */
    public boolean isOrderSensitiveSearch() {
        return orderSensitiveSearch;
    }

    public void setOrderSensitiveSearch(boolean b) {
        orderSensitiveSearch = b;
        dirty = true;
    }

    public boolean isTautomerSearch() {
        return tautomerSearch;
    }

    public void setTautomerSearch(boolean b) {
        tautomerSearch = b;
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean b) {
        // The only setter that can clear the flag; every other setter sets it.
        dirty = b;
    }

    /**
     * Copies the options into another object.
     * @param o the destination
     */
    public void clonecopy(SearchOptions o) {
        // Copies only the fields of this class; fields a subclass adds keep their values in the
        // destination.
        o.searchType = searchType;
        o.chargeMatching = chargeMatching;
        o.isotopeMatching = isotopeMatching;
        o.radicalMatching = radicalMatching;
        o.stereoSearchType = stereoSearchType;
        o.stereoModel = stereoModel;
        o.doubleBondStereoMatchingMode = doubleBondStereoMatchingMode;
        o.implicitHMatching = implicitHMatching;
        o.vagueBondLevel = vagueBondLevel;
        o.exactQueryAtomMatching = exactQueryAtomMatching;
        o.exactBondMatching = exactBondMatching;
        o.exactStereoMatching = exactStereoMatching;
        o.markushEnabled = markushEnabled;
        o.orderSensitiveSearch = orderSensitiveSearch;
        o.tautomerSearch = tautomerSearch;
        // The destination is always marked dirty, whatever this object's flag is.
        o.dirty = true;
    }

    @Override
    public Object clone() {
        try {
            // The copy is field by field, so the clone keeps this object's dirty flag, unlike
            // clonecopy.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
