/*
 * String constants naming products, plugins and features. LicenseConverter uses these exact values
 * as keys in its license maps, so changing a value changes which entries the lookups match. Only
 * constants that LicenseConverter lists or grants by name take part in its special handling; for
 * example, Solubility and IUPAC Naming are not in its plugin array, so its calculator-plugin loops
 * never grant them.
 */
package beldetia.license;

/**
 * This class has public static string constants for easier reference of products, plugins and their features.
 */
public class LicenseGlobals {

    /**
     * Products
     */
    public static final String MARVIN_APPLETS = "Marvin Applets";
    public static final String MARVIN_BEANS = "Marvin Beans";  
    public static final String INSTANT_JCHEM = "Instant JChem";
    /**
     * The value is "JChem Base", not "JChem"; conversion compares the license's software name
     * against this exact string.
     */
    public static final String JCHEM = "JChem Base";    
    public static final String CARTRIDGE = "JChem Cartridge";
    public static final String STANDARDIZER = "Standardizer";
    public static final String SCREEN = "Screen";
    public static final String REACTOR ="Reactor";
    public static final String FRAGMENTER = "Fragmenter";
    public static final String JKLUSTOR = "JKlustor";
    public static final String METABOLIZER = "Metabolizer";
    /**
     * LicenseConverter has no dedicated routine for this name or for 3D QSAR, so such licenses
     * take its fallback branch as a single grant under their own name.
     */
    public static final String IQSAR = "IQSAR";
    public static final String QSAR = "3D QSAR";
    public static final String MARKUSH_SEARCH = "Markush Search";
    public static final String NAME_TO_STRUCTURE = "Name to Structure";
    public static final String JCHEM_FOR_EXCEL = "JChem for Excel";
    public static final String CALCULATIONS_PACK = "Calculations Pack";
    public static final String SOAP = "Web Services Server";
    public static final String SHAREPOINT = "SharePoint";
    public static final String STRUCTURE_CHECKER = "Structure Checker";


    /**
     * Plugins
     */
    public static final String PROTONATION_PLUGIN_GROUP = "Protonation Plugin Group";
    public static final String PARTITIONING_PLUGIN_GROUP = "Partitioning Plugin Group";
    public static final String CHARGE_PLUGIN_GROUP = "Charge Plugin Group";
    public static final String ISOMERS_PLUGIN_GROUP = "Isomers Plugin Group";
    public static final String CONFORMATION_PLUGIN_GROUP = "Conformation Plugin Group";
    public static final String GEOMETRY_PLUGIN_GROUP = "Geometry Plugin Group";
    public static final String HUCKEL_ANALYSIS_PLUGIN = "Huckel Analysis Plugin";
    public static final String REFRACTIVITY_PLUGIN = "Refractivity Plugin";
    public static final String HBDA_PLUGIN  = "HBDA Plugin";
    public static final String MARKUSH_ENUM_PLUGIN  = "Markush Enumeration Plugin";
    public static final String SOLUBILITY_PLUGIN = "Solubility Plugin";
    public static final String STRUCTURE_TO_NAME_PLUGIN = "Structure to Name Plugin";
    public static final String IUPAC_NAMING_PLUGIN = "IUPAC Naming Plugin";
    public static final String STRUCTURAL_FRAMEWORKS_PLUGIN = "Structural Frameworks Plugin";
    /**
     * The same literal is written out in LicenseConverter.addBuiltInLicenses, so both must stay
     * equal for the free plugin to be granted under this name.
     */
    public static final String FREE_PLUGIN = "Free Plugin";


    /**
     * Features
     */
    public static final String MOLECULAR_DESCRIPTORS = "Molecular Descriptors";
    public static final String PHARMACOPHORE_RECOGNITION = "Pharmacophore Recognition";
    public static final String SYNTHESIZER = "Synthesizer";
    public static final String OPTIMIZE_METRICS = "Optimize Metrics";
    public static final String LIBRARY_MCS = "Library MCS";
    /**
     * The value "Structure search" differs from the constant's name; map keys and lookups use this
     * value.
     */
    public static final String MOLSEARCH = "Structure search";
    
    
}
