package beldetia.jchem.interop.core.reactor;

/**
 * Constants of the reaction interface shared by the database integrations.
 */
public interface InteropReactorConsts {

    /** METHOD value: react the reactants as given. */
    int METHOD_NORMAL = 0;
    /** METHOD value: fuse the reactants into one. */
    int METHOD_FUSE_REACTANTS = 1;
    /** METHOD value: combine the product sets (transform reactor). */
    int METHOD_COMBINE_PRODUCT_SETS = 2;
}
