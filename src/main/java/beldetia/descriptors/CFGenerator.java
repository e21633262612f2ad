/*
 * Computes a hashed path fingerprint: generate starts walk from every atom of a standardized copy,
 * walk collects one text per simple path of up to BondCount bonds into a set, and each distinct
 * text then seeds a generator that sets BitCount bits in an int array of Length/32 words.
 */
package beldetia.descriptors;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Generates the {@link ChemicalFingerprint}: every linear path of the
 * standardized molecule with 0 to BondCount bonds (no atom twice) is
 * described by its elements, charges and bond types, read in the direction
 * giving the smaller text; each different path sets BitCount bits chosen by
 * its hash code.
 */
public class CFGenerator extends MDGenerator {

    @Override
    public String[] generate(Molecule mol, MolecularDescriptor descr) throws MDGeneratorException {
        if (!(descr instanceof ChemicalFingerprint) || !(descr.getParameters() instanceof CFParameters)) {
            throw new MDGeneratorException("Parameters are not set properly.");
        }
        CFParameters params = (CFParameters) descr.getParameters();
        Molecule m = params.standardize(mol);
        Set<String> paths = new HashSet<String>();
        int n = m.getAtomCount();
        // Marks the atoms on the current path so that a path never revisits an atom; the start
        // atom is marked before walking and cleared after it.
        boolean[] onPath = new boolean[n];
        for (int i = 0; i < n; i++) {
            onPath[i] = true;
            walk(m, i, new StringBuilder(label(m.getAtom(i))), new StringBuilder(label(m.getAtom(i))),
                 0, params.getBondCount(), onPath, paths);
            onPath[i] = false;
        }
        int length = params.getLength();
        int[] fp = new int[length / 32];
        for (String p : paths) {
            // Seeding with the path text's hash makes a path set the same bits on every run; two
            // draws may hit the same position, so a path can set fewer than BitCount bits.
            Random r = new Random(p.hashCode() * 0x9E3779B97F4A7C15L);
            for (int k = 0; k < params.getBitCount(); k++) {
                int pos = r.nextInt(length);
                // Bit pos goes to word pos/32, counting from the most significant bit: pos 37 sets
                // 1<<26 in fp[1].
                fp[pos / 32] |= 1 << (31 - pos % 32);
            }
        }
        ((ChemicalFingerprint) descr).setFingerprint(fp);
        if (createStatistics) {
            updateStatistics(descr);
        }
        return null;
    }

    /** Element, aromaticity and charge of an atom. */
    private static String label(MolAtom a) {
        String s = a.getSymbol();
        for (int j = 0; j < a.getBondCount(); j++) {
            // An atom with any aromatic bond gets a lower-case symbol.
            if (a.getBond(j).getType() == MolBond.AROMATIC) {
                s = s.toLowerCase();
                break;
            }
        }
        // A negative charge carries its own sign and a positive one gets '+', so charge 2 gives
        // [N+2] and charge -1 gives [O-1].
        if (a.getCharge() != 0) {
            s += (a.getCharge() > 0 ? "+" : "") + a.getCharge();
        }
        return "[" + s + "]";
    }

    private static void walk(Molecule m, int atom, StringBuilder fwd, StringBuilder back, int bonds,
                             int maxBonds, boolean[] onPath, Set<String> paths) {
        String f = fwd.toString();
        String b = back.toString();
        // Keeps the smaller of the two readings, so a path found from either end maps to one text:
        // C-O with bond type 1 gives [C]1[O] from both starts.
        paths.add(f.compareTo(b) <= 0 ? f : b);
        if (bonds == maxBonds) {
            return;
        }
        MolAtom a = m.getAtom(atom);
        for (int j = 0; j < a.getBondCount(); j++) {
            MolBond bond = a.getBond(j);
            int o = m.indexOf(bond.getOtherAtom(a));
            if (o < 0 || onPath[o]) {
                continue;
            }
            String step = Integer.toString(bond.getType());
            String lab = label(m.getAtom(o));
            int fl = fwd.length();
            fwd.append(step).append(lab);
            back.insert(0, lab + step);
            onPath[o] = true;
            walk(m, o, fwd, back, bonds + 1, maxBonds, onPath, paths);
            onPath[o] = false;
            // Undoing the append and the insert restores both builders for the next neighbour.
            fwd.setLength(fl);
            back.delete(0, lab.length() + step.length());
        }
    }
}
