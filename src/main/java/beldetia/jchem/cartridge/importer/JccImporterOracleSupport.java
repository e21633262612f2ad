package beldetia.jchem.cartridge.importer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

public class JccImporterOracleSupport {

	/**
	 * Creates a temporary Clob and fills it with a value
	 * @param clobData - the value to put in the clob
	 * @return Clob
	 */
	public static Clob getCLOB(Connection con, String clobData) throws SQLException, IOException{
		CLOB tempClob = null;
		// A cached temporary CLOB; the trailing int selects its duration.
		tempClob = CLOB.createTemporary(con, true, CLOB.DURATION_SESSION);

		tempClob.open(CLOB.MODE_READWRITE);

		Writer tempClobWriter = tempClob.getCharacterOutputStream();
		tempClobWriter.write(clobData);
		tempClobWriter.flush();
		tempClobWriter.close();
		tempClob.close();

		return tempClob;
	}

	/**
	 * Writes the values of the big LOB fields into the row with the given id,
	 * in a transactional context: the LOB columns of the row are selected for
	 * update and the values (taken from field.value) are streamed into them.
	 * @param pstmt - the select statement of a previous call, or null to create it
	 * @param bigLOBs - the fields to write
	 * @param tableName - which table to update
	 * @param idColName - where query goes
	 * @param id - where query limiter
	 * @return the select statement, to be passed to the next call
	 */
	public static PreparedStatement updateBigLOBs(Connection con, PreparedStatement pstmt,
			ArrayList bigLOBs, String tableName, String idColName, Object id)
			throws SQLException, IOException {
		// Follows getMetaData().getConnection() until it returns itself, so that a wrapped
		// connection is unwrapped down to the underlying one before the Oracle-specific casts
		// below.
		Connection retrievedConnection = null;
		do {
			if (retrievedConnection != null) {
				con = retrievedConnection;
			}
			retrievedConnection = con.getMetaData().getConnection();
		} while (retrievedConnection != con);

		// The SELECT ... FOR UPDATE needs a transaction for the LOB locators to be writable.
		// Auto-commit is restored afterwards, but only if it was on before.
		boolean prevAutoCommit = con.getAutoCommit();
		con.setAutoCommit(false);
		// A reused statement keeps the column list of its first call. Later calls must pass the
		// same big-LOB fields in the same order, because results are read by position x + 1.
		if (pstmt == null) {
			pstmt = createPreparedStatement(con, bigLOBs, tableName, idColName);
		}
		pstmt.setObject(1, id);

		ResultSet rs = pstmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("ERROR: JChem could not set LOB values in " +
						"table " + tableName + " cd_id=" + id);
			}

			for (int x = 0; x < bigLOBs.size(); x++) {
				JccImporter.Field field = (JccImporter.Field) bigLOBs.get(x);
				OutputStream outstream = null;

				if (field.type == Types.CLOB) {
					CLOB clob = ((OracleResultSet) rs).getCLOB(x + 1);
					clob.open(CLOB.MODE_READWRITE);
					try {
						java.io.Writer writer = clob.getCharacterOutputStream();
						String str = null;

						if (field.value instanceof byte[]) {
							str = new String((byte[]) field.value, "ASCII");
							writer.write(str, 0, str.length());
						} else if (field.value instanceof String) {
							str = (String) field.value;
							writer.write(str, 0, str.length());
						} else if (field.value instanceof Clob) {
							Clob clobVal = (Clob) field.value;
							Reader reader = clobVal.getCharacterStream();
							int read = 0;
							char[] buffer = new char[4096];
							while ((read = reader.read(buffer)) != -1) {
								writer.write(buffer, 0, read);
							}
						}

						writer.flush();
						writer.close();
					} finally {
						clob.close();
					}
				} else {
					BLOB blob = ((OracleResultSet) rs).getBLOB(x + 1);
					outstream = blob.getBinaryOutputStream();
					byte[] bytes = null;
					if (field.value instanceof String) {
						bytes = ((String) field.value).getBytes("ASCII");
					} else {
						bytes = (byte[]) field.value;
					}
					outstream.write(bytes);
					outstream.flush();
					outstream.close();
				}
			}
		} finally {
			rs.close();
			if (prevAutoCommit) {
				con.setAutoCommit(true);
			}
		}
		return pstmt;
	}

	private static PreparedStatement createPreparedStatement(Connection con, 
			ArrayList bigLOBs, String tableName, String idColName) throws SQLException {
		String sql = "select ";
		int count = 0;
		for (int x = 0; x < bigLOBs.size(); x++) {
			JccImporter.Field field = (JccImporter.Field) bigLOBs.get(x);
			if (count++ != 0) {
				sql += ",";
			}
			sql += field.name;
		}
		sql += " from " + tableName + " where " + idColName + "= ? for update";
		return con.prepareStatement(sql);
	}
	
}
