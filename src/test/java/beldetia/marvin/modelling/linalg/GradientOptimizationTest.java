/*
 * Drives GradientOptimization with an n-dimensional Rosenbrock function that also records its
 * largest single coordinate change and can report cancellation after a set number of checks. The
 * tests check convergence to all ones under a step cap, the iteration count at cancellation, an
 * exception on a NaN start, and how inner steps are counted within line searches.
 */
package beldetia.marvin.modelling.linalg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GradientOptimizationTest {

    /** Rosenbrock function in n dimensions; minimum 0 at (1, ..., 1). */
    static class Rosenbrock implements GradientOptimization.FunctionToMinimize {
        double[] x;
        /**
         * -1 never cancels; otherwise isCancelled returns true from call number cancelAfter + 1
         * onward, since asked is compared before it is incremented.
         */
        int cancelAfter = -1;
        int asked = 0;
        /**
         * The largest absolute change of any coordinate over all setVariables calls, checked
         * against the step cap.
         */
        double largestStep = 0;

        Rosenbrock(double[] start) {
            x = start.clone();
        }

        public double[] getVariables() {
            return x;
        }

        public boolean setVariables(double[] vars) {
            for (int i = 0; i < vars.length; i++) {
                largestStep = Math.max(largestStep, Math.abs(vars[i] - x[i]));
            }
            x = vars;
            return true;
        }

        public double getFunctionValue() {
            double f = 0;
            // Sums over each consecutive pair, and each term is zero at all ones; at (-1.2, 1),
            // for example, the value is 100 * 0.1936 + 4.84 = 24.2.
            for (int i = 0; i + 1 < x.length; i++) {
                f += 100 * Math.pow(x[i + 1] - x[i] * x[i], 2) + Math.pow(1 - x[i], 2);
            }
            return f;
        }

        public double[] getFunctionGradient() {
            double[] g = new double[x.length];
            for (int i = 0; i + 1 < x.length; i++) {
                double t = x[i + 1] - x[i] * x[i];
                // Each pair term adds to both coordinates: the derivative of 100 t^2 + (1 - x_i)^2
                // is -400 x_i t - 2(1 - x_i) for x_i and 200 t for x_{i+1}.
                g[i] += -400 * x[i] * t - 2 * (1 - x[i]);
                g[i + 1] += 200 * t;
            }
            return g;
        }

        public boolean isCancelled() {
            return cancelAfter >= 0 && asked++ >= cancelAfter;
        }

        public void print() {
        }

        public void print(String str) {
        }
    }

    @Test
    void minimizesRosenbrockWithinTheStepLimit() throws Exception {
        Rosenbrock f = new Rosenbrock(new double[] {-1.2, 1, -0.5, 0.8});
        GradientOptimization go = new GradientOptimization(f);
        go.setGradientRMSLimit(1e-6);
        go.setMaxStepComponent(0.5);
        go.run();
        assertTrue(go.isOptimizationConverged());
        for (double v : f.x) {
            assertEquals(1.0, v, 1e-4);
        }
        // No setVariables call moved any coordinate by more than the 0.5 cap, allowing for
        // rounding.
        assertTrue(f.largestStep <= 0.5 + 1e-12);
        // The reported maximum-gradient stop level is 1.5 times the 1e-6 RMS limit set above.
        assertEquals(1.5e-6, go.getStopAtGradientMax(), 1e-18);
    }

    @Test
    void cancelStopsWithoutConvergence() throws Exception {
        Rosenbrock f = new Rosenbrock(new double[] {-1.2, 1});
        f.cancelAfter = 3;
        GradientOptimization go = new GradientOptimization(f);
        go.run();
        assertFalse(go.isOptimizationConverged());
        // The fourth isCancelled call returns true, and the run stops after three iterations
        // without converging.
        assertEquals(3, go.getNumberOfIterations());
    }

    @Test
    void nonFiniteValueThrows() {
        Rosenbrock f = new Rosenbrock(new double[] {Double.NaN, 1});
        // A NaN start makes the value NaN, and run must throw instead of iterating.
        assertThrows(GradientOptimization.GradientOptimizationException.class,
                () -> new GradientOptimization(f).run());
    }

    /** Line searches: the first trial point of every search sees zero inner steps. */
    @Test
    void innerStepsCountTrialsOfOneLineSearch() throws Exception {
        int[] zeroSeen = new int[1];
        Rosenbrock f = new Rosenbrock(new double[] {-1.2, 1}) {
            GradientOptimization go;

            @Override
            public boolean setVariables(double[] vars) {
                // go is null until the initializer below assigns it, and calls are counted only
                // while it is set.
                if (go != null && go.getNumberOfInnerSteps() == 0) {
                    zeroSeen[0]++;
                }
                return super.setVariables(vars);
            }

            {
                // The run takes place inside the instance initializer, so it is finished when
                // construction returns; go is assigned before run, so every setVariables call
                // during the run can query it.
                go = new GradientOptimization(this);
                go.setMaxIterations(5);
                try {
                    go.run();
                } catch (GradientOptimization.GradientOptimizationException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // one for the start point and one per line search
        assertEquals(1 + 5, zeroSeen[0]);
    }
}
