package beldetia.jchem.db;

/**
 * Regeneration types, version-check results and modes. The values 0, 1 and 2 of TABLE_VERSION_*
 * match the ints returned by RegenerationChecker.isRegenerationNeeded.
 */
public class RegenerationConstants {

    
    /** No regeneration type */
    public static final int REGENERATION_TYPE_NONE = -1;
    /** Full regeneration type */
    public static final int REGENERATION_TYPE_FULL = 0;
    /** CT regeneration type */
    public static final int REGENERATION_TYPE_CT = 1;
    /** NOCT regeneration type */
    public static final int REGENERATION_TYPE_WITHOUT_CT = 2;
    /** MD regeneration type */
    public static final int REGENERATION_TYPE_MD = 3;
    /** ANY regeneration type */
    public static final int REGENERATION_TYPE_ANY = 4;


    /** Informations about which are the types of one group */
    public static final int[] GROUP_TYPE_ANY = {REGENERATION_TYPE_FULL, REGENERATION_TYPE_CT,
            REGENERATION_TYPE_WITHOUT_CT, REGENERATION_TYPE_MD};


    /** Table version is OK: no need for regeneration */
    public static final int TABLE_VERSION_OK = 0;
    /** Table version is older than JChem: regeneration needed */
    public static final int TABLE_VERSION_OLDER = 1;
    /** Table version is newer than JChem */
    public static final int TABLE_VERSION_NEWER = 2;


    /** Normal mode */
    public static final int REGENERATION_MODE_NORMAL = 0;
    /** Precalculation mode */
    public static final int REGENERATION_MODE_PRECALCULATION = 1;
    /** Regeneration of not precalculated rows */
    public static final int REGENERATION_MODE_NOT_PRECALCULATED = 2;

    /**
     * Lower-case names of cd_ columns that are never regenerated. The names are compared with
     * lower-cased metadata names.
     */
    public static final String[] EXCLUDED_CD_FIELDS = { "cd_id",
        "cd_markush", "cd_structure",
        "cd_timestamp", "cd_pre_calculated" };
}
