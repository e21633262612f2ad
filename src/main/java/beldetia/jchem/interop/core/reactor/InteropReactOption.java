package beldetia.jchem.interop.core.reactor;

import beldetia.util.CxOptions;

/**
 * The options of the reaction operators (jc_react and relatives), as read from a
 * {@link CxOptions} option string such as {@code "method:n ratio:1:2 outFormat:smiles"}.
 */
public final class InteropReactOption {

    /**
     * Each constant stands for the option of its name, and that name is the key looked up in
     * CxOptions.
     */
    public static final InteropReactOption STANDARDIZER = new InteropReactOption("standardizer");
    public static final InteropReactOption EXTRACT = new InteropReactOption("extract");
    public static final InteropReactOption METHOD = new InteropReactOption("method");
    public static final InteropReactOption RATIO = new InteropReactOption("ratio");
    public static final InteropReactOption PERMUTE_REACTANTS = new InteropReactOption("permuteReactants");
    public static final InteropReactOption ALLOW_DUPL_PRODUCTS = new InteropReactOption("allowDuplProducts");
    public static final InteropReactOption REMOVE_DUPL_PROD_REFS = new InteropReactOption("removeDuplProdRefs");
    public static final InteropReactOption IGNORE_ERRORS = new InteropReactOption("ignoreErrors");
    public static final InteropReactOption IGNORE_RULES = new InteropReactOption("ignoreRules");
    public static final InteropReactOption REVERSE = new InteropReactOption("reverse");
    public static final InteropReactOption UNAMBIGUOUS_REACTIONS = new InteropReactOption("unambiguousReactions");
    public static final InteropReactOption OUTPUT_TYPE = new InteropReactOption("outputType");
    public static final InteropReactOption OUT_REACTION_MAPSTYLE = new InteropReactOption("outReactionMapStyle");
    public static final InteropReactOption OUTFORMAT = new InteropReactOption("outFormat");
    public static final InteropReactOption REACTANT_IDS = new InteropReactOption("reactantIds");

    /**
     * Every constant must be listed here, or getAll and getNames leave it out.
     */
    private static final InteropReactOption[] ALL = {
        STANDARDIZER, EXTRACT, METHOD, RATIO, PERMUTE_REACTANTS, ALLOW_DUPL_PRODUCTS,
        REMOVE_DUPL_PROD_REFS, IGNORE_ERRORS, IGNORE_RULES, REVERSE, UNAMBIGUOUS_REACTIONS,
        OUTPUT_TYPE, OUT_REACTION_MAPSTYLE, OUTFORMAT, REACTANT_IDS
    };

    private final String name;

    /**
     * Private, so the constants above are the only instances and can be compared with ==.
     */
    private InteropReactOption(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static InteropReactOption[] getAll() {
        // A copy, so callers cannot reorder or replace the shared array.
        return ALL.clone();
    }

    /**
     * The option names, for parsing an option string with {@link CxOptions}.
     */
    public static String[] getNames() {
        // Same order as ALL.
        String[] names = new String[ALL.length];
        for (int i = 0; i < ALL.length; i++) {
            names[i] = ALL[i].name;
        }
        return names;
    }

    /** @return the value, or null if the option is not set */
    public String getStringValue(CxOptions options) {
        return options.getStringValue(name);
    }

    public String getStringValue(CxOptions options, String def) {
        return options.getStringValue(name, def);
    }

    /** @return the value as characters, or null if the option is not set */
    public char[] getValue(CxOptions options) {
        return options.getValue(name);
    }

    /**
     * "y" is true, "n" false, unset the default; any other value is an error.
     */
    public boolean getBooleanValue(CxOptions options, boolean def) {
        return options.getBoolValue(name, def);
    }

    @Override
    public String toString() {
        return name;
    }
}
