package beldetia.marvin.alignment;

/**
 * Harmonic restraint weight·(r0 - d)² with its derivative -2·weight·(r0 - d). The tolerance does
 * not affect the energy; it is used only by isMatch.
 */
class QuadraticPotential implements PotentialFunction {
        double weight;
        double r0;
        double tolerance;

        public QuadraticPotential(double weight, double tolerance, double r0) {
            this.weight = weight;
            this.r0 = r0;
            this.tolerance = tolerance;
        }
        public double getFunctionValue(double d) {
            double diff = (r0 -d);
            return weight * diff * diff;
        }
        public double getFunctionDerivate(double d) {
            double diff = (r0 -d);
            // Example: weight 10, r0 1.5, d 1.0 give diff 0.5, value 2.5 and derivative -10.
            return -weight * (2*diff);
        }

        public void setWeight(double weight) {
            this.weight = weight;
        }
        public void setR0(double r0) {
            this.r0 = r0;
        }
        public double getWeight() {
            return weight;
        }
        public double getR0() {
            return r0;
        }
        public double getTolerance() {
            return tolerance;
        }
        public boolean isMatch(double d) {
            // Strict comparison: a deviation equal to the tolerance is not a match.
            return Math.abs(d - r0) < tolerance;
        }
        public String toString() {
            return "Quadratic pot: r0:"+r0+" w:"+weight+" tol:"+tolerance;
        }
    }
