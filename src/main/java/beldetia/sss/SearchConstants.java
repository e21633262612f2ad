package beldetia.sss;

/**
 * Constants of the structure search: search types and the values of the
 * matching options.
 */
public interface SearchConstants {

    /** Search type not set: handled as substructure search. */
    int DEFAULT_SEARCHTYPE = 0;
    /** The query is a substructure of the target. */
    int SUBSTRUCTURE = 2;
    /** Similarity search (fingerprint based, not done by the atom matcher). */
    int SIMILARITY = 3;
    /** The query matches the whole target. */
    int FULL = 4;
    /** The query and the target are the same structure. */
    int DUPLICATE = 5;
    /** The target is a substructure of the query. */
    int SUPERSTRUCTURE = 6;
    /** Each query fragment matches a whole target fragment. */
    int FULL_FRAGMENT = 7;

    /** Charge/isotope/radical matching: set query values must match. */
    int MATCH_DEFAULT = 0;
    /** Charge/isotope/radical matching: values must be equal. */
    int MATCH_EXACT = 1;
    /** Charge/isotope/radical matching: values are ignored. */
    int MATCH_IGNORE = 2;

    /** Stereo search type: stereo features set in the query must match. */
    int STEREO_SPECIFIC = 0;
    /** Stereo search type: stereo is ignored. */
    int STEREO_IGNORE = 1;
    /** Stereo search type: stereo features must be the same on both sides. */
    int STEREO_EXACT = 2;
    /** Stereo search type: relative configurations must match. */
    int STEREO_DIASTEREOMER = 3;

    /** Stereo model: decided from the molecules. */
    int STEREO_MODEL_DEFAULT = 0;
    /** Stereo model: global (whole molecule) stereo. */
    int STEREO_MODEL_GLOBAL = 1;
    /** Stereo model: local stereo of each center. */
    int STEREO_MODEL_LOCAL = 2;

    /** Double bond stereo: every double bond is checked. */
    int DBS_ALL = 0;
    /** Double bond stereo: only marked double bonds are checked. */
    int DBS_MARKED = 1;
    /** Double bond stereo: not checked. */
    int DBS_NONE = 2;

    /** Undefined R atom matches any atom. */
    int UNDEF_R_MATCHING_ALL = 0;
    /** Undefined R atom matches only an undefined R atom. */
    int UNDEF_R_MATCHING_UNDEF_R = 1;
    /** Undefined R atom matches a group. */
    int UNDEF_R_MATCHING_GROUP = 2;
    /** Undefined R atom matches a group or hydrogen. */
    int UNDEF_R_MATCHING_GROUP_H = 3;
    /** Undefined R atom matches a group, hydrogen or nothing. */
    int UNDEF_R_MATCHING_GROUP_H_EMPTY = 4;

    /** Implicit H matching: query H counts are minimum counts. */
    int IMPLICIT_H_MATCHING_DEFAULT = 0;
    /** Implicit H matching: query H counts are minimum counts, also in full modes. */
    int IMPLICIT_H_MATCHING_ENABLED = 1;
    /** Implicit H matching: H counts must be equal. */
    int IMPLICIT_H_MATCHING_EQUAL = 2;
    /** Implicit H matching: H counts are ignored. */
    int IMPLICIT_H_MATCHING_IGNORE = 3;
}
