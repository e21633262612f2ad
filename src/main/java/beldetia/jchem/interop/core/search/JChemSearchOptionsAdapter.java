package beldetia.jchem.interop.core.search;

import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MolSearchOptions;

/**
 * Like {@link MolSearchOptionsAdapter}, for table searches: also reads {@code maxHitCount}
 * (or {@code maxResultCount}), {@code maxTime} (ms) and {@code filterQuery} (SQL returning
 * the cd_ids to search in).
 */
public class JChemSearchOptionsAdapter extends MolSearchOptionsAdapter {

    @Override
    protected boolean setOption(MolSearchOptions options, String lname, String value) {
        // Plain MolSearchOptions take none of these, so the names go on to the base handling.
        if (!(options instanceof JChemSearchOptions)) {
            return false;
        }
        JChemSearchOptions jo = (JChemSearchOptions) options;
        // Only the numeric options are inside the try; a bad number is reported with the option
        // name.
        try {
            if (lname.equals("maxhitcount") || lname.equals("maxresultcount")) {
                jo.setMaxResultCount(Integer.parseInt(value.trim()));
                return true;
            } else if (lname.equals("maxtime")) {
                jo.setMaxTime(Long.parseLong(value.trim()));
                return true;
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bad value for search option " + lname + ": " + value);
        }
        if (lname.equals("filterquery")) {
            // Passed as given, without trimming or checking.
            jo.setFilterQuery(value);
            return true;
        }
        return false;
    }
}
