/*
 * Searches an R-group query by stepping through expanded forms of it one at a time, running a
 * nested StructureSearch on each expanded molecule and turning each engine hit back into groups
 * indexed by root atom. findFirst builds a new expansion and clears the per-search state. findNext
 * either takes the engine's next hit or moves on to the next expansion. getGroupHit looks up the
 * groups stored for a returned single hit. setQuery and setTarget drop the expansion, so the next
 * findNext call starts over through findFirst.
 */
package beldetia.sss.search;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Search of an R-group query (an {@link RgMolecule}: root structure with R
 * atoms and their R-group definitions) in a target. Each R-group
 * combination of the query is expanded and searched with the atom matcher.
 * Hits are indexed by the root atoms; an R atom gets the target atom of its
 * member's attachment atom if hits include R nodes, -1 otherwise, and
 * {@link #getGroupHit(int[])} gives all target atoms of the members.
 * Needs the "Structure search" licence.
 */
public class RgSearch extends Search implements Licensable {
    private Molecule query = null;
    private Molecule target = null;
    private int[] excludedQuery = null;
    private int[] excludedTarget = null;
    private String licenseEnvironment = "";

    private final StructureSearch engine = new StructureSearch();
    private RgExpansion expansion = null;
    private boolean engineReady = false;
    /**
     * Holds sorted target-atom keys of hits already returned, so that permutations of the same
     * atoms are dropped when the search is not order sensitive; a new set is made on each
     * findFirst.
     */
    private Set<String> seen = new HashSet<String>();
    /**
     * Maps the Arrays.toString text of each returned single hit to its groups; when two expansions
     * give the same single hit, the later groups replace the earlier ones.
     */
    private Map<String, int[][]> groupHits = new HashMap<String, int[][]>();

    @Override
    public void setQuery(Molecule mol) {
        setQuery(mol, null);
    }

    @Override
    public void setQuery(Molecule mol, int[] exclude) {
        checkLicense();
        query = mol;
        excludedQuery = exclude;
        // With the expansion gone, the next findNext call restarts through findFirst on the new
        // query.
        expansion = null;
    }

    @Override
    public void setTarget(Molecule mol) {
        setTarget(mol, null);
    }

    @Override
    public void setTarget(Molecule mol, int[] exclude) {
        target = mol;
        excludedTarget = exclude;
        // Same reset as for a new query: the next findNext restarts the search on this target.
        expansion = null;
    }

    @Override
    public Molecule getQuery() {
        return query;
    }

    @Override
    public Molecule getTarget() {
        return target;
    }

    @Override
    public boolean isMatching() throws SearchException {
        return findFirst() != null;
    }

    @Override
    public int[] findFirst() throws SearchException {
        if (query == null || target == null) {
            throw new SearchException("Query and target must be set.");
        }
        stopped = false;
        RgMolecule rg;
        // A plain molecule is set as the root of a new RgMolecule, so that one expansion path
        // serves both kinds of query.
        if (query instanceof RgMolecule) {
            rg = (RgMolecule) query;
        } else {
            rg = new RgMolecule();
            rg.setRoot(query);
        }
        expansion = new RgExpansion(rg);
        engineReady = false;
        seen = new HashSet<String>();
        groupHits = new HashMap<String, int[][]>();
        return findNext();
    }

    @Override
    public int[] findNext() throws SearchException {
        if (expansion == null) {
            return findFirst();
        }
        // Each pass takes the engine's next hit on the current expansion or, once that is used up,
        // moves to the next expansion and starts the engine on it. With no expansion left the
        // result is null, and stop() also ends the loop with null.
        while (!stopped) {
            int[] hit = null;
            if (engineReady) {
                hit = engine.findNext();
            } else if (expansion.next()) {
                prepareEngine();
                engineReady = true;
                hit = engine.findFirst();
            } else {
                return null;
            }
            if (hit == null) {
                // A used-up expansion clears the flag, so the next pass advances to the next
                // expansion.
                engineReady = false;
                continue;
            }
            int[][] groups = expansion.toRootGroups(hit);
            // Example: groups {{3},{5,6}} and {{5},{3,6}} both flatten and sort to [3, 5, 6], so
            // only the first is returned.
            if (!searchOptions.isOrderSensitiveSearch()) {
                String key = Arrays.toString(sortedAtoms(groups));
                if (!seen.add(key)) {
                    continue;
                }
            }
            int[] single = singleHit(groups);
            groupHits.put(Arrays.toString(single), groups);
            return single.clone();
        }
        return null;
    }

    private void prepareEngine() {
        engine.setSearchOptions(searchOptions);
        // Excluded query atoms are given as root indexes and are translated to indexes of the
        // expanded molecule. The target is not expanded, so its exclusions pass through unchanged.
        engine.setQuery(expansion.expanded, expansion.toExpanded(excludedQuery,
                excludedQuery == null ? 0 : excludedQuery.length));
        engine.setTarget(target, excludedTarget);
        // Pre-matches left over from the previous expansion are removed before this search's own
        // ones are translated and added again.
        engine.clearMatch();
        if (preMatchLength > 0) {
            int[] q = expansion.toExpanded(preMatchQueryAtoms, preMatchLength);
            engine.addMatch(q, preMatchTargetAtoms, preMatchLength);
        }
    }

    private int[] singleHit(int[][] groups) {
        int[] h = new int[groups.length];
        Molecule root = query instanceof RgMolecule ? ((RgMolecule) query).getRoot() : query;
        for (int i = 0; i < groups.length; i++) {
            boolean rNode = root.getAtom(i).getAtno() == MolAtom.RGROUP;
            // Example: root atoms C, R1, O with groups {{4},{7,8},{2}} give [4, 7, 2] when hits
            // include R nodes and [4, -1, 2] otherwise; an empty group always gives -1.
            if (groups[i].length == 0 || (rNode && !searchOptions.isHitIncludesRNodes())) {
                h[i] = -1;
            } else {
                h[i] = groups[i][0];
            }
        }
        return h;
    }

    private static int[] flatten(int[][] groups) {
        // Two passes: the first sizes the array exactly, the second copies the groups in root-atom
        // order.
        int n = 0;
        for (int[] g : groups) {
            n += g.length;
        }
        int[] f = new int[n];
        int c = 0;
        for (int[] g : groups) {
            for (int v : g) {
                f[c++] = v;
            }
        }
        return f;
    }

    private static int[] sortedAtoms(int[][] groups) {
        int[] f = flatten(groups);
        Arrays.sort(f);
        return f;
    }

    @Override
    public int[][] getGroupHit(int[] hit) {
        // The lookup goes by printed contents, so any array with the same values finds the groups;
        // a hit not returned since the last findFirst gives null.
        return hit == null ? null : groupHits.get(Arrays.toString(hit));
    }

    @Override
    protected int getDefaultUndefinedRAtom() {
        return UNDEF_R_MATCHING_GROUP;
    }

    @Override
    public void stop() {
        super.stop();
        // The engine is stopped as well, so a search running inside it returns rather than
        // finishing the current expansion.
        engine.stop();
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env == null ? "" : env;
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Structure search", licenseEnvironment);
    }

    private void checkLicense() {
        LicenseHandler.getInstance().checkLicense("Structure search", licenseEnvironment);
    }
}
