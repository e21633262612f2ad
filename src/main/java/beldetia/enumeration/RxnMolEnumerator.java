package beldetia.enumeration;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;

/**
 * This class enumerates a {@link RxnMolecule}, i.e. enumerates its all components (reactants, agents and products).
 * 
 */
public class RxnMolEnumerator extends MolEnumerator {
    private int features = 1;

    /**
     * Contains the submolecules.
     */
    private ArrayList components = new ArrayList();

    /**
     * Enumerates the submolecules.
     */
    private ArrayList enumerators = new ArrayList();

    /**
     * Contains the actual expansions of the enumerable submolecules.
     */
    private ArrayList nextComponents = new ArrayList();

    private RxnMolecule mol = null;

    private int reactantCount;
    private int agentCount;
    private int productCount;

    /**
     * The constructor of this class.
     */
    public RxnMolEnumerator() {
    }

    /**
     * The constructor of this class setting the features of its submolecule enumerators.
     */
    public RxnMolEnumerator(Molecule mol, int features) {
        setMol(mol);
        // This is safe after setMol because the sub-enumerators are built lazily in init, on the
        // first query.
        setFeatures(features);
    }

    /**
     * The constructor of this class.
     */
    public RxnMolEnumerator(Molecule mol) {
        setMol(mol);
    }

    /**
     * Returns if there are more expansions available.
     * 
     * @return <code>true</code> if there are more expansions available, <code>false</code> if there are not.
     */
    protected boolean hasMoreElements0() {
        if (mol == null) {
            return false;
        }
        // init returns at once when components is already filled; setMol clears it so the next
        // query rebuilds everything.
        init();
        for (int i = 0; i < nextComponents.size(); i++) {
            // A null slot marks an exhausted component, and step sets slot 0 to null once all are
            // exhausted.
            if (nextComponents.get(i) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Initializes the enumerator. Fills the data structures.
     */
    private void init() {
        if (components != null && components.size() != 0) {
            return;
        }
        fillComponents();
        EnumeratorFactory f = new EnumeratorFactory(features);
        int size = components.size();
        for (int i = 0; i < size; i++) {
            MolEnumerator me = f.createEnumerator((Molecule) components.get(i));
            me.setLicenseEnvironment(licenseEnvironment);
            setInArrayList(enumerators, i, me);
            // The first expansion of each component is fetched in advance; nextElement0 assembles
            // from these slots.
            setInArrayList(nextComponents, i, me.nextElement());
        }
    }

    /**
     * This method makes the <code>ArrayList</code> <code>ar</code> that it has the element <code>object</code> in the
     * <code>index</code>.
     */
    private void setInArrayList(final ArrayList ar, final int index, final Object object) {
        // ensureCapacity does not pad, so index may exceed the size by at most one or add throws.
        // Callers therefore fill slots in ascending order.
        if (ar.size() <= index) {
            ar.ensureCapacity(index);
            ar.add(index, object);
        } else {
            ar.set(index, object);
        }
    }

    /**
     * The order reactants, agents, products and the stored counts must match the index ranges used
     * by assemble.
     */
    private void fillComponents() {
        if (components == null) {
            components = new ArrayList();
        }
        reactantCount = mol.getReactantCount();
        for (int i = 0; i < reactantCount; i++) {
            components.add(mol.getReactant(i));
        }
        agentCount = mol.getAgentCount();
        for (int i = 0; i < agentCount; i++) {
            components.add(mol.getAgent(i));
        }
        productCount = mol.getProductCount();
        for (int i = 0; i < productCount; i++) {
            components.add(mol.getProduct(i));
        }
    }

    /**
     * Returns the next expansion if there is one, does nothing if there is not, and returns <code>null</code>.
     * 
     * @return the next expansion if there is one, <code>null</code> if there is not.
     */
    protected Molecule nextElement0(boolean random) {
        if (!hasMoreElements0()) {
            return null;
        }
        RxnMolecule ret = new RxnMolecule();
        setProperties(ret);
        assemble(ret, nextComponents);
        step();
        return ret;
    }

    /**
     * Copies the properties of this molecule into the copy.
     * 
     * @param copy the <code>RxnMolecule</code> into which the properties gets copied.
     */
    private void setProperties(RxnMolecule copy) {
        // Only the dimension is copied; other properties of the source reaction are not.
        copy.setDim(mol.getDim());
    }

    // component types: 0 reactant, 2 agent, 1 product
    private void assemble(RxnMolecule ret, ArrayList nextComponents) {
        // Slots 0..reactantCount-1 are reactants, the next agentCount slots are agents and the
        // rest are products.
        int i = 0;
        for (; i < reactantCount; i++) {
            ret.addComponent((Molecule) nextComponents.get(i), 0);
        }
        for (; i < reactantCount + agentCount; i++) {
            ret.addComponent((Molecule) nextComponents.get(i), 2);
        }
        for (; i < reactantCount + agentCount + productCount; i++) {
            ret.addComponent((Molecule) nextComponents.get(i), 1);
        }
    }

    /**
     * Steps the next expansions of the enumerators.
     */
    private void step() {
        boolean resetBack = false;
        int i;
        // The last component varies fastest: the rightmost enumerator with more expansions
        // advances, and exhausted ones after it are nulled.
        for (i = enumerators.size() - 1; i >= 0; i--) {
            MolEnumerator enumerator = (MolEnumerator) enumerators.get(i);
            if (enumerator != null) {
                if (enumerator.hasMoreElements()) {
                    Molecule expansion = (Molecule) enumerator.nextElement();
                    nextComponents.set(i, expansion);
                    break;
                } else {
                    resetBack = true;
                    nextComponents.set(i, null);
                }
            }
        }
        // When every enumerator is exhausted, nulling slot 0 makes hasMoreElements0 return false.
        if (i == -1) {
            setInArrayList(nextComponents, 0, null);
            return;
        }
        if (resetBack) {
            i++;
            while (i < enumerators.size()) {
                MolEnumerator enumerator = (MolEnumerator) enumerators.get(i);
                if (enumerator != null) {
                    // the exhausted enumerator starts again from its component
                    enumerator.setMol((Molecule) components.get(i));
                    setInArrayList(enumerators, i, enumerator);
                    if (enumerator.hasMoreElements()) {
                        setInArrayList(nextComponents, i, enumerator.nextElement());
                    } else {
                        setInArrayList(nextComponents, i, null);
                    }
                }
                i++;
            }
        }
    }

    /**
     * Sets the molecule to be enumerated.
     * 
     * @param mol the molecule to be enumerated.
     * @see beldetia.struc.RxnMolecule
     */
    public void setMol(Molecule mol) {
        components.clear();
        enumerators.clear();
        nextComponents.clear();
        if (mol instanceof RxnMolecule) {
            this.mol = (RxnMolecule) mol;
        } else {
            this.mol = null;
        }
    }

    protected void setFeatures(int features) {
        this.features = features;
    }
}
