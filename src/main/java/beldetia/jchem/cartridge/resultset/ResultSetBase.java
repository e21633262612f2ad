package beldetia.jchem.cartridge.resultset;

import beldetia.jchem.cartridge.Debug;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base class for ResultSet objects.
 *
 * @see UserFuncResultSet
 */
public abstract class ResultSetBase implements JCCartResultSet, Debug {

  /**
   * Upper bound on IDs handled by one getRowids call, however many rows are requested.
   */
  public final static int NR_MAX_FETCH = 300;

  /**
   * Filled lazily by getOracleVersion and then shared by all instances.
   */
  public static String oracleVersion;

  /**
   * Index of the idArray array.
   */
  protected int idArrayIdx;

  protected boolean isJChemTable;

  /**
   * Fully qualified name of the index table.
   */
  protected String idxTblQName;

  /**
   * Constructor.
   *
   * @param idxTblQName fully qualified name of the index table.
   * @param isJChemTable true if this index is based on a JChemTable,
   * false otherwise
   * @param data data from which the JCCartResultSet is to be built
   * @throws Exception if the JCC call fails
   */
  public ResultSetBase(String idxTblQName, boolean isJChemTable,
          byte[] data) throws Exception {
    this.idxTblQName = idxTblQName;
    this.isJChemTable = isJChemTable;
    idArrayIdx = 0;
    // This runs the subclass's createIdArray from inside this constructor, before the subclass's
    // own field initializers run. Fields it reads must therefore be set here first.
    prepareIdArray(data);
  }

  /**
   * Constructor.
   *
   * @param idxTblQName fully qualified name of the index table.
   * @param isJChemTable true if this index is based on a JChemTable,
   * false otherwise
   * @param hits hits from which the JCCartResultSet is to be built
   * @throws Exception if the JCC call fails
   */
  public ResultSetBase(String idxTblQName, boolean isJChemTable,
          int[] hits) throws Exception {
    this.idxTblQName = idxTblQName;
    this.isJChemTable = isJChemTable;
    idArrayIdx = 0;
    prepareIdArray(hits);
  }

  /**
   * Calls {@link #createIdArray(byte[])}.
   *
   * @param data  data from which the JCCartResultSet is to be built
   * @throws Exception if the JCC call fails
   */
  private void prepareIdArray(byte[] data) throws Exception {
    if (JFunctions.isProfiling()) {
      JFunctions.newProfilePoint();
    }

    // Data that JFunctions.isNullString treats as null becomes an empty array, so createIdArray
    // always gets a non-null array.
    if (JFunctions.isNullString(data)) {
      data = new byte[0];
    }
    createIdArray(data);
    if (JFunctions.isProfiling()) {
      JFunctions.newProfilePoint();
    }
  }

  /**
   * Calls {@link #createIdArray(int[])}.
   *
   * @param data  data from which the JCCartResultSet is to be built
   * @throws Exception if the JCC call fails
   */
  private void prepareIdArray(int[] data) throws Exception {
    if (JFunctions.isProfiling()) {
      JFunctions.newProfilePoint();
    }
    createIdArray(data);
    if (JFunctions.isProfiling()) {
      JFunctions.newProfilePoint();
    }
  }

  /**
   * Creates an id array from a byte array.
   *
   * @param data byte array representing an id array
   */
  protected abstract void createIdArray(byte[] data);

  /**
   * Creates an id array from an integer array.
   *
   * @param hits the integer array
   */
  protected abstract void createIdArray(int[] hits);

  /**
   * Returns the number of rows that are left of the result set.
   *
   * @return the number of rows that are left of the result set
   */
  public abstract int getNrRemainingRowids();

  /**
   * Prepares and executes an SQL query that selects rows of the index table
   * with the given IDs.
   *
   * @param nextCount the number of IDs to include in the statement
   * @return the result set returned from executing the statement
   * @throws java.lang.Exception if the JCC call fails
   */
  public abstract ResultSet prepareExec(int nextCount) throws Exception;

  /**
   * Gets the specified number of rows from the result set.
   *
   * @param nrows the number of rows to return
   * @return a result set filled with the specified number of rows
   * @throws Exception if the JCC call fails
   */
  public ResultSet getRowids(int nrows) throws Exception {
    // Example: nrows 1000 with 450 left gives min(1000, 450) = 450, capped to 300. idArrayIdx then
    // advances by 300, leaving 150. The index moves only after prepareExec returns, so prepareExec
    // sees this batch's start position.
    int rest = getNrRemainingRowids();
    int maxNextCount = Math.min(nrows, rest);
    int nextCount = Math.min(NR_MAX_FETCH, maxNextCount);
    ResultSet rs = prepareExec(nextCount);
    idArrayIdx += nextCount;
    return rs;
  }

  /**
   * Queries the database only while the cached value is null. Later calls return the stored
   * string.
   */
  protected static String getOracleVersion() throws SQLException {
    if (oracleVersion == null) {
      Connection conn = JavaStoredProcSession.instance().getConnection();
      DatabaseMetaData md = conn.getMetaData();
      oracleVersion = md.getDatabaseProductVersion();
      JFunctions.trace("Oracle major version is: " + oracleVersion);
    }
    return oracleVersion;
  }

}
