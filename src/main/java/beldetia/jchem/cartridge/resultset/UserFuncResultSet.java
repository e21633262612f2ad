package beldetia.jchem.cartridge.resultset;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.StringTokenizer;

import oracle.jdbc.OracleConnection;

/**
 * ResultSet objects, which are returned from a select statement that selects
 * rows of an index table by using a specifed array of row IDs.
 */
public class UserFuncResultSet extends ResultSetBase {

  /**
   * The array of row IDs of the index table.
   */
  private String[] rowidArray;

  /**
   * Constructor.
   * Calls the superclass's constructor.
   *
   * @param tblQName fully qualified name of the index table.
   * @param data data from which the JCCartResultSet is to be built
   * @throws Exception if the JCC call fails
   */
  public UserFuncResultSet(String tblQName,
          byte[] data) throws Exception {
    super(tblQName, false, data);
  }

  /**
   * Creates the JCC result set from the specified array.
   *
   * @param data byte array representing the JCC result set
   */
  @Override
  protected void createIdArray(byte[] data) {
    int counter = 0;
    for (int i = 0; i < data.length; i++) {
      if (data[i] == ',') {
        counter++;
      }
    }
    rowidArray = new String[counter];

    counter = 0;
    StringTokenizer st = new StringTokenizer(new String(data), ",");
    while (st.hasMoreTokens()) {
      rowidArray[counter++] = st.nextToken();
    }
  }

  /**
   * Not used by this result set; it is built from byte data only.
   *
   * @param hits  the integer array
   */
  @Override
  protected void createIdArray(int[] hits) {}

  /**
   * Returns the number of rows that are left of the result set.
   *
   * @return the number of rows that are left of the result set
   */
  @Override
  public int getNrRemainingRowids() {
    if (rowidArray == null) {
      return 0;
    }
    return rowidArray.length - idArrayIdx;
  }

  /**
   * Submits the select statement for rows with ID specified
   * by {@link #prepareStatement(int)}.
   *
   * @param nextCount the number of hits to fetch
   * @return the result set returned from executing the statement
   * @throws Exception if the JCC call fails
   * @see #prepareStatement(int)
   */
  @Override
  public ResultSet prepareExec(int nextCount) throws Exception {
    String stmt = prepareStatement(nextCount);
    OracleConnection oconn = (OracleConnection) JavaStoredProcSession.instance().getConnection();
    oconn.setCreateStatementAsRefCursor(true);
    Statement statement = oconn.createStatement();
    oconn.setCreateStatementAsRefCursor(false);
    ResultSet rs = statement.executeQuery(stmt);
    if (idArrayIdx + nextCount == rowidArray.length) {
      rowidArray = null;
      System.gc();
    }
    return rs;
  }

  /**
   * Generates a select statement that selects rows from the index table
   * with ID starting with {@link #idArrayIdx idArrayIdx}
   * until {@link #NR_MAX_FETCH NR_MAX_FETCH} is reached.
   *
   * @param count the number of IDs to include in the statement
   * @return the generated statement
   * @throws Exception if the JCC call fails
   */
  public String prepareStatement(int count) throws Exception {
    StringBuffer sb = new StringBuffer(
            "select rowid from " + idxTblQName + " where " +
            "rowid in (" + rowidArray[idArrayIdx + 0]);
    for (int ix = 0; ix < count - 1; ix++) {
      if ((ix + 1) % 1000 == 0) {
        sb.append(") OR rowid IN (" + rowidArray[idArrayIdx + ix + 1]);
      } else {
        sb.append(", " + rowidArray[idArrayIdx + ix + 1]);
      }
    }
    sb.append(")");
    return sb.toString();
  }

  public void cleanup() throws Exception{
    rowidArray = null;
  }

}
