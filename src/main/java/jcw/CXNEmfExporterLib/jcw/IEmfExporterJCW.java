package jcw.CXNEmfExporterLib.jcw;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.SafeArray;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

import jcw.CXNEmfExporterLib.IEmfExporter;

public class IEmfExporterJCW extends IDispatchJCW implements IEmfExporter,IDispatch {
    /**
     * Creates a new IEmfExporter from output comPtr. The <i>adRef</i> parameter indicates weather or not the com pointer is already increased, indicating ownership of the pointer.
     * @param comPtr The object's unknown com pointer.
     * @param addRef  If true it increases the reference count.
     */
    public static IEmfExporter getIEmfExporterFromComPtr(int comPtr, boolean addRef) throws ComJniException {
        return(comPtr == 0) ? null : new IEmfExporterJCW(comPtr, addRef);
    }

    /**
     * Creates a new IEmfExporter from output comPtr and increments the reference count using AddRef.
     * @param comPtr The object's unknown com pointer.
     */
    public static IEmfExporter getIEmfExporterFromComPtr(int comPtr) throws ComJniException {
        return(comPtr == 0) ? null : new IEmfExporterJCW(comPtr);
    }

    /**
     * Creates a new IEmfExporter from output unknown. The unknown must be an instance of IEmfExporter, otherwise the method throws com.inzoom.comjni.ComJniException.
     * @param unknown The object's unknown instance.
     */
    public static IEmfExporter getIEmfExporterFromUnknown(IUnknown unknown) throws ComJniException {
        return(unknown == null) ? null : new IEmfExporterJCW(unknown);
    }

    /**
     * Creates a new IEmfExporter from output comPtr. The <i>autoRelease</i> parameter indicates whether to decrease the reference count using Release() (when this object is garbage collected) or not.
     * @param comPtr The object's unknown com pointer.
     * @param autoRelease  If true it decreases the reference count using Release.
     */
    public static IEmfExporter convertComPtrToIEmfExporter(int comPtr, boolean autoRelease) throws ComJniException {
        return(comPtr == 0) ? null : new IEmfExporterJCW(comPtr, true, autoRelease);
    }

    /**
     * Constructor using output comPtr. The <i>adRef</i> parameter indicates weather or not the com pointer is already increased, indicating ownership of the pointer.
     * @param comPtr The object's unknown com pointer.
     * @param addRef  If true it increases the reference count.
     */
    protected  IEmfExporterJCW(int comPtr, boolean addRef) throws ComJniException {
        super(comPtr, addRef);
    }

    /**
     * Constructor using output comPtr. It increases the reference count using AddRef.
     * @param comPtr The object's unknown com pointer.
     */
    protected  IEmfExporterJCW(int comPtr) throws ComJniException {
        super(comPtr, IEmfExporter.IID);
    }

    /**
     * Constructor using output comPtr and the given interface id.
     * @param comPtr The object's unknown com pointer.
     * @param iid The interface id.
     */
    protected  IEmfExporterJCW(int comPtr, Guid iid) throws ComJniException {
        super(comPtr, iid);
    }

    /**
     * Constructor using output comPtr. The <i>autoRelease</i> parameter indicates whether to decrease the reference count using Release() (when this object is garbage collected) or not.
     * @param comPtr The object's unknown com pointer.
     * @param addRef  If true it does not try to increase the reference count.
     * @param autoRelease  If true it Releases the com pointer when this object is garbage collected
     */
    protected  IEmfExporterJCW(int comPtr, boolean addRef, boolean autoRelease) throws ComJniException {
        super(comPtr, IEmfExporter.IID, autoRelease);
    }

    /**
     * Constructor using output comPtr and the given interface id.
     * @param comPtr The object's unknown com pointer.
     * @param iid The interface id.
     * @param autoRelease  If true it Releases the com pointer when this object is garbage collected
     */
    protected  IEmfExporterJCW(int comPtr, Guid iid, boolean autoRelease) throws ComJniException {
        super(comPtr, iid, autoRelease);
    }

    /**
     * Constructor using output unknown. The unknown must be an instance of IEmfExporter, otherwise the method throws com.inzoom.comjni.ComJniException.
     * @param unknown The object's unknown instance.
     */
    protected  IEmfExporterJCW(IUnknown unknown) throws ComJniException {
        super(unknown, IEmfExporter.IID);
    }

    /**
     * Constructor using output unknown and the given interface id.
     * @param unknown The object's unknown instance.
     * @param iid The interface id.
     */
    protected  IEmfExporterJCW(IUnknown unknown, Guid iid) throws ComJniException {
        super(unknown, iid);
    }

    /**
     * Additional parameters for export. The ChemTwain parameters can be specified here also.
     */ 
    public String getParams() throws ComJniException {
        String retVal = ((String)null);
        Variant[] vArgs = new Variant[1];
        vArgs[0]  = new Variant(retVal, (short) 8, true);
        vtblCall(28, vArgs, IEmfExporter.IID);
        retVal = vArgs[0].getString();
        for(int i=0;i<vArgs.length;i++) {
            vArgs[i].release();
        }
        return retVal;
    }

    /**
     * Additional parameters for export. The ChemTwain parameters can be specified here also.
     */ 
    public void setParams(String prms) throws ComJniException {
        Variant[] vArgs = new Variant[1];
        vArgs[0]  = new Variant(prms, (short) 8, false);
        vtblCall(32, vArgs, IEmfExporter.IID);
        for(int i=0;i<vArgs.length;i++) {
            vArgs[i].release();
        }
    }

    /**
     * Contains the molecule data to be exported. The data can be mol, mdl binfile, xrxn, mrv or jpmxn (formats in string).
     */ 
    public String getMolecule() throws ComJniException {
        String retVal = ((String)null);
        Variant[] vArgs = new Variant[1];
        vArgs[0]  = new Variant(retVal, (short) 8, true);
        vtblCall(36, vArgs, IEmfExporter.IID);
        retVal = vArgs[0].getString();
        for(int i=0;i<vArgs.length;i++) {
            vArgs[i].release();
        }
        return retVal;
    }

    /**
     * Contains the molecule data to be exported. The data can be mol, mdl binfile, xrxn, mrv or jpmxn (formats in string).
     */ 
    public void setMolecule(String molecule) throws ComJniException {
        Variant[] vArgs = new Variant[1];
        vArgs[0]  = new Variant(molecule, (short) 8, false);
        vtblCall(40, vArgs, IEmfExporter.IID);
        for(int i=0;i<vArgs.length;i++) {
            vArgs[i].release();
        }
    }

    /**
     * The expected format of molecule data (String).A comma separated list of possible formats: MOL, RXN, CDX...
     */ 
    public String getFormat() throws ComJniException {
        String retVal = ((String)null);
        Variant[] vArgs = new Variant[1];
        vArgs[0]  = new Variant(retVal, (short) 8, true);
        vtblCall(44, vArgs, IEmfExporter.IID);
        retVal = vArgs[0].getString();
        for(int i=0;i<vArgs.length;i++) {
            vArgs[i].release();
        }
        return retVal;
    }

    /**
     * The expected format of molecule data (String).A comma separated list of possible formats: MOL, RXN, CDX...
     */ 
    public void setFormat(String format) throws ComJniException {
        Variant[] vArgs = new Variant[1];
        vArgs[0]  = new Variant(format, (short) 8, false);
        vtblCall(48, vArgs, IEmfExporter.IID);
        for(int i=0;i<vArgs.length;i++) {
            vArgs[i].release();
        }
    }

    /**
     * Exports molecule to EMF.
     * @return The EMF rendering of the molecule (as an encoded string).
     */ 
    public String exportToEMFString() throws ComJniException {
        String retVal = ((String)null);
        Variant[] vArgs = new Variant[1];
        vArgs[0]  = new Variant(retVal, (short) 8, true);
        vtblCall(52, vArgs, IEmfExporter.IID);
        retVal = vArgs[0].getString();
        for(int i=0;i<vArgs.length;i++) {
            vArgs[i].release();
        }
        return retVal;
    }

    /**
     * Exports molecule to EMF.
     * @return The EMF rendering of the molecule (as an binary SAFEARRAY).
     */ 
    public SafeArray exportToEMFBinary() throws ComJniException {
        SafeArray retVal = ((SafeArray)null);
        Variant[] vArgs = new Variant[1];
        vArgs[0]  = new Variant(retVal, true);
        vtblCall(56, vArgs, IEmfExporter.IID);
        retVal = vArgs[0].getSafeArray();
        for(int i=0;i<vArgs.length;i++) {
            vArgs[i].release();
        }
        return retVal;
    }

    /**
     * Exports molecule to EMF.
     * @param fName The EMF image is saved to file.
     */ 
    public void exportToFile(String fName) throws ComJniException {
        Variant[] vArgs = new Variant[1];
        vArgs[0]  = new Variant(fName, (short) 8, false);
        vtblCall(60, vArgs, IEmfExporter.IID);
        for(int i=0;i<vArgs.length;i++) {
            vArgs[i].release();
        }
    }

    /**
     * Dispose the internals.
     */ 
    public void dispose() throws ComJniException {
        Variant[] vArgs = new Variant[0];
        vtblCall(64, vArgs, IEmfExporter.IID);
        for(int i=0;i<vArgs.length;i++) {
            vArgs[i].release();
        }
    }
}
