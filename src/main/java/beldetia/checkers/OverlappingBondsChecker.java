/*
 * Flags a bond that crosses, or comes too close to, another bond of the molecule in the XY plane.
 * check pairs the bond with the others, and the two private tests each decide on one pair: a
 * segment intersection test and an endpoint proximity test.
 */
package beldetia.checkers;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class OverlappingBondsChecker extends BondChecker {

    public OverlappingBondsChecker() {
        super(StructureCheckerErrorType.OVERLAPPING_BONDS);
    }

    protected boolean check(Molecule molecule, MolBond molBond) {
        for( int i = 0; i < molecule.getBondCount(); i++) {
            MolBond  molBondI = molecule.getBond(i);
            // Each other bond is compared only when getOtherAtom yields null at both of molBond's
            // atoms; the first pair that passes either test flags molBond.
            if(molBond != molBondI && molBondI.getOtherAtom(molBond.getAtom1()) == null
                    && molBondI.getOtherAtom(molBond.getAtom2()) == null) {
                if(isBondCrossing(molBond, molBondI) || isBondOverlapping(molBond, molBondI)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isBondCrossing(MolBond molBond, MolBond molBondI) {
        double x11 = molBond.getAtom1().getX();
        double x12 = molBond.getAtom2().getX();
        double x21 = molBondI.getAtom1().getX();
        double x22 = molBondI.getAtom2().getX();
        double y11 = molBond.getAtom1().getY();
        double y12 = molBond.getAtom2().getY();
        double y21 = molBondI.getAtom1().getY();
        double y22 = molBondI.getAtom2().getY();
        // d is the cross product of the two direction vectors; zero means parallel or collinear
        // bonds, which never count as crossing. Example: (0,0)-(2,2) against (0,2)-(2,0) gives d =
        // -8, ua = 0.5 and the point (1,1), which lies in both boxes, so the result is true.
        double d = (y22 - y21) * (x12 - x11) - (x22 - x21) * (y12 - y11);
        if(d != 0) {
            // ua is the position of the intersection along molBond: 0 at atom1 and 1 at atom2.
            double ua = ((x22 - x21) * (y11 - y21) - (y22 - y21) * (x11 - x21))/d;
            double x = x11 + ua * (x12 - x11);
            double y = y11 + ua * (y12 - y11);
            // The point must fall inside both bonds' bounding boxes; only X and Y are used, so Z
            // plays no part.
            return Math.min(x11, x12) <= x && Math.max(x11, x12) >= x && Math.min(y11, y12) <= y && Math.max(y11, y12) >= y
                    && Math.min(x21, x22) <= x && Math.max(x21, x22) >= x && Math.min(y21, y22) <= y && Math.max(y21, y22) >= y;
        }
        return false;
    }

    private boolean isBondOverlapping(MolBond molBond, MolBond molBondI) {
        // The running minimum starts at the threshold, so the result is true only when some
        // checked endpoint pair is strictly closer than 0.51333…; e.g. ends 0.3 apart give true.
        double minDistance = 0.5133333333333333;
        if(molBond.getAtom1() != molBondI.getAtom1()) {
            minDistance = Math.min(minDistance,StructureCheckerHelper.distance(molBond.getAtom1(), molBondI.getAtom1()));
        }
        if(molBond.getAtom2() != molBondI.getAtom2()) {
            minDistance = Math.min(minDistance,StructureCheckerHelper.distance(molBond.getAtom2(), molBondI.getAtom2()));
        }
        if(molBond.getAtom1() != molBondI.getAtom2()) {
            minDistance = Math.min(minDistance,StructureCheckerHelper.distance(molBond.getAtom1(), molBondI.getAtom2()));
        }
        if(molBond.getAtom2() != molBond.getAtom1()) {
            minDistance = Math.min(minDistance,StructureCheckerHelper.distance(molBondI.getAtom1(), molBond.getAtom2()));
        }
        return minDistance < 0.5133333333333333;
    }

}
