package beldetia.util.concurrent.processors;

import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;

/**
 * Reads {@link WorkUnitData} with one item of look-ahead and hands back the
 * results: getNext returns the result of a work unit or throws an
 * {@link ExecutionException} with the work unit's error. The end marker
 * stops the stream; an error it carries is thrown by one last getNext.
 */
public abstract class WorkUnitDataIterator {

    /**
     * The data read ahead by hasNext, null when none is held; it is kept until getNext takes it,
     * so repeated hasNext calls never read twice.
     */
    private WorkUnitData lookahead;
    private boolean finished;

    /**
     * Removes and returns the next data, blocking if needed; the stream
     * ends with {@link WorkUnitData#createEnd(Throwable)}.
     */
    protected abstract WorkUnitData removeNext() throws InterruptedException, ExecutionException;

    public synchronized boolean hasNext() throws InterruptedException, ExecutionException {
        if (finished) {
            return false;
        }
        if (lookahead == null) {
            lookahead = removeNext();
        }
        // Only an end marker without an error ends the stream here; one with an error stays as
        // look-ahead so that getNext can throw it.
        if (lookahead.isEnd() && lookahead.getError() == null) {
            finished = true;
            lookahead = null;
            return false;
        }
        return true;
    }

    public synchronized Object getNext() throws InterruptedException, ExecutionException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        WorkUnitData data = lookahead;
        lookahead = null;
        if (data.isEnd()) {
            // the error that stopped the processing is reported once, then the stream ends
            finished = true;
        }
        if (data.getError() != null) {
            throw new ExecutionException(data.getError());
        }
        return data.getResult();
    }
}
