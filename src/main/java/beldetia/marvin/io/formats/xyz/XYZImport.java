/*
 * XYZImport reads one XYZ record into a molecule in three passes. setOptions sets the cut-off and
 * the per-element bond limits, so it must run before readMol for them to apply. readMol parses the
 * record into atoms and then calls connect. connect adds a bond for each pair of atoms closer than
 * the limit, then removes the longest bonds of any atom that has more than its element allows.
 */
package beldetia.marvin.io.formats.xyz;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Imports XYZ records: element symbols (or atomic numbers) with Cartesian coordinates in
 * Angstroms; the comment line becomes the name. Single bonds are made between atoms closer than
 * the sum of their covalent radii times the cut-off (option {@code f#}, default 1.12); option
 * {@code <Element>#} (e.g. {@code C4}, {@code Cl1}) limits the number of bonds of an element,
 * keeping the shortest ones.
 */
public class XYZImport extends MolImportModule {
    /**
     * Each setOptions call resets this default, even when the options name no cut-off.
     */
    private double cutoff = 1.12;
    /**
     * Maps an atomic number to its largest allowed bond count. Only symbols that MolAtom.numOf
     * resolves to a positive number are stored.
     */
    private final Map<Integer, Integer> maxBonds = new HashMap<Integer, Integer>();

    public void setOptions(String opts) {
        super.setOptions(opts);
        // Both values are reset first, so limits from an earlier call never carry into a later
        // one.
        cutoff = 1.12;
        maxBonds.clear();
        if (opts == null) {
            return;
        }
        // Tokens are split on commas and whitespace. One-character tokens such as a bare "f" or
        // "C" carry no number and are skipped.
        for (String o : opts.split("[,\\s]+")) {
            if (o.length() < 2) {
                continue;
            }
            try {
                if (o.charAt(0) == 'f') {
                    // "f1.3" sets the cut-off to 1.3. If the rest is not a number, the catch below
                    // leaves the cut-off as it was.
                    cutoff = Double.parseDouble(o.substring(1));
                } else if (Character.isUpperCase(o.charAt(0))) {
                    // The symbol is an upper-case letter followed by lower-case letters. For
                    // "Cl1", k stops at 2, giving symbol "Cl" and limit 1. A token with no digits
                    // after the symbol, such as "Cl", is ignored.
                    int k = 1;
                    while (k < o.length() && Character.isLowerCase(o.charAt(k))) {
                        k++;
                    }
                    int z = MolAtom.numOf(o.substring(0, k));
                    if (z > 0 && k < o.length()) {
                        maxBonds.put(z, Integer.parseInt(o.substring(k)));
                    }
                }
            } catch (NumberFormatException e) {
                // not an XYZ option
            }
        }
    }

    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        String text = getRecordString();
        if (text == null) {
            return false;
        }
        record = null;
        mol.clearForImport("xyz");
        // Splitting accepts CRLF, LF or CR line endings. Trailing empty strings are dropped, so a
        // final newline adds no atom line.
        String[] lines = text.split("\r\n|\n|\r");
        int first = 0;
        try {
            // A numeric first line marks the count line, and the next line becomes the name (null
            // when blank). The count itself is not compared with the number of atom lines. Without
            // a count line, every line is an atom line.
            Integer.parseInt(lines[0].trim());
            String name = lines.length > 1 ? lines[1].trim() : "";
            mol.setName(name.length() != 0 ? name : null);
            first = 2;
        } catch (NumberFormatException e) {
            first = 0;
        }
        for (int i = first; i < lines.length; i++) {
            // Fields after the fourth are ignored.
            String[] f = lines[i].trim().split("\\s+");
            if (f.length < 4) {
                throw new MolFormatException("Invalid XYZ atom line: \"" + lines[i] + "\"");
            }
            int z;
            try {
                // An all-digit field is taken as the atomic number. Otherwise the case is
                // normalised, so "CL" becomes "Cl". An atomic number of 0 or an unknown symbol is
                // rejected.
                z = f[0].matches("\\d+") ? Integer.parseInt(f[0])
                        : MolAtom.numOf(f[0].substring(0, 1).toUpperCase()
                                + f[0].substring(1).toLowerCase());
                if (z <= 0) {
                    throw new MolFormatException("Unknown element in XYZ line: \"" + lines[i]
                            + "\"");
                }
                mol.add(new MolAtom(z, Double.parseDouble(f[1]), Double.parseDouble(f[2]),
                        Double.parseDouble(f[3])));
            } catch (NumberFormatException e) {
                // An all-digit element field too long for an int also ends up here.
                throw new MolFormatException("Invalid XYZ coordinates: \"" + lines[i] + "\"");
            }
        }
        connect(mol);
        mol.setDim(3);
        return true;
    }

    /** Makes the single bonds from the distances. */
    private void connect(Molecule mol) {
        // Each unordered pair is tested once, since j starts above i. If the two covalent radii
        // summed to 1.0, the default limit would be 1.12.
        int n = mol.getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            double ra = MolAtom.covalentRadiusOf(a.getAtno(), 1);
            for (int j = i + 1; j < n; j++) {
                MolAtom b = mol.getAtom(j);
                double lim = cutoff * (ra + MolAtom.covalentRadiusOf(b.getAtno(), 1));
                if (distance(a, b) < lim) {
                    mol.add(new MolBond(a, b));
                }
            }
        }
        // Each over-limit atom loses its longest bond until it is within its limit. Because the
        // comparison is strict, the earliest of equally long bonds goes first. A removal also
        // lowers the partner's count, which can leave an atom checked earlier below its limit.
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            Integer max = maxBonds.get(a.getAtno());
            while (max != null && a.getBondCount() > max) {
                MolBond longest = a.getBond(0);
                for (int k = 1; k < a.getBondCount(); k++) {
                    MolBond b = a.getBond(k);
                    if (distance(b.getAtom1(), b.getAtom2())
                            > distance(longest.getAtom1(), longest.getAtom2())) {
                        longest = b;
                    }
                }
                mol.removeBond(longest);
            }
        }
    }

    /**
     * This is the Euclidean distance in the units of the atom coordinates.
     */
    private static double distance(MolAtom a, MolAtom b) {
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
