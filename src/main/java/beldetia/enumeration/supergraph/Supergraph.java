package beldetia.enumeration.supergraph;

import beldetia.enumeration.EnumeratorFactory;
import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * A generic (Markush) structure prepared as a search target: the molecule graph is a copy of the
 * scaffold (the root structure), and the whole Markush structure is kept for expansion. Hits on
 * the supergraph index its scaffold atoms.
 */
public class Supergraph extends Molecule {
    /** Features expanded by {@link #expand(int[], Object, boolean)}. */
    private static final int EXPANDED_FEATURES = EnumeratorFactory.RGROUPS
        | EnumeratorFactory.LINK_NODES | EnumeratorFactory.REPEATING_UNITS
        | EnumeratorFactory.POSITION_VARIATION;

    /**
     * Null until a structure is set. It is the caller's object and is not copied, so later edits
     * to it change what expand gives.
     */
    private Molecule markush = null;

    public Supergraph() {
    }

    /** Makes the supergraph of a Markush structure. */
    public Supergraph(Molecule mol) {
        setMolecule(mol);
    }

    /**
     * Sets the Markush structure, whatever its features.
     */
    public void setMolecule(Molecule mol) {
        markush = mol;
        // Only the scaffold is copied into this graph. R-group members stay in the kept structure.
        Molecule root = (mol instanceof RgMolecule) ? ((RgMolecule) mol).getRoot() : mol;
        root.clonecopy(this);
        // The name comes from the whole structure, not from its root.
        setName(mol.getName());
    }

    /**
     * Sets a Markush structure.
     * @throws SupergraphException if the structure has no Markush feature
     */
    public void loadStructure(Molecule mol) throws SupergraphException {
        // Null fails this check too, so it gives the exception rather than a null dereference.
        if (!isMarkushMolecule(mol)) {
            throw new SupergraphException("Not a Markush structure.");
        }
        setMolecule(mol);
    }

    /** The Markush structure of the supergraph. */
    public Molecule getMarkushStructure() {
        return markush;
    }

    /**
     * Gives a specific structure of the Markush structure, expanding its R-groups, link nodes,
     * repeating units and position variation bonds with their first choices. Scaffold atoms keep
     * their indexes, so a hit on the scaffold stays valid on it.
     *
     * @param hit     hit on the supergraph (scaffold atom indexes)
     * @param data    not used
     * @param expandHomology expand homology groups too
     * @throws SupergraphException if the structure cannot be expanded
     */
    public Molecule expand(int[] hit, Object data, boolean expandHomology) throws SupergraphException {
        if (markush == null) {
            throw new SupergraphException("No Markush structure is set.");
        }
        try {
            // The enumerator works on a clone, so enumeration leaves the kept structure unchanged.
            MolEnumerator e = EnumeratorFactory.createEnumerator(EXPANDED_FEATURES,
                    markush.cloneMolecule());
            e.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
            e.setEnumerateHomology(expandHomology);
            // If the enumeration gives nothing, a copy of the whole Markush structure is returned.
            if (!e.hasMoreElements()) {
                return markush.cloneMolecule();
            }
            // Only the first product is taken.
            return (Molecule) e.nextElement();
        } catch (RuntimeException ex) {
            // Runtime failures of the enumerator are wrapped, with the original kept as the cause.
            throw new SupergraphException("Markush expansion failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * Reads a Markush structure (in any format the importer recognizes) as a supergraph.
     * @throws SupergraphException if it cannot be read
     */
    public static Supergraph readMarkushSupergraph(byte[] data) throws SupergraphException {
        Molecule m;
        try {
            m = MolImporter.importMol(data);
        } catch (java.io.IOException e) {
            throw new SupergraphException("Cannot read the Markush structure: " + e.getMessage(), e);
        }
        // The importer gives null when the data holds no structure.
        if (m == null) {
            throw new SupergraphException("No Markush structure in the data.");
        }
        return new Supergraph(m);
    }

    /** Tells whether a structure has Markush features (R-groups, lists, link nodes, ...). */
    public static boolean isMarkushMolecule(Molecule mol) {
        // False for null.
        return mol != null && ExpansionUtil.isMarkushMolecule(mol);
    }

    /** Tells whether a structure has Markush features or query homology groups. */
    public static boolean containsMarkushFeatures(Molecule mol) {
        // Homology groups alone make this true, but they do not count for isMarkushMolecule.
        return isMarkushMolecule(mol) || HomologyConstants.containsHomology(mol, true);
    }
}
