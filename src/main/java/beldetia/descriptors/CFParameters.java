/*
 * Holds the fingerprint's length, longest path in bonds and bits per path, read from a
 * ChemicalFingerprintConfiguration document or taken from defaults. A read with all set runs
 * processDocument, which checks the root and version and finds the Parameters element before the
 * base class reads the standardizer and calls readValues. readValues then applies each attribute
 * through its validating setter. The setters write accepted values back into that element, so the
 * document stays in step. Without a document, the metrics come from DEFAULT_XML_CONFIG on first
 * use.
 */
package beldetia.descriptors;

import beldetia.jchem.version.VersionInfo;
import beldetia.struc.Molecule;

import java.io.File;

import org.dom4j.Element;

/**
 * Parameters of the {@link ChemicalFingerprint}: the length in bits (a
 * multiple of 32), the longest path in bonds and the number of bits set per
 * path, read from an XML configuration:
 * <pre>
 * &lt;ChemicalFingerprintConfiguration Version="0.1"&gt;
 *   &lt;Parameters Length="1024" BondCount="7" BitCount="2"/&gt;
 *   &lt;StandardizerConfiguration&gt;...&lt;/StandardizerConfiguration&gt;
 *   &lt;ScreeningConfiguration&gt;...&lt;/ScreeningConfiguration&gt;
 * &lt;/ChemicalFingerprintConfiguration&gt;
 * </pre>
 */
public class CFParameters extends MDParameters {

    public static final int DEFAULT_LENGTH = 1024;
    public static final int DEFAULT_BOND_COUNT = 7;
    public static final int DEFAULT_BIT_COUNT = 2;

    /**
     * Its Parameters match the DEFAULT_ constants; it supplies the metrics and the standardizer
     * actions whenever no document was read.
     */
    private static final String DEFAULT_XML_CONFIG =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<ChemicalFingerprintConfiguration Version=\"0.1\">\n"
        + "    <Parameters Length=\"1024\" BondCount=\"7\" BitCount=\"2\"/>\n"
        + "    <StandardizerConfiguration Version=\"0.1\">\n"
        + "        <Actions>\n"
        + "            <Action ID=\"aromatize\" Act=\"aromatize\"/>\n"
        + "            <RemoveExplicitH ID=\"RemoveExplicitH\" Groups=\"target\"/>\n"
        + "        </Actions>\n"
        + "    </StandardizerConfiguration>\n"
        + "    <ScreeningConfiguration>\n"
        + "        <ParametrizedMetrics>\n"
        + "            <ParametrizedMetric Name=\"Tanimoto\" ActiveFamily=\"Generic\"\n"
        + "                 Metric=\"Tanimoto\" Threshold=\"0.2\"/>\n"
        + "            <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\"\n"
        + "                 Metric=\"Euclidean\" Threshold=\"10\"/>\n"
        + "        </ParametrizedMetrics>\n"
        + "    </ScreeningConfiguration>\n"
        + "</ChemicalFingerprintConfiguration>\n";

    private int bondCount = DEFAULT_BOND_COUNT;
    private int bitCount = DEFAULT_BIT_COUNT;
    /**
     * The Parameters element of a document read with all set; it is null until then, and the
     * setters only update it when it exists.
     */
    private Element parameters = null;

    /** Default parameters: 1024 bits, paths up to 7 bonds, 2 bits per path. */
    public CFParameters() {
        // No document is read here; setLength builds the internal size and the generator.
        init();
        setLength(DEFAULT_LENGTH);
    }

    /**
     * @param configFile an XML configuration file
     */
    public CFParameters(File configFile) throws MDParametersException {
        init();
        // The read applies the Parameters values through the setters; the two calls after it then
        // rebuild the size and the generator from the final length.
        readFromXmlFile(configFile, false, true);
        initParameters();
        initGenerator();
    }

    /**
     * @param xmlConfig an XML configuration text
     */
    public CFParameters(String xmlConfig) throws MDParametersException {
        init();
        readFromXmlString(xmlConfig, false, true);
        initParameters();
        initGenerator();
    }

    /**
     * @param length a multiple of 32
     */
    @Override
    public void setLength(int length) throws MDParametersException {
        // This check runs before the base class's positive check, so 0 and -32 pass here and are
        // then rejected there.
        if (length % 32 != 0) {
            throw new MDParametersException("Fingerprint length should be multiple of 32.");
        }
        super.setLength(length);
        initParameters();
        initGenerator();
        if (parameters != null) {
            parameters.addAttribute("Length", Integer.toString(length));
        }
    }

    /** @return the longest path in bonds */
    public int getBondCount() {
        return bondCount;
    }

    public void setBondCount(int n) {
        // Zero is allowed and yields paths of single atoms only.
        if (n < 0) {
            throw new MDParametersException("Bond count must not be negative: " + n);
        }
        bondCount = n;
        if (parameters != null) {
            parameters.addAttribute("BondCount", Integer.toString(n));
        }
    }

    /** @return the number of bits set for a path */
    public int getBitCount() {
        return bitCount;
    }

    public void setBitCount(int n) {
        if (n < 1) {
            throw new MDParametersException("Bit count must be at least 1: " + n);
        }
        bitCount = n;
        if (parameters != null) {
            parameters.addAttribute("BitCount", Integer.toString(n));
        }
    }

    @Override
    protected void init() {
        md = new ChemicalFingerprint();
    }

    @Override
    protected void initGenerator() {
        generator = new CFGenerator();
    }

    @Override
    protected void initParameters() {
        super.initParameters();
        // One int holds 32 bits, so 1024 bits give 32 ints.
        internalSize = length / 32;
    }

    @Override
    protected String[] generate(Molecule m, MolecularDescriptor descriptor) throws MDGeneratorException {
        return generator.generate(m, descriptor);
    }

    /** Tanimoto takes no weights, Euclidean one per bit. */
    @Override
    protected int getNumberOfWeights(int parametrizedMetricIndex) {
        // The index is a position in ChemicalFingerprint's metric list, Tanimoto then Euclidean. A
        // Weights attribute on a Tanimoto metric therefore fails the count check, since any
        // attribute text splits into at least one part.
        int mi = ((Integer) metricIndexes.get(parametrizedMetricIndex)).intValue();
        switch (mi) {
            case 0:
                return 0;
            case 1:
                return getLength();
            default:
                throw new IllegalArgumentException("Invalid metric index " + mi);
        }
    }

    @Override
    public String getDefaultDocumentFrame() {
        return DEFAULT_XML_CONFIG;
    }

    @Override
    protected void processDocument(boolean all) throws MDParametersException {
        checkDocumentVersion("ChemicalFingerprintConfiguration", VersionInfo.JCHEM_VERSION);
        if (all) {
            // This is looked up before the base class runs readValues, which reads the element;
            // with all unset, the element is left as it was.
            parameters = (Element) document.selectSingleNode("//ChemicalFingerprintConfiguration/Parameters");
            if (parameters == null) {
                throw new MDParametersException("Chemical fingerprint configuration error: missing <Parameters>");
            }
        }
        super.processDocument(all);
    }

    @Override
    protected void readValues(boolean all) throws MDParametersException {
        if (all) {
            try {
                String p = parameters.attributeValue("Length");
                // A missing attribute falls back to its default, and each value still goes through
                // its setter's checks; a non-numeric value becomes an MDParametersException.
                setLength(p != null ? Integer.parseInt(p.trim()) : DEFAULT_LENGTH);
                p = parameters.attributeValue("BondCount");
                setBondCount(p != null ? Integer.parseInt(p.trim()) : DEFAULT_BOND_COUNT);
                p = parameters.attributeValue("BitCount");
                setBitCount(p != null ? Integer.parseInt(p.trim()) : DEFAULT_BIT_COUNT);
            } catch (NumberFormatException e) {
                throw new MDParametersException("Chemical fingerprint configuration error: "
                                                + e.getMessage(), e);
            }
        }
        // This runs in both modes, so a metrics-only read still refreshes the parametrized
        // metrics.
        readMetricParameters();
    }
}
