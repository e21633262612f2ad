package beldetia.jchem.cartridge.tunnel;


import java.io.Serializable;
import java.util.Map;

/**
 * A structure to insert into an indexed table, sent to the Dml service.
 */
public class InsertReqData implements Serializable {
    private static final long serialVersionUID = 1L;

    public String structure;
    public String tableName;
    public String propTableName;
    public String tableTimeStamp;
    /**
     * UserInfo.toString leaves out the password, so printing this object shows only the user name.
     */
    public UserInfo userInfo;
    public boolean isJChemTable;
    public MdMetaData[] mdMetaData;
    /** Insert flags as an option string (for example duplicate filtering). */
    public String flags;
    /** User defined column name to Chemical Terms expression. */
    public Map userDefinedColMap;

    @Override
    public String toString() {
        // mdMetaData is not printed, and structure is printed in full, so a large structure makes
        // a long line.
        return getClass().getName() + "[structure=" + structure + ", tableName=" + tableName
            + ", propTableName=" + propTableName + ", tableTimeStamp=" + tableTimeStamp
            + ", userInfo=" + userInfo + ", isJChemTable=" + isJChemTable
            + ", flags=" + flags + ", userDefinedColMap=" + userDefinedColMap + "]";
    }
}
