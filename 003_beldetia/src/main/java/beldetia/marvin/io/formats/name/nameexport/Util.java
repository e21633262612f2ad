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
            sb.append(c >= '0' && c <= '9' ? SUPERSCRIPTS.charAt(c - '0') : c);
        }
        return sb.toString();
    }

    /**
     * Tells whether the two molecules have the same constitution and charges: same atoms, same
     * bonds (orders compared after the graph invariants match the atoms).
     */
    public static boolean equal(Molecule m1, Molecule m2) {
        if (m1 == null || m2 == null) {
            return m1 == m2;
        }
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
            int g1 = grinv[m.indexOf(b.getAtom1())];
            int g2 = grinv[m.indexOf(b.getAtom2())];
            bonds.add(Math.min(g1, g2) + "-" + Math.max(g1, g2) + ":" + b.getType());
        }
        java.util.Collections.sort(atoms);
        java.util.Collections.sort(bonds);
        return atoms + "|" + bonds;
    }
}
