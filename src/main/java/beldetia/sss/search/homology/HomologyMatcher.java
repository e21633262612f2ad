package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;
import beldetia.sss.search.homology.atomic.AtomicMatcher;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Locale;

/**
 * Decides which atoms of the matched molecule can stand for a homology group
 * (a pseudo atom like "alkyl", "aryl" or "halogen") and whether a set of
 * them forms such a group. One matcher belongs to one homology atom.
 * <p>
 * Critical parts are the sets of matched atoms from which a group can start
 * (found by {@link #findCriticals()}); border atoms are pairs of a critical
 * atom and a neighbour outside it.
 */
public abstract class HomologyMatcher {

    /** The homology classes: standard name first, then its synonyms. */
    static final String[][] CLASSES = {
        {"alkyl", "chk"}, {"aryl", "ary"}, {"cycloalkyl", "cyc"}, {"alkenyl", "che"},
        {"alkynyl", "chy"}, {"heteroaryl", "hea"},
        {"aliphaticheterocyclyl", "het", "heterocycle", "heterocyclyl"}, {"fusedhetero", "hef"},
        {"unknown", "unk"}, {"metal", "mx"}, {"alkalimetal", "amx"}, {"othermetal", "a35"},
        {"transitionmetal", "trm"}, {"lanthanide", "lan"}, {"actinide", "act"},
        {"anyatom"}, {"any", "xx"}, {"halogen", "hal", "x"}, {"protecting", "prt"},
        {"fluorchrom", "dye"}
    };

    /** Classes of single atoms. */
    private static final String[] ATOMIC = {"metal", "alkalimetal", "othermetal", "transitionmetal",
        "lanthanide", "actinide", "anyatom", "halogen"};

    /**
     * Atomic numbers of the alkali metals, the alkaline earth metals, the metals of the othermetal
     * class and the halogens. ALKALINE_EARTH is used only by the metal class.
     */
    private static final int[] ALKALI = {3, 11, 19, 37, 55, 87};
    private static final int[] ALKALINE_EARTH = {4, 12, 20, 38, 56, 88};
    private static final int[] OTHER_METALS = {13, 31, 49, 50, 81, 82, 83, 84};
    private static final int[] HALOGENS = {9, 17, 35, 53, 85};

    /** Index of the homology atom in the molecule holding it. */
    protected final int hgIdx;
    /** The search. */
    protected final HomologySGSearch searcher;
    /** Critical parts: sets of matched atom indexes a group can start from. */
    protected int[][] criticalParts = null;
    /** Whether critical parts are found only when first needed. */
    protected boolean lazyInit = true;
    /** Whether more than one optional part may join a group. */
    protected boolean multiOptional = true;
    /** Whether critical parts may be neighbours of each other. */
    protected boolean neighbouringCritical = true;
    /** Whether ligands may hang on the optional parts. */
    protected boolean ligandOnOptional = true;

    /** Standard class name of the homology atom. */
    protected final String homology;

    /**
     * @param hgIdx index of the homology atom
     * @param searchObj the search
     */
    public HomologyMatcher(int hgIdx, HomologySGSearch searchObj) {
        this.hgIdx = hgIdx;
        this.searcher = searchObj;
        // The alias must name a known class; otherwise standardName gives null, and the class
        // tests in isMappable and acceptsGroup call equals on this field.
        this.homology = standardName(searchObj.getHomologyAtom(hgIdx).getAliasstr());
    }

    /**
     * @param alias a pseudo atom label
     * @return the standard homology name, or null if it is not a homology
     */
    public static String standardName(String alias) {
        if (alias == null) {
            return null;
        }
        // Labels are compared lowercased with spaces and hyphens removed, so every CLASSES entry
        // must be written that way: "Hetero-Aryl" becomes "heteroaryl". Locale.ENGLISH keeps the
        // lowercasing independent of the default locale.
        String a = alias.toLowerCase(Locale.ENGLISH).replace(" ", "").replace("-", "");
        for (String[] c : CLASSES) {
            for (String n : c) {
                if (n.equals(a)) {
                    // Any synonym returns the first entry of its row; a label listed in two rows
                    // resolves to the earlier row.
                    return c[0];
                }
            }
        }
        return null;
    }

    /**
     * @param alias a pseudo atom label
     * @return whether the homology stands for one atom
     */
    public static boolean isAtomic(String alias) {
        String n = standardName(alias);
        // Standard names map to themselves, so this also accepts the stored homology value, as
        // acceptsGroup relies on.
        return n != null && Arrays.asList(ATOMIC).contains(n);
    }

    /**
     * Makes the matcher of a homology atom: a one atom matcher for the atom
     * classes, a group matcher for the others.
     */
    public static HomologyMatcher create(int hgIdx, HomologySGSearch searchObj) {
        // Atom classes get a one atom matcher; every other label gets a GroupMatcher.
        if (isAtomic(searchObj.getHomologyAtom(hgIdx).getAliasstr())) {
            return new AtomicMatcher(hgIdx, searchObj) {
            };
        }
        return new GroupMatcher(hgIdx, searchObj);
    }

    /** @return the standard name of the homology */
    public String getHomology() {
        return homology;
    }

    /** @return the critical parts, found on first use */
    public int[][] getCriticalParts() {
        // Parts are computed once; later calls return the stored array until criticalParts is set
        // back to null.
        if (criticalParts == null) {
            findCriticals();
        }
        return criticalParts;
    }

    /**
     * @param i matched atom index
     * @return whether the atom may belong to the group by its element
     */
    public boolean isMappable(int i) {
        MolAtom a = searcher.getMatchedMolecule().getAtom(i);
        int z = a.getAtno();
        String h = homology;
        // Hydrogen (atomic number 1) never belongs to these broad classes; any other element does.
        if (h.equals("any") || h.equals("unknown") || h.equals("protecting") || h.equals("fluorchrom")) {
            return z != 1;
        }
        if (h.equals("anyatom")) {
            // Besides hydrogen, values from MolAtom.LIST upward are left out.
            return z != 1 && z < MolAtom.LIST;
        }
        if (h.equals("halogen")) {
            return in(HALOGENS, z);
        }
        if (h.equals("alkalimetal")) {
            return in(ALKALI, z);
        }
        if (h.equals("othermetal")) {
            return in(OTHER_METALS, z);
        }
        if (h.equals("transitionmetal")) {
            // Groups 3 to 12 of periods 4 to 7, with La (57) and Ac (89) in and the other
            // lanthanides and actinides out.
            return (z >= 21 && z <= 30) || (z >= 39 && z <= 48) || (z >= 72 && z <= 80)
                || (z >= 104 && z <= 112) || z == 57 || z == 89;
        }
        if (h.equals("lanthanide")) {
            return z >= 57 && z <= 71;
        }
        if (h.equals("actinide")) {
            return z >= 89 && z <= 103;
        }
        if (h.equals("metal")) {
            // The union of all metal classes: 57 to 80 joins the lanthanides with the period 6
            // transition metals, 89 to 112 the actinides with period 7.
            return in(ALKALI, z) || in(ALKALINE_EARTH, z) || in(OTHER_METALS, z)
                || (z >= 21 && z <= 30) || (z >= 39 && z <= 48) || (z >= 57 && z <= 80)
                || (z >= 89 && z <= 112);
        }
        if (h.equals("alkyl") || h.equals("alkenyl") || h.equals("alkynyl")
            || h.equals("cycloalkyl") || h.equals("aryl")) {
            // These classes take carbon only; their bond and ring rules are checked in
            // acceptsGroup.
            return z == 6;
        }
        // hetero rings: carbon and the common ring heteroatoms
        return z == 6 || z == 7 || z == 8 || z == 16 || z == 15 || z == 34 || z == 5 || z == 14;
    }

    private static boolean in(int[] l, int z) {
        for (int x : l) {
            if (x == z) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the matched atoms form a group of this homology: each atom is
     * mappable and the bonds and rings agree with the class (alkyl: acyclic,
     * single bonds; alkenyl/alkynyl: acyclic with a double/triple bond;
     * cycloalkyl: saturated ring atoms; aryl: aromatic carbon rings;
     * heteroaryl: aromatic rings with a heteroatom; aliphatic heterocyclyl:
     * non-aromatic rings with a heteroatom; fused hetero: a heterocycle of
     * at least two rings; atom classes: one atom).
     * @param group the matched atom indexes
     */
    public boolean acceptsGroup(int[] group) {
        // An empty set never forms a group.
        if (group.length == 0) {
            return false;
        }
        for (int i : group) {
            if (!isMappable(i)) {
                return false;
            }
        }
        Molecule m = searcher.getMatchedMolecule();
        String h = homology;
        // Atom classes accept exactly one mappable atom.
        if (isAtomic(h)) {
            return group.length == 1;
        }
        if (h.equals("any") || h.equals("unknown") || h.equals("protecting") || h.equals("fluorchrom")) {
            return true;
        }
        // Group entries index this array, so they must be atom indexes of the matched molecule.
        boolean[] in = new boolean[m.getAtomCount()];
        for (int i : group) {
            in[i] = true;
        }
        int doubles = 0;
        int triples = 0;
        int aromatic = 0;
        int ringBonds = 0;
        int bonds = 0;
        // Only bonds with both ends in the group are counted; bonds leaving the group do not
        // affect the class.
        for (int b = 0; b < m.getBondCount(); b++) {
            MolBond bond = m.getBond(b);
            int i1 = m.indexOf(bond.getAtom1());
            int i2 = m.indexOf(bond.getAtom2());
            if (!in[i1] || !in[i2]) {
                continue;
            }
            bonds++;
            int t = bond.getType();
            if (t == MolBond.DOUBLE) {
                doubles++;
            } else if (t == MolBond.TRIPLE) {
                triples++;
            } else if (t == MolBond.AROMATIC) {
                aromatic++;
            }
            if (m.isRingBond(b)) {
                ringBonds++;
            }
        }
        // A ring size of 0 means the atom lies in no ring.
        int[] ringSize = m.getSmallestRingSizeForIdx();
        boolean allInRing = true;
        boolean hetero = false;
        for (int i : group) {
            allInRing &= ringSize[i] > 0;
            // Any non-carbon atom makes the group hetero.
            hetero |= m.getAtom(i).getAtno() != 6;
        }
        // An aromatic bond makes the group cyclic even without the ring bond flag.
        boolean acyclic = ringBonds == 0 && aromatic == 0;
        if (h.equals("alkyl")) {
            return acyclic && doubles == 0 && triples == 0;
        }
        if (h.equals("alkenyl")) {
            return acyclic && doubles > 0 && triples == 0;
        }
        if (h.equals("alkynyl")) {
            return acyclic && triples > 0;
        }
        if (h.equals("cycloalkyl")) {
            return allInRing && doubles == 0 && triples == 0 && aromatic == 0 && ringBonds > 0;
        }
        if (h.equals("aryl")) {
            // Every inner bond must be aromatic; a single atom has no inner bond and fails.
            return allInRing && aromatic > 0 && aromatic == bonds;
        }
        if (h.equals("heteroaryl")) {
            return allInRing && hetero && aromatic > 0 && aromatic == bonds;
        }
        if (h.equals("aliphaticheterocyclyl")) {
            return allInRing && hetero && aromatic == 0 && ringBonds > 0;
        }
        if (h.equals("fusedhetero")) {
            // More inner bonds than atoms means, for a connected group, at least two rings: a
            // quinoline core with 10 atoms and 11 bonds passes, a single six-membered ring with 6
            // and 6 does not.
            return allInRing && hetero && ringBonds > 0 && bonds > group.length;
        }
        // Unrecognised class names are rejected.
        return false;
    }

    /** Finds the critical parts of the matched molecule. */
    protected abstract void findCriticals();

    /**
     * Widens a critical part where the class allows it.
     * @param i critical part index
     */
    protected abstract void expandCritical(int i);

    /**
     * @param critInd critical part index
     * @return row 0 the atoms of the part, row 1 their neighbours outside
     * it, one column per pair; null if there is no such part
     */
    public abstract int[][] getPossibleBorderAtoms(int critInd);
}
