package beldetia.util.concurrent.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ConcurUtils {

    /**
	 * Xor shift method with shifts of 6,21,7 bits. For further details
	 * look at: http://en.wikipedia.org/wiki/Xorshift
	 * @param y the value to shift
	 * @return xor shifted value
	 */
    public static int xorShift(int y){
        // Each step mixes the value with a shifted copy of itself. A zero input always yields
        // zero, so zero must not be used as a seed.
        y ^= y << 6;
        // A logical shift, so zeros are shifted into the high bits for negative values.
        y ^= y >>> 21;
        return y ^ (y << 7);
    }
    
    private ConcurUtils(){
        
    }
    
    /**
     * Cancels the given task.
     * 
     * @param task the task to cancel
     * @param mayInterruptIfRunning passed to {@link Future#cancel(boolean)}
     * @param checkResultThrowError if the task could not be canceled, wait for
     *  it to finish and rethrow its error
     * @param timeout limits the time spent waiting for the task
     * @return true if the task was canceled, otherwise false
     * @throws ExecutionException if the task threw an exception
     * @throws TimeoutException if waiting for the task timed out
     * @throws InterruptedException if interrupted while waiting for the task
     */
    public static boolean cancelTask( final Future task, boolean mayInterruptIfRunning, 
            boolean checkResultThrowError, Timeout timeout) throws InterruptedException, ExecutionException, TimeoutException{
        // A successful cancel means the task never produces a result, so there is nothing to wait
        // for or check.
        if (task.cancel(mayInterruptIfRunning)){
            return true; //everything fine, the task was canceled
        } else { 
            if (checkResultThrowError){   
                //the task could not be canceled, wait for it and check for errors
                task.get(timeout.getRestTimeout(), TimeUnit.MILLISECONDS);
            }
            // Also returned when the task had already finished normally before the cancel was
            // attempted.
            return false;
        }
    }
}
