package beldetia.descriptors;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Implements the Extended Connectivity Fingerprint descriptor (ECFP)
 * which characterizes the local neighbourhood of the atoms of a molecule.
 * <p>
 * Internally, an ECFP consists of a list of features, which are behind the
 * set bits of an appropriate binary vector.
 * <p>
 * Basically, an array of integers is used to represent the ECFP.
 * However other representations also exist, e.g bit-vectors and sets of
 * integers for better performance and easier use in case of dissimilarity
 * calculations or plotting.
 * By default all the atom properties are used to generate the ECFP feature set.
 * If this set is wanted to be folded, a binary vector and the appropriate
 * bit vector metrics can be applied.
 *
 * @see ECFPParameters
 * @see ECFPGenerator
 */
public class ECFP extends MolecularDescriptor implements Licensable {

    /**
     * Sorted feature codes; duplicates are kept when set through fromIntArray, so the length may
     * exceed the number of distinct features.
     */
    protected int[] features = null;
    /**
     * Lazily built folded bit vector, params.getLength() bits long; null means stale, so every
     * method that replaces features sets it back to null.
     */
    protected int[] fp = null;
    /**
     * Count of set bits in fp; only meaningful after requireBinaryVector has run.
     */
    protected int brightness;

    private static final String[] metrics = { "Tanimoto", "Euclidean" };
    /**
     * Parallel to metrics: index 0 is the Tanimoto default, index 1 the Euclidean default.
     */
    private static final float[] defaultThresholds = { 0.2f, 10.0f };
    private int defaultMetricIndex = 0;
    private String licenseEnvironment = "";

    /**
     * Creates a new <code>ECFP</code> instance.
     */
    public ECFP() {
        // Leaves features null, so toData, toString and the feature accessors throw until
        // parameters or features are set.
        super();
    }

    /**
     * Creates a new <code>ECFP</code> instance with the specified parameter set.
     *
     * @param params the parameter set.
     */
    public ECFP(ECFPParameters params) {
        super(params);
        clear();
    }

    /**
     * Creates a new <code>ECFP</code> instance with the specified molecular descriptor data.
     *
     * @param params the molecular descriptor parameters.
     * @exception MDParametersException if a parsing error occurs.
     */
    public ECFP(String params) {
        // No explicit super(params) here; setParameters builds an ECFPParameters when params is
        // still null.
        setParameters(params);
    }

    /**
     * Creates a new <code>ECFP</code> instance, as initialisation it
     * uses the values of the specified ECFP object.
     *
     * @param ecfp the ecfp.
     */
    public ECFP(ECFP ecfp) {
        // The parameter object is shared with the source, not copied, so changing it through one
        // descriptor affects both.
        super(ecfp.params);
        if (ecfp.features != null) {
            this.features = new int[ecfp.features.length];
            System.arraycopy(ecfp.features, 0, this.features, 0,
                             this.features.length);
        } else {
            this.features = null;
        }
        // The bit vector is rebuilt on demand rather than copied.
        this.fp = null;
    }

    /**
     * Creates a clone of this object.
     *
     * @return a <code>ECFP</code> object.
     */
    public ECFP clone() {
        return new ECFP(this);
    }

    /**
     * Sets the name of a custom (single) license module to check.
     * Default license module name is "Molecular Descriptors".
     *
     * @param env the environment name.
     */
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    /**
     * Returns true if this objects license check is valid.
     *
     * @return a <code>boolean</code> value.
     */
    public boolean isLicensed() {
        return LicenseHandler.getInstance().
            isLicensed("Molecular Descriptors", licenseEnvironment);
    }

    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().
            checkLicense("Molecular Descriptors", licenseEnvironment);
    }

    /**
     * Returns the name of this molecular descriptor.
     * @return "ECFP fingerprint"
     */
    public String getName() {
        return "ECFP fingerprint";
    }

    /**
     * Returns a short name (abbreviation) of this descriptor.
     * @return "ECFP"
     */
    public String getShortName() {
        return "ECFP";
    }

    /**
     * Returns the name of the associated parameter class.
     * @return "beldetia.descriptors.ECFPParameters"
     */
    public String getParametersClassName() {
        return "beldetia.descriptors.ECFPParameters";
    }

    public void setParameters(MDParameters parameters)
        throws MDParametersException {
        super.setParameters(parameters);
        clear();
    }

    public void setParameters(String parameters)
        throws MDParametersException {
        // Reuses the existing parameter object when there is one, so other descriptors sharing it
        // see the new values too.
        if (params == null) {
            super.setParameters(new ECFPParameters(parameters));
        } else {
            params.fromString(parameters);
        }
        clear();
    }

    /**
     * Removes all the features from the ECFP descriptor.
     *
     */
    public void clear() {
        features = new int[0];
        fp = null;
    }

    /**
     * Layout is a 4-byte big-endian count followed by each feature as 4 big-endian bytes; for
     * example, 2 features give 12 bytes.
     */
    public byte[] toData() {
        byte[] d = new byte[4 + features.length*4];
        int n = features.length;
        for (int j = 3; j >= 0; j--) {
            d[j] = (byte)(n & 0xff);
            // Unsigned shift so that negative values do not smear sign bits into the higher bytes.
            n >>>= 8;
        }
        for (int i = 0; i < features.length;i++) {
            int v = features[i];
            for (int j = 3; j >= 0; j--) {
                d[4+i*4+j] = (byte)(v & 0xff);
                v >>>= 8;
            }
        }
        return d;
    }

    /**
     * Expects the toData layout; a count larger than the array holds ends in an
     * ArrayIndexOutOfBoundsException.
     */
    public void fromData(byte[] data) {
        checkLicense();
        int n = 0;
        for (int j = 0; j < 4; j++) {
            n <<= 8;
            n |= (data[j]&0xff);
        }
        features = new int[n];
        for (int i = 0; i < features.length; i++) {
            int v = 0;
            for (int j = 0; j < 4; j++) {
                v <<= 8;
                v |= (data[4+i*4+j]&0xff);
            }
            features[i] = v;
        }
        fp = null;
    }

    /**
     * Converts this descriptor into a string object.
     *
     * @return a <code>String</code> object.
     */
    public final String toString() {
        return toDecimalString();
    }

    /**
     * Converts the decimal value of this descriptor to String, values are
     * tab separated.
     *
     * @return a <code>String</code> value.
     */
    public final String toDecimalString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < features.length; i++) {
            if (i > 0) {
                sb.append('\t');
            }
            sb.append(features[i]);
        }
        return sb.toString();
    }

    /**
     * Prints params.getLength() bits, most significant bit of each word first, with a '|' after
     * every 8 bits.
     */
    public String toBinaryString() {
        requireBinaryVector();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < params.getLength(); i++) {
            sb.append(this.get(i));
            if ((i+1) % 8 == 0) {
                sb.append('|');
            }
        }
        return sb.toString();
    }

    /**
     * Sets the ECFP of this descriptor. The parameter string must contain
     * the integer values of the features, separated by tabs or spaces.
     *
     * @param ecfp the ECFP string.
     * @exception ParseException if a parsing error occurs.
     */
    public final void fromString(String ecfp) throws ParseException {
        checkLicense();
        try {
            // Tabs and spaces are both separators, and runs of them count as one; an empty string
            // gives zero features.
            StringTokenizer st = new StringTokenizer(ecfp, "\t ");
            int n = st.countTokens();
            features = new int[n];
            for (int i = 0; i < n; i++) {
                features[i] = Integer.parseInt(st.nextToken());
            }
        }
        catch (NullPointerException npe) {
            throw new ParseException(ecfp + " too short", 0);
        }
        catch (NumberFormatException nfe) {
            throw new ParseException(ecfp + " contains invalid numbers", 0);
        }
        fp = null;
    }

    /**
     * Returns an empty float array. It's useless here.
     *
     * @return a <code>float[]</code> array.
     */
    public float[] toFloatArray() {
        return new float[0];
    }

    /**
     * No action is done here.
     *
     * @param descr a <code>float[]</code> value.
     */
    public void fromFloatArray(float[] descr) {
    }

    /**
     * Returns the feature array of this ECFP.
     *
     * @return an <code>int[]</code> array.
     */
    public int[] toIntArray() {
        return features.clone();
    }

    /**
     * Sets the features of this ECFP, given that <code>features</code>
     * is an integer array and duplicates are allowed.
     *
     * @param features list of features.
     */
    public void fromIntArray(int[] features) {
        // The copy is sorted, so a later toIntArray returns the features in ascending order, not
        // in the given order.
        checkLicense();
        this.features = features.clone();
        Arrays.sort(this.features);
        fp = null;
    }

    /**
     * Returns the features of this ECFP descriptor in the
     * form of a <code>Set</code> object.
     *
     * @return a <code>Set</code> object.
     */
    public Set<Integer> toFeatureSet() {
        TreeSet<Integer> set = new TreeSet<Integer>();
        for (int f:features) {
            set.add(new Integer(f));
        }
        return set;
    }

    /**
     * Sets the list of the features, given that <code>set</code>
     * is an object from the <code>java.lang.Integer</code> class
     * and duplicates are NOT allowed.
     *
     * @param set the set.
     */
    public void fromFeatureSet(Set<Integer> set) {
        checkLicense();
        // Stored in the set's iteration order, which is ascending for the TreeSet produced by the
        // generator.
        features = new int[set.size()];
        int i = 0;
        for (Integer x:set) {
            features[i++] = x.intValue();
        }
        fp = null;
    }

    /**
     * Returns the total number of the features in this ECFP.
     *
     * @return an <code>int</code> value.
     */
    public int getFeatureCount() {
        return features.length;
    }

    /**
     * Returns the number of the distinct features,
     * given that ECFP is converted into a binary vector.
     *
     * @return an <code>int</code> value.
     * @see #requireBinaryVector
     */
    public int getBrightness() {
        requireBinaryVector();
        return brightness;
    }

    /**
     * ECFP can be represented as a binary vector in which
     * positions that correspond to the features are set.
     * Generates the binary representation of the ECFP descriptor.
     */
    protected void requireBinaryVector() {
        if (fp == null) {
            // The array holds params.getLength() bits, and positions are reduced modulo a prime
            // below that same number.
            fp = new int[(params.getLength() + 31) / 32];
            Arrays.fill(fp, 0);
            // Folding modulo a prime rather than a power of two spreads hash values that share low
            // bits; for example, a length of 1024 gives p = 1021.
            int p = findPrimeNumber(params.getLength());
            for (int f:features) {
                // Masking to an unsigned long keeps negative feature codes from producing a
                // negative modulus.
                int pos = (int)((f & 0xffffffffl) % p);
                // Bit 0 of a word is its most significant bit; pos 33 sets bit 30 of fp[1].
                fp[pos / 32] |= (1 << (31 - pos % 32));
            }
            brightness = 0;
            for (int i:fp) {
                brightness += Metrics.calcBitCount(i);
            }
        }
    }

    public void dropBinaryVector() {
        fp = null;
    }

    /**
     * Get the value of <code>cellIndex</code>th bit of this ECF molecular
     * descriptor's fp.
     *
     * @param cellIndex index of a cell
     * @return an <code>int</code> value, representing the value.
     */
    private int get(int cellIndex) {
        requireBinaryVector();
        // Uses the same most-significant-first bit order as requireBinaryVector.
        return (fp[cellIndex / 32] & (1 << (31 - (cellIndex % 32)))) == 0 ? 0 : 1;
    }

    /**
     * Returns the largest prime strictly below n; powers of two from 32 to 8192 are precomputed,
     * and other values fall back to trial division, returning 2 when n is 3 or less.
     */
    private static int findPrimeNumber(int n) {
        switch (n) {
            case 32:
                return 31;
            case 64:
                return 61;
            case 128:
                return 127;
            case 256:
                return 251;
            case 512:
                return 509;
            case 1024:
                return 1021;
            case 2048:
                return 2039;
            case 4096:
                return 4093;
            case 8192:
                return 8191;
            default: {
                int p = n;
                while (--p > 2) {
                    boolean pr = true;
                    for (int i = 2; i <= Math.sqrt(p); i++) {
                        if (p % i == 0) {
                            pr = false;
                            break;
                        }
                    }
                    if (pr) {
                        return p;
                    }
                }
                return 2;
            }
        }
    }

    public String[] generate(Molecule m) throws MDGeneratorException {
        try {
            return ((ECFPParameters)params).generate(m, this);
        } catch (NullPointerException ne) {
            ne.printStackTrace();
            throw new MDGeneratorException("Parameters are not set properly.");
        }
    }

    public String[] getDissimilarityMetrics() {
        // This returns the shared static arrays themselves, so a caller that modifies them changes
        // them for every instance.
        return metrics;
    }

    public float[] getDefaultDissimilarityMetricThresholds() {
        return defaultThresholds;
    }

    public int getDefaultMetricIndex() {
        return defaultMetricIndex;
    }

    public float getDefaultThreshold(int metricIndex) {
        return defaultThresholds[metricIndex];
    }

    /**
     * Returns the number of the common 'on' bits of the binary vectors
     * represented this and the parameter ECFP.
     *
     * @param f an ECFP.
     * @return an <code>int</code> value.
     */
    private final int getCommonBitCount(ECFP f) {
        // Both vectors must come from the same length parameter, or the loop indexes past the end
        // of f.fp.
        requireBinaryVector();
        f.requireBinaryVector();
        int x = 0;
        for (int i = 0; i < fp.length; i++) {
            x += Metrics.calcBitCount(fp[i] & f.fp[i]);
        }
        return x;
    }

    /**
     * Returns the dissimilarity of two bit-vectors using the Tanimoto coefficient.
     * A symmetric or asymmetric approach can be applied.
     *
     * @param f ECFP feature vector
     * @return <code>float</code> value, 0 means complete conformity,
     * 1 means complete disparity of the feature vectors.
     */
    public float getTanimoto(ECFP f) {
        requireBinaryVector();
        f.requireBinaryVector();
        int x = 0;
        int y = brightness;
        int z = f.brightness;
        for (int i = 0; i < fp.length; i++) {
            x += Metrics.calcBitCount(fp[i] & f.fp[i]);
        }
        // Tversky-style weighting: alpha weights this descriptor's unique bits and 1 - alpha the
        // other's. With alpha = 0.5 and no bits set the result is NaN, because this branch has no
        // zero guard.
        if (params.isAsymmetric()) {
            float alpha = params.getAsymmetryFactor();
            return 1.0f - x / (alpha * (y - x) + (1 - alpha) * (z - x) + x);
        }
        // Two empty vectors are treated as identical (0) rather than dividing by zero. For
        // example, y=5, z=3, x=2 gives 1 - 2/6 = 0.667.
        return y + z - x == 0 ? 0 : 1 - (float)x / (y + z - x);
    }

    /**
     * Returns the dissimilarity (Euclidean distance) of two bit-vectors.
     * The root of the number of disparate bit-pairs in the two binary vectors
     * is divided by the root of the on-bits regarding both vectors.
     *
     * @param f a feature vector (ECFP)
     * @return a <code>float</code> value, 0 means complete conformity,
     * 1 means complete disparity of the feature vectors.
     */
    public float getEuclidean(ECFP f) {
        requireBinaryVector();
        f.requireBinaryVector();
        boolean norm = params.isNormalized();
        int x = 0;
        int y = 0;
        int z = 0;
        for (int i = 0; i < fp.length; i++) {
            // XOR counts the positions where the two vectors differ; for example, 4 differing bits
            // give sqrt(4) = 2 unnormalised.
            x += Metrics.calcBitCount(fp[i] ^ f.fp[i]);
            if (norm) {
                y += Metrics.calcBitCount(fp[i]);
                z += Metrics.calcBitCount(f.fp[i]);
            }
        }
        // With normalisation on and both vectors empty, this is 0/0 and gives NaN.
        return norm ? (float)(Math.sqrt(x) / (Math.sqrt(y) + Math.sqrt(z))) :
            (float)Math.sqrt(x);
    }

    /**
     * Returns the dissimilarity of two ECF feature vectors using
     * a weighted Euclidean method
     * (the Euclidean distance between descriptor pairs are multiplied
     * by so called descriptor weights).
     *
     * @param f a <code>ECFP</code> value
     * @return a <code>float</code> value
     */
    public float getWeightedEuclidean(ECFP f) {
        requireBinaryVector();
        f.requireBinaryVector();
        boolean norm = params.isNormalized();
        float x = 0;
        int y = 0;
        int z = 0;
        // Needs at least 32 * fp.length weights, one per bit position.
        float[] w = params.getWeights();
        for (int i = 0; i < fp.length; i++){
            int fi = fp[i] ^ f.fp[i];
            for (int bi = 31; bi >= 0; bi--) {             
                // Shifting right visits the least significant bit first, so bi counts down to
                // match the most-significant-first bit numbering.
                x += w[i * 32 + bi] * (fi & 1);
                fi >>= 1;
            }
            
            if (norm) {
                y += Metrics.calcBitCount(fp[i]);
                z += Metrics.calcBitCount(f.fp[i]);
            }
        }
        return norm ? (float)(Math.sqrt(x) / (Math.sqrt(y) + Math.sqrt(z))) :
            (float)Math.sqrt(x);
    }
 
    /**
     * Returns the dissimilarity of two bit-vectors using the EUCLID2
     * method, which differs  in the treatment of the non-common 1s.
     * Dissimilarity = 1s(0->1)_reference_engine*a + 1s(1->0)_reference_engine*(1-a)
     * The contribution of the 1s present in the reference engine is
     * multiplied by a and 1-a if they are not common 1s.
     *
     * @param f ECFP feature vector
     * @return <code>float</code> value, 0 means complete conformity,
     * 1 means complete disparity of the feature vectors.
     */
    public float getAsymmetricEuclidean(ECFP f) {
        requireBinaryVector();
        f.requireBinaryVector();
        boolean norm = params.isNormalized();
        float x = 0;
        int y = 0;
        int z = 0;
        float a = params.getAsymmetryFactor();

        for (int i = 0; i < fp.length; i++) {
            int f1i = fp[i];
            int f2i = f.fp[i];
            for (int bi = 31; bi >= 0; bi--) {
                int b1 = f1i & 1;
                int b2 = f2i & 1;
                f1i >>= 1;
                f2i >>= 1;
                if (b1 != b2) {
                    // A bit set only in this descriptor costs a, and one set only in the other
                    // costs 1 - a.
                    x += (b1 == 1 ? a : 1 - a);
                }
            }

            if (norm) {
                y += Metrics.calcBitCount(fp[i]);
                z += Metrics.calcBitCount(f.fp[i]);
            }
        }
        return norm ? (float)(Math.sqrt(x) / (Math.sqrt(y) + Math.sqrt(z)))
            : (float)Math.sqrt(x);
    }

    /**
     * Returns the dissimilarity of two ECFs using the EUCLID2 method,
     * described above, and weighted Euclidean method for periphery 
     * descriptors, described in the Weighted Euclidean metric, Given that  
     * a is the asymmetry factor and w1,w2,...,wi,...wn are the weights 
     * associated with the descriptors, 
     * Dissimilarity = w1 * (1s(0->1)_reference_engine * a 
     *                       + 1s(1->0)_reference_engine * (1 - a))
     *                 + w2 *  (1s(0->1)_comparand * a 
     *                          + 1s(1->0)_comparand * (1 - a))
     *                 + ...
     *                 + wi * ...
     *                 + wn * ..., 
     *
     * @param f ECFP feature vector
     * @return <code>float</code> value, 0 means complete conformity,
     * 1 means complete disparity of the feature vectors.
     */
    public float getWeightedAsymmetricEuclidean(ECFP f) {
        requireBinaryVector();
        f.requireBinaryVector();
        boolean norm = params.isNormalized();
        float x = 0;
        int y = 0;
        int z = 0;
        float[] w = params.getWeights();
        float a = params.getAsymmetryFactor();

        for (int i = 0; i < fp.length; i++) {
            int f1i = fp[i];
            int f2i = f.fp[i];
            for (int bi = 31; bi >= 0; bi--) {
                int b1 = f1i & 1;
                int b2 = f2i & 1;
                f1i >>= 1;
                f2i >>= 1;
                if (b1 != b2) {
                    // The same asymmetric cost as above, scaled by the weight of that bit
                    // position.
                    x += w[i * 32 + bi] * (b1 == 1 ? a : 1 - a);
                }
            }

            if (norm) {
                y += Metrics.calcBitCount(fp[i]);
                z += Metrics.calcBitCount(f.fp[i]);
            }
        }

        return norm ? (float)(Math.sqrt(x) / (Math.sqrt(y) + Math.sqrt(z)))
            : (float)Math.sqrt(x);
    }

    /**
     * Returns the dissimilarity measure from an other ECFP with the
     * parameterized metric and options.
     *
     * @param other the other ECFP.
     * @return the dissimilarity.
     */
    public float getDissimilarity(MolecularDescriptor other) {
        return getDissimilarity(other, params.getCurrentMetricIndex());
    }

    /**
     * Returns the dissimilarity measure from an other ECFP with the
     * given metric and appropriate options.
     *
     * @param other the other ECFP.
     * @param metricIndex the index of the metric.
     * @return the dissimilarity.
     */
    public float getDissimilarity(MolecularDescriptor other, int metricIndex) {
        // This changes the shared parameter object's current metric as a side effect.
        params.setCurrentParametrizedMetric(metricIndex);
        int mi = params.getInternalMetricIndex();
        switch (mi) {
            // This dispatches on the internal metric index set by the previous call, not on
            // metricIndex directly.
            case 0:
                // Tanimoto
                return getTanimoto((ECFP)other);
            case 1:
                // Euclidean
                boolean w = params.isWeighted();
                boolean a = params.isAsymmetric();
                if (w != true && a != true) {
                    return getEuclidean((ECFP)other);
                } else if (w == true && a != true) {
                    return getWeightedEuclidean((ECFP)other);
                } else if (w != true && a == true) {
                    return getAsymmetricEuclidean((ECFP)other);
                } else if (w == true && a == true) {
                    return getWeightedAsymmetricEuclidean((ECFP)other);
                }
        }
        // Reached when the internal index is neither 0 nor 1.
        throw new IllegalArgumentException("Invalid metricIndex (" + metricIndex + ") passed to ECFP.getDissimilarity()");
    }
}
