package beldetia.marvin.view;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Iterator;

/**
 * Storage of the records shown by a viewer. Records come from a document
 * source (e.g. a {@link MolImporter}) read on demand, or are set one by one.
 * Storage index 0 is record <code>offset</code> of the source.
 * Only <code>cacheCapacity</code> documents read from the source are kept in
 * memory; the least recently used ones are dropped and read again when needed.
 * Fixed records (set or edited by the user) are never dropped.
 */
public class MDocStorage {

    /** Default number of documents kept in memory. */
    public static final int DEFAULT_CACHE_CAPACITY = 200;

    private MDocSource docSource;
    private int offset;
    private int size;
    private boolean sizeFinal;
    private int cacheCapacity = DEFAULT_CACHE_CAPACITY;
    /**
     * Raised on every access; each record's stamp from it orders the cache from least to most
     * recently used.
     */
    private int accessCounter = 0;
    private StoredRecordArray records;
    private Listener[] listeners = new Listener[0];
    /** Guards the read position of the source. */
    private final Object sourceLock = new Object();

    public MDocStorage() {
        records = new StoredRecordArray(0);
        records.setSparse(true);
    }

    /**
     * Sets the source of the documents. Documents stored earlier are dropped.
     *
     * @param src    the source, null for a storage filled by {@link #setMainDoc}
     * @param offset index of the source record shown as storage index 0
     * @param size   initial size of the storage (records expected)
     */
    public synchronized void setDocSource(MDocSource src, int offset, int size) {
        docSource = src;
        // A negative offset is taken as 0.
        this.offset = Math.max(0, offset);
        // The new array drops every stored record, fixed ones included; getMainDoc compares its
        // snapshot with it to notice the change.
        records = new StoredRecordArray(0);
        records.setSparse(true);
        accessCounter = 0;
        // Without a source the size changes only through setSize and setMainDoc, so it counts as
        // final.
        sizeFinal = (src == null);
        if (src != null && src.isEndReached()) {
            // records already counted: the size is known
            int n = src.getRecordCountMax() - this.offset;
            size = Math.max(0, Math.min(size, n));
        }
        int oldSize = this.size;
        this.size = Math.max(0, size);
        records.setSize(this.size);
        // fireSizeChanged does nothing when the size is unchanged.
        fireSizeChanged(oldSize, this.size);
    }

    /** Convenience form of {@link #setDocSource(MDocSource,int,int)} for an importer. */
    public void setDocSource(MolImporter importer, int offset, int size) {
        setDocSource((MDocSource) importer, offset, size);
    }

    public MDocSource getDocSource() {
        return docSource;
    }

    public int getOffset() {
        return offset;
    }

    public synchronized int getSize() {
        return size;
    }

    /** Sets the number of records; records beyond the new size are dropped. */
    public void setSize(int n) {
        int oldSize;
        synchronized (this) {
            oldSize = size;
            size = Math.max(0, n);
            records.setSize(size);
        }
        // Listeners run outside the storage lock.
        fireSizeChanged(oldSize, size);
    }

    /** Whether the size is final (the source was read to its end or there is no source). */
    public synchronized boolean isSizeFinal() {
        return sizeFinal;
    }

    public synchronized int getCacheCapacity() {
        return cacheCapacity;
    }

    /** Sets the number of documents read from the source that are kept in memory. */
    public synchronized void setCacheCapacity(int n) {
        // At least one document always stays cached.
        cacheCapacity = Math.max(1, n);
        shrinkCache();
    }

    /** Marks a record so that its document is not dropped from the cache. */
    public synchronized void setFixed(int index) {
        // Negative indexes are ignored. The record may be created without a document; the fixed
        // flag then keeps a document read later from being dropped.
        if (index < 0) {
            return;
        }
        ensureCapacityFor(index);
        StoredRecord r = records.get(index);
        if (r == null) {
            r = new StoredRecord(null);
            records.set(index, r);
        }
        r.setFixed();
    }

    public synchronized boolean isFixed(int index) {
        StoredRecord r = index >= 0 && index < records.size() ? records.get(index) : null;
        return r != null && r.isFixed();
    }

    /**
     * Returns the main document of a record, reading it from the source if it
     * is not in memory.
     *
     * @throws RecordUnavailableException if the record does not exist
     * @throws IOException on read error
     */
    public MDocument getMainDoc(int index) throws IOException {
        if (index < 0) {
            throw new RecordUnavailableException("No record " + index);
        }
        StoredRecordArray recs;
        synchronized (this) {
            // Snapshot of the record array, so that a source replaced during the unlocked read
            // below can be noticed afterwards.
            recs = records;
            StoredRecord r = index < records.size() ? records.get(index) : null;
            if (r != null && r.getMainDocument() != null) {
                // The fresh stamp keeps this record from being the next one dropped by
                // shrinkCache.
                r.setAccessQueueIndex(++accessCounter);
                return r.getMainDocument();
            }
            if (docSource == null) {
                // Without a source, indexes below the size are empty cells: they give null instead
                // of an exception.
                if (index < size) {
                    return null; // empty cell
                }
                throw new RecordUnavailableException("No record " + index);
            }
        }
        // The read runs outside the storage lock, so cached documents can still be served
        // meanwhile; only sourceLock orders the reads.
        MDocument doc = readFromSource(index);
        synchronized (this) {
            if (records != recs) {
                // A document read for a replaced array is discarded, and the recursive call below
                // starts again from the current state.
                doc = null; // source replaced meanwhile: read again
            } else {
                ensureCapacityFor(index);
                StoredRecord r = records.get(index);
                if (r == null) {
                    r = new StoredRecord(doc);
                    records.set(index, r);
                } else if (r.getMainDocument() == null) {
                    r.setMainDocument(doc);
                } else {
                    // If another thread stored a document meanwhile, that one is kept, so all
                    // callers get the same instance.
                    doc = r.getMainDocument(); // set meanwhile
                }
                r.setAccessQueueIndex(++accessCounter);
                // Storing may push the number of cached documents over the capacity.
                shrinkCache();
            }
        }
        return doc != null ? doc : getMainDoc(index);
    }

    /**
     * Returns the main document (<code>fieldKey</code> null) or the document of
     * the molecule stored in an SDF field of a record.
     *
     * @param index    storage index
     * @param fieldKey null for the main document, else a field name
     * @param pmon     progress monitor of seeking, may be null
     * @return the document, null if the field holds no molecule
     */
    public MDocument getDoc(int index, String fieldKey, MProgressMonitor pmon) throws IOException {
        MDocument main = getMainDoc(index);
        if (fieldKey == null || main == null) {
            return main;
        }
        synchronized (this) {
            StoredRecord r = records.get(index);
            String[] keys = r.getFieldDocumentKeys();
            MDocument[] docs = r.getFieldDocuments();
            // Field documents looked up earlier are reused, including a null result, so a field is
            // parsed only once per record.
            if (keys != null) {
                for (int i = 0; i < keys.length; ++i) {
                    if (fieldKey.equals(keys[i])) {
                        return docs[i];
                    }
                }
            }
            MDocument fdoc = null;
            Molecule m = main.getPrimaryMolecule();
            String value = (m != null) ? m.getProperty(fieldKey) : null;
            // A blank field gives null without any attempt to parse it.
            if (value != null && value.trim().length() != 0) {
                // A parse error, or a molecule with no atoms, means the field holds text, and null
                // is cached for it.
                try {
                    Molecule fm = MolImporter.importMol(value.trim());
                    if (fm != null && fm.getAtomCount() > 0) {
                        fdoc = new MDocument(fm);
                    }
                } catch (IOException ex) {
                    // text field, not a molecule
                }
            }
            int n = keys != null ? keys.length : 0;
            String[] nkeys = new String[n + 1];
            MDocument[] ndocs = new MDocument[n + 1];
            if (n > 0) {
                System.arraycopy(keys, 0, nkeys, 0, n);
                System.arraycopy(docs, 0, ndocs, 0, n);
            }
            // The new field goes at the end; the arrays are replaced, not changed in place.
            nkeys[n] = fieldKey;
            ndocs[n] = fdoc;
            r.setFieldDocumentKeys(nkeys);
            r.setFieldDocuments(ndocs);
            return fdoc;
        }
    }

    /** Returns the document of a record if it is in memory, else null. */
    public synchronized MDocument getCachedMainDoc(int index) {
        StoredRecord r = index >= 0 && index < records.size() ? records.get(index) : null;
        return r != null ? r.getMainDocument() : null;
    }

    /**
     * Sets the main document of a record and fixes it. The storage grows if
     * the index is beyond its size.
     */
    public void setMainDoc(int index, MDocument doc) {
        int oldSize, newSize;
        synchronized (this) {
            oldSize = size;
            // Grows the size when index is beyond it; the change is announced below, outside the
            // lock.
            ensureCapacityFor(index);
            StoredRecord r = records.get(index);
            if (r == null) {
                r = new StoredRecord(doc);
                records.set(index, r);
            } else {
                r.setMainDocument(doc);
                // Field documents and painters were derived from the previous document, so they
                // are cleared along with it.
                r.setFieldDocuments(null);
                r.setFieldDocumentKeys(null);
                r.setMolPainters(null);
            }
            // Because it is fixed, shrinkCache never drops a document set here.
            r.setFixed();
            newSize = size;
        }
        if (newSize != oldSize) {
            fireSizeChanged(oldSize, newSize);
        }
    }

    /** Painters of the molecule cells of a record, null if none stored. */
    public synchronized MolPainter[] getMolPainters(int index) {
        StoredRecord r = index >= 0 && index < records.size() ? records.get(index) : null;
        return r != null ? r.getMolPainters() : null;
    }

    public synchronized void setMolPainters(int index, MolPainter[] painters) {
        ensureCapacityFor(index);
        StoredRecord r = records.get(index);
        if (r == null) {
            r = new StoredRecord(null);
            records.set(index, r);
        }
        r.setMolPainters(painters);
    }

    /** Rotation centres of the molecule cells of a record, null if none stored. */
    public synchronized DPoint3[] getMolCenters(int index) {
        StoredRecord r = index >= 0 && index < records.size() ? records.get(index) : null;
        return r != null ? r.getMolCenters() : null;
    }

    public synchronized void setMolCenters(int index, DPoint3[] centers) {
        ensureCapacityFor(index);
        StoredRecord r = records.get(index);
        if (r == null) {
            r = new StoredRecord(null);
            records.set(index, r);
        }
        r.setMolCenters(centers);
    }

    /**
     * Counts the records of the source in steps, growing the storage size.
     * Stops at the end of the source, at source record <code>endIdx</code> or
     * when the monitor is canceled.
     *
     * @param pmon    progress monitor (also the cancel channel), may be null
     * @param step    number of records counted in one step
     * @param updater run after each step (e.g. scroll bar update), may be null
     * @param endIdx  index of the source record where counting stops
     * @return the storage size reached
     */
    public int countRecords(MProgressMonitor pmon, int step, Runnable updater, int endIdx)
            throws IOException {
        // Local copy, so a concurrent setDocSource does not change which source is counted here.
        MDocSource src = docSource;
        if (src == null) {
            return getSize();
        }
        step = Math.max(1, step);
        while (!src.isEndReached() && src.getRecordCountMax() < endIdx) {
            if (pmon != null && pmon.isCanceled()) {
                break;
            }
            int from = src.getRecordCountMax();
            // The sum is computed as a long, so from + step cannot overflow when endIdx is near
            // Integer.MAX_VALUE.
            int target = (int) Math.min((long) from + step, (long) endIdx);
            int reached;
            // no monitor inside the lock: the source would wait for the event
            // thread, which may be waiting for this lock
            synchronized (sourceLock) {
                // setDocSource has replaced the source, so counting the old one is abandoned.
                if (src != docSource) {
                    break; // source replaced meanwhile
                }
                reached = src.seekForward(target, null, 200, null);
            }
            if (pmon != null) {
                // Progress is posted to the event thread after the lock is released.
                final MProgressMonitor pm = pmon;
                final int value = reached;
                // The maximum is at least the value, so the bar never runs past its end.
                final int max = Math.max(src.estimateNumRecords(), reached);
                java.awt.EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        pm.setMaximum(max);
                        pm.setProgressValue(value);
                    }
                });
            }
            // Source records before offset are not part of the storage: with reached 50 and offset
            // 10, the size is 40.
            int n = Math.max(0, reached - offset);
            boolean end = src.isEndReached();
            // Counting only grows the size, never shrinks it.
            if (n > getSize()) {
                setSize(n);
            }
            if (updater != null) {
                updater.run();
            }
            if (reached < target) {
                break; // end reached or canceled
            }
        }
        // Once the end is reached, the size is set to the exact count and sizeFinalized fires.
        // This happens on every call that finds the end, even if the size was already final.
        if (src.isEndReached()) {
            int n = Math.max(0, src.getRecordCountMax() - offset);
            synchronized (this) {
                sizeFinal = true;
            }
            if (n != getSize()) {
                setSize(n);
            }
            fireSizeFinalized(n);
        }
        return getSize();
    }

    public synchronized Listener[] getListeners() {
        // Returns a copy, so listeners added or removed during an event do not change the dispatch
        // in progress.
        return listeners.clone();
    }

    public synchronized void setListeners(Listener[] l) {
        listeners = (l != null) ? l.clone() : new Listener[0];
    }

    public synchronized void addListener(Listener l) {
        // A listener already registered (the same instance) is not added again.
        for (Listener x : listeners) {
            if (x == l) {
                return;
            }
        }
        Listener[] n = new Listener[listeners.length + 1];
        System.arraycopy(listeners, 0, n, 0, listeners.length);
        n[listeners.length] = l;
        listeners = n;
    }

    public synchronized void removeListener(Listener l) {
        for (int i = 0; i < listeners.length; ++i) {
            if (listeners[i] == l) {
                // Copy-on-write: an array being dispatched is never changed. A listener that is
                // not registered is ignored.
                Listener[] n = new Listener[listeners.length - 1];
                System.arraycopy(listeners, 0, n, 0, i);
                System.arraycopy(listeners, i + 1, n, i, n.length - i);
                listeners = n;
                return;
            }
        }
    }

    /** Reads record <code>index</code> from the source. */
    private MDocument readFromSource(int index) throws IOException {
        MDocSource src = docSource;
        // Converts the storage index to the source record index.
        int target = offset + index;
        MDocument doc;
        synchronized (sourceLock) {
            int next = src.getRecordCount();
            if (target != next) {
                // getRecordCount() is taken as the record nextDoc reads without seeking; an
                // earlier target needs a rewindable source.
                if (target < next && !src.isRewindable()) {
                    throw new RecordUnavailableException("Cannot go back to record " + target);
                }
                // A rewindable source seeks directly to records already counted. Otherwise the
                // source is read forward to the target, which fails if the source ends first.
                if (src.isRewindable() && target <= src.getRecordCountMax()) {
                    src.seekRecord(target, null);
                } else if (src.seekForward(target, null, Integer.MAX_VALUE, null) != target) {
                    throw new RecordUnavailableException("No record " + index);
                }
            }
            doc = src.nextDoc();
        }
        // A null from nextDoc is taken as past the end of the source.
        if (doc == null) {
            throw new RecordUnavailableException("No record " + index);
        }
        // Reading a record beyond the known size grows the size; this runs after sourceLock is
        // released.
        if (index >= getSize()) {
            setSize(index + 1);
        }
        return doc;
    }

    /** Grows the size so that index fits. Caller holds the lock. */
    private void ensureCapacityFor(int index) {
        if (index >= size) {
            // No sizeChanged is fired here; setMainDoc fires it itself.
            size = index + 1;
            records.setSize(size);
        }
    }

    /** Drops the least recently used documents read from the source. Caller holds the lock. */
    private void shrinkCache() {
        // Without a source a dropped document could not be read again, so nothing is dropped.
        if (docSource == null) {
            return;
        }
        // Only unfixed records that hold a document count against the capacity.
        int count = 0;
        for (Iterator<StoredRecord> it = records.iterator(); it.hasNext();) {
            StoredRecord r = it.next();
            if (r != null && !r.isFixed() && r.getMainDocument() != null) {
                ++count;
            }
        }
        // Each round scans all records for the smallest access stamp, so each dropped document
        // costs one full pass.
        while (count > cacheCapacity) {
            StoredRecordArray.Entry oldest = null;
            for (Iterator<StoredRecordArray.Entry> it = records.entryIterator(); it.hasNext();) {
                StoredRecordArray.Entry e = it.next();
                StoredRecord r = e.value();
                if (r != null && !r.isFixed() && r.getMainDocument() != null
                    && (oldest == null
                        || r.getAccessQueueIndex() < oldest.value().getAccessQueueIndex())) {
                    oldest = e;
                }
            }
            if (oldest == null) {
                break;
            }
            StoredRecord r = oldest.value();
            r.clearDoc();
            // The entry is set to null only when the record reports it holds nothing else.
            if (r.isEmpty()) {
                records.set(oldest.index(), null);
            }
            --count;
        }
    }

    private void fireSizeChanged(int oldSize, int newSize) {
        if (oldSize == newSize) {
            return;
        }
        Listener[] l = getListeners();
        for (int i = 0; i < l.length; ++i) {
            l[i].sizeChanged(this, oldSize, newSize);
        }
    }

    private void fireSizeFinalized(int newSize) {
        Listener[] l = getListeners();
        for (int i = 0; i < l.length; ++i) {
            l[i].sizeFinalized(this, newSize);
        }
    }

    /** Listener of storage size changes. */
    public interface Listener {
        /** The number of records has changed. */
        void sizeChanged(MDocStorage storage, int oldSize, int newSize);

        /** The source was read to its end; the size is final. */
        void sizeFinalized(MDocStorage storage, int newSize);
    }

    /** Thrown when a record beyond the last one of the source is asked for. */
    public static class RecordUnavailableException extends IOException {
        /**
         * Because it extends IOException, callers that catch IOException also get it.
         */
        public RecordUnavailableException(String msg) {
            super(msg);
        }
    }
}
