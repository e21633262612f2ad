/*
 * Serves remote insert requests by turning structure text into the column values a table row
 * needs, using UpdateHandler instances pooled per table. Each request draws a UhHolder from the
 * static uhCache. A holder bundles an UpdateHandler with descriptor generators built from
 * descriptor metadata. createResponseData sets the chiral flag, computes row data, generates
 * descriptor data and copies everything into an InsertRespData. createMultiInsertData splits a
 * multi-record structure string and repeats that work per record with one holder. Holders go back
 * to the pool after a successful single insert and always after a multi insert, and errors leave
 * through StructureFormatException or RmiExceptionHandler.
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

    private static Logger logger = Logger.getLogger(DmlImpl.class.getName());
    /**
     * Shared by all DmlImpl instances; its pools are keyed by table name only, as UhHolderKey
     * defines equality.
     */
    private static UhHolderPooledCache uhCache = new UhHolderPooledCache();
    
    
    public InsertRespData createInsertData(InsertFpReqData fpRequestData) throws RemoteException {      
        try {
            // Fingerprint-only path: no pooled handler is used, and only fps is filled in the
            // response.
            ExtFpRowDataGenerator rdg = new ExtFpRowDataGenerator();
            InsertRespData respData = new InsertRespData();
            respData.fps = rdg.getRowData(fpRequestData.fpAsBitString).fingerprint;
            return respData;
        }
        catch (Throwable tbl) {
            // If handleError returns rather than throwing, the caller receives null.
            RmiExceptionHandler.handleError(logger, tbl);
        }
        return null;
    }


    public InsertRespData createInsertData(InsertReqData requestData) throws RemoteException {
        
        try {
            // The holder is recycled only when createResponseData returns normally.
            UhHolder uhHolder = getUhHolder(requestData.tableName, requestData.propTableName,
                    requestData.tableTimeStamp, requestData.userInfo,
                    requestData.isJChemTable, requestData.mdMetaData);
            InsertRespData respData = createResponseData(requestData, null, uhHolder);
            recycleUhHolder(uhHolder);
            return respData;
        }
        catch (MolFormatException molFormatException) {
            // Structure parse errors reach the client as StructureFormatException carrying the
            // parser's message.
            handleMolImportException(requestData.structure, molFormatException);
        }
        catch (java.rmi.RemoteException remoteException) {
            // Remote exceptions pass through unchanged instead of reaching the generic handler
            // below.
            throw remoteException;
        }
        catch (Throwable tbl) {
            RmiExceptionHandler.handleError(logger, tbl);
        }
        return null;
    }
    
    
    /**
     * Chiral flag handling must wrap createRowData exactly, so the pooled handler does not carry a
     * flag from one request into the next. If createRowData throws, the flag is still cleared.
     */
    private InsertRespData createResponseData(InsertReqData requestData, Molecule origMol,
            UhHolder uhHolder) throws UpdateHandlerException,
            MolFormatException, UnsupportedEncodingException, MDGeneratorException {

        setFlags(requestData, uhHolder);
        UpdateHandler.RowData rd;
        try {
            // Encoding with US-ASCII turns any character outside that set into '?' in the bytes
            // given to createRowData.
            byte[] struct = requestData.structure.getBytes("US-ASCII");
            rd = uhHolder.uh.createRowData(struct);
        }
        finally {
            clearFlags(uhHolder);
        }
        // Descriptors run on the molecule built by the handler, after the flag is already cleared,
        // so a descriptor failure cannot leave the flag set.
        byte[][] mdData = generateMdData(uhHolder.descriptors, rd.molecule);
        return fillResponseData(requestData, origMol, rd, mdData);
    }

    private void setFlags(InsertReqData insertReqData, UhHolder uhHolder) {
        String flags = insertReqData.flags;
        
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("flags=" + flags);
        }
        
        // A 'C' anywhere in flags, in either case, turns the chiral flag on; for example "xc" sets
        // it, while null or "AB" leaves the handler untouched.
        if(flags != null && flags.toUpperCase().indexOf("C") != -1) {
            uhHolder.uh.setSetChiralFlag(true);
        }
    }

    private void clearFlags(UhHolder uhHolder) {
        uhHolder.uh.setSetChiralFlag(false);
    }
    
    private byte[][] generateMdData(MolecularDescriptor[] descriptors, Molecule m) 
    		throws MDGeneratorException {
    	// A holder whose request had no descriptor metadata yields null here rather than an empty
    	// array.
    	if (descriptors == null) {
    		return (byte[][]) null;
    	}
    	byte[][] data = new byte[descriptors.length][];
        // Row i holds the data of descriptor i, in the order of the metadata entries. Each
        // descriptor instance is reused across requests, so generate must run before toData on
        // every call.
        for (int i = 0; i < descriptors.length; i++) {
            MolecularDescriptor desc = descriptors[i];
            desc.generate(m);
            data[i] = desc.toData();
        }
        return data;
    }

    private InsertRespData fillResponseData(InsertReqData requestData, Molecule origMol,
            UpdateHandler.RowData rd, byte[][] mdData) throws UpdateHandlerException, MolFormatException,
            UnsupportedEncodingException {

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("requestData=" + requestData);
        }
        
        InsertRespData respData = new InsertRespData();
        // origMol is null on the single-insert path and is the parsed record on the multi-insert
        // path; it only feeds the user-defined column values.
        respData.flags = rd.flags;
        respData.formula = rd.formula;
        respData.fps = rd.fingerprint;
        respData.hashCode = rd.hashCode;
        respData.markushData = rd.markushData;
        respData.mass = rd.molWeight;
        respData.mdFps = calcMdFps();
        respData.smilesOrSmarts = rd.smiles;
        // Decoded with US-ASCII, the same charset used when the request text was encoded.
        respData.structure = new String(rd.molString, "US-ASCII");
        // The generic tautomer is filled only when the row data has one, converted to the mrv
        // format.
        if (rd.genericTautomer != null)
            respData.genericTautomer = rd.genericTautomer.toFormat("mrv");
        if (requestData.userDefinedColMap != null)
            respData.xColNamesAndValues = InteropMiscellanious.
                getXColNamesAndValues(requestData.userDefinedColMap, origMol);
        // Each chemical term column becomes a {name, value} pair in the map's iteration order, and
        // a null value stays null rather than becoming "null". For example, logP=2.3 and hbd=null
        // give the pairs ["logP","2.3"] and ["hbd",null].
        if (rd.chemTermColValues != null) {
            respData.ctColNamesAndValues = new String[rd.chemTermColValues.size()][];
            Iterator colNames = rd.chemTermColValues.keySet().iterator();
            int ix = 0;
            while (colNames.hasNext()) {
                String colName = (String) colNames.next();
                String value = null;
                Object o = rd.chemTermColValues.get(colName);
                if (o != null)
                    value = String.valueOf(o);

                respData.ctColNamesAndValues[ix] = new String[]
                        { colName, value };
                ix++;
            }
        }
        // The final mdFps is the descriptor data computed before this call, or null when there
        // were no descriptors.
        respData.mdFps = mdData;        
        
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("respData=" + respData);
        }
        
        return respData;
    }

    private byte[][] calcMdFps() {
        return (byte[][]) null;
    }
    
    
    public InsertRespData[] createMultiInsertData(InsertReqData requestData) throws RemoteException {
        
        try {
            // Any failure, including parse errors already converted to StructureFormatException,
            // goes through handleError, and null is returned if that returns.
            return createMultiInsertDataUc(requestData);
        }
        catch (Throwable tbl) {
            RmiExceptionHandler.handleError(logger, tbl);
        }
        return null;
    }


    private InsertRespData[] createMultiInsertDataUc(InsertReqData requestData)
            throws Exception {
        ArrayList responses = new ArrayList();
        // Kept because requestData.structure is overwritten with each record's text in the loop
        // below.
        String origStructure = requestData.structure;
        try {
            UhHolder uhHolder = getUhHolder(requestData.tableName, requestData.propTableName,
                    requestData.tableTimeStamp, requestData.userInfo,
                    requestData.isJChemTable, requestData.mdMetaData);
            try {
                ByteArrayInputStream instream = new ByteArrayInputStream
                        (origStructure.getBytes("US-ASCII"));
                MolImporter importer = new MolImporter(instream);
                // Grabbing is enabled so that getGrabbedMoleculeString can return the text of each
                // record just read.
                importer.setGrabbingEnabled(true);
                // Reads until read returns null, giving one response per record in input order; an
                // input with no records yields an empty array.
                for (Molecule mol = importer.read(); mol != null; mol = importer.read()) {
                    String struct = importer.getGrabbedMoleculeString();
                    requestData.structure = struct;
                    InsertRespData respData = createResponseData(requestData, mol, uhHolder);
                    responses.add(respData);
                }
            }
            finally {
                // All records share one holder, which goes back to the pool even when a record
                // fails.
                recycleUhHolder(uhHolder);
            }
        }
        catch (MolFormatException molFormatException) {
            // A parse error on any record discards the responses built so far.
            handleMolImportException(origStructure, molFormatException);
        }
        InsertRespData[] result = new InsertRespData[responses.size()];
        responses.toArray(result);

        return result;
    }

    private void handleMolImportException(String structure, Exception molFormatException) throws java.rmi.RemoteException {
        throw new StructureFormatException(molFormatException.getMessage());
    }


    private UhHolder getUhHolder(String tableName, String propTableName,
                String tableTimeStamp, UserInfo userInfo, boolean isJChemTable,
                MdMetaData[] mdMetaData)
                    throws Exception {
        UhHolderKey key = new UhHolderKey(tableName, tableTimeStamp, userInfo,
            propTableName, isJChemTable, mdMetaData);
        // UhHolderKey compares only table names, so the pool may hand out a holder created with
        // another timestamp for the same table. The loop draws again until the holder's own key
        // carries the requested timestamp, and a mismatched holder is not recycled here.
        UhHolder uholder = (UhHolder) uhCache.getCreatePoolItem(key);
        while (!uholder.uhHolderKey.tableTimeStamp.equals(tableTimeStamp)) {
            uholder = (UhHolder) uhCache.getCreatePoolItem(key);
        }
        return uholder;
    }
    
    
    private void recycleUhHolder(UhHolder uhHolder) {
        // Returned under the key stored in the holder when it was created.
        this.uhCache.recyclePoolItem(uhHolder.uhHolderKey, uhHolder);
    }


    //========================================
    // Private classes
    //========================================    
    
    private static class UhHolder {
        
        /**
         * Key the holder was created with; getUhHolder checks its timestamp.
         */
        private UhHolderKey uhHolderKey;
        private UpdateHandler uh;
        /**
         * Built from the mdMetaData of the request that created the holder. Later requests for the
         * same table reuse these instances whatever metadata they send.
         */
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
         * Hash and equality use only tableName, so keys that differ in timestamp, user, property
         * table, table kind or descriptor metadata share one pool.
         */
        public int hashCode() {
            return tableName.hashCode();
        }
        
        public boolean equals(Object obj) {
            if (!(obj instanceof UhHolderKey))
                return false;
            UhHolderKey other = (UhHolderKey) obj;
            return other.tableName.equals(this.tableName);
        }
    }
    
    
    private static class UhHolderPooledCache extends CachedPools {

        protected Object createPoolItem(Object key) throws Exception {

            UpdateHandler updateHandler = null;
            Exception error = null;
            UhHolderKey uhHolderKey = (UhHolderKey) key;
            // The connection handler is needed only while the UpdateHandler is built, and it is
            // closed before the holder is returned.
            ConnectionHandler conh = (JCartConnectionManager.getInstance()).
                createConnectionHandler(uhHolderKey.userInfo, uhHolderKey.propTableName, true);
            try {
                if(uhHolderKey.isJChemTable)
                    updateHandler = new UpdateHandler(conh, UpdateHandler.INSERT_WITH_ID, uhHolderKey.tableName, null);
                else
                    updateHandler = new UpdateHandler(conh, UpdateHandler.INSERT_WITH_ID, uhHolderKey.tableName, "", "", "");
                
                updateHandler.setEmptyStructuresAllowed(true);
                return new UhHolder(uhHolderKey, updateHandler, createMdDescriptors (uhHolderKey.mdMetaData));
            }
            catch (Exception e) {
                error = e;
            }
            finally {
                try {
                    // A close failure is logged. It is thrown even when construction succeeded,
                    // because the throw in the nested finally overrides the pending return.
                    conh.close();
                }
                catch (Exception e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.severe(e.getMessage() + "\n" + LogUtil.stackTrace(e));
                    }
                    // A construction error takes precedence over a later close error.
                    if (error == null) {
                        error = e;
                    }
                }
                finally {
                    if (error != null) {
                        throw error;
                    }
                }
            }
            return null; // never reached because error != null
        }
        
    	private MolecularDescriptor[] createMdDescriptors (MdMetaData[] mdMetaData) {
    		// Creates one descriptor per metadata entry in the same order: type selects it through
    		// newInstance, and settings are passed as its parameters.
    		if (mdMetaData==null) return null;
    		MolecularDescriptor[] descriptors = new MolecularDescriptor[mdMetaData.length];
    		for (int x = 0; x < mdMetaData.length; x++) {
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
