/*
 * Helpers for reaction code: running a ReactIterator over one or many reactant sets, building,
 * fusing and splitting RxnMolecule objects, and checking atom maps. A nested MultiReact drains the
 * iterator set by set into a list or an order-keeping set that drops duplicate product arrays.
 * makeUniqueMaps renumbers repeated reactant maps, keeping the product side in step.
 * areAllChangingAtomsMapped fuses each side, strips bonds between mapped atoms and compares what
 * is left with a duplicate search. Further helpers copy SearchAttributes into search options, try
 * output formats in turn, and clone or clear molecule arrays.
 */
package beldetia.reaction;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.SearchAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * This class contains mostly static utility methods for reactors.
 */
public class ReactionUtil {
    
    /**
     * License environment name given to the MolSearch built in areAllChangingAtomsMapped.
     */
    private static final String STRUCTURE_SEARCH_FOR_INTERNAL_MOLSEARCH_LICENSE_ENVIRONMENT = "StructureSearchForInternalMolSearchLicenseEnvironment";
    
    /*
     * Reacts multiple reactant sets using a ReactIterator instance,
     * optionally filtering duplicate products.
     */
    private static class MultiReact {

        /**
         * Shared by all reactant sets; each set is passed in with setReactants before react() is
         * drained.
         */
        private ReactIterator reactIterator = null;

        private MultiReact(final ReactIterator reactIterator) {
            this.reactIterator = reactIterator;
        }

        private ArrayList<Molecule[]> reactAll(
                final Collection<Molecule[]> reactantSets,
                final boolean filterDuplicates) throws ReactionException {
            return reactAllSingle(reactantSets, filterDuplicates);
        }

        private ArrayList<Molecule[]> reactAllSingle(
                final Collection<Molecule[]> reactantSets,
                final boolean filterDuplicates) throws ReactionException {
            // A LinkedHashSet keeps the order in which products first appear and drops arrays that
            // EqualableMoleculeArray counts as equal; an ArrayList keeps every result.
            Collection<EqualableMoleculeArray>
                    productList = initProductListFilter(filterDuplicates);
            final Iterator<Molecule[]> reactantSetIterator
                    = reactantSets.iterator();
            while (reactantSetIterator.hasNext()) {
                reactIterator.setReactants(reactantSetIterator.next());
                Molecule[] products = null;
                // react() returning null marks the end of products for the current set.
                while ((products = reactIterator.react()) != null) {
                    productList.add(new EqualableMoleculeArray(products));
                }
            }
            // Unwraps the arrays so callers get plain Molecule[] lists in the collected order.
            final ArrayList<Molecule[]> returnMolsList
                    = new ArrayList<Molecule[]>();
            final Iterator<EqualableMoleculeArray> iterator
                    = productList.iterator();
            while (iterator.hasNext()) {
                returnMolsList.add(iterator.next().getMoleculeArray());
            }
            return returnMolsList;
        }

        private static Collection<EqualableMoleculeArray>
                initProductListFilter(final boolean filterDuplicates) {
            Collection<EqualableMoleculeArray> productListFilter = null;
            if (filterDuplicates) {
                productListFilter = new LinkedHashSet<EqualableMoleculeArray>();
            } else {
                productListFilter = new ArrayList<EqualableMoleculeArray>();
            }
            return productListFilter;
        }


    }

    static ArrayList<Molecule[]> reactAll(final ReactIterator reactIterator,
            final Collection<Molecule[]> reactantSets) throws ReactionException {
        // Duplicate filtering is on by default.
        return ReactionUtil.reactAll(reactIterator, reactantSets, true);
    }

    static ArrayList<Molecule[]> reactAll(final ReactIterator reactIterator,
            final Collection<Molecule[]> reactantSets,
            final boolean filterDuplicates)
            throws ReactionException {
        return new MultiReact(reactIterator).reactAll(reactantSets, filterDuplicates);
    }

    static ArrayList<Molecule[]> reactAll(
            final ReactIterator reactIterator, final Molecule[] reactants)
            throws ReactionException {
        // Single reactant set, no duplicate filtering: every product array is kept in the order
        // react() yields it.
        final ArrayList<Molecule[]> productList = new ArrayList<Molecule[]>();
        reactIterator.setReactants(reactants);
        Molecule[] products = null;
        while ((products = reactIterator.react()) != null) {
            productList.add(products);
        }
        return productList;
    }

    static RxnMolecule createReactionMolecule(final Molecule[] reactants,
                                              final Molecule[] products,
                                              final Molecule[] agents) {
        return createReactionMolecule(reactants, products, agents, true);
    }

    static RxnMolecule createReactionMolecule(final Molecule[] reactants,
                                              final Molecule[] products,
                                              final Molecule[] agents,
                                              final boolean clean) {
        // Side codes used below: 0 for reactants, 1 for products, 2 for agents.
        final RxnMolecule rxn = new RxnMolecule();
        rxn.setDim(0);
        Molecule mol = null;
        // Null arrays and null entries are skipped, so a side can be left empty.
        if (reactants != null) {
            for (int i = 0; i < reactants.length; i++) {
                mol = reactants[i];
                if (mol != null) {
                    rxn.addComponent(mol, 0);
                }
            }
        }
        if (products != null) {
            for (int i = 0; i < products.length; i++) {
                mol = products[i];
                if (mol != null) {
                    rxn.addComponent(products[i], 1);
                }
            }
        }
        if (agents != null) {
            for (int i = 0; i < agents.length; i++) {
                mol = agents[i];
                if (mol != null) {
                    rxn.addComponent(agents[i], 2);
                }
            }
        }
        // Only when clean is set does rxn.clean(2, null) run; the overload without the flag passes
        // true.
        if (clean) {
            rxn.clean(2, null);
        }
        return rxn;
    }

    static Molecule[] getAgents(final RxnMolecule rxn) {
        final Molecule[] agents = new Molecule[rxn.getAgentCount()];
        for (int i = 0; i < agents.length; i++) {
            // Each agent is cloned, so the result array does not hold the reaction's own agent
            // objects.
            agents[i] = (Molecule) rxn.getAgent(i).clone();
        }
        return agents;
    }

    static RxnMolecule fuseReactionMolecule(RxnMolecule rxn) {
        // With at most one reactant and one product there is nothing to fuse and the same instance
        // is returned; callers that modify the result must clone it themselves.
        if (rxn.getReactantCount() <= 1 && rxn.getProductCount() <= 1) {
            return rxn;
        }
        // The input is cloned first, so fusing does not change the caller's reaction.
        rxn = (RxnMolecule) rxn.clone();
        final RxnMolecule fusedrxn = (RxnMolecule) rxn.newInstance();
        final Molecule reactant = ReactionUtil.fuseStructures(rxn, 0);
        final Molecule product = ReactionUtil.fuseStructures(rxn, 1);
        // fuseStructures returns null for a side with no components, and that side is then left
        // out.
        if (reactant != null) {
            fusedrxn.addComponent(reactant, 0);
        }
        if (product != null) {
            fusedrxn.addComponent(product, 1);
        }

        final int n = rxn.getAgentCount();
        for (int i = 0; i < n; i++) {
            fusedrxn.addComponent(rxn.getAgent(i), 2);
        }

        return fusedrxn;
    }

    /**
     * Fuses all components of one side into a single molecule, created by newInstance of the first
     * component. The count uses the plain type, while components are read with flag 4 OR-ed in.
     * Returns null when the side is empty.
     */
    public static Molecule fuseStructures(final RxnMolecule rxn, int type) {
        Molecule m = null;
        final int n = rxn.getComponentCount(type);
        type |= 4;
        for (int i = 0; i < n; i++) {
            final Molecule structure = rxn.getComponent(type, i);
            if (m == null) {
               m = structure.newInstance();
            }
            m.fuse(structure);
        }
        return m;
    }

    static Molecule fuseStructures(final Molecule[] mols) {
        // mols must be non-empty, since the new molecule is built from mols[0].
        final Molecule m = mols[0].newInstance();
        for (int i = 0; i < mols.length; i++) {
            m.fuse(mols[i]);
        }
        return m;
    }

    static Molecule[] getStructures(final RxnMolecule rxn,
            final int type, final int flags) {
        // The array length comes from the count for type, but each element is fetched with flags,
        // as in getStructures(rxn, 1, 5) for products.
        final int size = rxn.getComponentCount(type);
        final Molecule[] res = new Molecule[size];
        for (int i = 0; i < size; i++) {
            res[i] = rxn.getComponent(flags, i);
        }
        return res;
    }

    /**
     * Tries formats in order and returns the first encoding that does not throw
     * IllegalArgumentException. For formats {"A", "B"}: if "A" throws, the call recurses with
     * {"B"}; if that throws too, the result is null. Null input or an empty array also gives null.
     */
    static String toFormat(final Molecule mol, final String[] formats) {
        if (mol == null || formats == null) {
            return null;
        }
        try {
            return formats.length >= 1 ? mol.toFormat(formats[0]) : null;
        } catch (IllegalArgumentException e) {
            if (formats.length >= 2) {
                final String[] remainingFormats = new String[formats.length - 1];
                System.arraycopy(formats, 1, remainingFormats, 0, formats.length - 1);
                return toFormat(mol, remainingFormats);
            } else {
                return null;
            }
        }
    }

    static String toFormat(final Molecule[] mols, final String[] formats) {
        final StringBuilder sb = new StringBuilder();
        for (final Molecule mol : mols) {
            // A molecule no format could encode adds the text "null" here.
            sb.append(toFormat(mol, formats));
            sb.append(" ");
        }
        // trim drops the separator left after the last molecule.
        return sb.toString().trim();
    }

    /*
     * Renumbers repeated atom maps on the reactant side to free map numbers,
     * updating the matching product atoms; map2map links the maps in chains.
     */
    static void makeUniqueMaps(final RxnMolecule rxn, final int[] map2map)
            throws ReactionException {
        // FREE marks a map number unused on the reactant side; NONSWITCHABLE (0) marks an unmapped
        // atom and, in map2map, a used map not yet visited. map2map must be indexable by every
        // reactant map and by every value below 1024.
        final int FREE = -1;
        final int NONSWITCHABLE = 0;

        // Mapped product atoms are collected once so renamed reactant maps can be carried over to
        // them.
        final ArrayList<MolAtom> plist = new ArrayList<MolAtom>(rxn.getAtomCount());
        Molecule product;
        for (int i = rxn.getProductCount() - 1; i >= 0; i--) {
            product = rxn.getProduct(i);
            MolAtom atom;
            for (int j = product.getAtomCount() - 1; j >= 0; j--) {
                atom = product.getAtom(j);
                if (atom.getAtomMap() != NONSWITCHABLE) {
                    plist.add(atom);
                }
            }
        }

        // Every map used on the reactant side is set to NONSWITCHABLE; all other slots stay FREE
        // and can be handed out.
        Arrays.fill(map2map, FREE);
        Molecule reactant;
        int map;
        for (int i = rxn.getReactantCount() - 1; i >= 0; i--) {
            reactant = rxn.getReactant(i);
            for (int j = reactant.getAtomCount() - 1; j >= 0; j--) {
                map = reactant.getAtom(j).getAtomMap();
                if (map != NONSWITCHABLE) {
                    map2map[map] = NONSWITCHABLE;
                }
            }
        }

        for (int i = rxn.getReactantCount() - 1; i >= 0; i--) {
            reactant = rxn.getReactant(i);
            labelatoms:
            for (int j = reactant.getAtomCount() - 1; j >= 0; j--) {
                map = reactant.getAtom(j).getAtomMap();
                if (map == NONSWITCHABLE) {
                    continue;
                }
                // The first atom seen with a map sets map2map[map] = map, a one-element cycle. A
                // later atom with the same map gets a fresh number linked into that cycle.
                if (map2map[map] != NONSWITCHABLE) {
                    int pmap = map;
                    // Walks the cycle to its last member, the one pointing back to map. Example:
                    // map 3 repeated three times; first visit sets [3]=3; second finds free 4,
                    // sets [3]=4, [4]=3; third walks 3→4, finds free 5, sets [4]=5, [5]=3.
                    while (map2map[pmap] != map) {
                        pmap = map2map[pmap];
                    }
                    // Takes the lowest FREE number above map and below 1024.
                    int m = map + 1;
                    while (m < 1024) {
                        if (map2map[m] == FREE) {
                            map2map[pmap] = m;
                            map2map[m] = map;
                            break;
                        }
                        m++;
                    }
                    if (m < 1024) {
                        reactant.getAtom(j).setAtomMap(m);
                        MolAtom atom;
                        // Renames one product atom still carrying the old map, so each repeated
                        // reactant map consumes one matching product atom; if none is left, only
                        // the reactant atom changes.
                        for (int k = plist.size() - 1; k >= 0; k--) {
                            atom = plist.get(k);
                            if (atom.getAtomMap() == map) {
                                atom.setAtomMap(m);
                                continue labelatoms;
                            }
                        }
                    } else {
                        // Thrown when no FREE number remains between map + 1 and 1023.
                        throw new ReactionException("There is not enough free maps.");
                    }
                } else {
                    map2map[map] = map;
                }
            }
        }
    }

    static boolean areAllReactionComponentsMapped(final RxnMolecule rxn) {
        // A component counts as unmapped only if all its atoms have map 0; partly mapped
        // components pass, and agents are not checked.
        final Molecule[] reactants = getStructures(rxn, 0, 4);
        for (int i = 0; i < reactants.length; i++) {
            if (isUnmapped(reactants[i])) {
                return false;
            }
        }
        final Molecule[] products = getStructures(rxn, 1, 5);
        for (int i = 0; i < products.length; i++) {
            if (isUnmapped(products[i])) {
                return false;
            }
        }
        return true;
    }

    static boolean hasIdenticalMapsOnProductSide(final RxnMolecule rxn) {
        final HashSet<Integer> mapset = new HashSet<Integer>();
        Molecule product;
        for (int i = rxn.getProductCount() - 1; i >= 0; i--) {
            product = rxn.getProduct(i);
            int map;
            for (int j = product.getAtomCount() - 1; j >= 0; j--) {
                map = product.getAtom(j).getAtomMap();
                // Maps are collected across all products together, so one map split over two
                // products also counts as repeated.
                if (map != 0 && !mapset.add(map)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean areAllChangingAtomsMapped(final RxnMolecule rxn) {
        // With an empty side there is nothing to compare.
        if (rxn.getReactantCount() == 0 || rxn.getProductCount() == 0) {
            return false;
        }

        final RxnMolecule rxnmol = fuseReactionMolecule(rxn);
        // When no fusion happened, fuseReactionMolecule returned the input, so the sides are
        // cloned before removeChangingBonds edits them in place.
        final Molecule reactant =
                rxnmol == rxn ? rxnmol.getReactant(0).cloneMolecule()
                              : rxnmol.getReactant(0);
        final Molecule product =
                rxnmol == rxn ? rxnmol.getProduct(0).cloneMolecule()
                              : rxnmol.getProduct(0);
        // A repeated map on either side makes the check fail.
        if (!removeChangingBonds(reactant) || !removeChangingBonds(product)) {
            return false;
        }
        // After stripping, what remains is the unmapped part and the mapped atoms still bonded to
        // it; two empty sides mean every change lies between mapped atoms.
        if (reactant.getAtomCount() == 0 && product.getAtomCount() == 0) {
            return true;
        }
        if (reactant.getAtomCount() != product.getAtomCount()) {
            return false;
        }
        // A duplicate search of the leftover reactant against the leftover product decides whether
        // the unmapped parts are the same; undefined R atoms are set to match all.
        final MolSearch perfectSearcher = new MolSearch();
        perfectSearcher.setLicenseEnvironment(STRUCTURE_SEARCH_FOR_INTERNAL_MOLSEARCH_LICENSE_ENVIRONMENT);
        perfectSearcher.setSearchType(SearchConstants.DUPLICATE);
        perfectSearcher.getSearchOptions().setUndefinedRAtom(SearchConstants.UNDEF_R_MATCHING_ALL);
        perfectSearcher.setQuery(reactant);
        perfectSearcher.setTarget(product);
        try {
            return perfectSearcher.isMatching();
        } catch (SearchException e) {
            return false;
        }
    }

    /**
     * Removes each bond from a mapped atom, or an unmapped atom with atomic number 1, to any
     * mapped neighbour, then removes that atom if no bonds remain. Returns false on the first
     * repeated nonzero map. Atoms and bonds are visited from the end so removals do not shift
     * unvisited indices.
     */
    private static boolean removeChangingBonds(final Molecule mol) {
        final HashSet<Integer> mapset = new HashSet<Integer>();
        MolAtom atom;
        for (int i = mol.getAtomCount() - 1, j; i >= 0; i--) {
            atom = mol.getAtom(i);
            final int map = atom.getAtomMap();
            if (map != 0 || map == 0 && atom.getAtno() == 1) {
                if (map != 0 && !mapset.add(map)) {
                    return false;
                }
                MolBond bond;
                for (j = atom.getBondCount() - 1; j >= 0; j--) {
                    bond = atom.getBond(j);
                    if (bond.getOtherAtom(atom).getAtomMap() != 0) {
                        mol.removeBond(bond);
                    }
                }
                if (atom.getBondCount() == 0) {
                    mol.removeAtom(atom);
                }
            }
        }
        return true;
    }

    static MolSearchOptions setSearchAttributes(
            final MolSearchOptions mso, final SearchAttributes attributes) {
        // With null attributes the options are returned unchanged.
        if (attributes != null) {
            mso.setStereoSearch(attributes.isStereoSearch());
            mso.setDoubleBondStereoMatchingMode(attributes.getDoubleBondStereoMatchingMode());
            mso.setSubgraphSearch(attributes.isSubgraphSearch());
            final boolean exact = attributes.isExactAtomMatching();
            // Exact atom matching switches radical, charge and isotope matching together between
            // MATCH_EXACT and MATCH_DEFAULT.
            if (exact) {
               mso.setRadicalMatching(SearchConstants.MATCH_EXACT);
               mso.setChargeMatching(SearchConstants.MATCH_EXACT);
               mso.setIsotopeMatching(SearchConstants.MATCH_EXACT);
            } else {
                mso.setRadicalMatching(SearchConstants.MATCH_DEFAULT);
                mso.setChargeMatching(SearchConstants.MATCH_DEFAULT);
                mso.setIsotopeMatching(SearchConstants.MATCH_DEFAULT);
            }
            mso.setExactQueryAtomMatching(exact);
            mso.setExactStereoMatching(attributes.isExactStereoMatching());
        }
        return mso;
    }

    static void setSearchAttributes(final MolSearch searcher,
                                    final SearchAttributes attributes) {
        if (attributes != null) {
            final MolSearchOptions mso = searcher.getSearchOptions();
            mso.setStereoSearch(attributes.isStereoSearch());
            mso.setDoubleBondStereoMatchingMode(attributes.getDoubleBondStereoMatchingMode());
            mso.setSubgraphSearch(attributes.isSubgraphSearch());
            final boolean exact = attributes.isExactAtomMatching();
            if (exact) {
               mso.setRadicalMatching(SearchConstants.MATCH_EXACT);
               mso.setChargeMatching(SearchConstants.MATCH_EXACT);
               mso.setIsotopeMatching(SearchConstants.MATCH_EXACT);
            } else {
                mso.setRadicalMatching(SearchConstants.MATCH_DEFAULT);
                mso.setChargeMatching(SearchConstants.MATCH_DEFAULT);
                mso.setIsotopeMatching(SearchConstants.MATCH_DEFAULT);
            }
            mso.setExactQueryAtomMatching(exact);
            mso.setExactStereoMatching(attributes.isExactStereoMatching());
            // The edited options are written back to the searcher; with null attributes the
            // searcher is left untouched.
            searcher.setSearchOptions(mso);
        }
    }

    public static boolean isAbsoluteStereoRelevant(final Molecule mol) {
        int parity;
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            parity = mol.getParity(i);
            // True as soon as one atom has parity 1 or 2 and stereo group type 0.
            if ((parity == 1
                        || parity == 2)
                        && mol.getAtom(i).getStereoGroupType() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty molecule counts as unmapped.
     */
    public static boolean isUnmapped(final Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            if (mol.getAtom(i).getAtomMap() != 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * True only for atomic numbers 7 and 15.
     */
    static boolean isHProblematicAtno(final int atno) {
        return atno == 7 || atno == 15;
    }

    static Molecule[] cloneMoleculeArray(final Molecule[] mols) {
        final Molecule[] clone = new Molecule[mols.length];
        for (int i = 0; i < mols.length; i++) {
            // Null entries stay null; others are copied with cloneMolecule.
            clone[i] = mols[i] == null ? null : mols[i].cloneMolecule();
        }
        return clone;
    }

    static Molecule[] clearCachedInfo(final Molecule[] mols) {
        for (final Molecule molecule : mols) {
            // Entries must be non-null; the same array is returned so the call can be chained.
            molecule.clearCachedInfo(0);
        }
        return mols;
    }

}
