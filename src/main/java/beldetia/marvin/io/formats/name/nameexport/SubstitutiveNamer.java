/*
 * Builds a substitutive name for a molecule in two stages. The constructor works on an aromatized
 * copy and fills per-atom tables: heavy-atom neighbours, bond orders, hydrogen counts, ring
 * membership and cycle-ordered rings. It also finds the most senior characteristic group and
 * throws IUPACNamer.UnsupportedError for shapes it cannot name. getName then picks the parent, and
 * nameParent sorts every branch into suffixes and prefixes, naming carbon branches by recursing
 * through substituentName and carbonSubstituent back into nameParent with an attachment atom. Each
 * parent is numbered by trying every numbering against lowest-locant keys, assemble spells the
 * name, and rewrite swaps in retained acid names.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * Substitutive names of acyclic and monocyclic carbon skeletons: chains, cycloalkanes and benzene
 * with alkyl, ring, halogen, nitro, alkoxy and characteristic group substituents. The principal
 * characteristic group (carboxylic acid, aldehyde, ketone, alcohol, amine) is cited as suffix on
 * the parent that carries most of them (rings before chains); the parent chain is the longest one,
 * then the one with most multiple bonds and substituents; numbering gives the lowest locants to
 * the suffixes, then to the multiple bonds, then to all prefixes, then to the first cited prefix.
 */
class SubstitutiveNamer {

    /**
     * Indexed by atom count, so STEMS[3] is prop; index 0 is unused, and 20 is the largest length
     * assemble accepts.
     */
    private static final String[] STEMS = {"", "meth", "eth", "prop", "but", "pent", "hex", "hept", "oct", "non",
        "dec", "undec", "dodec", "tridec", "tetradec", "pentadec", "hexadec", "heptadec", "octadec", "nonadec",
        "icos"};
    /**
     * Indexed by the number of cited groups; counts 0 and 1 take no multiplier, so MULT[2] is di.
     */
    private static final String[] MULT = {"", "", "di", "tri", "tetra", "penta", "hexa", "hepta", "octa", "nona",
        "deca"};
    /**
     * Multipliers for compound prefixes (those isCompound accepts), as in bis(propan-2-yl).
     */
    private static final String[] CMULT = {"", "", "bis", "tris", "tetrakis", "pentakis", "hexakis"};

    /** Characteristic groups in ascending seniority. */
    private static final int NONE = -1, AMINE = 0, OL = 1, KETONE = 2, ALDEHYDE = 3, NITRILE = 4, ACID = 5;
    /**
     * SUFFIX and PREFIX are indexed by the group constants, so SUFFIX[KETONE] is one; a nitrile
     * has no prefix, and nameParent refuses it when it is not principal.
     */
    private static final String[] SUFFIX = {"amine", "ol", "one", "al", "nitrile", "oic acid"};
    private static final String[] PREFIX = {"amino", "hydroxy", "oxo", "oxo", null, "carboxy"};
    /** The suffixes of groups whose carbon is outside a ring parent. */
    private static final String[] RING_SUFFIX = {null, null, null, "carbaldehyde", "carbonitrile", "carboxylic acid"};

    /**
     * Aromatized copy, so aromatic ring bonds read as type 4, which allAromatic tests for.
     */
    private final Molecule mol;
    /**
     * Atom count of the copy, hydrogen atoms included; every per-atom array has this length.
     */
    private final int n;
    /**
     * For each atom, the indices of its non-hydrogen neighbours; order[i][k] is the bond type to
     * nbr[i][k], so the two arrays stay parallel.
     */
    private final int[][] nbr;
    private final int[][] order;
    /**
     * Implicit plus explicit hydrogens plus bonded hydrogen atoms, which are left out of nbr.
     */
    private final int[] hcount;
    private final boolean[] inRing;
    /**
     * Each SSSR ring in cycle order, so consecutive entries, and the last and the first, are
     * bonded.
     */
    private final List<int[]> rings = new ArrayList<int[]>();
    /**
     * The most senior group anywhere in the molecule, or NONE; only groups of this kind become
     * suffixes.
     */
    private int principal = NONE;

    SubstitutiveNamer(Molecule orig) {
        mol = orig.cloneMolecule();
        mol.aromatize();
        n = mol.getAtomCount();
        nbr = new int[n][];
        order = new int[n][];
        hcount = new int[n];
        for (int i = 0; i < n; ++i) {
            MolAtom a = mol.getAtom(i);
            List<Integer> l = new ArrayList<Integer>();
            List<Integer> o = new ArrayList<Integer>();
            hcount[i] = a.getImplicitHcount() + a.getExplicitHcount();
            for (int j = 0; j < a.getBondCount(); ++j) {
                MolBond b = a.getBond(j);
                MolAtom other = b.getOtherAtom(a);
                // A hydrogen atom adds to hcount instead of becoming a neighbour, so nbr[i].length
                // is the heavy-atom degree that the terminal-atom tests rely on.
                if (other.getAtno() == 1) {
                    ++hcount[i];
                    continue;
                }
                l.add(mol.indexOf(other));
                o.add(b.getType());
            }
            nbr[i] = toArray(l);
            order[i] = toArray(o);
        }
        inRing = new boolean[n];
        int[][] sssr = mol.getSSSR();
        for (int[] r : sssr) {
            for (int x : r) {
                // Unfused rings share no atoms, so an atom met in a second SSSR ring means fused,
                // bridged or spiro rings, which are refused.
                if (inRing[x]) {
                    throw new IUPACNamer.UnsupportedError("Fused, bridged and spiro ring systems are not supported");
                }
                inRing[x] = true;
            }
            // cycleOrder puts the ring in bond order so that numbering can walk around it.
            rings.add(cycleOrder(r));
        }
        for (int i = 0; i < n; ++i) {
            MolAtom a = mol.getAtom(i);
            if (a.getAtno() == 1) {
                continue;
            }
            if (a.getRadicalCount() > 0) {
                throw new IUPACNamer.UnsupportedError("Radicals are not supported");
            }
            // The group constants ascend in seniority, so max keeps the molecule's most senior
            // group.
            principal = Math.max(principal, groupAt(i, -1));
        }
        // heteroAtom gives -2 for two or more heteroatoms, which retainedRing rejects, so such
        // rings are refused here too.
        for (int[] r : rings) {
            if (heteroAtom(r) != -1 && retainedRing(r) == null) {
                throw new IUPACNamer.UnsupportedError("Heterocycles other than pyridine, furan and thiophene are not supported");
            }
        }
    }

    /** The single heteroatom of the ring, -1 for none, -2 for more than one. */
    private int heteroAtom(int[] r) {
        int h = -1;
        for (int x : r) {
            if (!isC(x)) {
                if (h != -1) return -2;
                h = x;
            }
        }
        return h;
    }

    /** The retained name of an aromatic ring with one heteroatom (pyridine, furan, thiophene). */
    private String retainedRing(int[] r) {
        int h = heteroAtom(r);
        // h < 0 covers both no heteroatom and several; every ring bond, including the closing one,
        // must also be aromatic.
        if (h < 0 || !allAromatic(r)) return null;
        int z = mol.getAtom(h).getAtno();
        if (r.length == 6 && z == 7) return "pyridine";
        if (r.length == 5 && z == 8) return "furan";
        if (r.length == 5 && z == 16) return "thiophene";
        return null;
    }

    /** A ring parent. */
    private Parent ringParent(int[] r) {
        Parent p = new Parent();
        p.atoms = r;
        p.ring = true;
        p.retained = retainedRing(r);
        // Only a retained ring records its heteroatom, which numbering then pins at locant 1.
        p.hetero = p.retained != null ? heteroAtom(r) : -1;
        // An all-aromatic six-ring without a retained name; heterocycles without one were refused
        // in the constructor, so this is a carbocycle.
        p.benzene = p.retained == null && r.length == 6 && allAromatic(r);
        return p;
    }

    private static int[] toArray(List<Integer> l) {
        int[] r = new int[l.size()];
        for (int i = 0; i < r.length; ++i) r[i] = l.get(i);
        return r;
    }

    /** Orders the atoms of a ring along the cycle. */
    private int[] cycleOrder(int[] ring) {
        List<Integer> members = new ArrayList<Integer>();
        for (int x : ring) members.add(x);
        int[] res = new int[ring.length];
        res[0] = ring[0];
        int prev = -1;
        // Starting at ring[0], each step takes the first neighbour of the current atom that is in
        // the ring and not yet placed; in an unfused ring each atom has two ring neighbours, so
        // the walk goes once around. For 0-1-2-3-4-5-0 this gives 0,1,2,3,4,5 or 0,5,4,3,2,1,
        // depending on nbr order.
        for (int k = 1; k < ring.length; ++k) {
            int cur = res[k - 1];
            for (int y : nbr[cur]) {
                if (y != prev && members.contains(y) && !contains(res, k, y)) {
                    res[k] = y;
                    break;
                }
            }
            prev = cur;
        }
        return res;
    }

    private static boolean contains(int[] a, int len, int v) {
        for (int i = 0; i < len; ++i) if (a[i] == v) return true;
        return false;
    }

    private boolean isC(int i) {
        return mol.getAtom(i).getAtno() == 6;
    }

    /**
     * Reads the bond type from the parallel arrays; 0 means not bonded.
     */
    private int bond(int a, int b) {
        for (int k = 0; k < nbr[a].length; ++k) if (nbr[a][k] == b) return order[a][k];
        return 0;
    }

    private int carbonNeighbours(int c) {
        int k = 0;
        for (int y : nbr[c]) if (isC(y)) ++k;
        return k;
    }

    /** Tells whether the carbon carries =O and -OH (a carboxy carbon). */
    private boolean isAcidCarbon(int c) {
        if (!isC(c) || inRing[c]) return false;
        boolean dbl = false, oh = false;
        for (int k = 0; k < nbr[c].length; ++k) {
            int y = nbr[c][k];
            // Only terminal, uncharged oxygens count: =O sets dbl, and an O with exactly one
            // hydrogen sets oh.
            if (mol.getAtom(y).getAtno() == 8 && nbr[y].length == 1 && mol.getAtom(y).getCharge() == 0) {
                if (order[c][k] == 2) dbl = true;
                else if (order[c][k] == 1 && hcount[y] == 1) oh = true;
            }
        }
        // At most one carbon neighbour keeps the carboxy carbon at a chain end or as a branch,
        // like the C of acetic acid (one carbon neighbour) or of formic acid (none).
        return dbl && oh && carbonNeighbours(c) <= 1;
    }

    /**
     * The characteristic group of carbon x carried by neighbour y (y = -1: the most senior group
     * of atom x itself).
     */
    private int groupAt(int x, int y) {
        // y = -1 asks for the best group over all neighbours of x, each checked by the branch
        // below.
        if (y < 0) {
            int best = NONE;
            for (int t : nbr[x]) best = Math.max(best, groupAt(x, t));
            return best;
        }
        if (!isC(x)) return NONE;
        MolAtom ay = mol.getAtom(y);
        // Only a terminal, uncharged neighbour forms a group here; an ether O or a nitro N has
        // more heavy neighbours and is left to substituentName.
        if (ay.getCharge() != 0 || nbr[y].length != 1) {
            return NONE;
        }
        int b = bond(x, y);
        if (ay.getAtno() == 8) {
            // Both oxygens of a carboxy carbon report ACID; nameParent skips the single-bonded one
            // so each acid is cited once.
            if (isAcidCarbon(x)) return ACID;
            // An acyclic =O carbon with at most one carbon neighbour and a hydrogen is an
            // aldehyde, like C1 of ethanal; otherwise, as in C2 of propan-2-one with two carbon
            // neighbours, it is a ketone.
            if (b == 2) return (!inRing[x] && carbonNeighbours(x) <= 1 && hcount[x] >= 1) ? ALDEHYDE : KETONE;
            if (b == 1 && hcount[y] == 1) return OL;
        } else if (ay.getAtno() == 7 && b == 1 && hcount[y] == 2) {
            return AMINE;
        } else if (ay.getAtno() == 7 && b == 3 && !inRing[x] && carbonNeighbours(x) <= 1) {
            // A triple-bonded terminal N on an acyclic carbon with at most one carbon neighbour is
            // a nitrile.
            return NITRILE;
        }
        return NONE;
    }

    // ---------------------------------------------------------------- parents

    /** A parent hydride: a chain (atoms in chain order) or a ring (atoms in cycle order). */
    private static class Parent {
        /**
         * Chain order or cycle order; numberings are built by walking this order.
         */
        int[] atoms;
        boolean ring;
        /**
         * An all-aromatic carbon six-ring, named benzene or phenyl without bond locants.
         */
        boolean benzene;
        /** The retained name of a heteroaromatic ring, and its heteroatom (locant 1). */
        String retained;
        int hetero = -1;
    }

    String getName() {
        // Chain candidates may use only carbons outside rings.
        boolean[] acyclicC = new boolean[n];
        for (int i = 0; i < n; ++i) acyclicC[i] = isC(i) && !inRing[i];
        List<Parent> candidates = new ArrayList<Parent>();
        for (int[] r : rings) {
            candidates.add(ringParent(r));
        }
        // start = -1 lets every acyclic carbon start a path; the result is null when there is
        // none, as for benzene.
        Parent chain = bestChain(acyclicC, -1, -1);
        if (chain != null) candidates.add(chain);
        // Empty only when there are neither rings nor acyclic carbons, as in ammonia.
        if (candidates.isEmpty()) {
            throw new IUPACNamer.UnsupportedError("No carbon parent hydride");
        }
        Parent best = null;
        int bestCount = -1;
        for (Parent p : candidates) {
            // With no principal group every count is 0 and the first candidate is kept, so toluene
            // gets benzene as parent and methylbenzene as name.
            int c = principalCount(p);
            // Rings come first in the list, so on equal counts a ring wins.
            if (c > bestCount) {
                best = p;
                bestCount = c;
            }
        }
        // -1, -1: the whole-molecule parent, with no attachment atom and no atom to skip.
        String name = nameParent(best, -1, -1);
        return rewrite(name);
    }

    private boolean allAromatic(int[] r) {
        for (int k = 0; k < r.length; ++k) {
            // The modulo also checks the closing bond from the last atom back to the first.
            int b = bond(r[k], r[(k + 1) % r.length]);
            if (b != 4) return false;
        }
        return true;
    }

    /** The number of principal groups the parent carries as suffixes. */
    private int principalCount(Parent p) {
        if (principal == NONE) return 0;
        int c = 0;
        for (int x : p.atoms) {
            // A chain's acids count once per carboxy carbon in the chain itself, not once per
            // oxygen.
            if (!p.ring && principal == ACID) {
                if (isAcidCarbon(x)) ++c;
                continue;
            }
            for (int y : nbr[x]) {
                if (contains(p.atoms, p.atoms.length, y)) continue;
                // A ring counts groups on its own atoms plus outside carbons that ringSuffixCarbon
                // matches, like the COOH of benzoic acid.
                if (groupAt(x, y) == principal || p.ring && ringSuffixCarbon(y) == principal) ++c;
            }
        }
        return c;
    }

    /**
     * For a carbon outside a ring: ACID for a carboxy carbon, ALDEHYDE for a formyl carbon
     * (cited as "carboxylic acid" and "carbaldehyde" on the ring), else NONE.
     */
    private int ringSuffixCarbon(int y) {
        // A suffix carbon must be acyclic and bonded to exactly one carbon, the ring atom.
        if (!isC(y) || inRing[y] || carbonNeighbours(y) != 1) return NONE;
        if (isAcidCarbon(y)) return ACID;
        for (int t : nbr[y]) {
            int g = groupAt(y, t);
            // NITRILE is returned as well, for a cyano carbon cited as carbonitrile.
            if (g == ALDEHYDE || g == NITRILE) return g;
        }
        return NONE;
    }

    /**
     * The parent chain among the allowed carbons: most principal groups, then longest, then most
     * multiple bonds, then most substituents. With start >= 0 the chain starts there (a
     * substituent chain) and never enters the atom from.
     */
    private Parent bestChain(boolean[] allowed, int start, int from) {
        // Every simple path from every allowed start is listed, so each chain appears once from
        // each end; with start >= 0 only paths from start are made.
        List<int[]> paths = new ArrayList<int[]>();
        for (int s = 0; s < n; ++s) {
            if (!allowed[s] || (start >= 0 && s != start)) continue;
            collectPaths(s, allowed, from, new ArrayList<Integer>(), paths);
        }
        Parent best = null;
        int[] bestKey = null;
        for (int[] path : paths) {
            Parent p = new Parent();
            p.atoms = path;
            // Substituent chains put 0 first because their groups become prefixes; keys compare
            // left to right, so a longer chain beats one with more multiple bonds.
            int[] key = {start >= 0 ? 0 : principalCount(p), path.length, multipleBonds(path), substituentCount(path)};
            // Strictly greater, so among equal keys the first path found is kept.
            if (bestKey == null || compare(key, bestKey) > 0) {
                best = p;
                bestKey = key;
            }
        }
        return best;
    }

    private void collectPaths(int x, boolean[] allowed, int from, List<Integer> path, List<int[]> out) {
        path.add(x);
        // Every prefix of the walk is recorded, so single atoms and all shorter paths are
        // candidates too.
        out.add(toArray(path));
        for (int y : nbr[x]) {
            if (allowed[y] && y != from && !path.contains(y)) collectPaths(y, allowed, from, path, out);
        }
        path.remove(path.size() - 1);
    }

    private int multipleBonds(int[] path) {
        int c = 0;
        for (int k = 0; k + 1 < path.length; ++k) if (bond(path[k], path[k + 1]) > 1) ++c;
        return c;
    }

    private int substituentCount(int[] path) {
        int c = 0;
        for (int x : path) {
            // Counts every non-hydrogen neighbour off the path, heteroatoms such as an OH oxygen
            // included.
            for (int y : nbr[x]) if (!contains(path, path.length, y)) ++c;
        }
        return c;
    }

    private static int compare(int[] a, int[] b) {
        // Lexicographic over the common length; on a shared prefix the longer array is greater.
        for (int i = 0; i < Math.min(a.length, b.length); ++i) if (a[i] != b[i]) return a[i] - b[i];
        return a.length - b.length;
    }

    // ---------------------------------------------------------------- naming a parent

    /** A cited group on a parent atom. */
    private static class Cited {
        /**
         * Index in mol of the parent atom that carries the group.
         */
        final int atom;
        final String name;
        /**
         * True for names such as propan-2-yl, which take bis/tris and brackets.
         */
        final boolean compound;

        Cited(int atom, String name, boolean compound) {
            this.atom = atom;
            this.name = name;
            this.compound = compound;
        }
    }

    /**
     * Names the parent with its substituents. With attach >= 0 the parent is a substituent bonded
     * to the atom from at attach: it gets locant 1 and the "yl" ending, and characteristic groups
     * are all prefixes.
     */
    private String nameParent(Parent p, int attach, int from) {
        int len = p.atoms.length;
        List<Cited> suffixes = new ArrayList<Cited>();
        List<Cited> prefixes = new ArrayList<Cited>();
        String suffixName = null;
        for (int x : p.atoms) {
            for (int y : nbr[x]) {
                // from is the atom this substituent hangs on, so the scan does not turn back into
                // its parent; the parent's own atoms are not branches.
                if (y == from || contains(p.atoms, len, y)) continue;
                int g = groupAt(x, y);
                // Only the whole-molecule parent takes suffixes, and only for the principal group.
                if (attach < 0 && g == principal && g != NONE) {
                    if (g == ACID && bond(x, y) == 1) continue; // the OH of the acid is part of it
                    suffixes.add(new Cited(x, SUFFIX[g], false));
                    suffixName = SUFFIX[g];
                    continue;
                }
                // On a ring parent, an outside carboxy, formyl or cyano carbon becomes a suffix on
                // ring atom x, and its whole branch is consumed here.
                if (attach < 0 && p.ring && principal != NONE && ringSuffixCarbon(y) == principal) {
                    suffixName = RING_SUFFIX[principal];
                    suffixes.add(new Cited(x, suffixName, false));
                    continue;
                }
                if (g == ACID) {
                    // an acid carbon inside a substituent chain: oxo + hydroxy
                    prefixes.add(new Cited(x, bond(x, y) == 1 ? "hydroxy" : "oxo", false));
                    continue;
                }
                // A non-principal nitrile has no prefix in PREFIX and is refused.
                if (g == NITRILE) {
                    throw new IUPACNamer.UnsupportedError("Nitrile carbon in a chain that is not the parent");
                }
                if (g != NONE) {
                    prefixes.add(new Cited(x, PREFIX[g], false));
                    continue;
                }
                // Any other branch is named recursively from y; a name with locants or brackets is
                // marked compound.
                String s = substituentName(y, x);
                prefixes.add(new Cited(x, s, isCompound(s)));
            }
        }
        // Numberings: chain directions or ring starts and directions.
        List<int[]> numberings = new ArrayList<int[]>();
        // A ring has 2 × len numberings (every start, both directions) and a chain two (one per
        // end); loc maps atom indices to locants, with 0 for atoms off the parent.
        if (p.ring) {
            for (int s = 0; s < len; ++s) {
                for (int dir = -1; dir <= 1; dir += 2) {
                    int[] loc = new int[n];
                    // The double modulo keeps the index in range for dir = -1: with len 6, s 0 and
                    // k 1 it gives (-1 % 6 + 6) % 6 = 5.
                    for (int k = 0; k < len; ++k) loc[p.atoms[((s + dir * k) % len + len) % len]] = k + 1;
                    numberings.add(loc);
                }
            }
        } else {
            for (int dir = 0; dir < 2; ++dir) {
                int[] loc = new int[n];
                for (int k = 0; k < len; ++k) loc[p.atoms[dir == 0 ? k : len - 1 - k]] = k + 1;
                numberings.add(loc);
            }
        }
        List<String> alpha = alphabetical(prefixes);
        int[] best = null;
        int[][] bestKey = null;
        for (int[] loc : numberings) {
            // A retained ring must put its heteroatom at 1; otherwise a substituent must put its
            // attachment atom at 1. A chain substituent starts at attach, so one direction passes,
            // or both for a single carbon.
            if (p.hetero >= 0 ? loc[p.hetero] != 1 : attach >= 0 && loc[attach] != 1) continue;
            if (p.hetero >= 0 && attach >= 0) {
                // the attachment point of a heteroaromatic substituent comes first
                int[][] key = {{loc[attach]}, sortedLocants(prefixes, loc), alphaLocants(prefixes, alpha, loc)};
                if (best == null || compareKeys(key, bestKey) < 0) {
                    best = loc;
                    bestKey = key;
                }
                continue;
            }
            // Lowest locants are compared in order: suffixes, multiple bonds, all prefixes, then
            // prefixes in citation order; the first numbering wins a full tie.
            int[][] key = {
                sortedLocants(suffixes, loc), bondLocants(p, loc), sortedLocants(prefixes, loc), alphaLocants(prefixes, alpha, loc)
            };
            if (best == null || compareKeys(key, bestKey) < 0) {
                best = loc;
                bestKey = key;
            }
        }
        if (best == null) {
            throw new IUPACNamer.UnsupportedError("Cannot number the parent");
        }
        return assemble(p, best, suffixes, suffixName, prefixes, alpha, attach);
    }

    private static boolean isCompound(String s) {
        // A hyphen, a comma or an opening bracket marks a compound prefix, so 2-methylpropan-2-yl
        // is compound and methyl is not.
        return s.indexOf('-') >= 0 || s.indexOf(',') >= 0 || s.startsWith("(");
    }

    private static List<String> alphabetical(List<Cited> prefixes) {
        List<String> names = new ArrayList<String>();
        for (Cited c : prefixes) if (!names.contains(c.name)) names.add(c.name);
        // Sorted on letters only, so 2-methylpropan-2-yl sorts as methylpropanyl; each distinct
        // name appears once.
        Collections.sort(names, (a, b) -> alphaKey(a).compareTo(alphaKey(b)));
        return names;
    }

    /** The alphanumerical ordering key: letters only (locants and punctuation ignored). */
    private static String alphaKey(String s) {
        return s.replaceAll("[^a-z]", "");
    }

    private static int[] sortedLocants(List<Cited> l, int[] loc) {
        int[] r = new int[l.size()];
        for (int i = 0; i < r.length; ++i) r[i] = loc[l.get(i).atom];
        Arrays.sort(r);
        return r;
    }

    private static int[] alphaLocants(List<Cited> prefixes, List<String> alpha, int[] loc) {
        List<Integer> r = new ArrayList<Integer>();
        for (String name : alpha) {
            List<Integer> ls = new ArrayList<Integer>();
            // Locants are grouped by prefix in citation order, each group ascending, so the last
            // tiebreak favours low locants for the first cited prefix.
            for (Cited c : prefixes) if (c.name.equals(name)) ls.add(loc[c.atom]);
            Collections.sort(ls);
            r.addAll(ls);
        }
        return toArray(r);
    }

    /** The lower locants of the double and triple bonds, doubles first. */
    private int[] bondLocants(Parent p, int[] loc) {
        // Benzene and retained rings cite no bond locants, so their numberings are not ranked on
        // bonds.
        if (p.benzene || p.retained != null) return new int[0];
        List<Integer> r = new ArrayList<Integer>();
        int len = p.atoms.length;
        // A ring also has the closing bond from its last atom back to its first.
        int edges = p.ring ? len : len - 1;
        for (int k = 0; k < edges; ++k) {
            int a = p.atoms[k], b = p.atoms[(k + 1) % len];
            int o = bond(a, b);
            if (o == 2 || o == 3) r.add(lowerBondLocant(loc[a], loc[b], len, p.ring));
        }
        Collections.sort(r);
        return toArray(r);
    }

    private static int lowerBondLocant(int la, int lb, int len, boolean ring) {
        // A ring's closing bond joins locants len and 1 and gets locant len, so a bond between
        // atoms 1 and 6 of a six-ring gets 6.
        if (ring && Math.abs(la - lb) == len - 1) return Math.max(la, lb);
        return Math.min(la, lb);
    }

    /**
     * Compares one component at a time over the common length; all numberings of one parent give
     * components of equal length, so 0 means an exact tie.
     */
    private static int compareKeys(int[][] a, int[][] b) {
        for (int i = 0; i < a.length; ++i) {
            for (int k = 0; k < Math.min(a[i].length, b[i].length); ++k) {
                if (a[i][k] != b[i][k]) return a[i][k] - b[i][k];
            }
        }
        return 0;
    }

    private String assemble(Parent p, int[] loc, List<Cited> suffixes, String suffixName, List<Cited> prefixes,
                            List<String> alpha, int attach) {
        int len = p.atoms.length;
        // positions counts all cited groups, suffixes included.
        int positions = prefixes.size() + suffixes.size();
        // Locants are left out where every position is equivalent: a one- or two-carbon chain
        // or an unsaturated-free ring with one group.
        boolean omit = (!p.ring && len <= 2 && positions <= 1)
                || (p.ring && p.retained == null && positions <= 1 && bondLocants(p, loc).length == 0 && attach < 0)
                || (!p.ring && len == 1);
        // omit holds for a one- or two-carbon chain with at most one group, for a one-carbon chain
        // with any number of groups, and for an unnamed ring with at most one group, no multiple
        // bonds and no attachment.
        StringBuffer sb = new StringBuffer();
        for (String name : alpha) {
            List<Integer> ls = new ArrayList<Integer>();
            boolean compound = false;
            for (Cited c : prefixes) {
                if (c.name.equals(name)) {
                    ls.add(loc[c.atom]);
                    // compound follows from the name alone, so all entries with one name agree.
                    compound = c.compound;
                }
            }
            Collections.sort(ls);
            if (sb.length() > 0) sb.append('-');
            // Locants appear exactly when omit is false: the ring and short-chain omit cases allow
            // at most one group, and the one-carbon case fails len > 1. CCl4 (len 1, four chloro)
            // gives tetrachloro with no locants.
            if (!omit || ls.size() > 1 && len > 1 && !(p.ring && ls.size() == len)) {
                if (!omit || !(ls.size() == len)) sb.append(join(ls)).append('-');
            }
            // Compound names take bis/tris and others di/tri; a multiplied name containing a space
            // is bracketed.
            String mult = ls.size() > 1 ? (compound ? CMULT[ls.size()] : MULT[ls.size()]) : "";
            sb.append(mult);
            sb.append(compound || (mult.length() > 0 && needsBrackets(name)) ? "(" + name + ")" : name);
        }
        String prefixPart = sb.toString();
        // Parent hydride with unsaturation.
        String stem;
        String hydride;
        if (p.retained != null) {
            if (attach >= 0) {
                // A retained substituent drops a final e and cites its attachment locant, so
                // pyridine at 2 gives pyridin-2-yl and furan gives furan-2-yl.
                String r = p.retained.endsWith("e") ? p.retained.substring(0, p.retained.length() - 1) : p.retained;
                return prefixPart + r + "-" + loc[attach] + "-yl";
            }
            stem = p.retained;
            hydride = "";
        } else if (p.benzene) {
            // Benzene is benzen + e as a parent; as a substituent its name is set to phenyl below.
            stem = attach >= 0 ? "phen" : "benzen";
            hydride = attach >= 0 ? "" : "e";
        } else {
            stem = (p.ring ? "cyclo" : "") + (len < STEMS.length ? STEMS[len] : null);
            // STEMS reaches 20 atoms (icos), and longer parents are refused.
            if (len >= STEMS.length) throw new IUPACNamer.UnsupportedError("Chain too long");
            List<Integer> dbl = new ArrayList<Integer>(), tpl = new ArrayList<Integer>();
            int edges = p.ring ? len : len - 1;
            for (int k = 0; k < edges; ++k) {
                int a = p.atoms[k], b = p.atoms[(k + 1) % len];
                int o = bond(a, b);
                int l = lowerBondLocant(loc[a], loc[b], len, p.ring);
                if (o == 2) dbl.add(l);
                else if (o == 3) tpl.add(l);
            }
            Collections.sort(dbl);
            Collections.sort(tpl);
            // No bond locants for one- or two-atom parents, or for a ring with a single multiple
            // bond and no groups, such as cyclohexene.
            boolean bondLocs = !(len <= 2 || (p.ring && dbl.size() + tpl.size() == 1 && positions == 0));
            if (dbl.isEmpty() && tpl.isEmpty()) {
                hydride = "ane";
            } else {
                StringBuffer h = new StringBuffer();
                if (!dbl.isEmpty()) {
                    // An a joins the stem before a multiplied ending: buta-1,3-diene has stem
                    // buta, dbl [1,3] and ending -1,3-diene.
                    if (dbl.size() > 1) stem += "a";
                    h.append(bondLocs ? "-" + join(dbl) + "-" : "").append(MULT[dbl.size()]).append("en");
                }
                if (!tpl.isEmpty()) {
                    // Once a double-bond ending is present, only the double-bond count decides the
                    // a.
                    if (tpl.size() > 1 && dbl.isEmpty()) stem += "a";
                    h.append(bondLocs ? "-" + join(tpl) + "-" : "").append(MULT[tpl.size()]).append("yn");
                }
                // The en and yn endings share one final e, so pent-1-en-4-yne is -1-en, then
                // -4-yn, then e.
                h.append("e");
                hydride = h.toString();
            }
        }
        String parentName = stem + hydride;
        // A substituent has locant 1 at its attachment, so its yl ending takes no locant.
        if (attach >= 0) {
            // substituent: "yl" replaces the final "e" ("ane" -> "yl" for a chain end)
            if (p.benzene) {
                parentName = "phenyl";
            } else if (hydride.equals("ane")) {
                parentName = stem + "yl";
            } else {
                // Unsaturated endings lose their final e, so prop + -2-ene gives prop-2-enyl.
                parentName = stem + hydride.substring(0, hydride.length() - 1) + "yl";
            }
            return prefixPart + parentName;
        }
        if (suffixes.isEmpty()) {
            return prefixPart + parentName;
        }
        List<Integer> sl = new ArrayList<Integer>();
        for (Cited c : suffixes) sl.add(loc[c.atom]);
        Collections.sort(sl);
        String mult = MULT[sl.size()];
        // Aldehyde, acid and nitrile suffixes sit on chain ends, so on a chain they take no
        // locants.
        boolean terminal = suffixName.equals("al") || suffixName.equals("oic acid") || suffixName.equals("nitrile");
        String suffix = mult + suffixName;
        // Retained names of benzene with one suffix group.
        if (p.benzene && sl.size() == 1) {
            // Single-suffix benzenes use retained names such as benzoic acid and phenol, with any
            // prefixes still in front.
            String retained = suffixName.equals("carboxylic acid") ? "benzoic acid"
                    : suffixName.equals("carbaldehyde") ? "benzaldehyde"
                    : suffixName.equals("carbonitrile") ? "benzonitrile"
                    : suffixName.equals("ol") ? "phenol" : suffixName.equals("amine") ? "aniline" : null;
            if (retained != null) {
                return prefixPart + retained;
            }
        }
        // The final e is elided before a suffix starting with a vowel: ethane + ol gives ethanol,
        // but ethane + diol keeps it, giving ethane-1,2-diol.
        boolean vowel = "aeiouy".indexOf(suffix.charAt(0)) >= 0;
        String base = vowel && parentName.endsWith("e") ? parentName.substring(0, parentName.length() - 1) : parentName;
        if (terminal && !p.ring || omit) {
            return prefixPart + base + suffix;
        }
        // Propan-2-one comes out here: base propan, sl [2], suffix one.
        return prefixPart + base + "-" + join(sl) + "-" + suffix;
    }

    private static boolean needsBrackets(String name) {
        return name.indexOf(' ') >= 0;
    }

    private static String join(List<Integer> l) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < l.size(); ++i) {
            if (i > 0) sb.append(',');
            sb.append(l.get(i));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- substituents

    /** Names the substituent starting at atom y, bonded to the parent atom x. */
    private String substituentName(int y, int x) {
        MolAtom a = mol.getAtom(y);
        int z = a.getAtno();
        int b = bond(x, y);
        // Halogens are named by atomic number alone, whatever else they are bonded to.
        switch (z) {
            case 9: return "fluoro";
            case 17: return "chloro";
            case 35: return "bromo";
            case 53: return "iodo";
            default:
        }
        // Reached when groupAt found no group on this oxygen, for instance because it is charged
        // or x is not a carbon.
        if (z == 8 && nbr[y].length == 1) {
            return b == 2 ? "oxo" : "hydroxy";
        }
        if (z == 8 && nbr[y].length == 2) {
            // An ether oxygen: the branch beyond it is named as a carbon substituent from its far
            // atom, with y as the atom to skip.
            int other = nbr[y][0] == x ? nbr[y][1] : nbr[y][0];
            String alkyl = carbonSubstituent(other, y);
            // A plain yl name becomes oxy (methyl gives methoxy, phenyl gives phenoxy), and a
            // compound name is bracketed, as in (propan-2-yl)oxy.
            if (alkyl.endsWith("yl") && !isCompound(alkyl)) {
                String root = alkyl.substring(0, alkyl.length() - 2);
                return root.equals("phen") ? "phenoxy" : root + "oxy";
            }
            return "(" + alkyl + ")oxy";
        }
        // Nitro needs a positive N bonded to the parent atom and two oxygens, one double-bonded
        // and one with charge -1.
        if (z == 7 && a.getCharge() == 1 && nbr[y].length == 3) {
            int dblO = 0, negO = 0;
            for (int t : nbr[y]) {
                if (t == x) continue;
                MolAtom o = mol.getAtom(t);
                if (o.getAtno() == 8 && bond(y, t) == 2) ++dblO;
                if (o.getAtno() == 8 && o.getCharge() == -1) ++negO;
            }
            if (dblO == 1 && negO == 1) return "nitro";
        }
        if (z == 7 && nbr[y].length == 1 && hcount[y] == 2) return "amino";
        if (z == 16 && nbr[y].length == 1 && hcount[y] == 1) return "sulfanyl";
        if (z == 6 && nbr[y].length == 2) {
            int other = nbr[y][0] == x ? nbr[y][1] : nbr[y][0];
            // A carbon bonded only to x and to a terminal triple-bonded N is cyano; this test runs
            // before the general carbon naming.
            if (mol.getAtom(other).getAtno() == 7 && nbr[other].length == 1 && bond(y, other) == 3) return "cyano";
        }
        if (z == 6) {
            return carbonSubstituent(y, x);
        }
        throw new IUPACNamer.UnsupportedError("Unsupported substituent atom " + a.getSymbol());
    }

    /** Names a carbon substituent (alkyl, carboxy, phenyl, cycloalkyl) attached at y. */
    private String carbonSubstituent(int y, int x) {
        // A carboxy carbon branch is cited as carboxy before any ring or chain naming.
        if (isAcidCarbon(y)) return "carboxy";
        if (inRing[y]) {
            for (int[] r : rings) {
                if (contains(r, r.length, y)) {
                    // A ring branch is named as a ring parent attached at y, as in cyclohexyl or
                    // pyridin-2-yl.
                    return nameParent(ringParent(r), y, x);
                }
            }
        }
        // propan-2-yl and 2-methylpropan-2-yl
        List<Integer> methyls = new ArrayList<Integer>();
        int others = 0;
        for (int t : nbr[y]) {
            if (t == x) continue;
            if (isC(t) && !inRing[t] && nbr[t].length == 1 && bond(y, t) == 1) methyls.add(t);
            else ++others;
        }
        // Propan-2-yl needs exactly two methyl carbons besides x and one hydrogen on y; three
        // methyls give 2-methylpropan-2-yl.
        if (others == 0 && methyls.size() == 2 && hcount[y] == 1) return "propan-2-yl";
        if (others == 0 && methyls.size() == 3) return "2-methylpropan-2-yl";
        boolean[] allowed = new boolean[n];
        for (int i = 0; i < n; ++i) allowed[i] = isC(i) && !inRing[i];
        // Otherwise bestChain picks the chain that starts at y and never enters x, and it is named
        // with y at locant 1.
        Parent chain = bestChain(allowed, y, x);
        return nameParent(chain, y, x);
    }

    /** Retained names of simple acids. */
    private static String rewrite(String s) {
        // assemble gives ethanoic acid (ethane + oic acid, e elided before the vowel), which
        // becomes acetic acid here; only these exact whole names are replaced.
        if (s.equals("methanoic acid")) return "formic acid";
        if (s.equals("ethanoic acid")) return "acetic acid";
        return s;
    }
}
