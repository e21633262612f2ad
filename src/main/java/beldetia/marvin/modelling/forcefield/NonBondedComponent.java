/*
 * Base for pairwise nonbonded terms: subclasses give the energy and dE/dr of one atom pair. The
 * totals here sum them over all pairs i<j, then subtract the pairs flagged in the close-atom
 * BitSets, so those pairs contribute net zero. Each total call first reloads coord from the shared
 * internal coordinate system, which getDist and getIJUnitVector read, so subclass pair methods see
 * the current geometry only inside these totals. The gradient turns each dE/dr into cartesian
 * terms along the unit vector between the pair and reuses one array across calls.
 */
package beldetia.marvin.modelling.forcefield;

import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class NonBondedComponent {

    FFProvider.FFProviderTools ffpt;
    double[] gradient =null;
    double[] coord = null;
    /**
     * Shared buffer returned by getIJUnitVector; each call overwrites it, so a caller must use the
     * vector before the next call.
     */
    double[] tmp3 = new double[3];

    public abstract void readParameters(String file) throws ParserConfigurationException, SAXException, IOException;


    protected double getDist(int i, int j)
    {
        // Coordinates are flat, with atom i at 3i, 3i+1 and 3i+2.
        double[] v1 = new double[]{coord[3*i],coord[3*i+1],coord[3*i+2]};
        double[] v2 = new double[]{coord[3*j],coord[3*j+1],coord[3*j+2]};
        return Math.sqrt(Math.pow(v2[0]-v1[0],2)
                        +Math.pow(v2[1]-v1[1],2)
                        +Math.pow(v2[2]-v1[2],2));
    }



    protected double[] getIJUnitVector(int i, int j)
    {
        double[] v1 = new double[]{coord[3*i],coord[3*i+1],coord[3*i+2]};
        double[] v2 = new double[]{coord[3*j],coord[3*j+1],coord[3*j+2]};
        // Two atoms at the same position give R = 0 and NaN components.
        double R = Math.sqrt(Math.pow(v2[0]-v1[0],2)
                        +Math.pow(v2[1]-v1[1],2)
                        +Math.pow(v2[2]-v1[2],2));
        tmp3[0] = (v2[0]-v1[0])/R;
        tmp3[1] = (v2[1]-v1[1])/R;
        tmp3[2] = (v2[2]-v1[2])/R;
        return tmp3;
    }


    public abstract double getEnergy(int i, int j);


    public abstract double getDerivative(int i, int j);


    public double getTotalEnergy() {
        this.coord = ffpt.getInternalCoordinateSystem().getCartesianCoordinates();
        double E=0;
        int atomCount = ffpt.getInputMolecule().getAtomCount();
        BitSet[] close = ffpt.getInternalCoordinateSystem().getCloseAtoms();
        for (int i = 0; i < atomCount; i++) {
            for (int j = i + 1; j < atomCount; j++)
                E += this.getEnergy(i,j);
        }
        // remove the contributions of the close atom pairs
        for (int i = 0; i < atomCount; i++) {
            // Starting at i+1 visits only j>i, matching the first loop, so each close pair is
            // removed once; nextSetBit returns -1 to end the loop. For close[2] = {0,5,9} it
            // visits 5 and then 9.
            for(int j = close[i].nextSetBit(i+1);j>=0;j=close[i].nextSetBit(j+1)){
                E-=this.getEnergy(i,j);
            }
        }
        return E;
    }



    /**
     * Gets the derivatives of the cartesian coordinates.
     * @return cartesian derivatives
     */
    public double[] getTotalGradient(){
        double der;
        this.coord = ffpt.getInternalCoordinateSystem().getCartesianCoordinates();
        int atomCount = ffpt.getInputMolecule().getAtomCount();
        // A new array is made only when the atom count changed; otherwise the old one is zeroed
        // for reuse.
        if((gradient == null)||(gradient.length!=3*atomCount))gradient = new double[3*atomCount];
        else Arrays.fill(gradient, 0.0);
        BitSet[] close = ffpt.getInternalCoordinateSystem().getCloseAtoms();
        for(int i=0;i<atomCount;i++){
            for(int j=i+1;j<atomCount;j++){
                der = this.getDerivative(i,j);
                addDerivative(der,i,j);
            }
        }

        for(int i=0;i<atomCount;i++){
            for(int j=close[i].nextSetBit(i+1);j>=0;j=close[i].nextSetBit(j+1)){
                // Negating dE/dr cancels the contribution this pair received in the first loop.
                der = -this.getDerivative(i,j);
                addDerivative(der,i,j);
            }
        }

        return gradient;
    }


    /**
     * Adds der (dE/dr) along the unit vector from i to j to atom j, and the opposite to atom i
     * (r grows when j moves away from i), so each pair's two contributions cancel in sum.
     */
    protected void addDerivative(double der, int i, int j) {
        double[] uv = getIJUnitVector(i,j);
        uv[0] *= der;
        uv[1] *= der;
        uv[2] *= der;
        int i3 = i*3;
        int j3 = j*3;
        gradient[i3]   -= uv[0];
        gradient[i3+1] -= uv[1];
        gradient[i3+2] -= uv[2];
        gradient[j3]   += uv[0];
        gradient[j3+1] += uv[1];
        gradient[j3+2] += uv[2];
    }


    public NonBondedComponent(FFProvider.FFProviderTools ffpt){
        this.ffpt = ffpt;
    }

}
