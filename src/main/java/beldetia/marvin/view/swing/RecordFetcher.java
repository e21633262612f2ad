package beldetia.marvin.view.swing;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.struc.MDocument;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JProgressBar;

/**
 * Handles reading/preparing records from a {@link MDocStorage MDocStorage}
 * object and causing the {@link ViewHandler ViewHandler} to display the new
 * records in its GUI.
 */
public class RecordFetcher {

    protected MDocStorage   docStorage;
    protected JProgressBar  progressBar      = null;
    protected ErrorDisplay  errorDisplay     = null;
    protected SequentialScheduler scheduler;
    protected Runnable      scrollBarUpdater;
    protected Runnable      guiUpdater;
    protected SpreadsheetProgressMonitor prereadProgressMonitor;
    protected Object        prereadLock      = new Object();
    private Runnable        prereadTask;
    private int             currentTopRow    = -1;
    private int             currentBottomRow = -1;
    private Runnable        prereadStartListener = null;
    private Runnable        prereadEndListener = null;
    private int             endRecordIndex       = Integer.MAX_VALUE;
    private List<Listener>  listeners;


    public RecordFetcher(MDocStorage docStorage, Runnable scrollBarUpdater,
                         Runnable guiUpdater,
                         SequentialScheduler scheduler, int endIdx) {
        this.docStorage = docStorage;
        this.scheduler  = (scheduler != null) ? scheduler : new SequentialScheduler();
        this.endRecordIndex = endIdx;
        this.scrollBarUpdater = scrollBarUpdater;
        this.guiUpdater = guiUpdater;
        // Counts records in the background so the scroll bar can grow as the source is read; the
        // progress monitor is the cancel channel, so every access or fetch first cancels this task
        // and restarts it afterwards.
        prereadTask = new Runnable() {
                public void run() {
                    Runnable prereadStartListener =
                        RecordFetcher.this.prereadStartListener;

                    if (prereadStartListener != null) {
                        EventQueue.invokeLater(prereadStartListener);
                    }
                    // The flag is cleared here because cancelPreread sets it before each access;
                    // without this reset the count would stop immediately after every access.
                    prereadProgressMonitor.setCanceled(false);
                    synchronized (prereadLock) {
                        try {
                            // Counting proceeds in steps of 500 records and stops at endRecordIndex;
                            // prereadProgressMonitor must already exist, so setProgressBar has to be
                            // called before any preread is scheduled.
                            RecordFetcher.this.docStorage.countRecords(prereadProgressMonitor, 500, RecordFetcher.this.scrollBarUpdater, RecordFetcher.this.endRecordIndex);
                        } catch (IOException ioe) {
                            // e.g. corrupted file
                        }
                    }

                    int newMaximum = prereadProgressMonitor.getMaximum();

                    // Forces the bar to its maximum, which also clears its value and text inside
                    // the monitor.
                    prereadProgressMonitor.setProgressValue(newMaximum);
                    if (RecordFetcher.this.scrollBarUpdater != null) {
                        RecordFetcher.this.scrollBarUpdater.run();
                    }

                    Runnable prereadEndListener =
                        RecordFetcher.this.prereadEndListener;

                    if (prereadEndListener != null) {
                        EventQueue.invokeLater(prereadEndListener);
                    }
                }
            };
    }


    /*********************************************
     * Setup changeListener
     *********************************************/

    /**
     * Installs the specified listeners to be fired on the
     * {@link #prereadTask prereadTask}'s
     * startup and shutdown.
     * <p>The startListener is executed at the beginning of
     * counting records. The endListener is executed when the
     * counting record's job is finished.</p>
     */
    public void setPrereadListeners(Runnable startListener,
                                   Runnable endListener) {

        this.prereadStartListener = startListener;
        this.prereadEndListener   = endListener;
    }


    /**
     * Adds a listener to be notified when new records
     * are fetched by this object.
     */
    public void addListener(Listener listener) {
        if (listeners == null) {
            listeners = new ArrayList<Listener>();
        }

        // Duplicates are ignored, so a listener is notified once per fetch however often it is
        // added.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }


    /**
     * Removes one listener from this object's
     * {@link #listeners listeners} list.
     */
    public void removeListener(Listener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }


    /*********************************************
     * Setup endrecord
     *********************************************/

    /**
     * Setup the last record index.
     */
    public void setEndRecordIndex(int idx) {
        endRecordIndex = idx;
    }


    /** Get the last record index. */
    public int getEndRecordIndex() {
        return endRecordIndex;
    }


    /*********************************************
     * Setup progressbar
     *********************************************/

    public void setProgressBar(JProgressBar bar) {
        progressBar = bar;
        prereadProgressMonitor = new SpreadsheetProgressMonitor(progressBar);
        // Replacing the lock means tasks already holding the old lock are not excluded by new
        // ones; call this before any access or fetch is scheduled.
        prereadLock = new Object(); // for synchronized
    }


    public void setErrorDisplay(ErrorDisplay errList) {
        errorDisplay = errList;
    }


    /** Returns the job scheduler associated with this object.
     */
    public SequentialScheduler getScheduler() {
        return scheduler;
    }


    /*********************************************
     * Invoke later
     *********************************************/

    /**
     * Schedules the record counting task if the document source
     * has not been read to its end yet.
     */
    public void startPrereadIfNeeded() {
        MDocSource docSource = docStorage.getDocSource();

        if (docSource != null && !docSource.isEndReached()) {
            // Integer.MAX_VALUE as the row key places the preread after row-keyed fetch and access
            // jobs in the scheduler.
            scheduler.invokeLater(prereadTask, Integer.MAX_VALUE, "preread");
        }
    }


    /*********************************************
     * Access
     *********************************************/

    /**
     * Enqueues a runnable for processing.
     * Used to cause the access to {@link #docStorage docStorage}'s
     * file.
     */
    public void enqueueAccess(Runnable acess, int row, String desc,
                              ViewHandler vh) {
        // first: reset prereadTask
        cancelPreread();

        Runnable r = createAccessTask(acess);

        // second: prereadTask will run after the access
        scheduler.invokeLater(r, row, desc);
    }


    /**
     * Enqueues a runnable for processing but does not return
     * until the execution has finished.
     * Used to cause the access to {@link #docStorage docStorage}'s
     * file.
     */
    public void enqueueAccessAndWait(Runnable access,
                                     ViewHandler vh)
        throws InterruptedException, InvocationTargetException {

        cancelPreread();

        Runnable r = createAccessTask(access);

        scheduler.invokeAndWait(r);
    }


    private Runnable createAccessTask(final Runnable access) {
        return new Runnable() {
                public void run() {
                    // Cancelled both before and after taking the lock: the first stops a running
                    // count so it releases the lock sooner, the second catches a count that
                    // restarted while waiting.
                    cancelPreread();
                    synchronized (prereadLock) {
                        cancelPreread();
                        try {
                            // first: run access
                            access.run();
                        }
                        catch (Exception ex) {
                            // Failures of the access are only printed so that preread is still
                            // restarted in the finally block.
                            ex.printStackTrace();
                        }
                        finally {
                            startPrereadIfNeeded();
                        }
                    }
                }
            };
    }


    /*********************************************
     * Fetch
     *********************************************/

    /** Enqueues a {@link java.lang.Runnable runnable} for retrieving
     * molecule records between rows specified by <code>irec_min</code>
     * and <code>irec_max</code>.
     *
     * @param   vh          a view handler
     * @param   irec_min    the index of the smallest record to retrieve
     * @param   irec_max    the index of the largest  record to retrieve
     */
    public void enqueueFetching(final ViewHandler vh, final int irec_min,
                                final int irec_max) {

        final int topRow = vh.rowFromRecordIndex(irec_min);
        final int bottomRow = vh.rowFromRecordIndex(irec_max);

        // A request for the same visible row range as the last one is dropped, avoiding repeated
        // fetches while scrolling stays within one range.
        if (topRow == currentTopRow && bottomRow == currentBottomRow) {
            return;
        }

        currentTopRow = topRow;
        currentBottomRow = bottomRow;
        cancelPreread();
        Runnable fetch = new Runnable() {

                public void run() {
                    MDocSource docSource = docStorage.getDocSource();
                    int lastRec;

                    if (docSource == null) {
                        lastRec = docStorage.getSize();
                    } else {
                        // Record count relative to this storage's offset; with no source only the
                        // records already stored are available.
                        lastRec = docSource.getRecordCountMax() - docStorage.getOffset();
                    }

                    // Skips the fetch when the range starts past all records and nothing more can
                    // be read, or when a newer fetch has already changed the top row.
                    if (irec_min >= lastRec
                        && (docSource == null || docSource.isEndReached()) ||
                        topRow != currentTopRow) {

                        return;
                    }

                    cancelPreread();
                    synchronized (prereadLock) {
                        cancelPreread();

                        if (irec_min < lastRec) {
                            // Example: irec_min 10 and irec_max 19 give an array of 10; slots
                            // after the last available record stay null.
                            int count = irec_max + 1 - irec_min;
                            MDocument[] docs = new MDocument[count];
                            MDocStorage.Listener[] savedListeners =
                                docStorage.getListeners();

                            try {
                                for (int i = irec_min; i <= irec_max; ++i) {
                                    int j = i - irec_min;
                                    docs[j] = docStorage.getMainDoc(i);
                                }
                            } catch (MDocStorage.RecordUnavailableException ex) {
                                // reached last record
                            } catch (IOException e) {
                                if (errorDisplay != null) {
                                    errorDisplay.error("Read error after molecule "
                                                     +
                                                     docStorage.getSize() +
                                                     ":\n" + e.getMessage(),
                                                     e);
                                }
                                // On a read error the visible documents are left unchanged and
                                // preread is not restarted.
                                return;
                            } finally {
                                // The storage's listeners are restored after reading, whatever the
                                // reading did to them.
                                docStorage.setListeners(savedListeners);
                            }

                            VisibleDocuments oldVDocs =
                                vh.getVisibleDocs();
                            VisibleDocuments newVDocs =
                                new VisibleDocuments(irec_min, docs);

                            vh.setVisibleDocs(newVDocs);

                            if (listeners != null) {
                                for (
                                        int i = 0; i < listeners.size();
                                        ++i) {

                                    listeners.get(i).
                                    recordsRetrieved(docStorage,
                                                     oldVDocs,
                                                     newVDocs);
                                }
                            }

                            guiUpdate(vh, irec_min);
                        }

                        startPrereadIfNeeded();
                    }
                }
            };

        scheduler.invokeLater(fetch, irec_min, "update visible cells");
    }


    /** Stop the data counting.
     */
    public void cancelPreread() {
        if (prereadProgressMonitor != null) {
            prereadProgressMonitor.setCanceled(true);
        }
    }


    private void guiUpdate(final ViewHandler vh, final int irec_min) {
        EventQueue.invokeLater(new Runnable() {
                public void run() {
                    VisibleDocuments vdocs = vh.getVisibleDocs();

                    // The GUI is refreshed only if the visible documents still start at this
                    // fetch's record, so a stale update from an older fetch is skipped.
                    if (vdocs != null && vdocs.getRecordIndex() == irec_min) {
                        int r0      = vh.rowFromRecordIndex(irec_min);

                        vh.updateVisibleCells(r0);
                    }

                    if (guiUpdater != null) {
                        guiUpdater.run();
                    }
                }
            });
    }


    /** Returns the root cause (the actual Throwable) of an exception.
     *
     * @param t exception
     */
    protected static Throwable originalThrowable(Throwable t) {
        // Follows getCause until it is null; a cause chain that loops back on itself would never
        // end.
        for (Throwable rval = t;; rval = t) {
            if ((t = rval.getCause()) == null) {
                return rval;
            }
        }
    }


    /*********************************************
     * Listener
     *********************************************/

    /**
     * Listener for the events when records are fetched from
     * main or append file.
     */
    public interface Listener {

        /**
         * Main and/or append records are retrieved.
         */
        public void recordsRetrieved(MDocStorage docStorage,
                                     VisibleDocuments oldVDocs,
                                     VisibleDocuments newVDocs);
    }
}
