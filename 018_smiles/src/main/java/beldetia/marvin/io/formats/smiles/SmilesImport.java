package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.CdkMolConverter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IReaction;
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
        String fmt = getFormat();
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
        String text = cx != null ? smi + " " + cx : smi;
        SmilesParser sp = new SmilesParser(SilentChemObjectBuilder.getInstance());
        sp.kekulise(false);
        Molecule target;
        try {
            if (smi.indexOf('>') >= 0) {
                target = readReaction(sp.parseReactionSmiles(text), mol, fmt);
            } else {
                IAtomContainer ac = sp.parseSmiles(text);
                target = mol;
                if (mol instanceof RgMolecule) {
                    target = new Molecule();
                    target.clearForImport(fmt);
                    ((RgMolecule) mol).setRoot(target);
                }
                CdkMolConverter.fromCdk(ac, target);
            }
        } catch (InvalidSmilesException e) {
            String msg = e.getMessage();
            throw new MolFormatException("Invalid " + fmt.toUpperCase() + ": " + smi
                    + (msg != null ? " (" + msg + ")" : ""), e);
        }
        setFields(target, rest);
        if (target != mol) {
            mol.setName(target.getName());
            mol.setDim(target.getDim());
            for (int i = 0; i < target.getPropertyCount(); i++) {
                String k = target.getPropertyKey(i);
                mol.setProperty(k, target.getProperty(k));
            }
        }
        return true;
    }

    /**
     * Builds the reaction: into the buffer if it is a reaction, else into a new reaction that
     * becomes the root of an R-group molecule buffer.
     * @return the reaction
     */
    private static Molecule readReaction(IReaction r, Molecule mol, String fmt)
            throws MolFormatException {
        RxnMolecule rxn;
        if (mol instanceof RxnMolecule) {
            rxn = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            rxn = new RxnMolecule();
            rxn.clearForImport(fmt);
            ((RgMolecule) mol).setRoot(rxn);
        } else {
            throw new MolFormatException("A reaction cannot be read into a "
                    + mol.getClass().getSimpleName());
        }
        addComponents(r.getReactants(), rxn, RxnMolecule.REACTANTS, fmt);
        addComponents(r.getAgents(), rxn, RxnMolecule.AGENTS, fmt);
        addComponents(r.getProducts(), rxn, RxnMolecule.PRODUCTS, fmt);
        return rxn;
    }

    private static void addComponents(IAtomContainerSet set, RxnMolecule rxn, int type,
                                      String fmt) {
        for (IAtomContainer c : set.atomContainers()) {
            Molecule m = new Molecule();
            m.clearForImport(fmt);
            CdkMolConverter.fromCdk(c, m);
            rxn.addComponent(m, type);
        }
    }

    /** Creates an R-group molecule buffer, whose root can also be a reaction. */
    public Molecule createMol() {
        return new RgMolecule();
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
