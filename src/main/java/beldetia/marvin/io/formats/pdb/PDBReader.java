package beldetia.marvin.io.formats.pdb;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the first model of a Protein Data Bank file: atoms from the ATOM/HETATM records
 * (element from columns 77-78, else from the atom name), bonds from the CONECT records, or, when
 * the file has none, between atoms closer than their bonding distance.
 */
public class PDBReader {

    private MolInputStream input;
    private boolean fixBondTypes;
    private int hydrogenize;

    public void setInput(MolInputStream is) {
        input = is;
    }

    /**
     * With true, a bond listed n times in the CONECT records gets bond order n (at most 3);
     * otherwise every bond is single.
     */
    public void setFixBondTypes(boolean b) {
        fixBondTypes = b;
    }

    /**
     * Non-zero: explicit hydrogens are added to the read molecule.
     */
    public void setHydrogenize(int h) {
        hydrogenize = h;
    }

    /**
     * Reads the molecule.
     *
     * @return the molecule, null if the input has no atom record
     * @throws MolFormatException on a malformed atom record
     * @throws IOException on read error
     */
    public Molecule read() throws MolFormatException, IOException {
        Molecule mol = new Molecule();
        Map<Integer, MolAtom> serials = new HashMap<Integer, MolAtom>();
        Map<Long, Integer> conect = new HashMap<Long, Integer>();
        String line;
        String title = null;
        while ((line = input.readLine()) != null) {
            // A line shorter than six characters is taken whole, so a bare "END" still matches.
            String rec = line.length() >= 6 ? line.substring(0, 6).trim() : line.trim();
            if (rec.equals("ATOM") || rec.equals("HETATM")) {
                MolAtom a = parseAtom(line);
                mol.add(a);
                try {
                    // If serials repeat, the later atom replaces the earlier one in the CONECT
                    // lookup.
                    serials.put(Integer.valueOf(line.substring(6, 11).trim()), a);
                } catch (NumberFormatException ex) {
                    // atom without serial: cannot be named in CONECT
                }
            } else if (rec.equals("CONECT")) {
                parseConect(line, conect);
            } else if (rec.equals("COMPND") && title == null && line.length() > 10) {
                title = line.substring(10).trim();
            } else if (rec.equals("ENDMDL") || rec.equals("END")) {
                // Reading stops at the first ENDMDL, so only the first model is kept.
                break;
            }
        }
        if (mol.getAtomCount() == 0) {
            return null;
        }
        if (conect.isEmpty()) {
            bondByDistance(mol);
        } else {
            for (Map.Entry<Long, Integer> e : conect.entrySet()) {
                // The key holds the smaller serial in the high 32 bits and the larger in the low
                // 32. For serials 5 and 12 the key is (5 << 32) | 12.
                MolAtom a1 = serials.get((int)(e.getKey() >> 32));
                MolAtom a2 = serials.get((int)(e.getKey() & 0xffffffffL));
                if (a1 != null && a2 != null) {
                    // each bond is usually listed from both ends
                    int n = Math.max(1, e.getValue() / 2);
                    int order = fixBondTypes ? Math.min(n, 3) : 1;
                    mol.add(new MolBond(a1, a2, order));
                }
            }
        }
        // PDB coordinates are Cartesian, in three dimensions.
        mol.setDim(3);
        if (title != null) {
            mol.setName(title);
        }
        if (hydrogenize != 0) {
            mol.hydrogenize(true);
        }
        return mol;
    }

    private static MolAtom parseAtom(String line) throws MolFormatException {
        try {
            double x = Double.parseDouble(line.substring(30, 38).trim());
            double y = Double.parseDouble(line.substring(38, 46).trim());
            // The end is clipped to the line length, so a record cut short after the z field still
            // parses.
            double z = Double.parseDouble(line.substring(46, Math.min(54, line.length())).trim());
            String sym = line.length() >= 78 ? line.substring(76, 78).trim() : "";
            if (sym.length() == 0) {
                // element from the atom name: columns 13-14, digits dropped
                String name = line.substring(12, Math.min(16, line.length())).trim();
                sym = name.replaceAll("[^A-Za-z]", "");
                // Two letters are used only when the name starts in column 13. A name padded to
                // start in column 14 yields one letter, so " CA " gives C, while "FE  " gives Fe.
                sym = sym.length() > 1 && line.charAt(12) != ' '
                    ? sym.substring(0, 2) : sym.substring(0, Math.min(1, sym.length()));
            }
            int atno = sym.length() == 0 ? 0 : PeriodicSystem.getAtomicNumber(
                Character.toUpperCase(sym.charAt(0)) + sym.substring(1).toLowerCase());
            // If the two-letter symbol is unknown, the first letter is tried instead.
            if (atno <= 0 && sym.length() > 0) {
                atno = PeriodicSystem.getAtomicNumber(sym.substring(0, 1).toUpperCase());
            }
            if (atno <= 0) {
                throw new IllegalArgumentException("unknown element " + sym);
            }
            return new MolAtom(atno, x, y, z);
        } catch (RuntimeException ex) {
            throw new MolFormatException("Bad PDB atom record: " + line);
        }
    }

    private static void parseConect(String line, Map<Long, Integer> conect) {
        try {
            int from = Integer.parseInt(line.substring(6, 11).trim());
            // Bonded serials sit in columns 12-31, five columns each, so a record holds at most
            // four.
            for (int c = 11; c + 5 <= line.length() && c < 31; c += 5) {
                String s = line.substring(c, c + 5).trim();
                if (s.length() == 0) {
                    continue;
                }
                int to = Integer.parseInt(s);
                // The ends are put in order, so listings from either atom add to the same count.
                long key = from < to ? ((long)from << 32) | to : ((long)to << 32) | from;
                Integer n = conect.get(key);
                conect.put(key, n == null ? 1 : n + 1);
            }
        } catch (RuntimeException ex) {
            // malformed CONECT record: ignored
        }
    }

    /**
     * Connects atoms closer than 1.9 A (1.2 A if one of them is a hydrogen).
     */
    private static void bondByDistance(Molecule mol) {
        int n = mol.getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            for (int j = i + 1; j < n; j++) {
                MolAtom b = mol.getAtom(j);
                double dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
                double max = (a.getAtno() == 1 || b.getAtno() == 1) ? 1.2 : 1.9;
                // Squared distances are compared, avoiding a square root. 1.9 A becomes 3.61, 1.2
                // A becomes 1.44.
                if (dx * dx + dy * dy + dz * dz < max * max) {
                    mol.add(new MolBond(a, b, 1));
                }
            }
        }
    }
}
