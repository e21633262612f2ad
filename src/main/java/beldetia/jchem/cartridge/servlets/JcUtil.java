/*
 * Static helpers for the servlets: they pull parameter text out of request strings, read
 * one-character y/n options, turn the literal "null" into Java null, and convert between Molecule
 * objects and text in a named format. Export either joins all molecules into one text through
 * MolExporter, or formats each molecule on its own and ends it with an {OUTMOL_STOP} marker,
 * optionally preceded by a {molprop} id. exportProducts does the same but puts each text onto a
 * blocking queue instead of returning it. importMolecules goes the other way and reads every
 * record in an ASCII string into an array.
 */
package beldetia.jchem.cartridge.servlets;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

public class JcUtil {

    public static final Logger logger = Logger.getLogger(JcUtil.class.getName());

    /**
     * Private so the class is used only through its static methods.
     */
    private JcUtil() {
    }

    /**
     * Returns the text between the first occurrence of start and the first occurrence of stop,
     * excluding both markers. For data "a=[x]" with start "[" and stop "]", startPos is 2+1=3 and
     * stopPos is 4, giving "x".
     */
    public static String extractParam(String data, String start, String stop) {
        int startPos = data.indexOf(start) + start.length();
        int stopPos = data.indexOf(stop);
        return data.substring(startPos, stopPos);
    }

    /**
     * Finds optionName in options, ignoring case, and returns the single character right after it
     * as a one-element array. Returns null when options is null or the name is absent. Both
     * strings are lowercased first, so options "Fuse:Y" with name "fuse:" gives startIx 0 and
     * optIx 5, and substring(5,6) yields 'y'.
     */
    static char[] getOptionValue(String options, String optionName) {

        if (options == null) {
            return null;
        } else {
            options = options.toLowerCase();
        }
        optionName = optionName.toLowerCase();
        int startIx = options.indexOf(optionName);
        if (startIx < 0) {
            return null;
        } else {
            int optIx = startIx + optionName.length();
            String optString = options.substring(optIx, optIx + 1); // read the character following the name
            char[] carr = new char[1];
            carr[0] = optString.toCharArray()[0];
            return carr;
        }
    }

    /**
     * Maps the option character to a boolean: 'y' gives true and 'n' gives false. A missing option
     * or null options give defaultValue, and any other character raises IllegalArgumentException.
     * Because getOptionValue lowercases its input, 'Y' and 'N' are accepted too.
     */
    static boolean getBooleanOptionValue(
            String options,
            String optionName,
            boolean defaultValue) {
        char[] carr = getOptionValue(options, optionName);
        if (carr == null) {
            return defaultValue;
        } else {
            switch (carr[0]) {
                case 'y':
                    return true;
                case 'n':
                    return false;
                default:
                    throwBadOptionValueException(carr, optionName);
                    return false; // avoid compiler error
            }
        }
    }

    /**
     * Always throws; the message carries the offending character and the option name.
     */
    static void throwBadOptionValueException(char[] carr, String optionName) {
        throw new IllegalArgumentException("Option " + new String(carr) + " for " + optionName);
    }

    /**
     * Normalize argument strings: the string "null" transformed into Java null
     *
     * @param data
     * @param start
     * @param stop
     * @return
     */
    public static final String extractNormalizedParam(String data, int start, int stop) {
        // start and stop are indices into data, as for String.substring, so an empty range yields
        // null through checkNormalizeNullParam.
        return checkNormalizeNullParam(data.substring(start, stop));
    }

    /**
     * Normalize argument strings: the string "null" transformed into Java null
     * @param param
     * @return
     */
    public static final String checkNormalizeNullParam(String param) {
        if (param == null) {
            return null;
        }
        // Empty strings are treated like "null". The comparison is case-sensitive, so "NULL" is
        // returned unchanged.
        if (param.length() == 0 || param.equals("null")) {
            return null;
        }
        return param;
    }

    /**
     * Formats molecule(s)
     * @param molecules molecule (Molecule object) or molecule array (Molecule[] object)
     * @param outFormat output format
     * @return formatted string
     * @throws Exception
     */
    public static final String exportMolecules(Object molecules, String outFormat) throws Exception {
        return exportMolecules(molecules, outFormat, false, null);
    }

    /**
     * Formats molecule(s)
     * @param molecules molecule (Molecule object) or molecule array (Molecule[] object)
     * @param outFormat output format
     * @param separateOutMols molecules of array will be put into separate output strings if true;
     * otherwise all molecules will be exported into a single output string
     * @return formatted string
     * @throws Exception
     */
    public static final String exportMolecules(Object molecules, String outFormat, boolean separateOutMols) throws Exception {
        return exportMolecules(molecules, outFormat, separateOutMols, null);
    }

    /**
     * Formats molecule(s)
     * @param molecules molecule (Molecule object) or molecule array (Molecule[] object)
     * @param outFormat output format
     * @param separateOutMols molecules of array will be put into separate output strings if true;
     * otherwise all will be exported into a single output string
     * @param productIds Strings to be put to the molecule properties. Example:
     * {@code productIds[] = {"MOL0001"}} -> {@code "{molprop}MOL0001"}
     * @return formatted string
     * @throws Exception
     */
    public static final String exportMolecules(Object molecules, String outFormat, boolean separateOutMols, String[] productIds) throws Exception {
        // Ids are appended per record, so they require the separate-record layout. This check runs
        // before the null test, so the combination fails even when there are no molecules.
        if (productIds != null && !separateOutMols) {
            throw new IllegalArgumentException("Mol property can be sent back separately only when mols are in separate records");
        }
        if (molecules == null) {
            return null;
        }

        if (molecules instanceof Molecule[]) {
            Molecule[] mols = (Molecule[]) molecules;
            // Separate mode formats each molecule on its own and follows it with {OUTMOL_STOP},
            // putting {molprop} and productIds[ix] in between when ids are given. For example, two
            // molecules with ids {"A","B"} give
            // "<mol1>{molprop}A{OUTMOL_STOP}<mol2>{molprop}B{OUTMOL_STOP}". productIds needs at
            // least as many entries as mols.
            if (separateOutMols) {
                StringWriter stwriter = new StringWriter();
                for (int ix = 0; ix < mols.length; ix++) {
                    stwriter.write(mols[ix].toFormat(outFormat));
                    if (productIds != null) {
                        stwriter.write("{molprop}");
                        stwriter.write(productIds[ix]);
                    }
                    stwriter.write("{OUTMOL_STOP}");
                }
                return stwriter.toString();
            } else {
                // Joined mode: one MolExporter writes every molecule into the same byte buffer,
                // which is decoded as US-ASCII into a single string.
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                MolExporter exporter = new MolExporter(bout, outFormat);
                for (int ix = 0; ix < mols.length; ix++) {
                    exporter.write(mols[ix]);
                }
                return new String(bout.toByteArray(), "US-ASCII");
            }
        } else if (molecules instanceof Molecule) {
            Molecule mol = (Molecule) molecules;
            if (separateOutMols) {
                // A single molecule in separate mode gets the stop marker but never an id, even
                // when productIds is given.
                return mol.toFormat(outFormat) + "{OUTMOL_STOP}";
            } else {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                MolExporter exporter = new MolExporter(bout, outFormat);
                exporter.write(mol);
                return new String(bout.toByteArray(), "US-ASCII");
            }
        } else {
            // Any type other than Molecule or Molecule[] is rejected.
            throw new IllegalArgumentException("Invalid argument type: " + molecules.getClass().getName());
        }
    }

    /**
     * Writes structure to fileName, replacing any existing content and creating the file first if
     * it is absent.
     */
    public static void writeToFile(String structure, String fileName) throws IOException {
        File f = new File(fileName);
        if (!f.exists()) {
            f.createNewFile();
        }
        FileWriter fw = new FileWriter(f);
        fw.write(structure);
        fw.close();
    }

    /**
     * Uses the same dispatch as exportMolecules, but puts each result string on lbq and blocks
     * while the queue is full. In separate mode every molecule becomes its own queue entry, so no
     * {OUTMOL_STOP} marker is appended; in joined mode the whole array becomes one entry. A
     * non-null argument of any other type puts nothing on the queue.
     */
    public static final void exportProducts(
            LinkedBlockingQueue lbq,
            Object molecules,
            String outFormat,
            boolean separateOutMols,
            String[] productIds) throws Exception {
        if (productIds != null && !separateOutMols) {
            throw new IllegalArgumentException("Mol property can be sent back separately only when mols are in separate records");
        }
        if (molecules == null) {
            return;
        }

        String prod = null;
        if (molecules instanceof Molecule[]) {
            Molecule[] mols = (Molecule[]) molecules;

            if (separateOutMols) {
                for (int ix = 0; ix < mols.length; ix++) {
                    prod = mols[ix].toFormat(outFormat);
                    if (productIds != null) {
                        prod += "{molprop}";
                        prod += productIds[ix];
                    }
                    lbq.put(prod);
                }
            } else {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                MolExporter exporter = new MolExporter(bout, outFormat);
                for (int ix = 0; ix < mols.length; ix++) {
                    exporter.write(mols[ix]);
                }
                prod = new String(bout.toByteArray(), "US-ASCII");
                lbq.put(prod);
            }
        } else if (molecules instanceof Molecule) {
            Molecule mol = (Molecule) molecules;
            if (separateOutMols) {
                prod = mol.toFormat(outFormat);
                lbq.put(prod);
            } else {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                MolExporter exporter = new MolExporter(bout, outFormat);
                exporter.write(mol);
                prod = new String(bout.toByteArray(), "US-ASCII");
                lbq.put(prod);
            }
        }

    }

    /**
     * Encodes structure as US-ASCII and reads records one by one until read returns null,
     * collecting them in input order. isSmart switches the importer into query mode before the
     * first read.
     */
    public static final Molecule[] importMolecules(String structure, boolean isSmart) throws Exception {
        ArrayList molList = new ArrayList();
        ByteArrayInputStream instream = new ByteArrayInputStream(structure.getBytes("US-ASCII"));
        MolImporter importer = new MolImporter(instream);
        importer.setQueryMode(isSmart);
        Molecule mol = importer.read();
        while (mol != null) {
            molList.add(mol);
            mol = importer.read();
        }
        return (Molecule[]) molList.toArray(new Molecule[molList.size()]);
    }
}
