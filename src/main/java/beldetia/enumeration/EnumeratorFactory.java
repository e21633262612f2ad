package beldetia.enumeration;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.List;

/**
 * Creates the enumerators of the generic (Markush) features selected by its feature bits:
 * {@link #RGROUPS}, {@link #ATOM_LISTS}, {@link #BOND_LISTS}, {@link #LINK_NODES},
 * {@link #REPEATING_UNITS}, {@link #POSITION_VARIATION}, and
 * {@link #LINK_NODES_AND_POSITION_VARIATION} (both of these, as the SMILES export asks for
 * them). A molecule gets a {@link CombinationEnumerator} that expands one feature after the
 * other (in the order of the bits above, R-groups first); a reaction gets a
 * {@link RxnMolEnumerator} over its components.
 */
public class EnumeratorFactory {
    /** Enumerate R-group members. */
    public static final int RGROUPS = 1;
    /** Enumerate the elements of atom lists. */
    public static final int ATOM_LISTS = 2;
    /** Enumerate the types of query (bond list) bonds. */
    public static final int BOND_LISTS = 4;
    /** Enumerate the repetitions of link nodes. */
    public static final int LINK_NODES = 8;
    /** Enumerate the repetitions of repeating units. */
    public static final int REPEATING_UNITS = 16;
    /** Enumerate the positions of position variation bonds. */
    public static final int POSITION_VARIATION = 32;
    /** Enumerate link nodes and position variation bonds. */
    public static final int LINK_NODES_AND_POSITION_VARIATION = 2048;

    /**
     * Bit mask of the feature constants. Combine them with bitwise OR, so RGROUPS | ATOM_LISTS
     * gives 3.
     */
    private final int features;
    private boolean random = false;
    /** The combination enumerator whose settings the feature enumerators take. */
    private MolEnumerator owner = null;

    /**
     * @param features the feature bits
     */
    public EnumeratorFactory(int features) {
        this.features = features;
    }

    /**
     * Creates the enumerator of a molecule.
     */
    public MolEnumerator createEnumerator(Molecule mol) {
        // A reaction goes to RxnMolEnumerator with the feature bits only. The random flag and the
        // owner of this factory are not applied to it here.
        if (mol instanceof RxnMolecule) {
            return new RxnMolEnumerator(mol, features);
        }
        CombinationEnumerator c = new CombinationEnumerator();
        c.setFactory(this);
        c.setFeatures(features);
        // The owner is set before setMol, so configure sees it for every feature enumerator
        // created after this point. Each call replaces the owner, so the factory follows the last
        // molecule enumerator it created.
        owner = c;
        c.setMol(mol);
        // Only a true value is pushed. With false, the enumerator keeps its own default.
        if (random) {
            c.setRandom(true);
        }
        return c;
    }

    /**
     * Creates the enumerator of a molecule for the given features.
     */
    public static MolEnumerator createEnumerator(int features, Molecule mol) {
        return new EnumeratorFactory(features).createEnumerator(mol);
    }

    /**
     * Tells whether a molecule has a feature to enumerate among the given ones.
     */
    public static boolean isEnumerable(Molecule mol, int features) {
        if (mol instanceof RxnMolecule) {
            RxnMolecule r = (RxnMolecule) mol;
            for (int i = 0; i < r.getReactantCount(); i++) {
                if (isEnumerable(r.getReactant(i), features)) {
                    return true;
                }
            }
            for (int i = 0; i < r.getAgentCount(); i++) {
                if (isEnumerable(r.getAgent(i), features)) {
                    return true;
                }
            }
            for (int i = 0; i < r.getProductCount(); i++) {
                if (isEnumerable(r.getProduct(i), features)) {
                    return true;
                }
            }
            return false;
        }
        // A plain molecule is tested by trying to build its first feature enumerator. The fresh
        // factory has no owner and uses an empty licence environment.
        return new EnumeratorFactory(features).getFirstEnumeratorClone(mol, null, features, "") != null;
    }

    /**
     * Tells whether any of the features is among the enumerated ones.
     */
    public static boolean isEnumeratedFeature(int feature, int features) {
        // True if the two masks share at least one bit. For example, feature 3 against features 2
        // gives true.
        return (feature & features) != 0;
    }

    /** Sets random enumeration for the enumerators created from now on. */
    public void setRandom(boolean random) {
        this.random = random;
    }

    /**
     * Gives a new enumerator of the first feature of the molecule to expand, or null if it has
     * none among the given features.
     *
     * @param mol          the partly expanded molecule
     * @param enumerators  the enumerators already stacked (may be null)
     * @param features     the feature bits
     * @param licenseEnvironment the licence environment of the enumeration
     */
    public MolEnumerator getFirstEnumeratorClone(Molecule mol, List enumerators, int features,
            String licenseEnvironment) {
        // The combined bit turns on both enumerators even when their own bits are clear. Features
        // 2048 alone creates a LinkNodeEnumerator and a PositionVariationEnumerator.
        boolean lnpv = isEnumeratedFeature(LINK_NODES_AND_POSITION_VARIATION, features);
        // The array order is the expansion priority: R-groups, repeating units, link nodes,
        // position variation, atom lists, then bond lists. A null entry is a feature that is not
        // requested.
        MolEnumerator[] candidates = new MolEnumerator[] {
            isEnumeratedFeature(RGROUPS, features) ? new RgroupEnumerator() : null,
            isEnumeratedFeature(REPEATING_UNITS, features) ? new RepeatingUnitEnumerator() : null,
            lnpv || isEnumeratedFeature(LINK_NODES, features) ? new LinkNodeEnumerator() : null,
            lnpv || isEnumeratedFeature(POSITION_VARIATION, features)
                ? new PositionVariationEnumerator() : null,
            isEnumeratedFeature(ATOM_LISTS, features) ? new AtomListEnumerator() : null,
            isEnumeratedFeature(BOND_LISTS, features) ? new BondListEnumerator() : null
        };
        for (MolEnumerator e : candidates) {
            if (e == null) {
                continue;
            }
            configure(e, licenseEnvironment);
            e.setMol(mol);
            // The first candidate with something to enumerate is returned, and the later
            // candidates are dropped. null means the molecule has nothing left to expand among
            // these features.
            if (e.hasMoreElements0()) {
                return e;
            }
        }
        return null;
    }

    private void configure(MolEnumerator e, String licenseEnvironment) {
        e.setLicenseEnvironment(licenseEnvironment);
        e.setRandom(random);
        // Without an owner, for example when called from isEnumerable, only the licence
        // environment and the random flag are set.
        if (owner != null) {
            e.setEnumCodeNeeded(owner.getEnumCodeNeeded());
            e.setColoring(owner.coloring);
            e.setEnumerateHomology(owner.isHomologyEnumerated());
            e.setOrigNeeded(owner.isOrigNeeded());
        }
    }
}
