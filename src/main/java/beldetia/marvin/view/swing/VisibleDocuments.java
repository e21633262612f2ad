package beldetia.marvin.view.swing;

import beldetia.struc.MDocument;

/**
 * Collection of the MDocuments that are visible by the view.
 * <p>
 * See {@link #recordIndex} and {@link #documents}.
 */
public class VisibleDocuments
{
    
	/** The starting index of the MDocument objects. This value is set once at
	 * construction time.
	 */
	private int recordIndex;
    
	/**
	 * Collection of the (visible) MDocument objects.
	 */
	private MDocument[] documents;


    /**
     * The array is kept as given, not copied, so store writes into the caller's array.
     */
    public VisibleDocuments(int recordIndex, MDocument[] documents)
    {   
        this.recordIndex = recordIndex;
        this.documents = documents;
    }

    public int getRecordIndex()
    {
        return this.recordIndex;
    }

	public int getNumDocuments()
	{  return documents.length;
	}
	
    /**
     * Whether the MDocument identified by parameter recordIndex
     * is visible via this VisibleDocuments object.
     *
     * @param recordIndex index of the record
     * @return TRUE if the MDocument identified by recordIndex 
     *  is visible via this VisibleDocuments object.
     */
	public boolean isVisibleRecord(int recordIndex)
	{	return recordIndex >= this.recordIndex && 
				recordIndex < ((this.recordIndex)+documents.length);
	}

	
	/**
	 * Stores the MDocument if its record is in the visible range.
	 *
	 * @param n index of the record
	 * @param mdoc the mdoc to be stored
	 */
	public void store(int n, MDocument mdoc)
	{
		// Records outside the half-open range [recordIndex, recordIndex + length) are ignored
		// silently. Example: recordIndex 20 with 5 documents covers records 20 to 24.
		if (n - this.recordIndex >= 0 && 
                n - this.recordIndex < this.documents.length)
        {
            this.documents[n-this.recordIndex] = mdoc;
        }
    }
	
	/**
	 * Gets the MDocument of a record.
	 *
	 * @param n the index of the record
	 * @return the requested MDocument, or null if the record is not visible
	 * @see #documents
	 */
	public MDocument getMainDocument(int n)
	{
        // Returns null for out-of-range records, and also for in-range slots that were never
        // stored.
        return isVisibleRecord(n) ? this.documents[n-this.recordIndex] : null;
	}

    /**
     * toString containing the recordIndex-es of the documents array.
     */
    @Override
    public String toString(){
        // Keeps only the simple class name and hash from Object.toString and appends the covered
        // range, e.g. "VisibleDocuments@<hash>[20-24]". An empty array prints [20-19].
        int to_alias = super.toString().lastIndexOf('.');
        StringBuffer sb = new StringBuffer(to_alias>=0?super.toString().substring(to_alias + 1):super.toString());
        sb.append('[');
        sb.append(this.recordIndex).append('-').append(this.recordIndex + this.documents.length - 1);
        sb.append(']');
        return sb.toString();
    }
    
}
