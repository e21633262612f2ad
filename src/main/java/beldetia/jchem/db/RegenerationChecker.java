package beldetia.jchem.db;

import beldetia.jchem.version.VersionInfo;
import beldetia.util.ConnectionHandler;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 
 * A common class to XML documents containing regeneration informations.
 * 
 */
public class RegenerationChecker {
	
	/** this Document element contains all the information. */
	protected static Document xml = null;
	/** The name of the xml file */
	protected static String xmlName = null;
	/** The default name of the xml file package relative to the root of CLASSPATH */
	protected static final String defaultXmlFile = "beldetia/jchem/regeneration.xml";
	
	/** regeneration individual tags */
	public static final String TAG_TABLE_VERSION = "version";
	public static final String TAG_CONDITION = "condition";
	public static final String TAG_PROPERTY = "property";
	public static final String TAG_PROPERTY_NAME = "name";
	public static final String TAG_PROPERTY_VALUE = "value";
	public static final String TAG_FULL = "full";
	public static final String TAG_CT = "ct";
	public static final String TAG_NOCT = "noct";
	public static final String TAG_MD = "md";
	
	/** regeneration individual attributes */
	public static final String ATTR_ID = "id";
	public static final String ATTR_OPERATION = "operation";
	public static final String OPER_EQUALS = "eq";
	public static final String OPER_NOT_EQUALS = "noteq";
	
	
	/**
	 * Reads the regeneration xml file
	 * @param xmlFileName The resource name of the file relative to the root of CLASSPATH. If null: default file used.
	 * @return The DOM document of xml file.
	 */
	public static Document getXml(String xmlFileName) {
		// The parsed document is cached in static fields keyed by resource name. A second name
		// replaces the cache, and this is not synchronized.
		if (xmlFileName == null) xmlFileName = defaultXmlFile;
		if (!xmlFileName.equals(xmlName)) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
				DocumentBuilder db = dbf.newDocumentBuilder();
	            InputStream inStream =  
	                RegenerationChecker.class.getClassLoader().getResourceAsStream(xmlFileName);
	            // If the resource is missing or parsing fails, the error is only printed and the
	            // previously cached document, possibly null, is returned.
	            xml = db.parse(inStream);
	            xmlName=xmlFileName;
            } catch (Exception e) {
            	System.out.println(e.getMessage());
            }
		}
		return xml;
	}
	

	/**
	 * Checks if a given molecule table needs regeneration or not.
	 * @param tableName The name of the table.
	 * @param dp A DatabaseProperties object. 
	 * @return 1: regeneration is needed, 2: table version is newer than actually used JChem table, 0: otherwise. 
	 */
	public static int isRegenerationNeeded(String tableName, DatabaseProperties dp) throws SQLException {
		return isRegenerationNeeded(tableName, dp, RegenerationConstants.REGENERATION_TYPE_ANY);
	}
    
	/**
	 * Checks if a given molecule table needs regeneration or not.
	 * @param tableName The name of the table.
	 * @param dp A DatabaseProperties object.
	 * @param regenerationType One of the REGENERATION_TYPE_* constants
	 * @return 1 when regeneration is needed, 2 when table version is newer than actually used JChem
	 *  table, 0 otherwise. 
	 */
	public static int isRegenerationNeeded(String tableName, DatabaseProperties dp, int regenerationType) throws SQLException {
        return isRegenerationNeeded(tableName, dp, getXml(null), regenerationType);
	}
    
    /**
     * Checks if a given molecule table needs regeneration or not.
     * @param tableName The name of the table.
     * @param dp A DatabaseProperties object.
     * @param xml A DOM structure
     * @param regenerationType One of the REGENERATION_TYPE_* constants
     * @return 1 when regeneration is needed, 2 when table version is newer than actually used JChem
     *  table, 0 otherwise. 
     */
    public static int isRegenerationNeeded(String tableName, DatabaseProperties dp, Document xml,
            int regenerationType) throws SQLException {
        // All four types are checked first, so a result of 2 (table newer than JChem) for any type
        // wins over the requested type.
        Map<Integer, Integer> chkRes = new HashMap<>();
        for (int type : RegenerationConstants.GROUP_TYPE_ANY) {
            int regenResult = isRegenerationNeededExact(tableName, dp, xml, type);
            if (regenResult == RegenerationConstants.TABLE_VERSION_NEWER)
                return RegenerationConstants.TABLE_VERSION_NEWER;
            chkRes.put(type, regenResult);
        }
        switch (regenerationType) {
            case RegenerationConstants.REGENERATION_TYPE_FULL:
                if (chkRes.get(RegenerationConstants.REGENERATION_TYPE_FULL) == RegenerationConstants.TABLE_VERSION_OLDER) {
                    return RegenerationConstants.TABLE_VERSION_OLDER;
                }
                // Needing both CT and non-CT regeneration is treated as needing FULL.
                if ((chkRes.get(RegenerationConstants.REGENERATION_TYPE_CT) == RegenerationConstants.TABLE_VERSION_OLDER)
                        && (chkRes.get(RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT) == RegenerationConstants.TABLE_VERSION_OLDER)) {
                    return RegenerationConstants.TABLE_VERSION_OLDER;
                }
                break;
            // CT alone counts only when non-CT is not needed too, because otherwise FULL covers
            // it. The WITHOUT_CT case works the same way in reverse.
            case RegenerationConstants.REGENERATION_TYPE_CT:
                if ((chkRes.get(RegenerationConstants.REGENERATION_TYPE_CT) == RegenerationConstants.TABLE_VERSION_OLDER)
                        && (chkRes.get(RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT) != RegenerationConstants.TABLE_VERSION_OLDER)) {
                    return RegenerationConstants.TABLE_VERSION_OLDER;
                }
                break;
            case RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT:
                if ((chkRes.get(RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT) == RegenerationConstants.TABLE_VERSION_OLDER)
                        && (chkRes.get(RegenerationConstants.REGENERATION_TYPE_CT) != RegenerationConstants.TABLE_VERSION_OLDER)) {
                    return RegenerationConstants.TABLE_VERSION_OLDER;
                }
                break;
            case RegenerationConstants.REGENERATION_TYPE_ANY:
                for (int regenType : RegenerationConstants.GROUP_TYPE_ANY) {
                    if (chkRes.get(regenType) == RegenerationConstants.TABLE_VERSION_OLDER) {
                        return RegenerationConstants.TABLE_VERSION_OLDER;
                    }
                }
                break;
        }
        // For ANY (4) there is no entry in chkRes, so reaching this line returns 0.
        if (chkRes.containsKey(regenerationType)) {
            return chkRes.get(regenerationType);
        }
        return RegenerationConstants.TABLE_VERSION_OK;
    }


	/**
	 * Checks if a regeneration of the given molecule table belonging the given <i>regenerationType</i> is needed or not.
	 * @param tableName The name of the table.
	 * @param dp A DatabaseProperties object.
	 * @param xml A DOM structure
	 * @param regenerationType One of the REGENERATION_TYPE_* constants
	 * @return 1 when regeneration is needed, 2 when table version is newer than actually used JChem table, 0 otherwise. 
	 */
	public static int isRegenerationNeededExact(String tableName, DatabaseProperties dp, Document xml, int regenerationType) throws SQLException {
        // Returns 1 when a version element newer than the table, and not newer than JChem, has a
        // matching tag that either has no conditions or has one condition that matches.
        Map<String, String> tableProps = dp.getTableProperties(tableName);
		if (tableProps.size() == 0) {
			throw new SQLException("Table '" + tableName + "' does not exist");
		}
		// check if only CT columns or molecular descriptor columns exist
		if ((regenerationType == RegenerationConstants.REGENERATION_TYPE_CT 
                && dp.getChemTermColumns(tableName).length < 1)
                || (regenerationType == RegenerationConstants.REGENERATION_TYPE_MD 
                && dp.getMolecularDescriptors(tableName).length < 1)) {
			return RegenerationConstants.TABLE_VERSION_OK;
		}			
		// deduces the actual version from table properties
		String property = PropertyConstants.Table.VERSION;
		if (regenerationType == RegenerationConstants.REGENERATION_TYPE_CT) {
			property = PropertyConstants.Table.CT_VERSION;
		} else if (regenerationType == RegenerationConstants.REGENERATION_TYPE_MD) {
			property = PropertyConstants.Table.MD_VERSION;
		}
		int tableVersion = 0;
		try {
			// A missing property gives null here, which parseInt rejects with
			// NumberFormatException, so a table without a version is treated as needing
			// regeneration.
			tableVersion = Integer.parseInt(tableProps.get(property));
		} catch (NumberFormatException e) {
			// an invalid table version: regeneration strongly needed
			return RegenerationConstants.TABLE_VERSION_OLDER;
		}
		if (tableVersion < VersionInfo.JCHEM_TABLE_VERSION) {
			// table version is older than the JChem version
			Element rootElem = xml.getDocumentElement();
			NodeList versions = rootElem.getElementsByTagName(TAG_TABLE_VERSION);
			if (versions != null && versions.getLength() > 0) {
				for (int i=0; i<versions.getLength(); i++) {
					Element versionElem = (Element)versions.item(i);
					int version = 0;
					try {
						version = Integer.parseInt(versionElem.getAttribute(ATTR_ID));
					} catch (NumberFormatException e) {
						continue;
					}
					// Example: table 5 and JChem 7 means elements with ids 6 and 7 are checked.
					if (version > tableVersion && version <= VersionInfo.JCHEM_TABLE_VERSION) {
                        String tag = "";
                        switch (regenerationType) {
                            case RegenerationConstants.REGENERATION_TYPE_FULL:
                                tag = TAG_FULL;
                                break;
                            case RegenerationConstants.REGENERATION_TYPE_CT:
                                tag = TAG_CT;
                                break;
                            case RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT:
                                tag = TAG_NOCT;
                                break;
                            case RegenerationConstants.REGENERATION_TYPE_MD:
                                tag = TAG_MD;
                                break;
                        }
						// Types with no tag, such as ANY, look up the empty tag name, which
						// matches no element, so nothing is found and the version is skipped.
						Element tagElem = (Element)versionElem.getElementsByTagName(tag).item(0);
						if (tagElem != null) {
							NodeList conditions = tagElem.getElementsByTagName(TAG_CONDITION);
							if (conditions.getLength() == 0) {
								return RegenerationConstants.TABLE_VERSION_OLDER;
							}
							for (int j=0; j<conditions.getLength(); j++) {
								if (processCondition((Element)conditions.item(j), tableProps)) {
									return RegenerationConstants.TABLE_VERSION_OLDER;
								}
							}
						}
					}
				}
            }
        } else if (tableVersion > VersionInfo.JCHEM_TABLE_VERSION) {
			// table version is newer than actually used JChem version
          return RegenerationConstants.TABLE_VERSION_NEWER;
        }
        return RegenerationConstants.TABLE_VERSION_OK;
	}
    
    
    /**
     * Deduce the version of the table from its table properties
     * @param tableName The name of the table
     * @param dp DatabaseProperties object
     * @return An int representing the version of the table.
     */
    public static int deduceTableVersion(String tableName, DatabaseProperties dp) throws SQLException {
        return deduceTableVersion(tableName, dp, RegenerationConstants.REGENERATION_TYPE_ANY);
    }

	/**
	 * Deduce the version of the table from its table properties
	 * @param tableName The name of the table
	 * @param dp DatabaseProperties object
	 * @return An int representing the version of the table.
	 */
	public static int deduceTableVersion(String tableName, DatabaseProperties dp, int regenerationType) throws SQLException {
		Map<String, String> tableProps = dp.getTableProperties(tableName);
		Document xml = getXml(null);
		Element rootElem = xml.getDocumentElement();
		NodeList versions = rootElem.getElementsByTagName(TAG_TABLE_VERSION);
		if (versions != null && versions.getLength() > 0) {
			for (int i=versions.getLength()-1; i>=0; i--) {
				Element versionElem = (Element)versions.item(i);
				int version = 0;
				try {
					version = Integer.parseInt(versionElem.getAttribute(ATTR_ID));
				} catch (NumberFormatException e) {
					continue;
				}
                String tag = "";
                switch (regenerationType) {
                    case RegenerationConstants.REGENERATION_TYPE_FULL:
                        tag = TAG_FULL;
                        break;
                    case RegenerationConstants.REGENERATION_TYPE_CT:
                        tag = TAG_CT;
                        break;
                    case RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT:
                        tag = TAG_NOCT;
                        break;
                    case RegenerationConstants.REGENERATION_TYPE_MD:
                        tag = TAG_MD;
                        break;
                }
                Element tagElem = null;
                // With no specific type, the whole version element is searched, so a condition
                // under any tag counts.
                if (tag.equals("")) {
                    tagElem = versionElem;
                } else {
                    tagElem = (Element)versionElem.getElementsByTagName(tag).item(0);
                }
				// CT and non-CT fall back to the FULL tag, since a full regeneration also covers
				// them.
				if (tagElem == null) { // if no CT or NOCT tag exists, we search for FULL regeneration versions
                    if (regenerationType == RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT
                            || regenerationType == RegenerationConstants.REGENERATION_TYPE_CT) {
                        tagElem = (Element)versionElem.getElementsByTagName(TAG_FULL).item(0);
                    }
					if (tagElem == null) {
						continue;
					}
				}
				NodeList conditions = tagElem.getElementsByTagName(TAG_CONDITION);
				if (conditions.getLength() == 0) {
					return version;
				}
				for (int j=0; j<conditions.getLength(); j++) {
					if (processCondition((Element)conditions.item(j), tableProps)) {
						return version;
					}
				}
			}
		}
		return VersionInfo.JCHEM_TABLE_VERSION;
	}
	

	
	
	/** 
	 * Returns true if the given table properties match to the condition tag
	 * @param conditionElem Condition tag with properties to check
	 * @param tableProps Parameters of the table to be checked for modification
	 * @return True if the given table properties match a condition else false
	 */
	private static boolean processCondition(Element conditionElem, Map<String, String> tableProps) {
		NodeList properties = conditionElem.getElementsByTagName(TAG_PROPERTY);
		for (int k=0; k<properties.getLength(); k++) {
			Element propertyElem = (Element)properties.item(k);
			Element nameElem = (Element)propertyElem.getElementsByTagName(TAG_PROPERTY_NAME).item(0);
			String operation = nameElem.getAttribute(ATTR_OPERATION);
			// Assumes each name and value element has a text child; an empty element throws
			// NullPointerException.
			String name = nameElem.getFirstChild().getNodeValue();
			Vector<String> valueList = new Vector<String>();
			NodeList values = propertyElem.getElementsByTagName(TAG_PROPERTY_VALUE);
			for (int l=0; l<values.getLength(); l++) {
				Element valueElem = (Element)values.item(l);
				valueList.add(valueElem.getFirstChild().getNodeValue().toLowerCase());
			}
			String property = tableProps.get(name);
			// Missing properties fall back to built-in defaults. If there is no default either,
			// the property cannot match under either operation.
			if (property == null) {
                property = getDefaultProperty(name);
			}
			if (property != null) {
				property = property.toLowerCase();
				if (operation.equals(OPER_EQUALS) && property.equals(valueList.get(0)) 
						|| operation.equals(OPER_NOT_EQUALS) && !property.equals(valueList.get(0))) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Checks if any of the tables need regeneration in the given database.
	 * @param conh The ConnectionHandler object.
	 * @param regenerationType One of the REGENERATION_TYPE_* constants
	 * @return The list of the tables that need regeneration.
	 */
	public static List<String> getTablesToRegenerate(ConnectionHandler conh, int regenerationType) throws SQLException {
		List<String> regenTables = new Vector<>();
		DatabaseProperties dp = new DatabaseProperties(conh);
		List<?> tables = dp.getStructureTableNames();
		for (int i=0; i<tables.size(); i++) {
			String tableName = (String)tables.get(i);
			if (isRegenerationNeeded(tableName, dp, regenerationType) == RegenerationConstants.TABLE_VERSION_OLDER) {
				regenTables.add(tableName);
			}
		}
		return regenTables;
	}

	/**
	 * Checks what is the minimal regeneration type needed on a given table. Does not check the need on MD regeneration.
	 * @param dp A DatabaseProperties object. 
	 * @return A regeneration type in the constant form REGENERATION_TYPE_*. REGENERATION_TYPE_NONE means no regeneration is needed.
	 */
	public static int getRegenerationTypeForTable(DatabaseProperties dp, String tableName) throws SQLException {
		// Tries FULL, then CT, then WITHOUT_CT, and returns the first type that is needed.
		for (int type:RegenerationConstants.GROUP_TYPE_ANY) {
			// MD is excluded from group
			if (type == RegenerationConstants.REGENERATION_TYPE_MD) {
				continue;
			}
			if (isRegenerationNeeded(tableName, dp, type) == RegenerationConstants.TABLE_VERSION_OLDER) {
				return type;
			}
		}
		return RegenerationConstants.REGENERATION_TYPE_NONE;
	}
    
    
    /**
     * Returns a list which contains the names of the columns to be regenerated
     * @param conh ConnectionHandler object
     * @param tableName The name of the table
     * @param regenerationType One of the REGENERATION_TYPE_* constants
     * @return The list contains the names of the columns to be regenerated
     */
    public static List<String> getColumnsToRegenerate(ConnectionHandler conh, String tableName, int regenerationType) throws SQLException {
        List<String> regenColumns = new Vector<>();
        List<String> ctCols = new Vector<>();
        if (regenerationType == RegenerationConstants.REGENERATION_TYPE_CT
                || regenerationType == RegenerationConstants.REGENERATION_TYPE_FULL) {
            DatabaseProperties dp = new DatabaseProperties(conh);
            for (String ctColumn : dp.getChemTermColumns(tableName)) {
                ctCols.add(ctColumn.toLowerCase());
            }
        }
        if (regenerationType == RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT 
                || regenerationType == RegenerationConstants.REGENERATION_TYPE_FULL) {
            List<String> excludedCols = new Vector<>();
            for (String exColumn : RegenerationConstants.EXCLUDED_CD_FIELDS) {
                excludedCols.add(exColumn);
            }
            // Only the result set is closed; the Statement is left open.
            Statement stmt = conh.getConnection().createStatement();
            ResultSet rs = stmt.executeQuery("SELECT * FROM " + tableName + " WHERE 1=2");
            ResultSetMetaData rsmd = rs.getMetaData();

            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                String columnName = rsmd.getColumnName(i).toLowerCase();
                // CT column names come from properties and are lower-cased to match the
                // lower-cased metadata names.
                if ((columnName.startsWith("cd_") && !excludedCols.contains(columnName))
                        || ctCols.contains(columnName)) {
                    regenColumns.add(columnName);
                }
            }
            rs.close();
        }
        else if (regenerationType == RegenerationConstants.REGENERATION_TYPE_CT){
            regenColumns = ctCols;
        }
        return regenColumns;
    }
    
    
    /**
     * Returns with the default database property value if it has default value, otherwise returns with null
     * 
     * @param name Name of the database property
     *
     * @return  Default database property value if there is default value for this parameter
     *          otherwise returns null.
     */
	private static String getDefaultProperty(String name) {
        if (name.equals(PropertyConstants.Table.TAUTOMER_DUPLICATE_FILTERING)) {
            return "false";
        }
        if (name.equals(PropertyConstants.Table.TYPE)) {
            return "2";
        }
        return null;
	}
}
