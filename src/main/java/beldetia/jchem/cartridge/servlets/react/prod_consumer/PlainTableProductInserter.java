/*
 * Inserts each reaction product into an arbitrary table with plain JDBC. turnOn, called from the
 * constructor, opens a connection handler, reads the SQL types of the product column and the
 * optional product id column, and prepares the INSERT from them. For a BLOB or CLOB product
 * column, the row is first inserted with an empty LOB; that row is then selected FOR UPDATE by
 * product id and the structure is written through the Oracle LOB classes. Other column types get
 * the structure as a bound parameter. cleanup commits, closes both statements and then the
 * connection.
 */
package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.interop.core.reactor.SynthCodeInfo;
import beldetia.struc.Molecule;

import java.io.OutputStream;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlainTableProductInserter extends DbInsertConsumer {
  private static final Log log = LogFactory.getLog(PlainTableProductInserter.class);
  
  /**
   * productColName must not be null. productIdColName may be null, in which case no id column is
   * written.
   */
  protected String productColName;
  protected PreparedStatement psInsertEmpty;
  protected PreparedStatement psSelectForUpdate;
  /**
   * These hold java.sql.Types codes set by getColTypes. productIdColType stays 0 when there is no
   * id column.
   */
  protected int productColType;
  protected int productIdColType;

  public PlainTableProductInserter(UserInfo userInfo,
                                   String tableName,
                                   String outFormat,
                                   String productColName,
                                   String productIdColName,
                                   SynthCodeInfo synthCodeInfo) throws Exception {
    super(userInfo, tableName, outFormat, productIdColName, synthCodeInfo);
    if (productColName == null) {
      throw new NullPointerException("The name of the product column must not be null");
    }
    this.productColName = productColName;
    turnOn();
  }

  
  public void turnOn() throws Exception {
    ch = JCartConnectionManager.getInstance().createConnectionHandler(userInfo, null, true);
    getColTypes();
    createPreparedStatements();
  }

  
  protected void getColTypes() throws Exception {
    StringBuffer sqlBuffer = new StringBuffer();
    // Example: product column mol, id column id and table prods give "SELECT mol, id FROM prods
    // WHERE 1 = 2", which returns no rows but still yields the column metadata.
    sqlBuffer.append("SELECT ").append(productColName);
    if (productIdColName != null) {
      sqlBuffer.append(", ").append(productIdColName);
    }
    sqlBuffer.append(" FROM ").append(tableName).append(" WHERE 1 = 2");
    ResultSet rs = null;
    Statement stmt = ch.getConnection().createStatement();
    try {
      rs = stmt.executeQuery(sqlBuffer.toString());
      ResultSetMetaData rsMetaData= rs.getMetaData();
      productColType = rsMetaData.getColumnType(1);
      if (productIdColName != null) {
        productIdColType = rsMetaData.getColumnType(2);
      }
    }
    finally {
      // A failure while closing the result set is logged and rethrown after the statement is
      // closed. If the query itself threw, this rethrow replaces that exception.
      Throwable error = null;
      try {
        if (rs != null) {
          rs.close();
        }
      }
      catch (Throwable tbl) {
        error = tbl;
        if (log.isErrorEnabled()) {
          log.error("error", tbl);
        }
      }
      stmt.close();
      if (error != null) {
        throw new RuntimeException(error);
      }
    }
  }


  protected void createPreparedStatements() throws Exception {
    // A LOB product column needs the id column, because the inserted row is found again by that id
    // to write the LOB.
    if (isLob() && productIdColName == null) {
      throw new IllegalArgumentException("The name of the product id column must not be null for a BLOB or CLOB product column");
    }
    StringBuffer sqlBuffer = new StringBuffer();
    sqlBuffer.append("INSERT INTO ")
             .append(tableName)
             .append(" (")
             .append(productColName);
    if (productIdColName != null) {
      sqlBuffer.append(", ");
      sqlBuffer.append(productIdColName);
    }
    sqlBuffer.append(") VALUES(");
    // Example: a BLOB column with an id column gives "INSERT INTO prods (mol, id)
    // VALUES(empty_blob(), ?)", while a VARCHAR column gives "VALUES(?, ?)".
    switch (productColType) {
    
    case java.sql.Types.BLOB:
      sqlBuffer.append("empty_blob()");
      break;
      
    case java.sql.Types.CLOB:
      sqlBuffer.append("empty_clob()");
      break;
      
    default:
      sqlBuffer.append("?");
      break;
    }
    if (productIdColName != null) {
      sqlBuffer.append(", ?");
    }
    sqlBuffer.append(")");
    if (log.isDebugEnabled()) {
      log.debug(sqlBuffer.toString());
    }
    psInsertEmpty = ch.getConnection().prepareStatement(sqlBuffer.toString());
    if (isLob()) {
      // ps for selecting the lob 
      String pkColName = productIdColName;
      String sql = "SELECT " + productColName
                     + " FROM " + tableName
                     + " WHERE " + pkColName + " = ?"
                     + " FOR UPDATE";
      if (log.isDebugEnabled()) {
        log.debug(sql);
      }
      psSelectForUpdate = ch.getConnection().prepareStatement(sql);
    }
  }


  public void cleanup() throws Exception {
    // Each failure is logged, and the remaining steps still run. The last failure is rethrown,
    // wrapped in a RuntimeException, after the connection is closed.
    Throwable error = null;
    try {
      if (ch != null) {
        ch.getConnection().commit();
      }
    } 
    catch (Throwable tbl) {
      error = tbl;
      if (log.isErrorEnabled()) {
        log.error("error", tbl);
      }
    }
    try {
      if (psInsertEmpty != null) {
        psInsertEmpty.close();
        psInsertEmpty = null;
      }
    }
    catch (Throwable tbl) {
      error = tbl;
      if (log.isErrorEnabled()) {
        log.error("error", tbl);
      }
    }
    try {
      if (psSelectForUpdate != null) {
        psSelectForUpdate.close();
        psSelectForUpdate = null;
      }
    }
    catch (Throwable tbl) {
      error = tbl;
      if (log.isErrorEnabled()) {
        log.error("error", tbl);
      }
    }
    if (ch != null) {
      ch.getConnection().close();
      ch = null;
      if (log.isDebugEnabled()) {
        log.debug("Connection(Handler) closed");
      }
    }
    if (error != null) {
      throw new RuntimeException(error);
    }
  }
  
  
  @Override
  public void insertProduct(Molecule product, String productId) throws Exception {
    String struct = product.toFormat(outFormat);
    // Parameter positions shift with the column type. A VARCHAR product binds the structure at 1
    // and the id at 2, while a BLOB product binds only the id, at 1.
    int paramIdx = 1;
    if (!isLob()) {
      psInsertEmpty.setObject(paramIdx++, struct, productColType);
    }
    if (productIdColName != null) {
      psInsertEmpty.setObject(paramIdx++, productId, productIdColType);
    }
    psInsertEmpty.execute();
    if (isLob()) {
      // select the lob
      psSelectForUpdate.setObject(1, productId  , productIdColType);
      ResultSet rs = psSelectForUpdate.executeQuery();
      try {
        // The return value of next() is not checked. The row read is the one inserted just above
        // on the same connection.
        rs.next();
        if (productColType == java.sql.Types.BLOB) {
          writeStructureToBlob(rs, struct);
        }
        else {
          writeStructureToClob(rs, struct);
        }
      } finally {
        rs.close();
      }
    }
  }
  
  
  protected void writeStructureToBlob(ResultSet rs, String structure) throws Exception {
    Blob blob = rs.getBlob(productColName);
    BLOB oraBlob = (BLOB)blob;
    // The LOB is opened read-write and is closed in the finally block even if the write fails.
    oraBlob.open(BLOB.MODE_READWRITE);
    try {
      OutputStream outstream = oraBlob.getBinaryOutputStream();
      try {
        byte[] buffer = new byte[0];
        // A null structure writes zero bytes. getBytes uses the platform default charset.
        if (structure != null) {
          buffer = structure.getBytes();
        }
        outstream.write(buffer);
      } finally {
        outstream.close();
      }
    } finally {
      oraBlob.close();
    }
  }
  
  protected void writeStructureToClob(ResultSet rs, String structure) throws Exception {
    Clob clob = rs.getClob(productColName);
    CLOB oraClob = (CLOB)clob;
    oraClob.open(CLOB.MODE_READWRITE);
    try {
      Writer writer = oraClob.getCharacterOutputStream();
      try {
        writer.write(structure);
      } finally {
        writer.close();
      }
    } finally {
      oraClob.close();
    }
  }
  
  /**
   * This is only meaningful after getColTypes has run. Before that, productColType is 0 and the
   * result is false.
   */
  protected boolean isLob() {
    return (productColType == java.sql.Types.BLOB) || (productColType == java.sql.Types.CLOB);
  }

}
