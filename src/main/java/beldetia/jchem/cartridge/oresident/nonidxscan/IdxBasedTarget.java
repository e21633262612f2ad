package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.IndexTableColSuppport;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.jctable.ColumnTypeHandler;
import beldetia.jchem.cartridge.oresident.JcCartContstants;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.structs.MdMetaDataSupport;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.util.CxOptions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.jdbc.OracleResultSet;

/**
 * Target row of a non-index scan, with its structure read lazily from the index or base table by
 * row id.
 */
public class IdxBasedTarget {

	private static final JCartLogger logger = JCartLogger.getLogger(IdxBasedTarget.class);

	/** index or temp table descriptor */
	private JCartIndexDescriptor jccIdxDesc;
	/** original target bytes */
	private byte[] originalTarget;
	/** row id of the original target in table */
	private String rid;
	/** target structure bytes */
	private byte[] target = JcCartContstants.UNINITIALIZED_BYTEARRAY;
	/**
	 * indicates if the target was read from the index table or got
	 * from upper level from a SQL query (directly from the base table or from a temp table)
	 */
	private boolean targetFromIndex = true;
	/** name of the column with ROW_ID, it depends on the table type - "rowid" (jchem) / "rid" (usr). */
	private String rowidColName;

	public IdxBasedTarget(JCartIndexDescriptor jccIdxDesc, byte[] originalTarget, String rid) {
		this.jccIdxDesc = jccIdxDesc;
		this.originalTarget = originalTarget;
		this.rid = rid;
		// JChem tables key rows by "rowid", other table types by "rid".
		this.rowidColName = jccIdxDesc.isJChemTable() ? "rowid" : "rid";
	}

	/** get the index or temp table descriptor */
	public JCartIndexDescriptor getJccIdxDesc() {
		return jccIdxDesc;
	}

	/** get the original target bytes */
	public byte[] getOriginalTarget() {
		return originalTarget;
	}

	/** get the row id of the original target in table */
	public String getRid() {
		return rid;
	}

	/** get the real target (from index table), resolved on first call */
	public byte[] getTarget() throws Exception {
		// Compared by identity with the sentinel, so a resolved null result is not cached and is
		// looked up again on each call.
		if (target == JcCartContstants.UNINITIALIZED_BYTEARRAY) {
			target = getRealTarget();
		}
		return target;
	}

	public boolean isTargetFromIndex() throws Exception {
		// Called only for its side effect: resolving the target sets targetFromIndex.
		getTarget(); // to set the info "from index" or "not"
		if (logger.isDebugEnabled()) {
			logger.debug("targetFromIndex=" + targetFromIndex);
		}
		return targetFromIndex;
	}

	private byte[] getRealTarget() throws Exception {
		//TODO create this cache in other way (use jctable logic?)
		int tableType = jccIdxDesc.getTableType();
		String internalStructColName = IndexTableColSuppport.getMiscColumnDefs(tableType)[0].colName;
		// A legacy JChem index is one whose indexed column is the internal structure column
		// itself.
		boolean legacyJChem = jccIdxDesc.isJChemTable() && jccIdxDesc.getColName().equals(internalStructColName);

		if (logger.isDebugEnabled()) {
			logger.debug("jccIdxDesc.getColName()=" + jccIdxDesc.getColName() + ", internalStructColName=" + internalStructColName);
		}
		if (legacyJChem) {
			// The row is gone from the index, so the base table's cd_structure column is read
			// instead.
			if (originalTarget == null) {
				// the index is out of sync the base table.
				// check the base table. the row must be in the baset table:
				byte[] struc = getColByRowid("cd_structure");
				if (struc == null) {
					target = null;
				} else {
					// wrong index: the original query used the other strucute column
					targetFromIndex = false;
					// the structure read from the base table is used as the target.
					originalTarget = struc;
					target = struc;
				}
			} else if (originalTarget.length == 1 && originalTarget[0] == ' ') {
				target = null;
			} else {
				target = originalTarget;  // note: the upper level doesn't pass the index CTAB name!
			}
		} else {
			if (originalTarget == null) {
				// the index is out of sync the base table.
				target = null;
			} else {
				// With a null rid, target is left as the sentinel and is looked up again on each
				// call.
				if (rid != null) {
					byte[] internalStruct = getColByRowid(internalStructColName);
					// No internal structure in the index row, so the base-table bytes are used.
					if (internalStruct == null) {
						target = originalTarget;
						targetFromIndex = false;
					} else if (internalStruct.length == 0 ||
							JFunctions.isSpace(internalStruct)) {
						target = null; // empty structure
						targetFromIndex = false;
					} else {
						target = internalStruct; // from index
							// note: the upper level doesn't pass the index CTAB name!
					}
				}
			}
		}
		return target;
	}

	public byte[] getColByRowid(final String colName) throws Exception {
		// Table type 4 has no row-id lookup; null is returned.
		if (jccIdxDesc.getTableType() == 4) {
			return null; //TODO support this
		}
		final String sql = "SELECT " + colName + " FROM "
				+ jccIdxDesc.getIdxTableQName() + " WHERE " + rowidColName + " = ?";
		if (logger.isDebugEnabled()) {
			logger.debug("getColByRowid: " + sql);
		}
		PreparedStatement ps = null;
		ResultSet rset = null;
		ps = JavaStoredProcSession.instance().prepareStatement(sql);
		try {
			ps.setString(1, rid);
			rset = ps.executeQuery();
			// next() is not checked; if no row matches, reading column 1 fails.
			rset.next();
			final byte[] o = JFunctions.readBytes(rset, 1);
			if (logger.isDebugEnabled()) {
				logger.debug("getColByRowid: returning=" + o);
			}
			return o;
		} finally {
			JavaStoredProcSession.instance().close(rset, ps);
			ps = null;
		}
	}

	/**
	 * Reads back structure descriptors (fingerprint arrays) from
	 * the index table.
	 * @return an array containing the fingerprint descriptors
	 */
	public int[] getFingerprintsFromTable() throws Exception {
		final int[] fpProps = getJccIdxDesc().getFingerPrintProps();
		// One int column per 32 bits, e.g. a 1024-bit fingerprint reads cd_fp1 to cd_fp32.
		final int[] fp_t = new int[fpProps[0] / 32];
		final StringBuffer sbuf = new StringBuffer();
		sbuf.append("SELECT ");
		for (int i = 0; i < fp_t.length; i++) {
			if (i > 0) {
				sbuf.append(",");
			}
			sbuf.append("cd_fp" + (i + 1));
		}
		sbuf.append(" FROM ");
		sbuf.append(getJccIdxDesc().getIdxTableQName());
		sbuf.append(" WHERE " + rowidColName + " = ?");
		ResultSet rset = null;
		PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(sbuf.toString());
		try {
			ps.setString(1, rid);
			rset = (OracleResultSet)ps.executeQuery();
			rset.next();
			for (int i = 0; i < fp_t.length; i++) {
				fp_t[i] = rset.getInt(i + 1);
			}
		} finally {
			JavaStoredProcSession.instance().close(rset, ps);
			rset = null;
			ps = null;
		}
		return fp_t;
	}

	/**
	 * Reads back the contents of MD_DATA column from
	 * the index table.
	 */
	public byte[] getMdFingerprintsFromTable(final CxOptions cxOptions)
			throws Exception {
		final String molDescName =
				cxOptions.getStringValue(JcCartContstants.MDNAME_OPTNAME);
		final String mdTableName =
				MdMetaDataSupport.getMdTableNameByMdName(getJccIdxDesc().getMdMetaData(), molDescName);
		final String idxTblQName = getJccIdxDesc().getIdxTableQName();

		final StringBuffer sqlBuffer = new StringBuffer("");
		// Joins the index and descriptor tables on CD_ID; exactly one row is expected, and no row
		// throws.
		sqlBuffer.append("SELECT ").append(mdTableName).append(".MD_DATA FROM ");
		sqlBuffer.append(idxTblQName).append(", ").append(mdTableName);
		sqlBuffer.append(" WHERE ").append(idxTblQName).append(".").append(rowidColName).append("=?");
		sqlBuffer.append(" AND ").append(idxTblQName).append(".CD_ID=");
		sqlBuffer.append(mdTableName).append(".CD_ID");

		ResultSet rs = null;
		final PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(sqlBuffer.toString());
		try {
			ps.setString(1, rid);
			rs = ps.executeQuery();
			if (!rs.next()) {
				throw new RuntimeException("No match for " + sqlBuffer + " with " + rowidColName + " = " + rid);
			}
			return JFunctions.readBytes(rs, 1);
		} finally {
			JavaStoredProcSession.instance().close(rs, ps);
		}
	}

	public String getChemTermValue(String chemTermColumnName) throws Exception {
		String ctValue = null;
		final String sql = "SELECT " + chemTermColumnName + " FROM "
				+ getJccIdxDesc().getIdxTableQName() + " WHERE " + rowidColName + " = ?";
		ResultSet rs = null;
		final PreparedStatement pstmt =
				JavaStoredProcSession.instance().prepareStatement(sql);
		try {
			pstmt.setString(1, rid);
			rs = pstmt.executeQuery();
			if (!rs.next()) {
				throw new IllegalArgumentException("No ROWID in "
						+ getJccIdxDesc().getIdxTableQName() + "."
						+ rowidColName + ": " + rid);
			}
			ctValue = ColumnTypeHandler.getValue(JavaStoredProcSession.instance(),
					getJccIdxDesc().getIdxTableQName(),
					getJccIdxDesc().getJcptName(), getJccIdxDesc().isJChemTable(),
					chemTermColumnName, rs, 1);
			// A rowid must match exactly one row; a second row is treated as an error.
			if (rs.next()) {
				throw new IllegalArgumentException("Too many ROWIDs in "
						+ getJccIdxDesc().getIdxTableQName()
						+ "." + rowidColName + ": " + rid);
			}
		} finally {
			JavaStoredProcSession.instance().close(rs, pstmt);
		}
		return ctValue;
	}
}
