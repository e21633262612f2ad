/*
 * Proximity potential with a bowl-shaped profile around a D0 distance. Value and derivative come
 * from BowlFunction's function and functionDeriv, called with vdw0 and false. isMatch counts a
 * distance as satisfied only when it exceeds D0, which also serves as the tolerance.
 */
package beldetia.marvin.alignment;

/////////////////////////////////////////////////////////////////
// Potentials for ProximityConstraints
/////////////////////////////////////////////////////////////////

class ProximityPotential extends BowlFunction implements PotentialFunction {

    //
    //
    //   -------------------.__
    //                      .` `.__
    //                      .       `.___
    //        AA         BB .             `.    CC
    //  .___________________.__________________`.___________
    //                      .                .  0  .
    //                      .                .  0  .
    //                      .                .  0  .
    //                      D0               D0    D0

    private double vdw0; // "D0" distance for positioning A and B points
    public ProximityPotential(double weight, double vdw0) {
        // The second bowl parameter is half the weight, e.g. weight 4 passes 4 and 2.
        super(weight, weight / 2.0);
        this.vdw0 = vdw0;
    }
    public double getFunctionValue(double d) {
        return function(d, vdw0, false);
    }
    public double getFunctionDerivate(double d) {
        return functionDeriv(d, vdw0, false);
    }
    public double getVDW0() {
        return vdw0;
    }
    public double getTolerance() {
        return getVDW0();
    }
    public boolean isMatch(double d) {
        return d > getVDW0();
    }

}
