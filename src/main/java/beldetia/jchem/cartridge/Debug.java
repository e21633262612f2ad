package beldetia.jchem.cartridge;

/**
 * Marks the cartridge classes that write trace output (through {@link JFunctions#trace}).
 */
public interface Debug {
}
