/*
 * Bowl-shaped potential for a distance restraint. The value and the derivative both come from the
 * inherited function and functionDeriv, which receive a wall position shifted off dist0 by 0.7
 * times the tolerance and a flag telling which side of dist0 the argument lies on.
 */
package beldetia.marvin.alignment;

/**
 * InternalBowlPotential is a bowl like potential function for internal interactions within the molecule.
 *
 */
class InternalBowlPotential extends BowlFunction implements PotentialFunction {
    double dist0;
    double tolerance;
    public static final double INTERNAL_RADIUS_SCALE = 0.7;

    public InternalBowlPotential(double weight, double inTolerance,double _dist0){
        super(weight,weight/2);
        dist0=_dist0;
        tolerance=inTolerance;
    }


    public double getFunctionValue(double distanceSQR){
        double tmp,r0;
        boolean tmpFisOutside;
        // For dist0 4 and tolerance 1, an argument above 4 uses r0 4.7 with the outside flag, and
        // one at or below 4 uses r0 3.3.
        if (distanceSQR>dist0){
            tmpFisOutside=true;
            r0=dist0+tolerance*INTERNAL_RADIUS_SCALE;
        } else {
            tmpFisOutside=false;
            r0=dist0-tolerance*INTERNAL_RADIUS_SCALE;
        }
        tmp=function(distanceSQR,r0,tmpFisOutside);

        return tmp;
    }



    public double getFunctionDerivate(double distanceSQR){
        double tmp,r0;
        boolean tmpFisOutside;
        if (distanceSQR>dist0){
            //outside
            tmpFisOutside=true;
            r0=dist0+tolerance*INTERNAL_RADIUS_SCALE;
        } else {
            //inside
            tmpFisOutside=false;
            r0=dist0-tolerance*INTERNAL_RADIUS_SCALE;
        }
        tmp=functionDeriv(distanceSQR,r0,tmpFisOutside);
        return tmp;
    }



    /**
     * Returns the distance of the atoms the constraint imposes
     *
     *
     */
    public double getDist0(){
        return dist0;
    }

    public double getTolerance(){
        return tolerance;
    }

    public boolean isMatch(double distance){
        // Unlike the wall offset, the match test uses the unscaled tolerance.
        return Math.abs(distance-dist0)<tolerance;
    }
}
