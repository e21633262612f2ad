/*
 * Implements match. It decides whether a query structure matches a target molecule (CHECK), how
 * often it matches (COUNT), or how many disjoint matches it has (DISJOINT_COUNT), optionally
 * pinned to one target atom. run sorts the popped arguments into target, atom and query
 * parameters. setQueryData turns those parameters into query and qindices. A fingerprint callback
 * may settle the result early; otherwise a MolSearch, created once and configured by
 * setSearchAttributes, does the search. With caching on, results are stored on the target as a
 * Data property and reused while its grinvCC is unchanged. Once a string query is read, qstr,
 * query and qfingerprint stay fixed for the instance.
 */
package beldetia.jep.function;

import beldetia.jchem.db.FingerprintHandler;
import beldetia.jep.MatchFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.ConfigTools;
import beldetia.util.IntVector;
import beldetia.util.SearchAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/** The <code>match</code> operator. */

public class Match extends MatchFunction {

    /**
     * Holds one int per target and key: 1 for a CHECK match, or a count; 0 means no match or a
     * count of zero.
     */
    static class Data extends MoleculeData {

        private int result = 0;


        /**
         * The stored grinvCC lets run reject the cache entry once the target's value changes.
         */
        public Data(long grinvCC) {
            super(grinvCC);
        }


        public void setMatched(boolean matched) {
            // Any call records a match as 1; the boolean argument is not read.
            result = 1;
        }


        public boolean isMatched() {
            return result > 0;
        }


        public void setCount(int count) {
            result = count;
        }


        public int getCount() {
            return result;
        }
    }


    /**
     * Built on the first full run and reused, with its options set only then.
     */
    private MolSearch searcher = null;
    private String qstr = null;
    private Molecule query = null;
    /**
     * Query atoms tried one by one against the pinned target atom, with atoms of equal grinv
     * reduced to one.
     */
    private int[] qindices = null;
    /**
     * For string queries, computed once and kept; otherwise taken from the "qfingerprint" callback
     * on each run.
     */
    private int[] qfingerprint = null;

    private Standardizer standardizer = null;


    /** Creates a default instance. */

    public Match() {
        // Default operator: CHECK type, with no search attributes.
        super(null, CHECK, null);
    }


    /**
     * Creates a new instance with the specified type and search attributes.
     * @param type the type of this <code>match</code> operator.
     * @param attributes the {@link beldetia.util.SearchAttributes search attributes}.
     */

    public Match(int type, SearchAttributes attributes) {
        super(null, type, attributes);
    }


    /**
     * Sets a {@link beldetia.jep.Standardizer}. The standardizer is used
     * by the structure searcher.
     */

    public void setStandardizer(beldetia.jep.Standardizer standardizer) {
        // The argument must really be a beldetia.reaction.Standardizer, or the cast throws
        // ClassCastException.
        this.standardizer = (Standardizer) standardizer;
    }


    /** Inherited from PostfixMathCommand class. */

    public void run(Stack stack)
        throws ParseException {

        Molecule target = null;
        int atomIndex = -1;
        MolAtom atom = null;
        ArrayList params = new ArrayList(curNumberOfParameters);
        int typedCount = 0;
        // typedCount counts Molecule and String arguments; null arguments are dropped from params.
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object param = stack.pop();
            if (param instanceof Molecule || param instanceof String) {
                typedCount++;
            }
            if (param != null) {
                params.add(param);
            }
        }

        boolean qset = false;
        // Backwards means argument order. A Number before any query argument becomes atomIndex.
        // With exactly two molecule or string arguments, the first Molecule is the target. Numbers
        // after the query stay as atom map numbers. For match(mol1, mol2, 3), mol1 is the target,
        // mol2 the query and 3 a map number.
        for (int i = params.size() - 1; i >= 0; i--) {
            Object param = params.get(i);
            if (param instanceof Number) {
                if (!qset && atomIndex == -1) {
                    atomIndex = getInt(param);
                    params.remove(i);
                }
            } else if (param instanceof Molecule) {
                if (typedCount == 2 && target == null) {
                    target = (Molecule) param;
                    params.remove(i);
                } else {
                    qset = true;
                }
            } else if (param instanceof MolAtom) {
                atom = (MolAtom) param;
                params.remove(i);
            } else if (param instanceof String) {
                qset = true;
            }
        }

        // A string query is parsed only once; any other query is rebuilt from the arguments on
        // every call.
        if (qstr == null) {
            query = null;
            if (params.isEmpty() == false) {
                setQueryData(params);
            }
        }

        if (atom == null) {
            if (target == null) {
                target = (Molecule) callback("mol", null);
            }
            // With no explicit index, the "atom" callback may pin the search to an atom.
            if (atomIndex == -1) {
                Object obj = callback("atom", null);
                if (obj != null) {
                    atomIndex = getInt(obj);
                }
            }
        } else {
            if (target == null) {
                target = (Molecule) atom.getParent();
            }
            // An atom argument overrides atomIndex; if the atom is not in the target, indexOf
            // gives -1 and the search runs unpinned.
            atomIndex = target.indexOf(atom);
        }

        if (query == null) {
            query = (Molecule) callback("query", null);
        }

        Data data = null;
        if (isCached() && target != null) {
            // The cache key includes this instance's identity, so results from different match
            // instances do not collide.
            String MID = getMID(atomIndex);
            data = (Data) target.getPropertyObject(MID);
            long grinv = target.getGrinvCC();
            // A stale or missing entry is replaced by an empty Data that the search below fills
            // in. A CHECK miss leaves it at 0, which reads as false.
            if (data != null && data.getGrinvCC() == grinv) {
                switch (type) {
                    case CHECK:
                        stack.push(data.isMatched() ? TRUE : FALSE);
                        break;
                    case COUNT:
                    case DISJOINT_COUNT:
                        stack.push(new Double(data.getCount()));
                        break;
                    default:
                        break;
                }
                return;
            } else {
                data = new Data(grinv);
                target.setPropertyObject(MID, data);
            }
        }

        // Fingerprint screen: if the target lacks bits set in the query, no match is possible, so
        // FALSE or 0 is pushed without searching.
        int[] tfingerprint =
            (int[]) callback("fingerprint", target);
        if (tfingerprint != null) {
            if (qstr != null) {
                if (qfingerprint == null && fingerprintGenerator != null) {
                    qfingerprint = fingerprintGenerator.getFingerprint(query);
                }
            } else {
                qfingerprint =
                    (int[]) callback("qfingerprint", query);
            }
            if (qfingerprint != null) {
                if (!FingerprintHandler.
                        targetContainsQuery(qfingerprint, tfingerprint)) {
                    stack.push(type == CHECK ? FALSE : new Double(0));
                    return;
                } else if (query == null || target == null) {
                    stack.push(UNDECIDED);
                    return;
                }
            }
        }

        if (searcher == null) {
            if (query == null) {
                throw new ParseException("No query specified for match function.");
            }
            searcher = new MolSearch();
            searcher.setLicenseEnvironment(licenseEnvironment);
            searcher.setStandardizer(standardizer, true, true);

            setSearchAttributes();
            searcher.setQuery(query);
        } else {
            // Non-string queries may change between calls, so the searcher's query is reset each
            // time.
            if (qstr == null) {
                if (query == null) {
                    throw new ParseException("No query specified for match function.");
                }
                searcher.setQuery(query);
            }
        }

        if (target == null) {
            throw new ParseException("No target specified for match function.");
        }

        searcher.setTarget(target);
        int count = 0;

        try {
            if (atomIndex != -1) {
                // Each candidate query atom in turn is forced onto the target atom through
                // addMatch, after clearing the previous forced pair.
                for (int i = 0; i < qindices.length; i++) {
                    searcher.clearMatch();
                    searcher.addMatch(qindices[i], atomIndex);
                    switch (type) {
                        case CHECK:
                            if (searcher.isMatching()) {
                                if (data != null) {
                                    data.setMatched(true);
                                }
                                stack.push(TRUE);
                                return;
                            }
                            break;
                        case COUNT:
                            count += searcher.getMatchCount();
                            break;
                        case DISJOINT_COUNT:
                            if (searcher.isMatching()) {
                                count = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    // When pinned, DISJOINT_COUNT stops at the first matching query atom, so its
                    // count is 0 or 1.
                    if (type == DISJOINT_COUNT && count > 0) {
                        break;
                    }
                }
            } else {
                switch (type) {
                    case CHECK:
                        if (searcher.isMatching()) {
                            if (data != null) {
                                data.setMatched(true);
                            }
                            stack.push(TRUE);
                            return;
                        }
                        break;
                    case COUNT:
                        count += searcher.getMatchCount();
                        break;
                    case DISJOINT_COUNT:
                        // counts matches by fusing further query copies until no match remains
                        Molecule q = null;
                        // Each success adds one more query copy. If two disjoint copies fit but
                        // three do not, the two-copy search matches and the three-copy search
                        // fails, so count ends at 2.
                        while (searcher.isMatching()) {
                            count++;
                            if (q == null) {
                                q = query.cloneMolecule();
                            }
                            q.fuse(query.cloneMolecule());
                            searcher.setQuery(q);
                        }
                        // Restores the single query so that later runs are not searching with the
                        // fused copies.
                        searcher.setQuery(query);
                        break;
                    default:
                        break;
                }
            }
        } catch (SearchException ex) {
            throw new ParseException(ex);
        }

        switch (type) {
            case CHECK:
                // Reaching here for CHECK means no match was found.
                stack.push(FALSE);
                break;
            case COUNT:
            case DISJOINT_COUNT:
                if (data != null) {
                    data.setCount(count);
                }
                stack.push(new Double(count));
                break;
            default:
                break;
        }
    }


    /**
     * params are in reverse argument order, so the backwards scan takes the first Molecule or
     * String argument as the query. Every remaining entry is read as an atom map number. Query
     * atoms carrying any of those numbers become qindices, then atoms with repeated grinv values
     * are dropped.
     */
    private void setQueryData(List params)
        throws ParseException {

        int size = params.size();
        if (size == 0) {
            return;
        }

        try {
            for (int i = size - 1; i >= 0; i--) {
                Object param = params.get(i);
                if (param instanceof Molecule) {
                    query = (Molecule) param;
                    params.remove(i);
                    break;
                }
                if (param instanceof String) {
                    qstr = (String) param;
                    query = ConfigTools.getQueryMolecule((String) param,
                                                         null, dir);
                    params.remove(i);
                    break;
                }
            }

            if (query == null) {
                return;
            }

            // Accounts for the removed query; the count left is the number of map-number
            // arguments.
            size--;
            int[] qmaps = null;
            if (size > 0) {
                qmaps = new int[size];
                for (int i = 0; i < size; i++) {
                    qmaps[i] = getInt(params.get(i));
                }
                IntVector qatoms = new IntVector(size);
                // Scanned from the highest index down, so qindices come out in descending order.
                for (int i = query.getAtomCount() - 1; i >= 0; i--) {
                    if (isQueryAtom(query.getAtom(i), qmaps)) {
                        qatoms.addElement(i);
                    }
                }
                if (qatoms.isEmpty() == false) {
                    qindices = qatoms.toArray();
                }
            }
            // Every query atom, 0 to n-1, is used only while qindices is still null.
            if (qindices == null) {
                qindices = new int[query.getAtomCount()];
                for (int i = 0; i < qindices.length; i++) {
                    qindices[i] = i;
                }
            }

            qindices = removeRepetitions(qindices, query);
        } catch (IOException ex) {
            throw new ParseException(ex);
        }
    }


    /**
     * Does nothing without attributes. The exact flag switches radical, charge and isotope
     * matching together between exact and default.
     */
    private void setSearchAttributes() {
        if (attributes != null) {
            MolSearchOptions mso = searcher.getSearchOptions();
            mso.setStereoSearch(attributes.isStereoSearch());
            mso.setDoubleBondStereoMatchingMode(attributes.getDoubleBondStereoMatchingMode());
            mso.setSubgraphSearch(attributes.isSubgraphSearch());

            boolean exact = attributes.isExactAtomMatching();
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

            searcher.setSearchOptions(mso);
        }
    }


    /**
     * Keeps the first index of each grinv value. For qindices {0,1,2} with grinv {5,5,7}, the
     * result is {0,2}.
     */
    private static int[] removeRepetitions(int[] qindices, Molecule query) {
        if (qindices.length <= 1) {
            return qindices;
        }
        int[] grinv = new int[query.getAtomCount()];
        query.getGrinv(grinv);

        IntVector v = new IntVector(qindices.length);
        v.addElement(qindices[0]);

        for (int i = 1; i < qindices.length; i++) {
            if (!isRepeatedGrinv(i, qindices, grinv)) {
                v.addElement(qindices[i]);
            }
        }

        return v.toArray();
    }


    /**
     * Compares with every earlier entry only, so the first occurrence is never reported as
     * repeated.
     */
    private static boolean isRepeatedGrinv(int t, int[] qindices, int[] grinv) {
        int gi = grinv[qindices[t]];
        for (int i = t - 1; i >= 0; i--) {
            if (grinv[qindices[i]] == gi) {
                return true;
            }
        }
        return false;
    }


    private static boolean isQueryAtom(MolAtom atom, int[] qmaps) {
        if (qmaps == null) {
            return true;
        }

        // An atom qualifies when its map number equals any of the requested ones.
        int map = atom.getAtomMap();
        for (int i = 0; i < qmaps.length; i++) {
            if (map == qmaps[i]) {
                return true;
            }
        }
        return false;
    }


    private String getMID(int atomIndex) {
        // For example, "JEP_MATCH(h,-1)" for an unpinned search, where h is this instance's
        // identity hash.
        return "JEP_MATCH(" + System.identityHashCode(this) + "," + atomIndex + ")";
    }
}
