/*
 * Stores one set of angle-bending parameters read from XML and turns it into an energy component
 * for a given internal coordinate. getComponent picks the linear or the ordinary angle form from
 * the reference angle. When needed, it swaps the coordinate between bond-angle and cosine-angle
 * form. Each swap is written back into the shared internal coordinate system, so the system and
 * the new component hold the same coordinate object.
 */
package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.Internals;

public class AngleParameters extends MultipleFFComponentProvider implements FFComponentProvider {
    private int at;
    private int i;
    private int j;
    private int k;
    private double ka;
    private double theta0;
    private String source;
    private String smiles;
    private FFProvider.FFProviderTools ffpt;

    public int getAt() {
        return at;
    }

    public void setAt(int at) {
        this.at = at;
    }

    public int getI() {
        return i;
    }

    public void setI(int i) {
        this.i = i;
    }

    public int getJ() {
        return j;
    }

    public void setJ(int j) {
        this.j = j;
    }

    public int getK() {
        return k;
    }

    public void setK(int k) {
        this.k = k;
    }

    public double getKa() {
        return ka;
    }

    public void setKa(double ka) {
        this.ka = ka;
    }

    public double getTheta0() {
        return theta0;
    }

    public void setTheta0(double theta0) {
        this.theta0 = theta0;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSmiles() {
        return smiles;
    }

    public void setSmiles(String smiles) {
        this.smiles = smiles;
    }

    @Deprecated
    public MMFFComponent getComponent(int[] atomindeces, double[] intcoord) {
        // Always returns null; components are built only through getComponent(InternalCoordinate).
        return null;
    }

    public MMFFComponent getComponent(InternalCoordinate ic) {
        // The test is an exact equality, so a reference angle of 179.9 still takes the ordinary
        // AngleComponent path. The linear form receives only ka, not theta0.
        if (getOptimalValues()[0] == 180.0) {
            // linear angle: use the cosine form of the coordinate
            LinearAngleComponent lac = new LinearAngleComponent();
            lac.setKa(ka);
            if (ic.getType() == InternalCoordinate.BOND_ANGLE) {
                // A plain bond-angle coordinate is rebuilt as a cosine-angle coordinate over the
                // same atoms and Cartesian array. It then replaces the old one in the coordinate
                // system, so later evaluations see the cosine form.
                Internals.InternalCosAngle ica = new Internals.InternalCosAngle(ic.getCartesianCoordinates(), ic.getAtomIndeces());
                ffpt.getInternalCoordinateSystem().replaceInternalCoordinate(ic, ica);
                lac.setInternalCoordinate(ica);
            } else
                lac.setInternalCoordinate(ic);
            return lac;
        } else {
            AngleComponent ac = new AngleComponent();
            ac.setKa(ka);
            ac.setTheta0(theta0);
            if (ic.getType() == InternalCoordinate.COS_ANGLE) {
                // This is the reverse case: a cosine coordinate left from an earlier linear
                // assignment is turned back into a bond-angle coordinate before the ordinary
                // component uses it.
                Internals.InternalBondAngle iba = new Internals.InternalBondAngle(ic.getCartesianCoordinates(), ic.getAtomIndeces());
                ffpt.getInternalCoordinateSystem().replaceInternalCoordinate(ic, iba);
                ac.setInternalCoordinate(iba);
            } else
                ac.setInternalCoordinate(ic);
            return ac;
        }
    }

    public double[] getOptimalValues() {
        return new double[]{theta0};
    }

    public AngleParameters(FFProvider.FFProviderTools ffpt) {
        this.ffpt = ffpt;
    }
}
