package beldetia.util.concurrent.processors;

/**
 * What a worker hands to the reader for one input: the result of the work
 * unit or the error it threw. A special instance marks the end of the
 * output, carrying the error that ended the processing, if any.
 */
public class WorkUnitData {

    private final Object input;
    private final Object result;
    private final Throwable error;
    private final boolean end;

    /**
     * The constructor is private, so only the factory methods below build instances: a result and
     * an error are never both set, and only the end marker has no input.
     */
    private WorkUnitData(Object input, Object result, Throwable error, boolean end) {
        this.input = input;
        this.result = result;
        this.error = error;
        this.end = end;
    }

    /**
     * @param input the input processed
     * @param result the work unit's result
     * @return data of a processed input
     */
    public static WorkUnitData createResult(Object input, Object result) {
        // A null result is kept as it is; it is told apart from a failure only by getError being
        // null.
        return new WorkUnitData(input, result, null, false);
    }

    /**
     * @param input the input whose processing failed
     * @param error what the work unit threw
     * @return data of a failed input
     */
    public static WorkUnitData createError(Object input, Throwable error) {
        return new WorkUnitData(input, null, error, false);
    }

    /**
     * @param error the error that ended the processing, or null at a normal end
     * @return the end of output marker
     */
    public static WorkUnitData createEnd(Throwable error) {
        // The end marker never carries an input or a result; a null error means the processing
        // ended normally.
        return new WorkUnitData(null, null, error, true);
    }

    public Object getInput() {
        return input;
    }

    public Object getResult() {
        return result;
    }

    /**
     * @return the error of the input (or of the processing, for the end
     *         marker), null if there was none
     */
    public Throwable getError() {
        return error;
    }

    /**
     * @return true for the end of output marker
     */
    public boolean isEnd() {
        return end;
    }
}
