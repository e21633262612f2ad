package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.ctcol.ChemTermColSupport;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.rmi.impl.scanresult.AutoCalcCtColScan;
import beldetia.jchem.cartridge.rmi.impl.scanresult.EvalHitFinder;
import beldetia.jchem.cartridge.rmi.impl.scanresult.EvaluatorScan;
import beldetia.jchem.cartridge.rmi.impl.scanresult.UserDefFuncHitFinder;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.TableScanInfo;
import beldetia.jchem.cartridge.tunnel.UserDefFuncInfo;
import beldetia.nfunk.jep.ParseException;
import beldetia.util.hitfinder.HitFinder;
import beldetia.util.hitfinder.HitFinderFactory;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.logging.Logger;

/**
 * implementation of the EvalTableScanner of JChem Cartridge RMI calls
 */
public class EvalTableScannerImpl implements EvalTableScanner {

    /**
     * the logging instance for this class
     */
    static Logger logger = Logger.getLogger(EvalTableScanner.class.getName());

    /**
     * creates a scan according to the given scan info.
     * For an EvalChemTermInfo whose expression has an auto calculated chemterm column containing
     * its result, the scan will be a {@link AutoCalcCtColScan}, otherwise it will be an
     * {@link EvaluatorScan}. A UserDefFuncInfo always results in an {@link EvaluatorScan}.
     */
    public TableScan scan(TableScanInfo scanInfo, int resultChunkSize)
            throws RemoteException {
        try {
            // Stays null when scanInfo is neither an EvalChemTermInfo nor a UserDefFuncInfo, so a
            // null return means the scan type is not handled here.
            TableScan r = null;
            if (scanInfo instanceof EvalChemTermInfo) {
                final EvalChemTermInfo evalInfo = (EvalChemTermInfo)scanInfo;
                // This opens and closes its own database connection before the scan is built, so
                // each EvalChemTermInfo scan costs one extra connection round trip.
                String ctColName = getAutoCalcCtColName(evalInfo);
                if (null == ctColName) {
                    r = new EvaluatorScan(
                            evalInfo,
                            new HitFinderFactory<String>() {
                                // The hit finder is created through a factory, so the scan decides
                                // when it is built, and a ParseException from the expression
                                // surfaces at that point rather than here.
                                public HitFinder<String> createHitFinder()
                                        throws ParseException {
                                    return new EvalHitFinder(evalInfo);
                                }
                            }, resultChunkSize);

                } else {
                    // An auto calculated column already holds the result of the expression, so the
                    // scan reads that column instead of evaluating the expression again.
                    r = new AutoCalcCtColScan(resultChunkSize, evalInfo, ctColName);
                }
            } else if (scanInfo instanceof UserDefFuncInfo) {
                final UserDefFuncInfo userDefFuncInfo = (UserDefFuncInfo) scanInfo;
                r = new EvaluatorScan(
                        userDefFuncInfo,
                        new HitFinderFactory<String>() {
                            public HitFinder<String> createHitFinder()
                                    throws ClassNotFoundException,
                                    InstantiationException, IllegalAccessException  {
                                return new UserDefFuncHitFinder(userDefFuncInfo);
                            }
                        },
                        resultChunkSize);
            }
            return r;

        } catch (Throwable e){
            // Every Throwable, including errors raised inside the constructors, is passed to the
            // handler; the null return is reached only if the handler returns without throwing.
            RmiExceptionHandler.handleError(logger, e);
            return null;
        }
    }


    /**
     * determines if the EvalChemTerm is using the result of an auto calculated chemterm column,
     * and then returns the column name as string. Otherwise, returns null
     * @param evalInfo the EvalInfo object, with the data to check
     * @return the name of the auto calculated result column, or
     * null, if the chemterm is not using an auto calculated column
     * @throws Exception if the check fails
     */
    private String getAutoCalcCtColName(EvalChemTermInfo evalInfo) throws Exception {
        Connection conn = getCm().getConnection(evalInfo.getUserInfo());
        try {
                // The session wraps the connection, which is closed in the finally block, so the
                // returned name must not depend on the session staying open.
                return new ChemTermColSupport(new ClientSideSession(conn)).getChemTermColumn(evalInfo);
        } finally {
            conn.close();
        }
    }

    /**
     * returns the JCartConnectionManager instance
     * @return the connection manager instance
     * @throws Exception if an error occures
     */
    public static JCartConnectionManager getCm() throws Exception {
        return JCartConnectionManager.getInstance();
    }

    /**
     * counts the matching entries of an EvalChemTerm filter in the given table
     * @param evalChemTermInfo specifies the table to scan
     * @return the hit count number
     * @throws RemoteException if an error occures
     */
    public int getHitCount(EvalChemTermInfo evalChemTermInfo) throws RemoteException {
        int hitCount = 0;
        // Integer.MAX_VALUE as the chunk size is meant to make a single getNextHits call return
        // every hit, so its length is the full count.
        TableScan t = scan(evalChemTermInfo, Integer.MAX_VALUE);
        try {
            // A null from scan, for example after the handler returns without throwing, makes this
            // throw a NullPointerException, and the finally block then hits the same null
            // reference.
            hitCount = t.getNextHits().length;
        } finally {
            try {
                    // Dispose always runs, even when reading the hits fails. Its failure goes to
                    // the handler, so it cannot hide a hit count that was already read.
                    t.dispose();
            } catch (Exception e) {
                RmiExceptionHandler.handleError(logger, e);
            }
        }
        return hitCount;
    }
}
