/*
 * Imports records from a structure file into a database table, one row per record, through a
 * reused JDBC statement. mainUc reads the options and opens a connection. It makes sure the table
 * and key sequence exist, creating them on Oracle error 942, then for each record sets the
 * structure column and the mapped property columns with setColValue and calls execute. execute
 * marks oversized LOB values, takes the next key from the sequence, rebuilds the prepared
 * statement only when the column shape changes, binds the ordinary values, and passes oversized
 * LOBs to JccImporterOracleSupport.updateBigLOBs to be streamed into the row just written. The
 * fields array, read once from table metadata, is shared by all rows, while activeFieldList holds
 * only the current row's columns and is cleared after each execute.
 */
package beldetia.jchem.cartridge.importer;

import beldetia.formats.MFileFormatUtil;
import beldetia.jchem.db.SettingsHandler;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.MPropertyContainer;
import beldetia.util.ConnectionHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Import tool for JChem Cartridge.
 */
public class JccImporter {

	/** mode of operation */
	public static final int UPDATE = 0;
	public static final int INSERT = 1;
	public static final int INSERT_WITH_ID = 2;
	/**
	 * UPDATE builds an UPDATE keyed by idColName; any other value builds an INSERT.
	 */
	int mode;

	Connection con;
	String tableName;
	String idColName;
	String idSeqName;
	/**
	 * Reused across rows; closeAndPrepareIfNeeded closes and replaces it when the row's column
	 * shape or mode changes.
	 */
	PreparedStatement pstmt = null;
	/**
	 * Select-for-update statement returned by updateBigLOBs, handed back on the next row that has
	 * the same big LOB columns.
	 */
	private PreparedStatement oraBigLobPstmt;
	long totalMemoryAt1000 = 0;
	private ArrayList<Field> bigLOBs; // List of the LOB-fields that are bigger
																		// than the pstmt can hold
	private ArrayList<Field> lastBigLOBs;

	/**
	 * One instance per table column; value keeps the last value set, and bigLOB is recomputed by
	 * checkBigLOBs on every execute.
	 */
	public static class Field {
		String name;
		int type;
		Object value;
		boolean bigLOB;
	}

	Field[] fields = null;

	public JccImporter(Connection con, int mode, String tableName, String idColName, String idSeqName)
	    throws SQLException {
		this.mode = mode;
		this.con = con;
		this.tableName = tableName;
		this.idColName = idColName;
		this.idSeqName = idSeqName;
		getFieldsFromDB();
	}

	private void getFieldsFromDB() throws SQLException {
		Statement stmt = con.createStatement();
		// The condition matches no row, so the query yields only the column metadata.
		ResultSet rs = stmt.executeQuery("SELECT * FROM " + this.tableName
		    + " WHERE 1 = 2");
		ResultSetMetaData rmd = rs.getMetaData();
		int cols = rmd.getColumnCount();

		fields = new Field[cols];

		for (int i = 0; i < cols; i++) {
			Field field = new Field();
			// Names are upper-cased here and getField upper-cases its argument too, so column
			// lookup ignores case.
			field.name = rmd.getColumnName(i + 1).toUpperCase();
			field.type = rmd.getColumnType(i + 1);
			this.fields[i] = field;
		}
		rs.close();
		stmt.close();
	}

	private ArrayList<Field> activeFieldList = new ArrayList<Field>();

	/**
	 * Column order in the SET list follows activeFieldList, which setValuesForPstmt uses for the
	 * parameter positions. The key column is idColName.
	 */
	private PreparedStatement getPstmtForUpdate() throws SQLException {
		StringBuffer sb = new StringBuffer(1000);
		sb.append("UPDATE ");
		sb.append(tableName);
		sb.append(" SET \n");

		int count = 0;
		for (int x = 0; x < activeFieldList.size(); x++) {
			Field field = activeFieldList.get(x);
			if (count++ != 0) {
				sb.append(",\n");
			}
			sb.append(field.name);
			sb.append("=").append(placeholder(field));
		}
		// The key parameter comes after all SET parameters, which is where setValuesForPstmt binds
		// it (pos + 1).
		sb.append("\n WHERE " + idColName + "=?");
		return con.prepareStatement(sb.toString());
	}

	/**
	 * Builds one "?" per active field, for example three fields give "VALUES (?,?,?)". A big BLOB
	 * or CLOB gets empty_blob() or empty_clob() instead. Positions follow activeFieldList order.
	 */
	private PreparedStatement getPstmtForInsert() throws SQLException {
		StringBuffer sb = new StringBuffer(1000);
		sb.append("INSERT INTO ");
		sb.append(tableName);
		sb.append(" (\n");

		String values = "";
		int count = 0;
		for (int x = 0; x < activeFieldList.size(); x++) {
			Field field = activeFieldList.get(x);
			if (count++ != 0) {
				sb.append(",\n");
				values += ",";
			}
			sb.append(field.name);
			values += placeholder(field);
		}
		sb.append(") ");
		sb = sb.append("VALUES (" + values + ")");
		return con.prepareStatement(sb.toString());
	}

	/**
	 * Shared by both statement builders, setValuesForPstmt and the shape key, so the number of "?"
	 * placeholders and bound parameters always agree.
	 */
	private static String placeholder(Field field) {
		if (field.bigLOB && field.type == Types.BLOB) {
			return "empty_blob()";
		} else if (field.bigLOB && field.type == Types.CLOB) {
			return "empty_clob()";
		}
		return "?";
	}

	private int lastPstmtMode = 0;
	private String lastPstmtShape = null;

	/**
	 * The statement is reused across rows and is rebuilt only when it is missing or the mode has
	 * changed, or when the columns or their placeholders differ from those it was built for.
	 */
	private void closeAndPrepareIfNeeded() throws SQLException {
		boolean pstmtNeeded = false;
		// Example: active STRUCTURE as a big CLOB and NAME give "STRUCTURE=empty_clob(),NAME=?,";
		// a later row with a short STRUCTURE gives "STRUCTURE=?,NAME=?," and forces a new
		// statement.
		StringBuilder shape = new StringBuilder();
		for (Field f : activeFieldList) {
			shape.append(f.name).append('=').append(placeholder(f)).append(',');
		}
		String pstmtShape = shape.toString();
		if (pstmt == null || lastPstmtMode != mode || !pstmtShape.equals(lastPstmtShape))
			// previous pstmt had different mode or columns, or was null
			pstmtNeeded = true;

		lastPstmtMode = mode;
		lastPstmtShape = pstmtShape;
		// The old statement is closed before it is replaced, so each rebuild leaves none open.
		if (pstmt != null && pstmtNeeded) {
			pstmt.close();
		}

		if (pstmtNeeded) {
			if (mode == UPDATE) {
				pstmt = getPstmtForUpdate();
			} else {
				pstmt = getPstmtForInsert();
			}
		}
	}

	/**
	 * Linear scan over all table columns; an unknown name raises SQLException naming the table.
	 */
	private Field getField(String name) throws SQLException {
		name = name.toUpperCase();
		for (int x = 0; x < fields.length; x++) {
			Field field = fields[x];
			if (field.name.equals(name)) {
				return field;
			}
		}
		throw new SQLException("ERROR: field \"" + name + "\" is not "
		    + "present in table \"" + tableName + "\".");
	}

	/**
	 * A big BLOB or CLOB gets no parameter here; the statement holds empty_blob() or empty_clob()
	 * for it. Its real content is streamed by updateBigLOBs after the row exists.
	 */
	private void setValuesForPstmt() throws SQLException, IOException {
		// pos counts only "?" parameters, so skipped big LOBs leave no gaps: active A(?),
		// B(empty_clob()), C(?) bind A at 1 and C at 2.
		int pos = 0;
		for (int x = 0; x < activeFieldList.size(); x++) {
			Field field = activeFieldList.get(x);
			if (!"?".equals(placeholder(field))) {
				continue;
			}
			pos++;
			Object value = field.value;
			int type = field.type;

			if (value == null) {
				pstmt.setNull(pos, type);
			} else if (type == Types.BLOB) {
				// A String is turned into bytes with the platform default charset.
				byte[] bytes = (value instanceof String) ? ((String) value).getBytes() : (byte[]) value;
				pstmt.setBytes(pos, bytes);
			} else if (type == Types.CLOB) {
				Clob clob = null;
				if (value instanceof String) {
					// A String is first copied into a temporary Oracle CLOB before binding.
					clob = JccImporterOracleSupport.getCLOB(con, (String) value);
				} else {
					clob = (Clob) value;
				}
				pstmt.setClob(pos, clob);
			} else if (type == Types.LONGVARBINARY || type == Types.VARBINARY) {
				byte[] data = null;
				if (value instanceof String) {
					data = ((String) value).getBytes();
				} else {
					data = (byte[]) value;
				}
				// The stream is bound with its exact length, taken from the byte array.
				pstmt.setBinaryStream(pos, new ByteArrayInputStream(data), data.length);
			} else {
				pstmt.setObject(pos, value);
			}
		}
		if (mode == UPDATE) {
			// The key is the value last set for idColName, bound one past the last SET parameter.
			pstmt.setObject(pos + 1, getField(idColName).value);
		}
	}

	/**
	 * Values longer than 2000 cannot be inserted into an ORACLE LOB column at
	 * once; such values are written afterwards with the LOB streaming methods.
	 * @return true if the length of the field's value is > 2000
	 */
	private boolean isBigLOB(Field field) throws SQLException {
		// Length is bytes for arrays and characters for Strings and Clobs; any other type counts
		// as 0 and is never big.
		Object value = field.value;
		long length = 0;
		if (value instanceof byte[]) {
			length = ((byte[]) value).length;
		} else if (value instanceof Clob) {
			// Clob.length() may need a round trip to the database.
			length = ((Clob) value).length();
		} else if (value instanceof String) {
			length = ((String) value).length();
		}
		return (mode == UPDATE) ? length > 2000 : length > 2000;
	}

	/**
	 * Throws if the table has no such column; the field is appended, so statement column order
	 * follows the order of these calls.
	 */
	public void setColValue(String colName, Object value) throws SQLException {
		Field f = getField(colName);
		f.value = value;
		activeFieldList.add(f);
	}

	public void execute() throws SQLException, IOException {
		// Flags must be set before the statement is shaped and bound. The sequence key is added
		// afterwards and so is not checked for size.
		checkBigLOBs();
		// The key is added before the statement is prepared, so the key column is part of the
		// shape and the INSERT column list.
		getNextIdFromSeq();
		closeAndPrepareIfNeeded();
		setValuesForPstmt();
		pstmt.executeUpdate();
		if (bigLOBs.size() > 0) {
			// the LOB select statement is reused only for the same big LOB columns
			if (oraBigLobPstmt != null && !bigLOBs.equals(lastBigLOBs)) {
				oraBigLobPstmt.close();
				oraBigLobPstmt = null;
			}
			// ArrayList equality compares the Field objects by identity, so the select is reused
			// only for exactly the same columns in the same order.
			lastBigLOBs = bigLOBs;
			// The row to stream into is found by the key value just written.
			Object lastId = getField(idColName).value;
			oraBigLobPstmt = JccImporterOracleSupport.updateBigLOBs(con, oraBigLobPstmt,
			    bigLOBs, tableName, idColName, lastId);
		}
		// Field.value is left in place. checkBigLOBs only counts the fields set for the current
		// row.
		activeFieldList.clear();
	}

	private PreparedStatement getSeqPstmt;

	/**
	 * With no sequence name, the key comes only from a value set by the caller.
	 */
	private void getNextIdFromSeq() throws SQLException {
		if (idSeqName != null) { // get next val
			// SEQ.nextVal query: select <seq>.nextval from dual
			if (getSeqPstmt == null) {
				String sql = "select " + this.idSeqName + ".nextval from dual";
				getSeqPstmt = con.prepareStatement(sql);
			}
			ResultSet rs = getSeqPstmt.executeQuery();
			try {
				rs.next();
				// The sequence value is read as an int and added to the active columns for this
				// row.
				setColValue(idColName, rs.getInt(1));
			} finally {
				rs.close();
			}
		}
	}

	/**
	 * Scans every table column; only the active ones can be big.
	 */
	private void checkBigLOBs() throws SQLException {
		// A fresh list on each call keeps lastBigLOBs holding the previous row's list for
		// comparison in execute.
		bigLOBs = new ArrayList<Field>();
		for (int x = 0; x < fields.length; x++) {
			// Only columns set for the current row are checked; all others are reset to not big.
			if (activeFieldList.contains(fields[x]) && isBigLOB(fields[x])) {
				fields[x].bigLOB = true;
				bigLOBs.add(fields[x]);
			} else {
				fields[x].bigLOB = false;
			}
		}
	}

	/**
	 * Closes the statements this object created; the connection is left open.
	 */
	public void close() throws SQLException {
		if (pstmt != null) {
			pstmt.close();
		}
		if (oraBigLobPstmt != null) {
			oraBigLobPstmt.close();
		}
		if (getSeqPstmt != null) {
			this.getSeqPstmt.close();
		}
	}

	/**
	 * usage: java beldetia.jchem.cartridge.importer.JccImporter --driver oracle.jdbc.OracleDriver
	 * --url jdbc:oracle:thin:@//localhost:1521/xe --login &lt;login&gt; --password &lt;password&gt;
	 *  --inputfile /path/to/input.sdf --table MDMCDT --struct-col CD_STRUCTURE
	 * --field-col-map DB AG=DB_AG;DB Type=DB_TYPE;DB Name=DB_NAME;Comments=COMMENTS
	 */
	public static long mainUc(String[] args) throws
			MolExportException,
			MRecordParseException,
			IOException,
			ClassNotFoundException,
			SQLException,
			InstantiationException,
			IllegalAccessException {

		String driverClassName = "oracle.jdbc.OracleDriver";
		String url = null;
		String login = null;
		String password = null;
		String tableName = null;
		String idColName = null;
		String idSeqName = null;
		String structColName = null;
		String fileName = null;
		String fieldToColMapString = null;
		// Long.MAX_VALUE means no limit on the number of records.
		long requestedRecordCount = Long.MAX_VALUE;

		for (int i = 0; i < args.length; i++) {
			String arg = args[i];

			if (arg.equals("--driver")) {
				// Each option consumes the next argument as its value; an unrecognised argument
				// throws IllegalArgumentException.
				driverClassName = args[++i];
			} else if (arg.equals("--url")) {
				url = args[++i];
			} else if (arg.equals("--login") || arg.equals("-l")) {
				login = args[++i];
			} else if (arg.equals("--password") || arg.equals("-p")) {
				password = args[++i];
			} else if (arg.equals("--inputfile")) {
				fileName = args[++i];
			} else if (arg.equals("--field-col-map")) {
				fieldToColMapString = args[++i];
			} else if (arg.equals("--table")) {
				tableName = args[++i];
			} else if (arg.equals("--pk-col")) {
				idColName = args[++i];
			} else if (arg.equals("--pk-seq")) {
				idSeqName = args[++i];
			} else if (arg.equals("--struct-col")) {
				structColName = args[++i];
			} else if (arg.equals("--record-count")) {
				requestedRecordCount = Long.parseLong(args[++i]);
			} else {
				throw new IllegalArgumentException(args[i]);
			}
		}

		if (structColName == null) {
			structColName = "structure";
		}

		// parse field to column map
		Map<String, String> fieldToColMap = new HashMap<String, String>();
		if (fieldToColMapString != null) {
			// Example: "DB Name=DB_NAME;Comments=COMMENTS" maps property "DB Name" to column
			// DB_NAME; each item is split at its first '='.
			StringTokenizer stzer = new StringTokenizer(fieldToColMapString, ";");
			while (stzer.hasMoreTokens()) {
				String mapItem = stzer.nextToken();
				int esIdx = mapItem.indexOf('=');

				String f = mapItem.substring(0, esIdx);
				String c = mapItem.substring(esIdx + 1);
				fieldToColMap.put(f, c);
			}
		}

		long recordCount = 0;

		Connection conn = getConnection(driverClassName, url, login, password);

		try {
			// Returns the key column and sequence names, defaulted or created when needed.
			String[] idColSeq = checkCreateTable(conn, tableName, idColName,
			    idSeqName, structColName);
			idColName = idColSeq[0];
			idSeqName = idColSeq[1];
			
			JccImporter jcimp = new JccImporter(conn,
			    JccImporter.INSERT,
			    tableName, idColName,
			    idSeqName);

			InputStream is = new BufferedInputStream(new FileInputStream(fileName));
			
			MRecordReader recordReader = MFileFormatUtil.createRecordReader(is,
			    null);

			// Stops at end of input or after requestedRecordCount rows; with --record-count 250,
			// rows commit at 100 and 200, then the final commit covers the last 50.
			for (MRecord rec = recordReader.nextRecord(); (rec != null) && (recordCount < requestedRecordCount);) {
				String header = recordReader.getHeaderAsString();
				String footer = recordReader.getFooterAsString();

				StringBuffer source = new StringBuffer();
				if (header != null) {
					source.append(header);
				}
				// Header and footer surround each record so the stored text holds the whole format
				// wrapper.
				source.append(rec.getString());
				if (footer != null) {
					source.append(footer);
				}

				jcimp.setColValue(structColName, source.toString());

				MPropertyContainer propContainer = rec.getPropertyContainer();
				String[] keys = propContainer.getKeys();

				// Properties with no entry in the map are not imported.
				for (String key : keys) {
					String colName = fieldToColMap.get(key);
					if (colName != null) {
						String value = propContainer.getString(key);
						jcimp.setColValue(colName, value);
					}
				}
				jcimp.execute();

				recordCount++;
				// Commits every 100 records to bound the size of each transaction.
				if (recordCount % 100 == 0) {
					conn.commit();
				}

				rec = recordReader.nextRecord();
			}
			
			// Commits the records written since the last multiple of 100.
			conn.commit();
		} finally {
			// The connection is closed even when an import step throws.
			conn.close();
		}
		
		return recordCount;
	}

	/**
	 * Checks if structure table can be used to import data.
	 * If the table does not exist then it is created.
	 * @return pk column name and pk sequence name as array of strings
	 */
	private static String[] checkCreateTable(Connection conn,
			String tableName, String idColName, String idSeqName,
			String structColName) throws SQLException {
		
		// Matches no row; it only tests whether the table exists.
		String sql = "select count(*) from " + tableName + " where 1 = 2";
		Statement stmt = conn.createStatement();
		try {
			stmt.execute(sql);
			// Defaults apply only when no key column was given; a given key column with no
			// sequence keeps the sequence null, so no key is generated.
			if (idColName == null) {
				idColName = "cd_id";
				if (idSeqName == null) {
					idSeqName = tableName + "_pksq";
				}
			}
			return new String[] {idColName, idSeqName};
		} catch (SQLException sqlException) {
			// 942 is the Oracle error for a missing table or view; any other error is rethrown.
			if (sqlException.getErrorCode() == 942) {
				// table does not exist, must be created
				idSeqName = createSequence(conn, tableName, idSeqName);
				idColName = createTable(conn, tableName, idColName, structColName);
				return new String[] {idColName, idSeqName};
			} else {
				throw sqlException;
			}
		} finally {
			stmt.close();
		}
	}

	private static String createSequence(Connection conn, String tableName,
			String idSeqName) throws SQLException {
		if (idSeqName == null) {
			idSeqName = tableName + "_pksq";
		}
		String sql = "create sequence " + idSeqName;
		Statement stmt = conn.createStatement();
		try {
			stmt.execute(sql);
		} finally {
			stmt.close();
		}
		return idSeqName;
	}

	private static String createTable(Connection conn, String tableName,
			String idColName, String structColName) throws SQLException {
		if (idColName == null) {
			idColName = "cd_id";
		}
		// The new table has only the key and a CLOB structure column, so a mapped property column
		// fails in getField until it is added.
		String sql = "create table " + tableName + " ("
				+ idColName + " number primary key, "
				+ structColName + " clob)";
		Statement stmt = conn.createStatement();
		try {
			stmt.execute(sql);
		} finally {
			stmt.close();
		}
		return idColName;
	}

	private static Connection getConnection(String driverClassName, String url,
			String login, String password) throws SQLException ,
			ClassNotFoundException , InstantiationException ,
			IllegalAccessException , IOException {

		// Stored settings are loaded first, then overridden by any option given on the command
		// line.
		SettingsHandler sh = new SettingsHandler();
		Properties settings = sh.getSettings();

		if (url != null) {
			settings.put("connection.jdbcUrl", url);
		}
		if (driverClassName != null) {
			settings.put("connection.jdbcDriver", driverClassName);
		}
		if (login != null) {
			settings.put("connection.login", login);
		}
		if (password != null) {
			settings.put("connection.password", password);
		}

		ConnectionHandler conh = new ConnectionHandler();
		conh.loadValuesFromProperties(settings);
		// connect must run before getConnection returns a usable connection.
		conh.connect();
		return conh.getConnection();
	}

	public static void main(String[] args) {
		try {
			// Prints the number of records imported; any failure prints the stack trace and exits
			// with status 1.
			System.out.println(mainUc(args));
		} catch (Throwable tbl) {
			tbl.printStackTrace();
			System.exit(1);
		}
	}

}
