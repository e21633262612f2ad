/*
 * Turns each product batch into output placed on a LinkedBlockingQueue. With
 * dotSeparatedSmilesProducts set, the products are joined into one dot-separated SMILES string
 * that is put on the queue. Otherwise JcUtil.exportProducts receives the queue, the products, the
 * format, the separate flag and, when separate output is on, the product ids. Only the constructor
 * that takes a queue sets lbq, and consume writes to it.
 */
package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.jchem.cartridge.servlets.JcUtil;
import beldetia.jchem.interop.core.reactor.SynthCodeInfo;
import beldetia.struc.Molecule;

import java.util.concurrent.LinkedBlockingQueue;

public class StreamingConsumer implements ProductConsumer {

  private SynthCodeInfo synthCodeInfo;
  private boolean separateOutMols;
  private String outFormat;
  private LinkedBlockingQueue lbq;
  private boolean dotSeparatedSmilesProducts;
  
  
  public StreamingConsumer(SynthCodeInfo synthCodeInfo,
                           boolean separateOutMol,
                           String outFormat,
                           boolean dotSeparatedSmilesProducts) {
    this.synthCodeInfo = synthCodeInfo;
    this.separateOutMols = separateOutMol;
    this.outFormat = outFormat;
    this.dotSeparatedSmilesProducts = dotSeparatedSmilesProducts;
  }


  public StreamingConsumer(LinkedBlockingQueue lbq,
                           SynthCodeInfo synthCodeInfo,
                           boolean separateOutMol,
                           String outFormat,
                           boolean dotSeparatedSmilesProducts) {
    this(synthCodeInfo, separateOutMol, outFormat, dotSeparatedSmilesProducts);
    this.lbq = lbq;
  }

  
  public void cleanup() {
  }


  public void consume(Molecule[] products) throws Exception {
    String[] productIds = null;
    // Ids are fetched only when products go out separately and not as one SMILES string. Otherwise
    // null is passed on.
    if (separateOutMols && !dotSeparatedSmilesProducts) {
      productIds = synthCodeInfo.getProductIds(products);
    }

    if (dotSeparatedSmilesProducts) {
      // Example: products CCO and O become "CCO.O". An empty products array puts an empty string
      // on the queue. put blocks while a bounded queue is full.
      StringBuffer buff = new StringBuffer("");
      for (int i = 0; i < products.length; i++) {
        Molecule molecule = products[i];
        String prod = molecule.toFormat("smiles");
        if (buff.length() > 0) {
          buff.append(".");
        }
        buff.append(prod);
      }
      lbq.put(buff.toString());
    }
    else {
      JcUtil.exportProducts(lbq, products, outFormat, separateOutMols, productIds);
    }
  }

}
