/*
 * Matches a reaction query against a reaction target by running one structure search on the
 * reactant sides and one on the product sides, with each side merged into a single molecule by
 * Side. findFirst rebuilds the sides and starts both searches. next then walks the pairs like
 * nested loops: for each reactant hit it takes every product hit, drops pairs whose atom maps
 * disagree and turns each remaining pair into one hit over the query reaction's atoms. findNext
 * continues from the state left by the last call, and calls findFirst when a setter has cleared
 * initialized.
 */
package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Search of a reaction query in a reaction target: the reactants of the
 * query are searched in the reactants of the target and the products in
 * the products (agents are not searched). Query atoms with the same atom
 * map number on the two sides must match target atoms that also have one
 * common map number. Hits are indexed by the atoms of the query reaction
 * and hold atom indexes of the target reaction (-1 for agents).
 */
public class ReactionSearch extends Search {
    private Molecule query = null;
    private Molecule target = null;
    private int[] excludedQuery = null;
    private int[] excludedTarget = null;

    private final StructureSearch reactantSearch = new StructureSearch();
    private final StructureSearch productSearch = new StructureSearch();
    private Side qr;
    private Side qp;
    private Side tr;
    private Side tp;
    private int[] reactantHit;
    /**
     * True once the product search has started for the current reactant hit, so that next calls
     * findNext instead of findFirst.
     */
    private boolean productsStarted;
    private boolean initialized = false;
    /**
     * Sorted target atom lists already returned, used to drop repeats when the search is not order
     * sensitive; findFirst starts it empty.
     */
    private Set<String> seen = new HashSet<String>();

    /** One side of a reaction as a single molecule, with the union indexes. */
    private static final class Side {
        final Molecule mol = new Molecule();
        int[] unionIndex;

        Side(RxnMolecule rxn, int type) {
            // Merges all components of the given type, so a null reaction gives an empty side.
            // unionIndex[k] holds the whole-reaction index of side atom k, and bonds are cloned
            // onto the clones through copy.
            Map<MolAtom, MolAtom> copy = new HashMap<MolAtom, MolAtom>();
            int n = rxn == null ? 0 : rxn.getComponentCount(type);
            int count = 0;
            for (int c = 0; c < n; c++) {
                count += rxn.getComponent(type, c).getAtomCount();
            }
            unionIndex = new int[count];
            int k = 0;
            for (int c = 0; c < n; c++) {
                Molecule m = rxn.getComponent(type, c);
                for (int i = 0; i < m.getAtomCount(); i++) {
                    MolAtom a = m.getAtom(i);
                    MolAtom ca = (MolAtom) a.clone();
                    copy.put(a, ca);
                    mol.add(ca);
                    unionIndex[k++] = rxn.indexOf(a);
                }
                for (int i = 0; i < m.getBondCount(); i++) {
                    MolBond b = m.getBond(i);
                    mol.add(b.cloneBond(copy.get(b.getAtom1()), copy.get(b.getAtom2())));
                }
            }
        }

        int[] toSide(int[] union) {
            if (union == null) {
                return null;
            }
            // Turns reaction indexes into side indexes by a linear scan, giving -1 for atoms on
            // another side or among the agents. Example: unionIndex {3, 4, 7} and input {7, 5}
            // give {2, -1}.
            int[] r = new int[union.length];
            for (int i = 0; i < union.length; i++) {
                r[i] = -1;
                for (int j = 0; j < unionIndex.length; j++) {
                    if (unionIndex[j] == union[i]) {
                        r[i] = j;
                    }
                }
            }
            return r;
        }
    }

    @Override
    public void setQuery(Molecule mol) {
        setQuery(mol, null);
    }

    @Override
    public void setQuery(Molecule mol, int[] exclude) {
        query = mol;
        excludedQuery = exclude;
        initialized = false;
    }

    @Override
    public void setTarget(Molecule mol) {
        setTarget(mol, null);
    }

    @Override
    public void setTarget(Molecule mol, int[] exclude) {
        target = mol;
        excludedTarget = exclude;
        initialized = false;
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
        // Both must be set. A reaction query with a plain target is no error but gives no hit, and
        // the state set below makes findNext give none either.
        if (query == null || target == null) {
            throw new SearchException("Query and target must be set.");
        }
        stopped = false;
        RxnMolecule q = query instanceof RxnMolecule ? (RxnMolecule) query : null;
        RxnMolecule t = target instanceof RxnMolecule ? (RxnMolecule) target : null;
        if (q == null) {
            throw new SearchException("The query is not a reaction.");
        }
        // Set before the plain-target case too, so that findNext returns null rather than calling
        // findFirst again.
        initialized = true;
        seen = new HashSet<String>();
        if (t == null) {
            reactantHit = null;
            qr = null;
            return null;
        }
        qr = new Side(q, RxnMolecule.REACTANTS);
        qp = new Side(q, RxnMolecule.PRODUCTS);
        tr = new Side(t, RxnMolecule.REACTANTS);
        tp = new Side(t, RxnMolecule.PRODUCTS);
        prepare(reactantSearch, qr, tr);
        prepare(productSearch, qp, tp);
        // An empty reactant side counts as one empty hit, so the product search alone decides;
        // otherwise null here means there is no hit at all.
        reactantHit = qr.mol.getAtomCount() == 0 ? new int[0] : reactantSearch.findFirst();
        productsStarted = false;
        return next();
    }

    private void prepare(StructureSearch s, Side q, Side t) {
        s.setSearchOptions(searchOptions);
        s.setQuery(q.mol, q.toSide(excludedQuery));
        s.setTarget(t.mol, t.toSide(excludedTarget));
        s.clearMatch();
        // Pre-matched pairs are turned into side indexes and kept only when both atoms lie on this
        // side, so a reactant atom paired with a product atom is dropped by both searches.
        if (preMatchLength > 0) {
            int[] pq = q.toSide(Arrays.copyOf(preMatchQueryAtoms, preMatchLength));
            int[] pt = t.toSide(Arrays.copyOf(preMatchTargetAtoms, preMatchLength));
            for (int i = 0; i < preMatchLength; i++) {
                if (pq[i] >= 0 && pt[i] >= 0) {
                    s.addMatch(pq[i], pt[i]);
                }
            }
        }
    }

    @Override
    public int[] findNext() throws SearchException {
        if (!initialized) {
            return findFirst();
        }
        return next();
    }

    private int[] next() throws SearchException {
        if (qr == null) {
            return null;
        }
        while (reactantHit != null && !stopped) {
            int[] productHit;
            if (qp.mol.getAtomCount() == 0) {
                // An empty product side gives one empty hit per reactant hit, then null to move
                // the reactants on.
                productHit = productsStarted ? null : new int[0];
            } else {
                productHit = productsStarted ? productSearch.findNext() : productSearch.findFirst();
            }
            // Set before the checks, so a pair rejected below makes the next round ask the product
            // search for its next hit instead of restarting it.
            productsStarted = true;
            if (productHit == null) {
                // The products are used up for this reactant hit, so the reactants advance and the
                // products restart; an empty reactant side has only its single empty hit.
                reactantHit = qr.mol.getAtomCount() == 0 ? null : reactantSearch.findNext();
                productsStarted = false;
                continue;
            }
            if (!mapsAgree(reactantHit, productHit)) {
                continue;
            }
            int[] hit = new int[query.getAtomCount()];
            // Agent atoms and unmatched atoms stay -1.
            Arrays.fill(hit, -1);
            put(hit, reactantHit, qr, tr);
            put(hit, productHit, qp, tp);
            if (!searchOptions.isOrderSensitiveSearch()) {
                // The key ignores which query atom took which target atom, so hits covering the
                // same target atoms, such as {5, 2} and {2, 5}, are reported once.
                int[] key = hit.clone();
                Arrays.sort(key);
                if (!seen.add(Arrays.toString(key))) {
                    continue;
                }
            }
            return hit;
        }
        return null;
    }

    private static void put(int[] hit, int[] sideHit, Side q, Side t) {
        for (int i = 0; i < sideHit.length; i++) {
            // Side indexes go back to reaction indexes for both query and target.
            hit[q.unionIndex[i]] = sideHit[i] >= 0 ? t.unionIndex[sideHit[i]] : -1;
        }
    }

    /** Mapped query atom pairs must hit target atoms of one common map number. */
    private boolean mapsAgree(int[] rh, int[] ph) {
        // Example: a query reactant atom mapped 2 hits a target atom mapped 5. Each product query
        // atom mapped 2 that has a hit must then hit a target atom mapped 5, and a target map of 0
        // fails. Unmapped or unmatched query atoms are not checked.
        for (int i = 0; i < rh.length; i++) {
            int m = qr.mol.getAtom(i).getAtomMap();
            if (m <= 0 || rh[i] < 0) {
                continue;
            }
            for (int j = 0; j < ph.length; j++) {
                if (ph[j] < 0 || qp.mol.getAtom(j).getAtomMap() != m) {
                    continue;
                }
                int tm1 = tr.mol.getAtom(rh[i]).getAtomMap();
                int tm2 = tp.mol.getAtom(ph[j]).getAtomMap();
                if (tm1 <= 0 || tm1 != tm2) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void stop() {
        // Passes the stop on to both side searches besides this one.
        super.stop();
        reactantSearch.stop();
        productSearch.stop();
    }
}
