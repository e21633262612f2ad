/*
 * Parses one option string such as "sep=! a:1!b:2" into a map from names to values, with names
 * folded to lower case. The constructor picks the delimiter (the one passed in, or one set by a
 * leading "sep=X " prefix), splits the rest on it, and sends each nonempty piece to processOption.
 * That method splits the piece at the divider and, when a list of allowed names is given, accepts
 * only those names. Names registered as repeatable collect every value in a list, and other names
 * keep the last value seen, so repeatable names must be registered before parsing, as the full
 * constructor does first.
 */
package beldetia.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * CxOptions is a utility class for reading integrated command-line options
 * (e.g., "sep=; any.option:y;other.option:5").
 */
public class CxOptions {
    /**
     * Stays null when the option string is null or blank, because the constructor returns before
     * setting it; toString then leaves out the sep= prefix.
     */
    private String delimiter;
    private char divider;

    /**
     * Keys are lower-case names; values are Strings, or Lists of Strings for repeatable names.
     */
    private Map optMap = 
        new HashMap();

    private ArrayList repeatableOptions = new ArrayList();

    /**
     * Uses a space delimiter and ':' divider with no list of allowed names, so any "name:value"
     * piece is accepted.
     */
    public CxOptions(String optStr) {
        this(null, optStr, " ", ':');
    }

    public CxOptions(String[] optionArr, String optStr) {
        this(optionArr, optStr, " ", ':');
    }

    public CxOptions(String[] optionArr, String optStr, String sep, char divide) {
        this(optionArr, null, optStr, sep, divide);
    }

    public CxOptions(String[] optionArr, String[] repeatable, 
            String optStr, String sep, char divide) {
        // Registered before parsing so setOption already treats these names as repeatable.
        if (repeatable != null) {
            for (int i = 0; i < repeatable.length; i++) {
                addRepeatableOption(repeatable[i]);
            }
        }
        
        divider = divide;

        String[] allowedOpts = null;
    
        if (optionArr != null) {
            // Lower-cased so they match the lower-cased piece in processOptionCheckAllowed.
            allowedOpts = new String[optionArr.length];
            for (int i = 0; i < allowedOpts.length; i++) {
                allowedOpts[i] = optionArr[i].toLowerCase();
            }
        }

        if(optStr == null) {
            optStr = "";
        }

        optStr = optStr.trim();
        if(optStr.length() == 0) return;

        delimiter = sep;
        String sepPreifx = "sep=";
        // optStr is prefixed by a space separated separator string definition
        if (optStr.startsWith(sepPreifx)) {
            // The separator runs from after "sep=" to the first space and so cannot contain a
            // space. "sep=; a:1;b:2" sets ";" and leaves "a:1;b:2"; "sep= a:1" gives an empty
            // separator, which falls back to a space.
            int firstSpPos = optStr.indexOf(" ");
            if (firstSpPos == -1) {
                throw new IllegalArgumentException("The separator string "
                        + "option must be ended with a space (which is not " 
                        + "part of the separator string).");
            }
            delimiter = optStr.substring(sepPreifx.length(), firstSpPos);
            if (delimiter.length() == 0) {
                delimiter = " ";
            }
            optStr = optStr.substring(firstSpPos + 1);
        }

        // startPos starts at minus the delimiter length so the first piece starts at index 0. For
        // "a:1;b:2" with ";", the loop takes "a:1", and the tail after the loop takes "b:2". Empty
        // pieces, as between ";;", are skipped.
        int startPos = 0 - delimiter.length();
        int nextSep = optStr.indexOf(delimiter);
        for( ; nextSep != -1; nextSep = optStr.indexOf(delimiter, startPos + 1)) {
            String s = optStr.substring(startPos + delimiter.length(), nextSep);
            if(s.length() > 0) processOption(allowedOpts, s, divide);
            startPos = nextSep;
        }

        // The text after the last delimiter is the final piece.
        String s = optStr.substring(startPos + delimiter.length());
        if(s.length() > 0) processOption(allowedOpts, s, divide);
    }

    private void processOption(String[] allowedOpts, String s, char divide) {
        if (allowedOpts == null) {
            processOption(s, divide);
        } else {
            processOptionCheckAllowed(allowedOpts, s, divide);
        }
    }

    /**
     * A piece is accepted when its lower-case form starts with an allowed name followed by the
     * divider. The first match in array order wins, and the value keeps its original case; with
     * '=', "TableType=any" stores "tabletype" and "any". A piece that is blank before the divider
     * is ignored; any other unmatched piece throws.
     */
    private void processOptionCheckAllowed(String[] allowedOpts, String s, char divide) {
        for (int i = 0; i < allowedOpts.length; i++) {
            String startPref = allowedOpts[i] + divide;

            if (s.toLowerCase().startsWith(startPref)) {
                String value = s.substring(startPref.length());
                setOption(allowedOpts[i], value);
                return;
            }
        }

        int dPos = s.indexOf(divide);
        if (dPos > -1) {
            s = s.substring(0, dPos);
        }
        if (s.trim().length() == 0) {
            return;
        }

        throw new IllegalArgumentException("Illegal option: " + s);
    }

    /**
     * Splits at the first divider only, so "a:b:c" gives name "a" and value "b:c"; a piece with no
     * divider throws.
     */
    private void processOption(String s, char divide) {
        int vp = s.indexOf(divide);
        
        if(vp == -1) {
            throw new IllegalArgumentException("Option without value: >" + s + "<");
        }

        String paramName = s.substring(0, vp);
        String value = s.substring(vp + 1);
        setOption(paramName.toLowerCase(), value);
    }

    /**
     * Repeatable names append to their list; any other name replaces its earlier value.
     */
    private void setOption(String k, String v) {
        String key = k.toLowerCase();
        if(repeatableOptions.contains(key)) {
            List valueList = (List)optMap.get(key);
            if (valueList == null) {
                valueList = new ArrayList();
                optMap.put(key, valueList);
            }
            valueList.add(v);
        } else {
            optMap.put(key, v);
        }
    }

    /**
     * Returns the boolean value of the specified option.
     * @param name Name of the option
     * @param dv Default value of the option
     * @return boolean value of the option or the default value if the option is not defined
     */
    public boolean getBoolValue(String name, boolean dv) {
        // Only "y" or "n", in either case, are accepted; any other stored value throws. Values of
        // repeatable names are Lists, so the String casts in this and the other getters apply only
        // to non-repeatable names.
        String wholeOptStr = getStringValue(name);
        if (wholeOptStr == null) {
            return dv;
        }
        
        return getBooleanValue(name, wholeOptStr, dv);
    }

    /**
     * Returns the boolean value of the specified option.
     * @param name Name of the option
     * @param wholeOptStr Whole options string
     * @param defaultVal Default value of the option
     * @return boolean value of the option
     */
    public static boolean getBooleanValue(String name, String wholeOptStr, 
        boolean defaultVal) {
        boolean optVal = defaultVal;
        if (wholeOptStr == null) {
            return optVal;
        }
        
        if("y".equalsIgnoreCase(wholeOptStr)) {
            optVal = true;
        } else if("n".equalsIgnoreCase(wholeOptStr)) {
            optVal = false;
        } else {
            // Always throws, so a bad value never reaches the return.
            throwBadOptionValueException(wholeOptStr.toCharArray(), name);
        }
        
        return optVal;
    }
    
    public char[] getValue(String key) {
        String v = (String)this.optMap.get(key.toLowerCase());
        if(v == null) return null;
        return v.toCharArray();
    }

    public String getStringValue(String key) {
        return (String)this.optMap.get(key.toLowerCase());
    }

    public String getStringValue(String key, String def) {
        String ret = (String)this.optMap.get(key.toLowerCase());
        if(ret == null) {
            return def;
        }
        return ret;
    }

    public int getIntValue(String key, int defVal) {
        int val = defVal;
        String valS = getStringValue(key);
        if (valS != null) {
            // A non-numeric value throws NumberFormatException; the default is used only when the
            // option is absent.
            val = Integer.parseInt(valS);
        }
        return val;
    }
    
    public void setOptionValue(String optionName, String value) {
        // Refused for repeatable names so their map entry stays a List.
        if(repeatableOptions.contains(optionName.toLowerCase())) {
            throw new IllegalArgumentException(optionName + " is repeatable");
        }
        optMap.put(optionName.toLowerCase(), value);
    }

    public void removeOption(String optionName) {
        optMap.remove(optionName.toLowerCase());
    }

    public Iterator optionNames() {
        return this.optMap.keySet().iterator();
    }
    
    public void addRepeatableOption(String optionName) {
        repeatableOptions.add(optionName.toLowerCase());
    }

    public ArrayList getValueList(String key) {
        String optKey = key.toLowerCase();
        if (!repeatableOptions.contains(optKey)) {
            throw new IllegalArgumentException(optKey 
                    + " is not a repeatable option");
        }

        // Null when the repeatable name was never given a value.
        return (ArrayList)optMap.get(optKey);
    }


    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        if (delimiter != null) {
            sb.append("sep=").append(delimiter).append(" ");
        }

        Iterator it = optMap.keySet().iterator();
        while(it.hasNext()) {
            String oName = (String)it.next();
            Object oVal = optMap.get(oName);
            if (oVal instanceof List) {
                Iterator vit = ((List)oVal).iterator();
                while(vit.hasNext()) {
                    sb.append(oName).append(divider).append(vit.next())
                        .append(delimiter);
                }
            } else {
                sb.append(oName).append(divider).append(oVal)
                    .append(delimiter);
            }
        }

        return sb.toString();
    }

    /**
     * Always throws IllegalArgumentException; it never returns normally.
     */
    public static void throwBadOptionValueException(char[] values, String param) {
        throw new IllegalArgumentException("Value '" + new String(values) + "' for option '" + param + "'");
    }

    public static void main(String[] args) {
        // The demo passes "," as separator, but the "sep=! " prefix replaces it with "!"; with '='
        // as divider the three autoCalcCt pieces end up in one value list.
        String[] opts = new String[] { 
            "JCHEMPROPERTIESTABLE",
            "TABLESPACE",
            "STORAGE",
            "DEBUGLEVEL",
            "ABSOLUTESTEREO",
            "FP_SIZE",
            "FP_BIT",
            "PAT_LENGTH",
            "STD_CONFIG",
            "REGENERATETABLE",
            "BUILDTYPE",
            "PASSWORD",
            "STRUCTURALFP_CONFIG",
            "HALTONBADFORMAT",
            "TABLETYPE",
            "AUTOCALCCT",
        };

        String[] repeatable = new String[] { 
            "AUTOCALCCT",
        };

        String optionStr = "sep=! autoCalcCt=numeric(30,15);logp()!" + 
            "autoCalcCt=numeric(10,0);rotatableBondCount()!" +
            "autoCalcCt=numeric(30,15);pKa(\"acidic\",\"2\")!" + 
            "JCHEMPROPERTIESTABLE=JCHEMPROPERTIES!" + 
            "tableType=anyStructures";
        
        CxOptions co = new CxOptions(opts, repeatable, optionStr, ",", '=');
        
        ArrayList list = co.getValueList("AUTOCALCCT");
        if (list != null) {
            list.toArray(new String[list.size()]);
        }
    }

    public static void log(char[] chars) {
        // Prints the word "null" for a null array.
        if(chars == null) {
            System.out.println("null");
            return;
        }
        System.out.println(new String(chars));
    }

    public static void log(boolean b) {
        System.out.println(b);
    }
    
}
