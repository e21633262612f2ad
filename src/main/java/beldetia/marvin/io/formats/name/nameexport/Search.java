/*
 * Splits the ring part of a molecule into named components, or names a whole ring molecule in one
 * step. getCyclicComponents aromatizes a copy, takes its smallest set of smallest rings (SSSR),
 * and has match try each dictionary structure in order. Each accepted match claims its rings in
 * the shared ringsUsed array so that later structures cannot reuse them, and rings left unclaimed
 * become plain monocycles. cyclic instead needs a dictionary query with exactly the molecule's
 * atom and bond counts. Both build their results through createPart, which picks Benzene or the
 * retained-name Part.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.modules.SubstructureSearch;
import beldetia.struc.Molecule;

import java.util.ArrayList;

abstract class Search {
    /**
     * Shared dictionary of named ring structures; its array order sets the priority in which
     * structures claim rings.
     */
    private static Dictionary dict = new Dictionary();
    private static final boolean dbg = false;

    /**
     * Ring index arrays come from the aromatized copy but are fed to a SubmoleculeBuilder on mol,
     * so both must number atoms alike. The result lists dictionary parts in dictionary order, then
     * leftover rings from the highest SSSR index down.
     */
    public static SimplePart[] getCyclicComponents(Molecule mol, int[] atomIndexMap) {
        ArrayList parts = new ArrayList();
        Molecule mol2 = mol.cloneMolecule();
        mol2.aromatize();
        SubstructureSearch search = new SubstructureSearch();
        search.setTarget(mol2);
        int[][] allRings = mol2.getSSSR();
        boolean[] ringsUsed = new boolean[allRings.length];
        int i = 0;
        // The scan stops as soon as every ring is claimed, so later dictionary entries are not
        // searched at all.
        while (i < dict.structures.length && !Util.allTrue(ringsUsed)) {
            SimplePart part = match(dict.structures[i], search, mol, mol2, allRings, ringsUsed);
            if (part != null) {
                parts.add(part);
            }
            i++;
        }
        int i2 = ringsUsed.length;
        while (true) {
            i2--;
            if (i2 >= 0) {
                if (!ringsUsed[i2]) {
                    SubmoleculeBuilder simpleRing = new SubmoleculeBuilder(mol);
                    simpleRing.addRing(allRings[i2]);
                    // Leftover rings get empty atom and saturation analysis overrides, so the
                    // analysis steps in SimplePart's constructor do nothing for them.
                    parts.add(new Monocycle(simpleRing.getMolecule(), simpleRing.atomIndexMap.toArray()) {
                        void analyseAtoms() {
                        }

                        void analyseSaturation() {
                        }
                    });
                }
            } else {
                return (SimplePart[]) parts.toArray(new SimplePart[parts.size()]);
            }
        }
    }

    /**
     * Returns null when the query has no hit, when the dictionary gives no name for the first hit,
     * or when no hit covers only unclaimed SSSR rings. The name is taken from the first hit before
     * any ring check is made.
     */
    private static SimplePart match(Dictionary.Structure mi, SubstructureSearch search, Molecule orig, Molecule arom, int[][] allRings, boolean[] ringsUsed) {
        Molecule query = mi.query;
        search.setQuery(query);
        search.setIgnoreBondType(mi.ignoreBondType);
        if (!search.findFirst()) {
            return null;
        }
        String name = mi.getName(arom, search.getResult());
        if (name == null) {
            return null;
        }
        SubmoleculeBuilder simpleRing;
        ArrayList matches = new ArrayList();
        int[] ringsToBeUsed = null;
        Molecule partialMol = null;
        // only matches covering the same, previously unused rings as the first accepted match are kept
        nextMatch:
        do {
            int[] match = search.getResult();
            // Holds, for each query ring, the index of the target SSSR ring with the same atoms,
            // or -1 when there is none.
            int[] rings = getRings(allRings, query, match);
            if (ringsToBeUsed == null) {
                int i = rings.length;
                while (true) {
                    i--;
                    if (i < 0) {
                        break;
                    }
                    int ringIndex = rings[i];
                    // A ring of the hit that is not an SSSR ring (-1) or is already claimed
                    // rejects the whole hit; the labeled continue jumps to the findNext condition.
                    if (ringIndex < 0 || ringsUsed[ringIndex]) {
                        continue nextMatch;
                    }
                }
                // The first accepted hit fixes which rings this part owns. They are marked used at
                // once, and the part's submolecule is built from those rings of the original,
                // non-aromatized molecule.
                ringsToBeUsed = rings;
                simpleRing = new SubmoleculeBuilder(orig);
                int i2 = rings.length;
                while (true) {
                    i2--;
                    if (i2 < 0) {
                        break;
                    }
                    int ringIndex2 = rings[i2];
                    ringsUsed[ringIndex2] = true;
                    simpleRing.addRing(allRings[ringIndex2]);
                }
                partialMol = simpleRing.getMolecule();
            } else if (!Util.sameElements(rings, ringsToBeUsed)) {
                // Later hits are kept only when they cover the same ring set, in any order, so
                // that they act as alternative numberings of the same part.
                continue;
            }
            matches.add(match);
        } while (search.findNext());
        if (matches.isEmpty()) {
            return null;
        }
        // The first kept hit fixes the atom order, and each numbering's locants are stored at the
        // position its target atom has in partAtoms. Example: first hit [5,7,9] and second hit
        // [7,9,5], with query locants L0,L1,L2, give locants [L2,L0,L1] for the second.
        int[] partAtoms = (int[]) matches.get(0);
        // Slot 0 of each numbering stays null; only slot 1, the locants, is filled.
        int[][][] retval = new int[matches.size()][2][];
        for (int i3 = matches.size() - 1; i3 >= 0; i3--) {
            int[] match2 = (int[]) matches.get(i3);
            int[] locants = new int[query.getAtomCount()];
            for (int i4 = query.getAtomCount() - 1; i4 >= 0; i4--) {
                locants[Util.indexOf(match2[i4], partAtoms)] = Util.locant(query.getAtom(i4).getAliasstr());
            }
            retval[i3][1] = locants;
        }
        return createPart(partialMol, partAtoms, name, query, retval);
    }

    /**
     * For each ring of the query's SSSR, maps its atoms through the hit with Util.apply and
     * searches allRings from the end for a ring with the same atom set. When nothing matches, the
     * loop leaves j at -1.
     */
    private static int[] getRings(int[][] allRings, Molecule query, int[] partAtoms) {
        int[][] queryRings = query.getSSSR();
        int[] retval = new int[queryRings.length];
        for (int i = retval.length - 1; i >= 0; i--) {
            int[] ring = Util.apply(partAtoms, queryRings[i]);
            int j = allRings.length;
            while (true) {
                j--;
                if (j < 0) {
                    break;
                } else if (Util.sameElements(ring, allRings[j])) {
                    break;
                }
            }
            retval[i] = j;
        }
        return retval;
    }

    /**
     * Returns a part for the first dictionary entry whose query has the molecule's atom and bond
     * counts, matches, passes the saturation test and gives a non-null name; otherwise returns
     * null. Entries flagged notSaturated are skipped when SaturationAnalyser.saturation(mol)
     * returns 1.
     */
    static SimplePart cyclic(Molecule mol, int[] atomIndexMap) {
        Molecule mi = mol.cloneMolecule();
        mi.aromatize();
        SubstructureSearch search = new SubstructureSearch();
        search.setTarget(mi);
        for (int i = 0; i < dict.structures.length; i++) {
            Dictionary.Structure c = dict.structures[i];
            Molecule query = c.query;
            if (query.getAtomCount() == mol.getAtomCount() && query.getBondCount() == mol.getBondCount()) {
                search.setQuery(query);
                search.setIgnoreBondType(c.ignoreBondType);
                if (search.findFirst() && (!c.notSaturated || SaturationAnalyser.saturation(mol) != 1)) {
                    String name = c.getName(mol, search.getResult());
                    if (name != null) {
                        ArrayList matches = new ArrayList();
                        do {
                            matches.add(search.getResult());
                        } while (search.findNext());
                        int[][][] recognize = new int[matches.size()][2][];
                        for (int i2 = matches.size() - 1; i2 >= 0; i2--) {
                            int[] match = (int[]) matches.get(i2);
                            // The query covers the whole molecule, so locants are indexed directly
                            // by target atom index rather than through a first hit.
                            int[] locants = new int[mol.getAtomCount()];
                            for (int j = query.getAtomCount() - 1; j >= 0; j--) {
                                locants[match[j]] = Util.locant(query.getAtom(j).getAliasstr());
                            }
                            recognize[i2][1] = locants;
                        }
                        return createPart(mol, atomIndexMap, name, query, recognize);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only the exact name "benzene" yields the Monocycle-based Benzene; every other name gives a
     * Part.
     */
    private static SimplePart createPart(Molecule mol, int[] atomIndexMap, String name, Molecule query, int[][][] recognize) {
        if (name.equals("benzene")) {
            return new Benzene(mol, atomIndexMap, name, query, recognize);
        }
        return new Part(mol, atomIndexMap, name, query, recognize);
    }

    /**
     * Retained-name part whose numberings are exactly those produced by the dictionary match.
     */
    private static final class Part extends SimplePart {
        private final Molecule query;
        private final String name;
        private final int[][][] recognize;

        private Part(Molecule mol, int[] atomIndexMap, String name, Molecule query, int[][][] recognize) {
            super(mol, atomIndexMap);
            this.name = name;
            this.query = query;
            this.recognize = recognize;
            // SimplePart's constructor already called analyseSaturation while query was still
            // null, which the guard below turns into a no-op; this second call runs it with the
            // fields set.
            analyseSaturation();
        }

        void analyseSaturation() {
            if (this.query != null) {
                super.analyseSaturation();
            }
        }

        int[][][] recognize() {
            return this.recognize;
        }

        /**
         * Returns the stored numberings unchanged. SimplePart.getName calls the two-argument
         * bestNumberings, which is not overridden here, so naming still runs hetero and modifier
         * ranking on these numberings.
         */
        int[][][] bestNumberings(boolean allowModifiers) {
            return recognize();
        }

        String nameDescriptor(int[] rootAtoms, int[] locants, boolean keepHydro, boolean replaceEn) {
            return this.name;
        }

        boolean hasRetainedName() {
            return true;
        }

        /**
         * The base counts as saturated when the query's first bond has type 1.
         */
        boolean hasSaturatedBase() {
            return this.query.getBond(0).getType() == 1;
        }

        boolean ignoreHeteroAtoms() {
            return true;
        }

        boolean cyclic() {
            return true;
        }
    }

    /**
     * Benzene ring named by its retained name; it reports a single numbering whose atom and locant
     * arrays are both null.
     */
    private static class Benzene extends Monocycle {
        private final String name;

        private Benzene(Molecule mol, int[] atomIndexMap, String name, Molecule query, int[][][] recognize) {
            super(mol, atomIndexMap);
            this.name = name;
        }

        int[][][] recognize() {
            return new int[][][]{new int[][]{null, null}};
        }

        String nameDescriptor(int[] rootAtoms, int[] locants, boolean keepHydro, boolean replaceEn) {
            return this.name;
        }

        boolean hasRetainedName() {
            return true;
        }

        /**
         * Left empty, so the constructor's saturation step records nothing for benzene.
         */
        void analyseSaturation() {
        }

        boolean ignoreHeteroAtoms() {
            return true;
        }

        boolean isBenzene() {
            return true;
        }

        /**
         * With zero or one locant among the modifiers no locants are printed, so a single
         * substituent is named without one.
         */
        boolean needsLocants() {
            return this.modifiers.getNumberOfLocants() > 1;
        }
    }
}
