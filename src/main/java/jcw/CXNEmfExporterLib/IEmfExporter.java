package jcw.CXNEmfExporterLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.SafeArray;
import com.inzoom.util.Guid;

public interface IEmfExporter extends IDispatch {
    /**
     * The interface id of IEmfExporter 
     */ 
    public static Guid IID = new Guid(-449008703, (short) 10667, (short) 18300, new char[] {  });

    /**
     * Additional parameters for export. The ChemTwain parameters can be specified here also.
     */ 
    public String getParams() throws ComJniException;

    /**
     * Additional parameters for export. The ChemTwain parameters can be specified here also.
     */ 
    public void setParams(String prms) throws ComJniException;

    /**
     * Contains the molecule data to be exported. The data can be mol, mdl binfile, xrxn, mrv or jpmxn (formats in string).
     */ 
    public String getMolecule() throws ComJniException;

    /**
     * Contains the molecule data to be exported. The data can be mol, mdl binfile, xrxn, mrv or jpmxn (formats in string).
     */ 
    public void setMolecule(String molecule) throws ComJniException;

    /**
     * The expected format of molecule data (String).A comma separated list of possible formats: MOL, RXN, CDX...
     */ 
    public String getFormat() throws ComJniException;

    /**
     * The expected format of molecule data (String).A comma separated list of possible formats: MOL, RXN, CDX...
     */ 
    public void setFormat(String format) throws ComJniException;

    /**
     * Exports molecule to EMF.
     * @return The EMF rendering of the molecule (as an encoded string).
     */ 
    public String exportToEMFString() throws ComJniException;

    /**
     * Exports molecule to EMF.
     * @return The EMF rendering of the molecule (as an binary SAFEARRAY).
     */ 
    public SafeArray exportToEMFBinary() throws ComJniException;

    /**
     * Exports molecule to EMF.
     * @param fName The EMF image is saved to file.
     */ 
    public void exportToFile(String fName) throws ComJniException;

    /**
     * Dispose the internals.
     */ 
    public void dispose() throws ComJniException;
}
