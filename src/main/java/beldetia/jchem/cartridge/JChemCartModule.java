package beldetia.jchem.cartridge;

/**
 * A user defined function the cartridge evaluates over the structures of a table (see
 * UserDefFuncHitFinder): the class named in the operator and created by its no-argument
 * constructor.
 */
public interface JChemCartModule {

    /**
     * @param params the structure (first) and the operator's parameters
     * @return the function value for the structure
     */
    Object doFunc(String[] params) throws Exception;
}
