package beldetia.marvin.io.formats.smiles;

/**
 * Imports extended SMILES (and SMARTS): the SMILES string followed by the "|...|" extension
 * (coordinates, atom labels and the other CXSMILES features the parser knows) and the name.
 */
public class CxsmilesImport extends SmilesImport {

    /**
     * Always true. This override is what sets extended input apart from plain SmilesImport.
     */
    protected boolean isExtended() {
        return true;
    }
}
