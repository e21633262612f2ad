package beldetia.util;

import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reading query and target molecules given on a command line or in a
 * function argument: a file name, a molecule string (SMILES, molfile,
 * ...), or "-" for standard input. Same rules as {@link ConfigUtils}.
 */
public final class ConfigTools {

    /**
     * Static methods only; no instances.
     */
    private ConfigTools() {
    }

    /**
     * Reads the first molecule of a source as a query.
     *
     * @param source     a file name or a molecule string
     * @param sourceType the format, <code>null</code> to recognize it
     * @param molDir     the directory of relative file names, <code>null</code>
     *                   for the current directory
     * @return the molecule
     * @exception IOException if nothing can be read
     */
    public static Molecule getQueryMolecule(String source, String sourceType,
					    String molDir) throws IOException
    {
	// Only delegates, so reading, format recognition and errors are exactly those of
	// ConfigUtils.getQueryMolecule.
	return ConfigUtils.getQueryMolecule(source, sourceType, molDir);
    }
}
