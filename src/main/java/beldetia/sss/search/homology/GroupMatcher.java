/*
 * Splits the mappable atoms of the matched molecule into connected sets by a depth-first walk over
 * the search's neighbour lists, each set sorted and stored as one critical part. Parts are found
 * once, when the inherited getCriticalParts first needs them, and border pairs are then read from
 * them.
 */
package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;
import beldetia.util.IntVector;

/**
 * Matcher of the homology groups of more atoms (alkyl, aryl, rings, any
 * group): the critical parts are the connected sets of mappable atoms.
 */
public class GroupMatcher extends HomologyMatcher {

    public GroupMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
    }

    @Override
    protected void findCriticals() {
        int n = searcher.getAtomCountMatched();
        int[] comp = new int[n];
        // A value of -1 means not yet reached; unmappable atoms keep it and so split components.
        java.util.Arrays.fill(comp, -1);
        java.util.List<int[]> parts = new java.util.ArrayList<int[]>();
        for (int s = 0; s < n; s++) {
            if (comp[s] >= 0 || !isMappable(s)) {
                continue;
            }
            IntVector part = new IntVector();
            IntVector stack = new IntVector();
            stack.add(s);
            // Marked when pushed rather than when popped, so no atom enters the stack twice.
            comp[s] = parts.size();
            while (!stack.isEmpty()) {
                int a = stack.get(stack.size() - 1);
                stack.removeLast();
                part.add(a);
                for (int b : searcher.getNeighbours(a, true)) {
                    if (comp[b] < 0 && isMappable(b)) {
                        comp[b] = parts.size();
                        stack.add(b);
                    }
                }
            }
            int[] p = part.toArray();
            java.util.Arrays.sort(p);
            parts.add(p);
        }
        criticalParts = parts.toArray(new int[parts.size()][]);
    }

    @Override
    protected void expandCritical(int i) {
        // the parts are maximal already
    }

    @Override
    public int[][] getPossibleBorderAtoms(int critInd) {
        int[][] parts = getCriticalParts();
        // An index outside the parts gives null.
        if (critInd < 0 || critInd >= parts.length) {
            return null;
        }
        java.util.Set<Integer> inPart = new java.util.HashSet<Integer>();
        for (int a : parts[critInd]) {
            inPart.add(a);
        }
        IntVector from = new IntVector();
        IntVector to = new IntVector();
        // One column per part-atom and outside-neighbour pair: part {2,3} with atom 3 bonded to 5
        // and 7 gives from [3,3] and to [5,7].
        for (int a : parts[critInd]) {
            for (int b : searcher.getNeighbours(a, true)) {
                if (!inPart.contains(b)) {
                    from.add(a);
                    to.add(b);
                }
            }
        }
        return new int[][] {from.toArray(), to.toArray()};
    }
}
