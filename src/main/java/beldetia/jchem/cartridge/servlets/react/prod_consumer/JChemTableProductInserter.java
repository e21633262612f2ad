/*
 * Inserts each reaction product into a table through an UpdateHandler in INSERT mode. The
 * constructor opens a connection handler for the user and jcpTableName and builds the
 * UpdateHandler at once, so insertProduct can be called right after construction. cleanup then
 * closes the UpdateHandler, commits and closes the connection.
 */
package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.interop.core.reactor.SynthCodeInfo;
import beldetia.struc.Molecule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JChemTableProductInserter extends DbInsertConsumer {
  
  private static final Log log = LogFactory.getLog(JChemTableProductInserter.class);

  private String jcpTableName;
  private UpdateHandler uh;
  
  
  public JChemTableProductInserter(UserInfo userInfo,
                                   String tableName,
                                   String outFormat,
                                   String jcpTableName,
                                   String productIdColName,
                                   SynthCodeInfo synthCodeInfo) throws Exception {
    super(userInfo, tableName, outFormat, productIdColName, synthCodeInfo);
    this.jcpTableName = jcpTableName;
    // turnOn must run after jcpTableName is set, because the connection handler is created for
    // that name.
    turnOn();
  }

  public void cleanup() throws Exception {
    // A failure while closing the UpdateHandler does not stop the commit. The last failure is
    // rethrown, wrapped in a RuntimeException, at the end.
    Throwable error = null;
    try {
      try {
        if (uh != null) {
          uh.close();
          uh = null;
        }
      } catch (Throwable tbl) {
        error = tbl;
        tbl.printStackTrace();
      }
      try {
        if (ch != null) {
          ch.getConnection().commit();
        }
      } catch (Throwable tbl) {
        error = tbl;
        tbl.printStackTrace();
      }
      if (ch != null) {
        ch.close();
        ch = null;
        if (log.isDebugEnabled()) {
          log.debug("Connection(Handler) closed");
        }
      }
    }
    finally {
      if (error != null) {
        throw new RuntimeException(error);
      }
    }
  }

  
  protected void turnOn() throws Exception {
    ch = JCartConnectionManager.getInstance().createConnectionHandler(userInfo, jcpTableName, true);
    createUpdateHandler();
  }


  private void createUpdateHandler() throws Exception {
    if (productIdColName == null) {
      // an empty name means that no product id column is set
      productIdColName="";
    }
    uh = new UpdateHandler(ch, UpdateHandler.INSERT, tableName, productIdColName);
  }


  @Override
  public void insertProduct(Molecule product, String productId) throws Exception {
    uh.setStructure(product.toFormat(outFormat));
    // The id is skipped when no id column is set. Index 1 refers to the single additional column,
    // the product id column given to the UpdateHandler.
    if ((productIdColName != null) && (productIdColName.length() > 0)) {
      uh.setValueForAdditionalColumn(1, productId);
    }
    uh.execute();
  }

}
