package beldetia.marvin.modelling.util;

import beldetia.marvin.util.MProgressMonitor;

/**
 * Tools for forking Progress Monitors (int scalar)
 */
public class ProgressTools
{
    /**
     * Fork the argument progress monitor
     *
     * @param monitor
     *   monitor to be forked.
     * @param weights length(number of forks) array with weights. This allocation-amount times
     *   the full extent will be allocated between each forks.
     * @param allocPart percentage allocated for immediate part of work done. (smaller value means:
     *   this will fork also earlier in task.)
     *
     * @return a single progress monitor for each weight.
     *
     */
    public static ProgressMonitor[] forkPM(ProgressMonitor monitor, final double[] weights,
            final double[] allocPart)
    {
        double[] a = new double[weights.length];

        // Throws ArrayIndexOutOfBoundsException on an empty weights array.
        double min = weights[0];
        for (int i = 0; i < weights.length; i++) if (weights[i] < min) min = weights[i];
        // Guards the division below, so a zero minimum leaves the weights unscaled.
        if (min == 0.0) min = 1;

        // The scaled copy only supplies the fork count; the root gets the original weights, so the
        // split is unchanged.
        for (int i = 0; i < weights.length; i++) a[i] = weights[i] / min;
        // create the root
        final ForkProgressMonitorRoot froot = new ForkProgressMonitorRoot(monitor, a.length,
                weights, allocPart);
        // holds the index captured by each forked monitor
        final IntegerBuffer ibuf = new IntegerBuffer();
        ProgressMonitor[] ret = new ProgressMonitor[froot.forks];

        // Each anonymous monitor reads ibuf.v once, when it is constructed, so fork i keeps
        // selfIndex i even after the loop moves the counter on.
        for (ibuf.v = 0; ibuf.v < ret.length; ibuf.v++) ret[ibuf.v] = new ProgressMonitor() {
            int selfIndex = ibuf.v;

            public void init(int i)
            {
                froot.initCallback(selfIndex, i);
            }

            public void set(int i)
            {
                froot.setCallback(selfIndex, i);
            }

            public void close()
            {
                froot.closeCallback(selfIndex);
            }
        };
        // done
        return ret;
    }

    public static ProgressMonitor encapsulateResetablePM(ProgressMonitor next)
    {
        // One fork given the whole range; each init takes half of what is left, so repeated inits
        // keep advancing. A close (or a set to the init maximum) finishes the fork and fills the bar.
        return forkPM(next, new double[] { 1.0 }, new double[] { 0.5 })[0];
    }

    // -----------------------------------------------------------------------------------------------------
    //
    // ---------------------------------- support classes --------------------------------------------------
    //
    // -----------------------------------------------------------------------------------------------------

    // Root of the forked monitors. The root monitor is initialised with MAXFORROOT (=10^7) split
    // between the forks in proportion to their weights; each fork reports its progress inside its
    // own share. Root states: 0 (not inited), 1 (running), 2 (all forks finished).
    // Fork states: 0 (virgin), 1 (inited), 2 (finished).

    static class ForkProgressMonitorRoot
    {
        public static final int MAXFORROOT = 10000000;

        int forks = 0;
        ProgressMonitor rootm = null;
        double[] weights;

        double[] allocPart;
        int rootstate = 0;
        int rootinitvalue = 0;
        int[] state;
        int[] maxInit;
        int[] lastZero; // for 'high water level' hack
        int[] lastMax; // for 'high water level' hack
        int[] lastCalc; // the last Calculated value
        int[] lastInit;
        int[] lastSet;
        boolean rootinited = false;
        boolean printDebug = false;

        void printoutState(int idx)
        {
            System.err.println("          index=" + (idx) + "   state=" + state[idx] + " wights="
                    + weights[idx] + " allocPart=" + allocPart[idx]);
            System.err.println("              last0=" + lastZero[idx] + " lastC=" + lastCalc[idx]
                    + " lastMax=" + lastMax[idx]);
            System.err.println("              lastSet=" + lastSet[idx] + " lastInit="
                    + lastInit[idx]);
        }

        /**
         * With allocPart null, weights of zero or less are overwritten in the caller's own array,
         * and every allocPart becomes 0.5. A non-null allocPart is neither checked nor patched.
         */
        public ForkProgressMonitorRoot(ProgressMonitor rootm, final int forks,
                final double[] weights, double[] allocPart)
        {
            this.forks = forks;
            this.rootm = rootm;
            if (allocPart == null)
            {
                allocPart = new double[forks];
                for (int i = 0; i < forks; i++)
                {
                    if (weights[i] <= 0) weights[i] = 1;
                    if (allocPart[i] <= 0 || allocPart[i] > 1) allocPart[i] = 0.5;
                }
            }
            this.weights = ((weights == null) ? (new double[forks]) : weights);
            this.allocPart = ((allocPart == null) ? (new double[forks]) : allocPart);
            state = new int[forks];
            maxInit = new int[forks];
            lastInit = new int[forks];
            lastSet = new int[forks];
            lastZero = new int[forks];
            lastMax = new int[forks];
            lastCalc = new int[forks];
        }

        /**
         * Only the first init of any fork sets up the root; later inits of that fork restart its
         * sub-range, and the first init of another fork once the root runs starts its sub-range.
         */
        void initCallback(int idx, int nund)
        {
            if (printDebug)
            {
                System.err.println("Init[" + idx + "] with max=" + nund);
                printoutState(idx);
            }
            switch (rootstate)
            {
            case 0:
            {
                switch (state[idx])
                {
                case 0:
                {
                    lastInit[idx] = nund;
                    state[idx] = 1;

                    double ma = 0;
                    for (int i = 0; i < forks; i++) ma += weights[i];
                    // distribute the root range between the forks
                    int eps = 0;

                    for (int i = 0; i < forks; i++)
                    {
                        // Each fork gets weights[i]/sum of MAXFORROOT. Weights 1 and 3 give
                        // 2500000 and 7500000.
                        maxInit[i] = (int) ((weights[i] * (MAXFORROOT)) / ma);
                        // The root maximum is the sum of the truncated shares, so set values from
                        // finished forks add up exactly to it.
                        eps += maxInit[i];
                    }
                    // the current task gets allocPart of the fork's remaining share
                    lastZero[idx] = 0;
                    lastSet[idx] = 0;
                    lastCalc[idx] = 0;
                    // A fresh task may reach only allocPart of the fork's share. With a share of
                    // 2500000 and 0.5 it ends at 1250000.
                    lastMax[idx] = (int) (((double) maxInit[idx] - lastZero[idx]) * allocPart[idx] + lastZero[idx]);

                    rootinitvalue = eps;
                    rootm.init(rootinitvalue);

                    rootstate = 1;
                    break;
                }

                case 1:
                {
                    lastInit[idx] = nund;
                    break;
                }

                default:
                {
                    // error
                    break;
                }
                }

                break;
            }

            case 1:
            {
                switch (state[idx])
                {
                case 0:
                    state[idx] = 1;
                case 1:
                {
                    // A re-init starts from the progress already reported, so the bar never moves
                    // back. With share 2500000, 0.5 and 1250000 reached, the new cap is 1875000.
                    lastZero[idx] = lastCalc[idx];
                    lastSet[idx] = 0;
                    lastMax[idx] = (int) (((double) maxInit[idx] - lastZero[idx]) * allocPart[idx] + lastZero[idx]);
                    lastInit[idx] = nund;
                    break;
                }

                default:
                {
                    break;
                }
                }

                break;
            }

            default:
            {
                // error
            }
            }
        }

        void closeCallback(int idx)
        {
            // he wants to close the task;
            if (printDebug)
            {
                System.err.println("Close[" + idx + "]");
                printoutState(idx);
            }
            // Closing is a set to the init maximum, which marks the fork finished and gives it its
            // full share.
            setCallback(idx, lastInit[idx]);
        }

        void setCallback(int idx, int nund)
        {
            // he wants this fork monitor to set the progressbar (this is dummy if closed/virgin)
            if (printDebug)
            {
                System.err.println("Set[" + idx + "] to=" + nund);
                printoutState(idx);
            }
            switch (rootstate)
            {
            case 0:
            {
                if (printDebug) System.err.println("    root not inited");
                break;
            }

            case 1:
            {
                if (state[idx] == 2)
                {
                    if (printDebug) System.err.println("    item reached max");
                    break;
                }
                // Values below the last accepted set are dropped, keeping the bar monotonic.
                if (nund < lastSet[idx])
                {
                    if (printDebug) System.err.println("    try to set smaller");
                    break;
                }
                // do closing
                if (nund >= lastInit[idx])
                {
                    // Once finished the fork ignores later sets; when every fork has finished the
                    // root ignores all callbacks.
                    state[idx] = 2;
                    lastCalc[idx] = maxInit[idx];
                    boolean allFinished = true;
                    for (int i = 0; i < forks; i++) if (state[i] != 2)
                    {
                        allFinished = false;
                        break;
                    }
                    if (allFinished) rootstate = 2;
                }
                else
                { // do set
                    double b = lastInit[idx];
                    // Avoids division by zero for a task inited with 0.
                    if (b == 0) b = 1;

                    // Scales nund/lastInit into lastZero..lastMax. With 0..1250000 and init 100, a
                    // set of 40 gives 500000.
                    int eps = lastZero[idx] + (int) (((double) lastMax[idx] - lastZero[idx]) * nund / b);
                    if (eps >= lastCalc[idx] && eps <= lastMax[idx]) lastCalc[idx] = eps;
                }

                int eps = 0;
                // The root sees the sum of every fork's progress.
                for (int i = 0; i < forks; i++) eps += lastCalc[i];
                rootm.set(eps);

                break;
            }

            case 2:
            {
                if (printDebug) System.err.println("    root reached max");
                break;
            }

            default:
            {
                // error
                break;
            }
            }
        }
    }

    /**
     * Adapts an MProgressMonitor to the ProgressMonitor interface.
     */
    public static class MProgressMonitorHolder implements ProgressMonitor
    {
        private MProgressMonitor pmon;
        private String initString;
        private int initvalue;
        private boolean inited = false;
        private int lastSetValue;
        private Canceller canceller;
        private boolean printDebugs = false;

        public MProgressMonitorHolder(MProgressMonitor pmon, String initString, Canceller can)
        {
            this.pmon = pmon;
            this.initString = initString;
            canceller = can;
        }

        public void printDebugs()
        {
            this.printDebugs = true;
        }

        public void close()
        {
            if (inited)
            {
                set(initvalue);
            }
        }

        public void init(int i)
        {
            if (!inited)
            {
                if (printDebugs) System.err.println("MProgressMonitor inited with max=" + i);
                inited = true;
                initvalue = i;
                pmon.initProgressMonitor(initString, 0, i);
            }
            else if (printDebugs) System.err.println("MProgressMonitor reinit atempted.");
        }

        public void set(int i)
        {
            if (i >= lastSetValue)
            {
                // Clamps to the init maximum; before init this is 0.
                if (i > initvalue) i = initvalue;
                boolean b = pmon.setProgressValue(i);
                lastSetValue = i;
                if (printDebugs) System.err.println("MProgressMonitor set to " + i);
                // A false result from setProgressValue is passed on to the canceller, if there is
                // one.
                if (!b) if (canceller != null)
                {
                    canceller.set();
                    if (printDebugs) System.err.println("MProgressMonitor cancel signed");
                }
            }
            else if (printDebugs) System.err.println("MProgressMonitor invalid set attempted.");
        }
    }
}
