package beldetia.marvin.io.formats.name.nameimport.parse.data;

/**
 * A replacement ("a") prefix such as oxa, aza or thia: the atom replaces the skeleton atom at its
 * locant. The value is the element's SMILES atom, the name its symbol.
 */
public class HeteroAtom extends SimpleStructure {

    public HeteroAtom(String symbol) {
        super(toSmiles(symbol), symbol);
    }

    private static String toSmiles(String symbol) {
        // A symbol already in brackets, or an empty one, is passed through unchanged.
        if (symbol.startsWith("[") || symbol.length() == 0) {
            return symbol;
        }
        // Organic-subset elements are written bare so they get their normal hydrogens.
        if ("B C N O P S F Cl Br I".indexOf(symbol) >= 0 && symbol.indexOf(' ') < 0) {
            return symbol;
        }
        // Any other symbol is bracketed, so for example "Si" gives "[Si]", which carries no
        // implicit hydrogens.
        return "[" + symbol + "]";
    }

    public Structure cloneStructure() {
        // The constructor rebuilds the value from the symbol, so setValue puts back the current
        // value, which may have changed since construction.
        HeteroAtom result = new HeteroAtom(name);
        cloneProperties(result);
        result.setValue(value);
        if (nonStdValence != null) {
            result.nonStdValence.tryAddLocant(nonStdValence);
        }
        return result;
    }
}
