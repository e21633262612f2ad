/*
 * Reports cancellation after set() or once a wall-clock deadline fixed at construction has passed,
 * and isCancelled also drives an optional callback at most every 100 ms. A deadline of 0 disables
 * the timeout, and once cancelled the flag stays true, so later calls return at once without
 * pinging.
 */
package beldetia.marvin.modelling.util;

import beldetia.marvin.util.CallbackIface;

/**
 * General-purpose timeout canceller.
 */
public class TimeoutCancellerImpl implements Canceller
{
	private boolean cancelled=false;
    CallbackIface ping100ms=null;

    private long stoptime=0; // 0 never times out
    private long lastInvoked =0;
    private java.lang.Throwable ttprev=null;
    private long nextpingtime=-1;
    private int rarect=10;


    public void setPing100ms(CallbackIface callback)
    {
        this.ping100ms=callback;
    }


    public TimeoutCancellerImpl(long dt)
    {
    	// A dt of 0 leaves stoptime at 0, the never-time-out marker; e.g. dt=5000 sets the
    	// deadline five seconds from now.
    	if(dt!=0) this.stoptime=System.currentTimeMillis()+dt;
    }


    /**
     This returns a filled Throwable... and is slow. shall be used for debug only.
     */
    java.lang.Throwable getFilledTT()
    {
        java.lang.Throwable t=null;
        t=new Throwable();
        t.fillInStackTrace();
        t=new Throwable();
        t.fillInStackTrace();
        return t;
    }

    String tt2s(java.lang.Throwable ta)
    {
        if (ta==null) return null;

        StackTraceElement[] stack = ta.getStackTrace();

        // describe the frames below the top of the stack trace
        return stack[1].getMethodName() + "()" +"."+ stack[2].getClassName() +
                " (" + stack[2].getLineNumber() + ")" +
                " /" + stack[2].getMethodName() + "()" +"."+ stack[3].getClassName() +
                " (" + stack[3].getLineNumber() + ")" +
                " /" + stack[3].getMethodName() + "()" +"."+ stack[4].getClassName() +
                " (" + stack[4].getLineNumber() + ")";
    }


    public boolean isCancelled() {
    	if(cancelled) return true;
        long tt=System.currentTimeMillis();
        long dt=tt-lastInvoked;


        // ping the callback at most every 100 ms
        if (ping100ms!=null)
		{
			// nextpingtime starts at -1, so the first call pings; after that a call must come more
			// than 100 ms after the last ping.
			if (nextpingtime<=0 || tt>nextpingtime)
			{
				ping100ms.callback(null,this);

				nextpingtime=tt+100;
			}
		}
        // The ping runs before this check, so a canceller with no deadline still pings.
        if (stoptime==0) return false;


        rarect=10;
        lastInvoked =tt;
        if (tt>stoptime)
		{
			cancelled = true;
			return true;
		}
        return false;
    }

    public void set()
    {
    	cancelled = true;
    }
    public void reset()
    {
    }
}
