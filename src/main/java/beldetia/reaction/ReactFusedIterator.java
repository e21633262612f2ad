/*
 * Wraps another ReactIterator and collapses all its results for one reactant set into a single
 * reaction. react drains the inner iterator and groups the products by position. Within each
 * position, structurally equal products are dropped through EqualableMolecule in insertion-ordered
 * sets. One reaction is then built from the stored reactants and the remaining products. Reactants
 * and options are forwarded to the inner iterator and also kept here, because the fused reaction
 * and its ID need them.
 */
package beldetia.reaction;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Returns only one fused reaction from all possible reaction combinations
 */
class ReactFusedIterator implements ReactIterator {
    private ReactIterator reactIterator = null;
    private Molecule[] reactants = null;
    private ReactorOptions options = null;

    public ReactFusedIterator(ReactIterator reactIterator) {
        this.reactIterator = reactIterator;
    }

    public void setReactants(Molecule[] reactants) throws ReactionException {
        // Stored for the fused reaction, so this must be called before react.
        this.reactants = reactants;
        reactIterator.setReactants(reactants);
    }

    @Override
    public Molecule[] react() throws ReactionException {
        // The inner iterator is drained until it returns null. If it produced nothing, null is
        // returned; otherwise a one-element array is returned.
        ArrayList<Molecule[]> resultList = new ArrayList<Molecule[]>();
        Molecule[] result = null;
        while ((result = reactIterator.react()) != null) {
            resultList.add(result);
        }
        
        return !resultList.isEmpty() 
                ? createFusedReactionOutput(reactants, resultList, getProductIDProperyNames())
                : null;
    }

    public void setOptions(ReactorOptions options) {
        this.options = options;
        reactIterator.setOptions(options);
    }
    
    private String[] getProductIDProperyNames() {
        // Product ID property names take precedence over reactant ID property names. There are
        // none without options.
        if (options == null) {
            return null;
        }
        return options.getProductIDProps() != null ? options.getProductIDProps() : options.getReactantIDProps();
    }
    
    /**
     * Create one fused reaction from all possible reaction combinations
     */
    private static Molecule[] createFusedReactionOutput(Molecule[] reactants, ArrayList<Molecule[]> productSetList, String[] productIDProperyNames) {
        Iterator<Molecule[]> resultListIterator = productSetList.iterator();
        
        // Element i holds the distinct products found at position i across all results. For
        // example, results {P1,Q1} and {P1,Q2} give {P1} at position 0 and {Q1,Q2} at position 1.
        ArrayList<LinkedHashSet<EqualableMolecule>> productFilters = new ArrayList<LinkedHashSet<EqualableMolecule>>();
        Molecule[] products = null; 
        
        while (resultListIterator.hasNext()) {
            products = resultListIterator.next();
            for (int i = 0; i < products.length; i++) {
                // A result longer than any earlier one grows the list. Since size equals i at that
                // point, add(i, ...) appends.
                if (productFilters.size() <= i) {
                    productFilters.add(i, new LinkedHashSet<EqualableMolecule>());
                }
                
                productFilters.get(i).add(new EqualableMolecule(products[i]));
            }
        }
                
        ArrayList<Molecule> filteredProductList = new ArrayList<Molecule>();
        
        // The sets are flattened position by position in first-seen order, so the example above
        // yields P1, Q1, Q2.
        for (int i = 0; i < productFilters.size(); i++) {
            Iterator<EqualableMolecule> it = productFilters.get(i).iterator();
            
            while (it.hasNext()) {
                filteredProductList.add(it.next().getMolecule());
            }
        }
        
        if (filteredProductList.isEmpty()) {
            return null;
        }
 
       Molecule[] allProducts = new Molecule[filteredProductList.size()];
       filteredProductList.toArray(allProducts);
       RxnMolecule fusedReaction = ReactionUtil.createReactionMolecule(reactants, allProducts, null, false);
       
       if (productIDProperyNames != null) {
           // Only the first property name is set on the fused reaction.
           String idProperyName = productIDProperyNames[0];
           // The ID is read from the first product under the first property name.
           String productID = allProducts[0].getProperty(idProperyName);
           fusedReaction.setProperty(idProperyName, convertProductIDtoFusedReactionID(productID));
       }
       
       return new Molecule[] {fusedReaction};
    }
        
    /**
     * Removes the product index from the end of the product ID, i.e. the part
     * after the last ':' character.
     * 
     * @param productID the product ID
     * 
     * @return the reaction ID for the fused reaction
     */
    private static String convertProductIDtoFusedReactionID(String productID) {
        // The ID must contain ':': "R1:2" gives "R1". Without a colon, lastIndexOf returns -1 and
        // substring throws.
        return productID.substring(0, productID.lastIndexOf(':'));
    }

}
