package beldetia.naming;

import beldetia.struc.Molecule;

/**
 * Converts a name to a structure. Converters are registered in {@link NameConverters} and tried
 * in priority order; the first non-null result wins.
 */
public interface NameConverter {

    /**
     * Converts the name.
     *
     * @return the structure, or null when this converter does not know the name
     * @throws NameFormatException when the name is known to be malformed
     */
    Molecule convert(String name) throws NameFormatException;

    /**
     * Switches the prefix (data mining) mode, in which names that can only be the start of a
     * longer name raise {@link NamePrefixException}.
     *
     * @return false if the converter does not support the mode
     */
    boolean setPrefixMode(boolean prefixMode);
}
