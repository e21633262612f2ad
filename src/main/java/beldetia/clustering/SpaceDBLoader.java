package beldetia.clustering;

import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Reads a chemical space with an SQL query. The columns of each row are, in order: the
 * id (when ids are read), fpSize/32 integer fingerprint columns (as in the fingerprint
 * columns of structure tables), then the float descriptor columns.
 */
public class SpaceDBLoader implements SpaceLoader {

	private final PreparedStatement st;

	/**
	 * @param conh a connected handler
	 * @param sql the query
	 */
	public SpaceDBLoader(ConnectionHandler conh, String sql) throws SQLException {
		// Checked here so an unconnected handler fails at construction, before any query runs.
		if (conh.getConnection() == null) {
			throw new SQLException("Not connected");
		}
		st = conh.getConnection().prepareStatement(sql);
	}

	@Override
	public ChemicalSpace loadSpace(int fpSize, int dims, float[] weights, boolean readIds)
			throws SQLException, ClusteringException {
		int words = fpSize / 32;
		int count = (readIds ? 1 : 0) + words + dims;
		ChemicalSpace space = new ChemicalSpace(fpSize, dims, weights);
		try (ResultSet rs = st.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			// Only a minimum is checked; columns after the needed ones are ignored.
			if (md.getColumnCount() < count) {
				throw new ClusteringException("The query gives " + md.getColumnCount()
					+ " columns, " + count + " needed");
			}
			while (rs.next()) {
				int k = 1;
				// Generated ids are 1-based in row order: the first row gets 1, the second 2.
				int id = readIds ? rs.getInt(k++) : space.size() + 1;
				int[] fp = new int[words];
				for (int i = 0; i < words; i++) {
					// Read as long and cast, so a 32-bit word stored unsigned keeps its bits;
					// 4294967295 becomes -1.
					fp[i] = (int) rs.getLong(k++);
				}
				float[] d = new float[dims];
				for (int i = 0; i < dims; i++) {
					d[i] = rs.getFloat(k++);
				}
				space.add(id, fp, d);
			}
		} finally {
			// The statement is closed after one load, so a loader serves a single loadSpace call.
			st.close();
		}
		return space;
	}
}
