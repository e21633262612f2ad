/*
 * Serves remote insert requests by turning submitted structure text into the column values a table
 * row needs. Single-structure and multi-structure requests both borrow a holder (an UpdateHandler
 * plus optional molecular descriptors) from a static pooled cache keyed by table, build each row
 * through createResponseData, and then return the holder to the cache. createResponseData turns
 * the chiral flag on for the shared handler only while createRowData runs, generates descriptor
 * data from the resulting molecule, and copies the row fields into an InsertRespData.
 * Fingerprint-only requests skip the cache and use ExtFpRowDataGenerator. Parse errors become
 * StructureFormatException, and other failures go to RmiExceptionHandler.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.cartridge.extfp.ExtFpRowDataGenerator;
import beldetia.jchem.cartridge.rmi.Dml;
import beldetia.jchem.cartridge.rmi.StructureFormatException;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.tunnel.InsertFpReqData;
import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.UpdateHandlerException;
import beldetia.jchem.interop.core.InteropMiscellanious;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.cache.CachedPools;
import beldetia.util.concurrent.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DmlImpl implements Dml {
    /** Log object for this class */
   private static  Logger logger = Logger.getLogger(DmlImpl.class.getName());

   /**
    * Shared by every instance and thread of this class; each borrowed holder is handed back
    * through recycleUhHolder once its request finishes.
    */
   private static UhHolderPooledCache uhCache = new UhHolderPooledCache();

   /**
    * Converts a fingerprint given as a bit string into the fps field alone, leaving every other
    * response field unset; on any failure the error handler is called and null is returned if it
    * does not throw.
    */
   public InsertRespData createInsertData(InsertFpReqData fpRequestData) throws java.rmi.RemoteException {
      try {
         ExtFpRowDataGenerator rdg = new ExtFpRowDataGenerator();
         InsertRespData respData = new InsertRespData();
         respData.fps = rdg.getRowData(fpRequestData.fpAsBitString).fingerprint;
         return respData;
      }
      catch(Throwable throwable) {
         RmiExceptionHandler.handleError(logger, throwable);
         return null;
      }
   }

   /**
    * A MolFormatException is rethrown as StructureFormatException, and a RemoteException passes
    * through unchanged; anything else goes to RmiExceptionHandler.
    */
   public InsertRespData createInsertData(InsertReqData requestData) throws java.rmi.RemoteException {
      try {
         UhHolder uhHolder = getUhHolder(requestData.tableName, 
                                         requestData.propTableName, 
                                         requestData.tableTimeStamp, 
                                         requestData.userInfo,
                                         requestData.isJChemTable,
                                         requestData.mdMetaData);

         InsertRespData respData = createResponseData(requestData, null, uhHolder);

         recycleUhHolder(uhHolder);

         return respData;
      } catch (MolFormatException m) {
         handleMolImportException(requestData.structure, m);
      } catch (RemoteException m) {
         throw m;
      }
      catch(Throwable throwable) {
         RmiExceptionHandler.handleError(logger, throwable);
      }
      // Reached only when RmiExceptionHandler.handleError returns instead of throwing, because
      // handleMolImportException always throws.
      return null;
   }

   /**
    * origMol is the molecule already parsed by the caller for multi-structure requests and null
    * for single ones; it is used only for the user-defined column values.
    */
   private InsertRespData createResponseData(InsertReqData requestData, Molecule origMol, UhHolder uhHolder) throws UpdateHandlerException, MolFormatException, UnsupportedEncodingException, MDGeneratorException {
      setFlags(requestData, uhHolder);
      UpdateHandler.RowData rd;
      try {
         rd = uhHolder.uh.createRowData(requestData.structure.getBytes("US-ASCII"));
      } finally {
         clearFlags(uhHolder);
      }
      // Descriptors run on the molecule the handler produced from the structure bytes, not on
      // origMol.
      byte[][] mdData = generateMdData(uhHolder.descriptors, rd.molecule);
      InsertRespData respData = fillResponseData(requestData, origMol, rd, mdData);
      return respData;
   }

   /**
    * Matching is case-insensitive and finds the letter anywhere, so "c" or "xCy" both turn the
    * flag on; a null or C-less string leaves it false, as clearFlags left it.
    */
   private void setFlags(InsertReqData insertReqData, UhHolder uhHolder) {
      String flags = insertReqData.flags;
      if (logger.isLoggable(Level.FINER)) {
         logger.finer("flags=" + flags);
      }
      // "C" in the flags requests the chiral flag
      if (flags != null && flags.toUpperCase().indexOf("C") != -1) {
         uhHolder.uh.setSetChiralFlag(true);
      }
   }

   private void clearFlags(UhHolder uhHolder) {
      uhHolder.uh.setSetChiralFlag(false);
   }

   /**
    * Returns one byte array per descriptor in descriptor order, or null when the table has no
    * descriptor metadata. Each descriptor object is reused across calls: generate must run before
    * toData reads the result, so two descriptors give a two-row array filled for this molecule
    * only.
    */
   private byte[][] generateMdData(MolecularDescriptor[] descriptors, Molecule m) throws MDGeneratorException {
      if (descriptors == null){
         return (byte[][])null;
      }

      byte[][] data = new byte[descriptors.length][];
      for (int i=0; i < descriptors.length; i++){
         MolecularDescriptor desc = descriptors[i];
         desc.generate(m);
         data[i] = desc.toData();
      }

      return data;
   }

   private InsertRespData fillResponseData(InsertReqData requestData, Molecule origMol, UpdateHandler.RowData rd, byte[][] mdData) throws UpdateHandlerException, MolFormatException, UnsupportedEncodingException {
     if (logger.isLoggable(Level.FINEST)) {
       logger.finest("requestData=" + requestData);
    }
     InsertRespData respData = new InsertRespData();

      respData.flags = rd.flags;

      respData.formula = rd.formula;

      respData.fps = rd.fingerprint;

      respData.hashCode = rd.hashCode;

      respData.markushData = rd.markushData;

      respData.mass = rd.molWeight;

      respData.mdFps = calcMdFps();

      respData.smilesOrSmarts = rd.smiles;

      // The returned structure is the handler's molString decoded as US-ASCII, which may differ
      // from the submitted text.
      respData.structure = new String(rd.molString, "US-ASCII");

         // Serialized in "mrv" format only when the handler produced a generic tautomer.
         if (rd.genericTautomer != null) respData.genericTautomer = rd.genericTautomer.toFormat("mrv");

      if (requestData.userDefinedColMap != null) {
         // Values are evaluated on origMol, which is null for single-structure requests.
         respData.xColNamesAndValues = InteropMiscellanious.getXColNamesAndValues(requestData.userDefinedColMap, origMol);
      }
      
      // Converts the chemical-terms map into {name, value} pairs in the map's iteration order; a
      // null value stays null instead of becoming the text "null". For example, {logp=1.5} becomes
      // [["logp", "1.5"]].
      if (rd.chemTermColValues != null){
         respData.ctColNamesAndValues = new String[rd.chemTermColValues.size()][];
         Iterator colNames = rd.chemTermColValues.keySet().iterator();
         int ix = 0;
         while(colNames.hasNext()){
            String colName = (String)colNames.next();
            String value = null;
            Object o = rd.chemTermColValues.get(colName); 
            if (o != null) value = String.valueOf(o);
            respData.ctColNamesAndValues[ix] = new String[]{colName, value};
            ix++;
         }
      }

      // The descriptor data computed in createResponseData is what the caller receives in mdFps.
      respData.mdFps = mdData;


      if (logger.isLoggable(Level.FINEST)){
         logger.finest("respData=" + respData);
      }

      return respData;
   }

   private byte[][] calcMdFps(){
      return (byte[][])null;
   }

   /**
    * Any Throwable, including StructureFormatException from a bad record, goes to
    * RmiExceptionHandler.
    */
   public InsertRespData[] createMultiInsertData(InsertReqData requestData) throws java.rmi.RemoteException {
      try {
         return createMultiInsertDataUc(requestData);
      }
      catch(Throwable throwable) {
         RmiExceptionHandler.handleError(logger, throwable);
         return null;
      }
   }

   /**
    * Splits a multi-record structure string with MolImporter and builds one response per record,
    * in input order; input with no records gives an empty array.
    */
   private InsertRespData[] createMultiInsertDataUc(InsertReqData requestData) throws Exception {
      ArrayList responses = new ArrayList();

      String origStructure = requestData.structure;

      try {
         UhHolder uhHolder = getUhHolder(requestData.tableName, 
                                         requestData.propTableName, 
                                         requestData.tableTimeStamp, 
                                         requestData.userInfo, 
                                         requestData.isJChemTable, 
                                         requestData.mdMetaData);
         
         try {
            
            ByteArrayInputStream instream = new ByteArrayInputStream(origStructure.getBytes("US-ASCII"));
            
            MolImporter importer = new MolImporter(instream);
            // Grabbing makes getGrabbedMoleculeString return the source text of the record just
            // read, and that text is what the handler parses.
            importer.setGrabbingEnabled(true);
            
            Molecule mol = importer.read();
            while(mol != null) {
               String struct = importer.getGrabbedMoleculeString();
               // requestData is reused for each record, so after the loop its structure field
               // holds the last record's text; origStructure keeps the full input for the error
               // path.
               requestData.structure = struct;
               InsertRespData respData = createResponseData(requestData, mol, uhHolder);
               responses.add(respData);
               mol = importer.read();
            }

         }
         finally {
            // Returning the holder in finally covers parse and row-building failures as well as
            // success.
            recycleUhHolder(uhHolder);
         }
         
      } catch (MolFormatException e) {
         // A parse error in any record aborts the whole batch; responses collected so far are
         // dropped because handleMolImportException always throws.
         handleMolImportException(origStructure, e);
      }

      InsertRespData[] result = new InsertRespData[responses.size()];
      responses.toArray(result);

      return result;
   }



   /**
    * Only the exception message is carried into the StructureFormatException.
    */
   private void handleMolImportException(String structure, Exception e) throws RemoteException {
      throw new StructureFormatException(e.getMessage());
   }


   /**
    * The key carries every request field needed to build a new holder, even though key equality
    * compares the table name alone.
    */
   private UhHolder getUhHolder(String tableName, 
                                String propTableName, 
                                String tableTimeStamp, 
                                UserInfo userInfo, 
                                boolean isJChemTable,
                                MdMetaData[] mdMetaData) throws Exception {
      UhHolderKey key = new UhHolderKey(tableName, tableTimeStamp, userInfo, propTableName, isJChemTable, mdMetaData);
      UhHolder uholder = (UhHolder)uhCache.getCreatePoolItem(key);

      // Keys match on table name only, so keep fetching until the holder belongs to the requested table timestamp
      while (!uholder.uhHolderKey.tableTimeStamp.equals(tableTimeStamp)) {
         uholder = (UhHolder)uhCache.getCreatePoolItem(key);
      }

      return uholder;
   }

   /**
    * Returned under the holder's own key, which carries the timestamp it was created with.
    */
   private void recycleUhHolder(UhHolder uhHolder) {
      uhCache.recyclePoolItem(uhHolder.uhHolderKey, uhHolder);
   }

   /**
    * Pairs a handler with the descriptors built from its key's metadata; keeping the key lets the
    * holder be recycled and its timestamp compared.
    */
   private static class UhHolder {
      private UhHolderKey uhHolderKey;
      private UpdateHandler uh;
      private MolecularDescriptor[] descriptors;

      public UhHolder(UhHolderKey uhHolderKey, UpdateHandler uh, MolecularDescriptor[] descriptors) {
         this.uhHolderKey = uhHolderKey;
         this.uh = uh;
         this.descriptors = descriptors;
      }
   }

   private static class UhHolderKey {
      private String tableName;
      private String tableTimeStamp;
      private UserInfo userInfo;
      private String propTableName;
      private boolean isJChemTable;
      private MdMetaData[] mdMetaData;

      public UhHolderKey(String tableName, String tableTimeStamp, UserInfo userInfo, String propTableName, boolean isJChemTable, MdMetaData[] mdMetaData) {
         this.tableName = tableName;
         this.tableTimeStamp = tableTimeStamp;
         this.userInfo = userInfo;
         this.propTableName = propTableName; 
         this.isJChemTable = isJChemTable;
         this.mdMetaData = mdMetaData;
      }

      /**
       * Only tableName takes part in hashCode and equals, so keys for the same table with
       * different timestamps, users or descriptor metadata count as equal; tableName must be
       * non-null.
       */
      public int hashCode() {
         return tableName.hashCode();
      }

      public boolean equals(Object obj) {
         if (!(obj instanceof UhHolderKey)) return false;

         UhHolderKey other = (UhHolderKey) obj;

         return (other.tableName.equals(tableName));
      }
   }
   
   
   private static class UhHolderPooledCache extends CachedPools{
      /**
       * Builds a holder for a key. The connection handler is closed in finally right after
       * construction, whether construction succeeded or not. The nested finally rethrows one
       * error: a construction failure wins over a close failure, which is then only logged at
       * SEVERE; a close failure after successful construction is thrown instead of the holder.
       */
      protected Object createPoolItem(Object key) throws Exception{
          
          UhHolderKey uhHolderKey = (UhHolderKey)key;
          
          ConnectionHandler conh = JCartConnectionManager.getInstance().createConnectionHandler(uhHolderKey.userInfo, uhHolderKey.propTableName, true);
          UpdateHandler updateHandler = null;
          Exception error = null;
          try {
             // JChem tables use the constructor with a trailing null; other tables pass empty
             // strings for the three extra arguments.
             if (uhHolderKey.isJChemTable){
                updateHandler = new UpdateHandler(conh, 2, uhHolderKey.tableName, null);
             } else {
                updateHandler = new UpdateHandler(conh, 2, uhHolderKey.tableName, "", "", "");
             }
             updateHandler.setEmptyStructuresAllowed(true);
             UhHolder holder = new UhHolder(uhHolderKey, updateHandler, createMdDescriptors(uhHolderKey.mdMetaData));
             return holder;
          } catch(Exception e) {
             error = e;
          } finally {
             try {
                conh.close();
             } catch(Exception e1) {
                if (logger.isLoggable(Level.SEVERE)){
                   logger.severe(e1.getMessage() + "\n" + LogUtil.stackTrace(e1));
                }
                if (error == null) {
                   error = e1;
                }
             } finally {
                if (error != null) {
                   throw error;
                }
             }
          }
          
          return null;
      }  
        
        
      /**
       * One descriptor per metadata entry, in the same order, created by type name and configured
       * from its settings string; null metadata gives null, which generateMdData treats as no
       * descriptors.
       */
      private MolecularDescriptor[] createMdDescriptors(MdMetaData[] mdMetaData){
         if (mdMetaData == null) return null;
         
         MolecularDescriptor[] descriptors = new MolecularDescriptor[mdMetaData.length];
         for (int x=0; x<mdMetaData.length; x++){
            String type = mdMetaData[x].type;
            String settings = mdMetaData[x].settings;
            
            MolecularDescriptor descriptor = MolecularDescriptor.newInstance(type);
            descriptor.setParameters(settings);
            
            descriptors[x] = descriptor;
         }
         
      return descriptors;
      }      
   }
}
