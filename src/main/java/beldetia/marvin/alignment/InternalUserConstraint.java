package beldetia.marvin.alignment;

/**
 * An InternalUserConstraint is a useful class, beside the internal generated ReactionMaps, for user defined maps.
 * It uses PotentialFunction-s for handling, so it's easy to use different fitting types like bowl fitting instead of
 * quadratic fitting.
 *
 */
class InternalUserConstraint extends InternalLikeConstraint implements Mappable {

    /* * For uniq identification they have an ID*/
    private int p1ID, p2ID;

    /**
     * For a potType other than QUADRATIC_POT or BOWL_POT, this constructor assigns no potential.
     */
    public InternalUserConstraint(int index, double weight, double dist0, double inTolerance, int id1, int id2, PotentialType potType) {
        super(index);
        p1ID=id1;
        p2ID=id2;

        if (potType==PotentialType.QUADRATIC_POT) pot=new QuadraticPotential(weight, inTolerance, dist0);
        else if (potType==PotentialType.BOWL_POT) pot=new InternalBowlPotential(weight, inTolerance, dist0);

    }

    public int getP1ID() {
        return p1ID;
    }

    public int getP2ID() {
        return p2ID;
    }


    @Override
    public String toString() {
        return "User"+super.toString()
            + "\tID1: "+ p1ID
            + " ID2: " + p2ID
            + " Tolerance: " + pot.getTolerance()
            + " Dist0: " + df.format(getDist0())
            + " Disabled:"+disabledByRing;

    }

    public double getDist0() {
        // The cast relies on pot being one of the two types that the constructor creates.
        if(isUseQuadraticPot()) return ((QuadraticPotential)pot).getR0();
        else return ((InternalBowlPotential)pot).getDist0();
    }

    /**
     * This is the squared deviation from the target; dist 3.5 with dist0 3 gives 0.25.
     */
    public double getMSDComponent() { return (getDist()-getDist0())*(getDist()-getDist0()); }




    // interface function

    public boolean couldFind(int atomD, int atomE) {
        // The match ignores order, so (p1ID, p2ID) and (p2ID, p1ID) both match.
        return ((atomD == p1ID) && (atomE == p2ID))
            || ((atomE == p1ID) && (atomD == p2ID));
    }

    public boolean tryToMap(int atomIndex,double[] coords, int DorE) {
        // DorE is matched against the IDs, not atomIndex. p1ID fills the D side and is checked
        // first, so if both IDs are equal only D is ever filled.
        if (DorE == p1ID) {
            this.d = coords;
            atomD=atomIndex;
            return true;
        }
        else if (DorE == p2ID) {
            this.e = coords;
            atomE=atomIndex;
            return true;
        }
        return false;
    }


}
