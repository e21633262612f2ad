/*
 * Builds small test molecules from compact text. Each atom token is optional leading mass digits,
 * then an element symbol, then charge signs, and each bond token is two atom indices joined by a
 * bond symbol. Atoms get indices in the order their tokens appear.
 */
package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/** Builds small test molecules: atoms as "C", "N+", "O-", "13C", bonds as "0-1", "1=2", "2:3" (aromatic). */
final class TestMols {
    /**
     * The class has only static helpers, so the private constructor keeps it from being
     * instantiated.
     */
    private TestMols() {
    }

    static Molecule mol(String atoms, String bonds) {
        Molecule m = new Molecule();
        // For "13C", the digits give mass 13 and the letters give the symbol C. Without digits the
        // mass is 0.
        for (String s : atoms.trim().split("\\s+")) {
            int i = 0;
            while (Character.isDigit(s.charAt(i))) {
                i++;
            }
            int mass = i > 0 ? Integer.parseInt(s.substring(0, i)) : 0;
            int j = i;
            while (j < s.length() && Character.isLetter(s.charAt(j))) {
                j++;
            }
            MolAtom a = new MolAtom(MolAtom.numOf(s.substring(i, j)));
            a.setMassno(mass);
            for (char c : s.substring(j).toCharArray()) {
                // Each '+' adds 1 to the charge and any other trailing character subtracts 1, so
                // "O-" gets -1.
                a.setCharge(a.getCharge() + (c == '+' ? 1 : -1));
            }
            m.add(a);
        }
        if (bonds != null) {
            for (String b : bonds.trim().split("\\s+")) {
                // "1=2" splits into "1" and "2". The bond symbol sits right after the first
                // number, at index p[0].length(), and any symbol other than =, # or : gives a
                // single bond.
                String[] p = b.split("[-=#:]");
                char t = b.charAt(p[0].length());
                int type = t == '=' ? MolBond.DOUBLE : t == '#' ? MolBond.TRIPLE
                    : t == ':' ? MolBond.AROMATIC : MolBond.SINGLE;
                m.add(new MolBond(m.getAtom(Integer.parseInt(p[0])),
                                  m.getAtom(Integer.parseInt(p[1])), type));
            }
        }
        return m;
    }

    /** Benzene with aromatic bonds. */
    static Molecule benzene() {
        // The bond "5:0" closes the six-membered aromatic ring.
        return mol("C C C C C C", "0:1 1:2 2:3 3:4 4:5 5:0");
    }
}
