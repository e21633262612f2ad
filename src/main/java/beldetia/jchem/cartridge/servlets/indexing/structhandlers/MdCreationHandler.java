/*
 * Structure handler that writes molecular descriptors for each row through a descriptor writer
 * bound to the index table's connection. The constructor obtains the connection and sets the
 * structure table and descriptor names on the writer, with update mode off. It also passes the
 * writer a flag that is the negation of whether the index descriptor reports a JChem table. index
 * hands each structure to the writer as US-ASCII text with the row id as an integer. close ends
 * the transaction and releases the writer and the connection.
 */
package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

import beldetia.descriptors.MDDBWriter;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.util.ConnectionHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MdCreationHandler implements StructHandler 
{
	private static final Logger logger = Logger.getLogger(MdCreationHandler.class.getName());
	private ConnectionHandler ch;
	private MDDBWriter writer;

	public MdCreationHandler(IndexingInfo molDescInfo, String[] mdNames) throws Exception 
	{
		ch = RmiTunnelImpl.getConnectionHandler(molDescInfo);
        writer = new MDDBWriter(!JCartIndexDescriptor.get(new ClientSideSession(ch.getConnection()), molDescInfo).isJChemTable());
        writer.setStructureTable(molDescInfo.getIndexTableQName());
        writer.setMDNames(mdNames);
        writer.setUpdateMode(false);
        writer.setConnectionHandler(ch);
	}

	public void close(boolean commit) throws Exception 
	{
		if (ch == null)
		{
			return;
		}
		try 
		{
			// The transaction is finished before the writer is closed; errors from either are
			// logged and, when commit was requested, rethrown; the connection is always closed.
			if (commit)
			{
				ch.getConnection().commit();
			}
			else
			{
				ch.getConnection().rollback();
			}
			writer.close();
		} 
		catch (Throwable tbl) 
		{
			if (logger.isLoggable(Level.SEVERE))
			{
				logger.log(Level.SEVERE, "error", tbl);
			}
			if (commit)
			{
				throw (tbl instanceof Exception) ? (Exception) tbl : new Exception(tbl);
			}
		}
		finally
		{
			ch.close();
		}
	}

	public boolean handleException(Exception exception) throws Exception 
	{
		if (logger.isLoggable(Level.SEVERE))
		{
			logger.log(Level.SEVERE, "error", exception);
		}
		return false;
	}

	public boolean index(String rowid, byte[] structure) throws Exception 
	{
		// The rowid must parse as an int, otherwise NumberFormatException reaches the caller;
		// bytes outside ASCII are decoded to replacement characters.
		writer.put(new String(structure, "US-ASCII"), Integer.parseInt(rowid));
		return true;
	}
}
