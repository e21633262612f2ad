package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * Handles IUPAC ring systems defined as 'benzo' substitutions on other ringsystem (such
 * as Indole). All such ring systems have exactly 2 rings, and the smaller ring is
 * supposed to be a parent ring, while the 6-member benzo ring is numbered as a
 * fragment, with some special locant and direction pattern.
 */
public class BenzoHeterocycle extends SpecialFusedRingSystem {

    /**
     * ring 0 or 1
     */
    private int benzo[];
    /**
     * ring 0 or 1
     */
    private int hetero[];


    /**
     * Returns null unless there are exactly two SSSR rings, one of them all carbon with 6 atoms,
     * every atom of the other ring has a prefix, and that other ring has at least 5 atoms. 1 - bf
     * selects the other ring, which is only valid for two rings.
     */
    static SimplePart create(Molecule mol, int[] a) {
        int[][] ringAtoms = mol.getSSSR();
        if (ringAtoms.length != 2) {
            return null;
        }
        /* a 6 membered carbon ring is needed to be a fragment */
        int bf = findBenzo(mol, ringAtoms);
        if (bf == -1) {
            return null;
        }
        int[] h = ringAtoms[1 - bf];
        for (int i = h.length; --i >= 0; ) {
            int no = mol.getAtom(h[i]).getAtno();
            String prefix = Chem.aPrefixForAtom(no, true, false);
            if (prefix == null) {
                return null;
            }
        }
        if (h.length >= 5) {
            return new BenzoHeterocycle(mol, a, ringAtoms[bf], h);
        }
        return null;
    }

    /**
     * Finds the index of the benzo ring. Should be all carbons in 6
     * member ring to succeed. The index should be 0 or 1 because
     * there are exactly 2 rings.
     */
    private static int findBenzo(Molecule mol, int[][] ringAtoms) {
        // If both rings qualify, ring 0 is taken as benzo.
        for (int j = 0; j < ringAtoms.length; j++) {
            int[] b = ringAtoms[j];
            if (b.length != 6) {
                continue;
            }
            boolean fail = false;
            for (int i = 0; i < 6; i++) {
                if (mol.getAtom(b[i]).getAtno() != 6) {
                    fail = true;
                    break;
                }
            }
            if (!fail) {
                return j;
            }
        }
        return -1;
    }

    private BenzoHeterocycle(Molecule mol, int[] a, int[] benzoRing, int[] hetero) {
        super(mol, a, null);
        this.benzo = benzoRing;
        this.hetero = hetero;
    }

    /**
     * Finds the two most privileged numberings: either goes clockwise from the place where the
     * benzo ring touches the other ring, or counterclockwise.
     * If the numberings are tied, both of them are taken into account; if there are no
     * heteroatom locations, the benzo numbering is inverted.
     */
    @Override
    int[][][] recognize() {
        // find a fusion atom index: an atom common with the benzo ring
        int fusion, idx = -1;
        int len = hetero.length;
        for (int i = 0; i < 6; i++) {
            fusion = benzo[i];
            idx = Util.indexOf(fusion, hetero);
            if (idx != -1) {
                break;
            }
        }
        if (idx == -1) {
            throw new Error("Could not find fusion indexes");
        }
        // Ensures hetero[idx] and hetero[fusion] are the two shared atoms, with fusion one step
        // after idx. Example with len 5: if idx is 4 and hetero[0] is not shared, fusion becomes 4
        // and idx becomes 3.
        fusion = (idx + 1) % len;
        if (Util.indexOf(hetero[fusion], benzo) == -1) {
            fusion = idx;
            idx = (fusion + len - 1) % len;
        }
        // The two numberings start next to different fusion atoms and walk the hetero ring in
        // opposite directions.
        int[] revNumbering = numbering(idx, false, false);
        int[] dirNumbering = numbering(fusion, true, false);

        HeteroAnalyser analyser = new HeteroAnalyser(this);
        int[] hetLoc = analyser.heteroAtomLocations(revNumbering, null);
        int[] hetLoc2 = analyser.heteroAtomLocations(dirNumbering, null);
        int c = compare(hetLoc, hetLoc2);
        if (c < 0) {
            return new int[][][] {
                {hetLoc, revNumbering}
            };
        }
        else if (c > 0) {
            return new int[][][] {
                {hetLoc2, dirNumbering}
            };
        }
        // With no heteroatom locants the two candidates tie on everything, so both are regenerated
        // with inverted benzo numbering.
        if (hetLoc.length == 0) {
            // Invert benzo numbering because no other atoms to consider.
            revNumbering = numbering(idx, false, true);
            dirNumbering = numbering(fusion, true, true);
        }
        return new int[][][] {
            {hetLoc, revNumbering}, {hetLoc2, dirNumbering}
        };
    }

    /**
     * Numbering's direction along the hetero ring is controlled by "dir";
     * "rev" numbers the atoms downwards from the highest locant.
     */
    private int[] numbering(int idx, boolean dir, boolean rev) {
        // Sized to the whole molecule; atoms outside both rings keep locant 0.
        int[] numbering = new int[originalMolecule.getAtomCount()];

        int len = hetero.length;
        int i;
        int k, step = (dir ? 1 : -1);
        // walk along the peripheral atoms of the hetero ring in the given direction
        // until a benzo ring atom is reached.
        int cnt = 0;
        int rMax = originalMolecule.getAtomCount() - 1;
        int bsym = -1;
        int k0 = (idx + len + step) % len;
        // The non-fusion hetero atoms get 1 to len-2; at k == len-2 the walk stands on the second
        // fusion atom. For a 5-membered ring this gives indole-style numbering: 1, 2, 3, 3a, 4, 5,
        // 6, 7, 7a.
        for (k = 0;; k++) {
            i = hetero[(k0 + step * k + len) % len];
            if (k == len - 2) {
                // If we arrived at the second to the last atom of the hetero ring, we are
                //   touching the benzo ring. At this point, we start to walk along the
                //   6 atoms of the benzo ring. We have to decide if we move clockwise or
                //   anti on this. The decision means the direction of benzo numbering.
                //   We check where the other fusion atom incident with the
                //   current benzo atom is.
                int e = Util.indexOf(hetero[(k0 - step + len) % len], benzo);
                int curH = Util.indexOf(i, benzo);
                // Steps away from the other fusion atom, so h = 0 and h = 5 are the two fusion
                // atoms, and these get letter 'a'.
                int benzoStep = (((curH + 1) % 6 == e) ? -1 : 1);
                for (int h = 0; h < 6; h++) {
                    char p = 0;
                    if (h == 0 || h == 5) {
                        p = 'a';
                    }
                    else {
                        cnt++;
                    }
                    int c = cnt;
                    if (rev) {
                        // With rev, every count c becomes rMax - c, so the locant order runs
                        // downwards.
                        c = rMax - cnt;
                        if (p == 'a') {
                            if (c == 1) {
                                c = rMax - 1;
                            }
                            else {
                                c = c - 1;
                            }
                        }
                    }
                    int n = benzo[(curH + h * benzoStep + 6) % 6];
                    numbering[n] = Util.locant(c, 0, p, 0);
                }
                break;
            }
            cnt++;
            numbering[i] = (rev ? rMax - cnt : cnt);
        }
        return numbering;
    }

    /**
     * Returns <0 if p1 is better than p2
     */
    private int compare(int[] p1, int[] p2) {
        // Set comparison decides first; point-to-point comparison only breaks a tie. A negative
        // result prefers p1.
        int c = Util.setComparison(p1, p2);
        if (c != 0) {
            return c;
        }
        return Util.pointToPointComparison(p1, p2);
    }

    /**
     * Prints the list of heteroatom locations of loc as it's handled in ring system names.
     */
    @Override
    void namePrefix(int[] loc, int[] numbering, boolean spaces, boolean forGrouped, boolean vowel, StringBuffer sb) {
        HeteroAnalyser analyser = new HeteroAnalyser(this);
        int[] hetLoc = analyser.heteroAtomLocations(numbering, primes);
        HeteroAnalyser.printHeteroAtomLocations(hetLoc, spaces, sb);
    }

    /**
     * Returns the ring system name, by maintaining the hetero ring trailing name, and
     * adding the "benzo" attached to it. The last vowel is omitted (if any).
     */
    @Override
    String nameDescriptor(int[] loc, int[] numbering, boolean bracket, boolean ignoreStereo) {
        if (ignoreStereo) {
            throw new Error("Unsupported");
        }
        StringBuffer sb = new StringBuffer("benzo");
        String heteroRingName = Monocycle.getName(originalMolecule, numbering, false, true, true, hetero.length);
        // "benzo" plus the hetero ring name with its last vowel dropped.
        Util.appendRemovingVowel(heteroRingName, sb);
        return sb.toString();
    }

    /**
     * 'ylo', 'ylam' sign of heteroatoms are ignored.
     */
    @Override
    boolean ignoreHeteroAtoms() {
        return true;
    }

}
