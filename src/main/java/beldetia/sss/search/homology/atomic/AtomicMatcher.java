package beldetia.sss.search.homology.atomic;

import beldetia.sss.search.HomologySGSearch;
import beldetia.sss.search.homology.HomologyMatcher;
import beldetia.util.IntVector;

/**
 * Matcher object for single atom-type structure elements.
 */
public abstract class AtomicMatcher extends HomologyMatcher {
    /**
     * Atom-type elements match one atom each, so the base class options for lazy init, multiple
     * optionals, neighbour checks and ligands on optionals are all off.
     */
    public AtomicMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
        // Set constants
        lazyInit = false;
        multiOptional = false;
        neighbouringCritical = false;
        ligandOnOptional = false;
    }

    /**
     * Every mappable searched atom becomes its own one-element critical part, in ascending atom
     * order; with none mappable the array is empty.
     */
    protected void findCriticals() {
        int i;
        // Fill vector with possible critical atom indices.

        IntVector tmpcrit = new IntVector();

        for (i = 0; i < searcher.getAtomCountMatched(); i++) {
            if (isMappable(i)) {
                tmpcrit.add(i);
            }
        }

        // Assign critical atoms to members to criticalParts array.
        criticalParts = new int[tmpcrit.size()][1];

        for (i = 0; i < criticalParts.length; i++) {
            criticalParts[i][0] = tmpcrit.get(i);
        }
    }

    protected void expandCritical(int i) {
        // There is no alternatives. Just exit.
    }

    /**
     * Returns null for an out-of-range index, an empty part or an unmappable atom. Otherwise row 0
     * repeats the critical atom and row 1 holds its neighbours, giving one column per border pair.
     */
    public int[][] getPossibleBorderAtoms(int critInd) {
        if (criticalParts == null || criticalParts.length <= critInd || criticalParts[critInd].length == 0
            || !isMappable(criticalParts[critInd][0])) {
            return null;
        }

        int i;
        // Only one critical atom in each element. Simply get neighbour atoms of that atom.

        int critAtom = criticalParts[critInd][0];
        int[] neighbours = searcher.getNeighbours(critAtom, true);
        int[][] ret = new int[2][neighbours.length];

        for (i = 0; i < neighbours.length; i++) {
            ret[0][i] = critAtom;
            ret[1][i] = neighbours[i];
        }

        return ret;
    }
}
