package beldetia.jchem.cartridge.structs;

import beldetia.jchem.cartridge.tunnel.MdMetaData;

/**
 * Lookups in the molecular descriptor list of an index.
 */
public final class MdMetaDataSupport {

    private MdMetaDataSupport() {
    }

    private static MdMetaData find(MdMetaData[] mds, String mdName) {
        if (mds != null && mdName != null) {
            for (int i = 0; i < mds.length; i++) {
                // Names match ignoring case. With duplicate names, the first one in the array
                // wins.
                if (mdName.equalsIgnoreCase(mds[i].name)) {
                    return mds[i];
                }
            }
        }
        // A null array, a null name and a name with no match all end in this same exception.
        throw new IllegalArgumentException("No molecular descriptor named " + mdName);
    }

    /**
     * @return the table holding the data of the named descriptor
     * @throws IllegalArgumentException if the index has no such descriptor
     */
    public static String getMdTableNameByMdName(MdMetaData[] mds, String mdName) {
        return find(mds, mdName).tableName;
    }

    /**
     * @return the settings (XML) of the named descriptor
     * @throws IllegalArgumentException if the index has no such descriptor
     */
    public static String getMdSettingsNameByMdName(MdMetaData[] mds, String mdName) {
        return find(mds, mdName).settings;
    }

    /**
     * @return the named screening configuration (XML) of the named descriptor
     * @throws IllegalArgumentException if the index has no such descriptor or configuration
     */
    public static String getScreenConfig(MdMetaData[] mds, String mdName, String configName) {
        MdMetaData md = find(mds, mdName);
        // A descriptor with no config map is treated as having no such configuration.
        String cfg = md.configs == null ? null : md.configs.get(configName);
        if (cfg == null) {
            throw new IllegalArgumentException("No screening configuration " + configName
                + " for molecular descriptor " + mdName);
        }
        return cfg;
    }
}
