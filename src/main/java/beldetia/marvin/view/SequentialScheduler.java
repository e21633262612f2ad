/*
 * Runs submitted Runnable tasks one at a time on one worker thread, lowest priority value first.
 * invokeLater and invokeAndWait wrap each task in a CmpRunnable, add it to a sorted set and start
 * a worker if none exists. The worker repeatedly takes the first element through next, runs it
 * outside the lock and notifies the lock. The task set, the worker reference and each task's
 * stopped flag are changed under the single lock object, which waiters also block on. When the set
 * drains, the worker sets both tasks and taskThread to null, so the next enqueue creates a fresh
 * thread and set.
 */
package beldetia.marvin.view;

import beldetia.license.LicenseThread;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/** Scheduler for sequential task execution. This scheduler features
 * synchronized execution of the tasks, when they are executed in the
 * (re)creatable task thread in the order of priority given in the
 * enque call. Same tasks are stored only once in the queue. */
public class SequentialScheduler implements TaskScheduler{
    private Thread taskThread=null;
    /**
     * Null while no worker runs: created on the first enqueue and reset to null by the worker once
     * it finds the set empty.
     */
    private SortedSet<CmpRunnable> tasks=null;
    private Object lock=new Object();
    private boolean debug=false;
    public int getTaskCount(){
        // Reads the field into a local so a concurrent reset to null cannot break the size call;
        // unsynchronized, so the count is only a snapshot.
        Set tasks=this.tasks;
        return tasks!=null ? tasks.size() : 0;
    }
    public boolean isTaskThread(){
        synchronized(lock){
            return Thread.currentThread()==taskThread;
        }
    }
    public void invokeLater(Runnable runnable, int priority){
        invokeLater(runnable,priority,"user task");
    }
    public void invokeLater(Runnable runnable, int priority, String description){
        synchronized(lock){
            if(tasks==null){
                tasks = new TreeSet<>();
            }
            // Duplicates are detected by identity of the wrapped Runnable, and the first priority
            // is kept. A task that is already running has left the set, so it can be queued again.
            if(isEnqueued(runnable)){ return; }
            tasks.add(new CmpRunnable(runnable,priority,description));
            recreateTaskThreadIfNeeded();
        }
    }
    public void invokeAndWait(Runnable runnable) throws InterruptedException, InvocationTargetException{
        CmpRunnable r;
        synchronized(lock) {
            if(tasks==null){
                tasks = new TreeSet<>();
            }
            // If the same Runnable is already pending, this returns at once without waiting for it
            // or reporting its exception.
            if(isEnqueued(runnable)){ return; }
            // Priority 0 sorts ahead of any pending task with a positive priority but after any
            // with a negative one.
            r = new CmpRunnable(runnable,0,"urgent");
            tasks.add(r);
            recreateTaskThreadIfNeeded();
            // waitFor releases the lock while waiting, so the worker can take it to run and mark
            // this task.
            waitFor(r);
        }
        // A Throwable caught in CmpRunnable.run is rethrown here, wrapped, outside the lock.
        if(r.throwable!=null){
            throw new InvocationTargetException(r.throwable);
        }
    }
    private void recreateTaskThreadIfNeeded(){
        // Called only with lock held; a running worker picks up newly added tasks on its own.
        if(taskThread!=null){ return; }
        taskThread = new LicenseThread(){
                public void run(){
                    if(debug){ System.err.println(SequentialScheduler.this.toString()+": taskThread.run"); }
                    synchronized(lock){
                        // The starting caller keeps the lock until it reaches lock.wait, so this
                        // block cannot run before that wait and the wake-up is not lost.
                        lock.notify();
                    }
                    boolean notEmpty;
                    do{
                        notEmpty=false;
                        // BEGIN BACKGROUND TASKS
                        {
                            String schStr=SequentialScheduler.this.toString();
                            for(CmpRunnable r;
                                (r = next()) != null;
                                    schStr=SequentialScheduler.this.toString()){
                                if(debug){ System.err.println(schStr + ": " + r.toString()); }
                                // Runs outside the lock so other threads can enqueue or wait while
                                // a task executes.
                                r.run();
                                if(debug){ System.err.println(schStr + ": ...end task@"+Integer.toHexString(r.runnable.hashCode()));}
                                synchronized(lock){
                                    lock.notify();
                                }
                            }
                        }
                        // END OF TASKS
                        if(debug){ System.err.println(SequentialScheduler.this.toString()+": no more tasks"); }
                        synchronized(lock){
                            // Rechecked under the lock because a task may have been added after
                            // next returned null; the thread and set are dropped only if the set
                            // is still empty.
                            if(getTaskCount()!=0){
                                notEmpty=true;
                            } else {
                                taskThread=null;
                                tasks=null;
                            }
                        }
                    } while(notEmpty);
                    if(debug){ System.err.println(SequentialScheduler.this.toString()+": taskThread.run ended"); }
                }
            };
        taskThread.start();
        try{
            // Releases the lock until the new thread signals it has started; an interrupt is
            // printed and then ignored.
            lock.wait();
        } catch(InterruptedException e){e.printStackTrace();}
    }
    public Object getLock(){
        return lock;
    }
    public void setDebug(boolean debug){
        this.debug=debug;
    }
    public void waitForAll() throws InterruptedException{
        synchronized(lock){
            // With null the condition reduces to tasks!=null, so this blocks until the worker has
            // emptied the set and reset it to null.
            waitFor(null);
        }
    }
    private void waitFor(CmpRunnable r) throws InterruptedException{
        // For one task, waits until it has left the set and run has set stopped, or until the set
        // is reset; the 250 ms limit ends each wait even without a notify.
        while(tasks!=null && (r==null || tasks.contains(r) || !r.stopped)){
            lock.wait(250);
            if(tasks!=null && (r==null || tasks.contains(r) || !r.stopped)){
                // notify wakes only one thread, so a waiter whose condition still holds passes the
                // wake-up on, for example to a second invokeAndWait caller.
                lock.notify();
            }
        }
    }
    public boolean isEnqueued(Runnable r){
        Set tasks=this.tasks;
        if(tasks==null){ return false; }
        synchronized(lock){
            Iterator itr = tasks.iterator();
            while(itr.hasNext()){
                if(((CmpRunnable)itr.next()).getRunnable()==r){
                    return true;
                }
            }
            return false;
        }
    }
    private CmpRunnable next(){
        synchronized(lock){
            if(tasks.size()!=0){
                // The TreeSet's first element has the lowest priority value, with ties ordered by
                // hashCode.
                CmpRunnable r=tasks.first();
                tasks.remove(r);
                return r;
            } else {
                return null;
            }
        }
    }
    private class CmpRunnable implements Runnable,Comparable{
        private Runnable runnable;
        private int priority;
        private String description;
        // additional data
        private boolean stopped; // when run was quit
        private Throwable throwable; // exception throwen during run
        public CmpRunnable(Runnable runnable, int priority, String description){
            this.runnable=runnable;
            this.priority=priority;
            this.description=description;
            this.stopped=false;
            this.throwable=null;
        }
        public void run(){
            try{
                runnable.run();
            } catch(Throwable e){
                throwable = e;
            }
            synchronized(lock){
                // Set and notified under the lock, so waitFor cannot miss the change between its
                // check and its wait.
                stopped=true;
                lock.notify();
            }
        }
        public int compareTo(Object o){
            CmpRunnable cpr = (CmpRunnable)o;
            if(cpr==this){ return 0; }
            // Equal priorities are ordered by the wrapper's hashCode, and distinct wrappers never
            // compare as 0, so the TreeSet keeps them as separate entries.
            if(priority<cpr.priority){
                return -1;
            } else if(priority>cpr.priority){
                return 1;
            } else {
                if(hashCode()<cpr.hashCode()){
                    return -1;
                } else {
                    return 1;
                }
            }
        }
        public Runnable getRunnable(){
            return runnable;
        }
        /**
         * For example, priority 5 with "user task" gives task@<hex hash>[5,user task];
         * Integer.MAX_VALUE prints as MAX, and a null or empty description adds nothing.
         */
        public String toString(){
            int hashCode=runnable.hashCode();
            StringBuffer sb=new StringBuffer("task@");
            sb.append(Integer.toHexString(hashCode));
            sb.append("[");
            if(priority==Integer.MAX_VALUE){
                sb.append("MAX");
            } else {
                sb.append(priority);
            }
            if(description!=null && description.length()!=0){
                sb.append(",");
                sb.append(description);
            }
            sb.append(']');
            return sb.toString();
        }
    } // class CmpRunnable
    public String toString(){
        int hashCode=hashCode();
        StringBuffer sb = new StringBuffer("SequentialScheduler@");
        sb.append(Integer.toHexString(hashCode));
        sb.append("["+getTaskCount()+"]");
        return sb.toString();
    }
}
