package beldetia.sss.screen;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Hash code of a molecule from its atoms and bonds, refined over the
 * neighbourhoods (Morgan-like). Equal structures give equal codes whatever
 * their atom order; different codes mean different structures.
 */
public class HashCode {

    /**
     * Calculates the hash code.
     * @param mol the molecule
     * @param level the number of neighbourhood refinement steps
     * @return the hash code
     */
    public int getHashCode(Molecule mol, int level) {
        int n = mol.getAtomCount();
        int[] code = new int[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            int h = a.getAtno();
            h = 31 * h + a.getCharge();
            h = 31 * h + a.getMassno();
            h = 31 * h + a.getRadicalCount();
            // A negative implicit H count hashes the same as 0.
            h = 31 * h + Math.max(a.getImplicitHcount(), 0);
            h = 31 * h + a.getBondCount();
            code[i] = mix(h);
        }
        int[] next = new int[n];
        // Each level folds the neighbour codes into every atom. Sum and xor do not depend on bond
        // order, so the atom order cannot change the result. With a level of 0 or less only the
        // atom invariants are used.
        for (int l = 0; l < level; l++) {
            for (int i = 0; i < n; i++) {
                MolAtom a = mol.getAtom(i);
                int sum = 0;
                int xor = 0;
                for (int j = 0; j < a.getBondCount(); j++) {
                    MolBond b = a.getBond(j);
                    int k = mol.indexOf(b.getOtherAtom(a));
                    // A neighbour that is not among the molecule's atoms is skipped.
                    if (k < 0) {
                        continue;
                    }
                    // The bond type is mixed in, so the same neighbour over a different bond gives
                    // a different contribution.
                    int c = mix(code[k] * 17 + b.getType());
                    sum += c;
                    xor ^= c;
                }
                next[i] = mix(code[i] * 31 + sum * 7 + xor);
            }
            // The buffers are swapped rather than copied. The next level overwrites every entry,
            // so no stale value is read.
            int[] t = code;
            code = next;
            next = t;
        }
        // Adding the mixed atom codes keeps the total independent of atom order. The atom and bond
        // counts are folded in as well.
        int hash = n * 97 + mol.getBondCount();
        for (int i = 0; i < n; i++) {
            hash += mix(code[i]);
        }
        return hash;
    }

    /**
     * The xor-shift and multiply steps spread every input bit over the whole result, so close
     * inputs give far apart codes.
     */
    private static int mix(int h) {
        h ^= h >>> 16;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;
        return h;
    }
}
