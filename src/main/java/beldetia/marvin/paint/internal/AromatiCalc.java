/*
 * Walks around a ring in screen coordinates. The walk starts along a given bond and at each atom
 * takes the neighbour with the largest sine of turn toward the side picked by direction, stopping
 * when it comes back to the first bond. Without a centre array, calc returns a half-angle tangent
 * for the first turn only. With one, it returns the summed turning angle of the closed walk and
 * fills centre with the mean position of the counted atoms and a radius. The visited list from the
 * constructor is scratch space that calc empties, and numatoms keeps the count from the last call.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.List;

public class AromatiCalc {
    private transient DPoint3[] screenCoords;
    private MoleculeGraph mol;
    private List<MolBond> visited = null;
    /**
     * When true, only bonds of type 4, 6 or 7 are followed.
     */
    private boolean aromonly = true;
    /**
     * When true, only turns with positive sine after the direction factor are accepted.
     */
    private boolean convexonly = true;
    private int numatoms = 0;

    public AromatiCalc(DPoint3[] screenCoords, MoleculeGraph mol, List<MolBond> visited) {
        this.screenCoords = screenCoords;
        this.mol = mol;
        this.visited = visited;
    }

    public void setAromOnly(boolean aromonly) {
        this.aromonly = aromonly;
    }

    public void setConvexOnly(boolean convexonly) {
        this.convexonly = convexonly;
    }

    /**
     * atom1 must be an atom of firstbond, and the walk starts moving from the bond's other atom
     * toward atom1. direction multiplies the cross product, so its sign picks the side that counts
     * as a positive turn. A non-null centre needs four entries, [0..2] for the centroid and [3]
     * for the radius, and is zeroed first. The result is -1 for an atom missing from mol,
     * coincident screen points, a dead end or a repeated bond.
     */
    public double calc(MolBond firstbond, MolAtom atom1, double direction, double[] centre) {
        MolBond prevb = firstbond;
        MolBond nextb = null;
        MolAtom PrevA = prevb.getOtherAtom(atom1);
        int pidx = this.mol.indexOf(PrevA);
        int aidx = this.mol.indexOf(atom1);
        // Reset before the early returns, so getNumAtoms reports 0 after a failed start.
        this.numatoms = 0;
        if (pidx == -1 || aidx == -1) {
            return -1.0D;
        } else {
            DPoint3 dp_prev = this.screenCoords[pidx];
            DPoint3 dp_this = this.screenCoords[aidx];
            double x = dp_this.x - dp_prev.x;
            double y = dp_this.y - dp_prev.y;
            double len = Math.sqrt(x * x + y * y);
            if (centre != null) {
                for (int i = 0; i < centre.length; i++) {
                    centre[i] = 0.0D;
                }
            }

            if (len == 0.0D) {
                return -1.0D;
            } else {
                x /= len;
                y /= len;
                double cx = 0.0D;
                double cy = 0.0D;
                double alpha_sum = 0.0D;
                boolean arom = true;
                // The two returns above leave the list untouched; from here on, every exit empties
                // it.
                this.visited.clear();

                while (true) {
                    // -1 is the smallest possible sine, so with convexonly false any neighbour can
                    // win. A cosine of 1 means a zero angle if nothing is found.
                    double max_sinus = -1.0D;
                    double max_cosinus = 1.0D;
                    nextb = null;
                    MolAtom nextatom = null;

                    int i;
                    double xnext = 0.0D;
                    double ynext = 0.0D;
                    for (i = 0; i < atom1.getBondCount(); ++i) {
                        MolBond b = atom1.getBond(i);
                        int type2 = b.getType();
                        MolAtom a2 = b.getOtherAtom(atom1);
                        pidx = this.mol.indexOf(a2);
                        if (pidx == -1) {
                            this.visited.clear();
                            return -1.0D;
                        }

                        DPoint3 dp2 = this.screenCoords[pidx];
                        // A hydrogen atom (atno 1) offers no continuation, so reaching one leaves
                        // nextb null.
                        if (b != prevb && atom1.getAtno() != 1 && (!this.aromonly || type2 == 4 || type2 == 6 || type2 == 7)) {
                            double x2 = dp2.x - dp_this.x;
                            double y2 = dp2.y - dp_this.y;
                            double len2 = Math.sqrt(x2 * x2 + y2 * y2);
                            if (len2 == 0.0D) {
                                this.visited.clear();
                                return -1.0D;
                            }

                            x2 /= len2;
                            y2 /= len2;
                            // 2D cross product of the unit incoming and outgoing vectors, i.e. the
                            // sine of the turn scaled by direction. The dot product stored below
                            // is its cosine.
                            double sinus = direction * (x * y2 - y * x2);
                            if (sinus > max_sinus && (sinus > 0.0D || !this.convexonly)) {
                                max_sinus = sinus;
                                max_cosinus = x * x2 + y * y2;
                                nextb = b;
                                nextatom = a2;
                                xnext = x2;
                                ynext = y2;
                            }
                        }
                    }

                    // Only the turn at atom1 is examined here. In a regular hexagon the turn is 60
                    // degrees (cos 0.5), giving tan(30 degrees) ≈ 0.577. Turns of 90 degrees or
                    // more give 1, and no candidate gives acos(1) = 0, so 0.
                    if (centre == null) {
                        this.visited.clear();
                        double angle = Math.acos(max_cosinus);
                        if (angle < 1.5707963267948966D) {
                            return Math.tan(angle / 2.0D);
                        }

                        return 1.0D;
                    }

                    // The first bond checked is firstbond. After any bond not of type 4, arom
                    // stays false and later atoms are neither summed nor counted.
                    arom &= prevb.getType() == 4;
                    if (arom) {
                        centre[0] += dp_this.x;
                        centre[1] += dp_this.y;
                        centre[2] += dp_this.z;
                        cx += dp_this.x * dp_this.x;
                        cy += dp_this.y * dp_this.y;
                        ++this.numatoms;
                    }

                    if (nextb == null) {
                        this.visited.clear();
                        return -1.0D;
                    }

                    // atan2 gives the signed turn angle. A convex ring walked with positive turns
                    // sums to 2π, e.g. six turns of π/3 for a hexagon.
                    alpha_sum += Math.atan2(max_sinus, max_cosinus);
                    prevb = nextb;
                    atom1 = nextatom;
                    pidx = this.mol.indexOf(nextatom);
                    if (pidx == -1) {
                        this.visited.clear();
                        return -1.0D;
                    }

                    dp_this = this.screenCoords[pidx];
                    x = xnext;
                    y = ynext;
                    // firstbond is never in the list before closing, so this catches a walk that
                    // loops through a cycle not containing firstbond.
                    if (this.visited.contains(nextb)) {
                        this.visited.clear();
                        return -1.0D;
                    }

                    this.visited.add(nextb);
                    // Each ring atom was counted once, from atom1 round to the other atom of
                    // firstbond.
                    if (prevb == firstbond) {
                        if (this.numatoms != 0) {
                            centre[0] /= (double)this.numatoms;
                            centre[1] /= (double)this.numatoms;
                            centre[2] /= (double)this.numatoms;
                        }

                        if (this.numatoms > 1 && arom) {
                            cx /= (double)this.numatoms;
                            cy /= (double)this.numatoms;
                            cx -= centre[0] * centre[0];
                            cy -= centre[1] * centre[1];
                            // cx and cy become variances, so sqrt(cx + cy) is the RMS distance
                            // from the centroid. For a regular n-gon that is its circumradius R,
                            // and cos(π/n) turns it into the centre-to-edge-midpoint distance.
                            double r = Math.sqrt(cx + cy) * Math.cos(3.141592653589793D / (double)this.numatoms);
                            // Rings under six atoms use 0.6. Six and seven use 0.65, and larger
                            // rings rise toward 1. A hexagon gives R × 0.866 × 0.65 ≈ 0.56R, and n
                            // = 8 uses 0.65 + 0.35/8 ≈ 0.694.
                            if (this.numatoms < 6) {
                                r *= 0.6D;
                            } else {
                                r *= 0.65D + 0.35D * (double)Math.max(this.numatoms - 7, 0) / (double)this.numatoms;
                            }

                            centre[3] = r;
                        }

                        this.visited.clear();
                        return alpha_sum;
                    }
                }
            }
        }
    }

    /**
     * May be non-zero even when calc returned -1, since counting stops only at the failure.
     */
    public int getNumAtoms() {
        return this.numatoms;
    }
}
