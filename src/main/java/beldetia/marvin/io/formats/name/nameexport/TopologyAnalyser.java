package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Splits a molecule into the parts its name is made of: ring systems, carbon chains and
 * characteristic groups. For each fragment it chooses the parent part (through
 * {@link ParentFinder}), cites the principal characteristic groups as its suffixes and hangs
 * every other part on it as a substituent, recursively.
 */
class TopologyAnalyser {

    /** A bond from a part to a neighbouring part. */
    static class Neighbour {
        /** The index of the neighbouring part. */
        int neighbourIndex;
        /** The atom of the neighbouring part (in the named molecule). */
        MolAtom start;
        /** The atom of this part (in the named molecule). */
        MolAtom root;
        /** The part this neighbour is cited as a suffix of, if any. */
        Part isSuffixOf;
    }

    /** The charge of each fragment named, by its parent part. */
    private static final Map<Part, Integer> fragmentCharges = new WeakHashMap<Part, Integer>();

    private Molecule mol;
    private final int n;
    /** The alkyl atoms of esters (R of R-O-C(=O)-), named as the first word (methyl acetate). */
    private boolean[] esterRoot;
    /** Ring system index of each atom, -1 if not in a ring. */
    private int[] ringSystemOf;
    private RingSystem[] ringSystems;
    /** The dictionary group whose carbon is the atom, or null. */
    private GroupDictionary.Structure[] groupAt;
    /** For a heteroatom of a dictionary group, its carbon; else -1. */
    private int[] groupCarbonOf;
    /** Atoms already given to a part (phase B). */
    private boolean[] used;

    TopologyAnalyser(Molecule mol) {
        this.mol = mol;
        this.n = mol.getAtomCount();
    }

    /** The charge of the fragment whose parent the part is (0 if unknown). */
    static int fragmentCharge(Part p) {
        synchronized (fragmentCharges) {
            Integer q = fragmentCharges.get(p);
            return q == null ? 0 : q.intValue();
        }
    }

    /** The parent part of each fragment, with its substituents attached. */
    Part[] analyse() {
        // Order matters: splitEsters may replace mol with the split copy, so SSSR, ring systems
        // and groups must be computed after it. esterRoot must exist before the charge loop below.
        splitEsters();
        int[][] sssr = mol.getSSSR();
        findRingSystems(sssr);
        findGroups();
        used = new boolean[n];
        List<int[]> fragments = fragments();
        Part[] parts = new Part[fragments.size()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = analyseFragment(fragments.get(i));
            int q = 0;
            for (int a : fragments.get(i)) {
                // the alkyl word of an ester goes first, as a cation's would
                q += esterRoot[a] ? 1 : mol.getAtom(a).getCharge();
            }
            // The map is static and shared by all instances, and WeakHashMap is not thread-safe,
            // so every access locks it. An entry disappears once its part is no longer reachable.
            synchronized (fragmentCharges) {
                fragmentCharges.put(parts[i], q);
            }
        }
        return parts;
    }

    /**
     * Esters are named as alkyl alkanoates (functional class names, P-65.6.3.2): on a copy of
     * the molecule the bond from each ester oxygen to its alkyl carbon is cut, the oxygen
     * becomes the carboxylate's O- and the alkyl carbon keeps its hydrogens and gets the free
     * valence. The copy has the atoms in the same order, so atom indices stay valid.
     */
    private void splitEsters() {
        esterRoot = new boolean[n];
        List<int[]> cuts = new ArrayList<int[]>();
        for (int i = 0; i < n; i++) {
            MolAtom o = mol.getAtom(i);
            // Candidate ester oxygens are neutral and acyclic with exactly two heavy neighbours.
            if (o.getAtno() != 8 || o.getCharge() != 0 || GroupSearch.heavyDegree(o) != 2 || Chem.isRingAtom(o)) {
                continue;
            }
            MolAtom acyl = null;
            MolAtom alkyl = null;
            for (int k = 0; k < o.getBondCount(); k++) {
                MolAtom c = o.getLigand(k);
                if (c.getAtno() == 1) {
                    continue;
                }
                // A heavy neighbour that is not carbon, or any non-single bond, disqualifies this
                // oxygen. Both fields are reset so no cut is made.
                if (c.getAtno() != 6 || o.getBond(k).getType() != 1) {
                    acyl = alkyl = null;
                    break;
                }
                if (isAcylCarbon(c)) {
                    // A second acyl carbon on one oxygen means an anhydride. It is rejected before
                    // any cut is recorded.
                    if (acyl != null) {
                        throw new IUPACNamer.UnsupportedError("Anhydrides are not supported");
                    }
                    acyl = c;
                } else {
                    alkyl = c;
                }
            }
            if (acyl != null && alkyl != null) {
                // A cut is stored as {oxygen index, alkyl carbon index} in the original numbering.
                cuts.add(new int[] {i, mol.indexOf(alkyl)});
            }
        }
        if (cuts.isEmpty()) {
            return;
        }
        // Checked only when at least one ester was found; a plain acid is still named normally.
        for (int i = 0; i < n; i++) {
            if (GroupSearch.find(mol.getAtom(i)) == GroupDictionary.CARBOXYLIC_ACID) {
                // the acid is the senior group; the ester would be an (acyloxy) prefix
                throw new IUPACNamer.UnsupportedError("Esters of acids are not supported");
            }
        }
        // Sets the clone's implicit hydrogen counts explicitly. The cut below then leaves the
        // alkyl carbon with its own hydrogens, and the lost bond becomes its free valence.
        Molecule copy = mol.cloneMolecule();
        for (int i = 0; i < n; i++) {
            copy.getAtom(i).setImplicitHcount(mol.getAtom(i).getImplicitHcount());
        }
        for (int[] c : cuts) {
            MolAtom o = copy.getAtom(c[0]);
            MolAtom r = copy.getAtom(c[1]);
            copy.removeBond(o.getBondTo(r));
            // The oxygen keeps the acyl bond and becomes a bare O-, so the acid half is named as a
            // carboxylate.
            o.setCharge(-1);
            o.setImplicitHcount(0);
            esterRoot[c[1]] = true;
        }
        // All later analysis works on the copy, whose atoms have the same indices.
        // SubmoleculeBuilder's static molecule is set to it as well, so the parts built later
        // refer to the same atoms as mol.
        mol = copy;
        SubmoleculeBuilder.globalMolecule = copy;
    }

    /** An acyclic carbon with a terminal =O: the carbonyl carbon of an acid derivative. */
    private static boolean isAcylCarbon(MolAtom c) {
        if (Chem.isRingAtom(c)) {
            return false;
        }
        for (int k = 0; k < c.getBondCount(); k++) {
            MolAtom l = c.getLigand(k);
            // The oxygen must be terminal: double-bonded, with this carbon as its only heavy
            // neighbour.
            if (l.getAtno() == 8 && c.getBond(k).getType() == 2 && GroupSearch.heavyDegree(l) == 1) {
                return true;
            }
        }
        return false;
    }

    /** An atom other than hydrogen, or a hydrogen without heavy neighbours (H+, H-). */
    private boolean heavy(int i) {
        MolAtom a = mol.getAtom(i);
        if (a.getAtno() != 1) {
            return true;
        }
        for (int k = 0; k < a.getBondCount(); k++) {
            if (a.getLigand(k).getAtno() != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each connected component of heavy atoms becomes one fragment, with its atom indices sorted
     * ascending.
     */
    private List<int[]> fragments() {
        List<int[]> r = new ArrayList<int[]>();
        boolean[] seen = new boolean[n];
        for (int i = 0; i < n; i++) {
            if (seen[i] || !heavy(i)) {
                continue;
            }
            List<Integer> l = new ArrayList<Integer>();
            List<Integer> stack = new ArrayList<Integer>();
            stack.add(i);
            seen[i] = true;
            while (!stack.isEmpty()) {
                int a = stack.remove(stack.size() - 1);
                l.add(a);
                MolAtom at = mol.getAtom(a);
                for (int j = 0; j < at.getBondCount(); j++) {
                    int b = mol.indexOf(at.getLigand(j));
                    if (!seen[b] && heavy(b)) {
                        seen[b] = true;
                        stack.add(b);
                    }
                }
            }
            Collections.sort(l);
            int[] f = new int[l.size()];
            for (int k = 0; k < f.length; k++) {
                f[k] = l.get(k);
            }
            r.add(f);
        }
        return r;
    }

    private void findRingSystems(int[][] sssr) {
        ringSystemOf = new int[n];
        java.util.Arrays.fill(ringSystemOf, -1);
        if (sssr.length == 0) {
            ringSystems = new RingSystem[0];
            return;
        }
        RingSystemRecognizer.RingTree tree = new RingSystemRecognizer.RingTree(mol);
        ringSystems = tree.ringSystems;
        for (int s = 0; s < ringSystems.length; s++) {
            // Any connection between ring systems is treated as spiro and rejected.
            if (ringSystems[s].connections.size() > 0) {
                throw new IUPACNamer.UnsupportedError("Spiro ring systems are not supported");
            }
            int[][] rings = ringSystems[s].getRings();
            for (int[] ring : rings) {
                for (int a : ring) {
                    ringSystemOf[a] = s;
                }
            }
        }
    }

    private void findGroups() {
        groupAt = new GroupDictionary.Structure[n];
        groupCarbonOf = new int[n];
        java.util.Arrays.fill(groupCarbonOf, -1);
        for (int i = 0; i < n; i++) {
            // Ring atoms never carry a dictionary group.
            if (ringSystemOf[i] >= 0) {
                continue;
            }
            GroupDictionary.Structure g = GroupSearch.find(mol.getAtom(i));
            if (g == null) {
                continue;
            }
            groupAt[i] = g;
            MolAtom c = mol.getAtom(i);
            for (int j = 0; j < c.getBondCount(); j++) {
                MolAtom l = c.getLigand(j);
                // Terminal heteroatoms on a group carbon are assigned to that carbon. For a
                // carboxylic acid carbon, both oxygens point to it.
                if (l.getAtno() != 1 && l.getAtno() != 6 && GroupSearch.heavyDegree(l) == 1) {
                    groupCarbonOf[mol.indexOf(l)] = i;
                }
            }
        }
    }

    /** A terminal heteroatom named as a one-atom group (OH, =O, NH2, Cl...). */
    private boolean isSimpleGroupAtom(int i) {
        MolAtom a = mol.getAtom(i);
        if (ringSystemOf[i] >= 0 || groupCarbonOf[i] >= 0 || a.getAtno() == 6 || a.getAtno() == 1 || isNitroOxygen(i)) {
            return false;
        }
        return GroupSearch.heavyDegree(a) == 1 && (SimpleGroup.isGroup(a) || SimpleGroup.isGroup2(a));
    }

    /** An acyclic neutral O, S, Se or Te with single bonds to two carbons (an ether link). */
    private boolean isEtherLink(int i) {
        MolAtom a = mol.getAtom(i);
        if (ringSystemOf[i] >= 0 || !Chem.isEtherAnalog(a) || a.getCharge() != 0 || GroupSearch.heavyDegree(a) != 2) {
            return false;
        }
        for (int k = 0; k < a.getBondCount(); k++) {
            if (a.getLigand(k).getAtno() != 1 && (a.getLigand(k).getAtno() != 6 || a.getBond(k).getType() != 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An acyclic nitrogen with single bonds to two or three carbons (a secondary or tertiary
     * amine), or its cation with up to four; next to an acyl carbon it would be a substituted
     * amide, which is not named.
     */
    private boolean isAmineLink(int i) {
        MolAtom a = mol.getAtom(i);
        int d = GroupSearch.heavyDegree(a);
        // Allowed ranges: a neutral N with 2 or 3 heavy neighbours, or an N+ with 2 to 4.
        if (a.getAtno() != 7 || ringSystemOf[i] >= 0 || a.getCharge() < 0 || a.getCharge() > 1 || d < 2
                || d > 3 + a.getCharge()) {
            return false;
        }
        for (int k = 0; k < a.getBondCount(); k++) {
            MolAtom l = a.getLigand(k);
            if (l.getAtno() == 1) {
                continue;
            }
            if (l.getAtno() != 6 || a.getBond(k).getType() != 1) {
                return false;
            }
            // Ring carbons are exempt from the acyl check, because isAcylCarbon already returns
            // false for them.
            if (ringSystemOf[mol.indexOf(l)] < 0 && isAcylCarbon(l)) {
                throw new IUPACNamer.UnsupportedError("Substituted amides are not supported");
            }
        }
        return true;
    }

    /** A terminal O- or S- on a carbon (an alcoholate or thiolate), not part of a dictionary group. */
    private boolean isOlate(int i) {
        MolAtom a = mol.getAtom(i);
        if ((a.getAtno() != 8 && a.getAtno() != 16) || a.getCharge() != -1 || groupCarbonOf[i] >= 0
                || GroupSearch.heavyDegree(a) != 1 || isNitroOxygen(i)) {
            return false;
        }
        int nb = heavyNeighbour(i);
        return mol.getAtom(nb).getAtno() == 6 && a.getBondTo(mol.getAtom(nb)).getType() == 1;
    }

    /** The N of a nitro group: two terminal oxygens and one carbon. */
    private boolean isNitro(int i) {
        MolAtom a = mol.getAtom(i);
        if (a.getAtno() != 7 || ringSystemOf[i] >= 0 || GroupSearch.heavyDegree(a) != 3) {
            return false;
        }
        // q sums the N charge and the oxygen charges and must be zero. Both N(=O)=O and
        // [N+](=O)[O-] pass, for example +1 + 0 - 1 = 0.
        int o = 0, c = 0, q = a.getCharge();
        for (int k = 0; k < a.getBondCount(); k++) {
            MolAtom l = a.getLigand(k);
            if (l.getAtno() == 8 && GroupSearch.heavyDegree(l) == 1) {
                o++;
                q += l.getCharge();
            } else if (l.getAtno() == 6) {
                c++;
            }
        }
        return o == 2 && c == 1 && q == 0;
    }

    private boolean isNitroOxygen(int i) {
        MolAtom a = mol.getAtom(i);
        if (a.getAtno() != 8 || GroupSearch.heavyDegree(a) != 1) {
            return false;
        }
        int nb = heavyNeighbour(i);
        return nb >= 0 && mol.getAtom(nb).getAtno() == 7 && isNitro(nb);
    }

    private boolean isChainAtom(int i) {
        return ringSystemOf[i] < 0 && mol.getAtom(i).getAtno() == 6;
    }

    private int heavyNeighbour(int i) {
        MolAtom a = mol.getAtom(i);
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getLigand(j).getAtno() != 1) {
                return mol.indexOf(a.getLigand(j));
            }
        }
        return -1;
    }

    /** The parent of one fragment with everything attached. */
    private Part analyseFragment(int[] atoms) {
        for (int a : atoms) {
            // Single-atom fragments (ions, parent hydrides) are exempt from this check.
            if (ringSystemOf[a] < 0 && groupCarbonOf[a] < 0 && !isChainAtom(a) && !isSimpleGroupAtom(a)
                    && !isEtherLink(a) && !isAmineLink(a) && !isNitro(a) && !isNitroOxygen(a) && !isOlate(a)
                    && atoms.length > 1) {
                throw new IUPACNamer.UnsupportedError("Acyclic " + mol.getAtom(a).getSymbol()
                        + " linking parts is not supported");
            }
            // A one-atom group must sit on an acyclic carbon or a ring atom.
            if (isSimpleGroupAtom(a) && !isChainAtom(heavyNeighbour(a)) && ringSystemOf[heavyNeighbour(a)] < 0) {
                throw new IUPACNamer.UnsupportedError("Group on " + mol.getAtom(heavyNeighbour(a)).getSymbol()
                        + " is not supported");
            }
        }
        // A lone carbon is not taken here; it goes on to the chain path, which names it as a
        // one-carbon chain.
        if (atoms.length == 1 && !isChainAtom(atoms[0]) && ringSystemOf[atoms[0]] < 0) {
            used[atoms[0]] = true;
            return new AtomPart(mol.getAtom(atoms[0]));
        }
        int ester = -1;
        for (int a : atoms) {
            if (esterRoot[a]) {
                // At most one ester alkyl is allowed per fragment. A fragment that has one is
                // named only as the alkyl word, with no parent selection.
                if (ester >= 0) {
                    throw new IUPACNamer.UnsupportedError("Esters of polyols are not supported");
                }
                ester = a;
            }
        }
        if (ester >= 0) {
            return alkylWord(ester);
        }
        Part parent = chooseParent(atoms);
        // chooseParent throws unless the parent is a SimplePart, so this cast cannot fail.
        SimplePart p = (SimplePart) parent;
        markUsed(p);
        // The principal juniority is computed before regrouping. Chain suffix groups of that
        // juniority keep their locant, and the rest become prefixes.
        int principal = principalJuniority(p);
        // dictionary groups of the parent chain that are not principal become prefixes
        if (p.modifiers.suffixGroups != null) {
            ArrayList<CharacteristicGroup> groups = p.modifiers.suffixGroups;
            int[] locs = p.modifiers.suffixLocants;
            p.modifiers.suffixGroups = null;
            p.modifiers.suffixLocants = null;
            for (int i = 0; i < groups.size(); i++) {
                CharacteristicGroup g = groups.get(i);
                if (g.suffixJuniority() == principal) {
                    p.modifiers.addSuffixGroup(locs[i], g);
                } else {
                    p.addSubstituent(g);
                }
            }
        }
        // Runs after markUsed, so the parent's own atoms are never attached to it again.
        attachAll(p, principal);
        for (int i = 0; i < p.getAtomCount(); i++) {
            MolAtom o = SubmoleculeBuilder.originalAtom(p.getAtom(i));
            if (o.getRadicalCount() > 0) {
                p.setRadical(p.getAtom(i), 0);
            }
        }
        return p;
    }

    /** The alkyl part of an ester, with its free valence at the atom that was bonded to the oxygen. */
    private SimplePart alkylWord(int x) {
        SimplePart p;
        if (ringSystemOf[x] >= 0) {
            p = ringPart(systemAtoms(ringSystemOf[x]), ringSystemOf[x]);
        } else {
            // The chain must pass through x, the atom that lost the oxygen, because the free
            // valence goes there.
            p = chainPart(chooseChain(tree(x, new boolean[n], true), x, false), false);
        }
        markUsed(p);
        MolAtom local = SubmoleculeBuilder.localAtom(mol.getAtom(x), p.originalMolecule);
        p.radical = local;
        p.modifiers.setEnding(p.originalMolecule.indexOf(local), Chem.ylSuffix(1));
        // MAX_VALUE means no juniority matches, so everything on the alkyl word becomes a prefix.
        attachAll(p, Integer.MAX_VALUE);
        return p;
    }

    private void markUsed(SimplePart p) {
        for (int i = 0; i < p.getAtomCount(); i++) {
            used[SubmoleculeBuilder.indexOf(p.getAtom(i))] = true;
        }
        // On chains, the heteroatoms of each group carbon are consumed with it, because chainPart
        // already cited them as a group.
        if (p instanceof Chain) {
            for (int c : ((Chain) p).chain) {
                markGroupAtoms(c);
            }
        }
    }

    private void markGroupAtoms(int carbon) {
        if (groupAt[carbon] == null) {
            return;
        }
        for (int i = 0; i < n; i++) {
            if (groupCarbonOf[i] == carbon) {
                used[i] = true;
            }
        }
    }

    // ---- parent selection (phase A) ----

    /** The candidate parts of the fragment (ring systems, principal chains, groups) and the parent among them. */
    private Part chooseParent(int[] atoms) {
        List<Part> cands = new ArrayList<Part>();
        List<int[]> candAtoms = new ArrayList<int[]>();
        boolean[] inSystem = new boolean[ringSystems.length];
        // Shared across the loop, so each tree of acyclic carbons gives exactly one candidate
        // chain.
        boolean[] seenChain = new boolean[n];
        for (int a : atoms) {
            int s = ringSystemOf[a];
            if (s >= 0 && !inSystem[s]) {
                inSystem[s] = true;
                int[] sa = systemAtoms(s);
                cands.add(ringPart(sa, s));
                candAtoms.add(sa);
            } else if (s < 0 && isChainAtom(a) && !seenChain[a]) {
                int[] tree = tree(a, seenChain, false);
                int[] chain = chooseChain(tree, -1, true);
                cands.add(chainPart(chain, true));
                candAtoms.add(chain);
            }
        }
        // Single-atom groups, amines and olates are added as candidates, so ParentFinder can count
        // them as suffixes of their neighbours.
        for (int a : atoms) {
            if (isSimpleGroupAtom(a)) {
                cands.add(SimpleGroup.lookup(mol.getAtom(heavyNeighbour(a)), mol.getAtom(a)));
                candAtoms.add(new int[] {a});
            } else if (isAmineLink(a)) {
                cands.add(new AmineGroup(mol.getAtom(heavyNeighbour(a)), mol.getAtom(a)));
                candAtoms.add(new int[] {a});
            } else if (isOlate(a)) {
                cands.add(new OlateGroup(mol.getAtom(heavyNeighbour(a)), mol.getAtom(a)));
                candAtoms.add(new int[] {a});
            }
        }
        Part[] parts = cands.toArray(new Part[cands.size()]);
        Neighbour[][] neighbours = new Neighbour[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            List<Neighbour> l = new ArrayList<Neighbour>();
            for (int j = 0; j < parts.length; j++) {
                if (i == j) {
                    continue;
                }
                // One Neighbour is created per bond between the two candidates, in each direction.
                // The cost grows with the square of both the part count and the atom count.
                for (int x : candAtoms.get(i)) {
                    for (int y : candAtoms.get(j)) {
                        if (mol.getAtom(x).getBondTo(mol.getAtom(y)) != null) {
                            Neighbour nb = new Neighbour();
                            nb.neighbourIndex = j;
                            nb.root = mol.getAtom(x);
                            nb.start = mol.getAtom(y);
                            l.add(nb);
                        }
                    }
                }
            }
            neighbours[i] = l.toArray(new Neighbour[l.size()]);
        }
        // a group is never chosen: its neighbour counts it as a suffix, which ranks the neighbour
        // above the group itself
        Part parent = ParentFinder.parent(parts, neighbours);
        if (!(parent instanceof SimplePart)) {
            throw new IUPACNamer.UnsupportedError("No parent hydride found");
        }
        return parent;
    }

    private int[] systemAtoms(int s) {
        List<Integer> l = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            if (ringSystemOf[i] == s) {
                l.add(i);
            }
        }
        int[] r = new int[l.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = l.get(i);
        }
        return r;
    }

    /** The connected unused chain carbons around a (substituent chains leave out carbons of acid-like groups). */
    private int[] tree(int a, boolean[] seen, boolean substituent) {
        List<Integer> l = new ArrayList<Integer>();
        List<Integer> stack = new ArrayList<Integer>();
        stack.add(a);
        seen[a] = true;
        while (!stack.isEmpty()) {
            int x = stack.remove(stack.size() - 1);
            l.add(x);
            MolAtom at = mol.getAtom(x);
            for (int j = 0; j < at.getBondCount(); j++) {
                int y = mol.indexOf(at.getLigand(j));
                // In a substituent tree, carbons of dictionary groups that have no prefix name are
                // left out of the chain.
                if (!seen[y] && isChainAtom(y) && !(used != null && used[y])
                        && !(substituent && groupAt[y] != null && groupAt[y].prefix == null)) {
                    seen[y] = true;
                    stack.add(y);
                }
            }
        }
        int[] r = new int[l.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = l.get(i);
        }
        return r;
    }

    /** The juniority of the most senior group on or at the atom, MAX_VALUE if none. */
    private int groupJuniority(int a) {
        int j = Integer.MAX_VALUE;
        if (groupAt[a] != null) {
            j = groupAt[a].juniority();
        }
        MolAtom at = mol.getAtom(a);
        for (int k = 0; k < at.getBondCount(); k++) {
            j = Math.min(j, linkedGroupJuniority(a, mol.indexOf(at.getLigand(k))));
        }
        return j;
    }

    /**
     * The suffix juniority of the one-atom group at atom b on atom a (OH, =O, NH2, NHR, O-),
     * MAX_VALUE if b is no such group or cannot be a suffix.
     */
    private int linkedGroupJuniority(int a, int b) {
        int s = -1;
        if (isSimpleGroupAtom(b)) {
            s = SimpleGroup.lookup(mol.getAtom(a), mol.getAtom(b)).suffixJuniority();
        } else if (isAmineLink(b)) {
            s = AmineGroup.juniority(mol.getAtom(b));
        } else if (isOlate(b)) {
            s = OlateGroup.juniority(mol.getAtom(b));
        }
        // A value of 0 or less, or the initial -1, means no suffix group. Lower values are more
        // senior.
        return s > 0 ? s : Integer.MAX_VALUE;
    }

    /**
     * The principal chain among the tree's atoms (P-44.3): most principal groups, then the
     * longest, then most multiple bonds, most double bonds, most substituents. With
     * through >= 0 the chain must contain that atom.
     */
    private int[] chooseChain(int[] tree, int through, boolean parent) {
        // Only parent chains count principal groups; substituent chains pass -1, which skips the
        // group count in score.
        int best = Integer.MAX_VALUE;
        for (int a : tree) {
            best = Math.min(best, groupJuniority(a));
        }
        int[] bestPath = null;
        int[] bestScore = null;
        for (int i = 0; i < tree.length; i++) {
            // Starting j at i also tries single-atom paths. Every pair of atoms is tried, with one
            // BFS each.
            for (int j = i; j < tree.length; j++) {
                int[] path = path(tree, tree[i], tree[j]);
                if (path == null || through >= 0 && Util.indexOf(through, path) < 0) {
                    continue;
                }
                int[] score = score(path, parent ? best : -1);
                // Only a strictly better score replaces the current best, so on ties the first
                // pair found wins.
                if (bestScore == null || Util.pointToPointComparison(score, bestScore) > 0) {
                    bestScore = score;
                    bestPath = path;
                }
            }
        }
        return bestPath;
    }

    private int[] score(int[] path, int principal) {
        int groups = 0, multiple = 0, dbl = 0, subs = 0;
        for (int k = 0; k < path.length; k++) {
            int a = path[k];
            MolAtom at = mol.getAtom(a);
            if (principal >= 0 && principal != Integer.MAX_VALUE) {
                if (groupAt[a] != null && groupAt[a].juniority() == principal) {
                    groups++;
                }
                for (int q = 0; q < at.getBondCount(); q++) {
                    int b = mol.indexOf(at.getLigand(q));
                    if (linkedGroupJuniority(a, b) == principal) {
                        groups++;
                    }
                }
            }
            for (int q = 0; q < at.getBondCount(); q++) {
                int b = mol.indexOf(at.getLigand(q));
                // Counts heavy neighbours off the path, except the carbon's own group heteroatoms.
                if (at.getLigand(q).getAtno() != 1 && Util.indexOf(b, path) < 0 && groupCarbonOf[b] != a) {
                    subs++;
                }
            }
            if (k > 0) {
                int t = at.getBondTo(mol.getAtom(path[k - 1])).getType();
                if (t > 1) {
                    multiple++;
                }
                if (t == 2) {
                    dbl++;
                }
            }
        }
        // Order of the criteria: principal groups, length, multiple bonds, double bonds,
        // substituents.
        return new int[] {groups, path.length, multiple, dbl, subs};
    }

    /** The path from a to b within the tree atoms (a tree has one), or null. */
    private int[] path(int[] tree, int a, int b) {
        Map<Integer, Integer> prev = new HashMap<Integer, Integer>();
        List<Integer> queue = new ArrayList<Integer>();
        queue.add(a);
        prev.put(a, -1);
        for (int qi = 0; qi < queue.size(); qi++) {
            int x = queue.get(qi);
            if (x == b) {
                break;
            }
            MolAtom at = mol.getAtom(x);
            for (int j = 0; j < at.getBondCount(); j++) {
                int y = mol.indexOf(at.getLigand(j));
                if (!prev.containsKey(y) && Util.indexOf(y, tree) >= 0) {
                    prev.put(y, x);
                    queue.add(y);
                }
            }
        }
        if (!prev.containsKey(b)) {
            return null;
        }
        List<Integer> l = new ArrayList<Integer>();
        // The path runs from b back to a. For a-x-b the result is {b, x, a}.
        for (int x = b; x != -1; x = prev.get(x)) {
            l.add(x);
        }
        int[] r = new int[l.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = l.get(i);
        }
        return r;
    }

    // ---- parts ----

    /** A chain part of the atoms in chain order; its dictionary groups go in as suffix groups (parent) or prefixes. */
    private Chain chainPart(int[] chain, boolean parent) {
        SubmoleculeBuilder b = new SubmoleculeBuilder(mol);
        for (int a : chain) {
            b.addAtom(a);
        }
        Chain c = new Chain(b.getMolecule(), b.atomIndexMap.toArray());
        // The index i in the chain array is the position given to the group.
        for (int i = 0; i < chain.length; i++) {
            GroupDictionary.Structure g = groupAt[chain[i]];
            if (g != null) {
                CharacteristicGroup cg = new CharacteristicGroup.Dictionary(mol.getAtom(chain[i]), mol.getAtom(chain[i]), g, true);
                if (parent) {
                    c.modifiers.addSuffixGroup(i, cg);
                } else {
                    c.addSubstituent(cg);
                }
            }
        }
        return c;
    }

    private SimplePart ringPart(int[] atoms, int s) {
        SubmoleculeBuilder b = new SubmoleculeBuilder(mol);
        for (int a : atoms) {
            b.addAtom(a);
        }
        Molecule sub = b.getMolecule();
        int[] map = b.atomIndexMap.toArray();
        int[][] rings = ringSystems[s].getRings();
        int[][] local = new int[rings.length][];
        for (int i = 0; i < rings.length; i++) {
            local[i] = new int[rings[i].length];
            for (int k = 0; k < rings[i].length; k++) {
                // Translates ring atom indices into the submolecule's numbering.
                local[i][k] = Util.indexOf(rings[i][k], map);
            }
        }
        return ringPart(sub, map, new RingSystem(sub, local));
    }

    /** The part naming a ring system: a retained ring, a monocycle, a benzo-heterocycle or a special fused system. */
    static SimplePart ringPart(Molecule sub, int[] atomIndexMap, RingSystem rs) {
        SimplePart p = Search.cyclic(sub, atomIndexMap);
        if (p != null) {
            return p;
        }
        if (rs.getRings().length == 1) {
            return new Monocycle(sub, atomIndexMap);
        }
        if (rs.getRings().length == 2 && HeteroAnalyser.hasHeteroAtoms(sub)) {
            p = BenzoHeterocycle.create(sub, atomIndexMap);
            if (p != null) {
                return p;
            }
        }
        p = SpecialFusedRingSystem.create(sub, atomIndexMap, rs);
        if (p != null) {
            return p;
        }
        throw new IUPACNamer.UnsupportedError("Fused ring system is not supported");
    }

    // ---- substituents (phase B) ----

    /** The juniority of the suffix groups the parent takes: the most senior group on it. */
    private int principalJuniority(SimplePart p) {
        int j = Integer.MAX_VALUE;
        for (int i = 0; i < p.getAtomCount(); i++) {
            int a = SubmoleculeBuilder.indexOf(p.getAtom(i));
            if (p instanceof Chain) {
                j = Math.min(j, groupJuniority(a));
            } else {
                j = Math.min(j, groupJuniority(a));
                // For a ring, a -COOH, -CHO or -CN group hanging on a ring atom also decides the
                // suffix, since dictionary groups are always acyclic.
                MolAtom at = mol.getAtom(a);
                for (int k = 0; k < at.getBondCount(); k++) {
                    int c = mol.indexOf(at.getLigand(k));
                    if (groupAt[c] != null && isLoneGroupCarbon(c, a)) {
                        j = Math.min(j, groupAt[c].juniority());
                    }
                }
            }
        }
        return j;
    }

    /** A group carbon whose only carbon neighbour is the atom (a -COOH, -CHO, -CN on it). */
    private boolean isLoneGroupCarbon(int c, int on) {
        MolAtom at = mol.getAtom(c);
        for (int k = 0; k < at.getBondCount(); k++) {
            int x = mol.indexOf(at.getLigand(k));
            // Hydrogens, the atom on, and c's own group heteroatoms are allowed; any other heavy
            // neighbour disqualifies c.
            if (x != on && at.getLigand(k).getAtno() != 1 && groupCarbonOf[x] != c) {
                return false;
            }
        }
        return true;
    }

    /** Attaches the parts bonded to the part; principal groups become suffixes of the parent. */
    private void attachAll(SimplePart part, int principal) {
        for (int i = 0; i < part.getAtomCount(); i++) {
            MolAtom a = SubmoleculeBuilder.originalAtom(part.getAtom(i));
            int ai = mol.indexOf(a);
            for (int k = 0; k < a.getBondCount(); k++) {
                MolAtom l = a.getLigand(k);
                int li = mol.indexOf(l);
                // used stops already named parts, including the part's own atoms and the parent,
                // from being attached twice.
                if (l.getAtno() == 1 || used[li]) {
                    continue;
                }
                int order = a.getBond(k).getType();
                if (isSimpleGroupAtom(li)) {
                    used[li] = true;
                    CharacteristicGroup g = (CharacteristicGroup) SimpleGroup.lookup(a, l);
                    // Ketones flagged as non-suffix stay prefixes even at the principal juniority.
                    if (principal != Integer.MAX_VALUE && g.suffixJuniority() == principal && !g.isNonSuffixKetone()) {
                        part.modifiers.addSuffixGroup(i, g);
                    } else {
                        part.addSubstituent(g);
                    }
                } else if (ringSystemOf[li] >= 0) {
                    // The whole ring system becomes one substituent, with its free valence set by
                    // the bond order.
                    SimplePart rp = ringPart(systemAtoms(ringSystemOf[li]), ringSystemOf[li]);
                    markUsed(rp);
                    hang(part, rp, a, l, order);
                } else if (groupAt[li] != null && isLoneGroupCarbon(li, ai)) {
                    used[li] = true;
                    markGroupAtoms(li);
                    CharacteristicGroup g = new CharacteristicGroup.Dictionary(l, a, groupAt[li], false);
                    // on a chain the principal groups are in the chain (-oic acid); one more on a
                    // branch is cited as a prefix (carboxy)
                    if (principal != Integer.MAX_VALUE && g.suffixJuniority() == principal && !(part instanceof Chain)) {
                        part.modifiers.addSuffixGroup(i, g);
                    } else {
                        part.addSubstituent(g);
                    }
                } else if (isOlate(li)) {
                    used[li] = true;
                    OlateGroup g = new OlateGroup(a, l);
                    if (principal == g.suffixJuniority()) {
                        part.modifiers.addSuffixGroup(i, g);
                    } else {
                        part.addSubstituent(g);
                    }
                } else if (isNitro(li)) {
                    used[li] = true;
                    // Marks every neighbour of the nitro N, which covers both oxygens and the
                    // already used atom a.
                    for (int q = 0; q < l.getBondCount(); q++) {
                        used[mol.indexOf(l.getLigand(q))] = true;
                    }
                    part.addSubstituent(new NitroGroup(a, l));
                } else if (isAmineLink(li)) {
                    used[li] = true;
                    AmineGroup g = new AmineGroup(a, l);
                    // As a suffix, the nitrogen's other carbons become N-substituents of the
                    // parent; otherwise they hang on the amino prefix.
                    boolean suffix = principal == g.suffixJuniority();
                    if (suffix) {
                        part.modifiers.addSuffixGroup(i, g);
                    }
                    // the other carbons on the nitrogen: N-substituents of the parent, or of the amino prefix
                    for (int q = 0; q < l.getBondCount(); q++) {
                        MolAtom x = l.getLigand(q);
                        int xi = mol.indexOf(x);
                        if (x.getAtno() == 1 || used[xi]) {
                            continue;
                        }
                        SimplePart sub = ringSystemOf[xi] >= 0 ? ringPart(systemAtoms(ringSystemOf[xi]), ringSystemOf[xi])
                                : chainPart(chooseChain(tree(xi, new boolean[n], true), xi, false), false);
                        markUsed(sub);
                        // Bond order 1, because isAmineLink accepts only single bonds to carbon.
                        hang(suffix ? part : g, sub, l, x, 1);
                    }
                    if (!suffix) {
                        part.addSubstituent(g);
                    }
                } else if (isEtherLink(li)) {
                    used[li] = true;
                    MolAtom x = null;
                    // isEtherLink guarantees exactly two heavy neighbours, so x ends up as the
                    // carbon other than a.
                    for (int q = 0; q < l.getBondCount(); q++) {
                        if (l.getLigand(q) != a && l.getLigand(q).getAtno() != 1) {
                            x = l.getLigand(q);
                        }
                    }
                    int xi = mol.indexOf(x);
                    // A used carbon on the far side means the ether leads back into atoms that are
                    // already named.
                    if (used[xi]) {
                        throw new IUPACNamer.UnsupportedError("Ether ring closure is not supported");
                    }
                    SimplePart sub;
                    if (ringSystemOf[xi] >= 0) {
                        sub = ringPart(systemAtoms(ringSystemOf[xi]), ringSystemOf[xi]);
                    } else {
                        sub = chainPart(chooseChain(tree(xi, new boolean[n], true), xi, false), false);
                    }
                    markUsed(sub);
                    OxyPart op = new OxyPart(a, l, sub);
                    hang(op, sub, l, x, 1);
                    part.addSubstituent(op);
                } else if (isChainAtom(li)) {
                    // The substituent chain must contain li, the atom bonded to the part.
                    int[] tree = tree(li, new boolean[n], true);
                    int[] chain = chooseChain(tree, li, false);
                    Chain cp = chainPart(chain, false);
                    markUsed(cp);
                    hang(part, cp, a, l, order);
                } else {
                    throw new IUPACNamer.UnsupportedError("Substituent " + l.getSymbol() + " is not supported");
                }
            }
        }
    }

    /** Hangs a substituent part on the parent atom a by its atom l, with the free valence ending. */
    private void hang(Part parent, SimplePart sub, MolAtom a, MolAtom l, int order) {
        // The free valence sits at the sub's local copy of l, and its ending follows the bond
        // order.
        MolAtom local = SubmoleculeBuilder.localAtom(l, sub.originalMolecule);
        sub.root = a;
        sub.radical = local;
        sub.modifiers.setEnding(sub.originalMolecule.indexOf(local), Chem.ylSuffix(order));
        // Part and group parents receive the sub as a substituent; any other parent is only
        // recorded with setParent.
        if (parent instanceof SimplePart) {
            parent.addSubstituent(sub);
        } else if (parent instanceof CharacteristicGroup) {
            parent.addSubstituent(sub, 0);
        } else {
            sub.setParent(parent);
        }
        // Recursive call with MAX_VALUE, so substituents never take suffixes. The recursion depth
        // follows how deeply substituents nest.
        attachAll(sub, Integer.MAX_VALUE);
    }

    /**
     * A secondary or tertiary amine nitrogen: the suffix -amine, or the prefix (alkylamino); its
     * cation: -aminium, azaniumyl.
     */
    static class AmineGroup extends CharacteristicGroup {
        /** The juniority of a neutral amine (as for the one-atom -NH2 group). */
        static final int JUNIORITY = GroupDictionary.Structure.seniority(19, 0, 0);

        /** The suffix juniority of the amine nitrogen: a cation ranks with the cations. */
        static int juniority(MolAtom n) {
            return n.getCharge() > 0 ? SimpleGroup.ionSeniority(n) : JUNIORITY;
        }

        AmineGroup(MolAtom root, MolAtom nitrogen) {
            super(root);
            this.radical = nitrogen;
            setRootBond(root.getBondTo(nitrogen));
        }

        @Override
        int suffixJuniority() {
            return juniority(radical);
        }

        @Override
        boolean isAmine() {
            return true;
        }

        @Override
        int getCharge() {
            return radical.getCharge();
        }

        @Override
        String getPrefixNameEnd() {
            return radical.getCharge() > 0 ? "azaniumyl" : "amino";
        }

        @Override
        String getSuffixName() {
            return radical.getCharge() > 0 ? "aminium" : "amine";
        }

        @Override
        String getParentName() {
            return "azane";
        }

        @Override
        boolean complex() {
            return groupSubstituents != null && !groupSubstituents.isEmpty();
        }

        /** The prefix with the substituents on the nitrogen: (ethylamino), (diethylamino). */
        @Override
        String getName() {
            if (!complex()) {
                return getPrefixNameEnd();
            }
            java.util.TreeMap<String, Integer> names = new java.util.TreeMap<String, Integer>();
            for (Part p : groupSubstituents) {
                String s = p.getPrefixName();
                // Complex or hyphenated prefixes are enclosed, and a name that already has
                // parentheses gets square brackets.
                if (p.complex() || s.indexOf('-') >= 0) {
                    s = (s.indexOf('(') >= 0 ? "[" + s + "]" : "(" + s + ")");
                }
                Integer c = names.get(s);
                // The TreeMap sorts the prefixes alphabetically and merges identical ones. Two
                // ethyl groups give the multiplier of 2 followed by "ethylamino".
                names.put(s, c == null ? 1 : c + 1);
            }
            StringBuilder sb = new StringBuilder();
            for (java.util.Map.Entry<String, Integer> e : names.entrySet()) {
                sb.append(Chem.multiplier(e.getValue())).append(e.getKey());
            }
            return sb.append(getPrefixNameEnd()).toString();
        }
    }

    /** An alcoholate or thiolate oxygen: the suffix -olate, -thiolate, or the prefix oxido, sulfido. */
    static class OlateGroup extends CharacteristicGroup {

        OlateGroup(MolAtom root, MolAtom atom) {
            super(root);
            this.radical = atom;
            setRootBond(root.getBondTo(atom));
        }

        /** Anions rank first among the suffixes (class 4), by their element. */
        static int juniority(MolAtom a) {
            // The element's seniority breaks ties within the anion class.
            return GroupDictionary.Structure.seniority(4, Chem.seniority(a.getAtno()), 0);
        }

        @Override
        int suffixJuniority() {
            return juniority(radical);
        }

        @Override
        int getCharge() {
            return -1;
        }

        @Override
        String getPrefixNameEnd() {
            return radical.getAtno() == 8 ? "oxido" : "sulfido";
        }

        @Override
        String getSuffixName() {
            return radical.getAtno() == 8 ? "olate" : "thiolate";
        }

        @Override
        String getParentName() {
            return getSuffixName();
        }
    }

    /** A nitro group (always a prefix). */
    static class NitroGroup extends CharacteristicGroup {
        NitroGroup(MolAtom root, MolAtom nitrogen) {
            super(root);
            this.radical = nitrogen;
            setRootBond(root.getBondTo(nitrogen));
        }

        @Override
        String getPrefixNameEnd() {
            return "nitro";
        }

        @Override
        String getSuffixName() {
            return "nitro";
        }

        @Override
        String getParentName() {
            return "nitro";
        }
    }

    /**
     * A substituent joined through an ether-like atom: methoxy, ethoxy, phenoxy (contracted),
     * else (pentyloxy), (methylsulfanyl).
     */
    static class OxyPart extends Part {
        private final MolAtom link;
        private final SimplePart sub;

        OxyPart(MolAtom root, MolAtom link, SimplePart sub) {
            super(root);
            this.link = link;
            this.sub = sub;
            this.radical = link;
        }

        private boolean contracted(String s) {
            return link.getAtno() == 8 && (s.equals("methyl") || s.equals("ethyl") || s.equals("propyl")
                    || s.equals("butyl") || s.equals("phenyl"));
        }

        @Override
        String getName() {
            String s = sub.getName();
            if (contracted(s)) {
                // Example: "methyl" loses "yl" to give "meth", then becomes "methoxy". Only oxygen
                // links are contracted.
                return s.substring(0, s.length() - 2) + "oxy";
            }
            switch (link.getAtno()) {
                case 8: return s + "oxy";
                case 16: return s + "sulfanyl";
                case 34: return s + "selanyl";
                // isEtherLink admits only O, S, Se and Te, so the default case here is tellurium.
                default: return s + "tellanyl";
            }
        }

        @Override
        boolean complex() {
            // A contracted name like methoxy is simple; every other name is complex and gets
            // parenthesised.
            return !contracted(sub.getName());
        }

        @Override
        int getParentRootBondStereo() {
            return 0;
        }
    }

    /**
     * A fragment of one atom: a monoatomic ion (sodium, chloride), a parent hydride
     * (oxidane, azane) or its ion (azanium, hydroxide).
     */
    static class AtomPart extends Part {
        private final MolAtom atom;

        AtomPart(MolAtom atom) {
            super(atom);
            this.atom = atom;
        }

        @Override
        int getCharge() {
            return atom.getCharge();
        }

        @Override
        String getName() {
            int z = atom.getAtno();
            int q = atom.getCharge();
            int h = Chem.getNonIsotopeHCount(atom);
            String hydride = hydrideName(z);
            if (q < 0) {
                // Hydroxide is checked first because it takes precedence over the hydride-derived
                // name.
                if (z == 8 && h == 1 && q == -1) {
                    return "hydroxide";
                }
                if (h == 0 && Chem.anionName(z) != null) {
                    return Chem.anionName(z);
                }
                if (hydride != null) {
                    StringBuffer sb = new StringBuffer(hydride);
                    // Example: "azane" drops its final vowel before "ide" to give "azanide"; with
                    // "ium" it gives "azanium".
                    Util.appendRemovingVowel("ide", sb);
                    return sb.toString();
                }
            } else if (q > 0) {
                if (h > 0 && hydride != null) {
                    StringBuffer sb = new StringBuffer(hydride);
                    Util.appendRemovingVowel("ium", sb);
                    return sb.toString();
                }
                String e = z == 1 ? "hydron" : Chem.elementName(z);
                if (e != null) {
                    // Hydrogen, the alkali and alkaline-earth metals, Al, Zn and Ag take no charge
                    // in the name. Other elements get it appended, for example "(2+)".
                    boolean fixed = z == 1 || z == 3 || z == 11 || z == 19 || z == 37 || z == 55 || z == 4
                            || z == 12 || z == 20 || z == 38 || z == 56 || z == 13 || z == 30 || z == 47;
                    return fixed ? e : e + "(" + q + "+)";
                }
            } else {
                // A neutral atom is named as its hydride only if it has hydrogens; otherwise it
                // gets the element name.
                if (hydride != null && h > 0) {
                    return hydride;
                }
                String e = Chem.elementName(z);
                if (e != null) {
                    return e;
                }
            }
            throw new IUPACNamer.UnsupportedError("Cannot name " + atom.getSymbol() + (q != 0 ? " " + q : ""));
        }

        private static String hydrideName(int z) {
            switch (z) {
                case 7: return "azane";
                case 8: return "oxidane";
                case 15: return "phosphane";
                case 16: return "sulfane";
                case 34: return "selane";
                case 9: return "fluorane";
                case 17: return "chlorane";
                case 35: return "bromane";
                case 53: return "iodane";
                case 5: return "borane";
                case 14: return "silane";
                default: return null;
            }
        }
    }
}
