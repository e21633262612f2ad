package beldetia.marvin.io.formats.name.nameimport;

import beldetia.marvin.util.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

/**
 * Table of dictionary definitions.
 */
public class DictionaryTable extends HashMap<String, String> {

    private static final long serialVersionUID = 5594114316379419795L;

    /**
     * New dictionary.
     * @param fileList array with dictionary files
     */
    public DictionaryTable(String[] fileList) {
        try {
            init(fileList);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Add a user dictionary to this table.
     * @param file   the local file of the dictionary to be loaded
     */
    public void addUserDictionaryFile(File file) {
        if(!file.exists()) {
            return;
        }

        try {
            processStream(new FileInputStream(file), true, true);
        } catch(IOException e) {
            System.err.println("Error reading dictionary file " + file + ": " + e);
        }
    }

    /**
     * Initialize from static list.
     * @param dictionaryList file list of dictionaries
     * @throws java.io.FileNotFoundException if problems were encountered while opening
     *  one of the dictionary files
     * @throws IOException if problems were encountered while reading
     *  one of the dictionary files
     */
    private void init(String[] dictionaryList) throws FileNotFoundException,
        IOException {
        for(int i = 0; i < dictionaryList.length; i++) {

            processDictionary(dictionaryList[i]);
        }
    }

    /**
     * Place a name-mapping into the dictionary.
     * Group-specifications can follow the key after "@"-signs. These are appended
     * to the first part of the key, making separate keys of the name. For example,
     * the key <i>pentane@ane</i> makes the entries <i>pentane</i> and <i>pentaneane</i>.
     *
     * @param name the name
     * @param structure the corresponding structure string
     * @return previous value associated with the first part of the key, or null if there was none.
     */
    @Override
    public String put(String name, String structure) {
        // is group specification in name?
        String old;
        // Only an '@' after position 0 splits the key; a leading '@' keeps the whole name for the
        // returned old value.
        if (name.indexOf('@') > 0){
            old = get(name.substring(0,name.indexOf('@')));
        } else {
            old = get(name);
        }
        putIntoDictionary(name, structure);
        return old;
    }

    /**
     * Place a name-mapping into the dictionary. Group-specifications after "@"-signs are appended
     * to the first part of the key, making separate keys of the name. For example, the key
     * pentane@ane makes the two keys pentane and pentaneane.
     */
    private void putIntoDictionary(String key, String value) {
        // For example, "pentane@ane" stores "pentane" and "pentaneane" under the same value. A key
        // like "a@@b" also stores "a" itself once more from the empty part.
        String[] p = key.split("@");
        super.put(p[0], value);
        if (p.length>1){
        	for (int i = 1; i < p.length; i++) {
				super.put(p[0] + p[i], value);
			}
        }

    }


    /**
     * Process dictionary.
     * @param resource name of dictionary
     * @throws IOException if problems were encountered while reading
     *  one of the dictionary files
     */
    private void processDictionary(String resource) throws IOException {

        InputStream stream = getClass().getResourceAsStream(resource + ".smi");
        if (stream == null)
            stream =
                getClass().getResourceAsStream(resource + ".txt");
        if (stream == null)
            stream =
                Environment.getResourceAsStream(getClass(), resource + ".cxsmi");
        if (stream != null) {
            processStream(stream, false, true);
            return;
        }
        stream = getClass().getResourceAsStream(resource + ".zip");
        if(stream != null) {
            ZipInputStream zStream = new ZipInputStream(stream);

            try {
                while(zStream.getNextEntry() != null) {
                    // Every zip entry is read into the same table; the stream stays open between
                    // entries.
                    processStream(zStream, false, false);
                }

            } finally {
                zStream.close();
            }
            return;
        }

        throw new IOException("Dictionary file not found: " + resource);
    }

    /**
     * Process dictionary stream.
     * @param stream dictionary stream
     * @param user true if it is a user dictionary
     * @param closeInput true if stream should be closed after processing
     * @throws IOException if problems were encountered while reading
     *  one of the dictionary files
     */
    private void processStream(InputStream stream, boolean user,
                               boolean closeInput) throws IOException {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(stream));
            String line;

            while((line = in.readLine()) != null) {
                processLine(line, user);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
        	if(closeInput) {
        		stream.close();
        	}
        }
    }

    /**
     * Process one line of a dictionary file.
     * @param line the String to parse
     * @param user true if it is a user dictionary
     */
    private void processLine(String line, boolean user) {
        if(line.equals("") || line.startsWith("##")) {
            return; // comment lines starts with ##
        }
        
        String[] p = line.split("\t");
        if(p.length < 2 || p[0].equals("")) {
            return;
        }

        // In built-in dictionaries a fourth column of "false" disables the entry.
        if(!user && p.length > 3 && p[3].equalsIgnoreCase("false")) {
            return;
        }

        String key = p[1];

        if(user) {
            key = Standardize.get(key);
            // User keys lose a trailing "ane", the same way the built-in keys are stored, for
            // example "pentane" becomes "pent".
            if(key.endsWith("ane")) {
                key = key.substring(0, key.length() - 3);
            }
        }
        
        String indexString = "";
        if(p.length > 2 && p[2].startsWith("{")) {
            indexString = p[2];
        }

        // For example, "C." with index "{1}" is stored as "C{1}.".
        if(p[0].endsWith(".")) { // trailing dot is moved after the index string
            p[0] = p[0].substring(0, p[0].length() - 1);
            indexString += '.';
        }
        
        putIntoDictionary(key, p[0] + indexString);
    }

}
