package jcw.CXNEmfExporterLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

import jcw.CXNEmfExporterLib.jcw.IEmfExporterJCW;

public class EmfExporter extends IEmfExporterJCW implements IEmfExporter {
    public static Guid ClassID = new Guid(1130298965, (short) 17860, (short) 17603, new char[] {  });

    /**
     * Creates a new EmfExporter from output comPtr. The <i>adRef</i> parameter indicates weather or not the com pointer is already increased, indicating ownership of the pointer.
     * @param comPtr The object's unknown com pointer.
     * @param addRef  If true it increases the reference count.
     */
    public static EmfExporter getEmfExporterFromComPtr(int comPtr, boolean addRef) throws ComJniException {
        return(comPtr == 0) ? null : new EmfExporter(comPtr, addRef);
    }

    /**
     * Creates a new EmfExporter from output comPtr and increments the reference count using AddRef.
     * @param comPtr The object's unknown com pointer.
     */
    public static EmfExporter getEmfExporterFromComPtr(int comPtr) throws ComJniException {
        return(comPtr == 0) ? null : new EmfExporter(comPtr);
    }

    /**
     * Creates a new EmfExporter from output unknown. The unknown must be an instance of EmfExporter, otherwise the method throws com.inzoom.comjni.ComJniException.
     * @param unknown The object's unknown instance.
     */
    public static EmfExporter getEmfExporterFromUnknown(IUnknown unknown) throws ComJniException {
        return(unknown == null) ? null : new EmfExporter(unknown);
    }

    /**
     * Creates a new EmfExporter from output comPtr. The <i>autoRelease</i> parameter indicates whether to decrease the reference count using Release() (when this object is garbage collected) or not.
     * @param comPtr The object's unknown com pointer.
     * @param autoRelease  If true it decreases the reference count using Release.
     */
    public static EmfExporter convertComPtrToEmfExporter(int comPtr, boolean autoRelease) throws ComJniException {
        return(comPtr == 0) ? null : new EmfExporter(comPtr, true, autoRelease);
    }

    /**
     * Constructor using output comPtr. The <i>adRef</i> parameter indicates weather or not the com pointer is already increased, indicating ownership of the pointer.
     * @param comPtr The object's unknown com pointer.
     * @param addRef  If true it increases the reference count.
     */
    protected  EmfExporter(int comPtr, boolean addRef) throws ComJniException {
        super(comPtr, addRef);
    }

    /**
     * Constructor using output comPtr. It increases the reference count using AddRef.
     * @param comPtr The object's unknown com pointer.
     */
    protected  EmfExporter(int comPtr) throws ComJniException {
        super(comPtr);
    }

    /**
     * Constructor using output comPtr. The <i>autoRelease</i> parameter indicates whether to decrease the reference count using Release() (when this object is garbage collected) or not.
     * @param comPtr The object's unknown com pointer.
     * @param addRef  If true it does not try to increase the reference count.
     * @param autoRelease  If true it Releases the com pointer when this object is garbage collected
     */
    protected  EmfExporter(int comPtr, boolean addRef, boolean autoRelease) throws ComJniException {
        super(comPtr, addRef, autoRelease);
    }

    /**
     * Constructor using output unknown. The unknown must be an instance of EmfExporter, otherwise the method throws com.inzoom.comjni.ComJniException.
     * @param unknown The object's unknown instance.
     */
    protected  EmfExporter(IUnknown unknown) throws ComJniException {
        super(unknown);
    }

    /**
     * Creates a new EmfExporter. You can specify a nonzero com context using the <i>clsContext</i> parameter. (Context is defined in COM.)
     * @param clsContext The com context of the object.
     */
    public  EmfExporter(short clsContext) throws ComJniException {
        super(ComLib.coCreateInstance(ClassID, IEmfExporter.IID, clsContext), false);
    }

    /**
     * Creates a new EmfExporter.
     */
    public  EmfExporter() throws ComJniException {
        super(ComLib.coCreateInstance(ClassID, IEmfExporter.IID), false);
    }
}
