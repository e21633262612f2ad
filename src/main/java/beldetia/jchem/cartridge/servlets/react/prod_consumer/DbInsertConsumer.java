/*
 * Abstract base for consumers that write reaction products to a database table. consume asks the
 * SynthCodeInfo for one id per product, then passes each product with its id, in array order, to
 * the subclass's insertProduct. This constructor does not set the connection handler; the
 * subclasses shown open it themselves.
 */
package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.interop.core.reactor.SynthCodeInfo;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

public abstract class DbInsertConsumer implements ProductConsumer {
  protected UserInfo userInfo;
  protected String tableName;
  protected String outFormat;
  protected SynthCodeInfo synthCodeInfo;
  protected String productIdColName;
  protected ConnectionHandler ch;
  
  public DbInsertConsumer(UserInfo userInfo,
                          String tableName,
                          String outFormat,
                          String productIdColName,
                          SynthCodeInfo synthCodeInfo
                          ) throws Exception {
    this.userInfo = userInfo;
    this.tableName = tableName;
    this.outFormat = outFormat;
    this.productIdColName = productIdColName;
    this.synthCodeInfo = synthCodeInfo;
  }

  public void consume(Molecule[] products) throws Exception {
    // productIds is indexed in step with products, so it must have at least as many entries as
    // there are products.
    String[] productIds = synthCodeInfo.getProductIds(products);
    for (int i = 0; i < products.length; i++) {
      insertProduct(products[i], productIds[i]);
    }
  }
  
  public abstract void insertProduct(Molecule product, String productId) throws Exception;

}
