package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * The heteroatoms of a part: their locants, the numberings that give them lowest locants,
 * and the replacement prefixes (oxa, aza) the name cites for them.
 */
class HeteroAnalyser {

    /** A heteroatom of a part with its locant. */
    static class HeteroAtom {
        int atno;
        int locant;

        HeteroAtom(int atno, int locant) {
            this.atno = atno;
            this.locant = locant;
        }
    }

    private final SimplePart part;
    private final Molecule mol;
    /** Whether {@link #print} gave the whole name of the parent (no descriptor follows). */
    boolean completeName;

    HeteroAnalyser(SimplePart part) {
        this.part = part;
        this.mol = part.originalMolecule;
    }

    /**
     * The cast selects the SimplePart constructor. Without it, the call would resolve to this
     * constructor again.
     */
    HeteroAnalyser(BenzoHeterocycle part) {
        this((SimplePart) part);
    }

    static boolean isHetero(MolAtom a) {
        // Every element other than C and H counts, halogens included.
        return a.getAtno() != 6 && a.getAtno() != 1;
    }

    static boolean hasHeteroAtoms(Molecule m) {
        return Chem.hasHeteroAtom(m);
    }

    /** The sorted locants of the heteroatoms under the numbering. */
    int[] heteroAtomLocations(int[] numbering, int[] primes) {
        return heteroLocants(mol, numbering, -1);
    }

    /** Locants of the heteroatoms (of the element, or all with -1), sorted. */
    private static int[] heteroLocants(Molecule m, int[] numbering, int atno) {
        IntVector v = new IntVector();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            // atno < 0 selects all heteroatoms. Locants come back ascending, with repeats kept.
            if (isHetero(a) && (atno < 0 || a.getAtno() == atno)) {
                v.add(numbering[i]);
            }
        }
        int[] r = v.toArray();
        java.util.Arrays.sort(r);
        return r;
    }

    /**
     * The numberings giving lowest locants to the heteroatoms together, then to the
     * heteroatoms in the order O, S, Se, Te, N, P, ... (P-31.1.4.2.2). Empty entries are dropped.
     */
    static int[][][] bestHeteroResults(final Molecule m, MolAtom radical, int[][][] numberings) {
        int[][][] r = withSymmetricNumberings(m, numberings);
        // Without heteroatoms, the numberings are only expanded and deduplicated, not ranked.
        if (!hasHeteroAtoms(m)) {
            return r;
        }
        // First all heteroatoms together. Ties are then broken element by element in
        // heteroElements order.
        r = new NumberingComparator() {
            int compare(int[] n1, int[] n2) {
                return Util.setComparison(heteroLocants(m, n1, -1), heteroLocants(m, n2, -1));
            }
        }.bestNumberings(r);
        final int[] order = heteroElements(m);
        return new NumberingComparator() {
            int compare(int[] n1, int[] n2) {
                for (int i = 0; i < order.length; i++) {
                    int c = Util.setComparison(heteroLocants(m, n1, order[i]), heteroLocants(m, n2, order[i]));
                    if (c != 0) {
                        return c;
                    }
                }
                return 0;
            }
        }.bestNumberings(r);
    }

    /**
     * The numberings, without empty entries, together with their images under the symmetries of
     * the part (atom permutations keeping elements and neighbours). A retained ring numbered
     * from one dictionary match gets its equivalent numberings this way, so that lowest locants
     * can be chosen among them.
     */
    static int[][][] withSymmetricNumberings(Molecule m, int[][][] numberings) {
        ArrayList<int[]> autos = new ArrayList<int[]>();
        int n = m.getAtomCount();
        // Automorphisms are searched only up to 40 atoms, since the backtracking can grow
        // exponentially. Larger parts keep their given numberings, still deduplicated.
        if (n <= 40) {
            automorphisms(m, new int[n], new boolean[n], 0, autos);
        }
        ArrayList<int[][]> list = new ArrayList<int[][]>();
        java.util.HashSet<String> seen = new java.util.HashSet<String>();
        for (int i = 0; i < numberings.length; i++) {
            // Entry [1] is the locant of each atom. Entry [0] is carried along unchanged.
            if (numberings[i] == null || numberings[i][1] == null) {
                continue;
            }
            int[] num = numberings[i][1];
            // A numbering of another length cannot be permuted and is kept as given.
            if (num.length != n || autos.isEmpty()) {
                if (seen.add(java.util.Arrays.toString(num))) {
                    list.add(numberings[i]);
                }
                continue;
            }
            for (int[] p : autos) {
                int[] image = new int[n];
                for (int k = 0; k < n; k++) {
                    // Atom k gets the locant of its image p[k]. The identity permutation is always
                    // found, so the original numbering is among the images.
                    image[k] = num[p[k]];
                }
                // Numberings are deduplicated by their text form, so equal images from different
                // permutations count once.
                if (seen.add(java.util.Arrays.toString(image))) {
                    list.add(new int[][] {numberings[i][0], image});
                }
            }
        }
        return list.toArray(new int[list.size()][][]);
    }

    /** Collects the permutations p of the atoms with atom k like atom p[k] and bonds kept. */
    private static void automorphisms(Molecule m, int[] p, boolean[] taken, int k, ArrayList<int[]> out) {
        int n = p.length;
        if (k == n) {
            out.add(p.clone());
            return;
        }
        MolAtom a = m.getAtom(k);
        for (int t = 0; t < n; t++) {
            MolAtom b = m.getAtom(t);
            // Pruning: the candidate needs the same element and the same bond count (explicit
            // hydrogens included).
            if (taken[t] || b.getAtno() != a.getAtno() || b.getBondCount() != a.getBondCount()) {
                continue;
            }
            boolean ok = true;
            for (int j = 0; j < k && ok; j++) {
                // Only whether a bond exists to each earlier mapped atom is compared, not its
                // type.
                ok = (a.getBondTo(m.getAtom(j)) != null) == (b.getBondTo(m.getAtom(p[j])) != null);
            }
            if (ok) {
                p[k] = t;
                taken[t] = true;
                automorphisms(m, p, taken, k + 1, out);
                // Frees t for the other branches of the backtracking.
                taken[t] = false;
            }
        }
    }

    /** The heteroatom elements of the molecule, most senior first. */
    private static int[] heteroElements(Molecule m) {
        IntVector v = new IntVector();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (isHetero(a) && !v.contains(a.getAtno())) {
                v.add(a.getAtno());
            }
        }
        int[] e = v.toArray();
        for (int i = 0; i < e.length; i++) {
            for (int j = i + 1; j < e.length; j++) {
                // Swaps put the higher Chem.seniority first.
                if (Chem.seniority(e[j]) > Chem.seniority(e[i])) {
                    int t = e[i];
                    e[i] = e[j];
                    e[j] = t;
                }
            }
        }
        return e;
    }

    /** Writes "1,3-" for the locants; nothing for none. */
    static void printHeteroAtomLocations(int[] loc, boolean spaces, StringBuffer sb) {
        if (loc.length == 0) {
            return;
        }
        for (int i = 0; i < loc.length; i++) {
            if (i > 0) {
                sb.append(spaces ? ", " : ",");
            }
            sb.append(Util.locant(loc[i]));
        }
        sb.append('-');
    }

    /**
     * The heteroatom part of the name: the part's own prefix where its name covers its
     * heteroatoms (retained and fused names), else the replacement prefixes in seniority order
     * ("1,4-dioxa"); locants are left out for a single heteroatom.
     */
    String print(int[] atoms, int[] numbering) {
        StringBuffer sb = new StringBuffer();
        if (!hasHeteroAtoms(mol)) {
            return "";
        }
        if (part.ignoreHeteroAtoms()) {
            part.namePrefix(atoms, numbering, false, false, false, sb);
            return sb.toString();
        }
        int[] all = heteroLocants(mol, numbering, -1);
        int[] elements = heteroElements(mol);
        // A single heteroatom gets no locant. Locants are grouped by element in seniority order,
        // each group ascending, and are not sorted overall.
        if (all.length > 1) {
            printHeteroAtomLocations(sortedBySeniority(numbering, elements), false, sb);
        }
        for (int i = 0; i < elements.length; i++) {
            int n = heteroLocants(mol, numbering, elements[i]).length;
            String p = Chem.aPrefixForAtom(elements[i], false, false);
            // Unchecked, so it passes through callers that catch only IUPACNamer.Error.
            if (p == null) {
                throw new IUPACNamer.UnsupportedError("No replacement prefix for " + MolAtom.symbolOf(elements[i]));
            }
            // The multiplier counts atoms of this element, e.g. two oxygens give the multiplier of
            // 2 before the prefix.
            Util.appendRemovingVowel(Chem.multiplier(n) + p, sb);
        }
        return sb.toString();
    }

    private int[] sortedBySeniority(int[] numbering, int[] elements) {
        IntVector v = new IntVector();
        for (int i = 0; i < elements.length; i++) {
            int[] l = heteroLocants(mol, numbering, elements[i]);
            for (int j = 0; j < l.length; j++) {
                v.add(l[j]);
            }
        }
        return v.toArray();
    }
}
