package beldetia.sss.search;

import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Static helpers of the structure search: conversions between single and
 * group hits, undefined R atoms and the enumeration features of queries.
 */
public final class SearchUtil {

    /** Enumeration feature: R-groups. */
    public static final int ENUMERATE_RGROUPS = 1;
    /** Enumeration feature: atom lists. */
    public static final int ENUMERATE_ATOM_LISTS = 2;
    /** Enumeration feature: bond lists (query bonds). */
    public static final int ENUMERATE_BOND_LISTS = 4;
    /** Enumeration feature: link nodes. */
    public static final int ENUMERATE_LINK_NODES = 8;
    /** Enumeration feature: repeating units with repetition ranges. */
    public static final int ENUMERATE_REPEATING_UNITS = 16;
    /** Enumeration feature: position variation (multicenter) bonds. */
    public static final int ENUMERATE_POSITION_VARIATION = 32;

    private SearchUtil() {
    }

    /**
     * @param hit a hit: one target atom (or a negative value) per query atom
     * @return the same hit with a one-element group per query atom
     */
    public static int[][] convertToGroupHit(int[] hit) {
        if (hit == null) {
            return null;
        }
        int[][] g = new int[hit.length][];
        for (int i = 0; i < hit.length; i++) {
            // A negative value stays a one-element group, not an empty one, so convertToSingleHit
            // gives back the same array.
            g[i] = new int[] {hit[i]};
        }
        return g;
    }

    /**
     * @param groupHit a group hit
     * @return the first target atom of each group, -1 for empty groups
     */
    public static int[] convertToSingleHit(int[][] groupHit) {
        if (groupHit == null) {
            return null;
        }
        int[] h = new int[groupHit.length];
        for (int i = 0; i < groupHit.length; i++) {
            // Only the first target atom of a group is kept; the others are lost.
            h[i] = (groupHit[i] == null || groupHit[i].length == 0) ? -1 : groupHit[i][0];
        }
        return h;
    }

    /**
     * An R atom is undefined if the molecule has no definition for its
     * R-group (or there is no R-group molecule at all).
     * @param atom the atom
     * @param rgmol the R-group molecule holding the definitions, or null
     */
    public static boolean isUndefinedRAtom(MolAtom atom, RgMolecule rgmol) {
        if (atom.getAtno() != MolAtom.RGROUP) {
            return false;
        }
        // Without an R-group molecule, every R atom is undefined.
        return rgmol == null || rgmol.findRgroupIndex(atom.getRgroup()) < 0;
    }

    /**
     * @param mol a molecule (for an R-group molecule its root is checked)
     * @return whether it has an undefined R atom
     */
    public static boolean hasUndefinedRAtom(Molecule mol) {
        RgMolecule rg = mol instanceof RgMolecule ? (RgMolecule) mol : null;
        // Only root atoms are checked; R atoms inside the R-group definitions are not.
        Molecule m = rg != null ? rg.getRoot() : mol;
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (isUndefinedRAtom(m.getAtom(i), rg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Markush features a query is enumerated for before searching: the
     * ones the atom matcher cannot match by itself (R-groups, link nodes,
     * repeating units, position variation). Atom lists are enumerated too
     * for tautomer search unless query atoms are matched exactly, and bond
     * lists for tautomer search or vague bond levels of 2 or more unless
     * bonds are matched exactly.
     * @param exactAtom exact query atom matching
     * @param exactBond exact bond matching
     * @param tautomer tautomer search
     * @param vagueBondLevel the vague bond level
     * @return the enumeration features (bits of the ENUMERATE constants)
     */
    public static int getEnumerationOption(boolean exactAtom, boolean exactBond,
                                           boolean tautomer, int vagueBondLevel) {
        // These four features are always enumerated, whatever the options.
        int f = ENUMERATE_RGROUPS | ENUMERATE_LINK_NODES | ENUMERATE_REPEATING_UNITS
            | ENUMERATE_POSITION_VARIATION;
        if (tautomer && !exactAtom) {
            f |= ENUMERATE_ATOM_LISTS;
        }
        // E.g. vague bond level 2 without tautomer search or exact bonds gives 1|8|16|32|4 = 61;
        // tautomer search with neither exact option gives 63.
        if ((tautomer || vagueBondLevel >= 2) && !exactBond) {
            f |= ENUMERATE_BOND_LISTS;
        }
        return f;
    }

    /**
     * Makes the generic tautomer of a molecule with a tautomerization plugin set to take the
     * generic tautomer.
     * @param plugin          the plugin
     * @param mol             the molecule
     * @param keepInput       work on a copy, leaving the molecule as it is
     * @param ignoreIsotopes  drop the isotopes (isotope matching is ignored)
     * @return the generic tautomer
     * @throws PluginException if the plugin refuses the molecule
     */
    public static Molecule createGenericTautomer(TautomerizationPlugin plugin, Molecule mol,
                                                 boolean keepInput, boolean ignoreIsotopes)
        throws PluginException {
        // Without keepInput, the isotopes of the given molecule itself are cleared and the plugin
        // works on that molecule.
        Molecule m = keepInput ? mol.cloneMolecule() : mol;
        if (ignoreIsotopes) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                m.getAtom(i).setMassno(0);
            }
        }
        plugin.setMolecule(m);
        plugin.run();
        // Only the first structure of the plugin is returned.
        return plugin.getStructure(0);
    }
}
