/*
 * Holds one enumerated result: product molecules, optional numeric measures and, in the reaction
 * subclasses, the reactants. The factories pick a subclass from filteringMethod. 1 gives
 * order-sensitive equality (products matched position by position), 2 gives order-insensitive
 * equality (products fused and matched once), and any other value keeps Object identity equality.
 * compareTo orders results by their measures with a relative tolerance. getResultAsMoleculeArray
 * returns either the products tagged with the IDs from setID, or one reaction built from reactants
 * and products.
 */
package beldetia.reaction;

import beldetia.sss.SearchConstants;
import beldetia.sss.screen.HashCode;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Enumerated reaction results.
 */
class ProductSet implements Comparable<ProductSet>, Serializable {
    
    ////////////////// SHARED INNER CLASSES
    
    static class ReactionSet extends ProductSet {
        protected Molecule[] reactants = null;
        /**
         * Only the factories and nested classes can construct sets, because every constructor is
         * private.
         */
        private ReactionSet(Molecule[] reactants, Molecule[] products) {
            this(reactants,products, null);
        }
        private ReactionSet(Molecule[] reactants, Molecule[] products, double[] measures) {
            super(products, measures);
            this.reactants = reactants;
        }
        public Molecule[] getReactants() {
            return reactants;
        }
        /**
         * A new reaction molecule is built on every call from the current reactants and products.
         */
        public RxnMolecule getReaction() {
            return ReactionUtil.createReactionMolecule(reactants,products,null,false);
        }
        protected boolean isReactionSet() {
            return true;
        } 
        /**
         * Clones products through the base class, then clones reactants the same way, so
         * references shared within an array stay shared among the clones.
         */
        void cloneStructures() {
            super.cloneStructures();
            reactants = cloneShared(reactants);
        }
    }
    
    /**
     * Equality and hash ignore product order: the products are fused into one structure and
     * compared as a whole.
     */
    static class OrderInsensitiveProductSet extends ProductSet {   
        /**
         * 0 marks the hash as not yet computed. If products is null it stays 0 and is recomputed
         * on each call.
         */
        private int hashcode = 0;
        private OrderInsensitiveProductSet(Molecule[] products, double[] measures) {
            super(products, measures);
        }
        public int hashCode() {
            if (hashcode == 0) 
                regenHashCode();
            return hashcode;
        }        
        private void regenHashCode() {
            if(products!=null) { 
                // The fused structure is kept in fusedProducts so that a later equals can reuse
                // it.
                fusedProducts = ReactionUtil.fuseStructures(products);
                hashcode = new HashCode().getHashCode(fusedProducts, HASHCODE_RECURSION_LEVEL);
            }
        } 
        public boolean equals(Object o) {
            if (o == this)
                return true;
            if (!(o instanceof OrderInsensitiveProductSet)) 
                return false;
            
            OrderInsensitiveProductSet other = (OrderInsensitiveProductSet)o;
            try {
                // A SearchException during matching makes the sets unequal.
                return sameStructuresOrderInsensitiveMatch(other);
            } catch (SearchException e) {
                return false;
            }
        }        
        private boolean sameStructuresOrderInsensitiveMatch(ProductSet ps) throws SearchException {
            // Differing product counts, e.g. 2 against 3, return false without running a search.
            if (products.length != ps.products.length) 
                return false;
                
            MolSearch perfectSearcher = initPerfectSearcher();

            // Fused forms are built lazily on both sides. This can write into the other set's
            // fusedProducts.
            if(fusedProducts==null) {
                fusedProducts = ReactionUtil.fuseStructures(products);
            }
            perfectSearcher.setTarget(fusedProducts);
            if(ps.fusedProducts==null) {
                ps.fusedProducts = ReactionUtil.fuseStructures(ps.products);
            }
            perfectSearcher.setQuery(ps.fusedProducts);
            if (!perfectSearcher.isMatching()) {
                return false;
            }
            
            return true;
        }
    }

    /**
     * Equality and hash are inherited from the product set, so reactants are never compared: two
     * sets with the same products and different reactants are equal.
     */
    static class OrderInsensitiveReactionSet extends OrderInsensitiveProductSet {
        protected Molecule[] reactants = null;
        /**
         * Clones products via the superclass, then reactants, keeping references shared within
         * each array shared.
         */
        void cloneStructures() {
            super.cloneStructures();
            reactants = cloneShared(reactants);
        }
        private OrderInsensitiveReactionSet(Molecule[] reactants, Molecule[] products, double[] measures) {
            super(products, measures);
            this.reactants = reactants;
        }
        public Molecule[] getReactants() {
            return reactants;
        }
        public RxnMolecule getReaction() {
            return ReactionUtil.createReactionMolecule(reactants,products,null,false);
        }
        protected boolean isReactionSet() {
            return true;
        }
    }
    
    
    /**
     * Equality requires the products to match in the same order.
     */
    static class OrderSensitiveProductSet extends ProductSet {        
        private int hashcode = 0;
        private OrderSensitiveProductSet(Molecule[] products, double[] measures) {
            super(products, measures);
        }
        public int hashCode() {
            if (hashcode == 0) 
                regenHashCode();
            return hashcode;
        }
        /**
         * Hashes each product separately and combines the values in order with Arrays.hashCode, so
         * swapping two different products usually changes the hash.
         */
        private void regenHashCode() {
            int[] productHashcodes = null;
            
            // If products is null, productHashcodes stays null and hashcode stays 0.
            if(products!=null) { //sanity check
                productHashcodes = new int[products.length];
                for (int i = 0; i < products.length; i++) {
                    productHashcodes[i] = new HashCode().getHashCode(products[i], HASHCODE_RECURSION_LEVEL);
                }
            }
            if (productHashcodes != null) {
                hashcode = Arrays.hashCode(productHashcodes);
            }
        }
        public boolean equals(Object o) {
            if (o == this)
                return true;
            if (!(o instanceof OrderSensitiveProductSet)) 
                return false;
            OrderSensitiveProductSet other = (OrderSensitiveProductSet)o;
            try {
                return sameStructuresOrderSensitiveMatch(other);
            } catch (SearchException e) {
                return false;
            }            
        }        
        /**
         * Compares the i-th product with the i-th product of the other set. One searcher is reused
         * by resetting target and query, and the loop stops at the first mismatch.
         */
        private boolean sameStructuresOrderSensitiveMatch(ProductSet ps) throws SearchException {
            if (products.length != ps.products.length) 
                return false;            
            
            //  order sensitive match
            MolSearch perfectSearcher = initPerfectSearcher();
            for(int i=0; i<products.length; ++i) {
                perfectSearcher.setTarget(products[i]);
                perfectSearcher.setQuery(ps.products[i]);
                if (!perfectSearcher.isMatching()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * As with the order-insensitive variant, reactants do not take part in equality or hashing.
     */
    static class OrderSensitiveReactionSet extends OrderSensitiveProductSet {
        protected Molecule[] reactants = null;
        void cloneStructures() {
            super.cloneStructures();
            reactants = cloneShared(reactants);
        }
        private OrderSensitiveReactionSet(Molecule[] reactants, Molecule[] products, double[] measures) {
            super(products, measures);
            this.reactants = reactants;
        }
        public Molecule[] getReactants() {
            return reactants;
        }
        public RxnMolecule getReaction() {
            return ReactionUtil.createReactionMolecule(reactants,products,null,false);
        }
        protected boolean isReactionSet() {
            return true;
        }
    }
    
    //////////////// SHARED INNER CLASSES END
    //////////////// PUBLIC FACTORIES
    
    // filteringMethod: 1 = order sensitive product filtering, 2 = order insensitive product filtering
    public static ProductSet createProductSet(Molecule[] products, int filteringMethod) {
        // The cast selects the measures overload; a bare null would be ambiguous against the
        // Molecule[] reactants overload.
        return createProductSet(products,(double[])null,filteringMethod);
    }
    /**
     * Method 1 gives OrderSensitiveProductSet, 2 gives OrderInsensitiveProductSet, and any other
     * value gives a plain ProductSet compared by identity.
     */
    public static ProductSet createProductSet(Molecule[] products, double[] measures, int filteringMethod) {
        if (filteringMethod == 1) {
            return new OrderSensitiveProductSet(products, measures);
        }
        if (filteringMethod == 2) {
            return new OrderInsensitiveProductSet(products, measures);
        }
        return new ProductSet(products, measures);
    }
    public static ProductSet createProductSet(Molecule[] reactants, Molecule[] products, int filteringMethod) {
        return createProductSet(reactants, products, null, filteringMethod);
    }
    /**
     * Same mapping for reaction results: 1 order-sensitive, 2 order-insensitive, otherwise a
     * ReactionSet compared by identity.
     */
    public static ProductSet createProductSet(Molecule[] reactants, Molecule[] products, double[] measures, int filteringMethod) {        
        if (filteringMethod == 1) {
            return new OrderSensitiveReactionSet(reactants, products, measures);
        }
        if (filteringMethod == 2) {
            return new OrderInsensitiveReactionSet(reactants, products, measures);
        }
        return new ReactionSet(reactants, products,measures);
    }

    //////////////// PUBLIC FACTORIES END

    ////////////////////// FIELDS AND CTOR
    
    private static final int HASHCODE_RECURSION_LEVEL = 14;    
    protected Molecule[] products = null;
    protected Molecule fusedProducts = null; // fused form of the products, used for order insensitive matching
    /**
     * Package-private and read directly by compareTo on the other instance.
     */
    double[] measures = null;
    /**
     * These three are set together by setID and read only by getResultAsMoleculeArray.
     */
    private String[] idPropertyNames;
    private int[] productIndexes;
    private String id;

    private ProductSet(Molecule[] products) {
        this(products,null);
    }
    private ProductSet(Molecule[] products, double[] measures) {
        this.products = products;
        this.measures = measures;
    }
    
    ////////////////////// FIELDS AND CTOR END
    ////////////////////// PUBLIC
    
    public Molecule[] getProducts() {
        return products;
    }
    public Molecule[] getReactants() {
        // The base class holds products only. The reaction subclasses override this and
        // getReaction.
        throw new UnsupportedOperationException("Operation not supported in case of product output.");
    }
    public RxnMolecule getReaction() {
        throw new UnsupportedOperationException("Operation not supported in case of product output.");
    }
        
    /**
     * This writes the ID property onto the product molecules themselves. The suffix is
     * productIndexes[i]+1 when indexes are given, else i+1 when there are several products, else
     * none. For example, id "7" with two products and no indexes gives "7/1" and "7/2"; one
     * product gives "7"; productIndexes {2} gives "7/3".
     */
    public Molecule[] getResultAsMoleculeArray() {
        if(!isReactionSet()) {
            Molecule[] products = getProducts();
            if(idPropertyNames!=null && products!=null) {
                for(int i = 0; i < products.length; i++) {
                    // When there are fewer property names than products, the last name is reused.
                    // With names {"a"} and three products, all three get "a".
                    String cidprop = i<idPropertyNames.length ? idPropertyNames[i] : idPropertyNames[idPropertyNames.length-1];
                    int productIndex = 0;
                    if (productIndexes != null) {
                        productIndex = productIndexes[i] + 1;
                    } else if (products.length > 1) {
                        productIndex = i + 1;                           
                    }
                    products[i].setProperty(cidprop, id + (productIndex != 0 ? "/" + productIndex : ""));
                }
            } 
            return products;
        }
        RxnMolecule rxn = getReaction();
        if(rxn==null) {
            return null;
        }
        // For reactions, only the first property name is used, and a null first name skips
        // tagging.
        if(idPropertyNames!=null && idPropertyNames[0]!=null) {
            rxn.setProperty(idPropertyNames[0], id);
        }
        return new Molecule[]{rxn};
    }
    
    protected boolean isReactionSet() {
        return false;
    }
    public void setID(String[] propertyNames, int[] productIndexes, String id) {
        this.idPropertyNames = propertyNames;
        this.productIndexes = productIndexes;
        this.id = id;  
    }
    public void removeDuplicateProductReferences() {
        products = removeDuplicateProductReferences(products);
        // fusedProducts was built from the old array, so it is dropped and rebuilt on the next
        // use.
        fusedProducts = null;
    }
    /**
     * Duplicates are found by reference (==), not by structure, and the first occurrence is kept;
     * {A,B,A} becomes {A,B}. The input array is returned unchanged when nothing is removed.
     */
    private static Molecule[] removeDuplicateProductReferences(Molecule[] products) {
        if(products!=null) {
            ArrayList<Molecule> v = new ArrayList<Molecule>(products.length);
            int i = 0, j = 0;
            for (; i < products.length; i++) {
                for (j = 0; j < i; j++) {
                    if (products[j] == products[i]) {
                        break;
                    }
                }
                // j reaches i only when the inner loop found no earlier identical reference.
                if (j == i) {
                    v.add(products[i]);
                }
            }
            if (v.size() < products.length) {
                products = new Molecule[v.size()];
                v.toArray(products);
            }
        }
        return products;
    }

    ////////////////////// PUBLIC END
    ////////////////////// PACKAGE    
    
    MolSearch initPerfectSearcher() {
        // Each call builds a new duplicate-type searcher that keeps the query order; the equality
        // methods use it.
        MolSearch perfectSearcher = new MolSearch();
        perfectSearcher.setLicenseEnvironment("StructureSearchForInternalMolSearchLicenseEnvironment");
        perfectSearcher.setStandardizer(null, true, true);
        perfectSearcher.setSearchType(SearchConstants.DUPLICATE);
        
        MolSearchOptions mso = perfectSearcher.getSearchOptions();
        mso.setKeepQueryOrder(true);
        perfectSearcher.setSearchOptions(mso);
        
        return perfectSearcher;
    }
    
    /**
     * A null measures array sorts before a non-null one, and NaN sorts before any number. Values
     * within a tolerance of 1e-4 times the sum of their magnitudes count as equal: 100 and 100.01
     * give epsilon 0.020001, so the next measure decides. Only the common prefix is compared, so
     * {1} and {1,5} return 0.
     */
    public int compareTo(ProductSet ps) {
        if(measures==null) {
            return ps.measures==null ? 0 : -1;
        }
        if(ps.measures==null) {
            return 1;
        }
        int n = Math.min(measures.length, ps.measures.length); 
        for(int i=0; i<n; ++i) {
            double measure = measures[i];
            double psmeasure = ps.measures[i];
            if(Double.isNaN(measure)) {
                if(!Double.isNaN(psmeasure)) {
                    return -1;
                }
            } else {
                if(Double.isNaN(psmeasure)) {
                    return 1;
                }
                double epsilon = (Math.abs(measure)+Math.abs(psmeasure))*1E-4;
                if (measure < psmeasure - epsilon) {
                    return -1;
                } 
                if(measure > psmeasure + epsilon) {
                    return 1;
                }
            }
        }
        return 0;
    }    
    /**
     * Each distinct reference is cloned once, and every position holding that same reference gets
     * the same clone: {A,B,A} becomes {A',B',A'}. The null check skips positions already filled by
     * an earlier match.
     */
    private static Molecule[] cloneShared(Molecule[] orig) {
        if(orig==null) {
            return null;
        }
        Molecule[] res = new Molecule[orig.length];
        for(int i=0; i<orig.length; ++i) {
            if(res[i]==null) {
                res[i] = (Molecule)orig[i].clone();
                for(int j=i+1; j<orig.length; ++j) {
                    if(orig[i]==orig[j]) {
                        res[j] = res[i];
                    }
                }
            }
        }
        return res;
    }
    void cloneStructures() {
        // Only products are cloned here; the reaction subclasses add the reactants.
        products = cloneShared(products);
    }
    
    ////////////////////// PACKAGE END
    
    @Override
    public String toString() {
        // Measures {1.0,2.5} give "1.0;2.5;". A null or empty array gives "null". The line is the
        // products' SMILES, a tab, the measures and a newline.
        String s = "";
        if(measures!=null)
            for(int i=0; i<measures.length; ++i) 
                s += measures[i] + ";";
        if(s.length()==0) 
            s = "null";
        return getProductsSmiles() + "\t"+ s +"\n" ;
    }

        
    private String getProductsSmiles() {
    
        // Every product's SMILES is followed by ".", including the last one.
        StringBuilder sb = new StringBuilder();

        for(Molecule product : products)
        {
            sb.append(product.toFormat("smiles") + ".");
        }
        
        return sb.toString();
    }

}
