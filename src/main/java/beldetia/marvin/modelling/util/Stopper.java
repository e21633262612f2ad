/*
 * Accumulates wall-clock milliseconds over start/stop pairs; both go through adjust, which adds
 * the time since the last change while running and throws on a second start or an unmatched stop.
 */
package beldetia.marvin.modelling.util;

/**
 * Measures elapsed time.
 *
 * The stopper can be started and stopped several times; the elapsed time is accumulated.
 */

public class Stopper
{
    private long startTime = -1;
    private int startedMultiplicity = 0;
    private long elapsedTime = 0;
    private String label = null;

    private synchronized void adjust(int by) {
        long currTime=System.currentTimeMillis();
        // Multiplicity is 0 or 1 here, so this adds the running span; e.g. start at 1000 and stop
        // at 1500 adds 500.
        if(startedMultiplicity>0) elapsedTime+=startedMultiplicity*(currTime-startTime);
        startedMultiplicity+=by;
        if(startedMultiplicity>0) startTime=currTime;
        else if(startedMultiplicity<0) throw new UnsupportedOperationException("Multiple stop request");
        if(startedMultiplicity>1) throw new UnsupportedOperationException("Multiple start request");
    }
    
    public boolean isStartInvoked()
    {
        // startTime stays -1 until the first start, so this tells whether start ever ran, not
        // whether it runs now.
        return startTime>=0;
    }

    public void start()
    {
    	adjust(1);
    }
    
    public Stopper()
    {
        start();
    }
    
    public Stopper(boolean start, String label)
    {
    	if(start) start();
    	this.label=label;
    }

    public long stop()
    {
    	adjust(-1);
        return elapsedTime;
    }
    
    public long getElapsedTime() {
    	return elapsedTime;
    }
    
    @Override
    public String toString() {
    	return Long.toString(getElapsedTime());
    }
    
    public String getLabel()
    {
    	return label;
    }
}
