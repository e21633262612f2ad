package beldetia.marvin.modelling.linalg;

/**
 * Minimizes a function of many variables with a limited-memory BFGS method and a backtracking
 * line search.
 * <p>
 * Every trial point is handed to the function as a fresh array through setVariables. The first
 * trial of a line search sees getNumberOfInnerSteps() == 0, later ones see larger values; when a
 * line search is given up, the starting point is set again, so the function's last setVariables
 * call always names the current point. The run stops when the gradient criteria (and, if used,
 * the step criteria) are met, when the function reports isCancelled(), when no descent step can
 * be found, or after the iteration limit.
 */
public class GradientOptimization {

    /**
     * A function the optimizer can minimize.
     */
    public interface FunctionToMinimize {

        /** The current variables; the optimizer copies the array. */
        public double[] getVariables();

        /** Moves the function to the given variables. */
        public boolean setVariables(double[] vars);

        /** Value at the variables last set. */
        public double getFunctionValue();

        /** Gradient at the variables last set; the optimizer copies the array. */
        public double[] getFunctionGradient();

        /** Asked once per iteration; true stops the run. */
        public boolean isCancelled();

        public void print();

        public void print(String str);
    }

    /**
     * Thrown when the function gives a value or gradient that is not a finite number.
     */
    public static class GradientOptimizationException extends Exception {

        private static final long serialVersionUID = 1L;

        public GradientOptimizationException(String message) {
            super(message);
        }
    }

    private static final double ARMIJO = 1e-4;
    private static final int MAX_LINE_STEPS = 40;

    private final FunctionToMinimize f;
    private double gradientRMSLimit = 1e-3;
    private double maxStepComponent = 0.3;
    private boolean useStepCriteria = true;
    private int maxIterations = 2000;
    private int memory = 8;
    private boolean verbose = false;

    private boolean converged = false;
    private int innerSteps = 0;
    private int iterations = 0;

    public GradientOptimization(FunctionToMinimize f) {
        this.f = f;
    }

    /**
     * The run counts as converged when the gradient RMS is at most this value and its largest
     * component at most 1.5 times it.
     */
    public void setGradientRMSLimit(double limit) {
        gradientRMSLimit = limit;
    }

    public double getGradientRMSLimit() {
        return gradientRMSLimit;
    }

    /** Largest gradient component still taken as converged: 1.5 times the RMS limit. */
    public double getStopAtGradientMax() {
        return 1.5 * gradientRMSLimit;
    }

    /** Largest step RMS still taken as converged when step criteria are used. */
    public double getStopAtStepRMS() {
        return 4 * gradientRMSLimit;
    }

    /** Largest step component still taken as converged when step criteria are used. */
    public double getStopAtStepMax() {
        return 6 * gradientRMSLimit;
    }

    /**
     * No single variable moves more than this in one step.
     */
    public void setMaxStepComponent(double max) {
        maxStepComponent = max;
    }

    public double getMaxStepComponent() {
        return maxStepComponent;
    }

    /**
     * With step criteria the last step must also be small (RMS and largest component) before
     * the run counts as converged.
     */
    public void setUseStepCriteria(boolean b) {
        useStepCriteria = b;
    }

    public void setMaxIterations(int n) {
        maxIterations = n;
    }

    /** Number of stored step pairs of the quasi-Newton update. */
    public void setMemory(int m) {
        memory = Math.max(1, m);
    }

    /** When set, the function's print methods are called after every step. */
    public void setVerbose(boolean b) {
        verbose = b;
    }

    public boolean isOptimizationConverged() {
        return converged;
    }

    /** Trial points evaluated so far in the current line search. */
    public int getNumberOfInnerSteps() {
        return innerSteps;
    }

    /** Accepted steps of the last run. */
    public int getNumberOfIterations() {
        return iterations;
    }

    /**
     * Runs the minimization from the function's current variables and leaves the function at the
     * best point found.
     */
    public void run() throws GradientOptimizationException {
        converged = false;
        iterations = 0;
        innerSteps = 0;
        // x is a working copy, and the function always gets its own copy, so changes it makes to a
        // passed array never reach x.
        double[] x = f.getVariables().clone();
        int n = x.length;
        f.setVariables(x.clone());
        double fx = value();
        double[] g = gradient(n);
        // Even with no variables, value and gradient are read and checked first, so a non-finite
        // value still throws.
        if (n == 0) {
            converged = true;
            return;
        }
        double[][] s = new double[memory][];
        double[][] y = new double[memory][];
        double[] rho = new double[memory];
        int stored = 0;
        int newest = -1;
        double[] lastStep = null;
        // At the top of each pass, the function's last setVariables names x, and fx and g are the
        // value and gradient there.
        while (true) {
            if (isConverged(g, lastStep)) {
                converged = true;
                break;
            }
            if (f.isCancelled() || iterations >= maxIterations) {
                break;
            }
            double[] d = direction(g, s, y, rho, stored, newest);
            double dg = JLinAlg.VectDot(d, g);
            // The negated test also catches NaN. A direction that does not descend drops all
            // stored pairs and falls back to steepest descent.
            if (!(dg < 0)) {
                stored = 0;
                d = JLinAlg.VectScale(g, -1);
                dg = JLinAlg.VectDot(d, g);
            }
            double dMax = JLinAlg.VectMaxComponent(d, true);
            double alpha = 1;
            if (stored == 0) {
                // no curvature known yet: start from a step whose largest component is small
                alpha = Math.min(1, 0.1 * maxStepComponent / dMax);
            }
            // No variable moves more than maxStepComponent. E.g. dMax 2, limit 0.3: alpha 1
            // becomes 0.15. With no pairs stored and dMax 6, alpha is 0.005 and the largest move
            // is 0.03.
            if (alpha * dMax > maxStepComponent) {
                alpha = maxStepComponent / dMax;
            }
            innerSteps = 0;
            double[] xNew = null;
            double fNew = Double.NaN;
            boolean ok = false;
            for (int ls = 0; ls < MAX_LINE_STEPS; ls++) {
                xNew = new double[n];
                for (int i = 0; i < n; i++) {
                    xNew[i] = x[i] + alpha * d[i];
                }
                f.setVariables(xNew);
                innerSteps++;
                fNew = f.getFunctionValue();
                // Since dg < 0, a trial is accepted only if it is finite and lowers the value by
                // at least ARMIJO * alpha * |dg|. E.g. fx 10, dg -50, alpha 0.1: fNew must be at
                // most 9.9995.
                if (!Double.isNaN(fNew) && !Double.isInfinite(fNew) && fNew <= fx + ARMIJO * alpha * dg) {
                    ok = true;
                    break;
                }
                double next = 0.1 * alpha;
                if (!Double.isNaN(fNew) && !Double.isInfinite(fNew)) {
                    // minimum of the parabola through f(x), f'(x) along d, and f(x + alpha d)
                    double denom = 2 * (fNew - fx - dg * alpha);
                    if (denom > 0) {
                        next = -dg * alpha * alpha / denom;
                    }
                }
                // The new alpha stays between 0.1 and 0.5 of the old one, and a non-finite value
                // gives 0.1 of it. So 40 failed trials shrink alpha to at most 0.5^40 of its
                // start.
                alpha = Math.max(0.1 * alpha, Math.min(0.5 * alpha, next));
            }
            // The failed trials moved the function, so x is set again and value and gradient are
            // re-read there.
            if (!ok) {
                f.setVariables(x.clone());
                fx = value();
                g = gradient(n);
                if (stored > 0) {
                    // the stored curvature misled the search: try again along the gradient
                    stored = 0;
                    continue;
                }
                // Even steepest descent found no acceptable step, so the run stops without
                // converging.
                break;
            }
            // The function is at the accepted xNew, so this is the gradient there.
            double[] gNew = gradient(n);
            double[] step = JLinAlg.VectSub(xNew, x);
            double[] dgr = JLinAlg.VectSub(gNew, g);
            double sy = JLinAlg.VectDot(step, dgr);
            // A pair is kept only with clearly positive curvature relative to the vector lengths.
            // This keeps rho finite and positive.
            if (sy > 1e-12 * JLinAlg.VectNorm(step) * JLinAlg.VectNorm(dgr)) {
                // Ring buffer: once all slots are filled, the oldest pair is overwritten.
                newest = (newest + 1) % memory;
                s[newest] = step;
                y[newest] = dgr;
                rho[newest] = 1 / sy;
                stored = Math.min(stored + 1, memory);
            }
            x = xNew;
            fx = fNew;
            g = gNew;
            lastStep = step;
            iterations++;
            if (verbose) {
                f.print("step " + iterations + " value " + fx + " gradient RMS " + JLinAlg.VectRMS(g));
                f.print();
            }
        }
        // Reset so getNumberOfInnerSteps reads 0 outside a line search.
        innerSteps = 0;
    }

    private boolean isConverged(double[] g, double[] lastStep) {
        if (JLinAlg.VectRMS(g) > gradientRMSLimit || JLinAlg.VectMaxComponent(g, true) > getStopAtGradientMax()) {
            return false;
        }
        if (!useStepCriteria || lastStep == null) {
            return true;
        }
        return JLinAlg.VectRMS(lastStep) <= getStopAtStepRMS()
                && JLinAlg.VectMaxComponent(lastStep, true) <= getStopAtStepMax();
    }

    /**
     * Two-loop recursion: the stored pairs applied to -g, newest first.
     */
    private double[] direction(double[] g, double[][] s, double[][] y, double[] rho, int stored, int newest) {
        double[] q = JLinAlg.VectScale(g, -1);
        if (stored == 0) {
            return q;
        }
        // Indexed by ring slot like s, y and rho.
        double[] a = new double[memory];
        int k = newest;
        for (int c = 0; c < stored; c++) {
            a[k] = rho[k] * JLinAlg.VectDot(s[k], q);
            for (int i = 0; i < q.length; i++) {
                q[i] -= a[k] * y[k][i];
            }
            k = (k - 1 + memory) % memory;
        }
        // Scales the starting inverse-Hessian guess by s·y / y·y of the newest pair.
        double gamma = JLinAlg.VectDot(s[newest], y[newest]) / JLinAlg.VectDot(y[newest], y[newest]);
        for (int i = 0; i < q.length; i++) {
            q[i] *= gamma;
        }
        // Slot of the oldest stored pair. E.g. memory 8, newest 2, stored 5 gives 6, and the loop
        // visits slots 6, 7, 0, 1, 2.
        k = (newest - stored + 1 + memory) % memory;
        for (int c = 0; c < stored; c++) {
            double b = rho[k] * JLinAlg.VectDot(y[k], q);
            for (int i = 0; i < q.length; i++) {
                q[i] += (a[k] - b) * s[k][i];
            }
            k = (k + 1) % memory;
        }
        return q;
    }

    private double value() throws GradientOptimizationException {
        double v = f.getFunctionValue();
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            throw new GradientOptimizationException("Function value is not a finite number: " + v);
        }
        return v;
    }

    private double[] gradient(int n) throws GradientOptimizationException {
        // Copied so that the stored y pairs and g do not share the function's array.
        double[] g = f.getFunctionGradient().clone();
        if (g.length != n) {
            throw new GradientOptimizationException("Gradient has " + g.length + " components for " + n + " variables");
        }
        for (int i = 0; i < n; i++) {
            if (Double.isNaN(g[i]) || Double.isInfinite(g[i])) {
                throw new GradientOptimizationException("Gradient component " + i + " is not a finite number");
            }
        }
        return g;
    }
}
