/*
 * Wraps one proximity potential in an OwnConstraint, choosing the potential class from a
 * PotentialType. getVDW0 reads the D0 distance back through a cast matching the stored type, and
 * toString compares it with the constraint's current distance.
 */
package beldetia.marvin.alignment;

import java.text.DecimalFormat;
import java.text.NumberFormat;

class ProximityConstraint extends OwnConstraint {
        PotentialType potType;
        public ProximityConstraint(double weight, double vdw0, PotentialType pt ) {
            // Types other than the three proximity ones leave pot untouched here.
            if (pt == PotentialType.PROX_POT_COMPLICATED) {
                pot = new ProximityPotential(weight, vdw0);
            }
            if (pt == PotentialType.PROX_POT_SIMPLE) {
                pot = new ProximityPotentialSimple(weight, vdw0);
            }
            if (pt == PotentialType.PROX_GAUSS) {
                pot = new ProximityPotentialGauss(weight, vdw0);
            }
            potType = pt;
        }

        public double getVDW0() {
            if (potType == PotentialType.PROX_POT_COMPLICATED) {
                return ((ProximityPotential) pot).getVDW0();
            } else {
                if (potType == PotentialType.PROX_POT_SIMPLE) {
                    return ((ProximityPotentialSimple) pot).getVDW0();
                }
            }
            // Reached for PROX_GAUSS and every non-proximity type, even though the Gauss potential
            // stores its own r0.
            return -1.0;
        }

        public String toString() {
            String amin = "ON";
            // ON means the current distance is within D0; e.g. D0 3.0 and distance 2.5 print diff
            // 0.50000 ON.
            if(getVDW0() < (getDist())) {
                amin = "OFF";
            }
            NumberFormat nf = new DecimalFormat("0.00000");
            return "Proximity" + super.toString() + "\tD0: " + nf.format(getVDW0()) + "\tdiff:" + 
                  nf.format(getVDW0() -getDist()) + " " + amin + " " + getEnergy();
        }
    }
