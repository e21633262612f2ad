package beldetia.jchem.cartridge;

/**
 * Decides whether the value of a user defined function ({@link JChemCartModule}) satisfies
 * the operator's predicate. Its class is named as the function's class with the suffix
 * "_eval".
 */
public interface JChemCartEvalModule {

    /**
     * @param value the value returned by the function
     * @param predicate the operator's predicate text
     */
    boolean eval(Object value, String predicate) throws Exception;
}
