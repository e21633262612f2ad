package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

import java.awt.EventQueue;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.NoSuchElementException;

/**
 * A common base class for all document sources.
 */
public abstract class MDocSource {

    /**
     *
     * @return the next document from this source.
     * @throws IOException if an I/O error occurs
     */
    public abstract MDocument nextDoc() throws IOException;
    public void close() throws IOException {
    }
    /**
     * Gets a label for a document retrieved with {@link #nextDoc()}.
     * <br>
     * The default implementation returns <code>String.valueOf(docCount+1)</code>;
     *
     * @param docCount number of already imported documents
     * @param doc the document
     * @return the label for the document
     */
    public String getDocLabel(int docCount, MDocument doc) {
        return String.valueOf(docCount+1);
    }
    
    /**
     * Puts the reader in the state to return the next record on nextRecord.
     * @return true if succeeded, false if the end is reached.
     * @throws IOException if an I/O error occurs
     */
    public abstract boolean skipRecord() throws IOException;

    /**
     * Returns whether one can rewind the source to any position given by its record number.
     * @return true, if rewindable.
     */
    public abstract boolean isRewindable();

    /**
     * Skips records to arrive at <code>recordNum</code>.
     * Can be used only if {@link #isRewindable()} returns <code>true</code>.
     *
     * @param recordNum index of the next to read record.
     * @param pmon monitor to report progress
     * @throws EOFException
     * @throws IOException
     */
    public abstract void seekRecord(int recordNum, MProgressMonitor pmon) throws EOFException, IOException;

    /**
     * Positions the reader after a record at the approximate position formed by <code>position + length * fraction</code>.
     * This usually means that the skipped not visited record is
     * different from the record obtained by using {@link #seekRecord(int, beldetia.marvin.util.MProgressMonitor)} at
     * the same record index.
     * <p>
     * Reading continues from the (approximate) position when nextRecord() is called.
     * 
     * @param fraction the relative position between begin and end
     * @param begin index of the first searched record
     * @param length end = length==0 ? next record : begin + length
     * @param min records are searched in steps of 'min' records from begin
     * @param pmon    the progress monitor or null
     *
     * @throws IOException if an I/O error occurs
     */
    public final void seekRecordAtFraction(
        double fraction, int begin, int length, int min, MProgressMonitor pmon
    ) throws IOException {

        // Once the end has been reached the record count is final, so the target index can be
        // computed exactly and reached with a single seek.
        if (isEndReached()) {

            int end =
                length == 0
                    ? getRecordCountMax()
                    : Math.min(getRecordCountMax(), begin + length)
                ;
            // Rounds the target down to a multiple of min counted from begin, over a span padded
            // by min-1. Example: begin 0, end 10, min 4, fraction 0.5 gives 0.5*13/4 = 1, times 4
            // = 4.
            int searched = begin + (int) (fraction * (end - begin + min - 1) / min) * min;
            // Rounding can overshoot the last record; clamp to end.
            if (searched > end) searched = end;
            seekRecord(searched, pmon);
            return;
        }
        // rewind fast, no exact record is needed
        if (fraction == 1 && length == 0) {
            // The count is read before the seek to Integer.MAX_VALUE, which then skips every
            // remaining record.
            getRecordCount(); // to get an exact record count
            seekForward(Integer.MAX_VALUE, pmon, 0, null);
            return;
        }
        // 1. search for the individual record
        // or after it if rewind is not possible

        int len = length == 0
            ? estimateNumRecords() - begin
            : Math.min(estimateNumRecords() - begin, length);
        // Without a final count the target rests on estimateNumRecords(), so it is only
        // approximate and moves as more records are read.
        int searched = begin + (int) (fraction * len / min) * min;
        // A target that was already visited can be reached directly, with no progress reporting.
        if (searched < getRecordCountMax()) {
        	seekRecord(searched, null); // without progress monitor
            return;
        }

        // skip all records
        seekRecord(getRecordCountMax(), null);
        
        // The progress label shows the span from records already visited to the target, as
        // percentages of len with one decimal place. Zero and one are special-cased so that they
        // print "0" and "100".
        int done = getRecordCount() - begin;
        if (pmon != null) {
            int ratio2 = (int) (1000 * fraction);
            int ratio1 = len != 0 ? 1000 * done / len : ratio2;
            String s1 = fraction == 0 ? "0" : ratio1 / 10 + "." + ratio1 % 10;
            String s2 = fraction == 1 ? "100" : ratio2 / 10 + "." + ratio2 % 10;
            pmon.initProgressMonitor("Reading records " + s1 + "%-" + s2 + "%", begin + done, searched);
        }

        // Skips ahead in steps of min records and recomputes the target after each step, because
        // the estimate can change while reading. The loop ends at the end of input, on cancel, or
        // once the count reaches or passes the target.
        for (boolean contin = true; contin;) {

            // Realigns to the next multiple of min from begin, so a full step is taken even when
            // the count is already aligned.
            int diff = min - (getRecordCount() - begin) % min;
            int i = 0;
            for (; i < diff && contin; i++) {
                contin = skipRecord();
            }
            int len2 = length == 0
                ? estimateNumRecords() - begin
                : Math.min(estimateNumRecords() - begin, length);

            int searched2 = begin + (int) (fraction * len2 / min) * min; // the approx. position's new record index
            if (pmon != null) {
                pmon.setMaximum(searched2);
                pmon.setProgressValue(getRecordCount());
                if (pmon.isCanceled()) {
                    return;
                }
            }
            if (searched2 == getRecordCount()) {
                break;
            }
            // The estimate shrank below the position already reached. Step back only when the
            // source can rewind; otherwise reading continues from the current, later record.
            if (searched2 < getRecordCount()) {
                if (isRewindable()) {
                    seekRecord(searched2, null); // rewind to searched2
                }
                break;
            }
        }

        if (pmon != null) {
            pmon.setMaximum(getRecordCount());
        }
    }

    /**
     * Repositions to a record index that has already been read; seekForward calls it only when
     * isRewindable() is true.
     */
    protected abstract void seekVisitedRecord(int recordNum) throws IOException;

    /**
     * Skips records to arrive at <code>recordNum + 1</code>.
     * Can be used also if {@link #isRewindable()} returns <code>false</code>.
     * If <code>isRewindable()</code> returned <code>true</code>, can be used also to
     * rewind to a visited record.
     *
     * @param recordNum index of the last visited record.
     * @param pmon monitor to report progress
     * @param maxNextRecordDelay minimal time in milliseconds between two runs of the runnable
     * @param runnable runnable to run if at least maxNextRecordDelay time has passed
     * from the last run. If null, it is not used.
     * @throws IOException if an I/O error occurs
     */
    public final int seekForward(int recordNum, MProgressMonitor pmon, int maxNextRecordDelay, Runnable runnable) throws IOException {
        // Rewindable sources jump straight to visited records and read sequentially only beyond
        // getRecordCountMax(). Other sources always read forward from the current record count.
        int reached;
        if (isRewindable()) {
            if (recordNum <= getRecordCountMax()) {
                seekVisitedRecord(recordNum);
                reached = recordNum;
            } else {
                seekVisitedRecord(getRecordCountMax());
                reached = skipRecords(getRecordCountMax(), recordNum, pmon, maxNextRecordDelay, runnable);
            }
        } else {
            reached = skipRecords(getRecordCount(), recordNum, pmon, maxNextRecordDelay, runnable);
        }
        return reached;
    }

    /**
     * Returns the record index reached: recordNum on success, or an earlier index at end of input
     * or on cancel. Progress monitor calls are always made on the AWT event thread.
     */
    protected final int skipRecords(int start, int recordNum, final MProgressMonitor pmon, int maxNextRecordDelay, Runnable runnable) throws IOException {
        final int finalStart = start;
        final int finalEnd = recordNum;

        final int maxNextTime = maxNextRecordDelay;

        if (pmon != null) {
            if (pmon.isCanceled()) {
                return start;
            }
            if (EventQueue.isDispatchThread()) {
                if (finalEnd == Integer.MAX_VALUE) {
                    int estimateNumRecords = estimateNumRecords();
                    pmon.initProgressMonitor("Reading records " + (finalStart + 1) + "-...", finalStart, estimateNumRecords);
                } else {
                    pmon.initProgressMonitor("Reading records " + (finalStart + 1) + "-" + (finalEnd + 1), finalStart, finalEnd);
                }
            } else {
                // invokeAndWait blocks this reader thread until the monitor has been set up on the
                // event thread.
                try {
                    EventQueue.invokeAndWait(new Runnable() {
                        public void run() {
                            if (pmon.isCanceled()) {
                                return;
                            }
                            if (finalEnd == Integer.MAX_VALUE) {
                                int estimateNumRecords = estimateNumRecords();
                                pmon.initProgressMonitor("Reading records " + (finalStart + 1) + "-...", finalStart, estimateNumRecords);
                            } else {
                                pmon.initProgressMonitor("Reading records " + (finalStart + 1) + "-" + (finalEnd + 1), finalStart, finalEnd);
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    System.exit(1);
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            }
        }
        
        int loop = 0;
        // diff is how many records are skipped between progress updates. It adapts so updates come
        // roughly every 50–100 ms: it doubles when an update is faster and halves, down to 1, when
        // slower.
        int diff = 1;

        long t0 = System.currentTimeMillis();
        if (pmon != null && pmon.isCanceled()) {
            return start;
        }
        // The runnable is throttled: it runs only when getRecordCountMax() has grown and at least
        // maxNextRecordDelay ms have passed. A skipped run is remembered in changed and made up on
        // exit.
        int oldCount = getRecordCountMax();
        long lastCallTime = System.currentTimeMillis();
        boolean changed = false;
        for (int i = start; i < recordNum; ++i) {
            if (!skipRecord()) {
                if (runnable != null && changed) {
                    runnable.run();
                }
                if (pmon != null) {
                    pmon.setMaximum(i);
                }
                // End of input: i records were reached, so the monitor maximum is cut down to the
                // actual count.
                return i;
            }
            if (runnable != null && getRecordCountMax() != oldCount) {
                long time = System.currentTimeMillis();
                if (time - lastCallTime >= maxNextTime) {
                    runnable.run();
                    oldCount = getRecordCountMax();
                    changed = false;
                    lastCallTime = time;
                } else {
                    changed = true;
                }
            }
            if (pmon != null) {
                if (++loop >= diff) {
                    final int max = estimateNumRecords();
                    final int finalI = i;
                    
                    if (EventQueue.isDispatchThread()) {
                        pmon.setMaximum(max);
                        pmon.setProgressValue(i);
                    } else {
                        try {
                            EventQueue.invokeAndWait(new Runnable() {
                                public void run() {
                                    pmon.setMaximum(max);
                                    pmon.setProgressValue(finalI);
                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            System.exit(1);
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                            System.exit(1);
                        }
                    }
                    long t = System.currentTimeMillis();
                    loop = 0;
                    if (t - t0 < 50) {
                        diff *= 2;
                    } else if (t - t0 > 100) {
                        diff = diff > 1 ? diff / 2 : 1;
                    }
                    t0 = t;
                }
                if (pmon.isCanceled()) {
                    if (changed) {
                        // runnable is not null here, because changed can only be set when a
                        // runnable was given.
                        runnable.run();
                    }
                    return i;
                }
            }
        }
        if (changed) {
            runnable.run();
        }
        if (pmon != null) {
            if (EventQueue.isDispatchThread()) {
                pmon.setProgressValue(pmon.getMaximum());
            } else {
                try {
                    EventQueue.invokeAndWait(new Runnable() {
                        public void run() {
                            pmon.setProgressValue(pmon.getMaximum());
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    System.exit(1);
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            }
        }
        return recordNum;
    }

    public abstract boolean isEndReached();
    public abstract int getRecordCount();
    public abstract int getRecordCountMax();
    public abstract int estimateNumRecords();
    public final MoleculeIterator getMoleculeIterator() {
        return new MyMoleculeIterator();
    }

    class MyMoleculeIterator implements MoleculeIterator {
        Molecule nextMolecule = null;
        Throwable throwable = null;
        double progress;

        /**
         * Reads one record ahead so that hasNext() can answer without doing I/O.
         */
        public MyMoleculeIterator() {
            readNext();
        }

        public Molecule next() {
            Molecule ret = nextMolecule;
            if (ret == null) {
                throw new NoSuchElementException("MoleculeIterator has no more elements");
            }
            readNext();
            return ret;
        }

        /**
         * Any failure in nextDoc(), including errors, is stored rather than thrown and ends the
         * iteration like end of input; callers find it through getThrowable().
         */
        private void readNext() {
            MDocument doc = null;
            try {
                doc = nextDoc();
            } catch (Throwable ex) {
                throwable = ex;
            }
            if (doc != null) {
                nextMolecule = (Molecule)doc.getMainMoleculeGraph();
                int count = getRecordCount();
                int n = estimateNumRecords();
                // The count already includes the record just read, hence the minus one. An
                // estimate of 0 gives progress 0 instead of dividing by zero.
                progress = n != 0 ? (double)(count - 1) / n : 0;
            } else {
                nextMolecule = null;
                progress = 1;
            }
        }

        public boolean hasNext() {
            return nextMolecule != null;
        }

        public Throwable getThrowable() {
            return throwable;
        }

        public double estimateProgress() {
            return progress;
        }
    }
}
