package beldetia.marvin.alignment;

/**
 * Gaussian proximity potential weight·exp(-alpha·d²); its width alpha is derived once from weight
 * and r0 in the constructor. A distance counts as a match only beyond r0.
 */
class ProximityPotentialGauss implements PotentialFunction {
        private double r0;
        double weight;
        boolean debug = false;
        double alpha = 0.0;
        static final double EXPONENT = 1.0/3.0;

        public ProximityPotentialGauss(double weight, double r0) {
            this.weight = weight;
            this.r0 = r0;
            // calculate alpha from w and d0:
            //  the gauss function is weight*exp(-alpha*d^2)
            double vol = 4.0*Math.PI/3.0;
            double weightOverVol = vol/weight;
            weightOverVol *= weightOverVol;
            // Example: weight 1 and r0 2 give (4π/3)² ≈ 17.546, cube root ≈ 2.599, π/2.599 ≈
            // 1.209, so alpha ≈ 1.209/4 ≈ 0.302.
            double wherefrom = Math.PI/Math.pow(weightOverVol, EXPONENT);
            this.alpha = wherefrom/(r0*r0);
        }
        public double getFunctionValue(double d) {
            return weight*Math.exp(-alpha*d*d);
        }

        public double getFunctionDerivate(double d) {
            // The chain-rule derivative of the value above; it is zero at d = 0, where the value
            // equals the weight.
            return -2.0*alpha*weight*d*Math.exp(-alpha*d*d);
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
