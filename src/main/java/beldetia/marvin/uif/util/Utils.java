/*
 * Holds static helpers for desktop UI code. It creates and copies collections, cloning map values
 * that implement PublicCloneable. It also generates unused IDs, resolves class names including
 * nested ones, and opens and quietly closes streams. Its resource lookups fall back to a default
 * instead of throwing. For MappedResourceBundle they also prefer a ".mac" variant of the key on
 * macOS. Look-and-feel checks compare the ID of the current UIManager look and feel.
 */
package beldetia.marvin.uif.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.UIManager;

/**
 * General utility methods.
 */
public final class Utils {

    private static final String OS_NAME = System.getProperty("os.name");
    /**
     * Computed once when the class loads, ignoring case; getStringImpl uses it to decide whether
     * to try ".mac" keys.
     */
    public static final boolean IS_MAC = OS_NAME.toLowerCase().startsWith("mac os");

    private Utils() {
    }

    public static <K, V> LinkedHashMap<K, V> newLinkedHashMap() {
        return new LinkedHashMap<K, V>();
    }
    
    public static <E> List<E> newList() {
        return new ArrayList<E>();
    }
    
    public static <E> List<E> newList(int size) {
        return new ArrayList<E>(size);
    }
    
    public static <K,V> Map<K,V> newMap(int size) {
        return new HashMap<K,V>(size);
    }
    
    public static <K,V> Map<K,V> newMap() {
        return new HashMap<K,V>();
    }
    
    public static <K, V> LinkedHashMap<K, V> clone(LinkedHashMap<K, V> orig) {
        return cloneMap(orig, new LinkedHashMap<K, V>());
    }
    
    public static <K, V> HashMap<K, V> clone(HashMap<K, V> orig) {
        return cloneMap(orig, new HashMap<K, V>());
    }
    
    /**
     * Keys and non-cloneable values are shared with the original map, and only PublicCloneable
     * values are copied; the target is returned so each public clone keeps its concrete map type.
     */
    private static <K, V, T extends Map<K, V>> T cloneMap(Map<K, V> orig, T newrifics) {
        for (K key : orig.keySet()) {
            V value = orig.get(key);
            if (value instanceof PublicCloneable) {
                value = ((PublicCloneable)value).clone();
            }
            newrifics.put(key, value);
        }
        return newrifics;
    }

    public static String createUniqueID(String concept, Collection<String> idList) {
        // Tries concept followed by 0, 1, 2 and so on; for example, "item" with "item0" and
        // "item1" taken returns "item2", and the loop only ends once a free name is found.
        for (int i = 0; true; i++) {
            String key = concept + i;
            if (!idList.contains(key)) {
                return key;
            }
        }
    }

    public static boolean equals(Object lhs, Object rhs) {
        // Two nulls are equal through ==, and a null lhs with a non-null rhs gives false.
        return lhs == rhs || (lhs != null && lhs.equals(rhs));
    }

    public static int hash(Object... vals) {
        // Order matters and null entries are allowed, so hash(a, b) and hash(b, a) usually differ.
        return Arrays.hashCode(vals);
    }

    public static Class<?> forName(String clazz) throws ClassNotFoundException {
        try {
            return Class.forName(clazz);
        } catch (ClassNotFoundException e) {
            // retry with the last name part taken as a nested class
            int idx = clazz.lastIndexOf(".");
            // Only the last dot is replaced, so "a.b.Outer.Inner" is retried as "a.b.Outer$Inner";
            // deeper nesting is not resolved, and if the retry fails the first exception is
            // thrown.
            if (idx > 0){
                try {
                    clazz = clazz.substring(0, idx).concat("$").concat(clazz.substring(idx + 1));
                    return Class.forName(clazz);
                }catch (ClassNotFoundException ex) {
                }
            }
            throw e;
        }
    }

    public static String getString(ResourceBundle bundle, String uiClassName, 
            String componentName, String whichState, String defaultValue) {
        // For example "ButtonUI", "ok" and "pressed" give the key "ButtonUI.ok[pressed]", and an
        // empty or null state leaves off the brackets.
        String key = uiClassName + "." + componentName;
        if(whichState != null && whichState.length() != 0) {
            key = key+"["+whichState+"]";                
        }
        return getString(bundle, key, defaultValue);
    }

    // on Mac, a key with the ".mac" suffix takes precedence over the plain key
    private static String getStringImpl(MappedResourceBundle bundle, String key, String defaultValue) {
        String result;
        if (IS_MAC) {
            String macKey = key + ".mac";
            if (bundle.contains(macKey)) {
                return bundle.getString(macKey);
            }
        }
        // The cached key set answers presence directly, so a missing key yields defaultValue
        // without an exception being thrown.
        if (!bundle.contains(key)) {
            return defaultValue;
        } else {
            result = bundle.getString(key);
        }

        return result;
    }

    private static String getStringImpl(ResourceBundle bundle, String key, String defaultValue) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return defaultValue;
        }
    }
    
    public static String getString(ResourceBundle bundle, String key, String defaultValue) {
        String result;
        // The runtime type chooses the overload, so the ".mac" override and the key-set check
        // apply only to MappedResourceBundle.
        if (bundle instanceof MappedResourceBundle) {
            result = getStringImpl((MappedResourceBundle)bundle, key, defaultValue);
        } else {
            result = getStringImpl(bundle, key, defaultValue);
        }
        return result;
    }
    
    public static String getString(ResourceBundle bundle, String key, String defaultValue, Object[] args) {
        String string = getString(bundle, key, defaultValue);
        // A default value is formatted too; for example "Open {0}" with args {"a.txt"} becomes
        // "Open a.txt".
        if(args != null && string != null) {
            string = MessageFormat.format(string, args);
        }
        return string;
    }

    public static boolean isLafAqua() {
        return UIManager.getLookAndFeel().getID().equals("Aqua");
    }

    public static boolean isLafWindows() {
        return UIManager.getLookAndFeel().getID().equals("Windows");
    }

    public static boolean isLafPlastic() {
        // A prefix match, so any look-and-feel ID that begins with "JGoodies Plastic" counts.
        return UIManager.getLookAndFeel().getID().startsWith("JGoodies Plastic");
    }

    public static boolean isLafMetal() {
        return UIManager.getLookAndFeel().getID().equals("Metal");
    }

    public static boolean isLafMotif() {
        return UIManager.getLookAndFeel().getID().equals("Motif");
    }
    
    /**
     * Tries the text as a URL, then as a file path, then as a class path resource, and returns
     * null if the resource lookup also finds nothing.
     */
    public static InputStream getInputStream(String uriOrFile) {
        try {
            return (new URL(uriOrFile)).openStream();
        } catch(Exception e) {
            try {
                return new FileInputStream(uriOrFile);
            } catch(FileNotFoundException e2) {
                // continue
            } catch(SecurityException e2) {
                // continue
            }
            return Utils.class.getClassLoader().getResourceAsStream(uriOrFile);
        }
    }
    
    /**
     * Accepts null, and swallows any IOException so that callers can use it in cleanup code
     * without another try block.
     */
    public static void close(OutputStream out) {
        if(out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
        }
    }
    
    /**
     * Same behaviour as the output variant: it does nothing on null and ignores a failing close.
     */
    public static void close(InputStream in) {
        if(in == null) {
            return;
        }
        try {
            in.close();
        } catch(IOException ioe) {
        }
    }
    
}
