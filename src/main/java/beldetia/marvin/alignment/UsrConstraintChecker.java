/*
 * Checks atom placements by querying constraints that each must implement Mappable, since every
 * one is cast to it. resetMap clears every constraint's mapping, and couldFind and map ask the
 * constraints by molecule ID and sequence number.
 */
package beldetia.marvin.alignment;

// class for checking constraints without having to do potential evaluation
class UsrConstraintChecker {

    AssignedConstraintList<AssignedConstraint> constraints;

    public UsrConstraintChecker(AssignedConstraintList c) {
        constraints = c;
    }

    public void resetMap() {
        for (AssignedConstraint tmpc : constraints) {
            ((Mappable) tmpc).resetMap();
        }
    }

    /**
     * Stops at the first constraint that reports a match.
     */
    boolean couldFind(int molID, int tmpSeq) {
        Mappable m;
        for (AssignedConstraint tmpc : constraints) {
            m = (Mappable) tmpc;
            if (m.couldFind(molID, tmpSeq)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike couldFind, this offers the coordinates to every constraint even after one accepts, so
     * each matching constraint records the mapping; returns true if any did.
     */
    boolean map(int molID, double crd[], int tmpSeq) {
        Mappable m;
        boolean found = false;
        for (AssignedConstraint tmpc : constraints) {
            m = (Mappable) tmpc;
            if (m.tryToMap(molID, crd, tmpSeq)) {
                found = true;
            }
        }
        return found;
    }
}
