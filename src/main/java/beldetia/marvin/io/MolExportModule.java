package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Enumeration;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Base class of the molecule export modules. A module is opened with a "format:options" string,
 * then converts one molecule at a time and is closed; open, convert and close return the text
 * (String) or binary (byte[]) output to write, or null.
 * Options are parsed one by one with {@link #parseOption(String, int)}; this base class knows the
 * options common to every format: aromatization ({@code a}, {@code +a}, {@code a_gen},
 * {@code a_bas}, {@code a_loose}, {@code -a}, {@code -a_gen}, {@code -a_huckel},
 * {@code -a_huckel_ex}), explicit hydrogens ({@code H}, {@code -H}) and {@code +numbering}.
 */
public abstract class MolExportModule {
    /** Output buffer of text formats. */
    protected StringBuffer stringBuffer = new StringBuffer();
    /**
     * Aromatization before export: 0 none, a positive aromatization method
     * ({@link MoleculeGraph#AROM_BASIC}, {@link MoleculeGraph#AROM_GENERAL},
     * {@link MoleculeGraph#AROM_LOOSE}) or -1 for dearomatization.
     */
    protected int aromatize = 0;
    /** Hydrogens before export: 1 add explicit ones, -1 remove them, 0 leave. */
    protected int hydrogenize = 0;
    /** Properties of the source document, or null. */
    protected MPropertyContainer sourceProperties = null;

    private String format = null;
    private String options = "";
    private int optionSign = 0;

    /**
     * Opens the module with the source document's properties.
     * @param fmtopts "format:options"
     * @param mpc properties of the source, or null
     * @return the header to write, or null
     */
    public Object open(String fmtopts, MPropertyContainer mpc) throws MolExportException {
        // The properties are set before parsing, so a subclass's parseOption can see them.
        sourceProperties = mpc;
        return open(fmtopts);
    }

    /**
     * Opens the module: stores the format name and parses the options.
     * @param fmtopts "format:options" (or "format")
     * @return the header to write, or null
     */
    public Object open(String fmtopts) throws MolExportException {
        // The settings are reset so that reopening does not keep options from an earlier open.
        aromatize = 0;
        hydrogenize = 0;
        String opts = "";
        // If fmtopts is null, the format keeps its previous value and no options are parsed.
        if (fmtopts != null) {
            int i = fmtopts.indexOf(':');
            format = i >= 0 ? fmtopts.substring(0, i) : fmtopts;
            opts = i >= 0 ? fmtopts.substring(i + 1) : "";
        }
        options = opts;
        int pos = 0;
        while (pos < opts.length()) {
            char c = opts.charAt(pos);
            // Commas and whitespace separate options and are skipped.
            if (c == ',' || Character.isWhitespace(c)) {
                pos++;
                continue;
            }
            int next;
            try {
                next = parseOption(opts, pos);
            } catch (IllegalArgumentException e) {
                throw new MolExportException(e.getMessage(), e);
            }
            // An index that does not move means the option is not known. This check also keeps the
            // loop from running forever.
            if (next <= pos) {
                throw new MolExportException("Unknown " + format + " export option: \""
                        + opts.substring(pos) + "\"");
            }
            pos = next;
        }
        return null;
    }

    /**
     * Converts a molecule.
     * @return the output of the molecule (String or byte[]), or null
     */
    public abstract Object convert(Molecule mol) throws MolExportException;

    /**
     * Closes the module.
     * @return the footer to write, or null
     */
    public Object close() throws MolExportException {
        return null;
    }

    /** Gets the format name given to open. */
    public String getFormat() {
        return format;
    }

    /** Gets the options given to open. */
    public String getOptions() {
        return options;
    }

    /**
     * Tells whether the output keeps atom coordinates, so that cleaning before the export makes
     * sense.
     */
    public boolean isCleanable() {
        return true;
    }

    /**
     * Reads an optional '+' or '-' sign at idx; its value is then returned by
     * {@link #getOptionSign()}.
     * @return the index after the sign
     */
    protected int parseCharIfOptionSign(String opts, int idx) {
        // The sign is cleared on every call, so getOptionSign never reports the sign of an earlier
        // option.
        optionSign = 0;
        if (idx < opts.length()) {
            char c = opts.charAt(idx);
            if (c == '+') {
                optionSign = 1;
                return idx + 1;
            } else if (c == '-') {
                optionSign = -1;
                return idx + 1;
            }
        }
        return idx;
    }

    /** Gets the sign read by the last parseCharIfOptionSign: 1, -1 or 0 (none). */
    protected int getOptionSign() {
        return optionSign;
    }

    /**
     * Tests whether the option word starts at pos and ends there (at the end, a comma or
     * whitespace).
     * @return the index after the word, or pos if it is not there
     */
    protected int nextOpt(String opts, int pos, String word) {
        if (!opts.startsWith(word, pos)) {
            return pos;
        }
        int end = pos + word.length();
        // The word must end at the end of the string, a comma or whitespace. For example, "a" does
        // not match at the start of "a_bas".
        if (end < opts.length() && ", \t\r\n".indexOf(opts.charAt(end)) < 0) {
            return pos;
        }
        return end;
    }

    /**
     * Parses the common options.
     * @return the index after the option, or idx if it is not a common one
     */
    protected int parseOption(String opts, int idx) throws IllegalArgumentException {
        int i = parseCharIfOptionSign(opts, idx);
        int sgn = getOptionSign();
        // A sign with nothing after it is not an option, so open reports it as unknown.
        if (i >= opts.length()) {
            optionSign = 0;
            return idx;
        }
        int end;
        // "numbering" is accepted only with a '+' and is skipped here without setting anything.
        if (sgn > 0 && (end = nextOpt(opts, i, "numbering")) > i) {
            return end;
        }
        char c = opts.charAt(i);
        if (c == 'a') {
            // The array index picks the method: 0 and 1 are huckel, 2 loose, 3 basic, and 4 and 5
            // general. With a '-' sign, any of these names means dearomatization.
            String[] names = {"a_huckel_ex", "a_huckel", "a_loose", "a_bas", "a_gen", "a"};
            for (int k = 0; k < names.length; k++) {
                if ((end = nextOpt(opts, i, names[k])) > i) {
                    if (sgn < 0) {
                        aromatize = -1;
                    } else if (k == 0 || k == 1) {
                        return idx; // huckel is a dearomatization method
                    } else {
                        aromatize = k == 2 ? MoleculeGraph.AROM_LOOSE
                                : k == 3 ? MoleculeGraph.AROM_BASIC : MoleculeGraph.AROM_GENERAL;
                    }
                    return end;
                }
            }
        } else if (c == 'H' && (end = nextOpt(opts, i, "H")) > i) {
            // "H" and "+H" add explicit hydrogens, and "-H" removes them.
            hydrogenize = sgn < 0 ? -1 : 1;
            return end;
        }
        // When nothing matches, the sign is cleared so the next option does not inherit it.
        optionSign = 0;
        return idx;
    }

    /**
     * Adds the descriptors of the options of a format to a list.
     * @param format the format
     * @param option an option, or null for all
     * @param desc the list receiving "option\tdescription" strings
     */
    protected void getOptionDescriptors(String format, String option, List desc) {
        addDescriptor(desc, option, "a", "general aromatization");
        addDescriptor(desc, option, "a_bas", "basic aromatization");
        addDescriptor(desc, option, "a_loose", "loose aromatization");
        addDescriptor(desc, option, "-a", "dearomatization");
        addDescriptor(desc, option, "H", "add explicit H atoms");
        addDescriptor(desc, option, "-H", "remove explicit H atoms");
    }

    /**
     * Adds the option descriptors found in a resource bundle: the key OPTIONS lists the options
     * (separated by commas), each option's description is the value of the key of the same name.
     */
    protected void getOptionDescriptors(ResourceBundle rb, String lang, String option,
                                        List desc) {
        if (rb == null) {
            return;
        }
        String list;
        try {
            list = rb.getString("OPTIONS");
        } catch (MissingResourceException e) {
            // Without an OPTIONS key, every key except LOCALES is taken as an option. The trailing
            // comma is harmless because StringTokenizer skips empty tokens.
            Enumeration<String> keys = rb.getKeys();
            StringBuilder sb = new StringBuilder();
            while (keys.hasMoreElements()) {
                String k = keys.nextElement();
                if (!k.equals("LOCALES")) {
                    sb.append(k).append(',');
                }
            }
            list = sb.toString();
        }
        StringTokenizer st = new StringTokenizer(list, ",");
        while (st.hasMoreTokens()) {
            String o = st.nextToken().trim();
            String d;
            try {
                d = rb.getString(o);
            } catch (MissingResourceException e) {
                // An option with no description is listed with empty text.
                d = "";
            }
            addDescriptor(desc, option, o, d);
        }
    }

    private static void addDescriptor(List desc, String only, String opt, String text) {
        // A null filter lists every option.
        if (only == null || only.equals(opt)) {
            desc.add(opt + "\t" + text);
        }
    }

    /**
     * Applies the common options to a copy of the molecule (or to itself if nothing changes).
     */
    protected Molecule preconvert(Molecule mol) {
        return preconvert(mol, true);
    }

    /**
     * Applies the common options.
     * @param copy clone the molecule before changing it
     */
    protected Molecule preconvert(Molecule mol, boolean copy) {
        return (Molecule) preconvert((MoleculeGraph) mol, copy, 0, false);
    }

    /**
     * Applies the common options to a molecule graph, on a copy.
     */
    protected MoleculeGraph preconvert(MoleculeGraph mol) {
        return preconvert(mol, true, 0, false);
    }

    /**
     * Applies the common options (aromatization and hydrogens).
     * @param mol the molecule
     * @param copy clone the molecule before changing it
     * @param hflags flags for removing explicit hydrogens
     * @param ungroup ungroup the S-groups first
     * @return the converted molecule (mol itself if nothing had to change)
     */
    protected MoleculeGraph preconvert(MoleculeGraph mol, boolean copy, int hflags,
                                       boolean ungroup) {
        boolean sg = ungroup && mol instanceof Molecule && ((Molecule) mol).getSgroupCount() != 0;
        // If nothing has to change, mol itself is returned even when copy is true.
        if (aromatize == 0 && hydrogenize == 0 && !sg) {
            return mol;
        }
        MoleculeGraph m = mol;
        // With copy false, the caller's molecule is changed in place.
        if (copy) {
            m = mol instanceof Molecule ? ((Molecule) mol).cloneMolecule()
                    : (MoleculeGraph) mol.clone();
        }
        // The steps run in this order: ungroup, then hydrogens, then aromaticity.
        if (sg) {
            ((Molecule) m).ungroupSgroups(0);
        }
        if (hydrogenize > 0) {
            m.addExplicitHydrogens(0, null);
        } else if (hydrogenize < 0) {
            m.implicitizeHydrogens(hflags);
        }
        if (aromatize > 0) {
            m.aromatize(aromatize);
        } else if (aromatize < 0) {
            m.dearomatize();
        }
        return m;
    }
}
