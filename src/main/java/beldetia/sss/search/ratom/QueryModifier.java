/*
 * Turns a query with undefined R atoms into a smaller query without them, and for each hit of that
 * smaller query it works out which leftover target components the R atoms can cover. modify checks
 * and strips the R atoms and records in queryOrigToModified where each original query index moved.
 * init must run first on the same query, because modify relies on the R-atom flag that init sets.
 * extendHitToGroups takes a hit of the modified query and splits the uncovered target atoms into
 * components. It then lists the candidate components for each R atom, enumerates the combinations
 * with BackTrack, and keeps the ones that pass the component, neighborhood and handler checks, as
 * group hits indexed by original query atom.
 */
package beldetia.sss.search.ratom;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.sss.search.Search;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.BackTrack;
import beldetia.util.IntVector;
import beldetia.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Logger;

/**
 * Modifies a query containing undefined R atoms so that they can match groups.
 *
 * The modification removes the undefined R atoms from the query; after a hit
 * of the modified query is found, the possible target component assignments
 * of the removed R atoms are enumerated and checked.
 * Some special cases result in exceptions:
 * adjacent R-R bonds, R atoms with only H ligands, R atoms with query
 * properties, R atoms around stereo centers and R atoms adjacent to a
 * homology group.
 *
 * In the debug output, "E" denotes an R atom assigned to nothing and "-"
 * denotes a query atom that is not an R atom.
 */
public class QueryModifier {
    /**
     * FINE-level messages trace each step of hit extension; the modified query is only serialized
     * when FINE is enabled.
     */
    private static final Logger logger =
            Logger.getLogger(QueryModifier.class.getName());

    /**
     * Query as given to init or modify. Its atom indexes are the ones used by queryOrigToModified,
     * queryOrigToCompIds and the returned group hits.
     */
    private Molecule origQuery = null;
    /**
     * Set only by init and read by modificationNeeded, so a modify call without a prior init on a
     * query containing R atoms returns the query unchanged.
     */
    private boolean containsRAtom = false;
    /**
     * True when clearQueryProps found bond flags to clear; extendHitToGroups passes it to
     * GroupHitHandler.isValidGroupHit.
     */
    private boolean hasQueryProps = false;
    /**
     * One entry per original query atom giving its index in the modified query, or -1 for a
     * removed R atom. Non-null exactly when modified() reports true.
     */
    private int[] queryOrigToModified = null;
    /**
     * Mode selector. Values 2, 3 and 4 enable group matching. Modes 3 and 4 additionally allow
     * implicit-H and explicit-H assignments, and mode 4 also allows an empty assignment and skips
     * component numbering.
     */
    private int undefinedRAtom = 2;
    /**
     * When false, checkQueryCompIdMaps rejects any assignment that gives one target component to
     * two R atoms.
     */
    private boolean bridgingRAllowed = false;

    public void setUndefinedRAtom(final int undefinedRAtom) {
        this.undefinedRAtom = undefinedRAtom;
    }

    public int getUndefinedRAtom() {
        return undefinedRAtom;
    }

    /**
     * Modification is active only for these three modes; any other value makes modify return the
     * query untouched.
     */
    public boolean isUndefinedRAtomMatchingGroup() {
        return undefinedRAtom == 2 ||
               undefinedRAtom == 3 || undefinedRAtom == 4;
    }

    public void setBridgingRAllowed(final boolean value) {
        bridgingRAllowed = value;
    }

    public boolean isBridgingRAllowed() {
        return bridgingRAllowed;
    }

    /**
     * Records the query and scans it once for R atoms. It does not reset queryOrigToModified, so
     * clear must be used to drop a previous modification.
     */
    public void init(final Molecule origQuery) {
        this.origQuery = origQuery;
        containsRAtom = false;
        // atomic number 134 denotes an R atom
        for (int i = origQuery.getAtomCount() - 1; i >= 0; i--) {
            if (origQuery.getAtom(i).getAtno() == MolAtom.RGROUP) {
                containsRAtom = true;
                // One R atom is enough to require modification, so the scan stops early.
                break;
            }
        }
    }

    public boolean modificationNeeded() {
        return isUndefinedRAtomMatchingGroup() && containsRAtom; 
    }

    /**
     * Builds the modified query on a clone and leaves origQuery itself untouched. Returns
     * origQuery when no modification is needed, when every R atom is excluded, or when component
     * numbering conflicts. Throws SearchException for the unsupported R-atom layouts.
     */
    public Molecule modify(final Molecule origQuery,
                           final int[] excluded)
    throws SearchException {
        this.origQuery = origQuery;
        if (!modificationNeeded()) {
            return origQuery;
        }
        Molecule query = null;
        HashSet<MolAtom> undefRs = null;
        for (int i = origQuery.getAtomCount() - 1; i >= 0; i--) {
            final MolAtom atom = origQuery.getAtom(i);
            // Atoms whose index appears in excluded stay in the query as ordinary atoms. A null
            // excluded array excludes nothing.
            if ((atom.getAtno() == MolAtom.RGROUP) && !contains(excluded, i)) {
                if (query == null) {
                    // The clone is made lazily on the first qualifying R atom. Because it has the
                    // same atom order, index i in origQuery refers to the same atom in query.
                    query = origQuery.cloneMolecule();
                    undefRs = new HashSet<MolAtom>(query.getAtomCount());
                }
                // undefRs holds atoms of the clone, not of origQuery, so the removal below acts on
                // the clone.
                undefRs.add(query.getAtom(i));
            }
        }
        if (query == null) {
            return origQuery;
        }
        // These validations run before anything in the clone is altered, so a thrown exception
        // leaves this object's mapping unchanged.
        if (hasAdjacentAtoms(undefRs)) {
            throw new SearchException(
                    "Adjacent undefined R-atoms are not allowed in query.");
        }
        if (hasOnlyHLigand(undefRs)) {
            throw new SearchException(
                    "Undefined R-atoms with only-H ligands are not allowed"
                    + " in query.");
        }
        if (hasQProps(undefRs)) {
            throw new SearchException(
                    "Undefined R-atoms with query properties are not allowed"
                    + " in query.");
        }
        if (hasStereo(undefRs, query)) {
            throw new SearchException(
                    "Undefined R-atoms around stereo centers are not allowed"
                    + " in query.");
        }
        if (hasAdjacentHomology(undefRs)) {
            throw new SearchException(
                    "Undefined R-atom adjacent to a homology group is"
                    + " not allowed.");
        }
        // Query bond flags are cleared from the whole clone, not just around R atoms.
        hasQueryProps = clearQueryProps(query);
        // On a conflict between existing "c" values inside one fragment, the whole modification is
        // abandoned and the original query is returned.
        if (!setComponentNumbers(query)) {
            return origQuery;
        }
        // Must run before the R atoms are removed, because it counts each ligand's bonds including
        // the bond to the R atom.
        setConnectionCounts(query, undefRs);
        // The atom array is taken before removal, so indexOf on the shrunken query yields -1 for
        // each removed R atom and the new index for every other atom. Later code tests for that
        // -1.
        final MolAtom[] atomsBeforeChanges = query.getAtomArray();
        for (final MolAtom r : undefRs) {
            query.removeAtom(r);
        }
        queryOrigToModified = new int[atomsBeforeChanges.length];
        for (int i = 0; i < atomsBeforeChanges.length; i++) {
            queryOrigToModified[i] = query.indexOf(atomsBeforeChanges[i]);
        }
        if (logger.isLoggable(java.util.logging.Level.FINE)) {
            logger.fine("modified query:\n" + query.toFormat("mrv"));
        }
        return query;
    }

    /**
     * Tests each bond's flags against two masks, 0xc00 and 0xf000 (3072 and 61440 in decimal), and
     * calls setFlags with value 0 and the matching mask when any masked bit is set. Returns
     * whether any bond was touched.
     */
    private static boolean clearQueryProps(final Molecule mol) {
        boolean cleared = false;
        for (int j = mol.getBondCount() - 1; j >= 0; j--) {
            final MolBond bond = mol.getBond(j);
            final int flags = bond.getFlags();
            if ((flags & 0xc00) != 0) {
                bond.setFlags(0, 3072);
                cleared = true;
            }
            if ((flags & 0xf000) != 0) {
                bond.setFlags(0, 61440);
                cleared = true;
            }
        }
        return cleared;
    }

    /**
     * True when two atoms of the set are bonded to each other. The atno test is redundant for set
     * members but keeps the contains lookup off non-R ligands.
     */
    private static boolean hasAdjacentAtoms(final Set<MolAtom> set) {
        for (final MolAtom atom : set) {
            for (int i = atom.getBondCount() - 1; i >= 0; i--) {
                final MolAtom ligand = atom.getLigand(i);
                if (ligand.getAtno() == MolAtom.RGROUP && set.contains(ligand)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when any R atom of the set is bonded to a pseudo atom whose alias HomologyConstants
     * recognizes as a homology group.
     */
    private static boolean hasAdjacentHomology(final Set<MolAtom> set) {
        for (final MolAtom atom : set) {
            for (int i = atom.getBondCount() - 1; i >= 0; i--) {
                final MolAtom ligand = atom.getLigand(i);
                if (ligand.isPseudo() &&
                    HomologyConstants.isHomology(ligand.getAliasstr(), true)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Rejects an R atom whose every ligand is an explicit H. An R atom with no bonds at all
     * passes, because bcount must be positive.
     */
    private static boolean hasOnlyHLigand(final Set<MolAtom> set) {
        for (final MolAtom atom : set) {
            final int bcount = atom.getBondCount();
            final int hcount = getExplicitHcount(atom);
            if (bcount > 0 && bcount == hcount) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasQProps(final Set<MolAtom> set) {
        for (final MolAtom atom : set) {
            if (atom.hasQProps()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for parity 1 or 2 both on each R atom and on every direct ligand of it.
     */
    private static boolean hasStereo(final Set<MolAtom> set,
                                     final Molecule parent) {
        for (final MolAtom atom : set) {
            if (hasParity(atom, parent)) {
                return true;
            }
            for (int k = atom.getBondCount() - 1; k >= 0; k--) {
                final MolAtom ligand = atom.getLigand(k);
                if (hasParity(ligand, parent)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks the atom up by index in parent, so the atom must belong to parent (here the clone).
     */
    private static boolean hasParity(final MolAtom atom,
                                     final Molecule parent) {
        final int parity = parent.getParity(parent.indexOf(atom));
        return parity == 1 || parity == 2;
    }

    /**
     * Translates original query indexes to modified-query indexes, giving -1 for removed R atoms.
     * Without a modification the same array is returned.
     */
    public int[] modify(final int[] origIndexes) {
        if (origIndexes == null) {
            return null;
        }
        return modify(origIndexes, origIndexes.length);
    }

    public int[] modify(final int[] origIndexes, final int length) {
        if (origIndexes == null) {
            return null;
        }
        if (queryOrigToModified == null) {
            return origIndexes;
        }
        // The result has the full input length, but only the first length entries are translated;
        // any later entries stay 0.
        final int[] indexes = new int[origIndexes.length];
        for(int i = 0; i < length; i++) {
            indexes[i] = queryOrigToModified[origIndexes[i]];
        }
        return indexes;
    }

    /**
     * Convenience form that first turns a one-dimensional hit into the two-dimensional group-hit
     * layout via SearchUtil.convertToGroupHit.
     */
    public boolean extendHitToGroups(final Stack<int[][]> result,
                                     final Molecule target,
                                     final int[] hit,
                                     final int[] excluded,
                                     final GroupHitHandler groupHitHandler,
                                     final boolean reorder)
    throws SearchException{
        return extendHitToGroups(result,
                                 target,
                                 SearchUtil.convertToGroupHit(hit),
                                 excluded,
                                 groupHitHandler,
                                 reorder);
    }

    /**
     * hit2D has one row per modified-query atom, listing matched target indexes. A negative entry
     * stands for an implicit H on the heavy target atom whose index is its negation, with
     * Integer.MIN_VALUE standing for atom 0. Returns true and pushes results onto result when at
     * least one group hit survives.
     */
    public boolean extendHitToGroups(final Stack<int[][]> result,
                                     final Molecule target,
                                     final int[][] hit2D,
                                     final int[] excluded,
                                     final GroupHitHandler groupHitHandler,
                                     final boolean reorder)
    throws SearchException {
        // Without a modification the hit already refers to original query atoms and is passed
        // through as is.
        if (!modified()) {
            result.add(hit2D);
            return true;
        }

        // excluded atom are not checked
        logger.fine("-------------> HIT: " + arrayTo1BasedString(hit2D, ",", " "));
        logger.fine("ORIG HIT: " + getOrigHitString(hit2D));
        // Target atoms that the hit does not cover and that are not excluded are the only atoms R
        // atoms may be assigned to.
        final int[] inds = getUncoveredAtomIndexes(hit2D,
                                                   excluded,
                                                   target.getAtomCount());
        // Each uncovered target atom gets a component id and every other target atom gets -1.
        final int[] targetToCompId = findTargetToCompId(target, inds);
        logger.fine("targetToCompId: " + StringUtil.arrayToString(targetToCompId, " "));

        // isolatedCompIds collects components with no bond to the rest of the target,
        // connectedCompIds those bonded to the rest through a heavy-heavy bond, and
        // explicitHCompIds those holding a lone H bonded outside it.
        final IntVector isolatedCompIds = new IntVector();
        final IntVector connectedCompIds = new IntVector();
        final IntVector explicitHCompIds = new IntVector();
        collectCompIds(isolatedCompIds,
                       connectedCompIds,
                       explicitHCompIds,
                       target,
                       targetToCompId);
        logger.fine("isolatedCompIds: " + isolatedCompIds);
        logger.fine("connectedCompIds: " + connectedCompIds);

        // One row per original query atom. R atoms get their list of candidate values, while every
        // other atom gets the single placeholder that prints as "-".
        final int[][] queryOrigToCompIds =
                findQueryOrigToCompIds(hit2D,
                                       target,
                                       targetToCompId,
                                       isolatedCompIds);
        logger.fine("queryOrigToCompIds: " + getCompIdString(queryOrigToCompIds));
        // If some connected component appears in no candidate list, no combination can cover it,
        // so the hit is dropped without enumerating.
        if (!fullFragmentMatchPossible(queryOrigToCompIds, connectedCompIds)) {
            logger.fine("fullFragmentMatchPossible() failed");
            return false;
        }
        final ArrayList<int[][]> groupHits = new ArrayList<int[][]>();
        final int[] queryOrigToCompId = new int[queryOrigToCompIds.length];
        // for each possible component assignment for each query atom:
        final BackTrack indexEnumerator = new BackTrack(queryOrigToCompIds);
        while (indexEnumerator.hasMoreElements()) {
            final int[] index = (int[])indexEnumerator.nextElement();
            // Turns the enumerator's per-atom choice positions into the actual component ids,
            // reusing one array across iterations.
            for (int i = 0; i < index.length; i++) {
                queryOrigToCompId[i] = queryOrigToCompIds[i][index[i]];
            }
            logger.fine("queryOrigToCompId: " + getCompIdString(queryOrigToCompId));

            // check correct query component ID assignment
            if (!checkQueryCompIdMaps(queryOrigToCompId,connectedCompIds,target)) {
                logger.fine("checkQueryCompIdMaps() failed");
                continue;
            }
            // check R-atom neighborhoods
            if (!checkRNeighborhoods(hit2D,
                                     target,
                                     explicitHCompIds,
                                     targetToCompId,
                                     queryOrigToCompId)) {
                logger.fine("checkRNeighborhoods() failed");
                continue;
            }

            // Only assignments that passed both structural checks are expanded into target atom
            // lists and handed to the handler.
            final int[][] groupHit = getGroupHit(hit2D,
                                                 targetToCompId,
                                                 queryOrigToCompId);
            if (groupHitHandler.isValidGroupHit(groupHit, hasQueryProps)) {
                logger.fine("VALID GROUP HIT FOUND");
                logger.fine("\n"+getGroupHitString(groupHit)+"\n");
                // Reordering happens after validation and only for accepted hits.
                if (reorder) {
                    groupHitHandler.reorderGroups(groupHit);
                }
                groupHits.add(groupHit);
            } else {
                logger.fine("groupHitHandler.isValidGroupHit() failed");
            }
        }
        if (groupHits.isEmpty()) {
            return false;
        } else {
            // Pushing in reverse order leaves the first enumerated group hit on top of the stack,
            // so popping yields them in enumeration order.
            for (int i = groupHits.size() - 1; i >= 0; i--) {
                result.push(groupHits.get(i));
            }
            return true;
        }
    }

    /**
     * compIds[i] is the component of target atom inds[i]. Covered and excluded atoms stay -1,
     * which later code uses to tell hit atoms from leftover atoms.
     */
    private static int[] findTargetToCompId(final Molecule target,
                                            final int[] inds) {
        final int[] compIds = target.findComponentIds(inds);
        final int[] targetToCompId = new int[target.getAtomCount()];
        Arrays.fill(targetToCompId, -1);
        for (int i = 0; i < inds.length; i++) {
            targetToCompId[inds[i]] = compIds[i];
        }
        return targetToCompId;
    }

    /**
     * Sorting a copy makes duplicate ids adjacent and allows binary search for the connected
     * components.
     */
    private boolean checkQueryCompIdMaps(final int[] queryOrigToCompId,
                                         final IntVector connectedCompIds,
                                         final Molecule target) {
        final int[] sorted = queryOrigToCompId.clone();
        Arrays.sort(sorted);
        if (!bridgingRAllowed) {
            // Only non-negative ids are compared, walking down from the largest. Marker values are
            // negative and may repeat freely. For example, sorted values (marker, 3, 3) fail here
            // because component 3 would be used by two R atoms.
            for (int i = sorted.length - 1; i >= 1 && sorted[i] >= 0; i--) {
                if (sorted[i] == sorted[i - 1]) {
                    logger.fine("Component ID: " + sorted[i] + " is assigned to more query atoms.");
                    return false;
                }
            }
        }
        // Every component that touches the rest of the target through a heavy bond must be taken
        // by some R atom, otherwise the match would leave a substituent unexplained.
        for (int i = connectedCompIds.size() - 1; i >= 0; i--) {
            final int compId = connectedCompIds.get(i);
            if (Arrays.binarySearch(sorted, compId) < 0) {
                logger.fine("Connected component ID: " + compId + " is not assigned to any query atom");
                return false;
            }
        }
        return true;
    }

    /**
     * Verifies that the chosen assignment fits the target's local bonding around R-atom neighbors.
     * Returns false as soon as one query atom cannot be satisfied.
     */
    private boolean checkRNeighborhoods(final int[][] hit2D,
                                        final Molecule target,
                                        final IntVector explicitHCompIds,
                                        final int[] targetToCompId,
                                        final int[] queryOrigToCompId) {
        // The first pass counts implicit-H demands, so it runs only in the modes where R atoms can
        // match implicit hydrogens.
        if (undefinedRAtom != 2) {
            // check neigborhoods of query atoms with at least one R neighbor
            for (int i = origQuery.getAtomCount() - 1; i >= 0; i--) {
                final MolAtom queryAtom = origQuery.getAtom(i);
                if (queryAtom.getAtno() != MolAtom.RGROUP &&
                    hasRLigand(queryAtom)) {
                    // Only non-R atoms reach this point, so the modified index is valid and their
                    // row holds one target index.
                    final int modifiedQueryAtomIndex = queryOrigToModified[i];
                    assert(hit2D[modifiedQueryAtomIndex].length == 1);
                    final int targetAtomIndex = hit2D[modifiedQueryAtomIndex][0];
                    // A query atom matched to an implicit H has no target atom whose neighborhood
                    // could be checked.
                    if (targetAtomIndex < 0) {
                        continue;
                    }

                    final MolAtom targetAtom =
                            target.getAtom(targetAtomIndex);
                    // heavyMatchCount counts ligands that need a heavy target neighbor, and
                    // implHMatchCount those that need an implicit H on the target atom.
                    int heavyMatchCount = 0;
                    int implHMatchCount = 0;
                    for (int j = queryAtom.getBondCount() - 1; j >= 0; j--) {
                        final MolAtom queryLigand = queryAtom.getLigand(j);
                        final int queryLigandIndex =
                                origQuery.indexOf(queryLigand);

                        if (queryLigand.getAtno() == MolAtom.RGROUP) {
                            final int compId = queryOrigToCompId[queryLigandIndex];
                            // An R atom assigned to nothing (printed as "E") places no demand on
                            // the target atom.
                            if (compId == -2147483643) {
                                continue;
                            }
                            // A component assignment needs a heavy neighbor unless the component
                            // is a lone explicit H. Any negative assignment is an implicit-H
                            // match.
                            if (compId >= 0) {
                                if (!explicitHCompIds.contains(compId)) {
                                    heavyMatchCount++;
                                }
                            } else {
                                implHMatchCount++;
                            }
                        } else {
                            final int modifiedQueryLigandIndex =
                                    queryOrigToModified[queryLigandIndex];
                            // An empty hit row means that ligand is matched to nothing, so it is
                            // not counted.
                            if (hit2D[modifiedQueryLigandIndex].length == 0) {
                                continue;
                            }
                            if (hit2D[modifiedQueryLigandIndex].length == 1) {
                                final int targetLigandIndex =
                                        hit2D[modifiedQueryLigandIndex][0];
                                if (targetLigandIndex < 0) {
                                    implHMatchCount++;
                                } else if (!isH(target.getAtom(targetLigandIndex))) {
                                    heavyMatchCount++;
                                }
                            } else {
                                // A row with several target atoms is treated as a single heavy
                                // neighbor.
                                heavyMatchCount++;
                            }
                        }
                    }
                    // Fails when the target atom has fewer implicit Hs than demanded, or fewer
                    // non-H bonds than heavy demands. For example, 2 heavy demands against a
                    // target atom with 3 bonds, 2 of them explicit H, leaves 1 heavy bond and
                    // fails.
                    if (targetAtom.getImplicitHcount() < implHMatchCount
                        || targetAtom.getBondCount() - getExplicitHcount(targetAtom) < heavyMatchCount) {
                        return false;
                    }
                }
            }
        }
        // check neigborhoods of query atoms that are neighbors of R atoms
        for (int i = 0; i < queryOrigToModified.length; i++) {
            // A -1 entry identifies an R atom removed from the query; each of its neighbors is
            // checked against its matched target atom.
            if (queryOrigToModified[i] == -1) {
                final MolAtom rAtom = origQuery.getAtom(i);
                for (int j = rAtom.getBondCount() - 1; j >= 0; j--) {
                    final MolBond queryBond = rAtom.getBond(j);
                    final MolAtom queryAtom =
                            queryBond.getOtherAtom(rAtom);
                    // R atoms are never adjacent to each other, so the neighbor here is always a
                    // kept atom with a valid modified index.
                    final int modifiedQueryAtomIndex = queryOrigToModified[origQuery.indexOf(queryAtom)];
                    assert(hit2D[modifiedQueryAtomIndex].length == 1);
                    final int targetAtomIndex = hit2D[modifiedQueryAtomIndex][0];
                    // Neighbors matched to an implicit H are skipped, as there is no target atom
                    // to inspect.
                    if (targetAtomIndex >= 0) {
                        final MolAtom targetAtom = target.getAtom(targetAtomIndex);
                        if (!checkConnections(queryAtom,
                                              targetAtom,
                                              hit2D,
                                              target,
                                              targetToCompId,
                                              queryOrigToCompId)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Checks each ligand's atomic number against the R-atom code, so R atoms listed in excluded
     * also count.
     */
    private static boolean hasRLigand(final MolAtom atom) {
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            if (atom.getLigand(i).getAtno() == MolAtom.RGROUP) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes only when the heavy target neighbors of targetAtom are exactly accounted for by kept
     * query ligands and R-assigned components. Every uncovered component bonded to targetAtom must
     * also be claimed, once per bond.
     */
    private boolean checkConnections(final MolAtom queryAtom,
                                     final MolAtom targetAtom,
                                     final int[][] hit2D,
                                     final Molecule target,
                                     final int[] targetToCompId,
                                     final int[] queryOrigToCompId) {
        // Collects, with repeats, the components of uncovered heavy neighbors. Each R assignment
        // must remove one entry, and any entries left over cause failure.
        final IntVector compIds = new IntVector();
        for (int i = targetAtom.getBondCount() - 1; i >= 0; i--) {
            final MolAtom targetLigand = targetAtom.getLigand(i);
            if (isH(targetLigand)) {
                continue;
            }
            final int targetLigandIndex = target.indexOf(targetLigand);
            if (targetToCompId[targetLigandIndex] != -1) {
                compIds.add(targetToCompId[targetLigandIndex]);
            }
        }

        // Explicit H neighbors of the target atom cap how many H matches this atom can absorb.
        final int maxHMatchCount = getExplicitHcount(targetAtom);
        int hMatchCount = 0;
        int sMatchCount = 0;
        for (int j = queryAtom.getBondCount() - 1; j >= 0; j--) {
            final MolAtom queryLigand = queryAtom.getLigand(j);
            final int queryLigandIndex = origQuery.indexOf(queryLigand);
            final int modifiedQueryLigandIndex = queryOrigToModified[queryLigandIndex];
            // A kept query ligand contributes only those of its matched target atoms that are
            // actually bonded to targetAtom; implicit-H entries are skipped.
            if (modifiedQueryLigandIndex >= 0) {
                final int[] targetLigandIndexes = hit2D[modifiedQueryLigandIndex];
                for (final int targetLigandIndex : targetLigandIndexes) {
                    if (targetLigandIndex < 0) {
                        continue;
                    }
                    final MolAtom targetLigand = target.getAtom(targetLigandIndex);
                    if (!targetLigand.isBoundTo(targetAtom)) {
                        continue;
                    }
                    if (isH(targetLigand)) {
                        hMatchCount++;
                    } else {
                        sMatchCount++;
                    }
                }
            } else {
                // Negative ids (implicit H or empty assignment) use no target neighbor.
                final int compId = queryOrigToCompId[queryLigandIndex];
                if (compId < 0) {
                    continue;
                }
                // While explicit Hs are still unclaimed, the component is looked up among the
                // target neighbors to learn whether it is an explicit H or a heavy group.
                if (hMatchCount < maxHMatchCount) {
                    for (int k = targetAtom.getBondCount() - 1; k >= 0; k--) {
                        final MolAtom targetLigand = targetAtom.getLigand(k);
                        final int targetLigandIndex = target.indexOf(targetLigand);
                        if (targetToCompId[targetLigandIndex] == compId) {
                            if (isH(targetLigand)) {
                                hMatchCount++;
                            } else {
                                sMatchCount++;
                                if (!compIds.removeElement(compId)) {
                                    return false;
                                }
                            }
                            // Only the first neighbor lying in the component counts. If none lies
                            // in it, nothing is counted and the final heavy count will show the
                            // gap.
                            break;                            
                        }
                    }
                } else {
                    // With all explicit Hs used up, the component is assumed to be a heavy
                    // neighbor and must still be present in compIds.
                    sMatchCount++;
                    if (!compIds.removeElement(compId)) {
                        return false;
                    }
                }
            }
        }
        // Example: a target carbon with 4 bonds, one to an explicit H, has 3 heavy ligands, so
        // exactly 3 heavy matches are required.
        final int heavyTargetLigandCount = targetAtom.getBondCount() - maxHMatchCount;
        return sMatchCount == heavyTargetLigandCount && compIds.isEmpty();
    }

    /**
     * Builds the result in original query order. Kept atoms reuse their hit row, and an R atom
     * gets every target atom of its component, an empty row for "E", or its negative implicit-H
     * code as a single entry.
     */
    private int[][] getGroupHit(final int[][] hit2D,
                                final int[] targetToCompId,
                                final int[] queryOrigToCompId) {
        final int[][] groupHit = new int[queryOrigToCompId.length][];
        for (int i = 0; i < groupHit.length; i++) {
            final int m = queryOrigToModified[i];
            if (m >= 0) {
                groupHit[i] = hit2D[m];
            } else {
                final int compId = queryOrigToCompId[i];
                if (compId >= 0) {
                    groupHit[i] = getIndexesMappedTo(targetToCompId, compId);
                } else {
                    groupHit[i] = (compId == -2147483643) ? new int[0] : new int[] { compId };
                }
            }
        }
        return groupHit;
    }

    /**
     * Linear scan returning, in ascending order, every index whose map value equals value.
     */
    private static int[] getIndexesMappedTo(final int[] map, final int value){
        final IntVector matches = new IntVector();
        for (int i = 0; i < map.length; i++) {
            if (map[i] == value) {
                matches.add(i);
            }
        }
        return matches.toArray();
    }

    /**
     * Starts from all target indexes and removes those in the hit and in excluded. Negative
     * implicit-H entries match no index and so remove nothing.
     */
    private static int[] getUncoveredAtomIndexes(final int[][] hit2D,
                                                 final int[] excluded,
                                                 final int count) {
        final IntVector uncovered = new IntVector();
        for (int i = 0; i < count; i++) {
            uncovered.add(i);
        }
        for (final int[] g : hit2D) {
            for (final int j : g) {
                uncovered.removeElement(j);
            }
        }
        if (excluded != null) {
            for (final int j : excluded) {
                uncovered.removeElement(j);
            }
        }
        return uncovered.toArray();
    }

    private void collectCompIds(final IntVector isolatedCompIds,
                                final IntVector connectedCompIds,
                                final IntVector explicitHCompIds,
                                final Molecule target,
                                final int[] targetToCompId) {
        // First every distinct component counts as isolated; the bond scan below demotes the ones
        // that have outside bonds.
        for (final int compId : targetToCompId) {
            if (compId != -1 && !isolatedCompIds.contains(compId)) {
                isolatedCompIds.add(compId);
            }
        }

        // Only bonds leaving a component matter. Bonds inside one component and bonds between two
        // covered atoms (both -1) are skipped by the equality test.
        for (int j = target.getBondCount() - 1; j >= 0; j--) {
            final MolBond targetBond = target.getBond(j);
            final MolAtom atom1 = targetBond.getAtom1();
            final MolAtom atom2 = targetBond.getAtom2();
            final int compId1 = targetToCompId[target.indexOf(atom1)];
            final int compId2 = targetToCompId[target.indexOf(atom2)];
            if (compId1 == compId2) {
                continue;
            }
            if (compId1 != -1) {
                // A component bonded outward only through an H is neither isolated nor connected,
                // so it is offered only to R atoms that reach it through a bond.
                if (isH(atom1) || isH(atom2) ) {
                    isolatedCompIds.removeElement(compId1);
                } else if (!connectedCompIds.contains(compId1)) {
                    isolatedCompIds.removeElement(compId1);
                    connectedCompIds.add(compId1);
                }
            }
            if (compId2 != -1) {
                if (isH(atom1) || isH(atom2) ) {
                    isolatedCompIds.removeElement(compId2);
                } else if (!connectedCompIds.contains(compId2)) {
                    isolatedCompIds.removeElement(compId2);
                    connectedCompIds.add(compId2);
                }
            }
        }

        // A singly bonded H whose neighbor lies outside its own component marks that component as
        // an explicit-H component, which the neighborhood checks treat as non-heavy.
        for (int i = target.getAtomCount() - 1; i >= 0; i--) {
            final MolAtom atom = target.getAtom(i);
            if (!isH(atom) || atom.getBondCount() != 1) {
                continue;
            }
            final int compId = targetToCompId[i];
            if (compId != -1) {
                final int k = target.indexOf(atom.getLigand(0));
                if (targetToCompId[k] != compId) {
                    explicitHCompIds.add(compId);
                }
            }
        }
    }

    /**
     * For each R atom, the candidates are the components reachable from the matched target atom of
     * every one of its query ligands, over a bond whose type matches the query bond. That is, the
     * intersection across its bonds. For example, if the ligand hits reach components {1, 2} and
     * {2, 4}, the candidates are {2}.
     */
    private int[][] findQueryOrigToCompIds(final int[][] hit2D,
                                           final Molecule target,
                                           final int[] targetToCompId,
                                           final IntVector isolatedCompIds) {
        final IntVector global = new IntVector();
        final IntVector local = new IntVector();
        final IntVector localH = new IntVector();
        final IntVector localAll = new IntVector();
        final int[][] queryOrigToCompIds = new int[origQuery.getAtomCount()][];

        for (int i = 0; i < queryOrigToCompIds.length; i++) {
            final MolAtom queryAtom = origQuery.getAtom(i);
            if (queryAtom.getAtno() == MolAtom.RGROUP) {
                // global is rebuilt for each R atom; local and localH are rebuilt for each of its
                // bonds.
                global.clear();
                final int queryBondCount = queryAtom.getBondCount();
                for (int j = 0; j < queryBondCount; j++) {
                    local.clear();
                    localH.clear();
                    final MolBond queryBond = queryAtom.getBond(j);
                    final MolAtom queryLigand = queryBond.getOtherAtom(queryAtom);
                    final int modifiedQueryLigandIndex =
                            queryOrigToModified[origQuery.indexOf(queryLigand)];
                    // The ligand is always a kept atom, because adjacent R atoms were rejected in
                    // modify.
                    assert(hit2D[modifiedQueryLigandIndex].length == 1);
                    final int ligandIndexInTarget =
                            hit2D[modifiedQueryLigandIndex][0];
                    if (ligandIndexInTarget < 0) {
                        if (Search.areMatchingBondTypes(queryBond.getType(), 1)) {
                            // Decodes the implicit-H hit entry back to the heavy target atom: -7
                            // gives atom 7, and Integer.MIN_VALUE gives atom 0.
                            final int heavyTargetAtomIndex = (ligandIndexInTarget == Integer.MIN_VALUE) ? 0 : -ligandIndexInTarget;
                            final int compId = targetToCompId[heavyTargetAtomIndex];
                            if (compId >= 0) {
                                local.add(compId);
                            }
                        }
                    } else {
                        // localAll ensures each component is considered once per target ligand,
                        // and only the first bond found into it is type-checked.
                        localAll.clear();
                        final MolAtom targetLigand = target.getAtom(ligandIndexInTarget);
                        for (int k = targetLigand.getBondCount() - 1; k >= 0; k--) {
                            final MolBond targetBond = targetLigand.getBond(k);
                            final MolAtom targetAtom = targetBond.getOtherAtom(targetLigand);
                            final int indexInTarget = target.indexOf(targetAtom);
                            final int compId = targetToCompId[indexInTarget];
                            if (compId < 0 || localAll.contains(compId)) {
                                continue;
                            }
                            localAll.add(compId);
                            if (!Search.areMatchingBondTypes(queryBond.getType(), targetBond.getType())) {
                                continue;
                            }
                            // Components reached through an H atom are candidates only in modes 3
                            // and 4.
                            if (!isH(targetAtom)) {
                                local.add(compId);
                            } else if (undefinedRAtom != 2) {
                                localH.add(compId);
                            }
                        }
                    }
                    // H components are appended after the heavy ones, so they come later in the
                    // enumeration order.
                    local.addAll(localH);
                    // The first bond seeds the set and each later bond intersects it.
                    if (j == 0) {
                        global.addAll(local);
                    } else {
                        for (int k = global.size() - 1; k >= 0; k--) {
                            if (!local.contains(global.get(k))) {
                                global.remove(k);
                            }
                        }
                    }
                    // Once the intersection is empty no later bond can restore it, so the loop
                    // stops.
                    if (global.isEmpty()) {
                        break;
                    }
                }
                // An R atom with no bonds can take any isolated component.
                if (queryBondCount == 0) {
                    global.addAll(isolatedCompIds);
                }
                if (undefinedRAtom != 2) {
                    final int implHMatch = getImplicitHMatch(queryAtom, hit2D, target);
                    if (implHMatch != -1) {
                        // The implicit-H option is encoded like a hit entry: the negated heavy
                        // target index, or Integer.MIN_VALUE for index 0.
                        global.add(implHMatch == 0 ? Integer.MIN_VALUE
                                                   : -implHMatch);
                    }
                    // In mode 4 an R atom with at most one bond may also be assigned to nothing.
                    if (undefinedRAtom == 4 && queryAtom.getBondCount() <= 1) {
                        global.add(-2147483643);
                    }
                }
                queryOrigToCompIds[i] = global.toArray();
            } else {
                // Non-R atoms get one fixed value, so the enumerator has exactly one choice for
                // them.
                queryOrigToCompIds[i] = new int[] {-2147483642};
            }
        }
        return queryOrigToCompIds;
    }

    /**
     * Returns true for hydrogen atoms without a mass number,
     * so D and T are not considered H.
     */
    static boolean isH(final MolAtom atom) {
        return atom.getAtno() == 1 && atom.getMassno() == 0;
    }

    /**
     * Counts ligands accepted by isH, so deuterium and tritium ligands are not counted.
     */
    private static int getExplicitHcount(final MolAtom atom) {
        int n = 0;
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            if (isH(atom.getLigand(i))) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns the target index of the only non-H query ligand connected by a
     * bond matching a single bond, if that target atom has implicit Hs;
     * returns -1 otherwise.
     */
    private int getImplicitHMatch(final MolAtom queryAtom,
                                  final int[][] hit2D,
                                  final Molecule target) {
        MolAtom heavyQueryLigand = null;
        for (int j = queryAtom.getBondCount() - 1; j >= 0; j--) {
            final MolBond queryBond = queryAtom.getBond(j);
            final MolAtom queryLigand = queryBond.getOtherAtom(queryAtom);
            if (queryLigand.getAtno() != 1 && Search.areMatchingBondTypes(queryBond.getType(), MolBond.SINGLE)) {
                // case: more than one non-H bond
                if (heavyQueryLigand != null) {
                    return -1;
                } else {
                    heavyQueryLigand = queryLigand;
                }
            }
        }
        // Without a single-bond-compatible non-H ligand there is no heavy atom whose implicit Hs
        // could stand in for the R atom.
        if (heavyQueryLigand == null) {
            return -1;
        }
        final int modifiedHeavyQueryLigandIndex =
                queryOrigToModified[origQuery.indexOf(heavyQueryLigand)];
        assert(hit2D[modifiedHeavyQueryLigandIndex].length == 1);
        final int heavyLigandIndexInTarget =
                hit2D[modifiedHeavyQueryLigandIndex][0];
        final MolAtom heavyTargetLigand = target.getAtom(heavyLigandIndexInTarget);
        // Returns a target index, which callers then encode as a negative value.
        return (heavyTargetLigand.getImplicitHcount() > 0) ?
                heavyLigandIndexInTarget : -1;
    }

    /**
     * Removes from a copy every connected component that appears in any candidate list; the copy
     * keeps the caller's vector intact.
     */
    private boolean fullFragmentMatchPossible(final int[][] queryOrigToCompIds,
                                              final IntVector connectedCompIds) {
        final IntVector remaining = (IntVector)connectedCompIds.clone();
        for (final int[] ids : queryOrigToCompIds) {
            for (final int id : ids) {
                if (id >= 0) {
                    remaining.removeElement(id);
                }
            }
        }
        return remaining.isEmpty();
    }

    /**
     * Sets component numbers to QProp "c". Component numbers
     * from existing "c" properties are preserved.
     *
     * Returns false if conflict in preserving component numbers.
     */
    private boolean setComponentNumbers(final Molecule mol){
        // Mode 4 leaves component numbering untouched.
        if (undefinedRAtom == 4) {
            return true;
        }

        // Computed before any R atom is removed, so a fragment here includes its R atoms.
        final int[] fragIds = mol.findComponentIds();
        int maxCompNo = -1;
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            final MolAtom atom = mol.getAtom(i);
            // A value of -1 from getQPropAsInt is handled as "no c property".
            int compNo = atom.getQPropAsInt("c");
            if (compNo != -1) {
                maxCompNo = Math.max(compNo, maxCompNo);
                final int fragId = fragIds[i];
                // Spreads an existing number over the atom's whole fragment, failing if another
                // atom of that fragment already carries a different number.
                for (int j = 0; j < fragIds.length; j++) {
                    if (fragIds[j] == fragId) {
                        final MolAtom fragAtom = mol.getAtom(j);
                        final int fragCompNo = fragAtom.getQPropAsInt("c");
                        if (fragCompNo == -1) {
                            fragAtom.setQProp("c", compNo);
                        } else if (fragCompNo != compNo) {
                            return false;
                        }
                    }
                }
            }
        }
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            final MolAtom atom = mol.getAtom(i);
            int compNo = atom.getQPropAsInt("c");
            if (compNo == -1) {
                // Fragments without a number get fresh numbers above the largest existing one. For
                // example, with a maximum of 2, the next two unnumbered fragments, taken by
                // descending atom index, get 3 and 4.
                compNo = ++maxCompNo;
                final int fragId = fragIds[i];
                for (int j = 0; j < fragIds.length; j++) {
                    if (fragIds[j] == fragId) {
                        final MolAtom fragAtom = mol.getAtom(j);
                        fragAtom.setQProp("c", compNo);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Fixes the "s" query property of R-atom ligands from the full query before removal, and
     * rewrites -1 to -2 on the other non-H atoms.
     */
    private void setConnectionCounts(final Molecule mol,
                                     final Set<MolAtom> undefRs) {
        // The R atoms themselves are put in this set, so the second loop leaves them alone.
        final HashSet<MolAtom> undefRNeighborhood = new HashSet<MolAtom>(mol.getAtomCount());
        for (final MolAtom r : undefRs) {
            undefRNeighborhood.add(r);
            for (int i = r.getBondCount() - 1; i >= 0; i--) {
                final MolAtom atom = r.getLigand(i);
                undefRNeighborhood.add(atom);
                if (atom.getAtno() != 1) {
                    final int s = atom.getQPropAsInt("s");
                    // The count is bonds minus explicit-H ligands, with the bond to the R atom
                    // included. For example, a carbon bonded to R, two carbons and one explicit H
                    // gets 4 - 1 = 3.
                    if (s == -2 || (s == -1 && undefinedRAtom == 2)) {
                        atom.setQProp("s",
                                      atom.getBondCount() - getExplicitHcount(atom));
                    }
                }
            }
        }
        // Applies to non-H atoms not bonded to any undefined R atom, whatever the mode.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            final MolAtom atom = mol.getAtom(i);
            if (!undefRNeighborhood.contains(atom) && atom.getAtno() != 1) {
                final int s = atom.getQPropAsInt("s");
                if (s == -1) {
                    atom.setQProp("s", -2);
                }
            }
        }
    }

    /**
     * Drops the query and the index mapping, so modified() and inited() both report false
     * afterwards.
     */
    public void clear() {
        origQuery = null;
        queryOrigToModified = null;
    }

    public boolean inited() {
        return (origQuery != null);
    }

    public boolean modified() {
        return (queryOrigToModified != null);
    }

    /**
     * Linear membership test where a null array contains nothing.
     */
    private static boolean contains(final int[] indexes, final int index) {
        if (indexes == null) {
            return false;
        }
        for (final int x : indexes) {
            if (x == index) {
                return true;
            }
        }
        return false;
    }

    // --------------------------------------------------
    // Methods for debugging purposes
    // --------------------------------------------------
    private String getOrigHitString(final int[][] hit2D) {
        final int[][] origHit2D = new int[queryOrigToModified.length][];
        for (int i = 0; i < queryOrigToModified.length; i++) {
            // Maps the hit back to original query order; removed R atoms get a placeholder entry.
            origHit2D[i] = (queryOrigToModified[i] != -1) ? hit2D[queryOrigToModified[i]] : new int[] {-2147483647};
        }
        return arrayTo1BasedString(origHit2D, ",", " ");
    }

    private static String getGroupHitString(final int[][] groupHit) {
        return arrayTo1BasedString(groupHit, " ", "\n");
    }

    /**
     * Prints one code per atom, using the markers "-" and "E" where those values occur.
     */
    private static String getCompIdString(final int[] array) {
        final StringBuffer sb = new StringBuffer();
        for (final int c : array) {
            sb.append(getIdCode(c));
            sb.append(" ");
        }
        return new String(sb);
    }

    /**
     * Prints a single candidate as a code and several candidates as a braced list.
     */
    private static String getCompIdString(final int[][] array) {
        final StringBuffer sb = new StringBuffer();
        for (final int[] ids : array) {
            if (ids.length == 1) {
                sb.append(getIdCode(ids[0]));
            } else {
                sb.append("{" + StringUtil.arrayToString(ids, ",") + "}");
            }
            sb.append(" ");                
        }
        return new String(sb);
    }

    /**
     * Only the two marker values get symbols; any other value is printed as a number.
     */
    private static String getIdCode(final int c) {
        String code = "";
        switch (c) {
            case -2147483642: return "-";
            case -2147483643: return "E";
            default:
                return "" + c;
        }        
    }

    private static String arrayTo1BasedString(final int[] arr,
                                              final String sep) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(getSymbol(arr[i]));
        }
        return new String(sb);
    }

    /**
     * Joins entries with sep1 and rows with sep2, turning each index into its 1-based form.
     */
    private static String arrayTo1BasedString(final int[][] arr,
                                              final String sep1,
                                              final String sep2) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) {
                sb.append(sep2);
            }
            for (int j = 0; j < arr[i].length; j++) {
                if (j > 0) {
                    sb.append(sep1);
                }
                sb.append(getSymbol(arr[i][j]));
            }
        }
        return new String(sb);
    }

    /**
     * Shifts indexes to 1-based while keeping the sign. For example, 4 prints as 5 and an
     * implicit-H entry of -3 prints as -4.
     */
    private static int getSymbol(final int c) {
        if (c == Integer.MIN_VALUE) {
            // Integer.MIN_VALUE encodes target atom 0 as an implicit-H entry, so it prints as -1,
            // consistent with -(0 + 1).
            return -1;
        } else {
            return (c >= 0) ? (c + 1) : (c - 1);
        }
    }

}
