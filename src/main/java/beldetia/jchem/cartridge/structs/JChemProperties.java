package beldetia.jchem.cartridge.structs;

/**
 * The structure settings of a JChem property table that an operator on a plain structure
 * (without index) uses: the standardizer configuration and the fingerprint parameters.
 */
public class JChemProperties {

    private final String standardizerConfig;
    /**
     * The array is stored and returned as given, not copied, so a change made by either side is
     * seen by both.
     */
    private final int[] fingerPrintProps;

    /**
     * @param fingerPrintProps fingerprint length in ints, bits set per pattern, pattern length
     */
    public JChemProperties(String standardizerConfig, int[] fingerPrintProps) {
        this.standardizerConfig = standardizerConfig;
        this.fingerPrintProps = fingerPrintProps;
    }

    public String getStandardizerConfig() {
        return standardizerConfig;
    }

    public int[] getFingerPrintProps() {
        return fingerPrintProps;
    }
}
