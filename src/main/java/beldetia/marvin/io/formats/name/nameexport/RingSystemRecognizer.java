/*
 * Groups a molecule's SSSR rings into ring systems, merging any two rings that share at least two
 * atoms. It then links the systems that share an atom, recording on each system the partner's
 * index and the shared atom. RingTree does all of this in its constructor, and the outer class
 * cannot be instantiated.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * Splits the rings of a molecule into ring systems (rings sharing bonds) and joins the
 * systems that share a spiro atom into a tree.
 */
class RingSystemRecognizer {

    /** The ring systems of a molecule and their spiro connections. */
    static class RingTree {
        RingSystem[] ringSystems;

        RingTree(Molecule mol) {
            int[][] sssr = mol.getSSSR();
            int n = sssr.length;
            int[] sys = new int[n];
            for (int i = 0; i < n; i++) {
                sys[i] = i;
            }
            // rings sharing two or more atoms (a bond) are in one system
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    if (shared(sssr[i], sssr[j]) >= 2) {
                        // Relabelling every ring that carries j's label with i's label merges
                        // whole groups, so chains of fusions end up under one label. For example,
                        // if rings 0 and 1 are fused and rings 1 and 2 are fused, sys goes from
                        // {0,1,2} to {0,0,2} and then to {0,0,0}.
                        int from = sys[j], to = sys[i];
                        for (int k = 0; k < n; k++) {
                            if (sys[k] == from) {
                                sys[k] = to;
                            }
                        }
                    }
                }
            }
            ArrayList<RingSystem> systems = new ArrayList<RingSystem>();
            IntVector ids = new IntVector();
            for (int i = 0; i < n; i++) {
                // The first ring with a given label builds that system from all rings sharing the
                // label, so later rings with the same label are skipped.
                if (ids.contains(sys[i])) {
                    continue;
                }
                ids.add(sys[i]);
                ArrayList<int[]> rings = new ArrayList<int[]>();
                for (int k = 0; k < n; k++) {
                    if (sys[k] == sys[i]) {
                        rings.add(sssr[k]);
                    }
                }
                systems.add(new RingSystem(mol, rings.toArray(new int[rings.size()][])));
            }
            ringSystems = systems.toArray(new RingSystem[systems.size()]);
            for (int i = 0; i < ringSystems.length; i++) {
                for (int j = 0; j < ringSystems.length; j++) {
                    // The check runs for both orders of i and j, so each spiro link is stored on
                    // both systems. The i != j test is needed because a system always shares atoms
                    // with itself.
                    int spiro = commonAtom(ringSystems[i], ringSystems[j]);
                    if (i != j && spiro >= 0) {
                        ringSystems[i].connections.add(j);
                        ringSystems[i].spiroAtoms.add(spiro);
                    }
                }
            }
        }

        /**
         * Counts the atoms of a that also occur in b.
         */
        private static int shared(int[] a, int[] b) {
            int c = 0;
            for (int i = 0; i < a.length; i++) {
                if (Util.indexOf(a[i], b) >= 0) {
                    c++;
                }
            }
            return c;
        }

        /**
         * Returns the first atom of s1 found in any ring of s2, or -1 if they share none.
         */
        private static int commonAtom(RingSystem s1, RingSystem s2) {
            int[][] r1 = s1.getRings();
            int[][] r2 = s2.getRings();
            for (int i = 0; i < r1.length; i++) {
                for (int j = 0; j < r2.length; j++) {
                    for (int k = 0; k < r1[i].length; k++) {
                        if (Util.indexOf(r1[i][k], r2[j]) >= 0) {
                            return r1[i][k];
                        }
                    }
                }
            }
            return -1;
        }
    }

    private RingSystemRecognizer() {}
}
