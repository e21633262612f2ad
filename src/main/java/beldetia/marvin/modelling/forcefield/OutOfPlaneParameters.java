/*
 * OutOfPlaneParameters holds one out-of-plane parameter row: four atom types, the bending constant
 * koop and a source string. getComponent turns the row into an OutOfPlaneComponent for a given
 * internal coordinate. The deprecated overload first builds that coordinate from raw coordinates
 * and atom indices.
 */
package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.Internals;

/**
 * Out-of-plane bending constant for the atom types i, j (central), k, l.
 */
public class OutOfPlaneParameters extends MultipleFFComponentProvider implements FFComponentProvider {

    private int i;
    private int j;
    private int k;
    private int l;
    private double koop;
    private String source;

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

    public int getL() {
        return l;
    }

    public void setL(int l) {
        this.l = l;
    }

    public double getKoop() {
        return koop;
    }

    public void setKoop(double koop) {
        this.koop = koop;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * A new component is made on each call. Only koop is passed on; the atom types and source stay
     * in this object.
     */
    public MMFFComponent getComponent(InternalCoordinate ic) {
        OutOfPlaneComponent c = new OutOfPlaneComponent();
        c.setKoop(koop);
        c.setInternalCoordinate(ic);
        return c;
    }

    @Deprecated
    public MMFFComponent getComponent(int[] atoms, double[] crd) {
        // This builds an out-of-plane coordinate from the coordinate array and the atom indices,
        // then delegates.
        return getComponent(new Internals.InternalOutOfPlane(crd, atoms));
    }

    /**
     * The planar reference: an out-of-plane angle of 0.
     */
    public double[] getOptimalValues() {
        // A new one-element array is returned on each call.
        return new double[] {0.0};
    }
}
