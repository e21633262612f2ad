package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.text.ParseException;
import java.util.StringTokenizer;

/**
 * Hashed path fingerprint ({@link CFGenerator}): a bit vector of
 * {@link CFParameters#getLength()} bits packed into ints, bit 0 being the
 * most significant bit of the first int. Metrics: Tanimoto (asymmetric if
 * the parametrized metric has an asymmetry factor) and Euclidean (weighted
 * and/or normalized as the parametrized metric says).
 */
public class ChemicalFingerprint extends MolecularDescriptor {

    private static final String[] METRICS = {"Tanimoto", "Euclidean"};
    private static final float[] DEFAULT_THRESHOLDS = {0.2f, 10.0f};

    /** The bits. */
    int[] fp = new int[0];

    public ChemicalFingerprint() {
        super();
    }

    /**
     * @param params the parameters
     */
    public ChemicalFingerprint(CFParameters params) {
        super(params);
        clear();
    }

    /**
     * @param xml the XML configuration of the parameters
     */
    public ChemicalFingerprint(String xml) {
        // No super(params): setParameters builds a CFParameters while params is still null.
        setParameters(xml);
    }

    @Override
    public void setParameters(String parameters) throws MDParametersException {
        // An existing parameter object is updated in place, so descriptors sharing it see the
        // change.
        if (params == null) {
            super.setParameters(new CFParameters(parameters));
        } else {
            params.fromString(parameters);
        }
        // The bits are dropped because the length may have changed.
        clear();
    }

    @Override
    public void setParameters(MDParameters parameters) throws MDParametersException {
        super.setParameters(parameters);
        clear();
    }

    @Override
    public String getName() {
        return "Chemical fingerprint";
    }

    @Override
    public String getShortName() {
        return "CF";
    }

    @Override
    public String getParametersClassName() {
        return "beldetia.descriptors.CFParameters";
    }

    @Override
    public void clear() {
        // Empty while params is null; otherwise length / 32 zeroed ints.
        fp = new int[params == null ? 0 : params.getLength() / 32];
    }

    @Override
    public String[] generate(Molecule m) throws MDGeneratorException {
        if (params == null) {
            throw new MDGeneratorException("Parameters are not set properly.");
        }
        return params.generate(m, this);
    }

    void setFingerprint(int[] bits) {
        // Stored without copying; the generator hands over an array it no longer uses.
        fp = bits;
    }

    /** @return a copy of the bits packed into ints */
    public int[] toIntArray() {
        // A copy, so callers cannot change the stored bits.
        return fp.clone();
    }

    /** @return the number of set bits */
    public int getBrightness() {
        int b = 0;
        for (int x : fp) {
            b += Metrics.calcBitCount(x);
        }
        return b;
    }

    /**
     * @param i bit index
     * @return 1 if the bit is set, else 0
     */
    public int getBit(int i) {
        // Same bit order as CFGenerator: i = 33 reads bit 30 of fp[1]; an i at or past 32 *
        // fp.length throws.
        return (fp[i / 32] & (1 << (31 - i % 32))) == 0 ? 0 : 1;
    }

    /** @return the ints of the fingerprint separated by tabs */
    @Override
    public String toString() {
        return FPRetriever.toDecimalString(fp);
    }

    /** @return the bits, '|' after each byte */
    public String toBinaryString() {
        return FPRetriever.toBinaryString(fp);
    }

    /**
     * Reads the form written by {@link #toString()}.
     * @param s the ints separated by tabs or spaces
     */
    public void fromString(String s) throws ParseException {
        StringTokenizer st = new StringTokenizer(s, "\t ");
        // Tokens are counted first to size the array; an empty string gives no ints.
        int[] v = new int[st.countTokens()];
        try {
            for (int i = 0; i < v.length; i++) {
                v[i] = Integer.parseInt(st.nextToken());
            }
        } catch (NumberFormatException e) {
            throw new ParseException(s + " contains invalid numbers", 0);
        }
        // Without parameters any count is accepted.
        if (params != null && v.length != params.getLength() / 32) {
            throw new ParseException(s + ": " + v.length + " numbers instead of "
                                     + params.getLength() / 32, 0);
        }
        fp = v;
    }

    @Override
    public byte[] toData() {
        byte[] d = new byte[fp.length * 4];
        for (int i = 0; i < fp.length; i++) {
            for (int j = 0; j < 4; j++) {
                // Big-endian, four bytes per int with no count prefix: 0x01020304 gives 1, 2, 3,
                // 4.
                d[i * 4 + j] = (byte) (fp[i] >>> (24 - 8 * j));
            }
        }
        return d;
    }

    @Override
    public void fromData(byte[] data) {
        // The int count follows the byte count alone: 10 bytes give 2 ints.
        int[] v = new int[data.length / 4];
        for (int i = 0; i < v.length; i++) {
            for (int j = 0; j < 4; j++) {
                // Masking with 0xff stops negative bytes from sign-extending into the higher bits.
                v[i] = (v[i] << 8) | (data[i * 4 + j] & 0xff);
            }
        }
        fp = v;
    }

    @Override
    public String[] getDissimilarityMetrics() {
        return METRICS.clone();
    }

    @Override
    public float[] getDefaultDissimilarityMetricThresholds() {
        return DEFAULT_THRESHOLDS.clone();
    }

    @Override
    public int getDefaultMetricIndex() {
        return 0;
    }

    @Override
    public float getDefaultThreshold(int metricIndex) {
        return DEFAULT_THRESHOLDS[metricIndex];
    }

    /**
     * Tanimoto dissimilarity, 1 - c / (a + b - c); with an asymmetry factor
     * alpha: 1 - c / (alpha (a - c) + (1 - alpha) (b - c) + c).
     */
    public float getTanimoto(ChemicalFingerprint f) {
        int c = 0;
        int a = getBrightness();
        int b = f.getBrightness();
        // f must have at least as many ints as this fingerprint, as the same length gives.
        for (int i = 0; i < fp.length; i++) {
            c += Metrics.calcBitCount(fp[i] & f.fp[i]);
        }
        if (params != null && params.isAsymmetric()) {
            float alpha = params.getAsymmetryFactor();
            float den = alpha * (a - c) + (1 - alpha) * (b - c) + c;
            // A zero denominator returns 0 instead of dividing.
            return den == 0 ? 0 : 1 - c / den;
        }
        // For example, a = 4, b = 6 and c = 3 give 1 - 3/7 = 0.571.
        return a + b - c == 0 ? 0 : 1 - (float) c / (a + b - c);
    }

    /**
     * Euclidean distance of the bit vectors, weighted by the per bit weights
     * of the metric if it has them, divided by the sum of the square roots
     * of the brightnesses if normalized.
     */
    public float getEuclidean(ChemicalFingerprint f) {
        float[] w = params != null && params.isWeighted() ? params.getWeights() : null;
        double x = 0;
        for (int i = 0; i < fp.length; i++) {
            int d = fp[i] ^ f.fp[i];
            if (w == null) {
                x += Metrics.calcBitCount(d);
            } else {
                // Reads bits most significant first, so w[k] weighs the bit that getBit(k) reads.
                for (int bit = 0; bit < 32; bit++) {
                    if ((d & (1 << (31 - bit))) != 0) {
                        x += w[i * 32 + bit];
                    }
                }
            }
        }
        if (params != null && params.isNormalized()) {
            // n is 0 only when both fingerprints are empty, which returns 0.
            double n = Math.sqrt(getBrightness()) + Math.sqrt(f.getBrightness());
            return n == 0 ? 0 : (float) (Math.sqrt(x) / n);
        }
        return (float) Math.sqrt(x);
    }

    @Override
    public float getDissimilarity(MolecularDescriptor other) {
        return getDissimilarity(other, params.getCurrentMetricIndex());
    }

    @Override
    public float getDissimilarity(MolecularDescriptor other, int metricIndex) {
        // Sets the current metric on the parameter object as a side effect; the switch uses its
        // internal index.
        params.setCurrentParametrizedMetric(metricIndex);
        switch (params.getInternalMetricIndex()) {
            case 0:
                return getTanimoto((ChemicalFingerprint) other);
            case 1:
                return getEuclidean((ChemicalFingerprint) other);
            default:
                throw new IllegalArgumentException("Invalid metric index: " + metricIndex);
        }
    }

    @Override
    public ChemicalFingerprint clone() {
        ChemicalFingerprint c = (ChemicalFingerprint) super.clone();
        // The bits are copied so the clone can be changed independently.
        c.fp = fp.clone();
        return c;
    }
}
