package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.descriptors.MolecularDescriptor;
import beldetia.jchem.db.MDTableHandler;
import beldetia.util.DatabaseTools;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The properties of the table to calculate a Molecular Descriptor.
 * These are extracted either from the provided table that queried by the provided
 * SQL or from properties file.
 */
public class MdParams {
    // logger
    private static final Logger logger = Logger.getLogger(MdParams.class.getName());

    /**
     * Separator between parameters and the divider between each name and its value.
     */
    public static final String PARAM_SEPARATOR = ";";
    public static final char PARAM_NVDIVIDER = '=';

    // mol descriptor name
    private String name;
    // implementation class of the name
    private String type;
    // settings in xml format
    private String settings;
    // any comment you want
    private String comment;

    /**
     * Drops the descriptor table if it exists and creates it anew.
     *
     * @param mdTableHandler the handler used to delete and create the MD table
     */
    public void createMdTable(MDTableHandler mdTableHandler) throws SQLException {
        // delete the table if it already exists
        try {
            // Removing the old table first lets the same descriptor name be rebuilt.
            mdTableHandler.deleteMDTable(name);
            if(logger.isLoggable(Level.WARNING)) logger.warning("MD Table for " + name + " has been deleted.");
        } catch (SQLException sqlException) {
            // 942: table or view does not exist, nothing to delete
            if (sqlException.getErrorCode() != 942) {
                // Only the "does not exist" error (code 942) is ignored; any other failure stops
                // the rebuild.
                throw sqlException;	// re-throw it
            }
        }

        // create the table
        mdTableHandler.createMDTable(name, type, settings, comment, true);
    }

    /**
     * Extracts the necessary params to calculate and store a Molecular Descriptor
     *
     * @param connection the connection to fetch the stuff through (just in case)
     * @param mdDescParams the properties-file name or sql to use
     * @param hasType whether to determine the descriptor implementation class from the settings
     * @return the extracted parameter sets
     * @throws java.io.IOException if comes from the properties file
     * @throws SQLException
     */
    public static MdParams[] extractInstanceArray(Connection connection, String mdDescParams, boolean hasType) throws IOException, SQLException {
        // Any value starting with "select " in any letter case is run as SQL; everything else is
        // taken as a properties file path.
        if(mdDescParams.toLowerCase().startsWith("select ")) {
            // directly by full sql
            return instanceArrayFromFullSql(connection, mdDescParams, hasType);
        } else {
            // by property file
            return instanceArrayFromPropertyFile(mdDescParams, hasType);
        }
    }

    /*
    -----------------------------------------------------------------------------
      private extraction helpers
    -----------------------------------------------------------------------------
     */

    // from property file
    private static MdParams[] instanceArrayFromPropertyFile(String mdDescParams, boolean hasType) throws IOException {
        Properties mdDescList = new Properties();
        InputStream is = new FileInputStream(mdDescParams);
        try {
            mdDescList.load(is);
        } finally {
            is.close();
        }

        ArrayList<MdParams> paramsList = new ArrayList<MdParams>();
        String pcString = mdDescList.getProperty("descriptor.count");
        if (pcString==null){
	    throw new IllegalArgumentException("'descriptor.count' property is missing from file '" + mdDescParams);
        }
	// A count that is not an integer throws NumberFormatException; zero or negative gives an empty
	// array.
	int paramCount = Integer.parseInt(pcString);
        for (int i=0; i<paramCount; i++){
	    int ix = i+1;
	    MdParams params = new MdParams();
	    params.name = getProperty(mdDescList, "mdname." + ix);
	    params.comment = getProperty(mdDescList, "mdcomment." + ix);
	    params.settings = getSettings(mdDescList,
					  "mdsettingsfile." + ix);
            // Building the descriptor from its XML settings is the only way its class name is
            // found, so bad settings fail here.
            if(hasType) {
                params.type = MolecularDescriptor.newInstanceFromXML(params.settings).getClass().getName();
            }
	    paramsList.add(params);
        }

        MdParams[] mdParamsArr = new MdParams[paramsList.size()];
        paramsList.toArray(mdParamsArr);

        if(logger.isLoggable(Level.FINEST)) {
            logger.finest("returning " + mdParamsArr.length + " parameter sets...");
        }

        return mdParamsArr;
    }

    /**
     * Missing keys fail at once with the key named, not later with a null value.
     */
    private static String getProperty(Properties mdDescList, String key) {
	String value = mdDescList.getProperty(key);
	if (value==null) {
	    throw new IllegalArgumentException("Expected property '"
					       + key + "' not found.");
	}

        if(logger.isLoggable(Level.FINEST)) {
            logger.finest("returning " + value + "...");
        }

	return value;
    }

    /**
     * The property holds a file name, and the whole file is read as the settings text.
     */
    private static String getSettings(Properties mdDescList,
                                      String key) throws IOException {
	String fileName = getProperty(mdDescList, key);
        Reader reader = new FileReader(fileName);
        try {
            StringWriter sw = new StringWriter();
            char[]  cbuf = new char[4096];	// 4K buffer
            int count = reader.read(cbuf);
            while (count != -1) {
                // append to the output writer:
                sw.append(new String(cbuf, 0, count));
                count = reader.read(cbuf);
            }
            return sw.toString();
        }
        finally {
            reader.close();
        }
    }

    // from full sql
    public static MdParams[] instanceArrayFromFullSql(Connection conn, String sql, boolean hasType) throws SQLException {
        if(logger.isLoggable(Level.FINER)) {
            logger.finer("sql=\"" + sql + "\"");
        }

        ArrayList<MdParams> paramsList = new ArrayList<MdParams>();
        ResultSet rs = null;
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            rs = ps.executeQuery();
            while(rs.next()) {
                MdParams params = new MdParams();
                params.name = DatabaseTools.readString(rs, 1);
                params.comment = DatabaseTools.readString(rs, 2);
                params.settings = DatabaseTools.readString(rs, 3);
                if(hasType) {
                    params.type = MolecularDescriptor.newInstanceFromXML(params.settings).getClass().getName();
                }
                paramsList.add(params);
            }
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            try {
                ps.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        MdParams[] parr = new MdParams[paramsList.size()];
        paramsList.toArray(parr);

        return parr;
    }

    /*
    -----------------------------------------------------------------------------
      getters
    -----------------------------------------------------------------------------
     */

    public String getComment() {
        return comment;
    }

    public String getName() {
        return name;
    }

    public String getSettings() {
        return settings;
    }

    public String getType() {
        return type;
    }
}
