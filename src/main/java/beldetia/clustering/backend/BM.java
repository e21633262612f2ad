/*
 * Runs a command-line clustering job. It parses the arguments into a clustering method, a list of
 * inputs and an ordered list of output actions, then imports every input into the clustering's HC
 * tree. After that it signals that import is finished, runs each output action in order and can
 * then start a CS server on the result. The instance fields holding molecule-SMILES and descriptor
 * decorators are shared between argument parsing, the output-action constructors and the import
 * step. So every decorator has to exist before it is registered and the first molecule is
 * imported. The output actions all read the clusters as the level-1 groups of the HC tree and
 * label each one by the index its group iterator reports.
 */
package beldetia.clustering.backend;

import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.CFPImpl;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.scaffolding.logging.SimpleVLog;
import beldetia.clustering.scaffolding.logging.VLog;
import beldetia.clustering.server.clustorServer.CS;
import beldetia.clustering.util.Comparator;
import beldetia.clustering.util.IntStat;
import beldetia.clustering.util.RAIterator;
import beldetia.clustering.util.RangeIntegerSet;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.TextUtils;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Command line tool to access clustering. */
public class BM {

    /**
     * One logger per BM instance; the output-action inner classes use it to report fatal argument
     * errors before exiting.
     */
    Log log = LogFactory.getLog(BM.class);
    /**
     * Stays null unless a -v flag was given, which is why every verbose call in this class is
     * guarded by a null check.
     */
    VLog vlog = null;


    /**
     * A level below 1 switches verbose output off again by dropping the VLog; any higher level
     * wraps the logger and standard error at that level.
     */
    private void setVerboseLevel(int level) {
        if (level < 1) {
            vlog = null;
        } else {
            vlog = new SimpleVLog(log, System.err, level);
        }
    }

    /**
     * Printed to standard error when -h appears anywhere on the command line.
     */
    public static String helpstr =
        "Clustering command line frontend v0.05              (c) 1999-2010 Example Corp.\n"
        + "\n"
        + "This tool provides command line access to various clustering implementations.\n"
        + "\n"
        + "Command line usage:\n"
        + "  bm [options] inputs...\n"
        + "  Reads molecules from given inputs (files or URL) and group them by one of the\n"
        + "  implemented clustering methods. The results are then exported to the standard output\n"
        + "  or into files. Results can be presented by a lightweight HTTP server.\n"
        + "\n"
        + "Options:\n"
        + "  -h          This help\n"
        + "  -v          Turn on verbose mode. Use -vv or -vvv to be more verbose.\n"
        + "              Verbose messages will be forwarded to the logger at DEBUG level.\n"
        + "  -c <clus>   Specify clustering method to use\n"
        + "       bm     Use Bemis-Murcko framework based clustering\n"
        + "       sphex[:<rsep>] Use single level sphere exclusion clustering\n"
        + "         rsep      Minimal separation between cluster centroids\n"
        + "       kmeans[:<k>]   Use K-Means clustering\n"
        + "         k         Targeted cluster count\n"
        + "  -s <port>   After performing all output actions launch listening server on\n"
        + "              given port.\n"
        + "              Note that option -l (store individual inputs) might be required\n"
        + "              since using server mode does not necessarily store inputs.\n"
        + "  -l          Store individual input structures regardless of output actions\n"
        + "              This option possibly needed when using server mode\n"
        + "  -sd         Store descriptor objects for inidividual structures\n"
        + "  -lfin       Keep only the largest framgments of input structures. If set\n"
        + "              then smaller fragments of inputs ill be discarded during import.\n"
        + "              Only the largest fragment will be considered when calculating\n"
        + "              descriptors or storing structures\n"
        + "  -o <action> Specifies a desired output action. If no -o or -s argument given then\n"
        + "              one default output action will be executed. If multiple output\n"
        + "              actions specified then all will be executed in the given order.\n"
        + "              The default action is equivalent with \"-o wrclus:smiles:-\"\n"
        + "     Output actions:\n"
        + "       wrclus[:<format>[:<location>[:<opts>]]]  Write found clusters\n"
        + "         format:   Output format to use (defalt: \"smiles\")\n"
        + "           smiles  Output cluster representants to smiles, set molecule name\n"
        + "                   to a string representing the cluster ID, cluster size\n"
        + "           sdf     Output cluster representants in sdf format. Set molecule\n"
        + "                   name to cluster ID and set the following SDF properties\n"
        + "                   (using clustering method sort name as <CM>):\n"
        + "                    \"BELDETIA.<CM>.CLUSTERID\"     cluster ID\n"
        + "                    \"BELDETIA.<CM>.CLUSTERSIZE\"   to cluster size\n"
        + "                    \"BELDETIA.<CM>.CLUSTERSMILES\" cluster representant structure\n"
        + "                                                stored in SMILES format.\n"
        + "         location: Output location (default: \"-\")\n"
        + "           -       Write to the standard output\n"
        + "           fname   Write to file \"fname\"\n"
        + "         opts:     Cluster export options, separated by \";\" characters\n"
        + "           ascs     Write clusters in ascending order by size\n"
        + "           descs    Write clusters in descending order by size\n"
        + "           s<expr>  Select cluster sizes to export (<expr> does not affect ordering)\n"
        + "           id<expr> Select cluster ids to export\n"
        + "       wrmols[:<format>[:<location>[:<opts>]]]  Write clustered molecules\n"
        + "         format:   Output format to use (default: \"smiles\")\n"
        + "           smiles  Output cluster members to smiles, set molecule molecule name\n"
        + "                   to parent the associated cluster ID\n"
        + "           sdf     Output cluster members to sdf, set molecule name to the\n"
        + "                   associated cluster ID and set the following SDF properties\n"
        + "                   (using clustering method sort name as <CM>):\n"
        + "                    \"BELDETIA.<CM>.CLUSTERID\"     associated cluster ID\n"
        + "                    \"BELDETIA.<CM>.CLUSTERSMILES\" associated cluster\n"
        + "                                                representant structure stored\n"
        + "                                                in SMILES format\n"
        + "         location: Output location (default: \"-\")\n"
        + "           -       Write to the standatd output\n"
        + "           fname   Write to one or more file. If \"name\" contains character\n"
        + "                   \"*\" then one file per writen cluster will be created by\n"
        + "                   substituting the associated cluster ID. In this case \"?\"\n"
        + "                   will be substituted to cluster size. Using 0<d> characters\n"
        + "                   before \"*\" and \"?\" will result in 0 padding\n"
        + "                         Example: ... -o \"wrmols:sdf:cluster_*.sdf\" ...\n"
        + "         opts:      Export options, separated by \";\" characters\n"
        + "           s<expr>  Select cluster sizes to export\n"
        + "           id<expr> Select cluster IDs to export\n"
        + "                    Select cluster(s) to write. (default: \"all\")\n"
        + "                    Use \"all\" to select all clusters or use a \",\" separated\n"
        + "                    cluster ID/open or closed ID interval list.\n"
        + "                         Example: ... -o \"wrmols:sdf:out.sdf:id-4,6,8-10,12-\" ...\n"
        + "       wrstat[:<format>[:<location>]]             Write cluster size statistics\n"
        + "         format:   statistics detail level\n"
        + "           brief   write brief summary (cluster counts, covarage)\n"
        + "           normal  write normal summary (default) (brief+cluster size vs frequency)\n"
        + "           full    write full details (normal+more detailed coverage statistics)\n"
        + "         location:\n"
        + "           -       Use standard output (default)\n"
        + "           fname   Write to text file\n"
        + "       none        Do nothing. Can be useful for test/debug.\n"
        + "\n"
        + "Options for fine tuning:\n"
        + "  -bs <count> Set batch size. The given structure count will read at a time and\n"
        + "              processed consecutively.\n"
        + "\n"
        + "  inputs  The last command line arguments specifies inputs to read and process.\n"
        + "          Use file names, URL-s or \"-\" to read from standard input. Structure\n"
        + "          also can be specified inline.\n"
        + "\n"
        + "EXAMPLES\n"
        + "  bm -v http://www.clustering-vendor.example/shared/libMCS/default.sdf\n"
        + "           Enumerate frameworks in SMILES format on the standard output\n"
        + "  bm -v -l -s 81 -c sphex:0.4 http://www.clustering-vendor.example/shared/libMCS/default.sdf\n"
        + "           Invoke sphere exclusion clustering (using dissmilaity radius 0.4)\n"
        + "           on the given data set; store input structures and present results\n"
        + "           with builtin lightweight HTTP server.\n"
        + "           When clustering process finished connect browser to http://localhost:81\n"
        + "  bm C CC CCC C1CC1 C1CCC1 -o none -v\n"
        + "           Read inline structures and do nothing with them\n"
        + "  bm C CC CCC C1CC1 C1CCC1 -o wrclus:sdf:fw.sdf\n"
        + "           Read inline structures and write frameworks to fw.sdf\n"
        + "  cat SC100.sdf | bm - -o wrclus:smiles:- -o wrclus:sdf:frameworks.sdf -o \"wrmols:sdf:cluster_*.sdf\"\n"
        + "           Read structures from standard input, write frameworks to\n"
        + "           the output in smiles and to file frameworks.sdf in sdf\n"
        + "           format; write input structures grouped by framework\n"
        + "           to files cluster_0.sdf, cluster_1.sdf ...\n"
        + "  cat SC100.sdf | bm - -o \"wrmols:sdf:cluster_*.sdf:id-5,15,20-25,40-\"\n"
        + "           write only specified clusters to files";

    /**
     * Scans for -h before constructing BM, so help is shown even when it follows an invalid
     * argument, and no logger or decorator is created.
     */
    public static void main(String args[]) throws IOException {

        // Perform -h argument test early to avoid unnecessary initialization
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-h")) {
                System.err.println(helpstr);
                return;
            }
        }

        // Control reaches run only when no argument is exactly -h, so the -h branch inside run's
        // argument loop is not entered from here.
        BM bm = new BM();
        bm.run(args);
    }


    /**
     * Parses the arguments, then drives the whole job in a fixed order: choose the clustering, set
     * the batch size, register decorators, import, notify completion, run the output actions and
     * finally start the optional server.
     */
    private void run(String args[]) throws IOException {


        if (log.isDebugEnabled()) {
            log.debug("BM started");
        }

        // Scanning command line arguments
        Vector<String> inputs = new Vector<String>();
        // Output actions are kept in command-line order and performed in that same order after
        // import.
        Vector<OutputAction> oas = new Vector<OutputAction>();
        // Keeps the highest level seen, so "-vvv -v" still gives level 3.
        int verboselevel = 0;
        boolean lfin = false;
        boolean storeLeaves = false;
        boolean storeDescriptors = false;
        boolean storeFWMols = false;
        // Overridden by -bs; anything below 1 or not an integer exits the program.
        int batchSize = MRTree.defaultBatchSize;
        String clusts = null;
        boolean launchServer = false;
        int serverPort = -1;
        // The index is advanced inside the body because options such as -bs, -s, -c and -o consume
        // the following argument as their value.
        for (int ai = 0; ai < args.length;) {
            String arg = args[ai++];
            // True when arg is the final argument, meaning an option that needs a value has none
            // and must exit.
            boolean alast = ai >= args.length;
            if (arg.equals("-v")) {
                verboselevel = Math.max(verboselevel, 1);
            } else if (arg.equals("-vv")) {
                verboselevel = Math.max(verboselevel, 2);
            } else if (arg.equals("-vvv")) {
                verboselevel = Math.max(verboselevel, 3);
            } else if (arg.equals("-h")) {
                System.err.println(helpstr);
                // Help ends the run by throwing rather than by a normal return.
                throw new UnsupportedOperationException(); // Terminates
            } else if (arg.equals("-bs")) {
                if (alast) {
                    log.fatal("No batch size parameter given.");
                    System.exit(-1);
                }
                String s = args[ai++];
                try {
                    batchSize = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    log.fatal("Invalid batch size parameter " + s);
                    System.exit(-1);
                }
                if (batchSize < 1) {
                    log.fatal("Invalid batch size " + batchSize);
                    System.exit(-1);
                }
            } else if (arg.equals("-s")) {
                if (alast) {
                    log.fatal("No server listening port given");
                    System.exit(-1);
                }
                String s = args[ai++];
                try {
                    serverPort = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    log.fatal("Invalid server listening port: " + s);
                    System.exit(-1);
                }
                launchServer = true;
            } else if (arg.equals("-l")) {
                storeLeaves = true;
                // -l creates the SMILES store under the name ORIGMOLSMILES only once; the wrmols
                // parser and the kmeans setup reuse the same instance through the null check.
                if (storeMolSmi == null) {
                    storeMolSmi = new HC.StoreAdditionalMolS("ORIGMOLSMILES", "smiles");
                }
            } else if (arg.equals("-sd")) {
                storeDescriptors = true;
                // Same lazy creation for the descriptor store; kmeans also forces it into
                // existence.
                if (storeMolDescriptor == null) {
                    storeMolDescriptor = new HC.StoreAdditionalDescriptor("moldesc");
                }
            } else if (arg.equals("-lfin")) {
                lfin = true;
            } else if (arg.equals("-c")) {
                if (clusts != null) {
                    log.fatal("Clustering method already specified");
                    System.exit(-1);
                }
                if (alast) {
                    log.fatal("No clustering method given");
                    System.exit(-1);
                }
                clusts = args[ai++];
            } else if (arg.equals("-o")) {
                if (alast) {
                    log.fatal("No output action given.");
                    System.exit(-1);
                }
                String oa = args[ai++];
                if (log.isTraceEnabled()) {
                    log.trace("Propcess output action: " + oa);
                }
                if (oa.equals("none")) {
                    oas.add(new OAEmpty());
                } else if (oa.startsWith("wrclus")) {
                    OAWrClus a = new OAWrClus(oa);
                    oas.add(a);
                    // Any wrclus format other than smiles writes the representant molecule itself,
                    // so the clustering must be told to keep framework molecules; the smiles
                    // format only needs the representant SMILES.
                    if (a.format != Formats.smiles) {
                        storeFWMols = true;
                    }
                } else if (oa.startsWith("wrmols")) {
                    // Writing members needs the individual structures, so wrmols implies storing
                    // leaves even without -l.
                    storeLeaves = true;
                    OutputAction a = new OAWrMols(oa);
                    oas.add(a);
                } else if (oa.startsWith("wrstat")) {
                    OutputAction a = new OAWrStat(oa);
                    oas.add(a);
                } else {
                    log.fatal("Unknown output action: " + oa);
                    System.exit(-1);
                }
            } else if (!arg.equals("-") && arg.startsWith("-")) {
                log.fatal("Unknown argument: " + arg + " Use -h for help.");
                System.exit(-1);
            } else {
                // Inputs are compared as exact strings, so "a.sdf" and "./a.sdf" count as two
                // different inputs.
                boolean dupeFound = false;
                for (int i = 0; i < inputs.size(); i++) {
                    if (inputs.get(i).equals(arg)) {
                        dupeFound = true;
                        break;
                    }
                }

                if (dupeFound) {
                    log.error("Duplicate input found: " + arg + " Only first occurence processed.");
                } else {
                    inputs.add(arg);
                }
            }
        }

        // At least one input is required; a run with only options exits here.
        if (inputs.size() == 0) {
            log.fatal("No input file specified. Use -h for help.");
            System.exit(-1);
        }
        if (verboselevel > 0) {
            setVerboseLevel(verboselevel);
        }
        // The default action is added only when there is neither an -o action nor a server. For
        // example, "bm -s 81 x.sdf" writes nothing and only serves the result.
        if ((oas.size() == 0) && !launchServer) {
            // Default action
            OutputAction a = new OAWrClus();
            oas.add(a);
            if (vlog != null) {
                vlog.verbose("No output action(s) or server launch specified. Use default output action: " + a.toString());
            }
        }

        Clustor clust = null;
        // Without -c the Bemis-Murcko method is used, the same as "-c bm".
        if (clusts == null) {
            if (log.isDebugEnabled()) {
                log.debug("Use default clustering method");
            }
            clust = new BemisMurcko(storeLeaves, storeFWMols);
        } else {
            if (log.isTraceEnabled()) {
                log.trace("Process clustering method: " + clusts);
            }
            if (clusts.equals("bm")) {
                if (log.isTraceEnabled()) {
                    log.trace("Constructing bm clustering");
                }
                clust = new BemisMurcko(storeLeaves, storeFWMols);
            } else if (clusts.startsWith("sphex")) {
                if (log.isTraceEnabled()) {
                    log.trace("Constructing sphere exclusion clustering");
                }
                double dist = 1.0;
                // The radius follows the 6-character prefix "sphex:", so "sphex:0.4" gives 0.4 and
                // a bare "sphex" keeps 1.0; a non-numeric value throws NumberFormatException.
                if (!clusts.equals("sphex")) {
                    dist = Double.parseDouble(clusts.substring(6));
                }
                ComparableDescriptor cd = getDesc();
                clust = new SphereExclusion(storeLeaves, 2, cd, dist);
            } else if (clusts.startsWith("kmeans")) {
                if (log.isTraceEnabled()) {
                    log.trace("Construct kmean clustering");
                }

                // "kmeans:50" gives k = 50, read after the 7-character prefix "kmeans:"; a bare
                // "kmeans" uses 20.
                int k = 20; // Default
                if (!clusts.equals("kmeans")) {
                    k = Integer.parseInt(clusts.substring(7));
                }

                ComparableDescriptor cd = getDesc();
                // KMeans is built with both stores, so they are created here even when neither -sd
                // nor -l was given.
                storeDescriptors = true;
                if (storeMolDescriptor == null) {
                    storeMolDescriptor = new HC.StoreAdditionalDescriptor("moldesc");
                }
                if (storeMolSmi == null) {
                    storeMolSmi = new HC.StoreAdditionalMolS("ORIGMOLSMILES", "smiles");
                }
                clust = new KMeans(cd, storeMolDescriptor, storeMolSmi, k);
            } else {
                if (log.isErrorEnabled()) {
                    log.error("Unknown clustering method " + clusts);
                }
                System.exit(-1);
            } // Else if unknown clustering method
        } // I.e. some clustering method speficied

        if (log.isDebugEnabled()) {
            log.debug("Start clustering. storeLeaves=" + storeLeaves + " storeFWMols=" + storeFWMols);
        }

        // The batch size has to be set before any import starts.
        clust.getHC().setBatchSize(batchSize);

        if (lfin) {
            // With -lfin, a decorator is registered through addFirstRMDecorator, ahead of the
            // store decorators added below, so each raw input molecule is trimmed to a single
            // fragment.
            clust.getHC().addFirstRMDecorator(new HC.Callback<Molecule>(0) {

                @Override
                public void processNewLeaf(Entity node, Entity rawnode, Molecule rawmol) {
                    // Single-fragment molecules pass through untouched.
                    if (rawmol.getFragCount() > 1) {
                        if (log.isDebugEnabled()) {
                            try {
                                log.debug("Multi fragment input molecule: " + rawmol.toFormat("smiles"));
                            } catch (Exception e) {
                                if (log.isErrorEnabled()) {
                                    log.error("Error printint info.", e);
                                }
                            }
                        }
                        // Picks the fragment with the most atoms; the comparison is strict, so on
                        // a tie the earliest fragment wins. For atom counts 6, 6, 2, fragment 0 is
                        // kept.
                        SelectionMolecule sm[] = rawmol.findFrags();
                        int mi = 0;
                        for (int i = 1; i < sm.length; i++) {
                            if (sm[i].getAtomCount() > sm[mi].getAtomCount()) {
                                mi = i;
                            }
                        }
                        // Removes every atom of every other fragment from rawmol itself, so later
                        // decorators see only the kept fragment.
                        for (int i = 0; i < sm.length; i++) {
                            if (i != mi) {
                                // Atoms are removed walking from the selection's last index down
                                // to 0.
                                for (int j = sm[i].getAtomCount() - 1; j >= 0; j--) {
                                    rawmol.removeAtom(sm[i].getAtom(j));
                                }
                            }
                        }
                        if (log.isDebugEnabled()) {
                            try {
                                log.debug("After smaller fragmenst removed: " + rawmol.toFormat("smiles"));
                            } catch (Exception e) {
                                if (log.isErrorEnabled()) {
                                    log.error("Error printint info.", e);
                                }
                            }
                        }
                    }
                }
            });

        }

        // The decorators are registered before the first import so that every imported molecule
        // passes through them.
        clust.getHC().addRMDecorator(storeMolSmi);
        clust.getHC().addRMDecorator(storeRawmol);
        clust.getHC().addRDDecorator(storeMolDescriptor);


        // Process inputs
        int tic = 0;
        for (int i = 0; i < inputs.size(); i++) {
            String inf = inputs.get(i);
            if (vlog != null) {
                vlog.verbose("Import structures from " + inf);
            }
            // Returns the number of structures read from this input; tic keeps the running total
            // across inputs for the verbose report.
            int ic = clust.getHC().importMolecules(inf, vlog);
            tic += ic;
            if (vlog != null) {
                vlog.verbose("Imported " + ic + " structures from the input. (Total " + tic + " structures; " + clust.getHC().getLevelGroup(1).size() + " in tree)");
            }
        }

        if (log.isTraceEnabled()) {
            log.trace("Notify allImportFinished");
        }
        if (vlog != null) {
            vlog.verbose("All import finished.");
        }
        // Must follow the import of the last input and precede every output action, since the
        // actions read the finished level-1 groups.
        clust.getHC().notifyAllImportFinished();

        // Display final cluster tree
        if ((vlog != null) && (vlog.isVVVerboseEnabled())) {
            // The full tree is rendered only at the highest verbose level, because it can be
            // large.
            StringBuffer s = new StringBuffer();
            clust.getHC().getTree().toString(s, 2, 2);
            vlog.vvverbose("Tree:");
            vlog.vvverbose(s.toString());
        }


        if (log.isTraceEnabled()) {
            log.trace("Import finished, do export");
        }

        // Do export
        if ((vlog != null) && (vlog.isVVerboseEnabled())) {
            vlog.vverbose("Process output actions:");
            for (OutputAction a : oas) {
                vlog.vverbose(a.toString());
            }
        }
        // Each action opens its own output; several actions may target standard output one after
        // another.
        for (OutputAction a : oas) {
            a.perform(clust, vlog);
        }

        // The launch message goes to standard error when verbose output is off, so the port is
        // always reported.
        if (launchServer) {
            if ((vlog != null) && (vlog.isVerboseEnabled())) {
                vlog.verbose("Launch listening server on port " + serverPort);
            } else {
                System.err.println("Launch listening server on port " + serverPort);
            }
            // Receives this BM together with the clustering, which gives the server access to the
            // BM instance and its public methods.
            new CS(serverPort, this, clust);
            if ((vlog != null) && (vlog.isVerboseEnabled())) {
                vlog.verbose("Server returned.");
            } else {
                System.err.println("Server returned.");
            }
        } // IF launch server
    }

    // --------------------------------- Output actions -------------------
    public enum OAction {

        /**
         * Identifies each output action kind; getAction returns one of these.
         */
        none, wrclus, wrmols, wrstat
    }

    public enum Formats {

        /**
         * Only these two formats exist, so the default branches in the format switches cannot be
         * reached.
         */
        smiles, sdf
    }

    /**
     * Built while the arguments are parsed and performed once import has finished.
     */
    private static interface OutputAction {

        public OAction getAction();

        public void perform(Clustor clust, VLog vlog) throws IOException;
    }

    /**
     * Backs "-o none": it writes nothing and only reports itself at verbose level.
     */
    public class OAEmpty implements OutputAction {

        @Override
        public OAction getAction() {
            return OAction.none;
        }

        @Override
        public void perform(Clustor clust, VLog vlog) {
            if (vlog != null) {
                vlog.verbose("Do nothing");
            }
        }

        public String toString() {
            return "No output action";
        }
    } // Class OAEmpty

    /** Statistics output action. Write statistic information about clustering result. */
    public class OAWrStat implements OutputAction {

        @Override
        public OAction getAction() {
            return OAction.wrstat;
        }
        /**
         * Higher levels print everything the lower ones print, as the ">=" checks in perform show.
         */
        int format = 1; // 0: brief 1: normal 2: full
        String ofn = null;

        /**
         * The argument is split on ":" as wrstat:format:location. "wrstat" alone gives normal to
         * standard output, and a fourth field exits.
         */
        public OAWrStat(String arg) {
            String w[] = arg.split(":");
            if (w.length > 1) {
                if (w[1].equals("brief")) {
                    format = 0;
                } else if (w[1].equals("normal")) {
                    format = 1;
                } else if (w[1].equals("full")) {
                    format = 2;
                } else {
                    log.fatal("Unknown wrstat format \"" + w[1] + "\" in -o " + arg);
                    System.exit(-1);
                }
            }
            // A location of "-" is matched case-insensitively and leaves ofn null, meaning
            // standard output.
            if (w.length > 2) {
                if (!w[2].equalsIgnoreCase("-")) {
                    ofn = w[2];
                }
            }
            // Checked only after the format and location have been stored.
            if (w.length > 3) {
                log.fatal("Too many wrstat parameters in -o " + arg);
                System.exit(-1);
            }
        }
        /**
         * These public results are filled only by calc, which perform calls each time before
         * printing.
         */
        public TreeNodeEntityGroup mg = null;
        public IntStat stat = null;
        public int stct = 0;
        public int cc = 0;
        public int sc = 0;
        public int rc = 0;
        public double ccov = 0;

        /**
         * The counts come from the subtree size statistics of the level-1 group. cc is the total
         * frequency, sc the frequency of size 1 and rc the frequency of every other size.
         */
        public void calc(Clustor clust) {
            mg = clust.getHC().getLevelGroup(1);
            stat = mg.getSubtreeSizeStat(true);

            stct = mg.size();
            cc = stat.getFreq();
            sc = stat.getFreq(1);
            rc = stat.getFreq() - stat.getFreq(1);
            // The percentage of the level-1 count that lies outside size-1 entries. For example,
            // with stct 10 and sizes 5, 3, 1, 1 we get cc 4, sc 2, rc 2 and ccov 100 * (10 - 2) /
            // 10 = 80.
            ccov = 100.0 * ((double) stct - (double) sc) / stct;
        }

        public void perform(Clustor clust, VLog vlog) throws IOException {

            PrintStream ps = null;
            // A null ofn writes to System.out; otherwise a named file is created.
            if (ofn == null) {
                ps = System.out;
            } else {
                ps = new PrintStream(ofn);
            }

            calc(clust);

            ps.println("Cluste size statistics:");
            ps.println("Structure count:                " + stct);
            ps.println("Total cluster count:            " + cc);
            ps.println("Singleton cluster/struct count: " + sc);
            ps.println("Real cluster count:             " + rc);
            ps.println("Clustering coverage (%):        " + TextUtils.formatNumber(ccov, 4) + "%");
            // Normal and full add the statistics object's own text.
            if (format >= 1) {
                ps.println(stat.toString());
            }
            if (format >= 2) {

                ps.println("Cluster size-frequency excluding singletons (size - frequency - covered - all covered - clusters");
                // prevsifi accumulates structures covered so far (size times frequency) and prevfi
                // the clusters counted so far, giving the cumulative columns.
                int prevsifi = 0;
                int prevfi = 0;
                // Walks the size table from its last index downward and stops at the first row
                // whose size is 1, so singletons never appear.
                for (int i = stat.getFreqCount() - 1; i >= 0; i--) {
                    int si = stat.getValsByIndex(i);
                    int fi = stat.getFreqByIndex(i);
                    // Continuing the example, with stct 10 and rc 2, the first row processed might
                    // be size 5, frequency 1. That row prints 50% covered, 50% all covered and 50%
                    // of clusters; the row for size 3 then prints 30%, 80% and 100%.
                    if (si == 1) {
                        break;
                    }
                    prevsifi += (si * fi);
                    prevfi += fi;
                    ps.print(si);
                    ps.print("\t");
                    ps.print(fi);
                    ps.print("\t");
                    ps.print(TextUtils.formatNumber(100.0 * (si * fi) / stct, 4));
                    ps.print("%\t");
                    ps.print(TextUtils.formatNumber(100.0 * (prevsifi) / stct, 4));
                    ps.print("%\t");
                    ps.print(TextUtils.formatNumber(100.0 * (prevfi) / rc, 4));
                    ps.print("%\n");
                } // For rows in cluster size statistics
            } // IF full size coverage details
        }
    } // Class OAWrStat

    /** Write cluster information. */
    public class OAWrClus implements OutputAction {

        /**
         * Defaults match the no-argument form: SMILES to standard output, natural order, no
         * filters.
         */
        Formats format = Formats.smiles;
        String ofn = null;
        /**
         * Only affects the iteration order of the groups; the size filter does not change it.
         */
        int order = 0; // 0: Natural order; 1: asc by size; 2: desc by size
        RangeIntegerSet clustersizes = null;
        RangeIntegerSet clusterids = null;

        public OAWrClus() {
            format = Formats.smiles;
            ofn = null;
        }

        /**
         * Fields are split on ":" as wrclus:format:location:opts, so a location cannot itself
         * contain ":". The options field is split again on ";".
         */
        public OAWrClus(String arg) {
            String w[] = arg.split(":");
            if (w.length > 1) {
                if (w[1].equals("smiles")) {
                    format = Formats.smiles;
                } else if (w[1].equals("sdf")) {
                    format = Formats.sdf;
                } else {
                    log.fatal("Unknown wrclus format \"" + w[1] + "\" in -o " + arg);
                    System.exit(-1);
                }
            }
            if (w.length > 2) {
                if (!w[2].equalsIgnoreCase("-")) {
                    ofn = w[2];
                }
            }
            if (w.length > 3) {
                // The options are applied in order, so with both ascs and descs the later one
                // wins; repeating s or id likewise replaces the earlier set.
                String o[] = w[3].split(";");
                for (int i = 0; i < o.length; i++) {
                    if (o[i].equals("ascs")) {
                        order = 1;
                    } else if (o[i].equals("descs")) {
                        order = 2;
                    } else if (o[i].startsWith("s")) {
                        // The text after "s" becomes a RangeIntegerSet matched against group
                        // sizes, so "s2-" keeps clusters of size 2 and above.
                        clustersizes = new RangeIntegerSet(o[i].substring(1));
                    } else if (o[i].startsWith("id")) {
                        clusterids = new RangeIntegerSet(o[i].substring(2));
                    } else {
                        log.fatal("Unknown wrclus option \"" + o[i] + "\" in -o " + arg);
                        System.exit(-1);
                    }
                }
            }
            if (w.length > 4) {
                log.fatal("Too many wrclus parameters in -o " + arg);
                System.exit(-1);
            }
        }

        @Override
        public OAction getAction() {
            return OAction.wrclus;
        }

        @Override
        public void perform(Clustor clust, VLog vlog) throws IOException {
            if (vlog != null) {
                vlog.verbose(toString());
            }
            PrintStream ps = null;
            if (ofn == null) {
                ps = System.out;
            } else {
                ps = new PrintStream(ofn);
            }
            // Natural order passes a null comparator; the two sort cases differ only in the
            // direction of the size comparison.
            RAIterator<EntityGroup> groups = null;
            switch (order) {
                case 0:
                    groups = clust.getHC().getGroups(1, null);
                    break;
                case 1:
                    // isGreater returns true when the first group is larger, which yields
                    // smallest-first output.
                    groups = clust.getHC().getGroups(1, new Comparator<EntityGroup>() {

                        @Override
                        public boolean isGreater(EntityGroup t1, EntityGroup t2) {
                            // Ties of equal size are not reported as greater in either direction.
                            return t1.size() > t2.size();
                        }
                    });
                    break;
                case 2:
                    groups = clust.getHC().getGroups(1, new Comparator<EntityGroup>() {

                        @Override
                        public boolean isGreater(EntityGroup t1, EntityGroup t2) {
                            // The reversed comparison makes getGroups yield the largest clusters
                            // first.
                            return t1.size() < t2.size();
                        }
                    });
                    break;
            }
            // The representant SMILES is used by both formats; the molecule retriever is used only
            // for sdf, which is why sdf needs the stored framework molecules.
            HC.RetrievePropertyString fwsmi = clust.getClusterRepresentantSmi();
            HC.RetrievePropertyObject<Molecule> fwmol = clust.getClusterRepresentantMol();
            while (groups.hasNext()) {
                EntityGroup g = groups.next();
                String ms = fwsmi.getPropertyString(g.properties());
                // A group is skipped when it fails either filter. The ID tested is the index the
                // iterator reports for the group, the same value written as its ID.
                if (((clustersizes != null) && !clustersizes.contains(g.size()))
                        || ((clusterids != null) && !clusterids.contains(groups.indexOf(g)))) {
                    continue;
                }
                if (format == Formats.smiles) {
                    ps.print(ms);
                    ps.print("\t");
                    ps.println("ID: " + groups.indexOf(g) + " SIZE: " + g.size());
                } else {
                    // The stored representant is cloned before it is renamed and given properties,
                    // so the molecule kept in the clustering is not changed.
                    Molecule m = fwmol.getPropertyObject(g.properties());
                    // Each SDF record is named after the cluster ID and carries three properties
                    // prefixed with the clustering's short name: ID, size and representant SMILES.
                    m = m.cloneMolecule();
                    m.setName("" + groups.indexOf(g));
                    m.setProperty("BELDETIA." + clust.getShortName() + ".CLUSTERID", "" + groups.indexOf(g));
                    m.setProperty("BELDETIA." + clust.getShortName() + ".CLUSTERSIZE", "" + g.size());
                    m.setProperty("BELDETIA." + clust.getShortName() + ".CLUSTERSMILES", ms);
                    ps.print(m.toFormat("sdf"));
                }
            }
        }

        /**
         * Describes the destination, format, order and size filter for verbose output.
         */
        public String toString() {
            StringBuffer b = new StringBuffer();
            b.append("Write clusters to ");
            b.append(ofn == null ? "-" : ofn);
            b.append(" in format " + format);
            b.append(" in order ");
            switch (order) {
                case 0:
                    b.append("natural");
                    break;
                case 1:
                    b.append("asc by size");
                    break;
                case 2:
                    b.append("desc by size");
                    break;
            }
            if (clustersizes != null) {
                b.append(" sizes: ");
                b.append(clustersizes.toString());
            }
            return b.toString();
        }
    } // Class OAWrClus

    // -------------------------------- Info extraction --------------------------------------------
    HC hc = null;
    /**
     * The store and retrieve helpers below are created lazily. They are shared by argument
     * parsing, the output actions and the clustering methods through this BM instance.
     */
    HC.StoreAdditionalRawmol storeRawmol = null;
    public HC.StoreAdditionalMolS storeMolSmi = null;
    HC.StoreAdditionalDescriptor storeMolDescriptor = null;
    HC.RetrieveDescriptor retrieveDescriptor = null;
    ComparableDescriptor desc = null;

    /**
     * Creates a single descriptor from the CFPImpl factory on first use and returns that same
     * object afterwards; it is synchronized so concurrent callers do not build two.
     */
    public synchronized ComparableDescriptor getDesc() {
        if (desc == null) {
            ComparableDescriptor.Factory f = new CFPImpl.Factory();
            desc = f.getDescriptor(null);
        }
        return desc;
    }

    /**
     * Returns the stored-descriptor decorator when -sd or kmeans created one. Otherwise it returns
     * a lazily built retriever that recomputes descriptors from the stored SMILES.
     */
    public synchronized HC.RetrieveDescriptor getMolDescriptor() {
        // When the descriptor store exists, the retriever below is never built.
        if (storeMolDescriptor != null) {
            return storeMolDescriptor;
        }
        // Built once and cached, so every caller shares one retriever.
        if (retrieveDescriptor == null) {
            retrieveDescriptor = new HC.RetrieveDescriptor() {

                // Uses the same shared descriptor object that getDesc returns.
                ComparableDescriptor desc = BM.this.getDesc();

                @Override
                public CDescriptor getDescriptor(Entity node) {
                    try {
                        // Depends on storeMolSmi holding the node's structure: the SMILES is
                        // re-imported into a molecule and a descriptor is computed from it.
                        String smi = storeMolSmi.getStructure(node);
                        Molecule m = MolImporter.importMol(smi);
                        return desc.constructDescriptor(m);
                    } catch (Exception e) {
                        // Any failure, from a missing structure to a SMILES that does not parse,
                        // yields null instead of an exception.
                        return null;
                    }

                }

                @Override
                public CDescriptor getPropertyObject(Entity node) {
                    // Only getDescriptor(Entity) is supported; both property lookups throw.
                    throw new UnsupportedOperationException("Not supported yet.");
                }

                @Override
                public CDescriptor getPropertyObject(EntityProperties node) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            };
        }
        return retrieveDescriptor;
    }

    /** Writes the clustered molecule structures, tagged with their cluster ID. */
    public class OAWrMols implements OutputAction {

        /**
         * Defaults write every member of every cluster as SMILES to standard output.
         */
        Formats format = Formats.smiles;
        String ofn = null;
        /**
         * "all" in both sets means no ID or size filtering until an id or s option replaces them.
         */
        RangeIntegerSet clusterIDsToWrite = new RangeIntegerSet("all");
        RangeIntegerSet clusterSizesToWrite = new RangeIntegerSet("all");

        /**
         * Parsed like wrclus, as wrmols:format:location:opts, but without ordering options; an
         * option other than s or id exits.
         */
        public OAWrMols(String arg) {
            String w[] = arg.split(":");
            if (w.length > 1) {
                if (w[1].equals("smiles")) {
                    format = Formats.smiles;
                } else if (w[1].equals("sdf")) {
                    format = Formats.sdf;
                } else {
                    log.fatal("Unknown wrmols format \"" + w[1] + "\" in -o " + arg);
                    System.exit(-1);
                }
            }
            if (w.length > 2) {
                if (!w[2].equalsIgnoreCase("-")) {
                    ofn = w[2];
                }
            }
            // The s test is checked first; this cannot swallow id options because they begin with
            // "i".
            if (w.length > 3) {
                String o[] = w[3].split(";");
                for (int i = 0; i < o.length; i++) {
                    if (o[i].startsWith("s")) {
                        clusterSizesToWrite = new RangeIntegerSet(o[i].substring(1));
                    } else if (o[i].startsWith("id")) {
                        clusterIDsToWrite = new RangeIntegerSet(o[i].substring(2));
                    } else {
                        log.fatal("Unknown wrmols option \"" + o[i] + "\" in -o " + arg);
                        System.exit(-1);
                    }
                }
            }
            if (w.length > 4) {
                log.fatal("Too many wrmols parameters in -o " + arg);
                System.exit(-1);
            }
            // Both formats read member structures from the SMILES store, so the store is created
            // here, before the decorators are registered in run.
            switch (format) {

                case smiles:
                case sdf:
                    if (storeMolSmi == null) {
                        storeMolSmi = new HC.StoreAdditionalMolS("ORIGMOLSMILES", "smiles");
                    }
                    break;
                default:
                    throw new UnsupportedOperationException();

            }
        }

        @Override
        public OAction getAction() {
            return OAction.wrmols;
        }

        /**
         * Writes every member of each selected cluster. Output goes to standard output, to one
         * fixed file, or, when the location contains "*", to a new file per cluster.
         */
        @Override
        public void perform(Clustor clust, VLog vlog) throws IOException {
            if (vlog != null) {
                vlog.verbose(toString());
            }
            PrintStream ps = null;
            if (ofn == null) {
                ps = System.out;
                if (vlog != null) {
                    vlog.verbose("Use standard out");
                }
            } else {
                // Only "*" switches to per-cluster files; a location containing "?" but no "*" is
                // used literally as one file name.
                if (ofn.indexOf("*") < 0) {
                    ps = new PrintStream(ofn);
                    if (vlog != null) {
                        vlog.verbose("Use static file " + ofn);
                    }
                }
            }

            // Groups are taken in natural order, so the gindex used for filtering, naming and file
            // patterns matches wrclus without ordering options.
            RAIterator<EntityGroup> groups = clust.getHC().getGroups(1, null);
            HC.RetrievePropertyString grsmi = clust.getClusterRepresentantSmi();
            while (groups.hasNext()) {
                EntityGroup g = groups.next();
                String ms = grsmi.getPropertyString(g.properties());
                // gindex and gsize feed the filters, the per-record labels and the "*" and "?"
                // substitutions.
                int gindex = groups.indexOf(g);
                int gsize = g.size();

                // A cluster is written only when both its ID and its size pass their sets.
                if (!clusterIDsToWrite.contains(gindex) || !clusterSizesToWrite.contains(gsize)) {
                    continue;
                }

                if ((vlog != null) && (vlog.isVVerboseEnabled())) {
                    vlog.vverbose("Process group " + g);
                }

                // Determine output file in case of output file pattern
                if (ofn != null) {
                    // The file name is rebuilt for each cluster. The previous cluster's stream is
                    // closed before the next file is opened, so each cluster gets its own file.
                    if (ofn.indexOf("*") >= 0) {
                        String fn = "";
                        // Each pass appends the text before the next "*" or "?", then the
                        // substituted number, until no marker remains.
                        for (int i = 0; true;) {
                            int starIndex = ofn.indexOf('*', i);
                            int questionIndex = ofn.indexOf('?', i);
                            int inext = -1;
                            String num = null;
                            // With no marker left, the rest of the pattern is appended and the
                            // file is opened. This is the only way out of the loop.
                            if ((starIndex == -1) && (questionIndex == -1)) {
                                fn = fn + ofn.substring(i);
                                if (ps != null) {
                                    ps.close();
                                }
                                ps = new PrintStream(fn);
                                if (vlog != null) {
                                    vlog.verbose("Use wildchar file " + fn);
                                }
                                break;
                            } else if (((starIndex != -1) && (starIndex < questionIndex))
                                    || (questionIndex == -1)) {
                                // The earlier of the two markers is handled first; "*" also wins
                                // whenever there is no "?".
                                inext = starIndex;
                                num = "" + gindex;
                            } else {
                                // "?" is taken when it comes first or when no "*" remains, and it
                                // stands for the cluster size.
                                inext = questionIndex;
                                num = "" + gsize;
                            }
                            // A "0<d>" prefix pads the substituted number with zeros to <d> digits
                            if ((inext > 1) && (ofn.charAt(inext - 2) == '0')
                                    && Character.isDigit(ofn.charAt(inext - 1))) {
                                // The "0" and the digit are dropped from the literal text, and the
                                // digit sets the minimum width. For "cluster_03*.sdf" and ID 7 the
                                // text so far is "cluster_", and pc = 3 - 1 = 2.
                                fn = fn + ofn.substring(i, inext - 2);
                                int pc = Character.digit(ofn.charAt(inext - 1), 16)
                                        - num.length();
                                if (pc > 0) {
                                    // Prepends pc zeros, so the example becomes "cluster_00"; when
                                    // the number is already at least as wide, pc is not positive
                                    // and nothing is added.
                                    fn = fn + "000000000000000000".substring(0, pc);
                                }
                            } else {
                                fn = fn + ofn.substring(i, inext);
                            }
                            // Appending the number gives "cluster_007", and the remaining ".sdf"
                            // is appended on the final pass.
                            fn = fn + num;
                            // Scanning resumes just after the marker, so the same marker is never
                            // matched twice.
                            i = inext + 1;
                        }
                    }
                }

                // Iterates the cluster's member entities; each member's structure comes from the
                // SMILES store filled during import.
                RAIterator<Entity> gi = g.iterator();
                while (gi.hasNext()) {
                    Entity ei = gi.next();
                    if (log.isTraceEnabled()) {
                        log.trace("ei: " + ei.toString());
                    }
                    // The SMILES output adds a tab-separated label with the cluster ID and size
                    // after each member.
                    if (format == Formats.smiles) {
                        ps.print(storeMolSmi.getStructure(ei));
                        ps.print("\t");
                        ps.println("GID: " + gindex + " GSIZE: " + gsize);
                    } else if (format == Formats.sdf) {
                        // For sdf, each member is re-imported from its stored SMILES. It is named
                        // after its cluster and given the same three properties as the wrclus sdf
                        // records, including the representant SMILES.
                        Molecule rm = MolImporter.importMol(storeMolSmi.getStructure(ei));
                        rm = rm.cloneMolecule();
                        rm.setName("" + gindex);
                        rm.setProperty("BELDETIA." + clust.getShortName() + ".CLUSTERID", "" + gindex);
                        rm.setProperty("BELDETIA." + clust.getShortName() + ".CLUSTERSIZE", "" + gsize);
                        rm.setProperty("BELDETIA." + clust.getShortName() + ".CLUSTERSMILES", ms);
                        ps.print(rm.toFormat("sdf"));
                    } else {
                        throw new UnsupportedOperationException();
                    }
                }
            }
        }

        /**
         * Reports the destination, the format and both filter sets for verbose output.
         */
        public String toString() {
            return "Write cluster members in format " + format + " to " + (ofn == null ? "-" : ofn)
                    + " for cluster IDs " + clusterIDsToWrite.toString()
                    + " sizes " + clusterSizesToWrite.toString();
        }
    } // Class OAWrMols
}
