/*
 * Gaussian sum that can add atoms to itself. It uses the same atom-to-Gaussian conversion as
 * GaussianSumFactory, but the new terms go to this object's own addGaussianSimple and margin is
 * updated directly. acceptedAtomPairs and evalLimit are stored for subclasses; evalLimit starts at
 * Integer.MAX_VALUE until setEvalLimit is called.
 */
package beldetia.marvin.alignment;

abstract class GaussianSumMol<T extends GaussianSumMol> extends GaussianSum<T> {

    int evalLimit = Integer.MAX_VALUE;
    int acceptedAtomPairs [][];

    public GaussianSumMol(int type, int acceptedAtomPairs[][]) {
        super(type);
        this.acceptedAtomPairs = acceptedAtomPairs;
    }

    /**
     * Same rule as the factory: true when any atom of visited is paired, in either order, with the
     * single atom of toAdd, and always true when no pair list is given.
     */
    boolean isAcceptable(GaussianSimple visited,
        GaussianSimple toAdd){
        if(acceptedAtomPairs==null) return true;

        // A toAdd holding zero atoms or several atoms is rejected with an exception.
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
        // Uses the factory's shared cube-root exponent, so both paths give the same alpha for the
        // same radius and weight; m = 4π/3 gives alpha = π/r².
        double V = (4.0*Math.PI / 3.0) / m;
        double finalrad = Math.pow(V*V, GaussianSumFactory.EXPONENT);

        GaussianSimple single = new GaussianSimple(m,Math.PI / finalrad / (vdwRadius*vdwRadius),crd,atmidx);
        addGaussianSimple(single);
        // A radius of 3.0 above the default margin of 2.5 raises margin to 3.1; a radius of 2.0
        // leaves it unchanged.
        if(margin<vdwRadius) margin=(float) (vdwRadius+0.1);
    }

    abstract void addGaussianSimple(GaussianSimple single);


    public void addComplexGauss(int atmidx,double[] crd,double vdwRadius, double m) {
        // param uses the factory's SCALE, and the seven terms repeat the factory's coefficients
        // and exponents k/param.
        double param = vdwRadius * vdwRadius * GaussianSumFactory.SCALE;
        addGaussianSimple(new GaussianSimple(m*4.9899021716668726,10.0/param,crd,atmidx));
        addGaussianSimple(new GaussianSimple(m*(-278.46229755597966),6.0/param,crd,atmidx));
        addGaussianSimple(new GaussianSimple(m*(770.1673800409742),5.0/param,crd,atmidx));
        addGaussianSimple(new GaussianSimple(m*(-805.2586233719649),4.0/param,crd,atmidx));
        addGaussianSimple(new GaussianSimple(m*(373.1335631147766),3.0/param,crd,atmidx));
        addGaussianSimple(new GaussianSimple(m*(-66.98022938028417),2.0/param,crd,atmidx));
        addGaussianSimple(new GaussianSimple(m*(3.3861987892380836),1.0/param,crd,atmidx));
        if(margin<vdwRadius) margin=(float) (vdwRadius+0.1);
    }


    public void setEvalLimit(int i) {
        evalLimit = i;
        
    }
}
