/*
 * Adapts a force-field setup to a gradient optimizer: the constructor builds an FFProvider from a
 * property file, hands it the molecule, and keeps its component list and cartesian coordinates.
 * The energy is the sum of the component energies plus the nonbonded energy. The gradient maps
 * each component's internal-coordinate derivatives onto atoms through B-matrix lines, then adds
 * the nonbonded gradient. setVariables writes new coordinates into the shared internal coordinate
 * system and raises crdChanged. Both value and gradient recompute while the flag is set, and only
 * getFunctionGradient clears it.
 */
package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Vector;

public class MMFFEnergyFunction implements GradientOptimization.FunctionToMinimize {

    private FFProvider ffp;
    private FFProvider.FFProviderTools ffpTools;

    private double[] crd;
    private double[] grad;
    private double E = 0;
    private Vector ffComp;
    private boolean crdChanged;

    private SimpleCanceller canceller = null;



    public MMFFEnergyFunction(Molecule mol, String propFile)
    {
        this.ffp = new FFProvider(propFile);
        this.ffpTools = ffp.getFFProviderTools();
        this.crdChanged = true;
        // typing adds the hydrogens and getComponents reads the coordinates, so both come first
        ffp.setInputMolecule(mol);
        this.ffComp = ffp.getComponents();
        this.crd = ffpTools.getInternalCoordinateSystem().getCartesianCoordinates();
        this.grad = new double[3*mol.getAtomCount()];
    }


    /**     * Function used for the calculation of the function gradient.
     * @return the function gradient
     */
    public double[] getFunctionGradient()
    {
        if(crdChanged) {
            Arrays.fill(this.grad, 0.0);
            for(int i=0;i<ffComp.size();i++) {
                MMFFComponent tmpComp = (MMFFComponent)ffComp.get(i);
                double[] der = tmpComp.getDerivative();
                for(int j=0;j<der.length;j++) {
                    int[] indeces = tmpComp.getInternalCoordinates()[j].getAtomIndeces();
                    // Chain rule: the B-matrix line holds dq/dx for the atoms of this internal
                    // coordinate, so scaling it by dE/dq gives their cartesian contribution.
                    double[] gradVect = JLinAlg.VectScale(tmpComp.getInternalCoordinates()[j].getBMatrixLine().getLineArray(),der[j]);  // scale
                    // gradVect holds one x,y,z triple per atom in the order of indeces; for a bond
                    // on atoms {4,7}, entries 0-2 go to grad[12..14] and entries 3-5 go to
                    // grad[21..23].
                    for(int k=0;k<indeces.length;k++) JLinAlg.VectAdd(3,gradVect,3*k,this.grad,3*indeces[k],this.grad,3*indeces[k]);    //Add
                }
            }
            grad = JLinAlg.VectAdd(JLinAlg.VectCopy(this.grad),ffp.getNonBondedGradient());
        }
        // The energy is refreshed here, before the flag is cleared, so a later getFunctionValue
        // returns E for these same coordinates.
        getFunctionValue();
        crdChanged = false;
        return grad;
    }


    /**     * Function used for the calculation of the function value.
     * @return the function value
     */
    public double getFunctionValue()
    {
        if(crdChanged) {
            E = 0;
            for (int i = 0; i < ffComp.size(); i++) E += ((MMFFComponent) ffComp.get(i)).getEnergy();
            E += ffp.getNonBondedEnergy();
        }
        return E;
    }


    /**     * Returns the variables of function.
     * @return the variables of function
     */
    public double[] getVariables()
    {
        return this.crd;
    }


    public void setCanceller(SimpleCanceller canceller)
    {
        this.canceller = canceller;
    }


    public boolean isCancelled()
    {
        if (canceller == null) return false;
        else return canceller.isCancelled();
    }

    
    public void print(){}

    public void print(String str){}


    /**     * Sets the variables of function.
     * @param vars variables
     * @return change value
     */
    public boolean setVariables(double[] vars)
    {
        // NonBondedComponent reads its coordinates from this system, so the new geometry must be
        // pushed here and not only kept in crd.
        ffpTools.getInternalCoordinateSystem().setCartesianCoordinates(vars);
        this.crd = vars;
        this.crdChanged = true;
        return true;
    }


    public static void main(String[] args)
    {

    }

}
