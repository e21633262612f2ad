/*
 * Runs a query against each R-group combination of a Markush target in turn and reports hits in
 * target root terms. findFirst wraps the target in an RgMolecule when needed, builds a fresh
 * RgExpansion and clears the seen keys. findNext then drives the shared StructureSearch: when
 * engineReady is false it moves the expansion on, points the engine at the expanded molecule and
 * starts it, and otherwise it asks the engine for the next hit. Each hit is mapped from expanded
 * atom indexes back to root or R atom indexes before duplicates are filtered out.
 */
package beldetia.sss.search;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Search of a query in a Markush target (an {@link RgMolecule}): the query
 * matches if it matches one of the R-group combinations of the target. Hits
 * are indexed by the query atoms and hold target root atom indexes; a query
 * atom matched in an R-group member gets the index of the R atom the member
 * stands for. Needs the "Markush Search" licence.
 */
public class MarkushSGSearch extends Search implements Licensable {
    private Molecule query = null;
    private Molecule target = null;
    private int[] excludedQuery = null;
    private int[] excludedTarget = null;
    private String licenseEnvironment = "";

    /**
     * One engine is reused for every combination; engineReady is true while it holds a started
     * search of the current combination.
     */
    private final StructureSearch engine = new StructureSearch();
    private RgExpansion expansion = null;
    private boolean engineReady = false;
    /**
     * Sorted keys of the hits returned so far, kept across combinations so the same root atoms
     * found in two combinations are reported once.
     */
    private Set<String> seen = new HashSet<String>();

    @Override
    public void setQuery(Molecule mol) {
        setQuery(mol, null);
    }

    @Override
    public void setQuery(Molecule mol, int[] exclude) {
        query = mol;
        excludedQuery = exclude;
        // A null expansion makes the next findNext start over through findFirst.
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
        checkLicense();
        if (query == null || target == null) {
            throw new SearchException("Query and target must be set.");
        }
        stopped = false;
        RgMolecule rg;
        if (target instanceof RgMolecule) {
            rg = (RgMolecule) target;
        } else {
            rg = new RgMolecule();
            rg.setRoot(target);
        }
        expansion = new RgExpansion(rg);
        engineReady = false;
        seen = new HashSet<String>();
        // The expansion is set by now, so findNext does not call back into findFirst.
        return findNext();
    }

    @Override
    public int[] findNext() throws SearchException {
        if (expansion == null) {
            return findFirst();
        }
        while (!stopped) {
            int[] hit;
            if (engineReady) {
                hit = engine.findNext();
            } else if (expansion.next()) {
                engine.setSearchOptions(searchOptions);
                engine.setQuery(query, excludedQuery);
                // Excluded and pre-matched target atoms are given as root indexes and are turned
                // into indexes of the expanded molecule.
                engine.setTarget(expansion.expanded, expansion.toExpanded(excludedTarget,
                        excludedTarget == null ? 0 : excludedTarget.length));
                engine.clearMatch();
                if (preMatchLength > 0) {
                    engine.addMatch(preMatchQueryAtoms,
                        expansion.toExpanded(preMatchTargetAtoms, preMatchLength), preMatchLength);
                }
                engineReady = true;
                hit = engine.findFirst();
            } else {
                return null;
            }
            // The engine is used up for this combination, so the loop moves on to the next one.
            if (hit == null) {
                engineReady = false;
                continue;
            }
            int[] h = new int[hit.length];
            for (int i = 0; i < hit.length; i++) {
                int v = hit[i];
                // Unmatched entries stay negative; an atom outside the root gets the R atom it
                // stands for.
                h[i] = v < 0 ? v : (expansion.rootIndex[v] >= 0 ? expansion.rootIndex[v]
                                                                  : expansion.rAtomOf[v]);
            }
            int[] key = h.clone();
            // Sorting makes the hits [3,5] and [5,3] give the same key [3,5], so the second one is
            // skipped.
            Arrays.sort(key);
            if (!searchOptions.isOrderSensitiveSearch() && !seen.add(Arrays.toString(key))) {
                continue;
            }
            return h;
        }
        return null;
    }

    @Override
    public void stop() {
        super.stop();
        engine.stop();
    }

    public void setLicenseEnvironment(String env) {
        // A null environment is stored as an empty string.
        licenseEnvironment = env == null ? "" : env;
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Markush Search", licenseEnvironment);
    }

    private void checkLicense() {
        LicenseHandler.getInstance().checkLicense("Markush Search", licenseEnvironment);
    }
}
