/*
 * Selects, from candidate numberings, every one tied for best under a subclass-defined compare,
 * where a positive result means the second numbering is better.
 */
package beldetia.marvin.io.formats.name.nameexport;

import java.util.ArrayList;

abstract class NumberingComparator {
    abstract int compare(int[] atoms1, int[] atoms2);

    /**
     * Returns the best numberings from the numberings param.
     **/
    int[][][] bestNumberings(int[][][] numberings) {
        // Each entry holds its numbering at index 1. A positive compare drops all earlier winners,
        // zero adds a tie, and a negative result discards the candidate. For example, with results
        // +1, 0, -1 for the second, third and fourth entries, the output is the second and third
        // entries.
        if(numberings.length == 0) return numberings;
        ArrayList best = new ArrayList();
        int[] bestNumbering = numberings[0][1];
        best.add(numberings[0]);
        for (int i = 1; i < numberings.length; i++) {
            int[][] current = numberings[i];
            int compare = compare(bestNumbering, current[1]);
            if(compare >= 0){
                if(compare > 0){
                    best.clear();
                    bestNumbering = current[1];                    
                }
                best.add(current);
            }
        }
        
        return Util.intArrayArrayArray(best);
    }
}
