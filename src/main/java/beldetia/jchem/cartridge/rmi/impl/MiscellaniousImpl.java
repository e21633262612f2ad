package beldetia.jchem.cartridge.rmi.impl;

import beldetia.descriptors.CFParameters;
import beldetia.descriptors.ChemicalFingerprint;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.formats.MFileFormatUtil;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.rmi.Miscellanious;
import beldetia.jchem.cartridge.server.task.Task;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.cartridge.tunnel.TaskInfo;
import beldetia.jchem.cartridge.util.Pools;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.RegenerationChecker;
import beldetia.jchem.db.RegenerationConstants;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.version.VersionInfo;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Structure helpers the in-database operators call: standardization, format conversion,
 * molecule properties, fingerprint and descriptor dissimilarities, index metadata and a few
 * administrative commands ({@link #exec}).
 */
public class MiscellaniousImpl implements Miscellanious {

    private static final Logger logger = Logger.getLogger(MiscellaniousImpl.class.getName());

    /** Structure type of an index that compares the original structures (subtype 1). */
    public static final int STRUCTURE_TYPE_ORIGINAL = 10000;

    protected MiscellaniousImpl() {
    }

    /**
     * The text is turned into UTF-8 bytes before MolHandler reads it.
     */
    private static Molecule read(String s) throws Exception {
        return new MolHandler(s.getBytes(StandardCharsets.UTF_8)).getMolecule();
    }

    private static Molecule read(byte[] s) throws Exception {
        return new MolHandler(s).getMolecule();
    }

    private static void standardize(Molecule m, String config) throws Exception {
        // A null or blank config leaves the molecule unchanged.
        if (config == null || config.trim().length() == 0) {
            return;
        }
        // Standardizers are pooled per config string. This one goes back under the same key even
        // when standardize throws.
        Standardizer st = Pools.getCreateStandardizer(config);
        try {
            st.standardize(m);
        } finally {
            Pools.recycleStandardizer(config, st);
        }
    }

    /**
     * Standardizes a reaction (if given) or a molecule with the Standardizer configuration and
     * returns it in the format it was given in (SMILES if that cannot be told).
     */
    public String standardize(String reaction, String mol, String config) throws RemoteException {
        try {
            // A non-blank reaction wins. A blank one falls back to mol, and a null mol then
            // returns null.
            String s = reaction != null && reaction.trim().length() > 0 ? reaction : mol;
            if (s == null) {
                return null;
            }
            Molecule m = read(s);
            standardize(m, config);
            // Only single-line text is offered to recognizeOneLineFormat. Multi-line or
            // unrecognized text is written as mrv if it starts with "<", as mol if it is
            // multi-line, and as smiles otherwise.
            String format = s.indexOf('\n') < 0 ? MFileFormatUtil.recognizeOneLineFormat(s.trim()) : null;
            if (format == null) {
                format = s.trim().startsWith("<") ? "mrv" : s.indexOf('\n') >= 0 ? "mol" : "smiles";
            }
            return m.toFormat(format);
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return null;
        }
    }

    /**
     * Standardizes a structure and exports it.
     * @param configOptionList import options of the structure (a format name, or null to
     *        recognize it)
     * @param outputAromatic whether to aromatize the result
     * @param outputOptionList the output format with its options (default SMILES)
     * @param config the Standardizer configuration
     */
    public String standardize(String mol, String configOptionList, boolean outputAromatic,
            String outputOptionList, String config) throws RemoteException {
        try {
            if (mol == null) {
                return null;
            }
            // A null or blank import option list lets MolHandler recognize the format.
            Molecule m = configOptionList == null || configOptionList.trim().length() == 0
                ? read(mol)
                : beldetia.formats.MolImporter.importMol(mol.getBytes(StandardCharsets.UTF_8),
                    configOptionList, null);
            standardize(m, config);
            if (outputAromatic) {
                m.aromatize();
            }
            // A null or blank output list gives SMILES.
            return m.toFormat(outputOptionList == null || outputOptionList.trim().length() == 0
                ? "smiles" : outputOptionList);
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return null;
        }
    }

    /**
     * The dissimilarity of two structures by their chemical fingerprints.
     * @param structureType the index's structure type; {@value #STRUCTURE_TYPE_ORIGINAL} when
     *        both are structures and the fingerprint is the default one
     * @param targetFpInts the target's fingerprint as stored in the index, or null to
     *        calculate it from targetMol
     * @param targetMol the target structure (used when targetFpInts is null)
     * @param targetIsQuery whether the target takes the query's side of an asymmetric metric
     * @param queryMol the query structure
     * @param fpProps fingerprint length in ints, bits per pattern and pattern length (-1: the
     *        default), or null for the defaults
     * @param stdrConfig Standardizer configuration applied to calculated structures, or null
     * @param metric the metric name (e.g. tanimoto, euclidean), or null for the default
     */
    public double getChemFpDissimilarity(int structureType, int[] targetFpInts, byte[] targetMol,
            boolean targetIsQuery, byte[] queryMol, int[] fpProps, String stdrConfig,
            String metric) throws RemoteException {
        try {
            // A structureType outside the default tables falls back to entry 0.
            int type = structureType >= 0 && structureType < UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS.length
                ? structureType : 0;
            int ints = UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[type];
            int ones = UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[type];
            int edges = UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[type];
            if (fpProps != null) {
                // Only positive entries override the defaults, so 0 or -1 keeps the default.
                ints = fpProps[0] > 0 ? fpProps[0] : ints;
                ones = fpProps.length > 1 && fpProps[1] > 0 ? fpProps[1] : ones;
                edges = fpProps.length > 2 && fpProps[2] > 0 ? fpProps[2] : edges;
            }
            CFParameters p = new CFParameters();
            // The length is in bits: 16 ints give 512 bits.
            p.setLength(ints * 32);
            p.setBitCount(ones);
            p.setBondCount(edges);
            ChemicalFingerprint q = fingerprint(p, queryMol, stdrConfig);
            ChemicalFingerprint t;
            if (targetFpInts != null) {
                t = new ChemicalFingerprint(p);
                // The stored ints are turned into bytes before fromData reads them.
                t.fromData(toBytes(targetFpInts, ints));
            } else {
                t = fingerprint(p, targetMol, stdrConfig);
            }
            int metricIndex = q.getDefaultMetricIndex();
            if (metric != null && metric.trim().length() > 0) {
                metricIndex = metricIndex(q, metric);
            }
            // The fingerprint making the call takes the query's side, which matters only for
            // asymmetric metrics.
            return targetIsQuery ? t.getDissimilarity(q, metricIndex) : q.getDissimilarity(t, metricIndex);
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            // NaN is returned only if handleError returns.
            return Double.NaN;
        }
    }

    private static ChemicalFingerprint fingerprint(CFParameters p, byte[] mol, String stdrConfig)
            throws Exception {
        Molecule m = read(mol);
        standardize(m, stdrConfig);
        ChemicalFingerprint f = new ChemicalFingerprint(p);
        f.generate(m);
        return f;
    }

    private static byte[] toBytes(int[] fp, int ints) {
        // The layout is big-endian: the int 0x01020304 becomes bytes 01 02 03 04. Ints past the
        // length are ignored, and a shorter array leaves the remaining bytes zero.
        byte[] b = new byte[ints * 4];
        for (int i = 0; i < ints && i < fp.length; i++) {
            for (int j = 0; j < 4; j++) {
                b[i * 4 + j] = (byte) (fp[i] >>> (24 - 8 * j));
            }
        }
        return b;
    }

    private static int metricIndex(MolecularDescriptor d, String metric) {
        String[] names = d.getDissimilarityMetrics();
        for (int i = 0; i < names.length; i++) {
            // Matched case-insensitively against the trimmed name. An unknown name throws, and the
            // exception reaches the caller's handleError.
            if (names[i].equalsIgnoreCase(metric.trim())) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown dissimilarity metric: " + metric);
    }

    /**
     * The dissimilarity of a query structure and a target's stored descriptor.
     * @param target the target's descriptor data (null: use targetFp)
     * @param targetFp the target's descriptor data from the descriptor table
     * @param queryMol the query structure
     * @param stdrConfig Standardizer configuration applied to the query
     * @param mdSettings the descriptor settings (XML)
     * @param mdScreenConfig a screening configuration (XML) whose metric is used, or null
     */
    public double getMdDissimilarity(byte[] target, byte[] targetFp, byte[] queryMol,
            String stdrConfig, String mdSettings, String mdScreenConfig) throws RemoteException {
        try {
            MolecularDescriptor q = MolecularDescriptor.newInstanceFromXML(mdSettings);
            Molecule m = read(queryMol);
            standardize(m, stdrConfig);
            q.generate(m);
            MolecularDescriptor t = MolecularDescriptor.newInstanceFromXML(mdSettings);
            // target is used when present, and targetFp otherwise.
            t.fromData(target != null ? target : targetFp);
            int metricIndex = q.getDefaultMetricIndex();
            if (mdScreenConfig != null) {
                // The first Metric="..." attribute is used, matched case-insensitively, so
                // Metric="Euclidean" selects euclidean. Without one, the default metric stays.
                java.util.regex.Matcher mt = java.util.regex.Pattern
                    .compile("Metric\\s*=\\s*\"([^\"]+)\"", java.util.regex.Pattern.CASE_INSENSITIVE)
                    .matcher(mdScreenConfig);
                if (mt.find()) {
                    metricIndex = metricIndex(q, mt.group(1));
                }
            }
            return q.getDissimilarity(t, metricIndex);
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return Double.NaN;
        }
    }

    public byte[] molconvertb(byte[] mol, String inFormat, String outFormat) throws RemoteException {
        try {
            return JFunctions.molconvertToBytes(mol, inFormat, outFormat);
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return null;
        }
    }

    /**
     * A property of a structure: a property stored with it (e.g. an SDF field) of that name,
     * else the value of the Chemical Terms function {@code name(args)}.
     */
    public String getMolProperty(String mol, String name, String args) throws RemoteException {
        try {
            Molecule m = read(mol);
            // A stored property of that name wins over evaluating a Chemical Terms function.
            String v = m.getProperty(name);
            if (v != null) {
                return v;
            }
            // Example: name n with args "a,b" gives "n(a,b)", and null args give "n()".
            String expr = name + "(" + (args == null ? "" : args) + ")";
            ChemJEP jep;
            // Only compilation is serialized across threads, and evaluation runs outside the lock.
            synchronized (MiscellaniousImpl.class) {
                jep = new Evaluator().compile(expr, MolContext.class);
            }
            Object r = jep.evaluate(new MolContext(m));
            return r == null ? null : r.toString();
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return null;
        }
    }

    /**
     * Whether the index can be used by this server: {@link RegenerationConstants#TABLE_VERSION_OK}
     * (0), {@link RegenerationConstants#TABLE_VERSION_OLDER} (1: it must be rebuilt) or
     * {@link RegenerationConstants#TABLE_VERSION_NEWER} (2). Not strict, only a table version
     * change counts; strict, any regeneration rule for the table does.
     */
    public int idxCompatibility(TableOpInfo info, boolean strict) throws RemoteException {
        try {
            ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(info);
            try {
                DatabaseProperties dp = new DatabaseProperties(ch, true);
                // The index table name is preferred over the table name.
                String table = info.getIndexTableQName() == null
                    ? info.getTableQName() : info.getIndexTableQName();
                if (strict) {
                    return RegenerationChecker.isRegenerationNeeded(table, dp);
                }
                // When not strict, only the stored "version" property is compared. A missing one
                // throws and ends in the -1 path.
                String v = dp.getTableProperties(table).get("version");
                if (v == null) {
                    throw new IllegalArgumentException("No version of index table " + table);
                }
                // A non-numeric version throws NumberFormatException, which also ends in -1.
                // Example: a stored 5 against a server version of 6 gives TABLE_VERSION_OLDER.
                int version = Integer.parseInt(v.trim());
                return version == VersionInfo.JCHEM_TABLE_VERSION ? RegenerationConstants.TABLE_VERSION_OK
                    : version < VersionInfo.JCHEM_TABLE_VERSION ? RegenerationConstants.TABLE_VERSION_OLDER
                    : RegenerationConstants.TABLE_VERSION_NEWER;
            } finally {
                // The handler is closed whether the checks return or throw.
                ch.close();
            }
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            // -1 lies outside the three results and is returned only after handleError returns.
            return -1;
        }
    }

    /**
     * The molecular descriptors of an index.
     * @param caseSensitive false to look the index up by upper case names
     */
    public MdMetaData[] getMdMetaData(TableOpInfo info, boolean caseSensitive) throws RemoteException {
        try {
            TableOpInfo ti = info;
            // A copy is changed so the caller's info keeps its original name. Locale.ENGLISH keeps
            // the upper casing independent of the server's default locale.
            if (!caseSensitive && info.getIndexTableQName() != null) {
                ti = new TableOpInfo(info);
                ti.setIndexTableQName(info.getIndexTableQName().toUpperCase(Locale.ENGLISH));
            }
            // The connection comes from info's user info and is closed in the finally block.
            Connection con = JCartConnectionManager.getInstance().getConnection(info.getUserInfo());
            try {
                return JCartIndexDescriptor.get(new ClientSideSession(con), ti).getMdMetaData();
            } finally {
                con.close();
            }
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return null;
        }
    }

    /**
     * Server commands: {@code version} (the server's version), {@code tasks [user]} (the live
     * tasks, one per line), {@code gc} (runs the garbage collector; returns the free memory).
     */
    public String exec(String cmd, String[] args) throws RemoteException {
        try {
            if ("version".equals(cmd)) {
                return VersionInfo.JCHEM_VERSION;
            } else if ("tasks".equals(cmd)) {
                StringBuilder b = new StringBuilder();
                // The first argument, if any, is passed as the user; otherwise null is passed.
                for (TaskInfo ti : Task.getTaskInfos(args != null && args.length > 0 ? args[0] : null)) {
                    b.append(ti).append('\n');
                }
                return b.toString();
            } else if ("gc".equals(cmd)) {
                System.gc();
                // The free heap in bytes after the collection request, as a decimal string.
                return String.valueOf(Runtime.getRuntime().freeMemory());
            }
            // A null or unknown command throws and ends in handleError.
            throw new IllegalArgumentException("Unknown command: " + cmd);
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return null;
        }
    }
}
