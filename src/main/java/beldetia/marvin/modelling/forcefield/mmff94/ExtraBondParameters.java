/*
 * ExtraBondParameters holds a bond stretch parameter pair, the rest length r0 and force constant
 * kb, for two atomic numbers. getComponent places both on a new BondComponent bound to the given
 * internal coordinate. getOptimalValues reports the same r0 as the reference value.
 */
package beldetia.marvin.modelling.forcefield.mmff94;

import beldetia.marvin.modelling.forcefield.BondComponent;
import beldetia.marvin.modelling.forcefield.FFComponentProvider;
import beldetia.marvin.modelling.forcefield.FFProvider;
import beldetia.marvin.modelling.forcefield.MMFFComponent;
import beldetia.marvin.modelling.forcefield.MultipleFFComponentProvider;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.Internals;

/**
 * Fallback bond stretch parameters for a pair of elements (i, j are atomic numbers), used when
 * the atom-type table has no entry.
 */
public class ExtraBondParameters extends MultipleFFComponentProvider implements FFComponentProvider {

    private final FFProvider.FFProviderTools ffpt;
    private int i;
    private int j;
    private double r0;
    private double kb;

    public ExtraBondParameters(FFProvider.FFProviderTools ffpt) {
        this.ffpt = ffpt;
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

    public double getR0() {
        return r0;
    }

    public void setR0(double r0) {
        this.r0 = r0;
    }

    public double getKb() {
        return kb;
    }

    public void setKb(double kb) {
        this.kb = kb;
    }

    /**
     * A new component is made on each call. r0 and kb are read at call time, while i and j are not
     * passed on.
     */
    public MMFFComponent getComponent(InternalCoordinate ic) {
        BondComponent bc = new BondComponent();
        bc.setKb(kb);
        bc.setR0(r0);
        bc.setInternalCoordinate(ic);
        return bc;
    }

    @Deprecated
    public MMFFComponent getComponent(int[] atoms, double[] crd) {
        // This builds a bond-length coordinate from the coordinate array and the two atom indices,
        // then delegates.
        return getComponent(new Internals.InternalBondLength(crd, atoms));
    }

    /**
     * This returns a one-element array holding the current r0, the same rest length the component
     * receives.
     */
    public double[] getOptimalValues() {
        return new double[] {r0};
    }
}
