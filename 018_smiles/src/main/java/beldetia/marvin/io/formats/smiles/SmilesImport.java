package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.CdkMolConverter;
import beldetia.struc.Molecule;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Imports SMILES (and SMARTS that are written as SMILES) lines. A line holds the SMILES string
 * and, after white space, the molecule name; with the import option {@code f<field>} (repeated,
 * separated by commas) the words after the SMILES string are stored in the named fields instead
 * ({@code fname} sets the name). Lines starting with '#' are comments.
 */
public class SmilesImport extends MolImportModule {

    /**
     * Tells whether the input is extended SMILES (the default format name); the "|...|"
     * extension after the SMILES string is read in either case.
     */
    protected boolean isExtended() {
        return false;
    }

    /** Gets the format of the input. */
    protected String getFormat() {
        String f = record != null ? record.getInputFormat() : null;
        if (f == null && molInputStream != null) {
            f = molInputStream.getFormat();
        }
        if (f == null) {
            return isExtended() ? "cxsmiles" : "smiles";
        }
        int i = f.indexOf(':');
        return i >= 0 ? f.substring(0, i) : f;
    }

    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        String line;
        if (record != null) {
            line = record.getString();
            record = null;
        } else if (molInputStream != null) {
            do {
                line = molInputStream.readLine();
            } while (line != null && line.startsWith("#"));
        } else {
            line = null;
        }
        if (line == null) {
            return false;
        }
        line = line.trim();
        String fmt = getFormat();
        mol.clearForImport(fmt);
        if (line.length() == 0) {
            return true;
        }
        int ws = firstWhiteSpace(line);
        String smi = ws < 0 ? line : line.substring(0, ws);
        String rest = ws < 0 ? "" : line.substring(ws).trim();
        String cx = null;
        int bar = rest.startsWith("|") ? rest.indexOf('|', 1) : -1;
        if (bar > 0) {
            cx = rest.substring(0, bar + 1);
            rest = rest.substring(bar + 1).trim();
        }
        IAtomContainer ac;
        try {
            SmilesParser sp = new SmilesParser(SilentChemObjectBuilder.getInstance());
            sp.kekulise(false);
            ac = sp.parseSmiles(cx != null ? smi + " " + cx : smi);
        } catch (InvalidSmilesException e) {
            String msg = e.getMessage();
            throw new MolFormatException("Invalid " + fmt.toUpperCase() + ": " + smi
                    + (msg != null ? " (" + msg + ")" : ""), e);
        }
        CdkMolConverter.fromCdk(ac, mol);
        setFields(mol, rest);
        if (mol.getName() == null && ac.getTitle() != null && ac.getTitle().length() != 0) {
            mol.setName(ac.getTitle());
        }
        Object t = ac.getProperty(CDKConstants.TITLE);
        if (mol.getName() == null && t instanceof String && ((String) t).length() != 0) {
            mol.setName((String) t);
        }
        return true;
    }

    /**
     * Reads a SMILES string (optionally followed by white space and a name) into mol.
     */
    public boolean readMol(String smiles, Molecule mol) throws MolFormatException, IOException {
        initMolImport(new beldetia.marvin.io.MRecord(0, 0, 0, smiles, null, null), null);
        return readMol(mol);
    }

    private static int firstWhiteSpace(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Stores the words after the SMILES string in the fields named by the f options. */
    private void setFields(Molecule mol, String rest) {
        if (rest.length() == 0) {
            return;
        }
        List<String> fields = new ArrayList<String>();
        if (options != null) {
            for (String o : options.split(",")) {
                o = o.trim();
                if (o.length() > 1 && o.charAt(0) == 'f') {
                    fields.add(o.substring(1));
                }
            }
        }
        if (fields.isEmpty()) {
            mol.setName(rest);
            return;
        }
        String[] words = rest.split("\\s+", fields.size());
        for (int i = 0; i < words.length; i++) {
            String f = fields.get(i);
            if (f.equalsIgnoreCase("name")) {
                mol.setName(words[i]);
            } else {
                mol.setProperty(f, words[i]);
            }
        }
    }
}
