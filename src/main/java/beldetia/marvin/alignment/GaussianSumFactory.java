/*
 * Shared base for building a Gaussian sum from atoms. Each atom is added either as one Gaussian
 * sized from its radius and weight, or as seven Gaussians on one centre with fixed coefficients.
 * Every term goes to addGaussianSimple, which subclasses use to combine it with terms already in
 * the result. When acceptedAtomPairs is not null it limits which atoms may be combined, and
 * evalLimit is stored for the subclass's cap on atoms per term.
 */
package beldetia.marvin.alignment;

abstract class GaussianSumFactory<T extends GaussianSum> {

    static final double EXPONENT = (1.0 / 3.0);
    static final double PREFACTOR = 0.78846618171280357105677648843239;
    static final double SCALE = Math.pow(0.62167891970476784462469489400209,EXPONENT);
    int evalLimit;
    int acceptedAtomPairs[][];
    /**
     * The sum under construction, set by subclass constructors; getResult returns this same
     * object, so later additions still change it.
     */
    T toCreate;

    public GaussianSumFactory(int type,int acceptedAtomPairs[][],int evalLimit){
        this.acceptedAtomPairs = acceptedAtomPairs;
        this.evalLimit = evalLimit;
    }

    /**
     * True if any atom already in visited is listed as a pair with the single atom of toAdd, in
     * either order; pair {2,5} accepts visited {1,2} with toAdd {5}.
     */
    boolean isAcceptable(GaussianSimple visited,
        GaussianSimple toAdd){
        if(acceptedAtomPairs==null) return true;

        // toAdd must hold exactly one atom, so its index is the highest set bit.
        if(toAdd.members.cardinality()!=1 ) {throw new UnsupportedOperationException();}
        int trAtm = toAdd.members.length()-1;
        for(int i=0;i<visited.members.length();i++){
            if(visited.members.get(i)){
                int refs = i;
                for(int j = 0;j<acceptedAtomPairs.length;j++){
                    if(acceptedAtomPairs[j][0]==refs && acceptedAtomPairs[j][1]==trAtm)
                        return true;
                    else if(acceptedAtomPairs[j][1]==refs && acceptedAtomPairs[j][0]==trAtm)
                        return true;
                }
            }
        }
        return false;
    }

    public void addSimpleGauss(int atmidx,double[] crd,double vdwRadius, double m) {
        // Exponent alpha = π / (V²)^(1/3) / r², with V = (4π/3) / m; m = 4π/3 gives V = 1 and
        // alpha = π/r².
        double V = (4.0*Math.PI / 3.0) / m;
        double finalrad = Math.pow(V*V, EXPONENT);

        GaussianSimple single = new GaussianSimple(m,Math.PI / finalrad / (vdwRadius*vdwRadius),crd,atmidx);
        addGaussianSimple(single);
        // Margin grows to radius + 0.1, so the grid in volData reaches past this atom's radius.
        if(toCreate.getMargin()<vdwRadius) toCreate.setMargin((float) (vdwRadius+0.1));
    }

    abstract void addGaussianSimple(GaussianSimple single);

    public void addComplexGauss(int atmidx,double[] crd,double vdwRadius, double m) {
        // All seven terms share one centre and use exponents k/param for k = 10, 6, 5, 4, 3, 2, 1,
        // with prefactors of m times fixed coefficients.
        double param = vdwRadius * vdwRadius * SCALE;
        addGaussianSimple(new GaussianSimple(m*4.9899021716668726,10.0/param,crd,atmidx));
        addGaussianSimple(new GaussianSimple(m*(-278.46229755597966),6.0/param,crd,atmidx));
        addGaussianSimple(new GaussianSimple(m*(770.1673800409742),5.0/param,crd,atmidx));
        addGaussianSimple(new GaussianSimple(m*(-805.2586233719649),4.0/param,crd,atmidx));
        addGaussianSimple(new GaussianSimple(m*(373.1335631147766),3.0/param,crd,atmidx));
        addGaussianSimple(new GaussianSimple(m*(-66.98022938028417),2.0/param,crd,atmidx));
        addGaussianSimple(new GaussianSimple(m*(3.3861987892380836),1.0/param,crd,atmidx));
        if(toCreate.getMargin()<vdwRadius) toCreate.setMargin((float) (vdwRadius+0.1));
    }


    /**
     * Applies only to terms added after the call, since the limit is read when each term is added.
     */
    public void setEvalLimit(int i) {
        evalLimit = i;

    }

    public T getResult() {
        return toCreate;
    }
}
