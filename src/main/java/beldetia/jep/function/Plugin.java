package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.marvin.calculations.ConformerPlugin;
import beldetia.marvin.calculations.MajorMicrospeciesAccessorPlugin;
import beldetia.marvin.calculations.MajorMicrospeciesPlugin;
import beldetia.marvin.calculations.MarkushEnumerationPlugin;
import beldetia.marvin.calculations.StereoisomerPlugin;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.CxOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Stack;

/**
 * Uses the CalculatorPlugin class to run plugin calculations as jep functions.
 * All these functions are instances of the Plugin class with different data. The
 * plugin name, the full java class and jar file names (for loading the class from)
 * are given in the fields of this class. Additionally key-value param pairs can be
 * set in the constructor.<br>
 * The Plugin class can take several parameters in any order:<br>
 * 1 molecule       (optional)<br>
 * 1 atom           (optional)<br>
 * 0-* atom indices (optional)<br>
 * string options (optional):<br>
 *   a number string is taken as pH<br>
 *   a string containing "-" or "," is passed to the plugin as result argument<br>
 *   a string containing ":" is a CxOptions parsable setup parameter string like &quot;ph:4.0&quot;<br>
 *   any other string is the result type
 */
public class Plugin extends ChemFunction {

    
    /**
     * Used for the error report printed when a plugin fails.
     */
    private static final String lineSep = System.getProperty("line.separator");

    private String id = null;
    private String className = null;
    private String jarPath = null;
    private Properties params = null;

    /**
     * Created lazily on first evaluation and reused; transient, so it is rebuilt after
     * deserialization.
     */
    private transient CalculatorPlugin plugin = null;
    /**
     * The option string last applied to the plugin; parameters are recombined only when it
     * changes.
     */
    private String localParams = null;
    private Properties combinedParams = null;
    
    private String licenseEnvironment = "";

    
    /**
     * @param id ID
     * @param className fully qualified name of the CalculatorPlugin class
     * @param jarPath JAR path
     * @param params parameters for the plugin
     */
    public Plugin(String id, String className, String jarPath,
                  Properties params) {
        super(-1);
        this.id = id;
        this.className = className;
        this.jarPath = jarPath;
        this.params = params;        
    }

    
    public void setLicenseEnvironment(String environment) {
        licenseEnvironment = environment;
    }
    
    
    /**
     * Evaluates the function.
     */
    public void run(Stack inStack) throws ParseException {
        Molecule mol = null;
        double ph = Double.NaN;
        String curparams = "";
        String strvalue = null, type = null, tmpStr = null;
        int value = -1, numOfInts = 0, cntInts = 0;
        int[] ivalue = null;
        MolAtom atom = null;

        ArrayList stackList = new ArrayList(curNumberOfParameters);

        // The first pass only counts numeric arguments, so that several numbers become an index
        // array and a single number becomes one atom index.
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object obj = inStack.pop();
            stackList.add(obj);
            if (obj instanceof Number) {
                numOfInts++;
            }
        }

        if (numOfInts > 1) {
            ivalue = new int[numOfInts];
        }

        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object obj = stackList.get(i);
            // A null argument makes the whole result NaN, without running the plugin.
            if (obj == null) {
                inStack.push(NAN);
                return;
            }
            if (obj instanceof String) {
                try {
                    // A string that parses as a number is taken as pH, and is also kept as the
                    // plugin's result argument.
                    ph = Double.parseDouble((String) obj);
                    strvalue = (String) obj;
                } catch (NumberFormatException ne) {
                    tmpStr = (String) obj;
                    // Strings holding '-' or ',' are result arguments, strings holding ':' are
                    // option strings, and any other string is the result type; these rules are
                    // checked in that order.
                    if (tmpStr.indexOf("-") != -1 || tmpStr.indexOf(",") != -1) {
                        strvalue = (String) obj;
                    } else if (tmpStr.indexOf(":") != -1) {
                        curparams = (String) obj;
                    } else {
                        type = (String) obj;
                    }
                }
            } else if (obj instanceof Number) {
                if (numOfInts == 1) {
                    value = getInt(obj);
                } else {
                    ivalue[cntInts++] = getInt(obj);
                }
            } else if (obj instanceof int[]) {
                ivalue = (int[]) obj;
            } else if (obj instanceof Molecule) {
                mol = (Molecule) obj;
            } else if (obj instanceof MolAtom) {
                atom = (MolAtom) obj;
            } else {
                throw new ParseException("Illegal argument: " + obj);
            }
        }

        try {
            if (plugin == null) {
                plugin = CalculatorPlugin.create(className, jarPath);
            }
            plugin.setLicenseEnvironment(licenseEnvironment);
            // Compared by content with the option string used last time, so repeated calls with
            // the same options do not reset the plugin.
            if (!curparams.equals(localParams)) {
                combinedParams = getCombinedParams(params, curparams);
                plugin.setParameters(combinedParams);
                localParams = curparams;
            }
        } catch (PluginException ex) {
            throw new ParseException(ex);
        }

        if (plugin instanceof ConformerPlugin) {
            // "strvalue" without its last char is the max conformer count
            if (strvalue == null) {
                ((ConformerPlugin) plugin).setMaxNumberOfConformers(100);
            } else {
                try {
                    ((ConformerPlugin) plugin).setMaxNumberOfConformers(
                            Integer.parseInt(strvalue.substring(0, strvalue.length() - 1)));
                } catch (NumberFormatException ne) {
                    throw new ParseException("Max number of conformers is not set properly: " + strvalue);
                }
            }
            // The conformer and stereoisomer arguments are consumed here and not passed on as
            // result arguments.
            strvalue = null;
        }
        if (plugin instanceof StereoisomerPlugin) {
            if (strvalue != null) {
                try {
                    ((StereoisomerPlugin) plugin).setMaxNumberOfStereoisomers(
                            Integer.parseInt(strvalue.substring(0, strvalue.length() - 1)));
                } catch (NumberFormatException ne) {
                    throw new ParseException("Max number of stereoisomers is not set properly: " + strvalue);
                }
            }
            strvalue = null;
        }

        Object res = null;
        Data data = null;
        String pid = null;
        Molecule[] frags = null;
        MolAtom[] fatoms = null;
        Molecule fmol = null;

        // the cache key uses the value before the pH handling below may clear it
        String pidStrvalue = strvalue;

        /* some cmds take ph as parameter if its not set in the original parameters
         * and ph is a given independent variable */
        if(combinedParams == null || combinedParams.getProperty("ph") == null) {
            if(plugin instanceof MajorMicrospeciesAccessorPlugin) {
                ((MajorMicrospeciesAccessorPlugin) plugin).setpH(ph);
                strvalue = null;
            } else if(plugin instanceof MajorMicrospeciesPlugin) {
                ((MajorMicrospeciesPlugin) plugin).setpH(ph);
                strvalue = null;
            } else if(plugin instanceof TautomerizationPlugin) {
                ((TautomerizationPlugin) plugin).setpH(ph);
                strvalue = null;
            }
        }
        
        if (atom == null) {
            // Without explicit atoms the current atom from the context is used, if there is one.
            if (ivalue == null && value == -1) {
                Object atomObj = callback("atom", null);
                if (atomObj != null) {
                    value = getInt(atomObj);
                }
            }
            if (mol == null) {
                mol = (Molecule) callback("mol", null);
            }
            if (mol == null) {
                inStack.push(UNDECIDED);
                return;
            }
        } else {
            if (mol == null) {
                // An atom argument brings its own molecule unless a molecule was also given; the
                // atom's index then replaces any numeric index.
                mol = (Molecule) atom.getParent();
            }
            value = mol.indexOf(atom);
        }

        // Bit 1 of the result domain marks per-atom results, which allows evaluating every atom
        // into a double array.
        boolean bIntResult = ((type == null && (plugin.getResultDomain() & CalculatorPlugin.ATOM) != 0) ||
                (type != null && (plugin.getResultDomain(type) & CalculatorPlugin.ATOM) != 0));
        int start = value;
        int stop = value + 1;
        double[] resarr = null;

        // With neither a result argument nor a single atom, an index list or an atom-wise result
        // makes the loop cover several atoms; otherwise start=-1 and stop=0 give one pass with
        // v=-1.
        if (strvalue == null && value == -1) {
            if (ivalue != null) {
                if (ivalue.length <= 0) {
                    inStack.push(new double[0]);
                    return;
                }
                start = 0;
                stop = ivalue.length;
                resarr = new double[stop];
            } else if (bIntResult) {
                start = 0;
                stop = mol.getAtomCount();
                resarr = new double[stop];
            }
        }

        /*
         * If the molecule contains multiple fragments, we split the molecule
         * into separate fragments and loop through them one by one, because
         * many calculator plugins can only handle individual molecules, i.e.
         * single structures. So the molecule containing multiple fragments can
         * be thought of as an enumeration.
         * 
         * This has to be done only for functions that return properties/values
         * that are atom specific. Other functions such as micro-species
         * enumeration should be run on the molecule containing multiple
         * frament.
         */
        boolean frag = bIntResult &&
                !plugin.handlesMultiFragmentMolecules() &&
                mol.getFragCount() > 1;

        if (frag) {
            // get atoms in original molecule 
            fatoms = new MolAtom[stop];
            // The clone is split so the caller's molecule is untouched; atoms are picked before
            // splitting so they can be located in their fragments by identity.
            Molecule clone = (Molecule) mol.clone();
            for (int i = 0; i < stop; i++) {
                fatoms[i] = clone.getAtom(ivalue != null ? ivalue[i] : i);
            }
            frags = clone.convertToFrags();
        }

        for (int i = start; i < stop; i++) {
            int v = ivalue != null ? ivalue[i] : i;
            data = null;
            
            // checking if the calculation has already done
            if (isCached()) {
                // The cache entry lives on the molecule as a property and is valid only while its
                // grinv change counter matches.
                pid = getPID(v, pidStrvalue, type, curparams);
                data = (Data) mol.getPropertyObject(pid);
                long grinv = mol.getGrinvCC();
                if (data != null && data.getGrinvCC() == grinv) {
                    // A single-result call returns the cached value at once; in the multi-atom
                    // case only that atom is skipped.
                    if (resarr == null) {
                        res = data.getResult();
                        inStack.push(res);
                        return;
                    }
                    resarr[i] = getDoubleResult(data.getResult());
                    continue;
                }
                data = new Data(grinv);
            }

            // choosing between original molecule or its fragment
            Molecule thismol = mol;
            // The atom index is remapped to the position in the fragment holding that atom, and
            // the plugin runs on that fragment alone.
            if (frags != null && i != -1) {
                MolAtom rbatom = fatoms[i];
                for (int fi = 0; fi < frags.length; fi++) {
                    int indx = frags[fi].indexOf(rbatom);
                    if (indx != -1) {
                        v = indx;
                        fmol = frags[fi];
                        thismol = fmol;
                        break;
                    }
                }
            }

            // calculating
            try {
                if (type != null && plugin instanceof logPPlugin) {
                    ((logPPlugin) plugin).setUserTypes(type);
                }
                if (plugin instanceof MarkushEnumerationPlugin) {
                    if (combinedParams == null || combinedParams.getProperty("max") == null) {
                        // the index argument is the max structure count to be enumerated
                        ((MarkushEnumerationPlugin) plugin).setMaxStructureCount(v);
                    }
                    // For Markush enumeration the index is the structure limit, not an atom, and
                    // is used only when the options set no "max".
                    v = -1;
                }
                plugin.checkMolecule(thismol);
                plugin.setMolecule(thismol);
                
                plugin.run();
                
                if (type == null) {
                    // With no type given, the plugin's first result type is used and kept for the
                    // remaining atoms.
                    type = (String) plugin.getResultTypes()[0];
                }
                
                if (strvalue == null) {
                    if (v == -1) {
                        // An index of -1 stands for a molecule-level result and is read at index
                        // 0.
                        v = 0;
                    }
                    res = plugin.getResult(type, v);
                    if (resarr != null) {
                        resarr[i] = getDoubleResult(res);
                    }
                } else {
                    res = plugin.getResult(type, strvalue);
                }
                // storing result in the cache
                if (data != null) {
                    data.setResult(res);
                    mol.setPropertyObject(pid, data);
                }

            } catch (PluginException e) {
                // Only errors above level 1 are printed; all of them are rethrown.
                if(e.getErrorLevel() > 1) {
                    System.err.println("Error during expression evaluation:"+lineSep+e.getException());
                }
                throw new ParseException(e);
            }
        }
        // The array is returned when several atoms were evaluated, otherwise the last single
        // result.
        inStack.push(resarr != null ? resarr : res);
    }

    
    /**
     * 
     * @param first contains default values of keys unless they are overridden
     *        in second param.
     * @param second option string parsable by CxOptions
     * @return the combined parameters
     */
    private static Properties getCombinedParams(Properties first, String second) {
        // An empty option string returns the shared defaults object itself; otherwise a copy is
        // made, with option string keys overriding the defaults.
        if(second.length() == 0) {
            return first;
        }
        Properties ret = (Properties) first.clone();
        CxOptions options = new CxOptions(second);
        Iterator it = options.optionNames();
        while(it.hasNext()) {
            String key = (String) it.next();
            String value = options.getStringValue(key);
            ret.setProperty(key, value);
        }
        return ret;
    }


    private static double getDoubleResult(Object obj) throws ParseException {
        if (obj instanceof Double) {
            return ((Double) obj).doubleValue();
        } else if (obj instanceof Integer) {
            return ((Integer) (obj)).doubleValue();
        } else {
            // Any per-atom result other than Double or Integer aborts the atom-wise evaluation.
            throw new ParseException("Invalid plugin result type: " + obj.getClass());
        }
    }


    
    /**
     * The key includes the atom index, result argument, type and option string, so different calls
     * are cached separately.
     */
    private String getPID(int i, String strvalue, String type, String params) {
        return id + "(" + i + "," + strvalue + "," + type + "," + params + ")";
    }
    

    /**
     * Contains the result of the plugin calculation.
     */
    static class Data extends MoleculeData {
        private Object result = null;


        public Data(long grinv) {
            super(grinv);
        }


        public void setResult(Object inResult) {
            result = inResult;
        }


        public Object getResult() {
            return result;
        }
    }
}
