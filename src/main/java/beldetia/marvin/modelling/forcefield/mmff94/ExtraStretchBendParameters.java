package beldetia.marvin.modelling.forcefield.mmff94;

import beldetia.marvin.modelling.forcefield.AngleHashMap;
import beldetia.marvin.modelling.forcefield.BondHashMap;
import beldetia.marvin.modelling.forcefield.FFComponentProvider;
import beldetia.marvin.modelling.forcefield.FFProvider;
import beldetia.marvin.modelling.forcefield.MMFFComponent;
import beldetia.marvin.modelling.forcefield.StretchBendComponent;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.linalg.internals.Internals;

/**
 * Default stretch-bend constants chosen by the periodic-table rows of the three atoms (0 for H,
 * 1 for Li-Ne, 2 for Na-Ar, 3 for K-Kr, 4 for Rb-Xe). kbaIJK belongs to the bond of the first
 * atom of the angle, kbaKJI to the bond of the last one.
 */
public class ExtraStretchBendParameters implements FFComponentProvider {

    private final FFProvider.FFProviderTools ffpt;
    private int ir;
    private int jr;
    private int kr;
    private double kbaIJK;
    private double kbaKJI;
    /**
     * Set by every getComponent call. Only the most recent component is kept.
     */
    private StretchBendComponent last;

    public ExtraStretchBendParameters(FFProvider.FFProviderTools ffpt) {
        this.ffpt = ffpt;
    }

    public int getIR() {
        return ir;
    }

    public void setIR(int ir) {
        this.ir = ir;
    }

    public int getJR() {
        return jr;
    }

    public void setJR(int jr) {
        this.jr = jr;
    }

    public int getKR() {
        return kr;
    }

    public void setKR(int kr) {
        this.kr = kr;
    }

    public double getKbaIJK() {
        return kbaIJK;
    }

    public void setKbaIJK(double kbaIJK) {
        this.kbaIJK = kbaIJK;
    }

    public double getKbaKJI() {
        return kbaKJI;
    }

    public void setKbaKJI(double kbaKJI) {
        this.kbaKJI = kbaKJI;
    }

    /**
     * A copy for the reversed angle: rows and constants exchanged.
     */
    public ExtraStretchBendParameters reversed() {
        // The central row stays the same. last is not copied, so the copy reports null optimal
        // values until its own getComponent runs.
        ExtraStretchBendParameters r = new ExtraStretchBendParameters(ffpt);
        r.ir = kr;
        r.jr = jr;
        r.kr = ir;
        r.kbaIJK = kbaKJI;
        r.kbaKJI = kbaIJK;
        return r;
    }

    /**
     * The stretch-bend term of the angle ic, with the reference bond lengths and angle of the
     * bond and angle tables.
     */
    public MMFFComponent getComponent(InternalCoordinate ic) {
        int[] a = ic.getAtomIndeces();
        InternalCoordinateSystem ics = ffpt.getInternalCoordinateSystem();
        InternalCoordinate[] ich = new InternalCoordinate[3];
        // Either bond lookup yields null when the coordinate system holds no bond with that key.
        ich[0] = (InternalCoordinate) ics.getInternalCoordinateHashMap().get(InternalCoordinateSystem.getKeyForInternalCoordinate(
                new Internals.InternalBondLength(ic.getCartesianCoordinates(), new int[] {a[0], a[1]})));
        ich[1] = (InternalCoordinate) ics.getInternalCoordinateHashMap().get(InternalCoordinateSystem.getKeyForInternalCoordinate(
                new Internals.InternalBondLength(ic.getCartesianCoordinates(), new int[] {a[1], a[2]})));
        // The angle goes third, after the bonds i-j and j-k, as StretchBendComponent expects.
        ich[2] = ic;
        BondHashMap bhm = ffpt.getBondHashMap();
        AngleHashMap ahm = ffpt.getAngleHashMap();
        StretchBendComponent sbc = new StretchBendComponent();
        sbc.setInternalCoordinates(ich);
        sbc.setRij0(bhm.getOptimalValues(new int[] {a[0], a[1]}));
        sbc.setRkj0(bhm.getOptimalValues(new int[] {a[1], a[2]}));
        // If the angle table has no entry, fcp is null and the theta lookup below throws
        // NullPointerException.
        FFComponentProvider fcp = ahm.getParams(ffpt.getAngleType(a), a);
        // Extra angle parameters compute the reference angle for these atoms rather than returning
        // a stored value.
        if (fcp instanceof ExtraAngleParameters) {
            sbc.setTheta0(((ExtraAngleParameters) fcp).getTheta(a));
        } else {
            sbc.setTheta0(fcp.getOptimalValues()[0]);
        }
        sbc.setKbaIJK(kbaIJK);
        sbc.setKbaKJI(kbaKJI);
        last = sbc;
        return sbc;
    }

    @Deprecated
    public MMFFComponent getComponent(int[] atoms, double[] crd) {
        // Builds a fresh angle coordinate from crd. The bond lookups in getComponent then use that
        // coordinate's Cartesian coordinates.
        return getComponent(new Internals.InternalBondAngle(crd, atoms));
    }

    /**
     * Reference values (r_ij0, r_kj0, theta0) of the last component made, or null before any.
     */
    public double[] getOptimalValues() {
        if (last == null) {
            return null;
        }
        return new double[] {last.getRij0(), last.getRkj0(), last.getTheta0()};
    }
}
