package beldetia.jchem.interop.core.search;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.util.CxOptions;

import java.util.Iterator;
import java.util.Locale;

/**
 * Sets search options from the option string of a database operator: space separated
 * {@code name:value} items, optionally preceded by {@code sep=X } to use X as the separator.
 * The search type {@code t} takes the operator letters (s substructure, f full, d or p
 * duplicate/perfect, u superstructure, ff full fragment, i similarity) besides the names
 * {@link MolSearchOptions#setOptions(String)} reads; the other items are passed to it.
 * Items that do not concern the atom-by-atom search (see {@link #isIgnored}) are skipped.
 */
public class MolSearchOptionsAdapter {

    /**
     * @throws IllegalArgumentException on an unknown option or a bad value
     */
    public void setOptions(MolSearchOptions options, String optionString) {
        // A null string leaves the options unchanged.
        if (optionString == null) {
            return;
        }
        CxOptions cx = new CxOptions(optionString);
        StringBuilder rest = new StringBuilder();
        for (Iterator it = cx.optionNames(); it.hasNext();) {
            String name = (String) it.next();
            String value = cx.getStringValue(name);
            // Matched in lower case with Locale.ENGLISH, so "T" or "maxHitCount" work whatever the
            // default locale.
            String lname = name.toLowerCase(Locale.ENGLISH);
            // t is read here because the operator letters are not all names setOptions knows.
            if (lname.equals("t")) {
                options.setSearchType(searchType(value));
            } else if (!setOption(options, lname, value) && !isIgnored(lname)) {
                // Passed on with the name in its original case; the trailing space separates the
                // items.
                rest.append(name).append(':').append(value).append(' ');
            }
        }
        // Called even when nothing is left, with an empty string.
        options.setOptions(rest.toString());
    }

    /**
     * Sets an option this adapter knows beyond those of the options class.
     * @return true if the option was taken
     */
    protected boolean setOption(MolSearchOptions options, String lname, String value) {
        return false;
    }

    /**
     * @return true for options of the operator that are no search options (similarity
     *         threshold and metric, hit colouring, filters)
     */
    protected boolean isIgnored(String lname) {
        return lname.equals("simthreshold") || lname.equals("dissimilaritythreshold")
            || lname.equals("dissimilaritymetric") || lname.equals("ctfilter")
            || lname.equals("hitcolor") || lname.equals("align");
    }

    static int searchType(String v) {
        // A null type becomes the empty string and so ends in the error below.
        String s = v == null ? "" : v.toLowerCase(Locale.ENGLISH);
        if (s.equals("s") || s.equals("sub") || s.equals("substructure")) {
            return SearchConstants.SUBSTRUCTURE;
        } else if (s.equals("f") || s.equals("full")) {
            return SearchConstants.FULL;
        } else if (s.equals("d") || s.equals("p") || s.equals("dupl") || s.equals("duplicate")) {
            return SearchConstants.DUPLICATE;
        } else if (s.equals("u") || s.equals("super") || s.equals("superstructure")) {
            return SearchConstants.SUPERSTRUCTURE;
        } else if (s.equals("ff") || s.equals("ffrag") || s.equals("fullfragment")) {
            return SearchConstants.FULL_FRAGMENT;
        } else if (s.equals("i") || s.equals("sim") || s.equals("similarity")) {
            return SearchConstants.SIMILARITY;
        }
        throw new IllegalArgumentException("Unknown search type: " + v);
    }
}
