/*
 * Looks up structures by name in a tab-separated dictionary, read either from a bundled classpath
 * resource or from a user file whose path is resolved once, when the class loads. One shared
 * instance exists per kind, and a request for a different user path swaps in a new instance. If
 * the old instance was registered in NameConverters, the new one takes its place there. The name
 * map and the first-word map are each filled on first use. convert tries the full-name map first,
 * and in prefix mode it then checks the first-word map.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.NameConverter;
import beldetia.naming.NamePrefixException;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Name to structure lookup in either the traditional name dictionary
 * bundled as a resource or the user dictionary file. In prefix mode it
 * also tells whether a name is the first word of a dictionary name.
 */

public class Dictionary implements NameConverter {
    static final String TRADITIONAL_PATH =
        "/beldetia/marvin/io/formats/name/" +
        "nameimport/traditional-dict.smi";

    /**
     * Stays null when the dot file lookup throws SecurityException or returns null; a USER
     * dictionary then gets no reader and keeps an empty map.
     */
    static String USER_PATH;

    private HashMap<String, String> dict = null;
    private HashMap<String, String> prefixDict = null;
    private boolean prefixMode = false;
    private static Dictionary userDict = null;
    private static Dictionary traditionalDict = null;
    private Type type;
    private final String path;
    /**
     * Column holding the names, where column 0 is the structure; a "#SMILES" header line resets it
     * for the lines that follow, and the value carries over to later loads of this instance.
     */
    private int namePropertyIndex = 1;
    
    static {
        File f = null;
        try {
            f = DotfileUtil.getDotFile("/custom_names.smi");
        } catch (SecurityException e) {
            System.err.println("Cannot access user dir");
        }
        if(f != null) {
            USER_PATH = f.getAbsolutePath();
        } else {
            USER_PATH = null;
        }
    }    

    /**
     * TRADITIONAL reads the resource as UTF-8, while USER reads the file with the platform default
     * charset.
     */
    enum Type {TRADITIONAL, USER}
    
    private Dictionary(String path, Type type) {
        this.path = path;
        this.type = type;
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static Dictionary getTraditionalDict() {
        if(traditionalDict == null) {
            traditionalDict = new Dictionary(TRADITIONAL_PATH, Type.TRADITIONAL);
        }
        return traditionalDict;
    }
    
    public static Dictionary getUserDict() {
        return getUserDict(USER_PATH);
    }
    
    static Dictionary getUserDict(String path) {
        if(userDict == null || path != userDict.path) {
            Dictionary old = userDict;
            userDict = new Dictionary(path, Type.USER);
            // The registered converter is swapped too, so a new path takes effect in imports.
            if(old != null && beldetia.naming.NameConverters.remove(old)) {
                beldetia.naming.NameConverters.add(userDict, -100);
            }
        }
        return userDict;
    }
    
    /**
     * Only the full-name map is dropped, so the next find rereads the source; the first-word map
     * is kept.
     */
    public void reloadDict() {
		dict = null;
	}

	/**
	 * Always returns true.
	 */
	public boolean setPrefixMode(boolean p) {
        prefixMode = p;
        return true;
    }

    /**
     * In prefix mode, a miss on "acetic foo" throws NamePrefixException if some dictionary name
     * starts with the word "acetic" followed by a space; a name without a space is checked whole
     * against that map.
     */
    public Molecule convert(String n) throws NamePrefixException {
        Molecule ret = find(n);
        if(ret != null) {
            return ret;
        }
        if(prefixMode && isPrefix(n)) {
            throw new NamePrefixException();
        }
        return null;
    }

    /**
     * A leading '<' marks one-line MRV, as written by DictionaryConverter.getSmiles, and a newline
     * is put back before each closing tag; an empty string throws on charAt(0).
     */
    public static Molecule parseSmilesOrMrv(String string) throws MolFormatException {
        if (string.charAt(0) == '<') {
            return MolImporter.importMol(string.replace("</", "\n</"));
        } else {
            return MolImporter.importMol(string, "cxsmiles");
        }
    }

    /**
     * A stored structure that fails to parse is rethrown as an unchecked RuntimeException.
     */
    public Molecule find(String n) {
        if (dict == null) {
            loadDictionary(false);
        }
        String smilesString = dict.get(n);
        if (smilesString == null) {
            return null;
        }
        try {
            return parseSmilesOrMrv(smilesString);
        } catch (MolFormatException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean isPrefix(String n) {
        String prefix = getPrefix(n);
        if(prefix == null) {
            prefix = n;
        }
        if(prefixDict == null) {
            loadDictionary(true);
        }
        return prefixDict.get(prefix) != null;
    }

    /**
     * A fresh map is installed before reading, so a missing source leaves it empty for good and
     * later calls do not retry. An IOException partway through keeps the entries read so far.
     */
    private synchronized void loadDictionary(boolean prefix) {
        if(prefix) {
            prefixDict = new HashMap<String, String>();
        } else {
            dict = new HashMap<String, String>();
        }
        
        try {
            BufferedReader r = createReader();
            if(r == null) {
                return;
            }
            try {
                String ln;
                while((ln = r.readLine()) != null) {
                    loadDictionaryEntry(ln, prefix);
                }
            } finally {
                r.close();
            }
        } catch (IOException e) {
            System.err.println("Error while loading import dictionary:");
            e.printStackTrace(System.err);
        }
    }

    private BufferedReader createReader() {
        InputStream in;
        
        BufferedReader r = null;
        switch(type) {
        
        case TRADITIONAL:
            in = Dictionary.class.getResourceAsStream(TRADITIONAL_PATH);
            if(in == null) {
                System.err.println(
                    "Warning: import dictionary file not found");
                break;
            }
            try {
                r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                return null;
            }
            break;
        
        case USER:
            FileInputStream fin = null;
            if(path == null) {
                return null;
            }
            try {
                fin = new FileInputStream(path);
            } catch (FileNotFoundException e1) {
                return null;
            } catch (SecurityException e) {
            	return null;
            }
            if(fin != null) {
                r = new BufferedReader(new InputStreamReader(fin));
            }
            break;
        }
        return r;
    }
    
    /**
     * "acetic acid" gives "acetic", "ethanol" gives null, and a leading space gives "".
     */
    static String getPrefix(String s) {
        int sp = s.indexOf(' ');
        if(sp == -1) {
            return null;
        }
        s = s.substring(0, sp);
        return s;
    }

    /**
     * A line such as "CCO\tethanol;ethyl alcohol" maps both names to CCO. In prefix mode only
     * "ethyl" maps to CCO, because "ethanol" has no space and is skipped.
     */
    private void loadDictionaryEntry(String key, boolean prefix) throws IOException {
        HashMap<String, String> d = prefix ? prefixDict : dict;
        if (key.startsWith("#SMILES")){
        	namePropertyIndex = getNamePropertyIndex(key);
        }
        String[] p = key.split("\t");
        // Lines too short to reach the name column are ignored.
        if (p.length <= namePropertyIndex){
        	return;
        }
        String value = p[0];
        p = p[namePropertyIndex].split(";");
        for(int i = p.length ; --i >= 0;) {
            key = p[i];
            if(type == Type.USER) {
                // Only user names pass through Standardize.get; traditional names are stored as
                // written.
                key = Standardize.get(key);
            }            
            if(prefix) {
                key = getPrefix(key);
                if(key == null) {
                    continue;
                }
            }
            
            // on a key clash the longer structure string is kept
            String old = d.put(key, value);
            // For example, if "CCO" is already stored and "OCC" arrives, the later string wins
            // because the lengths are equal; "C(C)O" would replace either.
            if(old != null && old.length() > value.length()) {
                d.put(key, old);
            }
        }
    }

    /**
     * "#SMILES\tID\tNAME" gives 2; a header without a NAME column gives 1.
     */
    private static int getNamePropertyIndex(String s){
        if(!s.startsWith("#SMILES")){
        	return 1;
        }
        String[] p = s.split("\t");
        for (int i = 0; i < p.length; i++) {
        	if (p[i].equals("NAME"))
        		return i;
        }
        return 1;
    }
}
