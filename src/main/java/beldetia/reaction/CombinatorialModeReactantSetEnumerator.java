package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.MolFilter;
import beldetia.util.iterator.CachedMoleculeIterator;
import beldetia.util.iterator.FilteredMoleculeIterator;
import beldetia.util.iterator.MoleculeIterator;

import java.util.NoSuchElementException;

/**
 * Used for generating all possible combinations of reactants from the given set of molecule iterators. 
 */
class CombinatorialModeReactantSetEnumerator implements ReactantSetEnumeration {

    ////////////////////////////  INNER CLASSES
    
    /**
     * Wrapper class to be able to standardize the molecules coming from the given MoleculeIterator.
     */
    private static class StandardizedMoleculeIterator implements MoleculeIterator {

        private MoleculeIterator iterator = null;
        private Standardizer standardizer = null;
        
        public StandardizedMoleculeIterator(MoleculeIterator iterator, Standardizer standarizer) {
            this.iterator = iterator;
            this.standardizer = standarizer;
        }
        
        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Molecule next() {
            Molecule next = iterator.next();
            // Rings are perceived before standardizing, on the unstandardized molecule.
            next.getSSSR();
            // A standardization failure is not fatal: the molecule is passed on unstandardized.
            try {
                return standardizer == null ? next : standardizer.standardize(next);
            } catch (SearchException e) {
                return next;
            }
        }

        @Override
        public double estimateProgress() {
            return iterator.estimateProgress();
        }

        @Override
        public Throwable getThrowable() {
            return iterator.getThrowable();
        }
    }
    
    /**
     * Wrapper class to be able to standardize and filter the molecules coming from the given
     * MoleculeIterator before caching them.
     */
    private static class FilteredCachedMoleculeIterator extends CachedMoleculeIterator {

        public FilteredCachedMoleculeIterator(MoleculeIterator iterator, MolFilter molFilter, Standardizer standardizer, String cachedmolformat, 
                                              double thresholdCacheSizeMB) {
            // Order matters: molecules are standardized first, then filtered, and only the
            // survivors are cached.
            super(new FilteredMoleculeIterator(new StandardizedMoleculeIterator(iterator, standardizer), molFilter), cachedmolformat, thresholdCacheSizeMB);
        }
    }

    ///////////////////////   INNER CLASSES END
    
    ///////////////////////  Fields
    
    private static final String DEFAULT_CACHE_FORMAT = "mrv";
    private static final double DEFAULT_RESERVED_MEMORY_SIZE = 64d;
    private static final String REACTANT_STANDARDIZER_TASK_GROUP_PREFIX = "reactant";
    private Throwable throwable = null;
    
    /**
     * Cached reactant iterators which will generate all possible combinations of reactant molecules. 
     */
    private CachedMoleculeIterator[] cachedReactantIterators;

    /**
     * Non-null if there are still combinations available.
     */
    private Molecule[] nextMols;

    //////////////////////  Ctors 
    
    public CombinatorialModeReactantSetEnumerator(MoleculeIterator[] reactantIterators, boolean ignoreError) {
        this(reactantIterators, null, null, DEFAULT_CACHE_FORMAT, DEFAULT_RESERVED_MEMORY_SIZE, ignoreError);
    }
    
    /**
     * Initalizes a CachedMoleculeIterator over each filtered MoleculeIterator. 
     * The right MolFilter and Standardizer will be chosen for each iterator based on their index in 
     * the input parameter array.
     * 
     * @param reactantIterators Array of input reactant MoleculeIterators
     * @param filters The filters excludes those molecules which matches to these filters.
     * @param standardizer <code>Standardizer</code> object contains separated standardization groups.
     * @param cacheFormat The mol format used when the cached is save to disc, if needed
     * @param reservedMemorySize Reserved memory size (in Mb) for caching. If it is too low then the caching will be executed on disk during 
     *                           the processing of a MoleculeIterator   
     */
    CombinatorialModeReactantSetEnumerator(MoleculeIterator[] reactantIterators, MolFilter[] filters, Standardizer standardizer, 
                                           String cacheFormat, double reservedMemorySize, boolean ignoreError) {
        // Slot i holds the current molecule of reactant i; an iterator with no molecules leaves a
        // null slot.
        nextMols = new Molecule[reactantIterators.length];
        
        for (int i = 0; i < reactantIterators.length; i++) {
            if (cachedReactantIterators == null)
                cachedReactantIterators = new CachedMoleculeIterator[reactantIterators.length];
            // Filters are indexed like the iterators, so a non-null array must be at least as long
            // as the input. The standardizer is only applied when filters are given.
            if (filters != null) {
                cachedReactantIterators[i] = new FilteredCachedMoleculeIterator(reactantIterators[i], filters[i], 
                                                                                getActiveStandardizer(standardizer, i), 
                                                                                cacheFormat, reservedMemorySize);                
            } else 
                cachedReactantIterators[i] = new CachedMoleculeIterator(reactantIterators[i], cacheFormat, reservedMemorySize);
            
            // The first combination is taken from each iterator's first molecule.
            if (cachedReactantIterators[i].hasNext()) 
                nextMols[i] = cachedReactantIterators[i].next();
        }
        
        // An iterator without molecules means there is no combination at all.
        for (int i = 0; nextMols != null && i < nextMols.length; i++) {
            if (nextMols[i] == null)
                nextMols = null;
        }
    }
    
    private Standardizer getActiveStandardizer(Standardizer standardizer, int reactantIndex) {
        if (standardizer != null) {
            Standardizer newStandardizer = Standardizer.newInstance(standardizer);
            // Each reactant gets its own copy with the group "reactant" + (index + 1), so index 0
            // selects "reactant1".
            newStandardizer.setActiveGroup(REACTANT_STANDARDIZER_TASK_GROUP_PREFIX + Integer.toString(reactantIndex + 1));
            return newStandardizer;
        }
        
        return null;
    }

    //////////////////////  PUBLIC

    @Override
    public boolean hasNext() {
        if (throwable != null) {
            throw new NoSuchElementException(throwable.getMessage());
        }

        // A null nextMols means every combination has been returned.
        return nextMols != null;
    }

    @Override
    public Molecule[] next() {
        if (throwable != null) {
            throw new NoSuchElementException(throwable.getMessage());
        }
        
        if (this.hasNext()) {
            Molecule[] mols = nextMols;
            // A fresh array is built because the returned one is handed to the caller and must not
            // be changed afterwards.
            nextMols = new Molecule[cachedReactantIterators.length];

            // Copies every position except the last, which the odometer step below always
            // overwrites.
            for (int i = 0; i < cachedReactantIterators.length - 1; i++) {
                nextMols[i] = mols[i];
            }

            //  from last to first
            int i = cachedReactantIterators.length - 1;
            // Works like an odometer: each exhausted trailing iterator is rewound to its first
            // molecule and the carry moves one position left. With sizes 2 and 3, the order is
            // (a0,b0),(a0,b1),(a0,b2),(a1,b0), and so on.
            while (i >= 0 && !cachedReactantIterators[i].hasNext()) {
                if (throwable == null)
                    throwable = cachedReactantIterators[i].getThrowable();
                cachedReactantIterators[i].restart();
                nextMols[i] = cachedReactantIterators[i].next();
                --i;
            }

            // The carry passed the first iterator, so all combinations have been produced and the
            // next hasNext() returns false.
            if (i == -1) {
                nextMols = null;
            } else {
                if (throwable == null && cachedReactantIterators[i].hasNext()) {
                    throwable = cachedReactantIterators[i].getThrowable();
                }
                nextMols[i] = cachedReactantIterators[i].next();
            }
            return mols;
        }

        return null;
    }
    
    
    @Override
    public double getProgress() {
        // Only the first, slowest-changing iterator is used, because it moves once per full cycle
        // of the others.
        return cachedReactantIterators[0].estimateProgress();
    }
    
}
