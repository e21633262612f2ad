/*
 * Streams reactants from the rows of one SQL query, reading column 1 as molecule bytes and an
 * optional column 2 as an ASCII reactant id. The constructor prepares the statement and calls
 * restart, which runs the query. nextReactant then moves the cursor one row at a time and closes
 * it at the end. Each restart runs the query again rather than rewinding it. cleanup closes the
 * result set, the statement and the connection.
 */
package beldetia.jchem.cartridge.servlets.react.tant_producer;

import beldetia.jchem.interop.core.reactor.Reactant;
import beldetia.util.DatabaseTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SqlReactantProducer implements ReactantProducer {

	private static final Log log = LogFactory.getLog(SqlReactantProducer.class);


	/**
	 * Two types of columns:
	 * 1 - (required) molecule
	 * 2 - (optional) molecule id (used as the reactant id)
	 */
    private Connection conn;
	private PreparedStatement ps;
	private ResultSet rs;
	private boolean hasReactantIdCol;


	public SqlReactantProducer(Connection conn, String sql)
	throws Exception {
	    this.conn = conn;
		this.ps = conn.prepareStatement(sql);
		// Running the query here lets the first nextReactant call read the first row with no extra
		// setup.
		restart();
	}
	
	
	/**
	 * @see ReactantProducer#nextReactant()
	 */
	public Reactant nextReactant() 
	throws Exception {
	    
        // A null result set means the rows were used up, so this keeps returning null until
        // restart runs the query again.
        if (rs == null) {
            return null;
        }
        
		// The cursor is closed as soon as it runs out, before any restart or cleanup.
		if (!rs.next()) {
			rs.close();
			rs = null;
			return null;
		}
		byte [] struct = DatabaseTools.readBytes(rs, 1);
		Reactant reactant = Reactant.createReactant(struct);
		// The flag is set in restart from the column count. Any query with more than one column
		// counts, but only the second column is read as the id.
		if (hasReactantIdCol) {
			reactant.setReactantId(
					new String(
							DatabaseTools.readBytes(rs, 2),
							"US-ASCII"));
		}
		return reactant;
	}
	


	/**
	 * @see ReactantProducer#restart()
	 */
	public void restart() 
	throws Exception {
        if (rs != null) {
            rs.close();
            rs = null;
        }
		// The same prepared statement is executed again, which starts a fresh cursor at the first
		// row.
		rs = ps.executeQuery();
		ResultSetMetaData rsMetaData = rs.getMetaData();
		hasReactantIdCol = rsMetaData.getColumnCount() > 1;
	}
	
	public void cleanup() {
	    
       if (log.isDebugEnabled()) {
            log.debug("Starting cleanup on " + this);
        }
       
        // Only the first failure is kept, and every later close still runs. A failing result set
        // close does not leave the statement or connection open.
        Throwable error = null;
        
        try {
	        if (rs != null) {
	            rs.close();
	            rs = null;
	        }
        } catch (Throwable tbl) {
            if (error == null){
                error = tbl;
            }
        }
        
        try {
            if (ps != null) {
                ps.close();
                ps = null;
            }
        } catch (Throwable tbl) {
            if (error == null){
                error = tbl;
            }
        }
        
        try {
	        if (conn != null) {
	            conn.close();
	            conn = null;
	            if (log.isDebugEnabled()) {
	                log.debug("Connection closed");
	            }
	        }
        } catch (Throwable tbl) {
            if (error == null){
                error = tbl;
            }
        }
        
        // The first failure is rethrown unchecked after all three closes have been tried.
        if (error != null) {
            throw new RuntimeException(error);
        }

	}
}
