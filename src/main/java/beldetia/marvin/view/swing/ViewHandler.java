package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.io.Serializable;

import javax.swing.AbstractButton;

/**
 * Base class of the view handlers of a ViewPanel.
 * Maps between record, cell and molecule cell indices and manages the
 * visible cells of the view.
 */

public abstract class ViewHandler implements Serializable 
{
	/**
	 * True displays debug info. initial=false
	 */
	private boolean debug = false; 
	
    /**
     *  Collection of the MDocument(s) that are visible by this view. 
     */
    private VisibleDocuments visibleDocs;
	
	
	/**
	 * Returns the name and arguments of the view.
	 *
	 * @return the name and arguments of the view
	 * @see #destruct
	 */
	public abstract String getNameAndArgs();

	/**
	 * Destroys the view.
	 *
	 * @see #getNameAndArgs()
	 */
	protected abstract void destruct();


	/**
	 * Creates the view specific components.
	 */
	protected abstract void init(ViewPanel viewpanel, Window window);
	
	
	/** 
	 * Sets the cursors for the implementing view.
	 */
	protected abstract void setMarvinCursor();
	
	protected abstract void initTransientC();
	
	/**
	 * Incremented viewers are expected to do progressive
	 * view calculations.
	 *
	 * @return true if this is an incremental viewer. In doubt should return false.
	 */
	public abstract boolean isIncrementable();

	/**
	 * The getter for the debug flag.
	 *
	 * @return true if this component writes debug info
	 */
	protected boolean getDebug() { return debug; }

	/**
	 * setter of the debug flag, also passed to the scheduler if there is one
	 *
	 * @param debug the new debug flag
	 */
	protected void setDebug(boolean debug)
	{     this.debug = debug;
			// getScheduler goes through getRecordFetcher, so the fetcher must already exist
			// whenever the debug flag is set.
			SequentialScheduler scheduler = getScheduler(); 
			if(scheduler!=null) scheduler.setDebug(debug);
		}
		
	/**
	 * This is accessed by plug-ins
	 */
	public abstract MDocStorage getStorage();
	
	public abstract CellFiller getCellFiller();
	
	
	/**
	 *	returns the scheduler of the record fetcher, may be null
	 * */
	public SequentialScheduler getScheduler(){	return this.getRecordFetcher().getScheduler();}
		
    /**
     * returns the RecordFetcher.
     */
    public abstract RecordFetcher getRecordFetcher();

    public abstract int getColumnCount();

	/**
	 * Returns the number of records in a row.
	 */
	public abstract int getNumRecordsInARow();

	/**
	 * Returns the number of records available to the view, limited by the
	 * end record index of the record fetcher.
	 */
	public int getNumRecords(){
		MDocStorage storage = getStorage();
		if(storage != null){
			MDocSource docSource = storage.getDocSource();
			int offset = storage.getOffset();
			int size = storage.getSize();			
			int i;
			if( docSource != null)
				i = docSource.getRecordCountMax() - offset;
			else
				i = size;
			// Example: offset 10, 100 records in the source and a fetcher end index of 50 give
			// min(50 - 10, 100 - 10) = 40. Without a source, the storage size is the second bound.
			return Math.min(this.getRecordFetcher().getEndRecordIndex() - offset, i);
		}
		// Without storage the view has no records.
		return 0;
	}

	protected abstract void setNumRecords(int numrecords);

    /** Notifies the view that the storage size has changed.*/
	protected abstract void storageSizeChanged(int oldSize, int newSize);
	
    /** Notifies the view that the storage size is finalized.*/
	protected abstract void storageSizeFinalized(int newSize);
	

	/**
	 * Get the number of molecules in a record.
	 */
	public abstract int getNumMoleculesInRecord();

    public abstract String[] readTextFieldValues(int storageIndex, String[] fields);

	protected abstract void setMainDocumentInRecord(final int recindex, MDocument mdoc);
	
	protected abstract void initMainDocumentInRecord(final int recIndex, boolean doPaint);
	
	protected abstract void setDocument(int storageIndex, int n, MDocument mdoc);

	protected abstract MDocument getCachedDocument(int storageIndex,int valindex);

	public abstract MolPainter getMolPainter(int absoluteCellIndex);

	protected abstract void setMolPainter(int recindex,int valindex,MolPainter molPainter);
	
    public final void setMolPainter(int absoluteCellIndex, MolPainter molPainter){
        // Splits an absolute molecule cell index into a record index and a position within that
        // record. Example: with 3 molecules per record, cell 7 in record 2 gives value index 7 -
        // 2*3 = 1. This holds only if recordIndexFromMolCellIndex uses the same
        // molecules-per-record count.
        int recIndex = recordIndexFromMolCellIndex(absoluteCellIndex);
    	this.setMolPainter(recIndex, absoluteCellIndex - recIndex * this.getNumMoleculesInRecord(), molPainter);
    }

    public abstract void setMolCenter(int storageIndex,DPoint3 newPoint);

    public abstract DPoint3 getMolCenter(int storageIndex);

	protected abstract void molLoaded(MDocument mdoc, int storageIndex);

    protected abstract void setValueAt(Object aValue, int row, String fieldKey);

	public abstract void setAtomSetSeq(int n, int selection, int ss);

	public abstract void setBondSetSeq(int n, int column, int selection, int ss);

	public abstract void setBondSetSeqAll(int n, int ss);

	protected abstract void setWinScale(double scale);

	protected abstract void setWinScale(int usedOnly, double scale);

	protected abstract void setDetachable(boolean detachable);

	protected abstract void setWinmode(int mode, int visibleMolIndex);

	public abstract Window getFrame(int visibleMolIndex);

	protected abstract void updateRecord(int n);

	protected abstract void repaintMolComponent(int visibleIndex);	
	
	protected abstract void repaintMols();

    protected abstract void repaintText();


	protected abstract void setVisibleSize(int maxVisibleCols, int maxVisibleRows);

	public abstract void setAnimated(int row, boolean anim);

	public abstract ViewCanvas getCanvas(int index);

	protected void setTableContentsEnabled( boolean enabled) {}
	
	
	/**
	 * The getter of the VisibleDocuments object.
	 * 
	 * @return the VisibleDocuments object
	 * @see VisibleDocuments
	 */
	public VisibleDocuments getVisibleDocs()
	{  return visibleDocs;
	}

	/**
	 * Sets the VisibleDocuments object.
	 * 
	 * @param docs the VisibleDocuments object
	 * @see VisibleDocuments
	 */
	public void setVisibleDocs(VisibleDocuments docs)
	{  this.visibleDocs = docs;
	}
	
	public abstract void updateVisibleCells(int n);


	/**
	 * remove a canvas containing a molecule from the grid.
	 */
	protected abstract void removeCellFromPanel(int visibleMolIndex);

	/**
	 * re-add the canvas removed in {@link #removeCellFromPanel(int)}
	 */
	protected abstract void addCanvasAgain(int gridIndex, int visibleMolIndex);

	public abstract int getVisibleRows();

	public abstract int getVisibleCols();

	/**
	 * Views without this mapping return -1 here, as do the button index lookups below. Callers
	 * must treat -1 as no index.
	 */
	public int getVisibleCellIndex(int n) {return -1; }
	
	public int getAbsoluteCellIndex(int visibleIndex) {return -1;}
	
	public void setBorderWidth(int n) {	}

    public String getL(int start_4visibleCol){ return null;}

    public void setL(int start_4visibleCol, String L){}
	
	public abstract void setRecordIDBackground(int visibleCellIndex, Color color);

    public abstract void setRecordIDForeground(int visibleCellIndex, Color color); 

    public void setActionB(int start_4visibleCol, String actionB){}
    public void setActionC(int start_4visibleCol, String actionC){}

    public boolean getC(int start_4visibleCol){ return false;}

    public void setC(int start_4visibleCol, boolean checked ){}

    public String getT(int start_4visibleCol){ return null;}

    public void setT(int start_4visibleCol, String tooltip){}

	/**
	 * @param visibleIndex the visible index
	 */
	public AbstractButton getVisibleButtonB(int visibleIndex) { return null; }

	/**
	 * @param visibleIndex the visible index
	 */
	public AbstractButton getVisibleButtonC(int visibleIndex) { return null; }


	/**
	 * @param b the button
	 * @return the index of the button, -1 by default
	 */
	public int indexOfButtonC( AbstractButton b) {
		return -1;
	} 
	public int indexOfButtonB( AbstractButton b) {
		return -1;
	}

	/**
	 * Removes the detached (or fully-scaled) window. Does nothing by default.
	 *
	 * @param visibleIndex the visible (grid) index
	 * @param molpainter the painter
	 * @param scale the scale
	 */
	public void unsetWinmode(int visibleIndex, MolPainter molpainter, double scale) {
	}


	/**
	 * Sets the visible cell. Does nothing by default.
	 *
	 * @param visibleIndex the visible index
	*/
	protected void setVisibleCell(int visibleIndex) { }
	
	
	/**
	 * replace the canvas on the grid.
	 */
	public void setVisibleCanvas(MolPainterCommon molCommon, int visibleMolIndex, int viewCanvasHashCode){
		getNumRecords();
	}
	
	protected abstract void visibleCells(boolean isReferenced);
	
	protected void mouseReleasedOver( MolButton mb) {}
	
	/**
	 * The handling of key strokes transferred from ViewPanel.
	 */
	protected abstract void keyPressed(int keyCode);

	/**
	 * Gets the index of the cell on the left upper corner in case of scrolling
	 * views
	 */
	public abstract int getTopLeft();

	/**
	 * Sets the index of the cell on the left upper corner in case of scrolling
	 * views
	 */
	public abstract void setTopLeft(int n);

	/**
	 * Sets the maximum of the vertical scroll bar. Does nothing by default.
	 */
	public void setVerticalScrollBarMaximum( int max) { }

	public abstract void setScrollBarsValue(int rowIncr, int columnIncr);

	public abstract int getScrollBarRowIncrement();

	public abstract int[] getScrollBarsMax();
	
	public abstract void setScrollBarsMax( int rowMax, int columnMax);

	/**
	 * Both scroll bar defaults return a new {-1, -1} array on each call.
	 */
	public int[] getScrollBarsMin(){ return new int[]{-1,-1};	}

	public int[] getScrollBarsValue(){ return new int[]{-1,-1};	}

	public abstract boolean setSelectedCellIndex(int i);
	
	public abstract void unselectMoleculeCell(int n);

	public abstract int molCellIndexFromCellIndex(int n);
	
	public abstract int recordIndexFromCellIndex(int n);

	public abstract int recordIndexFromMolCellIndex(int n);
	
	public abstract String fieldKeyFromMolCellIndex(int n);
	
	/**
	 * Returns the row of the given record.
	 */
	public abstract int rowFromRecordIndex( int i);
	
	/**
	 * Might be implemented by the specific view.
	 */
    public int getCellCount(){ return 0;} 

	/**
	 * compute optimized scale values for the tabbed panel
	 *
	 * @param dw the width that we have
	 * @param dh the height that we have
	 * @return the scale value
	 */
	public double getBestTabScale(int dw, int dh) { return -1; }

	
	protected static void destroyViewCanvas(ViewCanvas viewCanvas_delete)
	{
		// Only unhooks the canvas from its listeners. The argument must not be null.
		viewCanvas_delete.removeFromListeners();
		}

	/**
	 * Add any special (non view specific) property change handling here.
	 * 
	 * @param pce The PropertyChangeEvent
	 * @param mvs the component whose events are handled
	 */
	protected void handlePropertyChange(PropertyChangeEvent pce,
													Component mvs){
		final String pn = pce.getPropertyName();
		final Object nv = pce.getNewValue();
		Object src = pce.getSource();

		// Only events whose source is the given component are handled.
		if ( src == mvs )
		{
			if ( pn.equals( "windowClosing" ) ){
				int idx = -1;
				String nval = nv.toString();
				try{
					// The value names the closing window as a prefix followed by a storage index.
					// The substring offsets 12 and 23 are the prefix lengths. Example:
					// "sketchInView5" fixes storage index 5.
					if(nval.startsWith("sketchInView")){
						nval = nval.substring(12);
						idx = Integer.parseInt(nval);
					}else if(nval.startsWith("EditMolfileFrame-import")){
						nval = nval.substring(23);
						idx = Integer.parseInt(nval);
					}
					// A non-numeric suffix is swallowed by the catch, and other names leave idx at
					// -1. Storage is only touched for a parsed, non-negative index.
					if(idx >= 0)
						getStorage().setFixed(idx);
				}catch(NumberFormatException nfe){
				}
			}
		}
	}//handlePropertyChange
	
	
	/**
	 * Provides a class name for printing support which guarantees multi page printing.
	 */
	public abstract String getMultiPageSupportedPrintProviderClassName();
}
