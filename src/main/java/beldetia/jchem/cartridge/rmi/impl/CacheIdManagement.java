/*
 * Keeps the list of structure cache ids that is stored as one semicolon-separated master property
 * in the cartridge owner schema's metadata, and copies that list into a JChem table's cache
 * registration table. All database reads go through getJccCacheIds, which fetches the property
 * through a ClientSideSession and splits it with JccCacheIdMasterList. registerCacheIdForJcc edits
 * the parsed list and writes it back joined again. getMyCacheId reads from JccConfig instead.
 * Callers that pass their own Connection or ConnectionHandler keep ownership of it, while the
 * UserInfo overloads open and close their own.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class CacheIdManagement {

    private static final Logger logger = Logger.getLogger(CacheIdManagement.class.getName());


    //========================================
    // Private classes
    //========================================
    
    /**
     * This class converts between X;Y;... string and arraylist of objects.
     */
    private static class JccCacheIdMasterList {

        /**
         * Holds ids in stored order, and duplicates in the parsed string are kept. The list given
         * to the second constructor is used directly, so changes made through getList show up in
         * toString.
         */
        private java.util.ArrayList<String> list;


        /**
         * Generates an object from a X;Y;... string.
         * @param s X;Y;... string.
         */
        public JccCacheIdMasterList(String s) {
            list = new ArrayList<String>();
            // A null property value gives an empty list rather than an exception.
            if (s == null) {
                return;
            }

            // StringTokenizer drops empty tokens, so "a;;b;" parses to [a, b].
            StringTokenizer t = new StringTokenizer(s, ";");
            while (t.hasMoreTokens()) {
                list.add(t.nextToken());
            }
        }


        public JccCacheIdMasterList(java.util.ArrayList<String> list) {
            this.list = list;
        }


        public java.util.ArrayList<String> getList() {
            return list;
        }


        public String toString() {

            StringBuffer buffer = new StringBuffer();
            Iterator<String> iterator = list.iterator();
            while (iterator.hasNext()) {

                String cacheId = iterator.next();
                // The separator goes before every id except the first, so [a, b] gives "a;b" and
                // an empty list gives the empty string.
                if (buffer.length() > 0) {
                    buffer.append(";");
                }

                buffer.append(cacheId);
            }

            return buffer.toString();
        }
    }


    
    //========================================
    // Public methods
    //========================================
    
    
    public String getMyCacheId() throws IOException {
        // Reads the id from the local JccConfig properties, not from the database master property
        // that the other methods use.
        JccConfig config = JccConfig.getInstance();
        return config.getProperty("structure.cache.id");
    }


    public void registerCacheIdForJcc(Connection connection, String toAdd, String toRemove) throws Exception {

        // Only toAdd is checked; a null toRemove simply skips the removal step.
        if (toAdd == null) {
            throw new IllegalArgumentException("Cache id must not be null");
        }

        // The read is outside the try, so a failure here propagates without reaching the commit in
        // finally.
        ArrayList<String> list = getJccCacheIds(connection, true);

        try {
            if (toRemove != null) {
                // ArrayList.remove drops only the first matching entry. Example: stored "a;b",
                // toRemove "a" and toAdd "c" write "b;c"; a toAdd that is already present is not
                // appended a second time.
                list.remove(toRemove);
            }

            if (!list.contains(toAdd)) {
                list.add(toAdd);
            }

            JccCacheIdMasterList masterList = new JccCacheIdMasterList(list);
            ClientSideSession css = new ClientSideSession(connection);
            JcMetaDataFunctions metaData = new JcMetaDataFunctions(css);
            metaData.setMasterProperty(css.getCartOwnerSchema(), "structure.cache.id", masterList.toString());
        }
        finally {
            // Commits whether or not the property write succeeded; an exception from the write
            // still propagates after the commit.
            connection.commit();
        }
    }


    public ArrayList<String> getAllJccCacheIds(UserInfo userInfo) throws Exception {

        // The connection is opened for this call alone and is closed even when reading fails;
        // nothing is committed.
        Connection connection = JCartConnectionManager.getInstance().getConnection(userInfo);
        try {
            return getAllJccCacheIds(connection);
        }
        finally {
            connection.close();
        }
    }


    public ArrayList<String> getAllJccCacheIds(Connection connection) throws Exception {
        return getJccCacheIds(connection, false);
    }


    private ArrayList<String> getJccCacheIds(Connection connection, boolean forUpdate) throws Exception {

        // Parses the property read through a new session on the caller's connection, which is
        // neither committed nor closed here.
        ClientSideSession css = new ClientSideSession(connection);
        JcMetaDataFunctions metaData = new JcMetaDataFunctions(css);
        String cacheIdList = metaData.getMasterProperty(css.getCartOwnerSchema(), "structure.cache.id");

        return new JccCacheIdMasterList(cacheIdList).getList();
    }


    public void registerCacheIdsForJcb(UserInfo userInfo, String jchemPropertiesTableName) throws Exception {

        // commit becomes true only after the copy returns normally, so any exception leads to
        // rollback instead.
        boolean commit = false;
        ConnectionHandler ch =
                JCartConnectionManager.getInstance().createConnectionHandler(userInfo, jchemPropertiesTableName, true);

        try {
            registerCacheIdsForJcb(ch, jchemPropertiesTableName);
            commit = true;
        }
        finally {
            try {
                if (commit) {
                    ch.getConnection().commit();
                }
                else {
                    ch.getConnection().rollback();
                }
            }
            finally {
                // The nested finally closes the handler even when commit or rollback throws.
                ch.close();
            }
        }
    }


    public void registerCacheIdsForJcb(ConnectionHandler ch, String jchemPropertiesTableName) throws Exception {

        // With auto-commit on, each statement commits on its own, so ids registered before an
        // ignored or fatal failure stay registered.
        ch.getConnection().setAutoCommit(true);
        try {
            TableInfo.createCacheRegistrationTableWithProperty(ch);

            // Copy the cache id(s) from the JCC meta data table into the CACHE RESULT
            // REGISTRATION table of the Jcb:
            ArrayList<String> cacheIds = getJccCacheIds(ch.getConnection(), false);

            CacheRegistrationUtil cru = new CacheRegistrationUtil(ch);
            Iterator<String> iterator = cacheIds.iterator();
            while(iterator.hasNext()) {
                String cacheId = iterator.next();
                try {
                    // Any SQL error code other than 1 stops the loop and propagates, leaving
                    // earlier registrations committed.
                    cru.registerPermanentCache(cacheId);
                }
                catch(SQLException sqlException) {
                    // Ignore the error if desired record already exists:
                    if (sqlException.getErrorCode() != 1)
                        throw sqlException;
                }
            }
        }
        finally {
            // Switches auto-commit off on the way out regardless of its earlier setting, so the
            // outer overload's commit or rollback then applies to this connection.
            ch.getConnection().setAutoCommit(false);
        }
    }


}
