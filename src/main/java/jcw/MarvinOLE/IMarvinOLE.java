package jcw.MarvinOLE;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.SafeArray;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface IMarvinOLE extends IDispatch {
    /**
     * The interface id of IMarvinOLE 
     */ 
    public static Guid DIID = new Guid(1403355522, (short) 8138, (short) 20036, new char[] {  });

    /**
     * Returns the name of the managed object (molecule or reaction). You don't need it very often.
     */ 
    public String getName() throws ComJniException;

    /**
     * Sets the name of the managed object (molecule or reaction). You don't need it very often.
     * A default name is given by the class (mol1...mol9 in case of molecules and rxn1...rxn9 in case of reactions).
     */ 
    public void setName(String pVal) throws ComJniException;

    /**
     * Returns the edited  molecule  or reaction in mrv format. Should be used with IMarvinJchem interfaces.
     */ 
    public String getMrvData() throws ComJniException;

    /**
     * Sets the editable data of the object.
     * @param pVal the mrv data.
     */ 
    public void setMrvData(String pVal) throws ComJniException;

    /**
     * Sets the displayed molecule or reaction to the clipboard. The clipboard contains the molecule image together with mol or rxn format.
     */ 
    public void oleToClipboard() throws ComJniException;

    /**
     * Replaces the displayed molecule or reaction with data on the clipboard. A mrv, mol or rxn format of data is expected.
     */ 
    public String oleFromClipboard() throws ComJniException;

    /**
     * Sets the image to be edited from EMF data.
     */ 
    public void setEMFDatas(String pStr, int pShort) throws ComJniException;

    /**
     * Sets the image to be edited from MOL data.
     */ 
    public void setMOLData(String pVal) throws ComJniException;

    /**
     * Starts MarvinXView for editing the object. If 0 represented as an argument, then editing is blocked, and returns the EMF data immediately.
     */ 
    public int edit(int showDialog) throws ComJniException;

    /**
     * Sets the image to be rendered in MS Office from EMF.
     */ 
    public void close() throws ComJniException;

    /**
     * Renders the molecule or reaction image into filename
     */ 
    public void renderToFile(String filename) throws ComJniException;

    /**
     * Returns the image data in EMF format and the native format for use with IMarvinOLEServer objects for moleculeType (object class name, binary data of the object).
     */ 
    public SafeArray getEMFPictureStream() throws ComJniException;

    /**
     * Redisplays the controlled instance.
     */ 
    public void refresh() throws ComJniException;

    /**
     * Sets the EMF picture stream of the object.
     */ 
    public void setEMFPictureStream(Variant stream) throws ComJniException;
}
