package jcw.MarvinOLE;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

import jcw.MarvinOLE.jcw.ILibInfoJCW;

public class LibInfo extends ILibInfoJCW implements ILibInfo {
    public static Guid ClassID = new Guid(-811514197, (short) -10457, (short) 19793, new char[] {  });

    /**
     * Creates a new LibInfo from output comPtr. The <i>adRef</i> parameter indicates weather or not the com pointer is already increased, indicating ownership of the pointer.
     * @param comPtr The object's unknown com pointer.
     * @param addRef  If true it increases the reference count.
     */
    public static LibInfo getLibInfoFromComPtr(int comPtr, boolean addRef) throws ComJniException {
        return(comPtr == 0) ? null : new LibInfo(comPtr, addRef);
    }

    /**
     * Creates a new LibInfo from output comPtr and increments the reference count using AddRef.
     * @param comPtr The object's unknown com pointer.
     */
    public static LibInfo getLibInfoFromComPtr(int comPtr) throws ComJniException {
        return(comPtr == 0) ? null : new LibInfo(comPtr);
    }

    /**
     * Creates a new LibInfo from output unknown. The unknown must be an instance of LibInfo, otherwise the method throws com.inzoom.comjni.ComJniException.
     * @param unknown The object's unknown instance.
     */
    public static LibInfo getLibInfoFromUnknown(IUnknown unknown) throws ComJniException {
        return(unknown == null) ? null : new LibInfo(unknown);
    }

    /**
     * Creates a new LibInfo from output comPtr. The <i>autoRelease</i> parameter indicates whether to decrease the reference count using Release() (when this object is garbage collected) or not.
     * @param comPtr The object's unknown com pointer.
     * @param autoRelease  If true it decreases the reference count using Release.
     */
    public static LibInfo convertComPtrToLibInfo(int comPtr, boolean autoRelease) throws ComJniException {
        return(comPtr == 0) ? null : new LibInfo(comPtr, true, autoRelease);
    }

    /**
     * Constructor using output comPtr. The <i>adRef</i> parameter indicates weather or not the com pointer is already increased, indicating ownership of the pointer.
     * @param comPtr The object's unknown com pointer.
     * @param addRef  If true it increases the reference count.
     */
    protected  LibInfo(int comPtr, boolean addRef) throws ComJniException {
        super(comPtr, addRef);
    }

    /**
     * Constructor using output comPtr. It increases the reference count using AddRef.
     * @param comPtr The object's unknown com pointer.
     */
    protected  LibInfo(int comPtr) throws ComJniException {
        super(comPtr);
    }

    /**
     * Constructor using output comPtr. The <i>autoRelease</i> parameter indicates whether to decrease the reference count using Release() (when this object is garbage collected) or not.
     * @param comPtr The object's unknown com pointer.
     * @param addRef  If true it does not try to increase the reference count.
     * @param autoRelease  If true it Releases the com pointer when this object is garbage collected
     */
    protected  LibInfo(int comPtr, boolean addRef, boolean autoRelease) throws ComJniException {
        super(comPtr, addRef, autoRelease);
    }

    /**
     * Constructor using output unknown. The unknown must be an instance of LibInfo, otherwise the method throws com.inzoom.comjni.ComJniException.
     * @param unknown The object's unknown instance.
     */
    protected  LibInfo(IUnknown unknown) throws ComJniException {
        super(unknown);
    }

    /**
     * Creates a new LibInfo. You can specify a nonzero com context using the <i>clsContext</i> parameter. (Context is defined in COM.)
     * @param clsContext The com context of the object.
     */
    public  LibInfo(short clsContext) throws ComJniException {
        super(ComLib.coCreateInstance(ClassID, IDispatch.IID, clsContext), false);
    }

    /**
     * Creates a new LibInfo.
     */
    public  LibInfo() throws ComJniException {
        super(ComLib.coCreateInstance(ClassID, IDispatch.IID), false);
    }
}
