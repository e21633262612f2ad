/*
 * Stores StoredRecord references by index, with a fixed logical length, in either a dense array or
 * a sparse TreeMap keyed by index. Exactly one of array and map is non-null, and theSize keeps the
 * length in both modes. In map mode an absent key reads as null, so storing null removes the key.
 * setSparse converts between the two modes, setSize truncates or extends, and the iterators walk
 * array slots or map entries depending on the current mode.
 */
package beldetia.marvin.view;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/** StoredRecordArray is an integer-indexed array-like container
 *  which can store elements in a underlying array or map structure.
 *  Thus,
 *  <UL>
 *  <LI>if many elements actually contain non-null values, an array</LI>
 *  <LI>if there are many null value element, a map</LI>
 *  </UL>
 *  may be useful for storage.<BR>
 *  Because it is intended to use only internally in viewcontainer,
 *  some iterator and implementation details are not supported.
 */
class StoredRecordArray{
    /**
     * Equals array.length in array mode; in map mode it bounds which keys survive setSize.
     */
    private int theSize;
    // either array or map:
    private StoredRecord[] array; // array implementation
    private Map<Integer, StoredRecord> map;  // map implementation
    public StoredRecordArray(int size){
        array = new StoredRecord[size];
        map = null;
        theSize = size;
    }
    public StoredRecord get(int i){
        if(array != null){
            // An index outside the array throws here, while in map mode any index simply reads as
            // null.
            return array[i];
        } else {
            return map.get(new Integer(i));
        }
    }
    public void set(int i, StoredRecord doc){
        if(array != null){
            array[i] = doc;
        } else {
            Integer ii = new Integer(i);
            if(doc != null){
                map.put(ii,doc);
            } else {
                // Removing instead of storing null keeps the map holding only occupied slots.
                map.remove(ii);
            }
        }
    }
    public void unsetElements(int index, int cnt){
        if(array != null){
            int iEnd = index + cnt;            
            // The clamp makes a count that runs past the end harmless; in map mode, removing
            // absent keys needs no clamp.
            if(iEnd > array.length){ iEnd = array.length; }
            for(int i=index; i < iEnd; ++i){
                array[i] = null;
            }
        } else {
            int iEnd = index + cnt;
            for(int i=index; i < iEnd; ++i){
                map.remove(new Integer(i));
            }
        }
    }
    public void moveElements(int srcPos, int destPos, int cnt){
        if(srcPos == destPos){
            return;
        }
        if(array != null){
            // arraycopy handles overlapping ranges and leaves source slots outside the destination
            // unchanged.
            System.arraycopy(array, srcPos, array, destPos, cnt);
        } else {
            Integer iSrc;
            Integer iDest;
            StoredRecord srcRec;
            int diff = destPos - srcPos;
            // Moving up walks down from the top of the source range, so an overlapping key is read
            // before it is overwritten. For example, srcPos 2, destPos 3, cnt 3 moves 4 to 5, 3 to
            // 4, then 2 to 3. Each source key is removed, so vacated keys read as null, and a null
            // source clears its destination.
            if(destPos > srcPos){
                for(int i=srcPos+cnt-1; i>=srcPos; --i){
                    iSrc = new Integer(i);
                    iDest = new Integer(i+diff);
                    srcRec = map.get(iSrc);
                    if(srcRec != null){
                        map.remove(iSrc);
                        map.put(iDest,srcRec);
                    } else {
                        map.remove(iSrc);
                        map.remove(iDest);
                    }
                }
            } else {
                // Moving down walks upward for the same reason; for example, srcPos 5, destPos 3,
                // cnt 2 moves 5 to 3, then 6 to 4.
                int iEnd = srcPos + cnt;
                for(int i=srcPos; i < iEnd; ++i){
                    iSrc = new Integer(i);
                    iDest = new Integer(i+diff);
                    srcRec = map.get(iSrc);
                    if(srcRec != null){
                        map.remove(iSrc);
                        map.put(iDest,srcRec);
                    } else {
                        map.remove(iSrc);
                        map.remove(iDest);
                    }
                }
            }
        }
    }
    public void setSize(int newSize){
        if(theSize == newSize){ return; }
        if(array != null){
            // Growing from 4 to 10 copies 4 slots and leaves 6 nulls; shrinking keeps only the
            // first newSize slots.
            int cpyLen = Math.min(theSize, newSize);
            StoredRecord[] newArray = new StoredRecord[newSize];
            System.arraycopy(array,0,newArray,0,cpyLen);
            array = newArray;
        } else {
            for(Iterator it = map.entrySet().iterator(); it.hasNext();){
                Map.Entry e = (Map.Entry)it.next();
                Integer key = (Integer)e.getKey();
                // Only keys at or past the new size are dropped: keys {1,6,9} with newSize 4 leave
                // {1}. Growing needs no work.
                if(key.intValue() >= newSize){
                    it.remove();
                }
            }
        }
        theSize = newSize;
    }
    public int size(){
        return theSize;
    }
    public Iterator<StoredRecord> iterator(){
        class ArrayIterator implements Iterator<StoredRecord> {
            private int i = 0;
            private boolean remove_called = false;
            public boolean hasNext(){
                // Visits every slot up to array.length, nulls included.
                return i < array.length;
            }
            public StoredRecord next(){
                remove_called = false;
                return array[i++];
            }
            public void remove(){
                if(remove_called){
                    throw new IllegalStateException("StoredRecordArray iterator: remove() already called for index "+i);
                } else if(i <= 0){
                    throw new IllegalStateException("StoredRecordArray iterator: remove() called before any next()");
                } else {
                    // Clears the slot last returned by next; this is allowed once per next call.
                    array[i-1] = null;
                    remove_called = true;
                }
            }
        }

        class MapIterator implements Iterator<StoredRecord> {
            /**
             * Yields only stored records, in ascending index order, because the map is always a
             * TreeMap.
             */
            private Iterator<StoredRecord> it = map.values().iterator();
            public boolean hasNext(){ return it.hasNext(); }
            public StoredRecord next(){ return it.next(); }
            public void remove(){ it.remove(); }
        }

        if(array != null){
            return new ArrayIterator();
        } else {
            return new MapIterator();
        }
    }
    public Iterator<Entry> entryIterator(){
        class ArrayIterator implements Iterator<Entry> {
            private int i = 0;
            private boolean remove_called = false;
            public boolean hasNext(){
                return i < array.length;
            }
            public Entry next(){
                remove_called = false;
                // Each Entry is a snapshot of index and value when next runs; later sets do not
                // change it.
                Entry e = new Entry(i,array[i]);
                ++i;
                return e;
            }
            public void remove(){
                if(remove_called){
                    throw new IllegalStateException("StoredRecordArray entryIterator: remove() already called for index "+i);
                } else if(i <= 0){
                    throw new IllegalStateException("StoredRecordArray entryIterator: remove() called before any next()");
                } else {
                    array[i-1] = null;
                    remove_called = true;
                }
            }
        }

        class MapIterator implements Iterator<Entry> {
            private Iterator<Map.Entry<Integer, StoredRecord>> it = map.entrySet().iterator();
            public boolean hasNext(){ return it.hasNext(); }
            public Entry next(){
                Map.Entry<Integer, StoredRecord> e = it.next();
                return new Entry(e.getKey(), e.getValue());
            }
            public void remove(){ it.remove(); }
        }

        if(array != null){
            return new ArrayIterator();
        } else {
            return new MapIterator();
        }
    }
    public boolean isSparse(){
        return map != null;
    }
    public void setSparse(boolean sparse){
        if(sparse == isSparse()){
            return;
        } else if(array != null){
            // Only non-null slots become keys.
            Map<Integer, StoredRecord> map = new TreeMap<Integer, StoredRecord>();
            for(int i=0; i < array.length; ++i){
                StoredRecord doc = array[i];
                if(doc != null){
                    map.put(new Integer(i), doc);
                }
            }
            array = null;
            this.map = map;
        } else {
            // Rebuilds an array of theSize and puts each record back at its key index.
            StoredRecord[] arr = new StoredRecord[theSize];
            for(Iterator it = map.entrySet().iterator(); it.hasNext();){
                Map.Entry e = (Map.Entry)it.next();
                int i = ((Integer)e.getKey()).intValue();
                arr[i] = (StoredRecord)e.getValue();
            }
            array = arr;
            map = null;
        }
    }

    /**
     * Read-only index and value pair built by entryIterator; its private constructor lets only
     * this class create entries.
     */
    public class Entry{
        private int theIndex;
        private StoredRecord theValue;
        private Entry(int index, StoredRecord doc){
            theIndex = index;
            theValue = doc;
        }
        public int index(){ return theIndex; }
        public StoredRecord value(){ return theValue; }
    }
}// class StoredRecordArray
