package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.forcefield.mmff94.ExtraAngleParameters;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.linalg.internals.Internals;

/**
 * Parameter set for one stretch-bend type and atom-type triple. getComponent pairs it with bond
 * and angle reference values taken from the bond and angle maps.
 */
public class StretchBendParameters extends MultipleFFComponentProvider implements FFComponentProvider {

    private int sbt;
    private int i;
    private int j;
    private int k;

    private double kbaIJK;
    private double kbaKJI;

    private String source;

    private StretchBendComponent sbc;
    private BondHashMap bhm;
    private AngleHashMap ahm;

    private FFProvider.FFProviderTools ffpt;

    /**
     * Gets the type of the stretch-bend.
     * @return SBT
     */
    public int getSbt() {
        return sbt;
    }


    /**
     * Sets the type of the stretch-bend.
     * @param sbt SBT
     */
    public void setSbt(int sbt) {
        this.sbt = sbt;
    }


    /**
     * Gets the value of the i-th atom type.
     * @return i
     */
    public int getI() {
        return i;
    }


    /**
     * Sets the value of the i-th atom type.
     * @param i i
     */
    public void setI(int i) {
        this.i = i;
    }


    /**
     * Gets the value of the j-th atom type.
     * @return j
     */
    public int getJ() {
        return j;
    }


    /**
     * Sets the value of the j-th atom type.
     * @param j j
     */
    public void setJ(int j) {
        this.j = j;
    }


    /**
     * Gets the value of the k-th atom type.
     * @return k
     */
    public int getK() {
        return k;
    }


    /**
     * Sets the value of the k-th atom type.
     * @param k k
     */
    public void setK(int k) {
        this.k = k;
    }


    /**
     * Gets the poisson ratio-like constant.
     * @return kbaIJK
     */
    public double getKbaIJK() {
        return this.kbaIJK;
    }


    /**
     * Sets the poisson ratio-like constant.
     * @param kbaIJK kbaIJK
     */
    public void setKbaIJK(double kbaIJK) {
        this.kbaIJK = kbaIJK;
    }



    /**
     * Gets the poisson ratio-like constant.
     * @return kbaKJI
     */
    public double getKbaKJI() {
        return this.kbaKJI;
    }


    /**
     * Sets the poisson ratio-like constant.
     * @param kbaKJI kbaKJI
     */
    public void setKbaKJI(double kbaKJI) {
        this.kbaKJI = kbaKJI;
    }



    /**
     * Gets the source of the sb parameters.
     * @return source
     */
    public String getSource() {
        return source;
    }


    /**
     * Sets the source of the sb parameters.
     * @param source source
     */
    public void setSource(String source) {
        this.source = source;
    }


    /**
     * Gets a stretch-bend component for calculation of the energy.
     * @param atomIndeces atom indeces
     * @param crd cartesian coordinates
     * @return stretch-bend component
     */
    @Deprecated
    public MMFFComponent getComponent(int[] atomIndeces, double[] crd){
        // Each call replaces sbc, and getOptimalValues reports from the latest one.
        this.sbc = new StretchBendComponent();

        //indeces of the neigbouring bonds
        int[] index1 = new int[]{atomIndeces[0],atomIndeces[1]};
        int[] index2 = new int[]{atomIndeces[1],atomIndeces[2]};

        //find the corresponding internal coordinates
        InternalCoordinate[] ich = new InternalCoordinate[3];
        // All three lookups can yield null when the coordinate system holds no matching key.
        ich[0] = (InternalCoordinate)(ffpt.getInternalCoordinateSystem().getInternalCoordinateHashMap().get(InternalCoordinateSystem.getKeyForInternalCoordinate(new Internals.InternalBondLength(crd,index1))));
        ich[1] = (InternalCoordinate)(ffpt.getInternalCoordinateSystem().getInternalCoordinateHashMap().get(InternalCoordinateSystem.getKeyForInternalCoordinate(new Internals.InternalBondLength(crd,index2))));
        ich[2] = (InternalCoordinate)(ffpt.getInternalCoordinateSystem().getInternalCoordinateHashMap().get(InternalCoordinateSystem.getKeyForInternalCoordinate(new Internals.InternalBondAngle(crd,atomIndeces))));

        int n1 = this.ffpt.getAtomType(atomIndeces[0]);
        int n2 = this.ffpt.getAtomType(atomIndeces[1]);
        int n3 = this.ffpt.getAtomType(atomIndeces[2]);

        sbc.setInternalCoordinates(ich);
        sbc.setRij0(this.bhm.getParams(n1,n2).getOptimalValues()[0]);
        sbc.setRkj0(this.bhm.getParams(n3,n2).getOptimalValues()[0]);
        sbc.setTheta0(this.ahm.getParams(ffpt.getAngleType(atomIndeces),n1,n2,n3).getOptimalValues()[0]);

        // A single parameter set is used directly. Otherwise, the stored set whose SBT matches the
        // atoms' stretch-bend type is chosen.
        if(!isMultipleFFComponentProvider()){
            sbc.setKbaIJK(this.kbaIJK);
            sbc.setKbaKJI(this.kbaKJI);
            return this.sbc;
        }

        for(int s=0;s<size();s++){
            if(this.ffpt.getStretchBendType(atomIndeces)==((StretchBendParameters)getFFComponentProvider(s)).getSbt()){
                // When the outer types appear in descending order, the two constants are swapped
                // so that kbaIJK still belongs to the i side. If several sets match, the last one
                // wins; if none match, both constants stay 0.
                if(n1>n3){
                    sbc.setKbaIJK(((StretchBendParameters)getFFComponentProvider(s)).getKbaKJI());
                    sbc.setKbaKJI(((StretchBendParameters)getFFComponentProvider(s)).getKbaIJK());
                }
                else{
                    sbc.setKbaIJK(((StretchBendParameters)getFFComponentProvider(s)).getKbaIJK());
                    sbc.setKbaKJI(((StretchBendParameters)getFFComponentProvider(s)).getKbaKJI());
                }
            }
        }
        return this.sbc;
    }




    /**
     * Gets a stretch-bend component for the calculation of the energy.
     * @param ich internal coordinate belonged to the stretch-bend component
     * @return stretch-bend component
     */
    public MMFFComponent getComponent(InternalCoordinate ich){
        this.sbc = new StretchBendComponent();

        //indeces of the neigbouring bonds
        int[] atomIndeces = ich.getAtomIndeces();
        int[] index1 = new int[]{atomIndeces[0],atomIndeces[1]};
        int[] index2 = new int[]{atomIndeces[1],atomIndeces[2]};

        //find the corresponding internal coordinates
        InternalCoordinate[] ich2 = new InternalCoordinate[3];
        ich2[0] = (InternalCoordinate)(ffpt.getInternalCoordinateSystem().getInternalCoordinateHashMap().get(InternalCoordinateSystem.getKeyForInternalCoordinate(new Internals.InternalBondLength(ich.getCartesianCoordinates(),index1))));
        ich2[1] = (InternalCoordinate)(ffpt.getInternalCoordinateSystem().getInternalCoordinateHashMap().get(InternalCoordinateSystem.getKeyForInternalCoordinate(new Internals.InternalBondLength(ich.getCartesianCoordinates(),index2))));
        // The angle itself is the third coordinate, after the two bonds i-j and k-j, as
        // StretchBendComponent expects.
        ich2[2] = ich;

        int[] bond1 = new int[]{atomIndeces[0],atomIndeces[1]};
        int[] bond2 = new int[]{atomIndeces[1],atomIndeces[2]};

        sbc.setInternalCoordinates(ich2);
        sbc.setRij0(this.bhm.getOptimalValues(bond1));
        sbc.setRkj0(this.bhm.getOptimalValues(bond2));

        FFComponentProvider fcp = this.ahm.getParams(this.ffpt.getAngleType(atomIndeces),atomIndeces);

        // Extra angle parameters compute the reference angle per atom set instead of reading a
        // stored value.
        if(fcp instanceof ExtraAngleParameters)sbc.setTheta0(((ExtraAngleParameters)fcp).getTheta(atomIndeces));
        else sbc.setTheta0(fcp.getOptimalValues()[0]);

        sbc.setKbaIJK(this.kbaIJK);
        sbc.setKbaKJI(this.kbaKJI);
        return this.sbc;
    }




    /**
     * Throws NullPointerException until getComponent has been called once.
     */
    public double[] getOptimalValues(){
        return new double[]{sbc.getRij0(),sbc.getRkj0(),sbc.getTheta0()};
    }


    public StretchBendParameters(FFProvider.FFProviderTools ffpt){
        this.ffpt = ffpt;
        this.bhm = ffpt.getBondHashMap();
        this.ahm = ffpt.getAngleHashMap();
    }

}
