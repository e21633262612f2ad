package jcw.MarvinOLE;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

import java.util.Vector;

import jcw.MarvinOLE.impl.IMarvinOLEEventsHandlerImpl;
import jcw.MarvinOLE.jcw.IMarvinOLEJCW;

public class CMarvinOLEDoc extends IMarvinOLEJCW implements IMarvinOLE {
    public static Guid ClassID = new Guid(-373013751, (short) 14298, (short) 18578, new char[] {  });
    Vector eventHandlers = new Vector();
  
    /**
     * Creates a new CMarvinOLEDoc from output comPtr. The <i>adRef</i> parameter indicates weather or not the com pointer is already increased, indicating ownership of the pointer.
     * @param comPtr The object's unknown com pointer.
     * @param addRef  If true it increases the reference count.
     */
    public static CMarvinOLEDoc getCMarvinOLEDocFromComPtr(int comPtr, boolean addRef) throws ComJniException {
        return(comPtr == 0) ? null : new CMarvinOLEDoc(comPtr, addRef);
    }

    /**
     * Creates a new CMarvinOLEDoc from output comPtr and increments the reference count using AddRef.
     * @param comPtr The object's unknown com pointer.
     */
    public static CMarvinOLEDoc getCMarvinOLEDocFromComPtr(int comPtr) throws ComJniException {
        return(comPtr == 0) ? null : new CMarvinOLEDoc(comPtr);
    }

    /**
     * Creates a new CMarvinOLEDoc from output unknown. The unknown must be an instance of CMarvinOLEDoc, otherwise the method throws com.inzoom.comjni.ComJniException.
     * @param unknown The object's unknown instance.
     */
    public static CMarvinOLEDoc getCMarvinOLEDocFromUnknown(IUnknown unknown) throws ComJniException {
        return(unknown == null) ? null : new CMarvinOLEDoc(unknown);
    }

    /**
     * Creates a new CMarvinOLEDoc from output comPtr. The <i>autoRelease</i> parameter indicates whether to decrease the reference count using Release() (when this object is garbage collected) or not.
     * @param comPtr The object's unknown com pointer.
     * @param autoRelease  If true it decreases the reference count using Release.
     */
    public static CMarvinOLEDoc convertComPtrToCMarvinOLEDoc(int comPtr, boolean autoRelease) throws ComJniException {
        return(comPtr == 0) ? null : new CMarvinOLEDoc(comPtr, true, autoRelease);
    }

    /**
     * Constructor using output comPtr. The <i>adRef</i> parameter indicates weather or not the com pointer is already increased, indicating ownership of the pointer.
     * @param comPtr The object's unknown com pointer.
     * @param addRef  If true it increases the reference count.
     */
    protected  CMarvinOLEDoc(int comPtr, boolean addRef) throws ComJniException {
        super(comPtr, addRef);
    }

    /**
     * Constructor using output comPtr. It increases the reference count using AddRef.
     * @param comPtr The object's unknown com pointer.
     */
    protected  CMarvinOLEDoc(int comPtr) throws ComJniException {
        super(comPtr);
    }

    /**
     * Constructor using output comPtr. The <i>autoRelease</i> parameter indicates whether to decrease the reference count using Release() (when this object is garbage collected) or not.
     * @param comPtr The object's unknown com pointer.
     * @param addRef  If true it does not try to increase the reference count.
     * @param autoRelease  If true it Releases the com pointer when this object is garbage collected
     */
    protected  CMarvinOLEDoc(int comPtr, boolean addRef, boolean autoRelease) throws ComJniException {
        super(comPtr, addRef, autoRelease);
    }

    /**
     * Constructor using output unknown. The unknown must be an instance of CMarvinOLEDoc, otherwise the method throws com.inzoom.comjni.ComJniException.
     * @param unknown The object's unknown instance.
     */
    protected  CMarvinOLEDoc(IUnknown unknown) throws ComJniException {
        super(unknown);
    }

    /**
     * Creates a new CMarvinOLEDoc. You can specify a nonzero com context using the <i>clsContext</i> parameter. (Context is defined in COM.)
     * @param clsContext The com context of the object.
     */
    public  CMarvinOLEDoc(short clsContext) throws ComJniException {
        super(ComLib.coCreateInstance(ClassID, IDispatch.IID, clsContext), false);
    }

    /**
     * Creates a new CMarvinOLEDoc.
     */
    public  CMarvinOLEDoc() throws ComJniException {
        super(ComLib.coCreateInstance(ClassID, IDispatch.IID), false);
    }
    
    /**
     * Adds an eventlistener.
     * @param listener the listener class
     */
    public void addIMarvinOLEEventsListener(IMarvinOLEEvents listener) throws ComJniException{
    	IMarvinOLEEventsHandlerImpl impl = new IMarvinOLEEventsHandlerImpl(listener);
    	impl.advise(this, IMarvinOLEEvents.DIID);
    	eventHandlers.addElement(impl);
    }
    
    
    /**
     * Removes an eventlistener
     * @param listener the listener to be removed.
     */
    public void removeIMarvinOLEEventsListener(IMarvinOLEEvents listener) throws ComJniException{
    	int i=0;
    	
    	for(;i<eventHandlers.size();i++){
    		if(((IMarvinOLEEventsHandlerImpl)eventHandlers.elementAt(i)).listener == listener){
    			((IMarvinOLEEventsHandlerImpl)eventHandlers.elementAt(i)).unAdvise(this);
    			eventHandlers.removeElementAt(i);
    			return;    			
    		}    		
    	}
    	// listener was not registered
    	throw new IllegalArgumentException();
    }
}
