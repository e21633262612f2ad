package beldetia.marvin.modelling.struc;

import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.BitSet;

/**
 * Finds the embeddings of a query molecule in a target molecule, one after the other.
 * <p>
 * A query atom matches a target atom of the same atomic number and, unless charges are ignored,
 * the same charge; every query bond must be a target bond between the images of its atoms and,
 * unless query properties are ignored, of the same bond type (aromatic only to aromatic).
 * Hydrogens count only where they are explicit atoms. With geometry matching on, the distance of
 * every two matched query atoms must equal that of their images within the tolerance. A frozen
 * pair (setFrozenMatch) is taken as given, only its bonds are checked; restrictMatching limits the
 * images to the listed target atoms.
 */
public class Substructure3DSearch {

    private Molecule query;
    private Molecule target;
    private boolean ignoreCharge = false;
    private boolean ignoreQueryProperties = false;
    private boolean ignoreGeometry = true;
    private double geometryTolerance = 0.0;
    private int[] frozen;
    private BitSet allowed;

    // search state
    private int[] order;
    private int[] match;
    private int[][] candidates;
    private int[] candPos;
    private boolean[] used;
    /**
     * depth -1 with exhausted true is the state before any search, so findNext gives false and
     * getResult null until findFirst runs.
     */
    private int depth = -1;
    private boolean exhausted = true;
    private int[][] qCtab;
    private int[][] qBtab;
    private int[][] tCtab;
    private int[][] tBtab;
    private double[][] qCrd;
    private double[][] tCrd;

    public Substructure3DSearch() {
    }

    public void setQuery(Molecule query) {
        this.query = query;
        // Changing the molecules, frozen pairs or allowed atoms ends the current search, and
        // findNext returns false until findFirst is called.
        exhausted = true;
    }

    public void setTarget(Molecule target) {
        this.target = target;
        exhausted = true;
    }

    public void setMolecules(Molecule query, Molecule target) {
        setQuery(query);
        setTarget(target);
    }

    public void setIgnoreCharge(boolean b) {
        ignoreCharge = b;
    }

    public void setIgnoreQueryProperties(boolean b) {
        ignoreQueryProperties = b;
    }

    /**
     * With ignore false, matched atom pairs must keep their distances within tolerance.
     */
    public void setIgnoreGeometryMatching(boolean ignore, double tolerance) {
        ignoreGeometry = ignore;
        geometryTolerance = tolerance;
    }

    /**
     * frozen[i] is the target atom query atom i must map to, or -1 for a free atom; null frees
     * all.
     */
    public void setFrozenMatch(int[] frozen) {
        this.frozen = frozen;
        exhausted = true;
    }

    /**
     * Only the listed target atoms may be images; null lifts the restriction.
     */
    public void restrictMatching(int[] targetAtoms) {
        if (targetAtoms == null) {
            allowed = null;
        } else {
            allowed = new BitSet();
            for (int a : targetAtoms) {
                allowed.set(a);
            }
        }
        exhausted = true;
    }

    /**
     * Starts a new search; true if there is a match.
     */
    public boolean findFirst() {
        init();
        if (exhausted) {
            return false;
        }
        return advance();
    }

    /**
     * The next match after the last one found; false when there are no more.
     */
    public boolean findNext() {
        if (exhausted) {
            return false;
        }
        return advance();
    }

    /**
     * The last match: for each query atom its target atom; null when none was found.
     */
    public int[] getResult() {
        // A match exists only while the deepest atom is assigned. The clone keeps callers from
        // altering the search state.
        if (exhausted || depth != order.length - 1) {
            return null;
        }
        return match.clone();
    }

    private void init() {
        exhausted = true;
        if (query == null || target == null) {
            return;
        }
        int qn = query.getAtomCount();
        int tn = target.getAtomCount();
        // More query than target atoms allows no one-to-one mapping, and an empty query gives no
        // match. Both leave the search exhausted.
        if (qn == 0 || qn > tn) {
            return;
        }
        qCtab = query.getCtab();
        qBtab = query.getBtab();
        tCtab = target.getCtab();
        tBtab = target.getBtab();
        if (!ignoreGeometry) {
            qCrd = MolGeom.getCoordniates(query);
            tCrd = MolGeom.getCoordniates(target);
        }
        // order: frozen atoms first, then breadth first so each atom follows a matched neighbour
        order = new int[qn];
        boolean[] placed = new boolean[qn];
        int c = 0;
        if (frozen != null) {
            // Query atoms past the end of frozen are free.
            for (int i = 0; i < qn && i < frozen.length; i++) {
                if (frozen[i] >= 0) {
                    order[c++] = i;
                    placed[i] = true;
                }
            }
        }
        for (int head = 0; c < qn; head++) {
            // The queue is empty, so the query has another component, and its first unplaced atom
            // starts it.
            if (head == c) {
                for (int i = 0; i < qn; i++) {
                    if (!placed[i]) {
                        order[c++] = i;
                        placed[i] = true;
                        break;
                    }
                }
            }
            for (int nb : qCtab[order[head]]) {
                if (!placed[nb]) {
                    order[c++] = nb;
                    placed[nb] = true;
                }
            }
        }
        match = new int[qn];
        Arrays.fill(match, -1);
        candidates = new int[qn][];
        candPos = new int[qn];
        used = new boolean[tn];
        depth = -1;
        exhausted = false;
    }

    /**
     * Backtracking: continues from the current state to the next complete match.
     */
    private boolean advance() {
        int qn = order.length;
        // The previous call returned a match. Freeing the deepest atom makes the loop try that
        // atom's remaining candidates.
        if (depth == qn - 1) {
            // leave the last match: try the next candidate of the deepest atom
            unassign(depth);
        } else if (depth == -1) {
            depth = 0;
            candidates[0] = candidatesFor(order[0]);
            candPos[0] = 0;
        }
        while (depth >= 0) {
            int q = order[depth];
            boolean found = false;
            // candPos survives between calls, so a resumed search never retries a candidate
            // already tried at that depth.
            while (candPos[depth] < candidates[depth].length) {
                int t = candidates[depth][candPos[depth]++];
                if (feasible(q, t)) {
                    match[q] = t;
                    used[t] = true;
                    found = true;
                    break;
                }
            }
            if (!found) {
                depth--;
                if (depth >= 0) {
                    // Frees the parent's image so that its next candidate can be tried.
                    unassign(depth);
                }
                continue;
            }
            if (depth == qn - 1) {
                return true;
            }
            depth++;
            candidates[depth] = candidatesFor(order[depth]);
            candPos[depth] = 0;
        }
        // The whole tree has been explored, so further findNext calls return false.
        exhausted = true;
        return false;
    }

    private void unassign(int d) {
        int q = order[d];
        if (match[q] >= 0) {
            used[match[q]] = false;
            match[q] = -1;
        }
    }

    private int[] candidatesFor(int q) {
        if (frozen != null && q < frozen.length && frozen[q] >= 0) {
            return new int[] {frozen[q]};
        }
        // A matched neighbour limits the image to the neighbours of that neighbour's image; any
        // other atom would fail the bond check in feasible anyway.
        for (int nb : qCtab[q]) {
            if (match[nb] >= 0) {
                return tCtab[match[nb]];
            }
        }
        int[] all = new int[target.getAtomCount()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        return all;
    }

    private boolean feasible(int q, int t) {
        // used keeps the mapping one-to-one.
        if (used[t] || (allowed != null && !allowed.get(t))) {
            return false;
        }
        // A frozen image skips the element and charge tests, but it must still be unused, allowed
        // and bonded like the query.
        boolean isFrozen = frozen != null && q < frozen.length && frozen[q] >= 0;
        if (!isFrozen) {
            if (query.getAtom(q).getAtno() != target.getAtom(t).getAtno()) {
                return false;
            }
            if (!ignoreCharge && query.getAtom(q).getCharge() != target.getAtom(t).getCharge()) {
                return false;
            }
        }
        for (int k = 0; k < qCtab[q].length; k++) {
            int nb = qCtab[q][k];
            int tn = match[nb];
            if (tn < 0) {
                continue;
            }
            // A negative entry means the two images are not bonded.
            int tb = tBtab[t][tn];
            if (tb < 0) {
                return false;
            }
            if (!ignoreQueryProperties) {
                int qt = query.getBond(qBtab[q][nb]).getType();
                if (qt != target.getBond(tb).getType()) {
                    return false;
                }
            }
        }
        if (!ignoreGeometry) {
            // Distances are checked against every matched atom, not only bonded ones, so each test
            // costs one pass over the query.
            for (int i = 0; i < match.length; i++) {
                if (i != q && match[i] >= 0) {
                    double dq = MolGeom.getLength(qCrd[q], qCrd[i]);
                    double dt = MolGeom.getLength(tCrd[t], tCrd[match[i]]);
                    if (Math.abs(dq - dt) > geometryTolerance) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
