package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.util.Locale;

/**
 * Exports extended SMILES and SMARTS: the SMILES (SMARTS) string followed by the extension
 * {@code |(x,y,z;...),$label;...$|} that holds the atom coordinates (in SMILES atom order) and
 * the labels of pseudo atoms, aliases and R-group atoms ({@code _R1}).
 */
public class CxsmilesExport extends SmilesExport {

    /** The extension letters (e l w d f p R L m N D c); the ones with a '-' sign are collected. */
    private static final String CX_LETTERS = "elwdfpRLmNDc";

    /** Extension letters switched off ('-' sign). */
    private final StringBuilder cxOff = new StringBuilder();

    @Override
    public Object open(String fmtopts) throws MolExportException {
        // Letters switched off in an earlier open must not carry over into this export.
        cxOff.setLength(0);
        Object head = super.open(fmtopts);
        // The parent recognises only the "smarts" format name, so "cxsmarts" is switched to SMARTS
        // output here, after super.open has read the options.
        if ("cxsmarts".equalsIgnoreCase(getFormat())) {
            querySmarts = true;
        }
        return head;
    }

    /**
     * Takes the extension letters: a letter with a '-' sign (also one in a signed run such as
     * "-pH") leaves out its part of the extension, otherwise the part is written. This exporter
     * writes the coordinates ('c') and the atom labels ('l'); the other parts have no field here.
     */
    @Override
    protected int parseOption(String options, int idx) throws IllegalArgumentException {
        int res = super.parseOption(options, idx);
        if (res != idx) {
            return res;
        }
        // The sign may belong to an earlier letter of a run, so it is read through getOptionSign
        // rather than from the character before the letter.
        int i = parseCharIfOptionSign(options, idx);
        if (i < options.length() && CX_LETTERS.indexOf(options.charAt(i)) >= 0) {
            char c = options.charAt(i);
            // Each letter is stored at most once. A '-' adds it and a later unsigned or '+'
            // occurrence removes it, so the last mention wins.
            int k = cxOff.indexOf(String.valueOf(c));
            if (getOptionSign() < 0 && k < 0) {
                cxOff.append(c);
            } else if (getOptionSign() >= 0 && k >= 0) {
                cxOff.deleteCharAt(k);
            }
            return i + 1;
        }
        // An unchanged index tells the caller that this letter was not recognised here.
        return idx;
    }

    private boolean cxOn(char c) {
        return cxOff.indexOf(String.valueOf(c)) < 0;
    }

    public Object convert(Molecule mol) throws MolExportException {
        // cx is set before toSMILES, so preconvert keeps S-groups and coordinate bonds and the
        // writer accepts the extended features.
        cx = true;
        String smi = toSMILES(mol);
        StringBuffer out = new StringBuffer(smi);
        String ext = extension();
        if (ext.length() != 0) {
            out.append(' ').append(ext);
        }
        if (incFields != null || writeMolName) {
            writeSDFFields(mol, incFields, out, writeMolName);
        }
        out.append('\n');
        return out.toString();
    }

    /** Builds the "|...|" extension of the last exported molecule, "" if nothing to add. */
    private String extension() {
        // Both values come from the last toSMILES call. Before any export they are null and no
        // extension is written.
        int[] order = getOriginalAtomIndexes();
        MoleculeGraph m = molecule;
        if (order == null || m == null) {
            return "";
        }
        StringBuilder coords = new StringBuilder();
        StringBuilder labels = new StringBuilder();
        boolean anyLabel = false;
        boolean writeCoords = m.getDim() > 0 && cxOn('c');
        for (int i = 0; i < order.length; i++) {
            // Positions whose index falls outside the exported graph get no field at all.
            if (order[i] < 0 || order[i] >= m.getAtomCount()) {
                continue;
            }
            MolAtom a = m.getAtom(order[i]);
            // Coordinates and labels share the ';' separators, and an unlabelled atom leaves an
            // empty field, so label fields stay aligned with coordinate fields.
            if (i > 0) {
                coords.append(';');
                labels.append(';');
            }
            if (writeCoords) {
                coords.append(fmt(a.getX())).append(',').append(fmt(a.getY())).append(',');
                // In 2D the z field is left empty, as in "1.5,0,".
                coords.append(m.getDim() == 3 ? fmt(a.getZ()) : "");
            }
            String l = cxOn('l') ? label(a) : null;
            if (l != null) {
                labels.append(l);
                anyLabel = true;
            }
        }
        StringBuilder ext = new StringBuilder();
        // For example, two 2D atoms where only the second has the alias Foo give
        // "|(0,0,;1.5,0,),$;Foo$|".
        if (writeCoords && order.length != 0) {
            ext.append('(').append(coords).append(')');
        }
        if (anyLabel) {
            if (ext.length() != 0) {
                ext.append(',');
            }
            ext.append('$').append(labels).append('$');
        }
        return ext.length() == 0 ? "" : "|" + ext + "|";
    }

    private static String fmt(double d) {
        // Locale.US keeps '.' as the decimal separator whatever the default locale, since ','
        // separates the fields. Four decimals are kept, then trailing zeros and a bare point are
        // cut: 1.23456 gives "1.2346", 2.0 gives "2", and -0.00001 gives "-0.0000", then "-0",
        // then "0".
        String s = String.format(Locale.US, "%.4f", d);
        while (s.endsWith("0")) {
            s = s.substring(0, s.length() - 1);
        }
        if (s.endsWith(".")) {
            s = s.substring(0, s.length() - 1);
        }
        return s.equals("-0") ? "0" : s;
    }

    private static String label(MolAtom a) {
        if (a.getAtno() == MolAtom.RGROUP) {
            // For example, an R-group atom of group 1 gets the label "_R1".
            return "_R" + a.getRgroup();
        }
        if (a.getAtno() == MolAtom.PSEUDO || a.getAliasstr() != null) {
            String s = a.getAliasstr();
            // ';' and '$' delimit the label fields, so they are written as "&#59;" and "&#36;". A
            // pseudo atom without an alias string gets no label.
            return s != null ? s.replace(";", "&#59;").replace("$", "&#36;") : null;
        }
        return null;
    }

    /**
     * Tells whether an atom has a feature extended SMILES cannot hold: query atoms other than
     * the any atom and R-group atoms (lists, hetero atoms, query strings), link nodes.
     */
    public static boolean hasNonSupportedCxsmilesAtomFeature(MolAtom atom) {
        int z = atom.getAtno();
        if (atom.isLinkNode()) {
            return true;
        }
        // The any atom and R-group atoms are query atoms that extended SMILES can still write, as
        // '*' and as "_R" labels.
        return atom.isQuery() && z != MolAtom.ANY && z != MolAtom.RGROUP;
    }

    /**
     * Tells whether an atom has a feature extended SMARTS cannot hold: lone pair pseudo atoms
     * and S-group superatoms that were not expanded.
     */
    public static boolean hasNonSupportedCxsmartsAtomFeature(MolAtom atom) {
        int z = atom.getAtno();
        return z == MolAtom.LP || z == MolAtom.SGROUP;
    }

    /**
     * Tells whether a molecule has a feature extended SMILES cannot hold: R-group definitions
     * in a reaction (those of a molecule are written as recursive SMARTS lists).
     */
    public static boolean hasNonSupportedCxsmilesMolecularFeature(Molecule mol) {
        // At molecule level, extended SMILES accepts exactly what extended SMARTS accepts.
        return hasNonSupportedCxsmartsMolecularFeature(mol);
    }

    /**
     * Tells whether a molecule has a feature extended SMARTS cannot hold: R-group definitions
     * in a reaction.
     */
    public static boolean hasNonSupportedCxsmartsMolecularFeature(Molecule mol) {
        return mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupCount() != 0
                && ((RgMolecule) mol).getRoot() instanceof RxnMolecule;
    }

    /** Throws the error of a molecule that extended SMILES cannot hold. */
    public static void throwMolExportExceptionSMILES(Molecule m) throws MolExportException {
        throwMolExportExceptionCXSMILES(m);
    }

    /** Throws the error of a molecule graph that extended SMILES cannot hold. */
    public static void throwMolExportExceptionSMILES(MoleculeGraph m) throws MolExportException {
        throwMolExportExceptionCXSMILES(m);
    }

    /**
     * Converts the atom indexes of a reaction SMILES (reactant, agent, product components
     * one after the other, each numbered from 0) to the atom indexes of the reaction.
     */
    public static void correctSmiAtomIdx(int[] smilesAtoms, RxnMolecule rxn) {
        // Components are laid out as reactants, then agents, then products, in the same order the
        // reaction SMILES writes them.
        int nr = rxn.getReactantCount();
        int na = rxn.getAgentCount();
        int np = rxn.getProductCount();
        Molecule[] comps = new Molecule[nr + na + np];
        for (int i = 0; i < nr; i++) {
            comps[i] = rxn.getReactant(i);
        }
        for (int i = 0; i < na; i++) {
            comps[nr + i] = rxn.getAgent(i);
        }
        for (int i = 0; i < np; i++) {
            comps[nr + na + i] = rxn.getProduct(i);
        }
        for (int i = 0; i < smilesAtoms.length; i++) {
            // For example, with reactants of 3 and 4 atoms and a product of 5, SMILES index 8
            // passes the 3 and the 4 and lands on product atom 1. An index beyond all components
            // stays unchanged.
            int k = smilesAtoms[i];
            for (int c = 0; c < comps.length; c++) {
                int n = comps[c].getAtomCount();
                if (k < n) {
                    smilesAtoms[i] = rxn.indexOf(comps[c].getAtom(k));
                    break;
                }
                k -= n;
            }
        }
    }
}
