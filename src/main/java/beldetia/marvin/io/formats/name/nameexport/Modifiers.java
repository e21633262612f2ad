package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

/**
 * What modifies the name of a parent: substituent prefixes, suffix groups, multiple bonds
 * (ene, yne), ionic suffixes, the free valence ending, stereo and isotope descriptors. Atoms
 * are the local atom indices of the part; the numbering (locant of each local atom) is
 * chosen by {@link #bestNumberings} and used when the name is printed.
 */
class Modifiers {

    /** A suffix on one atom (ium, ide). */
    static class Suffix {
        String suffix;
        int atom;

        Suffix(String suffix, int atom) {
            this.suffix = suffix;
            this.atom = atom;
        }
    }

    private final SimplePart part;
    /** Substituent list, null when there is none. */
    ArrayList substituents;
    /** The principal characteristic groups cited as suffixes, null when there is none. */
    ArrayList<CharacteristicGroup> suffixGroups;
    /** The atom of each suffix group. */
    int[] suffixLocants;
    /** Ionic suffixes. */
    ArrayList<Suffix> suffixes = new ArrayList<Suffix>();
    boolean rootBondDescribedInParent;
    int rootBondStereo;

    private String ending;
    private int endingAtom = -1;
    private final IntVector bondAtom1 = new IntVector();
    private final IntVector bondAtom2 = new IntVector();
    private final IntVector bondType = new IntVector();
    private final IntVector bondStereo = new IntVector();
    private final IntVector chiralAtoms = new IntVector();
    private final IntVector chiralities = new IntVector();
    private final IntVector isotopeAtoms = new IntVector();
    private final IntVector isotopes = new IntVector();
    /** The numbering used by the last print. */
    private int[] lastNumbering;

    Modifiers(SimplePart part) {
        this.part = part;
    }

    // ---- building ----

    CharacteristicGroup suffixGroup(int i) {
        return suffixGroups.get(i);
    }

    void addSuffixGroup(int atom, CharacteristicGroup g) {
        if (suffixGroups == null) {
            suffixGroups = new ArrayList<CharacteristicGroup>();
            suffixLocants = new int[0];
        }
        g.setParent(part);
        suffixGroups.add(g);
        int[] l = new int[suffixLocants.length + 1];
        System.arraycopy(suffixLocants, 0, l, 0, suffixLocants.length);
        l[suffixLocants.length] = atom;
        suffixLocants = l;
    }

    void addSubstituent(int atom, Part p) {
        if (substituents == null) {
            substituents = new ArrayList();
        }
        substituents.add(new Substituent(atom, p));
    }

    void addChiralAtom(int atom, int chirality) {
        chiralAtoms.add(atom);
        chiralities.add(chirality);
    }

    void addIsotope(int atom, int massno) {
        isotopeAtoms.add(atom);
        isotopes.add(massno);
    }

    void addCumulativeSuffix(int atom, String suffix) {
        suffixes.add(new Suffix(suffix, atom));
    }

    /** A double (2) or triple (3) bond between two atoms of the part, with its E/Z (Chem.getEZ). */
    void addBond(int a1, int a2, int type, int stereo) {
        bondAtom1.add(a1);
        bondAtom2.add(a2);
        bondType.add(type);
        bondStereo.add(stereo);
    }

    String getEnding() {
        return ending;
    }

    void setEnding(String end) {
        ending = end;
        if (end == null) {
            endingAtom = -1;
        }
    }

    /** The free valence ending (yl, ylidene) at an atom. */
    void setEnding(int atom, String end) {
        ending = end;
        endingAtom = atom;
    }

    int getNumberOfSubstituents() {
        return substituents == null ? 0 : substituents.size();
    }

    /** The number of numeric locants the name would cite (free valence included, N-locants not). */
    int getNumberOfLocants() {
        int n = bondType.size() + suffixes.size();
        if (substituents != null) {
            for (Object o : substituents) {
                if (((Substituent) o).atom >= 0) {
                    n++;
                }
            }
        }
        if (suffixGroups != null) {
            for (CharacteristicGroup g : suffixGroups) {
                if (!g.eatCarbon) {
                    n++;
                }
            }
        }
        if (endingAtom >= 0) {
            n++;
        }
        return n;
    }

    boolean hasNoBonds() {
        return bondType.isEmpty();
    }

    boolean isEmpty() {
        return substituents == null && suffixGroups == null && bondType.isEmpty() && suffixes.isEmpty()
                && ending == null && chiralAtoms.isEmpty() && isotopeAtoms.isEmpty();
    }

    /** The juniority of the most senior suffix group (lower is more senior). */
    int suffixGroupsJuniority() {
        int j = Integer.MAX_VALUE;
        if (suffixGroups != null) {
            for (CharacteristicGroup g : suffixGroups) {
                j = Math.min(j, g.suffixJuniority());
            }
        }
        return j;
    }

    // ---- numbering ----

    /** Locants of the atoms under the numbering; special locants stay as they are. */
    private static int[] locants(int[] num, IntVector atoms) {
        int[] r = new int[atoms.size()];
        for (int i = 0; i < r.length; i++) {
            int a = atoms.get(i);
            r[i] = a < 0 ? a : num[a];
        }
        return r;
    }

    private IntVector suffixAtoms() {
        IntVector v = new IntVector();
        if (endingAtom >= 0) {
            v.add(endingAtom);
        }
        if (suffixLocants != null) {
            for (int i = 0; i < suffixLocants.length; i++) {
                v.add(suffixLocants[i]);
            }
        }
        for (Suffix s : suffixes) {
            v.add(s.atom);
        }
        return v;
    }

    /**
     * The locant of each multiple bond (of the type, or all with 0): the lower one of its atoms,
     * except for the bond closing a ring from the last atom to atom 1, which takes the higher.
     */
    private int[] bondLocants(int[] num, int type) {
        IntVector v = new IntVector();
        for (int i = 0; i < bondType.size(); i++) {
            if (type == 0 || bondType.get(i) == type) {
                int l1 = num[bondAtom1.get(i)];
                int l2 = num[bondAtom2.get(i)];
                boolean closure = part.cyclic() && Math.abs(l1 - l2) > 1;
                v.add(closure ? Math.max(l1, l2) : Math.min(l1, l2));
            }
        }
        return v.toArray();
    }

    private IntVector substituentAtoms() {
        IntVector v = new IntVector();
        if (substituents != null) {
            for (Object o : substituents) {
                v.add(((Substituent) o).atom);
            }
        }
        return v;
    }

    /** Locants of the prefixes in the order of citation (alphanumerical). */
    private int[] citedPrefixLocants(int[] num) {
        List<Substituent> subs = sortedSubstituents();
        int[] r = new int[subs.size()];
        for (int i = 0; i < r.length; i++) {
            int a = subs.get(i).atom;
            r[i] = a < 0 ? a : num[a];
        }
        return r;
    }

    /**
     * The numberings giving lowest locants (P-31.1.4): to the principal characteristic groups
     * and free valences, then to the multiple bonds together, then to the double bonds, then
     * to the prefixes together, then to the prefix cited first.
     */
    int[][][] bestNumberings(int[][][] numberings) {
        ArrayList<int[][]> list = new ArrayList<int[][]>();
        for (int i = 0; i < numberings.length; i++) {
            if (numberings[i] != null && numberings[i][1] != null) {
                list.add(numberings[i]);
            }
        }
        int[][][] m = Util.intArrayArrayArray(list);
        final IntVector sa = suffixAtoms();
        final IntVector pa = substituentAtoms();
        m = new NumberingComparator() {
            int compare(int[] n1, int[] n2) {
                return Util.setComparison(locants(n1, sa), locants(n2, sa));
            }
        }.bestNumberings(m);
        m = new NumberingComparator() {
            int compare(int[] n1, int[] n2) {
                return Util.setComparison(bondLocants(n1, 0), bondLocants(n2, 0));
            }
        }.bestNumberings(m);
        m = new NumberingComparator() {
            int compare(int[] n1, int[] n2) {
                return Util.setComparison(bondLocants(n1, 2), bondLocants(n2, 2));
            }
        }.bestNumberings(m);
        m = new NumberingComparator() {
            int compare(int[] n1, int[] n2) {
                return Util.setComparison(locants(n1, pa), locants(n2, pa));
            }
        }.bestNumberings(m);
        m = new NumberingComparator() {
            int compare(int[] n1, int[] n2) {
                return Util.pointToPointComparison(citedPrefixLocants(n1), citedPrefixLocants(n2));
            }
        }.bestNumberings(m);
        return m;
    }

    // ---- printing ----

    /** The substituents sorted by their prefix names, alphanumerically. */
    private List<Substituent> sortedSubstituents() {
        ArrayList<Substituent> l = new ArrayList<Substituent>();
        if (substituents != null) {
            for (Object o : substituents) {
                l.add((Substituent) o);
            }
        }
        Collections.sort(l, new Comparator<Substituent>() {
            public int compare(Substituent a, Substituent b) {
                return alphaKey(prefixName(a.part)).compareTo(alphaKey(prefixName(b.part)));
            }
        });
        return l;
    }

    /**
     * The prefix name of a substituent, enclosed when it has locants or substituents: in
     * parentheses, or in brackets or braces around names that have them already (P-16.5.4).
     */
    private static String prefixName(Part p) {
        String n = p.getPrefixName();
        if (p.complex() || needsBrackets(n)) {
            if (n.indexOf('[') >= 0) {
                return "{" + n + "}";
            }
            if (n.indexOf('(') >= 0) {
                return "[" + n + "]";
            }
            return "(" + n + ")";
        }
        return n;
    }

    private static boolean needsBrackets(String n) {
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            if (Character.isDigit(c) || c == ',' || c == '-') {
                return true;
            }
        }
        return false;
    }

    /** The sorting key of a prefix: its letters only (the multiplier of a compound prefix counts). */
    private static String alphaKey(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetter(c) && !(Character.isUpperCase(c) && i + 1 < s.length() && s.charAt(i + 1) == '-')) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private boolean showLocants(int[] num) {
        IntVector all = substituentAtoms();
        return part.needsLocants(locants(num, all), false);
    }

    private static String join(int[] locs) {
        int[] s = locs.clone();
        java.util.Arrays.sort(s);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(Util.locant(s[i]));
        }
        return sb.toString();
    }

    /**
     * Writes the substituent prefixes: grouped by name, multiplied (di, bis), with locants,
     * in alphanumerical order.
     *
     * @return true if the prefixes make the complete name (never here)
     */
    boolean printPrefix(int[] num, int[] primes, StringBuffer buf) {
        if (substituents == null) {
            return false;
        }
        lastNumbering = num;
        TreeMap<String, IntVector> groups = new TreeMap<String, IntVector>();
        TreeMap<String, String> keys = new TreeMap<String, String>();
        for (Substituent s : sortedSubstituents()) {
            String n = prefixName(s.part);
            IntVector v = groups.get(n);
            if (v == null) {
                v = new IntVector();
                groups.put(n, v);
                keys.put(alphaKey(n) + "\u0000" + n, n);
            }
            v.add(s.atom < 0 ? s.atom : num == null ? 0 : num[s.atom]);
        }
        boolean loc = num != null && showLocants(num);
        for (String k : keys.values()) {
            IntVector v = groups.get(k);
            if (loc) {
                Util.appendDash(buf);
                buf.append(join(v.toArray())).append('-');
            }
            int n = v.size();
            if (k.startsWith("(") || k.startsWith("[") || k.startsWith("{")) {
                if (n > 1) {
                    buf.append(n == 2 ? "bis" : n == 3 ? "tris" : Chem.greek(n) + "kis");
                }
            } else {
                buf.append(Chem.multiplier(n));
            }
            buf.append(k);
        }
        return false;
    }

    /** Appends a word after the stem, with its locants; the stem loses its final e before a vowel. */
    private static void appendWithLocants(StringBuffer buf, String locs, String word) {
        int n = buf.length();
        if (n > 0 && word.length() > 0 && "aeiouy".indexOf(word.charAt(0)) >= 0 && buf.charAt(n - 1) == 'e') {
            buf.setLength(n - 1);
        }
        if (locs != null) {
            if (buf.length() > 0 && buf.charAt(buf.length() - 1) != '-') {
                buf.append('-');
            }
            buf.append(locs).append('-');
        }
        buf.append(word);
    }

    /**
     * Writes the endings after the stem: multiple bonds (ene, yne), suffix groups, ionic
     * suffixes and the free valence.
     *
     * @param stemLocants whether locants are cited even where they could be omitted
     * @param hydro whether the parent has heteroatoms (unused by the chain and ring stems here)
     */
    void printSuffix(int[] num, int[] primes, boolean stemLocants, boolean hydro, StringBuffer buf) {
        lastNumbering = num;
        boolean loc = num != null && (stemLocants || part.needsLocants(new int[0], false));
        // a bond of a two-atom chain needs no locant (1,2-dichloroethene)
        boolean bondLoc = loc && (part.cyclic() || part.getAtomCount() != 2);
        // multiple bonds: the stem "ane" was cut, "en"/"yn" follow
        int[] dbl = num == null ? new int[0] : bondLocants(num, 2);
        int[] tpl = num == null ? new int[0] : bondLocants(num, 3);
        if (dbl.length + tpl.length > 0) {
            if ((dbl.length > 0 ? dbl.length : tpl.length) > 1 && buf.length() > 0 && "aeiou".indexOf(buf.charAt(buf.length() - 1)) < 0) {
                buf.append('a');
            }
            if (dbl.length > 0) {
                appendWithLocants(buf, bondLoc ? join(dbl) : null, Chem.multiplier(dbl.length) + "ene");
            }
            if (tpl.length > 0) {
                appendWithLocants(buf, bondLoc ? join(tpl) : null, Chem.multiplier(tpl.length) + "yne");
            }
        }
        if (suffixGroups != null) {
            // every suffix group is of the principal kind; all are cited with one multiplier
            CharacteristicGroup g0 = suffixGroups.get(0);
            String word = g0.getSuffixName();
            int n = suffixGroups.size();
            IntVector atoms = new IntVector();
            for (int i = 0; i < n; i++) {
                atoms.add(suffixLocants[i]);
            }
            String mult = Chem.multiplier(n);
            if (part.isBenzene() && n == 1 && g0.group != null && !g0.eatCarbon
                    && buf.toString().endsWith("benzene")) {
                // retained names (P-65.1.1.1, P-66.1.1.1.1, P-66.5.1.1.1, P-66.6.1.1.1)
                buf.setLength(buf.length() - 7);
                GroupDictionary.Structure g = g0.group;
                buf.append(g == GroupDictionary.CARBOXYLATE ? "benzoate" : g == GroupDictionary.AMIDE ? "benzamide"
                        : g == GroupDictionary.NITRILE ? "benzonitrile" : g == GroupDictionary.ALDEHYDE ? "benzaldehyde"
                        : "benzoic acid");
            } else if (part.isBenzene() && n == 1 && (word.equals("ol") || word.equals("olate") || word.equals("amine")
                    || word.equals("aminium")) && buf.toString().endsWith("benzene")) {
                // retained names (P-63.1.1, P-62.2.1.1.1, P-73.1.1.2)
                buf.setLength(buf.length() - 7);
                buf.append(word.equals("amine") ? "aniline" : word.equals("aminium") ? "anilinium" : "phen" + word);
            } else {
                boolean eaten = g0.eatCarbon && g0.group != null;
                String locs = loc && !eaten && num != null ? join(locants(num, atoms)) : null;
                if (mult.length() > 0 && locs == null) {
                    buf.append(mult).append(word);
                } else {
                    appendWithLocants(buf, locs, mult + word);
                }
            }
        }
        for (Suffix s : suffixes) {
            appendWithLocants(buf, loc && num != null ? Util.locant(num[s.atom]) : null, s.suffix);
        }
        if (ending != null && endingAtom >= 0) {
            int l = num == null ? 1 : num[endingAtom];
            String b = buf.toString();
            if (part.isBenzene() && b.endsWith("benzene") && ending.equals("yl")) {
                buf.setLength(buf.length() - 7);
                buf.append("phenyl");
            } else if (l == 1 && b.endsWith("ane") && (part.cyclic() || suffixGroups == null && suffixes.isEmpty())) {
                buf.setLength(buf.length() - 3);
                buf.append(ending);
            } else {
                // the free valence of a two-atom chain is at atom 1 (ethenyl)
                boolean cite = loc && (part.cyclic() || part.getAtomCount() != 2);
                appendWithLocants(buf, cite ? Util.locant(l) : null, ending);
            }
        }
    }

    /** The name with its stereo descriptors in front ((2R)-butan-2-ol, (2E)-but-2-ene). */
    String getFullName(String name) {
        if (lastNumbering == null) {
            return name;
        }
        TreeMap<Integer, String> d = new TreeMap<Integer, String>();
        for (int i = 0; i < chiralAtoms.size(); i++) {
            int c = chiralities.get(i);
            d.put(lastNumbering[chiralAtoms.get(i)], c == MolAtom.CHIRALITY_R ? "R" : c == MolAtom.CHIRALITY_S ? "S" : "");
        }
        for (int i = 0; i < bondType.size(); i++) {
            int s = bondStereo.get(i);
            if (s == MolBond.TRANS || s == MolBond.CIS) {
                d.put(Math.min(lastNumbering[bondAtom1.get(i)], lastNumbering[bondAtom2.get(i)]), s == MolBond.TRANS ? "E" : "Z");
            }
        }
        StringBuilder sb = new StringBuilder("(");
        for (java.util.Map.Entry<Integer, String> e : d.entrySet()) {
            if (e.getValue().length() == 0) {
                continue;
            }
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(Util.locant(e.getKey())).append(e.getValue());
        }
        if (sb.length() == 1) {
            return name;
        }
        return sb.append(")-").append(name).toString();
    }
}
