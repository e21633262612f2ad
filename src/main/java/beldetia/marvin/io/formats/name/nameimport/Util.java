package beldetia.marvin.io.formats.name.nameimport;

import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.parse.data.AcetateGroup;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroAtom;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Helpers of the name import: locant arithmetic, atom tests and structure-string analysis.
 */
public class Util {

    /** Locant keys of primed locants are offset by this much per prime. */
    private static final int PRIME_STEP = 100000;

    private Util() {}

    /**
     * Counts the atoms of a structure string (SMILES, maybe with a CXSMILES extension, flags and
     * bond prefixes): each element symbol, bracket atom or R-group counts once.
     */
    public static int atomCount(String s) {
        // A null string counts as zero atoms.
        if (s == null) {
            return 0;
        }
        // Only the text before the first space or '{' is scanned, so extensions and flags add no
        // atoms; e.g. "CCO |...|" counts 3.
        int end = s.length();
        int sp = s.indexOf(' ');
        if (sp >= 0) end = Math.min(end, sp);
        int br = s.indexOf('{');
        if (br >= 0) end = Math.min(end, br);
        int count = 0;
        for (int i = 0; i < end; ++i) {
            char c = s.charAt(i);
            if (c == '[') {
                int close = s.indexOf(']', i);
                // An unclosed bracket counts as one atom and ends the scan.
                String inside = close < 0 ? "" : s.substring(i + 1, close);
                // Special values such as [SALT], [ION] and [IGNORE] are no atoms.
                if (!inside.matches("[A-Z]{3,}")) {
                    ++count;
                }
                // Jumping to the closing bracket keeps letters inside it from being counted again.
                i = close < 0 ? end : close;
            } else if (c == '*') {
                ++count;
            } else if (Character.isUpperCase(c)) {
                ++count;
                // A two-letter symbol counts once; e.g. "ClCBr" counts 3.
                if (i + 1 < end && (s.startsWith("Cl", i) || s.startsWith("Br", i))) {
                    ++i;
                }
            } else if ("cnospb".indexOf(c) >= 0) {
                ++count;
            }
        }
        return count;
    }

    /** Tells whether the structure string is a plain unbranched carbon chain such as "CCCC". */
    public static boolean isCharbonChain(String s) {
        if (s == null) {
            return false;
        }
        String t = s;
        while (t.endsWith(".")) t = t.substring(0, t.length() - 1);
        return t.length() > 0 && t.matches("C+");
    }

    /** Converts a locant text such as "3", "4a" or "2'" into the key used in atom maps. */
    public static int stringToLocant(String s) {
        s = s.trim();
        int primes = 0;
        int end = s.length();
        // Each ' adds one prime and each " adds two; e.g. "2''" and "2\"" both give 2 + 2 *
        // 100000.
        while (end > 0 && (s.charAt(end - 1) == '\'' || s.charAt(end - 1) == '"')) {
            primes += s.charAt(end - 1) == '"' ? 2 : 1;
            --end;
        }
        String core = s.substring(0, end);
        int val = 0;
        for (int i = 0; i < core.length(); ++i) {
            char c = core.charAt(i);
            if (Character.isDigit(c)) {
                val = val * 10 + (c - '0');
            } else if (c >= 'a' && c <= 'z') {
                // Only the first lowercase letter counts and ends the parse; e.g. "4a" gives 4 *
                // 100 + 1 = 401.
                val = val * 100 + (c - 'a' + 1);
                break;
            }
        }
        return val + primes * PRIME_STEP;
    }

    /** The atom map key of a locant: its value plus its primes. */
    public static int locantToInt(Locant locant) {
        // Keys must use the same PRIME_STEP as stringToLocant so that keys from both methods
        // match.
        return locant.getValue() + locant.getParent() * PRIME_STEP;
    }

    public static int locantToInt(SimpleLocant locant) {
        return locantToInt((Locant)locant);
    }

    /** Alpha and beta locants count from the first atom (1, 2); anything else gives -1. */
    public static int greekLetterToNumbering(int value) {
        // Only these two values map to a position. Every other value gives -1, and callers must
        // check for it.
        if (value == Integer.MAX_VALUE) {
            return 1;
        }
        if (value == Integer.MAX_VALUE - 1) {
            return 2;
        }
        return -1;
    }

    public static boolean isAtom(MolAtom atom, int atno) {
        return atom != null && atom.getAtno() == atno;
    }

    public static boolean isOxygen(MolAtom atom) {
        return isAtom(atom, 8);
    }

    public static boolean isNitrogen(MolAtom atom) {
        return isAtom(atom, 7);
    }

    public static boolean isRGroup(MolAtom atom) {
        return atom != null && (atom.getAtno() == MolAtom.RGROUP || atom.getAtno() == MolAtom.ANY);
    }

    public static boolean isRingAtom(MolAtom atom) {
        if (atom == null) {
            return false;
        }
        int r = atom.sringsize();
        // Both 0 and Integer.MAX_VALUE count as not being in a ring.
        return r > 0 && r < Integer.MAX_VALUE;
    }

    /** The sum of the bond orders of the atom; an aromatic bond counts as one. */
    public static int sumBonds(MolAtom atom) {
        int sum = 0;
        for (int i = 0; i < atom.getBondCount(); ++i) {
            int t = atom.getBond(i).getType();
            // Any type other than double or triple adds one; e.g. one double and two single bonds
            // sum to 4.
            sum += (t == MolBond.DOUBLE || t == MolBond.TRIPLE) ? t : 1;
        }
        return sum;
    }

    /**
     * Bonds two atoms of the molecule, or raises the order of their bond when they are already
     * bonded.
     */
    public static void addBond(Molecule mol, MolAtom a1, MolAtom a2, int type) {
        MolBond old = a1.getBondTo(a2);
        if (old != null) {
            // Orders are capped at triple; e.g. a double bond raised by a double becomes triple,
            // not 4.
            old.setType(Math.min(MolBond.TRIPLE, old.getType() + type));
            return;
        }
        mol.add(new MolBond(a1, a2, type));
    }

    /**
     * Appends a suffix to the end of the structure's suffix list. The value starting with "|"
     * makes it a radical (connection point) at the given locant.
     */
    public static void addSuffix(Structure structure, String name, String value, int locant) {
        LocantList list = new LocantList();
        list.addLocant(new SimpleLocant(locant));
        Suffix suffix = new Suffix(value, list, 1, Suffix.RADICAL, 1);
        suffix.setName(name);
        ArrayList<Suffix> l = new ArrayList<Suffix>();
        l.add(suffix);
        structure.addSuffix(l);
    }

    /** Tells whether the structure hangs on a parent that is itself a real part of the tree. */
    public static boolean hasRealParent(Structure s) {
        return s != null && s.getParent() != null;
    }

    /** Tells whether the structure replaces a skeleton atom by another element. */
    public static boolean isHetero(Structure s) {
        if (s instanceof HeteroAtom) {
            return true;
        }
        // Only the REPLACEMENT type of a SimpleStructure counts as hetero.
        return s instanceof SimpleStructure && ((SimpleStructure)s).getType() == SimpleStructure.REPLACEMENT;
    }

    /** Tells whether the structure is an acyl group of an ester ("acetate"-like). */
    public static boolean isAcetate(Structure s) {
        if (s instanceof AcetateGroup) {
            return true;
        }
        String n = s == null ? null : s.getName();
        // A null structure or a structure without a name is never an acetate.
        return n != null && (n.endsWith("ate") || n.endsWith("oyl") || n.equals("acetyl"));
    }

    /**
     * Returns the index of the first atom with a non-ring double bond that no stereo entry uses
     * yet, or -1.
     */
    public static int getIndexOfDoubleBoundedAtom(Molecule mol, ArrayList<Structure.StereoInfo> stereoData) {
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom atom = mol.getAtom(i);
            boolean used = false;
            for (Structure.StereoInfo info : stereoData) {
                // Atoms already used by a stereo entry are skipped, so repeated calls return
                // different atoms.
                if (info.contains(atom)) {
                    used = true;
                    break;
                }
            }
            if (used) {
                continue;
            }
            for (int j = 0; j < atom.getBondCount(); ++j) {
                MolBond b = atom.getBond(j);
                // Ring double bonds are ignored, and the returned index follows the molecule's
                // atom order.
                if (b.getType() == MolBond.DOUBLE && !mol.isRingBond(mol.indexOf(b))) {
                    return i;
                }
            }
        }
        return -1;
    }
}
