package beldetia.reaction;

import java.io.Serializable;

/**
 * A hit of one reaction side component (the query) in a target, kept by atom map numbers: the
 * target atom index of each query atom, and of each atom map number of the query.
 */
class HitData implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Index of the component (reactant or product) of the reaction. */
    int component = -1;
    /** Target atom index of each query atom (-1: none). */
    int[] hit = null;
    /** Target atom index of each atom map number (index: map number, -1: none). */
    int[] mapToTarget = null;

    /**
     * Leaves component at -1 and both arrays null, so getTargetAtom returns -1 for any map number.
     */
    HitData() {
    }

    HitData(int component, int[] hit, int[] mapToTarget) {
        this.component = component;
        this.hit = hit;
        this.mapToTarget = mapToTarget;
    }

    /** The target atom of an atom map number, or -1. */
    int getTargetAtom(int map) {
        // A missing table, a negative map number or one past the end all give -1, so callers need
        // no bounds check.
        return (mapToTarget == null || map < 0 || map >= mapToTarget.length) ? -1 : mapToTarget[map];
    }
}
