/*
 * Serves reaction requests over RMI. Each request parses the option string, starts a JCartReactor
 * that feeds product strings into a bounded queue, and wraps that queue and the reactor in a
 * ReactProductsImpl from which products are read. react returns that object to the caller for
 * chunked reading. reactSimple reads only the first batch, disposes the object and returns that
 * batch's first entry. In both paths errors go to RmiExceptionHandler.handleError, and null is
 * returned if it does not throw.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.JcReact;
import beldetia.jchem.cartridge.rmi.ReactProducts;
import beldetia.jchem.cartridge.servlets.react.JCartReactor;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.interop.core.InteropUtil;
import beldetia.jchem.interop.core.reactor.InteropReactOption;
import beldetia.util.CxOptions;

import java.rmi.RemoteException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * RMI Interface for Oracle's JDBC JCartridge.
 */
public class JcReactImpl implements JcReact {

    private static Logger logger = Logger.getLogger(JcReactImpl.class.getName());
	

    public String reactSimple(String reaction, String[] reactantArray, String options,
            boolean oldJcReact, UserInfo userInfo) throws RemoteException {

        // The reactants are joined with semicolons only when FINE logging is enabled, so the
        // string is not built otherwise.
        if (logger.isLoggable(Level.FINE)) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < reactantArray.length; i++) {
                String reactant = reactantArray[i];
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(reactant);
            }
            logger.fine("reaction=" + reaction + ", reactants=" + sb.toString() +
                ", options=" + options + ", oldJcReact=" + oldJcReact + ", userId=" + userInfo);
        }

        try {
            String[] result = null;
            // Products are not separated here and the chunk size is 0; how ReactProductsImpl
            // treats a chunk size of 0 is decided there.
            ReactProducts rp = reactUc(reaction, reactantArray, options, oldJcReact, false, userInfo, 0);

            try {
                result = rp.getNextProducts();
            } finally {
                // Disposing in finally releases the reactor and queue even when getNextProducts
                // throws, since rp never leaves this method.
                rp.dispose();
            }

            if (result == null) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("No products");
                }
                // A null batch means no products. The caller cannot tell this from the null
                // returned after an error that handleError did not rethrow.
                return null;
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Returning " + result[0]);
            }

            // Only the first product of the first batch is returned; any others were already
            // discarded by dispose.
            return result[0];
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return null;
        }
    }

        
        /**
         * Returns the live ReactProducts, so the caller takes over the running reactor and its
         * queue; reactSimple shows the read-then-dispose pattern.
         */
        public ReactProducts react(String reaction, String[] reactantArray, String options,
                boolean oldJcReact, boolean separateOutMols, UserInfo userInfo, int resultChunkSize)
                throws RemoteException {
            if (logger.isLoggable(Level.FINE)) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < reactantArray.length; i++) {
                    String reactant = reactantArray[i];
                    if (sb.length() > 0) {
                        sb.append(";");
                    }
                    sb.append(reactant);
                }
                logger.fine("reaction=" + reaction + ", reactants=" + sb.toString() +
                    ", options=" + options + ", oldJcReact=" + oldJcReact + ", userId=" + userInfo + ", separateOutMols=" + separateOutMols + ", resultChunkSize=" + resultChunkSize);
            }

            try {
                ReactProducts reactProducts = reactUc(reaction, reactantArray, options, oldJcReact, separateOutMols, userInfo, resultChunkSize);
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Returning ReactProducts");
                }
                return reactProducts;
            } catch (Throwable throwable) {
                RmiExceptionHandler.handleError(logger, throwable);
                return null;
            }
        }


    /**
     * Starts a reactor and returns the products read from its queue. If starting fails,
     * the reactor is stopped and the error is rethrown.
     */
        private ReactProducts reactUc(String reaction, String[] reactantArray, String options,
                boolean oldJcReact, boolean separateOutMols, UserInfo userInfo, int resultChunkSize)
                    throws Throwable {

            // The option string is parsed against the reactor's known option names.
            CxOptions jcOptions = new CxOptions(InteropReactOption.getNames(), options);
            // producer-consumer: queue size will be available processors * 1000
            LinkedBlockingQueue<String> lbq = new LinkedBlockingQueue<String>(1000 * Runtime.getRuntime().availableProcessors());
            // The reactor produces into lbq and ReactProductsImpl consumes from it. With 4
            // available processors the queue holds at most 4000 strings, which limits how far the
            // reactor can get ahead of the reader.
            JCartReactor jcartReactor = new JCartReactor(reaction, reactantArray, jcOptions, separateOutMols, userInfo, lbq, oldJcReact);

            try {
                // The reactor is started before the wrapper is built. If building the description
                // or ReactProductsImpl fails, the catch stops the reactor that is already running,
                // so nothing keeps filling an orphaned queue.
                jcartReactor.start();
                // A readable label of the request, handed to ReactProductsImpl together with the
                // queue and the reactor.
                String taskDescription = "reaction=" + reaction + ", reactants=" + InteropUtil.flattenStringArray(reactantArray) + ", options=" + options;
                return new ReactProductsImpl(userInfo, taskDescription, lbq, jcartReactor, resultChunkSize);
            } catch (Throwable throwable) {
                jcartReactor.stop();
                throw throwable;
            }
        }

    /**
     * Runs one sample reaction in-process, with null options and the user taken from the user.name
     * system property, and prints the first product or null.
     */
    public static void main(String[] args) {
        String reactionString = "[Cl:2][C:1]=O.[#7:3][H:4]>>[#7:3][C:1]=O.[Cl:2][H:4]";
        String reactants[] = new String[] {
           "ClC(=O)CC1=CC(=CC=C1)C(Cl)=O",
           "CC(N)CN"
        };
        JcReactImpl jcReactImpl = new JcReactImpl();
        try {
        String p = jcReactImpl.reactSimple(reactionString, reactants, null, false,
                new UserInfo(System.getProperty("user.name"), null));
        System.out.println(p);
        } catch (RemoteException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

}
