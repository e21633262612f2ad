/*
 * Runs a reaction on a daemon thread and writes what it produces into the caller's queue. The run
 * takes cached react data for the reaction and options, and builds one reactant producer per
 * position. Each reactant set is fed to the reactor, and every product set goes to a
 * StreamingConsumer that writes into the same queue. stop() sets a volatile flag and interrupts
 * the thread, so both loops end early. The finally block cleans up the consumer and producer,
 * closes the connection opened on demand, and pushes the react data back to the cache.
 */
package beldetia.jchem.cartridge.servlets.react;

import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.servlets.react.cache.ReactDataCache;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.ProductConsumer;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.StreamingConsumer;
import beldetia.jchem.cartridge.servlets.react.tant_producer.ReactantProducer;
import beldetia.jchem.cartridge.servlets.react.tant_producer.ReactantSetProducer;
import beldetia.jchem.cartridge.servlets.react.tant_producer.SqlReactantProducer;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.interop.core.reactor.CachedReactData;
import beldetia.jchem.interop.core.reactor.InteropReactOption;
import beldetia.jchem.interop.core.reactor.Reactant;
import beldetia.jchem.interop.core.reactor.SynthCodeInfo;
import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;
import beldetia.util.CxOptions;

import java.sql.Connection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a reaction in a thread of its own and streams the products into a queue: product
 * strings (in the {@code outFormat} option's format, default smiles), an error (a Throwable)
 * when the run fails, and {@link #POISON} at the end.
 * <p>
 * A reactant given as {@code select ...} is read from the database (structure in column 1,
 * optional reactant id in column 2) as the calling user; any other reactant is a structure.
 * With several reactants per position, every combination of them reacts.
 */
public class JCartReactor {

    private static final Logger logger = Logger.getLogger(JCartReactor.class.getName());

    /** The end marker put into the product queue (compared by identity). */
    public static final String POISON = new String("<end of products>");

    private final String reaction;
    private final String[] reactants;
    private final CxOptions options;
    private final boolean separateOutMols;
    private final UserInfo userInfo;
    private final LinkedBlockingQueue<String> queue;
    private final boolean dotSeparatedSmilesProducts;

    private Thread thread;
    /**
     * Written by stop() on the caller's thread and read by both loops of the reaction thread, so
     * it must be volatile.
     */
    private volatile boolean stopped;
    /**
     * Opened only when some reactant is a query, and then shared by every SQL producer. It is
     * closed in runReaction's finally block.
     */
    private Connection connection;

    /**
     * @param oldJcReact products of one set as one dot separated SMILES (the old jc_react form)
     */
    public JCartReactor(String reaction, String[] reactants, CxOptions options,
            boolean separateOutMols, UserInfo userInfo, LinkedBlockingQueue<String> queue,
            boolean oldJcReact) {
        this.reaction = reaction;
        this.reactants = reactants;
        this.options = options;
        this.separateOutMols = separateOutMols;
        this.userInfo = userInfo;
        this.queue = queue;
        this.dotSeparatedSmilesProducts = oldJcReact;
    }

    /**
     * Starts the reaction thread.
     */
    public synchronized void start() {
        thread = new Thread("JCartReactor") {
            public void run() {
                runReaction();
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops the run (if it still goes) and waits for its thread to end.
     */
    public void stop() throws InterruptedException {
        // The flag is set before the interrupt, so the loops also end when the thread is busy and
        // not blocked. Skipping the current thread avoids joining itself. After 10 seconds join
        // returns even if the thread still runs.
        stopped = true;
        Thread t;
        synchronized (this) {
            t = thread;
        }
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            t.join(10000);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void putError(Throwable t) {
        ((LinkedBlockingQueue) queue).offer(t);
    }

    private void runReaction() {
        CachedReactData rData = null;
        ReactantSetProducer setProducer = null;
        ProductConsumer consumer = null;
        try {
            // The data is taken from the cache for this run only. The finally block pushes it
            // back, so it must not be used after the run.
            rData = ReactDataCache.getInstance().popReactData(reaction, options);
            Reactor reactor = rData.getReactor();
            SynthCodeInfo synthCodeInfo = rData.getSynthCodeInfo();
            setProducer = createSetProducer(rData.isIgnoreErrors());
            consumer = new StreamingConsumer(queue, synthCodeInfo, separateOutMols,
                InteropReactOption.OUTFORMAT.getStringValue(options, "smiles"),
                dotSeparatedSmilesProducts);
            Reactant[] set;
            while (!stopped && (set = setProducer.nextSet()) != null) {
                Molecule[] mols = new Molecule[set.length];
                for (int i = 0; i < set.length; i++) {
                    mols[i] = set[i].getMolecule();
                }
                // Set before reacting, because the consumer was built with this same
                // SynthCodeInfo.
                synthCodeInfo.setCurrentReactants(set);
                try {
                    reactor.setReactants(mols);
                    Molecule[] products;
                    while (!stopped && (products = reactor.react()) != null) {
                        consumer.consume(products);
                    }
                } catch (beldetia.reaction.ReactionException e) {
                    // With ignoreErrors only this set is skipped and the loop goes on. Otherwise
                    // the exception reaches the Throwable catch below and is queued as the error.
                    if (!rData.isIgnoreErrors()) {
                        throw e;
                    }
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("Reactant set skipped: " + e.getMessage());
                    }
                }
            }
            // put can block on a bounded queue. If it is interrupted there, no POISON is queued.
            queue.put(POISON);
        } catch (InterruptedException e) {
            // stopped
        } catch (Throwable t) {
            // Once stop() was called, failures (often caused by the interrupt) are not reported.
            if (!stopped) {
                putError(t);
            }
        } finally {
            if (consumer != null) {
                try {
                    consumer.cleanup();
                } catch (Exception e) {
                    logger.log(Level.FINE, "cleanup failed", e);
                }
            }
            if (setProducer != null) {
                setProducer.cleanup();
            }
            // Closed after the producer's cleanup, since the SQL producers read through this
            // connection.
            closeConnection();
            if (rData != null) {
                ReactDataCache.getInstance().pushReactData(rData);
            }
        }
    }

    private ReactantSetProducer createSetProducer(boolean ignoreErrors) throws Exception {
        // Producers are added in reactant order, one per position, and their reactants are
        // combined into sets.
        ReactantSetProducer sp = new ReactantSetProducer(
            ReactantSetProducer.MATCHING_COMBINATORIAL, ignoreErrors);
        for (int i = 0; i < reactants.length; i++) {
            String r = reactants[i].trim();
            // This is a case-insensitive prefix test after trim. For example, "SELECT mol, id FROM
            // t" is read as a query, while "select\tmol from t" needs the space and so is taken as
            // a structure.
            if (r.regionMatches(true, 0, "select ", 0, 7)) {
                if (connection == null) {
                    connection = JCartConnectionManager.getInstance().getConnection(userInfo);
                }
                sp.addProducer(new SqlReactantProducer(connection, r));
            } else {
                sp.addProducer(new SingleReactantProducer(r));
            }
        }
        return sp;
    }

    private void closeConnection() {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                logger.log(Level.FINE, "close failed", e);
            }
            // Reset to null so that a repeated call does nothing.
            connection = null;
        }
    }

    /**
     * Produces one structure given as text.
     */
    private static class SingleReactantProducer implements ReactantProducer {
        private final String structure;
        /**
         * The structure is yielded once, then null until restart() clears this flag, so the
         * combinatorial producer can iterate the position again.
         */
        private boolean done;

        SingleReactantProducer(String structure) {
            this.structure = structure;
        }

        public Reactant nextReactant() throws Exception {
            if (done) {
                return null;
            }
            done = true;
            // Characters outside ASCII are encoded as '?' by getBytes, so the structure text
            // should be ASCII.
            return Reactant.createReactant(structure.getBytes("US-ASCII"));
        }

        public void restart() {
            done = false;
        }

        public void cleanup() {
        }
    }
}
