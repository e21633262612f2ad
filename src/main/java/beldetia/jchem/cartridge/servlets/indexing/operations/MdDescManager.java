/*
 * Creates, fills and deletes the molecular descriptor tables and descriptor configurations that
 * belong to an index table. Each public method gets a connection handler from RmiTunnelImpl for
 * the given info and wraps it in an MDTableHandler over the index table, whose last flag is true
 * when the base table is not a JChem table. The public methods close the handler in a finally
 * block, while generateStoreMdData leaves that to its caller. addMdDesc creates and commits one
 * table per parsed descriptor, then generateStoreMdData fills them by running a
 * ConcurrentIndexBuilder over the query from createStructureGetterSql. If any step fails,
 * removeMdTables drops the tables again.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.servlets.indexing.MdParams;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.MdCreationHandler;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.StructHandler;
import beldetia.jchem.cartridge.tunnel.CreateMolDescInfo;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.cartridge.tunnel.MdInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MdDescManager
{
    private static final Logger logger = Logger.getLogger(MdDescManager.class.getName());
    /**
     * Deletes the single descriptor table named by getData(); the connection is closed even when
     * the delete throws.
     */
    public static void delMdDesc(MdInfo molDescInfo) throws Exception {
       String idxTableName = molDescInfo.getIndexTableQName();
        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(molDescInfo);
        try {
            MDTableHandler mdTableHandler = new MDTableHandler(ch, idxTableName,  !molDescInfo.isJChemTable());
            mdTableHandler.deleteMDTable(molDescInfo.getData());
        } finally {
            ch.close();
        }
    }

    /**
     * Drops every descriptor the handler lists, one at a time, so that one failed drop does not
     * stop the others.
     */
    public static void delAllMdDesc(MdInfo molDescInfo) throws Exception {
       String idxTableName = molDescInfo.getIndexTableQName();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Deleting all molecular descriptor tables for " + idxTableName + "...");
        }
                
        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(molDescInfo);
        try {
            MDTableHandler mdTableHandler = 
            	new MDTableHandler(ch, idxTableName, !molDescInfo.isJChemTable());
            String[] mdNames = mdTableHandler.getMolecularDescriptors();
            for (int i = 0; i < mdNames.length; i++) {
                String mdName = mdNames[i]; 
                try {
	                if (logger.isLoggable(Level.FINE)) {
	                    logger.fine("Deleting molecular descriptor " + mdName + "...");
	                }
                    mdTableHandler.deleteMDTable(mdName);
                } catch (Throwable tbl) {
                	tbl.printStackTrace();
                }
            }

        } catch (SQLException sqlException) {
        	// Only an SQLException from building the handler or listing descriptors reaches here,
        	// because the loop catches everything itself. A message about the property table means
        	// no descriptor tables exist, so it is logged and swallowed; any other SQLException is
        	// rethrown.
        	if (sqlException.getMessage().indexOf("is not defined in property table") == -1) {
            	throw sqlException;
        	}
			//nothing to do else, no MD tables are generated
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Error while removing descriptor tables", sqlException);
            }
        } finally {
            ch.close();
        }
    }
    
    
    public static void addMdDesc(CreateMolDescInfo molDescInfo) throws Exception {
         String idxTableName = molDescInfo.getIndexTableQName();
        MdParams[] parr = null;
        MDTableHandler mdTableHandler = null;
        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(molDescInfo);
        
        try {
            Connection conn = ch.getConnection();
            // Auto-commit is turned off so that all table creations are committed together before
            // data generation starts.
            conn.setAutoCommit(false);
            mdTableHandler = 
            	new MDTableHandler(ch, idxTableName,  !molDescInfo.isJChemTable());
            parr = MdParams.extractInstanceArray(ch.getConnection(), 
            									 molDescInfo.getMdDescParams(), true);
            for (int i = 0; i < parr.length; i++) {
                parr[i].createMdTable(mdTableHandler);
            }
            // The tables are committed before generateStoreMdData runs, so that work sees them.
            conn.commit();

			// Builds one FINE line instead of one per name, for example "Processing the following
			// MD name for T: A, B" for names A and B. The buffer stays null when FINE is off.
			StringBuffer debugBuffer = null;
			// mdNames is filled whatever the log level, because generateStoreMdData needs it.
			String[] mdNames = new String[parr.length];
			for (int i = 0; i < parr.length; i++) {
				mdNames[i] = parr[i].getName();		
				if (logger.isLoggable(Level.FINE)) {
					if (debugBuffer == null) {
						debugBuffer = new StringBuffer("Processing the following " +
							"MD name for " + molDescInfo.getIndexTableQName() + ": ");
					} else {
						debugBuffer.append(", ");
					}
					debugBuffer.append(mdNames[i]);
				}
			}
			if (debugBuffer != null) {
				logger.fine(debugBuffer.toString());
			}
            
            generateStoreMdData(ch, molDescInfo, mdNames);
        } catch (Throwable throwable) {
            // Cleanup runs only once parsing has produced parr and the handler exists. It also
            // drops tables that were already committed when the failure happens during data
            // generation. The original throwable is kept as the cause of the rethrown Exception.
            if (parr != null && mdTableHandler != null) {
	            removeMdTables(parr, mdTableHandler);
            }
            throw new Exception(throwable);            
        } finally {
            ch.close();
        }
    }
    
    /**
     * Fills the descriptor columns for every structure row on the caller's connection, which this
     * method does not close. The anonymous builder returns a new MdCreationHandler each time
     * createStructIndexer is called, and it runs with the thread count from the info.
     */
    public static void generateStoreMdData(final ConnectionHandler ch, 
    									   final IndexingInfo molDescInfo, final String[] mdNames) throws Exception {
            ConcurrentIndexBuilder cib = new ConcurrentIndexBuilder(
            		molDescInfo.getUserInfo().getUserName(),
            		molDescInfo.getThreadCount()) {
				protected StructHandler createStructIndexer() throws Exception {
					return new MdCreationHandler(molDescInfo, mdNames);
				}
            };

            cib.build(ch, createStructureGetterSql(ch, molDescInfo));
            
			//reset the index table's validity timestamp after the bulk update
			DatabaseProperties dbProp = new DatabaseProperties(ch, true);
			// Runs after the build, and the commit that follows makes both the generated data and
			// the timestamp reset permanent.
			TableInfo.resetTableValidityTimestamp(dbProp, molDescInfo.getIndexTableQName(), true);
			ch.getConnection().commit();
    }    
    
    /**
     * Expects getData() in the form "name:locator"; for example "d1:x" gives mdName "d1" and
     * locator "x". Data without a colon makes substring throw StringIndexOutOfBoundsException.
     * Every configuration parsed from the locator is stored under mdName, and all of them are
     * committed together.
     */
    public static void addMdConf(MdInfo mdInfo) throws Exception {
        String idxTableName = mdInfo.getIndexTableQName();
        MdParams[] parr = null;
        MDTableHandler mdTableHandler = null;
        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(mdInfo);
        
        try {
            Connection conn = ch.getConnection();
            conn.setAutoCommit(false);
            mdTableHandler = 
            	new MDTableHandler(ch, idxTableName,  !mdInfo.isJChemTable());
            
            int colPos = mdInfo.getData().indexOf(':');
            String mdName = mdInfo.getData().substring(0, colPos);
            String definitionLocator = mdInfo.getData().substring(colPos + 1);
            
            parr = MdParams.extractInstanceArray(ch.getConnection(), 
            									 definitionLocator, false);

            for (int i = 0; i < parr.length; i++) {
                mdTableHandler.setMDConfig(mdName, parr[i].getName(), parr[i].getSettings());                
            }
            
            conn.commit();
        } finally {
            ch.close();
        }
    }    
        
    /**
     * Uses the same "name:config" split as addMdConf, then deletes that one configuration and
     * commits.
     */
    public static void delMdConf(MdInfo mdInfo) throws Exception {
        String idxTableName = mdInfo.getIndexTableQName();
        MdParams[] parr = null;
        MDTableHandler mdTableHandler = null;
        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(mdInfo);
        
        try {
            Connection conn = ch.getConnection();
            conn.setAutoCommit(false);
            mdTableHandler = 
            	new MDTableHandler(ch, idxTableName,  !mdInfo.isJChemTable());

            int colPos = mdInfo.getData().indexOf(':');
            String mdName = mdInfo.getData().substring(0, colPos);
            String configName = mdInfo.getData().substring(colPos + 1);            
            
            mdTableHandler.deleteMDConfig(mdName, configName);
            conn.commit();
        } finally {
            ch.close();
        }
    }
    
    /**
     * Tries every descriptor in parr, including any whose table was never created. Failures are
     * logged and ignored, so the caller rethrows the original error and not a cleanup error.
     */
    private static void removeMdTables(MdParams[] parr, 
    								   MDTableHandler mdTableHandler) {
	    if (logger.isLoggable(Level.FINE)) {
	        logger.fine("Trying to remove MDTables after error in generating descriptors...");
	    }

        for (MdParams mdParam : parr) {
        	//clean up and remove tables that has already been created
            String mdName = mdParam.getName();
            try {
                mdTableHandler.deleteMDTable(mdName);
            } catch (Throwable tbl) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Error while trying to remove table for " + mdName);
                }
            }
        }
    }

    
    /**
     * Creates the query that gives back the structures from DB.
     * @return The sql query string.
     */
    private static String createStructureGetterSql(ConnectionHandler ch, 
    											   IndexingInfo molDescInfo) 
    	throws Exception {
        // Both branches return cd_id first and the structure column second.
        String dbQuery;
        
        //base structure table is not a JChem table
        if (!molDescInfo.isJChemTable()) {
            String baseTblQName = 
                molDescInfo.getBaseSchemaName() + "." + 
                molDescInfo.getBaseTableName();
            String idxColName = molDescInfo.getIndexedColumn();
            String idxTblQName = molDescInfo.getIndexTableQName();
            // Joins the base table to the index table on rid = ROWID. For base S.T, column MOL and
            // index IDX this gives "SELECT IDX.cd_id, S.T.MOL FROM S.T, IDX where IDX.rid =
            // S.T.ROWID".
            dbQuery = 
                "SELECT " + idxTblQName + ".cd_id, " + 
                baseTblQName + "." + idxColName + 
                " FROM " + baseTblQName + ", " + idxTblQName + 
                " where " +  idxTblQName + ".rid = " + baseTblQName + 
                ".ROWID";
        } else {
            // For a JChem table, the structure column is read directly from the index table.
            dbQuery = "SELECT cd_id, " + 
                       molDescInfo.getIndexedColumn() +
                      " FROM " + 
                       molDescInfo.getIndexTableQName();                       
        }
        
        return dbQuery;
    }
	
}
