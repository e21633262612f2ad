package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Parameters of a molecular descriptor, read from an XML configuration:
 * <pre>
 * &lt;XxxConfiguration Version="0.1"&gt;
 *   ...descriptor specific nodes...
 *   &lt;StandardizerConfiguration&gt;&lt;Actions&gt;
 *     &lt;Action ID="aromatize" Act="aromatize"/&gt;
 *     &lt;RemoveExplicitH ID="RemoveExplicitH" Groups="target"/&gt;
 *   &lt;/Actions&gt;&lt;/StandardizerConfiguration&gt;
 *   &lt;ScreeningConfiguration&gt;&lt;ParametrizedMetrics&gt;
 *     &lt;ParametrizedMetric Name="Tanimoto" ActiveFamily="Generic" Metric="Tanimoto"
 *         Threshold="0.2" [AsymmetryFactor="0.9"] [Normalized="true"] [Weights="w1 w2 ..."]/&gt;
 *   &lt;/ParametrizedMetrics&gt;&lt;/ScreeningConfiguration&gt;
 * &lt;/XxxConfiguration&gt;
 * </pre>
 * A parametrized metric is one of the descriptor's dissimilarity metrics
 * with a threshold and optional weights (one per cell), asymmetry factor and
 * normalization. The standardizer actions understood here are aromatize,
 * dearomatize and removal of explicit hydrogens.
 */
public abstract class MDParameters {

    /** The XML configuration. */
    protected Document document = null;
    /** Work data of the descriptor, sized by {@link #initParameters()}. */
    protected int[] data = null;
    /** The descriptor these parameters belong to. */
    protected MolecularDescriptor md = null;
    /** The generator. */
    protected MDGenerator generator = null;
    /** Length of the descriptor (number of cells or bits). */
    protected int length = 0;
    /** Size of the internal representation. */
    protected int internalSize = 0;
    /** Index of the current parametrized metric. */
    protected int currentMetricIndex = 0;
    /** For each parametrized metric the index of its metric in the descriptor's list. */
    protected List metricIndexes = null;

    private final List<String> metricNames = new ArrayList<String>();
    private final List<Float> thresholds = new ArrayList<Float>();
    private final List<float[]> weights = new ArrayList<float[]>();
    private final List<Float> asymmetry = new ArrayList<Float>();
    private final List<Boolean> normalized = new ArrayList<Boolean>();
    private final List<String> standardizerActions = new ArrayList<String>();
    private boolean standardizerRead = false;

    /** Creates the descriptor object {@link #md}. */
    protected abstract void init();

    /** Creates the generator object {@link #generator}. */
    protected abstract void initGenerator() throws MDParametersException;

    /** Reads the descriptor specific values from the document. */
    protected abstract void readValues(boolean all) throws MDParametersException;

    /** @return the XML configuration used when none is given */
    public abstract String getDefaultDocumentFrame();

    /**
     * @return the number of weights the given parametrized metric takes
     */
    protected abstract int getNumberOfWeights(int parametrizedMetricIndex)
        throws IllegalArgumentException;

    /** Computes the descriptor of the molecule. */
    protected abstract String[] generate(Molecule m, MolecularDescriptor descriptor)
        throws MDGeneratorException;

    public int getLength() {
        return length;
    }

    public void setLength(int length) throws MDParametersException {
        // Zero is rejected as well as negative lengths.
        if (length <= 0) {
            throw new MDParametersException("Descriptor length must be positive: " + length);
        }
        this.length = length;
    }

    /** Sets the internal sizes from the length; the work data is dropped. */
    protected void initParameters() {
        internalSize = length;
        data = null;
    }

    /**
     * Loads the parameters from an XML configuration text.
     * @param parameterString the configuration
     */
    public void fromString(String parameterString) throws MDParametersException {
        readFromXmlString(parameterString, false, true);
        // The internal size follows the length readValues may have set; earlier work data is
        // dropped.
        initParameters();
    }

    /**
     * Loads the parameters from an XML configuration file.
     * @param parameterFile the file
     */
    public void fromFile(File parameterFile) throws MDParametersException {
        readFromXmlFile(parameterFile, false, true);
        initParameters();
    }

    /**
     * Reads a configuration file.
     * @param file the file
     * @param validate whether the XML is validated against its DTD
     * @param all whether every node is read (false: only the metrics)
     */
    protected void readFromXmlFile(File file, boolean validate, boolean all)
        throws MDParametersException {
        try {
            document = new SAXReader(validate).read(file);
        } catch (DocumentException e) {
            throw new MDParametersException("Cannot read descriptor configuration " + file + ": "
                                            + e.getMessage(), e);
        }
        processDocument(all);
    }

    /**
     * Reads a configuration text.
     * @param xml the configuration
     * @param validate whether the XML is validated against its DTD
     * @param all whether every node is read (false: only the metrics)
     */
    protected void readFromXmlString(String xml, boolean validate, boolean all)
        throws MDParametersException {
        try {
            document = new SAXReader(validate).read(new java.io.StringReader(xml));
        } catch (DocumentException e) {
            throw new MDParametersException("Invalid descriptor configuration: " + e.getMessage(), e);
        }
        processDocument(all);
    }

    /**
     * Processes the loaded document: the standardizer configuration, then
     * the descriptor's values ({@link #readValues(boolean)}).
     */
    protected void processDocument(boolean all) throws MDParametersException {
        // Standardizer actions are read only on a full read.
        if (all) {
            readStandardizer();
        }
        readValues(all);
    }

    /**
     * Checks the root element name and that the configuration version is not
     * newer than the program version.
     * @param rootName expected root element name
     * @param version the program version
     */
    protected void checkDocumentVersion(String rootName, String version)
        throws MDParametersException {
        Element root = document.getRootElement();
        if (!root.getName().equals(rootName)) {
            throw new MDParametersException("Configuration error: the root element should be <"
                                            + rootName + ">, not <" + root.getName() + ">");
        }
        String v = root.attributeValue("Version");
        if (v == null) {
            throw new MDParametersException("Configuration error: missing Version in <" + rootName + ">");
        }
        // Only a newer configuration is refused; older or equal ones are accepted.
        if (compareVersions(v.trim(), version) > 0) {
            throw new MDParametersException("Configuration version " + v
                                            + " is newer than the program version " + version);
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        // Missing parts count as 0, and parts compare as numbers: "1.2" equals "1.2.0", and "0.10"
        // is newer than "0.9".
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseVersionPart(x[i]) : 0;
            int q = i < y.length ? parseVersionPart(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parseVersionPart(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            // Non-numeric parts such as "1.a" are rejected rather than ignored.
            throw new MDParametersException("Invalid version number: " + s);
        }
    }

    private void readStandardizer() {
        // Reading again replaces the action list rather than extending it.
        standardizerActions.clear();
        standardizerRead = true;
        List nodes = document.selectNodes("//StandardizerConfiguration/Actions/*");
        for (Object o : nodes) {
            Element e = (Element) o;
            // A generic Action element names its action in Act; any other element's name is the
            // action itself, e.g. RemoveExplicitH gives "removeexplicith".
            String act = e.getName().equals("Action") ? e.attributeValue("Act") : e.getName();
            if (act == null) {
                throw new MDParametersException("Standardizer configuration error: missing Act in <"
                                                + e.getName() + ">");
            }
            // A fixed locale keeps lowercasing independent of the default locale; under Turkish
            // rules "I" would not become "i".
            act = act.toLowerCase(java.util.Locale.ENGLISH);
            if (!act.equals("aromatize") && !act.equals("dearomatize")
                && !act.equals("removeexplicith")) {
                throw new MDParametersException("Unknown standardizer action: " + act);
            }
            // Order is kept: standardize applies the actions in document order.
            standardizerActions.add(act);
        }
    }

    /**
     * Reads the parametrized metrics of the document (or of the default
     * configuration if no document was read).
     */
    protected void readMetricParameters() throws MDParametersException {
        // Without a document, the default configuration is loaded with only the metrics read
        // (all=false), so its standardizer actions are not taken here.
        if (document == null) {
            readFromXmlString(getDefaultDocumentFrame(), false, false);
            return;
        }
        List nodes = document.selectNodes("//ScreeningConfiguration/ParametrizedMetrics/ParametrizedMetric");
        List<Integer> idx = new ArrayList<Integer>();
        metricNames.clear();
        thresholds.clear();
        weights.clear();
        asymmetry.clear();
        normalized.clear();
        // Without a descriptor object no metric is known, so any ParametrizedMetric node is
        // rejected.
        String[] known = md != null ? md.getDissimilarityMetrics() : new String[0];
        for (Object o : nodes) {
            Element e = (Element) o;
            String metric = e.attributeValue("Metric");
            int mi = -1;
            // Names match ignoring case, and with no break the last match wins.
            for (int i = 0; i < known.length; i++) {
                if (known[i].equalsIgnoreCase(metric)) {
                    mi = i;
                }
            }
            if (mi < 0) {
                throw new MDParametersException("Unknown dissimilarity metric: " + metric);
            }
            idx.add(Integer.valueOf(mi));
            String name = e.attributeValue("Name");
            metricNames.add(name != null ? name : metric);
            String t = e.attributeValue("Threshold");
            String a = e.attributeValue("AsymmetryFactor");
            try {
                // A missing threshold takes the descriptor's default for that metric.
                thresholds.add(t != null ? Float.valueOf(t)
                                         : Float.valueOf(md.getDefaultThreshold(mi)));
                // Null marks a symmetric metric; getAsymmetryFactor then answers 0.5.
                asymmetry.add(a != null ? Float.valueOf(a) : null);
            } catch (NumberFormatException ex) {
                throw new MDParametersException("Invalid number in parametrized metric " + name);
            }
            // Only "true", in any case, turns normalization on; an absent or other value means
            // off.
            normalized.add(Boolean.valueOf("true".equalsIgnoreCase(e.attributeValue("Normalized"))));
            // A placeholder keeps the lists aligned by index; it is replaced below only when
            // Weights is given.
            weights.add(null);
            String w = e.attributeValue("Weights");
            if (w != null) {
                // Before asking the subclass for the weight count, the metric list and current
                // index are pointed at the metric being parsed; the caller's index is restored
                // afterwards.
                metricIndexes = idx;
                int saved = currentMetricIndex;
                currentMetricIndex = idx.size() - 1;
                int n = getNumberOfWeights(currentMetricIndex);
                currentMetricIndex = saved;
                String[] parts = w.trim().split("\\s+");
                // The count must match exactly; e.g. a metric needing 166 weights rejects 165.
                if (parts.length != n) {
                    throw new MDParametersException("Parametrized metric " + name + " needs " + n
                                                    + " weights, not " + parts.length);
                }
                float[] f = new float[n];
                for (int i = 0; i < n; i++) {
                    f[i] = Float.parseFloat(parts[i]);
                }
                weights.set(weights.size() - 1, f);
            }
        }
        metricIndexes = idx;
        // After re-reading, an index past the new list falls back to the first metric.
        if (currentMetricIndex >= idx.size()) {
            currentMetricIndex = 0;
        }
    }

    private void ensureMetrics() {
        if (metricIndexes == null) {
            readMetricParameters();
        }
        // An empty list is an error for every accessor below, though getParametrizedMetricCount
        // answers 0 instead.
        if (metricIndexes.isEmpty()) {
            throw new MDParametersException("No parametrized metric is configured.");
        }
    }

    /** @return the number of parametrized metrics */
    public int getParametrizedMetricCount() {
        if (metricIndexes == null) {
            readMetricParameters();
        }
        return metricIndexes.size();
    }

    /** @return the name of a parametrized metric */
    public String getParametrizedMetricName(int i) {
        ensureMetrics();
        return metricNames.get(i);
    }

    public int getCurrentMetricIndex() {
        return currentMetricIndex;
    }

    /**
     * @param i index of the parametrized metric to use
     */
    public void setCurrentParametrizedMetric(int i) {
        ensureMetrics();
        if (i < 0 || i >= metricIndexes.size()) {
            throw new IllegalArgumentException("Invalid parametrized metric index: " + i);
        }
        currentMetricIndex = i;
    }

    /** @return the descriptor's metric index of the current parametrized metric */
    public int getInternalMetricIndex() {
        ensureMetrics();
        // metricIndexes is a raw list holding Integer values.
        return ((Integer) metricIndexes.get(currentMetricIndex)).intValue();
    }

    /** @return the threshold of the current parametrized metric */
    public float getThreshold() {
        ensureMetrics();
        return thresholds.get(currentMetricIndex).floatValue();
    }

    public boolean isWeighted() {
        ensureMetrics();
        return weights.get(currentMetricIndex) != null;
    }

    /** @return the weights of the current metric, null if it has none */
    public float[] getWeights() {
        ensureMetrics();
        return weights.get(currentMetricIndex);
    }

    public boolean isAsymmetric() {
        ensureMetrics();
        return asymmetry.get(currentMetricIndex) != null;
    }

    /** @return the asymmetry factor of the current metric (0.5 if symmetric) */
    public float getAsymmetryFactor() {
        ensureMetrics();
        Float a = asymmetry.get(currentMetricIndex);
        return a == null ? 0.5f : a.floatValue();
    }

    public boolean isNormalized() {
        ensureMetrics();
        return normalized.get(currentMetricIndex).booleanValue();
    }

    /**
     * Standardizes a copy of the molecule by the standardizer actions of the
     * configuration (of the default configuration if none was read).
     * @param mol the molecule
     * @return the standardized copy
     */
    public Molecule standardize(Molecule mol) {
        // The default configuration's actions are read once, on first use. The current document
        // and metric list are restored afterwards, so metric settings are unaffected. If no
        // document was loaded, the default one stays as the document.
        if (!standardizerRead) {
            Document saved = document;
            List save = metricIndexes;
            try {
                document = new SAXReader().read(new java.io.StringReader(getDefaultDocumentFrame()));
            } catch (DocumentException e) {
                throw new MDParametersException("Invalid default configuration: " + e.getMessage(), e);
            }
            readStandardizer();
            document = saved != null ? saved : document;
            metricIndexes = save;
        }
        // The caller's molecule is left unchanged.
        Molecule m = mol.cloneMolecule();
        for (String act : standardizerActions) {
            if (act.equals("aromatize")) {
                m.aromatize();
            } else if (act.equals("dearomatize")) {
                m.dearomatize();
            } else {
                // Any other action is removeexplicith, the only remaining one readStandardizer
                // accepts.
                m.implicitizeHydrogens(0);
            }
        }
        return m;
    }
}
