package beldetia.marvin.alignment;

    /**
     * Cubic penalty that is nonzero only for distances up to r0 and zero beyond. A distance is a
     * match only when it exceeds r0.
     */
    class ProximityPotentialSimple implements PotentialFunction {
        private double r0;
        double weight;
        boolean debug = false;

        public ProximityPotentialSimple(double weight, double r0) {
            this.weight = weight;
            this.r0 = r0;
        }
        public double getFunctionValue(double d) {
            // Zero beyond r0; value and slope both reach zero at d = r0, so the curve joins
            // smoothly.
            if(d > r0) return 0.0;
              double diff = (r0 - d);
            // Example: weight 2, r0 3, d 2 give 2·1³ = 2, and the derivative below gives -6.
            return weight*diff*diff*diff;
        }
        public double getFunctionDerivate(double d) {
            if(d > r0) return 0.0;
            double diff = (r0 - d);
            return -3.0 * weight * diff * diff;
        }
        public double getVDW0() {
            return r0;
        }
        public double getTolerance() {
            return getVDW0();
        }
        public boolean isMatch(double d) {
            return d > getVDW0();
        }
        public double getWeight() {
            return weight;
        }
    }
