/*
 * Holds the key strings under which table properties are stored. RegenerationChecker reads
 * VERSION, CT_VERSION or MD_VERSION depending on the regeneration type, and supplies defaults when
 * TYPE or TAUTOMER_DUPLICATE_FILTERING is absent.
 */
package beldetia.jchem.db;

public class PropertyConstants {

    public class Table {
        public static final String VERSION = "version";
        public static final String MD_VERSION = "mdVersion";
        public static final String CT_VERSION = "ctVersion";
        public static final String JCHEM_VERSION = "JChemVersion";
        public static final String TYPE = "tableType";
        public static final String VALIDITY_TIMESTAMP = "validityTimestamp";
        public static final String CREATION_TIME = "creationTime";

        /**
         * Its lower-cased form appears in PreRegeneration's exclusion list, so it does not affect
         * the validity hash.
         */
        public static final String ABSOLUTE_STEREO = "absoluteStereo";
        public static final String TAUTOMER_DUPLICATE_FILTERING = "tautomerDuplicateFiltering";
        public static final String STANDARDIZER_CONFIG = "standardizerConfig";

        public static final String FP_NUM_OF_COLS = "fingerprint.numberOfStrucFPCols";
        public static final String FP_NUM_OF_EDGES = "fingerprint.numberOfEdges";
        public static final String FP_NUM_OF_ONES = "fingerprint.numberOfOnes";
        public static final String FP_NUM_OF_BITS = "fingerprint.numberOfBits";

    }

}
