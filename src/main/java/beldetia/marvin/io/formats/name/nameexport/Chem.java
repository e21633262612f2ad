package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Chemical tables of the name export: element seniorities, numerical terms, replacement
 * prefixes, radical and ion suffixes.
 */
class Chem {

    /** Heteroatoms by decreasing seniority (P-22.2.1 replacement order: O > S > ... > Hg). */
    private static final int[] HETERO_ORDER = {8, 16, 34, 52, 7, 15, 33, 51, 83, 14, 32, 50, 82, 5, 13, 31, 49, 81, 80};

    /** Parent hydride seniority (P-44.1.2): N > P > As > Sb > Bi > Si > Ge > Sn > Pb > B > Al > Ga > In > Tl > O > S > Se > Te > C. */
    private static final int[] PARENT_ORDER = {7, 15, 33, 51, 83, 14, 32, 50, 82, 5, 13, 31, 49, 81, 8, 16, 34, 52, 6};

    /** Larger than every seniority that {@link #seniority(int)} gives. */
    static final int MAX_SENIORITY = HETERO_ORDER.length + 1;

    /** Free valence endings by the bond order to the parent: -yl, -ylidene, -ylidyne. */
    static final String[] substituentEnding = {"", "yl", "ylidene", "ylidyne"};

    private static final String[] UNITS = {"", "hen", "do", "tri", "tetra", "penta", "hexa", "hepta", "octa", "nona"};
    private static final String[] TENS = {"", "deca", "cosa", "triaconta", "tetraconta", "pentaconta", "hexaconta",
            "heptaconta", "octaconta", "nonaconta"};
    private static final String[] LOW = {"", "mono", "di", "tri", "tetra", "penta", "hexa", "hepta", "octa", "nona",
            "deca", "undeca"};

    private Chem() {}

    /**
     * Replacement seniority of a heteroatom: MAX_SENIORITY - 1 for oxygen down to 1 for mercury,
     * -1 for carbon and the elements without one.
     */
    static int seniority(int atno) {
        for (int i = 0; i < HETERO_ORDER.length; i++) {
            if (HETERO_ORDER[i] == atno) {
                // HETERO_ORDER has 19 entries, so MAX_SENIORITY is 20. Oxygen at index 0 gives 19,
                // nitrogen at index 4 gives 15, and mercury at index 18 gives 1.
                return MAX_SENIORITY - 1 - i;
            }
        }
        return -1;
    }

    /** Seniority of an element as the atom of a parent hydride; carbon 0, others -1. */
    static int parentSeniority(int atno) {
        for (int i = 0; i < PARENT_ORDER.length; i++) {
            if (PARENT_ORDER[i] == atno) {
                // PARENT_ORDER has 19 entries, so nitrogen gives 18 and carbon, the last entry,
                // gives 0.
                return PARENT_ORDER.length - 1 - i;
            }
        }
        return -1;
    }

    /** The numerical term of n as used in compound names (tetra, undeca, icosa, ...). */
    static String greek(int n) {
        // This covers 0 and 2..11 (greek(0) is ""); 1 is handled below.
        if (n < LOW.length && n != 1) {
            return LOW[n];
        }
        if (n == 1) {
            return "mono";
        }
        // 20 is special because the general rule would give "" + "cosa".
        if (n == 20) {
            return "icosa";
        }
        if (n < 100) {
            // A units digit of 1 reads "hen" and 2 reads "do". Examples: 21 gives "henicosa", 12
            // gives "dodeca", 35 gives "pentatriaconta".
            String u = n % 10 == 1 ? "hen" : UNITS[n % 10];
            if (n / 10 == 2) {
                return u + "cosa";
            }
            return u + TENS[n / 10];
        }
        // From 100 on, the number is written in digits.
        return Integer.toString(n);
    }

    /** The multiplying prefix of n (di, tri, tetra, ...); none for 1. */
    static String multiplier(int n) {
        if (n == 1) {
            return "";
        }
        return greek(n);
    }

    /** The alkane stem of a chain of n carbons (meth, eth, prop, but, pent, ...). */
    static String alkaneStem(int n) {
        switch (n) {
            // The first four stems are retained names and are not built from greek.
            case 1: return "meth";
            case 2: return "eth";
            case 3: return "prop";
            case 4: return "but";
            case 11: return "undec";
            default:
                String g = greek(n);
                // The final "a" of the numerical term is dropped: 6 gives "hexa" and then "hex".
                // For n = 0, greek gives "" and substring throws.
                return g.substring(0, g.length() - 1);
        }
    }

    /** The free valence ending for rc free valences (or charge) on one atom. */
    static String ylSuffix(int rc) {
        int n = Math.abs(rc);
        // The sign is ignored, so -2 gives ylidene. Counts above 3 fall back to "yl".
        return n < substituentEnding.length ? substituentEnding[n] : "yl";
    }

    /**
     * The replacement ("a") prefix of an element: oxa, thia, aza, ...; "carba" for carbon, null
     * for elements without one.
     */
    static String aPrefixForAtom(int atno, boolean allowCarbon, boolean hantzschWidman) {
        switch (atno) {
            case 6: return allowCarbon ? "carba" : null;
            case 7: return "aza";
            case 8: return "oxa";
            case 16: return "thia";
            case 34: return "selena";
            case 52: return "tellura";
            case 15: return "phospha";
            case 33: return "arsa";
            case 51: return "stiba";
            case 83: return "bisma";
            case 14: return "sila";
            case 32: return "germa";
            case 50: return "stanna";
            case 82: return "plumba";
            case 5: return "bora";
            case 13: return "alumina";
            case 31: return "galla";
            case 49: return "indiga";
            case 81: return "thalla";
            case 80: return "mercura";
            default: return null;
        }
    }

    static boolean isHalogen(MolAtom a) {
        int z = a.getAtno();
        return z == 9 || z == 17 || z == 35 || z == 53 || z == 85;
    }

    /** Oxygen and the chalcogens, which link two parts as -oxy-, -sulfanyl- and the like. */
    static boolean isEtherAnalog(MolAtom a) {
        int z = a.getAtno();
        return z == 8 || z == 16 || z == 34 || z == 52;
    }

    /** The CIP chirality of the atom in its molecule (8 = R, 16 = S), 0 if none. */
    static int getChirality(MolAtom a) {
        // An atom outside a molecule, or not found in it, has no chirality.
        MoleculeGraph g = a.getParent();
        if (g == null) {
            return 0;
        }
        int i = g.indexOf(a);
        if (i < 0) {
            return 0;
        }
        int c = g.getChirality(i);
        // Any chirality value other than R or S is reported as 0.
        return c == MolAtom.CHIRALITY_R || c == MolAtom.CHIRALITY_S ? c : 0;
    }

    /**
     * The CIP E/Z (Parity module) of the named molecule's double bond between the atoms' originals:
     * MolBond.TRANS for E, MolBond.CIS for Z; 0 unless the Canonicalizer recorded its stereo.
     */
    static int getEZ(MolAtom a1, MolAtom a2) {
        // Only bonds that the Canonicalizer recorded reach the Parity module; all others return 0
        // without loading it.
        if (Canonicalizer.getStereo(a1, a2) == 0) {
            return 0;
        }
        a1 = SubmoleculeBuilder.originalAtom(a1);
        MoleculeGraph g = a1.getParent();
        // The bond index is taken in the original atom's molecule, which is the graph passed to
        // the module.
        int b = g.indexOf(a1.getBondTo(SubmoleculeBuilder.originalAtom(a2)));
        Object ez = ((MarvinModule) MarvinModule.load("Parity", null)).modfunc(new Object[] {g, Integer.valueOf(b)});
        return ((Integer) ez).intValue();
    }

    /** The charge of the atom bounded to -2..2. */
    static int getIonicType(MolAtom a) {
        // A charge of 3 becomes 2, and -4 becomes -2.
        return Math.max(-2, Math.min(2, a.getCharge()));
    }

    static boolean isRadical(MolAtom a) {
        return a != null && a.getRadicalCount() > 0;
    }

    static boolean isRingAtom(MolAtom a) {
        // A smallest ring size of Integer.MAX_VALUE is read as no ring. An atom without a molecule
        // also counts as not in a ring.
        return a.getParent() != null && a.sringsize() != Integer.MAX_VALUE;
    }

    /** Unpaired electrons of the atom; 0 when radicals are not counted. */
    static int radicalCount(MolAtom a, boolean countRadical) {
        return countRadical ? a.getRadicalCount() : 0;
    }

    /**
     * The free valences the radical electrons give the atom (one per unpaired electron:
     * 1 -yl, 2 -ylidene); 0 when radicals are not counted.
     */
    static int effectiveRadicalCount(MolAtom a, boolean countRadical) {
        return radicalCount(a, countRadical);
    }

    /** Hydrogens on the atom, implicit and explicit, without isotopic ones. */
    static int getNonIsotopeHCount(MolAtom a) {
        int n = a.getImplicitHcount();
        for (int i = a.getBondCount(); --i >= 0;) {
            MolAtom l = a.getLigand(i);
            // A mass number of 0 marks a hydrogen of natural isotope; a hydrogen with mass number
            // 2 is skipped.
            if (l.getAtno() == 1 && l.getMassno() == 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * The suffix a charged atom adds to its parent name: -ium for an added hydron, -ylium for a
     * cationic centre without one (carbon), -ide for an anion; null for a neutral atom.
     *
     * @param orig the atom in the named molecule (its charge decides)
     * @param local its copy in the part
     * @param countRadical whether radicals are counted (they do not change the suffix here)
     * @param group whether the atom is the atom of a characteristic group
     */
    static String suffix(MolAtom orig, MolAtom local, boolean countRadical, boolean group) {
        int q = orig.getCharge();
        if (q == 0) {
            return null;
        }
        if (q > 0) {
            // Carbon and boron cations take "ylium", other cations "ium". The size of the charge
            // does not change the suffix.
            if (orig.getAtno() == 6 || orig.getAtno() == 5) {
                return "ylium";
            }
            return "ium";
        }
        return "ide";
    }

    /** The number of bonds of the given order at the atom. */
    static int bondCount(MolAtom a, int type) {
        int n = 0;
        for (int i = a.getBondCount(); --i >= 0;) {
            MolBond b = a.getBond(i);
            if (b.getType() == type) {
                n++;
            }
        }
        return n;
    }

    /** Element names of monoatomic ions and of the elements named as such. */
    private static final String[][] ELEMENTS = {
        {"1", "hydrogen", "hydride"}, {"3", "lithium", null}, {"11", "sodium", null}, {"19", "potassium", null},
        {"37", "rubidium", null}, {"55", "caesium", null}, {"4", "beryllium", null}, {"12", "magnesium", null},
        {"20", "calcium", null}, {"38", "strontium", null}, {"56", "barium", null}, {"13", "aluminium", null},
        {"30", "zinc", null}, {"26", "iron", null}, {"29", "copper", null}, {"47", "silver", null},
        {"28", "nickel", null}, {"27", "cobalt", null}, {"25", "manganese", null}, {"24", "chromium", null},
        {"48", "cadmium", null}, {"80", "mercury", null}, {"82", "lead", null}, {"50", "tin", null},
        {"9", "fluorine", "fluoride"}, {"17", "chlorine", "chloride"}, {"35", "bromine", "bromide"},
        {"53", "iodine", "iodide"}, {"8", "oxygen", "oxide"}, {"16", "sulfur", "sulfide"},
        {"34", "selenium", "selenide"}, {"7", "nitrogen", "nitride"}, {"15", "phosphorus", "phosphide"}};

    /** The element name (sodium, chlorine), null if unknown. */
    static String elementName(int atno) {
        for (int i = 0; i < ELEMENTS.length; i++) {
            // Unknown atomic numbers give null.
            if (Integer.parseInt(ELEMENTS[i][0]) == atno) {
                return ELEMENTS[i][1];
            }
        }
        return null;
    }

    /** The name of the monoatomic anion (chloride, oxide), null if unknown. */
    static String anionName(int atno) {
        for (int i = 0; i < ELEMENTS.length; i++) {
            if (Integer.parseInt(ELEMENTS[i][0]) == atno) {
                // This also gives null for listed elements without an anion name, such as sodium.
                return ELEMENTS[i][2];
            }
        }
        return null;
    }

    /** Whether the molecule has an atom other than carbon and hydrogen. */
    static boolean hasHeteroAtom(Molecule m) {
        for (int i = m.getAtomCount(); --i >= 0;) {
            int z = m.getAtom(i).getAtno();
            // Hydrogen, like carbon, is not counted as a heteroatom.
            if (z != 6 && z != 1) {
                return true;
            }
        }
        return false;
    }
}
