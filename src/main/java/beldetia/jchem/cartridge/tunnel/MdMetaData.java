package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;

/**
 * Describes a molecular descriptor kept for an index: its name, descriptor class,
 * settings (XML) and the table that holds the descriptor data.
 */
public class MdMetaData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Every field starts null except configs, which starts as an empty map kept in name order.
     */
    public String name;
    public String type;
    public String settings;
    public String tableName;
    /** Screening configurations (XML) by name. */
    public java.util.Map<String, String> configs = new java.util.TreeMap<String, String>();

    @Override
    public String toString() {
        // The XML settings and the configs map are not printed, only the identifying fields.
        return "MdMetaData[name=" + name + ", type=" + type + ", tableName=" + tableName + "]";
    }
}
