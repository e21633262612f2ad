/*
 * Wraps another ReactIterator so that, when the options carry a reactant ratio, the product of one
 * reaction takes the place of the reactant whose ratio is 1 and is reacted again, for as many
 * rounds as the smallest remaining ratio. setOptions must be called before the first react,
 * because init reads the ratio from the options, and setReactants passes the reactants on and
 * drops any cached results. The first react after that computes all final product sets at once,
 * removes duplicates, and later calls return them one by one, with null when none are left. With
 * no ratio, or when that smallest ratio is 1, every call goes straight to the wrapped iterator.
 */
package beldetia.reaction;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * reactRatio解实现方法中使用的迭代器，每次调用时返回一个产物集合
 *
 */
class ReactRatioIterator implements ReactIterator {

  /**
   * Holds molecule arrays in first-insertion order and drops an array that EqualableMoleculeArray
   * judges equal to one already held, so product sets reached by different routes appear once.
   */
  private static class FilteredMoleculeArrayContainer {
    private LinkedHashSet<EqualableMoleculeArray> container = new LinkedHashSet<EqualableMoleculeArray>();

    public void add(Molecule[] mols) {
      container.add(new EqualableMoleculeArray(mols));
    }

    public void addAll(Collection<Molecule[]> coll) {
      for (Molecule[] molecules : coll)
        add(molecules);
    }

    /**
     * Builds a new list on each call, in the order the arrays were first added.
     */
    public ArrayList<Molecule[]> asList() {
      ArrayList<Molecule[]> list = new ArrayList<Molecule[]>();
      Iterator<EqualableMoleculeArray> iterator = container.iterator();
      while (iterator.hasNext())
        list.add(iterator.next().getMoleculeArray());
      return list;
    }
  }

  private ReactIterator reactIterator = null;
  private boolean initialized = false;
  private boolean skipThisReactIterator = false;
  private ReactorOptions options = null;
  private Molecule[] reactants = null;
  /**
   * Result of reactRatio, cached between react calls; null means it must be computed on the next
   * react.
   */
  private ArrayList<Molecule[]> productSets = null;
  private Iterator<Molecule[]> productSetsIterator = null;
  //原始的反应比例
  private int[] ratio = null;
  //等于1的那一个反应物索引即从此反应物开始
  private int fixedReactantIndex = -1;
  /**
   * Position of the product that is fed back into the fixed reactant's slot; nothing here changes
   * it from 0.
   */
  private int fixedProductIndex = 0;
  //除固定反应物外的最小反应比例
  private int surplus = -1;

  public ReactRatioIterator(ReactIterator reactIterator) {
    this.reactIterator = reactIterator;
  }

  /**
   * 设置反应物并传递给reactIterator.setReactants(reactants)
   */
  public void setReactants(Molecule[] reactants) throws ReactionException {
    this.reactants = reactants;
    reactIterator.setReactants(reactants);
    // Only the cached results are cleared; initialized stays set, so the ratio read from the
    // options is not read again.
    reset();
  }

  public Molecule[] react() throws ReactionException {
    init();
    if (skipThisReactIterator)
      return reactIterator.react();

    if (productSets == null) {
      productSets = reactRatio();
      productSetsIterator = productSets.iterator();
    }
    return productSetsIterator.hasNext() ? productSetsIterator.next() : null;
  }

  public void setOptions(ReactorOptions options) {
    this.options = options;
    reactIterator.setOptions(options);
  }

  private void init() throws ReactionException {
    if (!initialized) {
      ratio = options.getRatio();
      if (ratio == null) {
        skipThisReactIterator = true;
        return;
      }

      // For ratio {2} the only reactant is fixed and surplus is 2; for {3,1} the list [3,1] gives
      // index 1, removing the 1 leaves [3], and surplus is 3.
      if (ratio.length == 1) {
        fixedReactantIndex = 0;
        surplus = ratio[0];
      } else {
        Integer[] ratioI = new Integer[ratio.length];
        for (int i = 0; i < ratio.length; i++)
          ratioI[i] = ratio[i];

        ArrayList<Integer> list = new ArrayList<Integer>(Arrays.asList(ratioI));
        fixedReactantIndex = list.indexOf(new Integer(1));
        // remove(Object) drops only the first 1 by value, so {1,1,2} leaves [1,2], surplus becomes
        // 1 and the ratio path is skipped.
        list.remove(new Integer(1));
        surplus = Collections.min(list);
      }
      if (surplus == 1)
        skipThisReactIterator = true;

      // When no entry is 1, nothing is removed, surplus is the smallest entry, and the index of -1
      // still ends in this exception.
      if (fixedReactantIndex == -1)
        throw new ReactionException("One of the reactant ratios should be 1.");

      initialized = true;
    }
  }

  private void reset() {
    productSets = null;
    productSetsIterator = null;
  }

  //x:1 ~ x-1:1 ratio
  private ArrayList<Molecule[]> reactRatio() throws ReactionException {
    // surplus keeps its starting value of -1 only when init has not set it.
    if (surplus < 0) //nincs meghatarozva, ilyen eset nem lehetseges
      return new ArrayList<Molecule[]>();

    ArrayList<Molecule[]> productSets = new ArrayList<Molecule[]>();
    ArrayList<Molecule[]> prevProductSets = new ArrayList<Molecule[]>();
    FilteredMoleculeArrayContainer leafs = new FilteredMoleculeArrayContainer();
    int count = 0;

    productSets = ReactionUtil.reactAll(reactIterator, reactants); // 1:1 n darab
    if(productSets.isEmpty()) {
        return new ArrayList<Molecule[]>();
    }

    count++;

    // A surplus of 0 keeps reacting until a round gives nothing; for surplus 3 the first round
    // sets count to 1 and two more rounds raise it to 3.
    while (count < surplus  || surplus == 0) {
      prevProductSets = productSets;
      productSets = reactAll(prevProductSets); // x:x (x<surplus) darab
      // reactAll has already removed from prevProductSets every set that reacted again, so only
      // sets that could go no further are kept here.
      leafs.addAll(prevProductSets);
      if (productSets.isEmpty())
        break;
      count++;
    }

    // When the loop ends because count reached surplus, the last round's products were not tried
    // again, so they are kept as they are.
    leafs.addAll(productSets);

    // Result type 1 rewrites each output that holds a reaction molecule into a reaction built from
    // the original reactants.
    if(options.getResultType() == 1) {
        return replaceReactantsInReactionOutput(leafs.asList(), reactants);
    }

    return leafs.asList();
  }

  //Reacts all molecules in 'moleculeSets' and returns all the intersets
  //filters 'moleculeSets' leaving only those products there which don't react
  private ArrayList<Molecule[]> reactAll(ArrayList<Molecule[]> moleculeSets) throws ReactionException {
    ArrayList<Molecule[]> allProductSets = new ArrayList<Molecule[]>();
    Molecule[] reactants = null;
    Iterator<Molecule[]> iterator = moleculeSets.iterator();

    while (iterator.hasNext()) {
      reactants = createNextReactantSet(this.reactants, iterator.next());
      ArrayList<Molecule[]> productSets = ReactionUtil.reactAll(reactIterator, reactants);
      if (!productSets.isEmpty()) {
        allProductSets.addAll(productSets);
        // Removing through the iterator changes the caller's list; that removal is how reactRatio
        // tells which sets were end points.
        iterator.remove();
      }
    }

    return allProductSets;
  }

  //creates the next reactant set by replacing 'products' to 'reactants' at 'fixedReactantIndex' position 
  private Molecule[] createNextReactantSet(Molecule[] reactants, Molecule[] products) {
    Molecule[] nextReactans = ReactionUtil.cloneMoleculeArray(reactants);
      // When the wrapped iterator returns a single reaction molecule, the product is taken from
      // inside it rather than using the reaction itself.
      if(products != null && products.length == 1 && products[0] instanceof RxnMolecule) {
          nextReactans[fixedReactantIndex] = ((RxnMolecule)products[0]).getProduct(fixedProductIndex);
      }  else  {
          nextReactans[fixedReactantIndex] = products[fixedProductIndex];
      }
    return nextReactans;
  }

  private static ArrayList<Molecule[]> replaceReactantsInReactionOutput(ArrayList<Molecule[]> productLists, Molecule[] reactants) {
    Molecule rxn;
    Molecule[] products;
    for(int i = 0; i < productLists.size(); i++) {
        products = productLists.get(i);
        rxn = null;
        // If several members are reactions, the last one decides the replacement; arrays with no
        // reaction member are left unchanged.
        for(Molecule product: products)  {
            if(product.isReaction()) {
                rxn = ReactionUtil.createReactionMolecule(ReactionUtil.cloneMoleculeArray(reactants), ((RxnMolecule)product).getProducts(), null, false);
            }
        }
        if(rxn != null) {
            productLists.set(i, new Molecule[] {rxn});
        }                
    }
    return productLists;
  }
}
