/*
 * Builds and pools configured Reactor objects for reaction strings, so repeated calls with the
 * same reaction and options can reuse one set-up. popReactData forms a key from the reaction
 * string and the option values, asks the pool for an item under that key, and on a null result
 * builds a fresh CachedReactData through createCachedReactData. That method reads each reaction
 * option, turns it into Reactor settings, and sets the reaction either from an imported reaction
 * molecule or from the raw reaction string. Callers are expected to pair each popReactData with a
 * pushReactData, which hands the item back to the pool under the key stored on it.
 */
package beldetia.jchem.cartridge.servlets.react.cache;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.interop.core.InteropUtil;
import beldetia.jchem.interop.core.reactor.CachedReactData;
import beldetia.jchem.interop.core.reactor.InteropReactOption;
import beldetia.jchem.interop.core.reactor.InteropReactorConsts;
import beldetia.jchem.interop.core.reactor.SynthCodeInfo;
import beldetia.reaction.Reaction;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Reactor;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.CxOptions;
import beldetia.util.cache.CachedPools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReactDataCache extends CachedPools implements InteropReactorConsts {
    /**
     * Used only at FINER level, for cache hits and misses and for the chosen output type.
     */
    private static Logger logger = Logger.getLogger(ReactDataCache.class.getName());

    /**
     * Created once at class load; getInstance returns it, so every caller shares this one pool.
     */
    private static ReactDataCache instance = new ReactDataCache();

    @Override
    protected Object createPoolItem(Object key) throws Exception {
        // no pool item creation, we have to do complete cache data creation
        // as we need the reaction and standardizer option values, too
        return null;
    }

    /**
     * Lets a caller decide how a Standardizer is made from an option; createCachedReactData calls
     * it twice with the same STANDARDIZER option, once for the reaction and once for the products.
     */
    public static interface StandardizerFactory {
        Standardizer createStandardizer(InteropReactOption standardizerOption,
                                        CxOptions options)
                throws Exception;
    }

    public static class DefaultStandardizerFactory
            implements StandardizerFactory {
        @Override
        public Standardizer createStandardizer(InteropReactOption standardizerOption,
                                               CxOptions options)
                throws StandardizerException {
            // A null option value means no standardizer, and createCachedReactData then skips both
            // setStandardizer calls.
            String stdrString = standardizerOption.getStringValue(options);
            if (stdrString == null) {
                return null;
            }
            String cfgPrefix = "config:";
            // The prefix check ignores case, so "Config:x" and "config:x" both pass the text after
            // the seven prefix characters, "x", to the Standardizer; any other non-null value is
            // rejected.
            if (stdrString.toLowerCase().startsWith(cfgPrefix)) {
                // Create standardizer from the configuration following the prefix
                String cfg = stdrString.substring(cfgPrefix.length());
                return new Standardizer(cfg);
            } else {
                // unknown prefix: error
                throw new IllegalArgumentException("Standardizer option " +
                        "with invalid prefix: '" + stdrString + "'. ");
            }
        }
    }

    public static ReactDataCache getInstance() {
        return instance;
    }

    public CachedReactData popReactData(String reactionString,
                                        CxOptions options)
            throws Exception {
        // Shortcut that always uses the prefix-based default factory.
        return popReactData(reactionString, options,
                new DefaultStandardizerFactory());
    }

    public CachedReactData popReactData(String reactionString,
                                        CxOptions options,
                                        StandardizerFactory standardizerFactory)
            throws Exception {
        // A null factory falls back to the default, so the two createStandardizer calls below
        // never see null.
        if (standardizerFactory == null) {
            standardizerFactory = new DefaultStandardizerFactory();
        }
        // The key holds the option values as well as the reaction, so reactors set up with
        // different options never share a pool entry.
        String key = createReactDataKey(reactionString, options);
        // A null item is treated as a cache miss and the data is built here rather than by
        // createPoolItem.
        CachedReactData rData = (CachedReactData) getCreatePoolItem(key);
        if (rData == null) {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer(
                        "Creating cached data for reaction: " + reactionString +
                                ": (" + key + ")");
            }
            rData = createCachedReactData(reactionString, options,
                    standardizerFactory);
            // The key is stored on the data so pushReactData can later return it under the same
            // key.
            rData.setKey(key);
        } else if (logger.isLoggable(Level.FINER)) {
            logger.finer("Found cached data for reaction: " + reactionString);
        }
        // we print out the reactant Ids so we have to set them in the options
        // before returning
        rData.getSynthCodeInfo().setReactantIdTags(options);
        return rData;
    }

    /**
     * Only data from popReactData carries a key; recycling anything else would file it under
     * whatever key it holds.
     */
    public void pushReactData(CachedReactData rData) {
        recyclePoolItem(rData.getKey(), rData);
    }

    private String createReactDataKey(String reactionString,
                                      CxOptions jcOptions) {
        // Options are appended in getAll order and null values are skipped, e.g. reaction "R" with
        // one option "x" set to "y" gives "R~x:y".
        StringBuffer buffer = new StringBuffer(reactionString);
        InteropReactOption[] allOptions = InteropReactOption.getAll();
        for (int i = 0; i < allOptions.length; i++) {
            InteropReactOption opt = allOptions[i];
            // Reactant IDs cannot decide which reactor is used, output format
            // too as this is just about the result string
            if (opt == InteropReactOption.REACTANT_IDS ||
                    opt == InteropReactOption.OUTFORMAT) {
                continue;
            }
            String strValue = opt.getStringValue(jcOptions);
            if (strValue != null) {
                buffer.append("~");
                buffer.append(opt.getName()).append(":").append(strValue);
            }
        }
        return buffer.toString();
    }

    private CachedReactData createCachedReactData(String reactionString,
                                                  CxOptions options,
                                                  StandardizerFactory standardizerFactory)
            throws Exception {
        // extract property
        String prodIdxList = InteropReactOption.EXTRACT.getStringValue(options);
        // EXTRACT holds a comma-separated list of product indexes, e.g. "1,2", passed on as the
        // reactor's product indexes.
        int[] prodIdxArr = InteropUtil.parseIntList(prodIdxList, ",");
        // permute reactants
        boolean permuteReactants = InteropReactOption.PERMUTE_REACTANTS.
                getBooleanValue(options, false);
        // getMethod also rejects permuting reactants together with method 1 or 2, before any
        // reactor is built.
        int method = getMethod(options, permuteReactants);
        // create reactor and set its properties
        Reactor reactor = new Reactor();
        reactor.setLicenseEnvironment("JChem Cartridge");

        reactor.setProductIndexes(prodIdxArr);
        // set reaction standardizer 
        Standardizer reactionStandardizer =
                standardizerFactory.createStandardizer(
                        InteropReactOption.STANDARDIZER, options);
        if (reactionStandardizer != null) {
            reactor.setStandardizer(reactionStandardizer);
        }
        // The raw string tells whether the option was given at all; the boolean read defaults to
        // false when it is absent.
        String allowDuplProdString =
                InteropReactOption.ALLOW_DUPL_PRODUCTS.getStringValue(options);
        boolean allowDuplProducts =
                InteropReactOption.ALLOW_DUPL_PRODUCTS.getBooleanValue(options,
                        false);
        // method 2: combine product sets
        if (method == 2) {
            reactor.setTransform(true); // set transform reactor
            if (allowDuplProdString != null && !allowDuplProducts) {
                throw new IllegalArgumentException(InteropReactOption.ALLOW_DUPL_PRODUCTS.getName()
                        + " cannot be set to 'n', if "
                        + InteropReactOption.METHOD + " is set to 'a'");
            }
            reactor.setDuplicateFiltering(0);
        } else {
            reactor.setDuplicateFiltering(allowDuplProducts ? 0 : 1);
        }
        // set output reaction mapping style
        reactor.setOutputReactionMappingStyle(
                getOutputReactionMappingStyle(options));
        // create transform reaction with the option properties
        if (!setReactionWithoutSmartsRules(reactor, reactionString, options,
                reactionStandardizer, method)) {
            // set query reaction
            String reactionId =
                    SynthCodeInfo.getReactionId(null, options);
            if (reactionId == null) {
                reactor.setReactionString(reactionString);
            } else {
                reactor.setReactionString(reactionString, reactionId);
            }
        }
        // set product standardizer
        Standardizer productStandardizer =
                standardizerFactory.createStandardizer(
                        InteropReactOption.STANDARDIZER, options);
        if (productStandardizer != null) {
            reactor.setProductStandardizer(productStandardizer);
        }
        // set reverse option
        reactor.setReverse(InteropReactOption.REVERSE.getBooleanValue(options,
                false));
        reactor.setSingle(InteropReactOption.UNAMBIGUOUS_REACTIONS.
                getBooleanValue(options, false));
        // Bit mask built by getIgnoreRules from the letters in the option.
        reactor.setIgnoreRules(getIgnoreRules(options));
        reactor.setRemoveDuplicateProductReferences(
                InteropReactOption.REMOVE_DUPL_PROD_REFS.
                        getBooleanValue(options, false));
        reactor.setResultType(getOutputType(options));
        // Only sets a ratio when the RATIO option is present.
        setRatio(reactor, options);

        // create SynthCodeInfo object and collect the names of the 
        // properties of non-fragment reactants and products
        SynthCodeInfo synthCodeInfo =
                new SynthCodeInfo(options, reactor.getReactantCount());
        synthCodeInfo.setComponentIDPropertyNames(reactor);

        // Bundles the configured reactor with the per-call settings the caller needs when running
        // it.
        CachedReactData rData = new CachedReactData();

        rData.setReaction(reactionString);
        rData.setReactor(reactor);
        rData.setSynthCodeInfo(synthCodeInfo);

        rData.setPermuteReactants(permuteReactants);
        
        rData.setMethod(method);

        rData.setIgnoreErrors(InteropReactOption.IGNORE_ERRORS.getBooleanValue(
                options, false));

        return rData;
    }

    /**
     * Maps a one-character METHOD value to a code: n/N gives 0, f/F gives 1, a/A gives 2, and an
     * absent option gives 0; longer values and other characters go to
     * throwBadOptionValueException.
     */
    protected int getMethod(CxOptions options, boolean permuteReactants) {
        int method = 0;
        char[] methodChar = InteropReactOption.METHOD.getValue(options);
        if (methodChar != null) {
            if (methodChar.length > 1) {
                CxOptions.throwBadOptionValueException(methodChar,
                        InteropReactOption.METHOD.getName());
            }
            switch (methodChar[0]) {
                case 'n':
                case 'N':
                    method = 0;
                    break;
                case 'f':
                case 'F':
                    // Permuting reactants is refused for the fuse and combine methods, whatever
                    // the other options are.
                    if (permuteReactants) {
                        throw new IllegalArgumentException("The permuteReactants option cannot be turned on " +
                                "with method \"fuse reactants\"");
                    }
                    method = 1;
                    break;
                case 'a':
                case 'A':
                    if (permuteReactants) {
                        throw new IllegalArgumentException("The permuteReactants option cannot be turned on " +
                                "with method \"combine product sets\"");
                    }
                    method = 2;
                    break;
                default:
                    CxOptions.throwBadOptionValueException(methodChar,
                            InteropReactOption.METHOD.getName());
            }
        }
        return method;
    }

    /**
     * Returns false only when the string cannot be imported with an IOException, leaving the
     * caller to set it as a reaction string; a molecule that is not a reaction throws instead.
     */
    protected boolean setReactionWithoutSmartsRules(Reactor reactor,
                                                    String reactionString,
                                                    CxOptions options,
                                                    Standardizer standardizer,
                                                    int method)
            throws Exception {
        Molecule mol = null;
        try {
            mol = importReaction(reactionString);
        } catch (IOException io) {
            // It's not a mol, try get SMARTS rules
            return false;
        }
        // A null here means the imported molecule holds no reaction, which is reported with the
        // input string.
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn == null) {
            throw new Exception("Not a reaction molecule: " + reactionString);
        }

        String reactionId =
                SynthCodeInfo.getReactionId(rxn, options);

        Reaction reaction = createReaction(reactionId);
        // methods 1 and 2: fuse reactants, combine product sets
        reaction.setReaction(rxn, method == 1 ||
                method == 2);
        reactor.setReaction(reaction);

        return true;
    }

    /**
     * Encodes the string as US-ASCII and reads the first molecule with the importer in query mode.
     */
    protected static Molecule importReaction(String reactionString)
            throws Exception {
        // import molecule
        InputStream is =
                new ByteArrayInputStream(reactionString.getBytes("US-ASCII"));
        MolInputStream mis = new MolInputStream(is);
        MolImporter mi = new MolImporter(mis);
        mi.setQueryMode(true);
        return mi.read();
    }

    /**
     * A null ID selects the no-argument constructor, so no ID is attached to the reaction.
     */
    protected Reaction createReaction(String reactionId) {
        Reaction reaction = null;
        if (reactionId == null) {
            reaction = new Reaction();
        } else {
            reaction = new Reaction(reactionId);
        }
        return reaction;
    }

    /**
     * Splits the value on colons into integers, e.g. "1:2" gives {1, 2}; StringTokenizer drops
     * empty tokens, so "1::2" also gives {1, 2}, and a non-numeric token throws
     * NumberFormatException.
     */
    private void setRatio(Reactor reactor, CxOptions options)
            throws ReactionException {
        String value =
                InteropReactOption.RATIO.getStringValue(options);
        if (value != null) {
            ArrayList<String> sList = new ArrayList<String>();
            StringTokenizer t = new StringTokenizer(value, ":");
            while (t.hasMoreTokens()) {
                sList.add(t.nextToken());
            }
            int[] ratio = new int[sList.size()];
            for (int i = 0; i < ratio.length; i++) {
                ratio[i] = Integer.parseInt(sList.get(i));
            }
            reactor.setRatio(ratio);
        }
    }

    /**
     * Letters r, s and t set bits 1, 2 and 4, e.g. "rt" gives 5; the check is case-sensitive and
     * other characters are ignored.
     */
    protected int getIgnoreRules(CxOptions options) {
        int rulesToIgnore = 0;
        String str =
                InteropReactOption.IGNORE_RULES.getStringValue(options);
        if (str != null) {
            if (str.indexOf("r") != -1) {
                rulesToIgnore |= 1;
            }
            if (str.indexOf("s") != -1) {
                rulesToIgnore |= 2;
            }
            if (str.indexOf("t") != -1) {
                rulesToIgnore |= 4;
            }
        }
        return rulesToIgnore;
    }

    /**
     * Absent or "products" gives 0, "reaction" gives 1, "fusedreaction" gives 4, all ignoring
     * case; any other value throws.
     */
    protected int getOutputType(CxOptions options) {
        int outputType = 0;
        InteropReactOption outputTypeOpt = InteropReactOption.OUTPUT_TYPE;
        String typeString = outputTypeOpt.getStringValue(options);
        if (typeString != null &&
                typeString.compareToIgnoreCase("products") != 0) {
            if (typeString.compareToIgnoreCase("reaction") == 0) {
                outputType = 1;
            } else if (typeString.compareToIgnoreCase("fusedreaction") == 0) {
                outputType = 4;
            } else {
                throw new IllegalArgumentException("Invalid value for " +
                        outputTypeOpt.getName() + ": " + typeString);
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Returning " + outputType);
        }
        return outputType;
    }

    /**
     * "changing", "complete" and "matching" give 1, 2 and 3, ignoring case; an absent or unknown
     * value gives 0 with no error.
     */
    protected int getOutputReactionMappingStyle(CxOptions options) {
        int mappingStyle = 0;
        String mapStyleString = InteropReactOption.OUT_REACTION_MAPSTYLE.
                getStringValue(options);
        if (mapStyleString == null) {
            return mappingStyle;
        }
        if (mapStyleString.equalsIgnoreCase("changing")) {
            mappingStyle = 1;
        } else if (mapStyleString.equalsIgnoreCase("complete")) {
            mappingStyle = 2;
        } else if (mapStyleString.equalsIgnoreCase("matching")) {
            mappingStyle = 3;
        }
        return mappingStyle;
    }

    /**
     * Imports one fixed reaction SMARTS string in query mode, the same steps importReaction uses,
     * and prints the result to standard error; on any failure it prints the stack trace and exits
     * with status 1.
     */
    public static void main(String[] args) {
        String reactionString =
                "[#6:3][C:2]([#17,#35:6])=[O:1].[H:7][N:4]([#1,#6:8])[#1,#6:5]>>[#6:3][C:2](=[O:1])[N:4]([#1,#6:8])[#1,#6:5].[#17,#35:6][H:7]";
        Molecule mol = null;
        try {
            // import molecule
            InputStream is =
                    new ByteArrayInputStream(reactionString.getBytes("US-ASCII"));
            MolInputStream mis = new MolInputStream(is);
            MolImporter mi = new MolImporter(mis);
            mi.setQueryMode(true);
            mol = mi.read();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.err.println("mol=" + mol);

    }
}
