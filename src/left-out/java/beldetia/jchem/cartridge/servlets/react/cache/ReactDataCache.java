/*
 * Builds configured Reactor setups from a reaction string plus options, and keeps them in a pool
 * keyed by that string and the options that affect the setup. Callers take an entry with
 * popReactData, which looks up the key and builds a new CachedReactData through
 * createCachedReactData when nothing is found. Callers hand the entry back with pushReactData,
 * which recycles it under the key stored at creation. Reactant ids are left out of the key and
 * reapplied on every pop, so entries can be reused across calls that differ only in those ids.
 * Standardizers come from a pluggable factory; the default factory accepts only "config:"-prefixed
 * values.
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
   private static Logger logger = Logger.getLogger(ReactDataCache.class.getName());
   /**
    * One shared pool is created at class load, and getInstance hands it out.
    */
   private static ReactDataCache instance = new ReactDataCache();

   /**
    * Always returns null; popReactData builds the data itself whenever the pool lookup gives null.
    */
   protected Object createPoolItem(Object key) throws Exception {
      return null;
   }

   public static ReactDataCache getInstance() {
      return instance;
   }

   public CachedReactData popReactData(String reactionString, CxOptions options) throws Exception {
      return this.popReactData(reactionString, options, new ReactDataCache.DefaultStandardizerFactory());
   }

   public CachedReactData popReactData(String reactionString, CxOptions options, ReactDataCache.StandardizerFactory standardizerFactory) throws Exception {
      // A null factory falls back to the default one, so a caller may pass null.
      if (standardizerFactory == null) {
         standardizerFactory = new ReactDataCache.DefaultStandardizerFactory();
      }

      String key = this.createReactDataKey(reactionString, options);
      CachedReactData rData = (CachedReactData)this.getCreatePoolItem(key);
      if (rData == null) {
         if (logger.isLoggable(Level.FINER)) {
            logger.finer("Creating cached data for reaction: " + reactionString + ": (" + key + ")");
         }

         // On a miss the data is fully built here, and option errors (bad method, ratio, output
         // type, standardizer prefix) surface as exceptions before anything reaches the pool.
         rData = this.createCachedReactData(reactionString, options, standardizerFactory);
         // Storing the key lets pushReactData recycle the entry under the same key it was looked
         // up with.
         rData.setKey(key);
      } else if (logger.isLoggable(Level.FINER)) {
         logger.finer("Found cached data for reaction: " + reactionString);
      }

      // This runs on hits as well as misses, because reactant ids are not part of the key and a
      // pooled entry may still carry tags from an earlier caller's options.
      rData.getSynthCodeInfo().setReactantIdTags(options);
      return rData;
   }

   public void pushReactData(CachedReactData rData) {
      this.recyclePoolItem(rData.getKey(), rData);
   }

   // The key is the reaction string plus every set option except reactant ids and output format.
   private String createReactDataKey(String reactionString, CxOptions jcOptions) {
      StringBuffer buffer = new StringBuffer(reactionString);
      InteropReactOption[] allOptions = InteropReactOption.getAll();

      for(int i = 0; i < allOptions.length; ++i) {
         InteropReactOption opt = allOptions[i];
         // Each remaining option with a non-null string value adds "~name:value", so unset options
         // add nothing and key text follows the order of getAll.
         if (opt != InteropReactOption.REACTANT_IDS && opt != InteropReactOption.OUTFORMAT) {
            String strValue = opt.getStringValue(jcOptions);
            if (strValue != null) {
               buffer.append("~");
               buffer.append(opt.getName()).append(":").append(strValue);
            }
         }
      }

      return buffer.toString();
   }

   private CachedReactData createCachedReactData(String reactionString, CxOptions options, ReactDataCache.StandardizerFactory standardizerFactory) throws Exception {
      String prodIdxList = InteropReactOption.EXTRACT.getStringValue(options);
      int[] prodIdxArr = InteropUtil.parseIntList(prodIdxList, ",");
      boolean permuteReactants = InteropReactOption.PERMUTE_REACTANTS.getBooleanValue(options, false);
      // Conflicts between the method and permuteReactants are rejected here, before any Reactor is
      // built.
      int method = this.getMethod(options, permuteReactants);
      Reactor reactor = new Reactor();
      reactor.setLicenseEnvironment("JChem Cartridge");
      reactor.setProductIndexes(prodIdxArr);
      // The factory is called twice, once here for the reaction and again below for products, so
      // the two Reactor setters receive separate objects.
      Standardizer reactionStandardizer = standardizerFactory.createStandardizer(InteropReactOption.STANDARDIZER, options);
      if (reactionStandardizer != null) {
         reactor.setStandardizer(reactionStandardizer);
      }

      // The raw string tells whether the option was given at all, while the boolean gives its
      // value with false as the default.
      String allowDuplProdString = InteropReactOption.ALLOW_DUPL_PRODUCTS.getStringValue(options);
      boolean allowDuplProducts = InteropReactOption.ALLOW_DUPL_PRODUCTS.getBooleanValue(options, false);
      // Method 2 forces transform mode and disables duplicate filtering; an explicit "no" for
      // duplicates is rejected, but leaving the option unset is allowed.
      if (method == 2) {
         reactor.setTransform(true);
         if (allowDuplProdString != null && !allowDuplProducts) {
            throw new IllegalArgumentException(InteropReactOption.ALLOW_DUPL_PRODUCTS.getName() + " cannot be set to 'n', if " + InteropReactOption.METHOD + " is set to 'a'");
         }

         reactor.setDuplicateFiltering(0);
      } else {
         // Filtering is on (1) unless duplicate products are explicitly allowed, e.g. an unset
         // option gives 1.
         reactor.setDuplicateFiltering(allowDuplProducts ? 0 : 1);
      }

      reactor.setOutputReactionMappingStyle(this.getOutputReactionMappingStyle(options));
      // The reaction is first read as a molecule file; only when that read fails with an
      // IOException is the raw string handed to the reactor, with a reaction id when options
      // supply one.
      if (!this.setReactionWithoutSmartsRules(reactor, reactionString, options, reactionStandardizer, method)) {
         // No reaction molecule exists on this path, so the id comes from the options alone.
         String reactionId = SynthCodeInfo.getReactionId(null, options);
         if (reactionId == null) {
            reactor.setReactionString(reactionString);
         } else {
            reactor.setReactionString(reactionString, reactionId);
         }
      }

      Standardizer productStandardizer = standardizerFactory.createStandardizer(InteropReactOption.STANDARDIZER, options);
      if (productStandardizer != null) {
         reactor.setProductStandardizer(productStandardizer);
      }

      reactor.setReverse(InteropReactOption.REVERSE.getBooleanValue(options, false));
      reactor.setSingle(InteropReactOption.UNAMBIGUOUS_REACTIONS.getBooleanValue(options, false));
      reactor.setIgnoreRules(this.getIgnoreRules(options));
      reactor.setRemoveDuplicateProductReferences(InteropReactOption.REMOVE_DUPL_PROD_REFS.getBooleanValue(options, false));
      reactor.setResultType(this.getOutputType(options));
      this.setRatio(reactor, options);
      // This comes after the reaction is set, since the reactant count is read from the reactor.
      SynthCodeInfo synthCodeInfo = new SynthCodeInfo(options, reactor.getReactantCount());
      synthCodeInfo.setComponentIDPropertyNames(reactor);
      CachedReactData rData = new CachedReactData();
      rData.setReaction(reactionString);
      rData.setReactor(reactor);
      rData.setSynthCodeInfo(synthCodeInfo);
      rData.setPermuteReactants(permuteReactants);
      rData.setMethod(method);
      rData.setIgnoreErrors(InteropReactOption.IGNORE_ERRORS.getBooleanValue(options, false));
      return rData;
   }

   // Method codes: 0 = none, 1 = fuse reactants, 2 = combine product sets.
   protected int getMethod(CxOptions options, boolean permuteReactants) {
      int method = 0;
      char[] methodChar = InteropReactOption.METHOD.getValue(options);
      if (methodChar != null) {
         // The method value must be a single character; for example "ab" is rejected.
         if (methodChar.length > 1) {
            CxOptions.throwBadOptionValueException(methodChar, InteropReactOption.METHOD.getName());
         }

         switch(methodChar[0]) {
         case 'A':
         case 'a':
            if (permuteReactants) {
               throw new IllegalArgumentException("The permuteReactants option cannot be turned on with method \"combine product sets\"");
            }

            method = 2;
            break;
         case 'F':
         case 'f':
            if (permuteReactants) {
               throw new IllegalArgumentException("The permuteReactants option cannot be turned on with method \"fuse reactants\"");
            }

            method = 1;
            break;
         case 'N':
         case 'n':
            method = 0;
            break;
         default:
            CxOptions.throwBadOptionValueException(methodChar, InteropReactOption.METHOD.getName());
         }
      }

      return method;
   }

   protected boolean setReactionWithoutSmartsRules(Reactor reactor, String reactionString, CxOptions options, Standardizer standardizer, int method) throws Exception {
      Molecule mol = null;

      try {
         // An IOException means the string could not be imported, and false sends the caller to
         // its string-based route; other exceptions propagate.
         mol = importReaction(reactionString);
      } catch (IOException io) {
         return false;
      }

      RxnMolecule rxn = RxnMolecule.getReaction(mol);
      // A string that imports but is not a reaction is an error rather than a fallback.
      if (rxn == null) {
         throw new Exception("Not a reaction molecule: " + reactionString);
      } else {
         String reactionId = SynthCodeInfo.getReactionId(rxn, options);
         Reaction reaction = this.createReaction(reactionId);
         // The flag is true for both fuse (1) and combine (2), and false only for method 0.
         reaction.setReaction(rxn, method == 1 || method == 2);
         reactor.setReaction(reaction);
         return true;
      }
   }

   protected static Molecule importReaction(String reactionString) throws Exception {
      // The string is encoded as US-ASCII bytes and read in query mode, so query features in the
      // text are kept as queries.
      InputStream is = new ByteArrayInputStream(reactionString.getBytes("US-ASCII"));
      MolInputStream mis = new MolInputStream(is);
      MolImporter mi = new MolImporter(mis);
      mi.setQueryMode(true);
      return mi.read();
   }

   protected Reaction createReaction(String reactionId) {
      Reaction reaction = null;
      if (reactionId == null) {
         reaction = new Reaction();
      } else {
         reaction = new Reaction(reactionId);
      }

      return reaction;
   }

   private void setRatio(Reactor reactor, CxOptions options) throws ReactionException {
      // Tokens are split on ":", for example "1:2" gives {1, 2}; StringTokenizer skips empty
      // tokens, so "1::2" also gives {1, 2}. A non-integer token throws NumberFormatException.
      String value = InteropReactOption.RATIO.getStringValue(options);
      if (value != null) {
         ArrayList<String> sList = new ArrayList<>();
         StringTokenizer t = new StringTokenizer(value, ":");

         while(t.hasMoreTokens()) {
            sList.add(t.nextToken());
         }

         int[] ratio = new int[sList.size()];

         for(int i = 0; i < ratio.length; ++i) {
            ratio[i] = Integer.parseInt(sList.get(i));
         }

         reactor.setRatio(ratio);
      }

   }

   protected int getIgnoreRules(CxOptions options) {
      // Letters map to bit flags: r=1, s=2, t=4. For example "rt" gives 1|4 = 5; other letters are
      // ignored, and matching is case-sensitive.
      int rulesToIgnore = 0;
      String str = InteropReactOption.IGNORE_RULES.getStringValue(options);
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

   protected int getOutputType(CxOptions options) {
      int outputType = 0;
      InteropReactOption outputTypeOpt = InteropReactOption.OUTPUT_TYPE;
      String typeString = outputTypeOpt.getStringValue(options);
      // An unset value or "products" (any case) keeps 0, "reaction" gives 1 and "fusedreaction"
      // gives 4; anything else throws.
      if (typeString != null && typeString.compareToIgnoreCase("products") != 0) {
         if (typeString.compareToIgnoreCase("reaction") == 0) {
            outputType = 1;
         } else {
            if (typeString.compareToIgnoreCase("fusedreaction") != 0) {
               throw new IllegalArgumentException("Invalid value for " + outputTypeOpt.getName() + ": " + typeString);
            }

            outputType = 4;
         }
      }

      if (logger.isLoggable(Level.FINER)) {
         logger.finer("Returning " + outputType);
      }

      return outputType;
   }

   protected int getOutputReactionMappingStyle(CxOptions options) {
      int mappingStyle = 0;
      String mapStyleString = InteropReactOption.OUT_REACTION_MAPSTYLE.getStringValue(options);
      if (mapStyleString == null) {
         return mappingStyle;
      } else {
         // Matching ignores case; unlike the output type, an unknown style is not an error and
         // silently leaves 0.
         if (mapStyleString.equalsIgnoreCase("changing")) {
            mappingStyle = 1;
         } else if (mapStyleString.equalsIgnoreCase("complete")) {
            mappingStyle = 2;
         } else if (mapStyleString.equalsIgnoreCase("matching")) {
            mappingStyle = 3;
         }

         return mappingStyle;
      }
   }

   /**
    * Reads a fixed reaction string in query mode and prints the result to stderr, exiting with
    * status 1 if the import throws.
    */
   public static void main(String[] args) {
      String reactionString = "[#6:3][C:2]([#17,#35:6])=[O:1].[H:7][N:4]([#1,#6:8])[#1,#6:5]>>[#6:3][C:2](=[O:1])[N:4]([#1,#6:8])[#1,#6:5].[#17,#35:6][H:7]";
      Molecule mol = null;

      try {
         InputStream is = new ByteArrayInputStream(reactionString.getBytes("US-ASCII"));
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

   /**
    * A factory may return null, which leaves the corresponding Reactor standardizer unset.
    */
   public interface StandardizerFactory {
      Standardizer createStandardizer(InteropReactOption standardizerOption, CxOptions options) throws Exception;
   }

   public static class DefaultStandardizerFactory implements ReactDataCache.StandardizerFactory {
      public Standardizer createStandardizer(InteropReactOption standardizerOption, CxOptions options) throws StandardizerException {
         String stdrString = standardizerOption.getStringValue(options);
         if (stdrString == null) {
            return null;
         } else {
            String cfgPrefix = "config:";
            // The prefix check ignores case, and the text after the seven-character prefix is
            // passed on, e.g. "Config:abc" yields a Standardizer built from "abc"; a value without
            // the prefix throws.
            if (stdrString.toLowerCase().startsWith("config:")) {
               String cfg = stdrString.substring("config:".length());
               return new Standardizer(cfg);
            } else {
               throw new IllegalArgumentException("Standardizer option with invalid prefix: '" + stdrString + "'. ");
            }
         }
      }
   }
}
