/*
 * Static, stateless functions that compute force-field energy terms and their derivatives: bond
 * stretching, angle bending, linear angle bending, stretch-bend coupling, out-of-plane bending,
 * torsion, van der Waals and electrostatics. Nearly every energy method has a matching Der method
 * that returns the derivative with respect to the same coordinate. Measured angles are passed in
 * radians while reference angles are in degrees, so the angle terms convert internally and their
 * derivatives carry the 180/PI chain-rule factor.
 */
package beldetia.marvin.modelling.forcefield;

public class FFFunctions {
    public static double bondStretching(double kb, double r, double r0) {
        double diff = r - r0;
        double diff_2 = Math.pow(diff, 2);
        // The cubic and quartic terms in diff make the energy differ from a pure harmonic well
        // away from r0; at r equal to r0 it is exactly zero.
        return 71.96625 * kb * diff_2 * (1 - 2 * diff + 7 / 3.0 * diff_2);
    }

    public static double bondStretchingDer(double kb, double r, double r0) {
        double diff = r - r0;
        double diff_2 = Math.pow(diff, 2);

        // Product rule on diff^2 times the polynomial: term1 differentiates the polynomial and
        // term2 differentiates diff^2.
        double term1 = 71.96625 * kb * diff_2 * (-2 + 2 * 7 / 3.0 * diff);
        double term2 = 2 * 71.96625 * kb * diff * (1 - 2 * diff + 7 / 3.0 * diff_2);

        return term1 + term2;
    }

    /**
     * Returns the angle bending energy.
     *
     * @param ka     force constant
     * @param theta  in radian
     * @param theta0 in degree
     */
    public static double angleBending(double ka, double theta, double theta0) {

        // Converts theta to degrees to match theta0. Example: theta of PI/2 becomes 90, theta0 of
        // 100 gives diff of -10, and with ka of 1 the energy is 0.021922*100*1.07, about 2.3457.
        theta = 180 / Math.PI * theta;
        double diff = theta - theta0;
        return 0.043844 * (ka / 2) * Math.pow(diff, 2) * (1 - 0.007 * diff);
    }

    public static double angleBendingDer(double ka, double theta, double theta0) {
        double diff = 180 / Math.PI * theta - theta0;
        // Derivative of the bending energy with respect to theta in radians; 0.000460362 is
        // 0.043844 times 1.5 times 0.007, from differentiating the cubic term, and the leading
        // 180/PI is the degree conversion.
        return 180 / Math.PI * (0.043844 - 0.000460362 * diff) * diff * ka;
    }

    public static double angleBendingLinear(double ka, double mycostheta) {
        // Energy is zero when mycostheta is -1, that is at a straight angle, and rises linearly as
        // the cosine increases.
        return 2 * 71.96625 * ka * (1f + mycostheta);
    }

    /**
     * Derivative of angleBendingLinear with respect to its coordinate, the cosine of the angle.
     */
    public static double angleBendingLinearDer(double ka, double mycostheta) {
        return 2 * 71.96625 * ka;
    }

    public static double stretchBend(double kbaIJK, double kbaKJI, double r1, double r1_0, double r2, double r2_0, double theta, double theta0) {
        return 2.51121 * (kbaIJK * (r1 - r1_0) + kbaKJI * (r2 - r2_0)) * (180 / Math.PI * theta - theta0);
    }

    public static double[] stretchBendDer(double kbaIJK, double kbaKJI, double r1, double r1_0, double r2, double r2_0, double theta, double theta0) {
        double rdiff1 = r1 - r1_0;
        double rdiff2 = r2 - r2_0;
        double thetadiff = 180 / Math.PI * theta - theta0;

        // Partial derivatives in the order r1, r2, theta, with theta taken in radians.
        double[] e = new double[3];
        e[0] = 2.51121 * kbaIJK * thetadiff;
        e[1] = 2.51121 * kbaKJI * thetadiff;
        // 2.51121 * 180 / PI
        e[2] = 143.88173447104748 * (kbaIJK * rdiff1 + kbaKJI * rdiff2);

        return e;
    }

    public static double outOfPlaneBending(double koop, double chi) {
        chi = Math.pow(chi, 2);
        return 143.9325 * (koop / 2) * chi;
    }

    public static double outOfPlaneBendingDer(double koop, double chi) {
        // Derivative of (koop/2)*chi^2 with respect to chi, so the factor 1/2 cancels.
        return 143.9325 * koop * chi;
    }

    public static double torsion(double v1, double v2, double v3, double phi) {
        return 0.5 * (v1 * (1 + Math.cos(phi)) + v2 * (1 - Math.cos(2 * phi)) + v3 * (1 + Math.cos(3 * phi)));
    }

    public static double torsionDer(double v1, double v2, double v3, double phi) {
        // Each cosine term differentiates to a sine scaled by its multiplicity 1, 2 or 3; the v2
        // sign is flipped because its energy term is 1 minus cosine.
        return 0.5 * (-v1 * Math.sin(phi) + 2 * v2 * Math.sin(2 * phi) - 3 * v3 * Math.sin(3 * phi));
    }

    public static double vanDerWaals(double r, double alphaI, double Ai, double GI, double NI, char typeI, double alphaJ, double Aj, double GJ, double NJ, char typeJ) {

        final double rStarReductionFactor = 0.8;
        final double eReductionFactor = 0.50;

        double epsilon;

        double rStarIJ;

        double damping = 0.2;
        int D = 'D'; //donor
        int A = 'A'; //acceptor

        // Pairs that include a donor get no damping; when Astari equals Astarj the exponential is
        // 1, so rStarIJ equals Astari whatever the damping.
        if ((typeI == D) || (typeJ == D)) damping = 0;

        double Astari = Ai * Math.pow(alphaI, 0.25);
        double Astarj = Aj * Math.pow(alphaJ, 0.25);

        rStarIJ = 0.5 * (Astari + Astarj) * (1 + damping * (1 - Math.exp(-12 * Math.pow((Astari - Astarj) / (Astari + Astarj), 2))));

        epsilon = 181.16 * GI * GJ * alphaI * alphaJ
                / (Math.pow((alphaI / NI), 0.5) + Math.pow((alphaJ / NJ), 0.5))
                * (1 / Math.pow(rStarIJ, 6));

        // The donor-acceptor scaling is applied after epsilon has been computed from the unscaled
        // rStarIJ, so it must stay after the epsilon line.
        if (((typeI == D) && (typeJ == A)) || ((typeI == A) && (typeJ == D))) {
            rStarIJ *= rStarReductionFactor;
            epsilon *= eReductionFactor;
        }


        return epsilon * Math.pow(1.07 * rStarIJ / (r + 0.07 * rStarIJ), 7) * (1.12 * Math.pow(rStarIJ, 7) / (Math.pow(r, 7) + 0.12 * Math.pow(rStarIJ, 7)) - 2);

    }

    /**
     * Derivative of vanDerWaals with respect to r, with the same donor-acceptor rules.
     */
    public static double vanDerWaalsDer(double r, double alphaI, double Ai, double GI, double NI, char typeI, double alphaJ, double Aj, double GJ, double NJ, char typeJ) {

        double epsilon;

        double rStarIJ;

        double damping = 0.2;
        if ((typeI == 'D') || (typeJ == 'D')) damping = 0;
        double Astari = Ai * Math.pow(alphaI, 0.25);
        double Astarj = Aj * Math.pow(alphaJ, 0.25);

        rStarIJ = 0.5
                * (Astari + Astarj)
                * (1 + damping
                * (1 - Math.exp(-12 * Math.pow(
                (Astari - Astarj) / (Astari + Astarj), 2))));


        epsilon = 181.16 * GI * GJ * alphaI * alphaJ
                / (Math.pow(alphaI / NI, 0.5) + Math.pow(alphaJ / NJ, 0.5))
                * (1 / Math.pow(rStarIJ, 6));

        if (((typeI == 'D') && (typeJ == 'A')) || ((typeI == 'A') && (typeJ == 'D'))) {
            rStarIJ *= 0.8;
            epsilon *= 0.5;
        }

        double main = 0;

        // The first term differentiates the seventh-power buffer factor and the second term
        // differentiates the bracket; both carry a factor of 7 that is applied once below.
        main += Math.pow(1.07 * rStarIJ / (r + 0.07 * rStarIJ), 6)
                * (-1.07 * rStarIJ / Math.pow(r + 0.07 * rStarIJ, 2)) * (1.12 * Math.pow(rStarIJ, 7) / (Math.pow(r, 7) + 0.12 * Math.pow(rStarIJ, 7)) - 2);

        main += Math.pow(1.07 * rStarIJ / (r + 0.07 * rStarIJ), 7) * (-1.12 * Math.pow(rStarIJ, 7) / Math.pow(Math.pow(r, 7) + 0.12 * Math.pow(rStarIJ, 7), 2)) * Math.pow(r, 6);

        main *= epsilon * 7;

        return main;
    }

    public static double electrostatic(double r, double qI, double qJ) {
        // The 0.05 offset keeps the energy finite at r of zero.
        return 332.0716 * qI * qJ / (r + 0.05);
    }

    public static double electrostaticDer(double r, double qI, double qJ) {

        return -332.0716 * qI * qJ / (1 * Math.pow(r + 0.05, 2));
    }
}
