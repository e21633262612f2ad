package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Helpers shared by the name export and the name tools.
 */
public class Util {

    private static final String SUPERSCRIPTS = "\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079";

    private Util() {}

    /** The digit value of a Unicode superscript digit, or -1. */
    public static int unicodeSuperscriptNumberValue(char ch) {
        return SUPERSCRIPTS.indexOf(ch);
    }

    /** Writes a non-negative number with Unicode superscript digits. */
    public static String unicodeSuperscriptNumber(int n) {
        String s = Integer.toString(n);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            // Non-digits are copied as they are, so a negative number keeps its plain minus sign.
            sb.append(c >= '0' && c <= '9' ? SUPERSCRIPTS.charAt(c - '0') : c);
        }
        return sb.toString();
    }

    /**
     * Tells whether the two molecules have the same constitution and charges: same atoms, same
     * bonds (orders compared after the graph invariants match the atoms).
     */
    public static boolean equal(Molecule m1, Molecule m2) {
        // Two nulls count as equal, one null as different.
        if (m1 == null || m2 == null) {
            return m1 == m2;
        }
        // Counts are compared first only to avoid building signatures for molecules that cannot
        // match.
        if (m1.getAtomCount() != m2.getAtomCount() || m1.getBondCount() != m2.getBondCount()) {
            return false;
        }
        return signature(m1).equals(signature(m2));
    }

    /** An order-independent text of the atoms and bonds of the molecule. */
    private static String signature(Molecule m) {
        int n = m.getAtomCount();
        int[] grinv = new int[n];
        m.getGrinv(grinv);
        java.util.ArrayList<String> atoms = new java.util.ArrayList<String>();
        for (int i = 0; i < n; ++i) {
            MolAtom a = m.getAtom(i);
            atoms.add(grinv[i] + ":" + a.getAtno() + ":" + a.getCharge() + ":" + a.getImplicitHcount());
        }
        java.util.ArrayList<String> bonds = new java.util.ArrayList<String>();
        for (int i = 0; i < m.getBondCount(); ++i) {
            MolBond b = m.getBond(i);
            // Bonds are keyed by the invariants of their ends, smaller first, so bond direction
            // and atom indices do not matter.
            int g1 = grinv[m.indexOf(b.getAtom1())];
            int g2 = grinv[m.indexOf(b.getAtom2())];
            bonds.add(Math.min(g1, g2) + "-" + Math.max(g1, g2) + ":" + b.getType());
        }
        // Sorting makes the text independent of atom and bond order.
        java.util.Collections.sort(atoms);
        java.util.Collections.sort(bonds);
        return atoms + "|" + bonds;
    }

    // ---- locants ----
    // A locant is an int: the number in the low 16 bits, then the letter (1 = 'a'), the primes
    // and the superscript number; a plain number is its own locant. Negative locants are special
    // (heteroatom locants such as N, see Part.heteroLocant).

    /** The locant of number num, superscript sup, letter (0 for none) and primes. */
    public static int locant(int num, int sup, char letter, int primes) {
        int l = letter == 0 ? 0 : letter - 'a' + 1;
        // Bits: number 0-15, letter 16-20, primes 21-23, superscript 24-29. Bit 31 stays clear, so
        // these locants are positive and never taken as special. Example: locant(4, 0, 'a', 0) = 4
        // | 1 << 16 = 65540, written "4a".
        return num | (l << 16) | (primes << 21) | (sup << 24);
    }

    /** The text of a locant: "3", "4a", "2'", "N"; 0 (no locant) gives "". */
    public static String locant(int loc) {
        if (loc == 0) {
            return "";
        }
        if (isSpecialLocant(loc)) {
            // coded as in Part.heteroLocant; -1 is nitrogen
            return loc == -1 ? "N" : String.valueOf((char) ((-loc - 1000000000) % 100000));
        }
        StringBuffer sb = new StringBuffer();
        sb.append(loc & 0xffff);
        int l = (loc >> 16) & 0x1f;
        if (l != 0) {
            sb.append((char) ('a' + l - 1));
        }
        int sup = (loc >> 24) & 0x3f;
        if (sup != 0) {
            sb.append(Options.unicode ? unicodeSuperscriptNumber(sup) : "^" + sup);
        }
        // The superscript is written before the primes.
        sb.append(primes((loc >> 21) & 7));
        return sb.toString();
    }

    /** Reads a locant written as by {@link #locant(int)}; null or empty gives 0. */
    public static int locant(String s) {
        if (s == null || s.length() == 0) {
            return 0;
        }
        int i = 0;
        int n = s.length();
        while (i < n && Character.isDigit(s.charAt(i))) {
            i++;
        }
        if (i == 0) {
            throw new NumberFormatException("Bad locant: " + s);
        }
        int num = Integer.parseInt(s.substring(0, i));
        char letter = 0;
        // Only one lower-case letter is read; both ASCII and Unicode primes are accepted.
        if (i < n && s.charAt(i) >= 'a' && s.charAt(i) <= 'z') {
            letter = s.charAt(i++);
        }
        int primes = 0;
        while (i < n && (s.charAt(i) == '\'' || s.charAt(i) == '\u2032')) {
            primes++;
            i++;
        }
        // Superscripts are not read here, so the result has superscript 0.
        return locant(num, 0, letter, primes);
    }

    /**
     * The locant of a group written in an atom label: a number, or an element symbol (such as
     * "N") that is coded as a special locant.
     */
    public static int groupLocant(String s) {
        if (s.length() > 0 && Character.isDigit(s.charAt(0))) {
            return locant(s);
        }
        if (s.equals("N")) {
            return -1;
        }
        // Only the first character of the symbol is coded. An empty string throws
        // StringIndexOutOfBoundsException.
        return -(1000000000 + s.charAt(0));
    }

    /** Special locants (heteroatom symbols) are negative. */
    public static boolean isSpecialLocant(int loc) {
        return loc < 0;
    }

    /** n prime marks. */
    public static String primes(int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            sb.append(Options.unicode ? '\u2032' : '\'');
        }
        return sb.toString();
    }

    // ---- name text ----

    private static boolean isVowel(char c) {
        return c == 'a' || c == 'e' || c == 'i' || c == 'o' || c == 'u';
    }

    /**
     * Appends s to the name in sb; the final "a", "e" or "o" of the name is dropped before a
     * word part starting with a vowel (tetra + acene = tetracene, hexane + ol = hexanol).
     */
    public static void appendRemovingVowel(String s, StringBuffer sb) {
        int n = sb.length();
        // Only a, e, i, o and u count as vowels. Nothing is dropped when the name is empty.
        if (n > 0 && s.length() > 0 && isVowel(s.charAt(0))) {
            char last = sb.charAt(n - 1);
            if (last == 'a' || last == 'e' || last == 'o') {
                sb.setLength(n - 1);
            }
        }
        sb.append(s);
    }

    /** Appends a dash unless the text is empty or already ends with one. */
    public static void appendDash(StringBuffer sb) {
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '-') {
            sb.append('-');
        }
    }

    // ---- arrays ----

    /** The index of v in a, or -1. */
    public static int indexOf(int v, int[] a) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    /** The map applied to the indices: result[i] = map[idx[i]]. */
    public static int[] apply(int[] map, int[] idx) {
        int[] r = new int[idx.length];
        for (int i = 0; i < idx.length; i++) {
            r[i] = map[idx[i]];
        }
        return r;
    }

    public static boolean allTrue(boolean[] b) {
        for (int i = 0; i < b.length; i++) {
            if (!b[i]) {
                return false;
            }
        }
        return true;
    }

    /** Whether the two arrays hold the same values in any order. */
    public static boolean sameElements(int[] a, int[] b) {
        if (a.length != b.length) {
            return false;
        }
        int[] x = a.clone();
        int[] y = b.clone();
        java.util.Arrays.sort(x);
        java.util.Arrays.sort(y);
        return java.util.Arrays.equals(x, y);
    }

    /**
     * The lowest locants rule: the two sets are sorted and compared at the first point of
     * difference. Negative if a is lower (better), positive if b is, 0 if equal.
     */
    public static int setComparison(int[] a, int[] b) {
        // Copies are sorted so that the caller's arrays keep their order. Example: {1, 4, 3}
        // against {5, 2, 1} compares 1,3,4 with 1,2,5 and gives 1, since b is lower.
        int[] x = a.clone();
        int[] y = b.clone();
        java.util.Arrays.sort(x);
        java.util.Arrays.sort(y);
        return pointToPointComparison(x, y);
    }

    /** Compares the arrays element by element in their order; a shorter prefix is lower. */
    public static int pointToPointComparison(int[] a, int[] b) {
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            if (a[i] != b[i]) {
                return a[i] < b[i] ? -1 : 1;
            }
        }
        // The result for equal prefixes is the length difference, not just its sign.
        return a.length - b.length;
    }

    public static int countNonZeroElements(int[] a) {
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != 0) {
                n++;
            }
        }
        return n;
    }

    /** The list of int[][] entries as an array. */
    public static int[][][] intArrayArrayArray(java.util.ArrayList list) {
        // Throws ArrayStoreException if an entry is not an int[][].
        return (int[][][]) list.toArray(new int[list.size()][][]);
    }

    /** A random index below n, to pick among equivalent choices. */
    public static int randomInt(int n) {
        // n must be positive, or nextInt throws IllegalArgumentException.
        return java.util.concurrent.ThreadLocalRandom.current().nextInt(n);
    }

    /** Reads a molecule from (CX)SMILES. */
    public static Molecule moleculeFromSmiles(String smiles) {
        try {
            return beldetia.formats.MolImporter.importMol(smiles, "smiles");
        } catch (java.io.IOException e) {
            // The IOException is kept as the cause.
            throw new IllegalArgumentException("Bad SMILES: " + smiles, e);
        }
    }
}
