package beldetia.marvin.util;

/**
 * General purpose backtracking algorithm for inheriting.
 */
public abstract class Backtracking {

    /** Default value for backtracking steps count limit */
    public static final long DEFAULT_STEP_LIMIT = Long.MAX_VALUE;

    /** Backtrack step count limit */
    private long stepCountLimit = DEFAULT_STEP_LIMIT;

    /** Backtrack step counter */
    private long stepCount = 0;

    /** Step count limit reached flag */
    private boolean   stepCountLimitReached = false;
    /**
     * Both partial-solution fields are read only by find(): when allowed, a solution is reported
     * as soon as a good assignment is made at a position at or above the lower bound, without
     * filling later positions.
     */
    private boolean   partialSolutionAllowed = false;
    private int       partialSolutionLowerBound = 1;
    private int       problemSize = 0;
    private int[]     baseNumber = null;
    private int[]     state = null;
    private boolean   carry = false;
    /**
     * Index of the position currently being assigned; state, pos and carry persist between
     * findFirst() and findNext() calls.
     */
    private int       pos = 0;

    /**
     * Initializes an instance of the Backtracking class.
     * @param _problemSize  size of a the problem
     * @param _baseNumber  number of values that a position may assume
     */
    public Backtracking(int _problemSize, int[] _baseNumber) {
        // When _baseNumber is null, allocate() creates an all-zero array of length problemSize;
        // every position then has base 0, so next() treats each as already at its maximum.
        problemSize = _problemSize;
        baseNumber = _baseNumber;
        allocate();
    }

    public void setAllowPartialSolution(boolean _partialSolutionAllowed) {
        partialSolutionAllowed = _partialSolutionAllowed;
    }

    public void setPartialSolutionLowerBound(int _partialSolutionLowerBound) {
        partialSolutionLowerBound = _partialSolutionLowerBound;
    }

    /**
     * Called at the top of every next() iteration, before the value at pos is incremented or
     * reset.
     */
    protected abstract void processBeforeNext();

    /**
     * Called only after next() has reset a position to 0 and moved back one, never on the
     * increment or exhausted exits.
     */
    protected abstract void processAfterNext();

    /**
     * Sets the limit for the number of backtrack steps.
     * @param _stepCountLimit limit for backtrack steps
     */
    public void setStepCountLimit(long _stepCountLimit) {
        stepCountLimit = _stepCountLimit;
    }

    /**
     * Returns whether the step count limit has ever been reached.
     * @return true if the step count limit has ever been reached
     */
    public boolean isStepCountLimitReached() {
        return stepCountLimitReached;
    }

    /**
     * Tries to find the first solution.
     * @return true if the algorithm succeeded to find a solution
     */
    public boolean findFirst() {
        // Clears values and the limit flag but not stepCount or pos, so steps counted in earlier
        // searches still count toward the limit; reset() clears those too.
        init();

        carry = false;
        pos = 0;
        while (!carry) {
            // find() is called before the first next(), so the first path tried is all zeros.
            // With base numbers {2,2} it is [0,0].
            if (find()) {
                return true;
            }
            else if (stepCountLimitReached) {
                return false;
            }
            next();
        }

        // The loop only ends with carry set, so this always evaluates to false.
        return (carry) ? false : true;
    }

    /**
     * Tries to find the next solution.
     * @return true if the next solution was found
     */
    public boolean findNext() {
        // Once the limit has tripped, findNext() stays false until findFirst() or reset() clears
        // the flag.
        if (stepCountLimitReached) {
            return false;
        }

        // A set carry means the search space is exhausted, so no further advance is attempted.
        if (!carry) {
            next();
        }

        while (!carry) {
            if (find()) {
                return true;
            }
            else if (stepCount > stepCountLimit) {
                return false;
            }
            next();
        }

        return false;
    }

    /**
     * Returns the position of the last assignment.
     * @return position of the last assignment
     */
    public int getPos() {
        return pos;
    }

    /**
     * Returns the value currently assigned to the current position.
     * @return the value assigned to the current position
     */
    public int getValue() {
        return state[pos];
    }

    /**
     * Returns the value assigned to a given position.
     * @param _pos a position for which the assigned value should be returned
     * @return the value assigned to the given position
     */
    public int getValue(int _pos) {
        return state[_pos];
    }

    /**
     * Returns all values found so far.
     * @return the values found so far
     */
    public int[] getValues() {
        // Returns the live state array; writing to it changes the search state.
        return state;
    }

    /**
     * Returns the base number of a given position.
     * @param _pos a position
     * @return base number of the given position
     */
    public int getBaseNumber(int _pos) {
        return baseNumber[_pos];
    }

    /**
     * Returns whether the current value has reached the maximum
     * value in the given position
     * @param _pos a position
     * @return true if the current value assigned to the
     * given position has reached the maximum
     */
    public boolean isMaxValueAtPos(int _pos) {
        return state[_pos] == (baseNumber[_pos] - 1);
    }

    /**
     * Returns the complexity of the problem, i.e. the product of the
     * base numbers of all positions.
     * @return the complexity of the search
     */
    public double getComplexity() {
        // Computed as a double so large products, such as 20 positions of base 10 giving 1e20, do
        // not overflow as an int or long would.
        double complexity = 1.0;
        for (int i = 0; i < problemSize; i++) {
            complexity *= baseNumber[i];
        }
        return complexity;
    }

    /**
     * Prints the memory snapshot of the search.
     */
    public void dump() {
        System.out.println("--> Backtracking.dump()");
        System.out.println("partialSolutionAllowed =" + partialSolutionAllowed);
        System.out.println("partialSolutionLowerBound =" + partialSolutionLowerBound);
        System.out.println("problemSize =" + problemSize);
        System.out.print("baseNumber=[");
        for (int i = 0; i < baseNumber.length; i++) {
            System.out.print(baseNumber[i] + ", ");
        }
        System.out.println("]");
        System.out.print("state=[");
        for (int i = 0; i < state.length; i++) {
            System.out.print(state[i] + ", ");
        }
        System.out.println("]");
        System.out.println("carry =" + carry);
        System.out.println("pos = " + pos);
        System.out.println("<-- Backtracking.dump()");
    }

    /**
     * Extends the current path one position at a time while good() accepts it. On success with a
     * full path, pos is left at the last index, problemSize - 1, so the next call to next()
     * advances the deepest position.
     */
    private boolean find() {
        while (pos != problemSize) {
            if (!good()) {
                return false;
            }
            // Only assignments accepted by good() are counted as steps.
            stepCount++;
            if (stepCount > stepCountLimit) {
                stepCountLimitReached = true;
                return false;
            }
            // Reached after the limit check, so a partial solution still counts as a step.
            if (partialSolutionAllowed && pos >= partialSolutionLowerBound) {
                return true;
            }

            pos++;
        }
        // The loop exits with pos == problemSize; stepping back keeps pos a valid index into
        // state.
        pos--;
        return true;
    }

    /**
     * Advances the state like an odometer counter with per-position base: increments the value at
     * pos, or, when it is already at its maximum, resets it to 0 and moves back one position.
     * Carry is set when position 0 overflows, which means the whole space has been searched.
     */
    private void next() {
        do {
            processBeforeNext();
            if (state[pos] < baseNumber[pos] - 1) {
                state[pos]++;
                carry = false;
                return;
            }
            else if (pos == 0) {
                carry = true;
                return;
            }
            else {
                // Resets this position, then steps back so the earlier position is incremented on
                // the next loop pass.
                state[pos--] = 0;
            }
            processAfterNext();
        } while (true);
    }

    /**
     * Returns whether the current path represents a good solution,
     * by subclass implementation.
     * @return true if the current path represents a good solution
     */
    protected abstract boolean good();

    private void init () {
        for (int i = 0; i < state.length; i++) {
            state[i] = 0;
        }
        stepCountLimitReached = false;
    }

    /**
     * Reinitializes the state variables of the backtracking algorithm.
     */
    public void reset () {
        init();
        pos = 0;
        stepCount = 0;
    }

    /**
     * state is always allocated fresh; an array passed as the base numbers is stored as given, not
     * copied.
     */
    private void allocate () {
        if (baseNumber == null) {
            baseNumber = new int[problemSize];
        }
        state = new int[problemSize];
    }
}
