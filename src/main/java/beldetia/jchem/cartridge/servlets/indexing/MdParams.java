/*
 * Holds one molecular descriptor's name, comment and XML settings, plus its descriptor class name
 * when requested. Arrays of these are built either from a properties file or from the rows of a
 * SELECT statement, and extractInstanceArray picks the source. createMdTable then uses one
 * instance to rebuild the matching descriptor table through MDTableHandler.
 */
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

public class MdParams {

    private static final Logger logger = Logger.getLogger(MdParams.class.getName());
    public static final String PARAM_SEPARATOR = ";";
    public static final char PARAM_NVDIVIDER = '=';
    private String name;
    private String type;
    private String settings;
    private String comment;

    /**
     * Drops any table already registered under name, then creates it again from the stored fields.
     * An error with code NO_SUCH_DESCRIPTOR is ignored; any other SQL error is rethrown before
     * creation is attempted.
     */
    public void createMdTable(MDTableHandler mdTableHandler) throws SQLException {
        try {
            mdTableHandler.deleteMDTable(name);
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("MD Table for " + name + " has been deleted.");
            }
        } catch (SQLException sqlException) {
            // we do not mind if there is no such table
            if (sqlException.getErrorCode() != MDTableHandler.NO_SUCH_DESCRIPTOR) {
                throw sqlException;
            }
        }
        mdTableHandler.createMDTable(name, type, settings, comment, true);
    }

    /**
     * Text starting with "select " in any case is run as SQL; anything else is treated as the path
     * of a properties file. When hasType is false the type field stays null.
     */
    public static MdParams[] extractInstanceArray(Connection connection, String mdDescParams, boolean hasType) throws IOException, SQLException {
        if (mdDescParams.toLowerCase().startsWith("select ")) {
            return instanceArrayFromFullSql(connection, mdDescParams, hasType);
        } else {
            return instanceArrayFromPropertyFile(mdDescParams, hasType);
        }
    }

    /**
     * Expects descriptor.count plus mdname.n, mdcomment.n and mdsettingsfile.n for each 1-based n
     * up to that count; a count of 2, for example, reads mdname.1 and mdname.2. A missing key
     * throws IllegalArgumentException, and a non-numeric count throws NumberFormatException.
     */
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
        if (pcString == null) {
            throw new IllegalArgumentException("'descriptor.count' property is missing from file '" + mdDescParams);
        }
        int paramCount = Integer.parseInt(pcString);
        for (int i = 0; i < paramCount; i++) {
            int ix = i + 1;
            MdParams params = new MdParams();
            params.name = getProperty(mdDescList, "mdname." + ix);
            params.comment = getProperty(mdDescList, "mdcomment." + ix);
            params.settings = getSettings(mdDescList, "mdsettingsfile." + ix);
            if (hasType) {
                // The type is the runtime class name of the descriptor that the settings XML
                // produces.
                params.type = MolecularDescriptor.newInstanceFromXML(params.settings).getClass().getName();
            }
            paramsList.add(params);
        }
        MdParams[] mdParamsArr = new MdParams[paramsList.size()];
        paramsList.toArray(mdParamsArr);
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("returning " + mdParamsArr.length + " parameter sets...");
        }
        return mdParamsArr;
    }

    /**
     * Returns the value or throws, so callers never receive null.
     */
    private static String getProperty(Properties mdDescList, String key) {
        String value = mdDescList.getProperty(key);
        if (value == null) {
            throw new IllegalArgumentException("Expected property '" + key + "' not found.");
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("returning " + value + "...");
        }
        return value;
    }

    /**
     * The property holds a file name. The whole file is read in 4096-char chunks and returned as
     * the settings text.
     */
    private static String getSettings(Properties mdDescList, String key) throws IOException {
        String fileName = getProperty(mdDescList, key);
        Reader reader = new FileReader(fileName);
        try {

            StringWriter sw = new StringWriter();
            char[] cbuf = new char[4096];
            int count = reader.read(cbuf);
            while (count != -1) {
                sw.append(new String(cbuf, 0, count));
                count = reader.read(cbuf);
            }
            return sw.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * Each row must supply name, comment and settings in columns 1, 2 and 3, in that order.
     * Failures while closing the result set or statement are printed rather than thrown, so they
     * do not replace an exception from the query.
     */
    public static MdParams[] instanceArrayFromFullSql(Connection conn, String sql, boolean hasType) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("sql=\"" + sql + "\"");
        }
        ArrayList<MdParams> paramsList = new ArrayList<MdParams>();
        ResultSet rs = null;
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            rs = ps.executeQuery();
            while (rs.next()) {
                MdParams params = new MdParams();
                params.name = DatabaseTools.readString(rs, 1);
                params.comment = DatabaseTools.readString(rs, 2);
                params.settings = DatabaseTools.readString(rs, 3);
                if (hasType) {
                    params.type = MolecularDescriptor.newInstanceFromXML(params.settings).getClass().getName();
                }
                paramsList.add(params);
            }
        } finally {
            if (rs != null) {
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
