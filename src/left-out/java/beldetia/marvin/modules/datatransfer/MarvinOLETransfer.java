/*
 * Puts a molecule on the Windows clipboard as an OLE document and reads a molecule back from it,
 * through COM objects reached via Jacozoom. Each constructor runs init, which starts Jacozoom,
 * checks that an OLE document object can be created, keeps a LibInfo object alive in a static
 * holder through ensureState, and picks the EMF hand-over style from the library version.
 * getDataToClipboard builds an EMF picture, fills a fresh OLE document with mol, mrv and picture
 * data, and pushes it to the clipboard. getDataFromClipboard pulls a string back and parses it.
 * The static holder and its enable flag are shared by all instances, so disabling permanent OLE
 * once affects every later transfer.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modules.win.Jacozoom;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;
import beldetia.util.ImageExportUtil;

import com.inzoom.comjni.SafeArray;
import com.inzoom.comjni.Variant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.logging.Logger;

import jcw.MarvinOLE.CMarvinOLEDoc;
import jcw.MarvinOLE.LibInfo;

public class MarvinOLETransfer {

    /**
     * Set only by the two-argument constructor; the export path dereferences it, so export needs
     * that constructor.
     */
    private Molecule molecule = null;

    /**
     * Settings for the EMF picture; createEMFData writes the "transbg" entry into this same
     * object, so the caller's Properties are changed.
     */
    private Properties properties = null;

    /**
     * Shared by all instances; disablePermanentOLE, ensureState and createLibInfo can clear it,
     * and nothing in this class sets it back to true.
     */
    private static boolean permanentOLESupported = true;

    /**
     * Holds a LibInfo COM object between transfers; it is typed Object and cast at each use, and
     * removeOLEReference releases it and sets it to null.
     */
    private static Object OLEReferenceHolder = null;
    
    /**
     * Cleared by setNewEMFStreamUsage when the library version is too old or cannot be read; it
     * chooses between a SafeArray picture stream and the string form made by
     * convertEMFByteArrToString.
     */
    private boolean newEMFStreamSupported = true;
    
    private static Logger log = ClipboardHandler.getLog();
    
    MarvinOLETransfer() throws IOException {
        
    	log.entering("MarvinOLETransfer", "MarvinOLETransfer()");
        // init may throw IOException or the unchecked MissingResourceException, so construction
        // fails when the OLE server cannot be used.
        init();
        log.exiting("MarvinOLETransfer", "MarvinOLETransfer()");
    }

    MarvinOLETransfer(Molecule mol, Properties props) throws IOException {
        log.entering("MarvinOLETransfer", "MarvinOLETransfer(mol,props)");
        init();
        this.molecule = mol;
        this.properties = props;
        log.exiting("MarvinOLETransfer", "MarvinOLETransfer");
    }

    public static void disablePermanentOLE() {
        log.entering("MarvinOLETransfer", "disablePermanentOLE");
    	// Clearing the flag first makes every later ensureState return at once; the held reference
    	// is then released.
    	permanentOLESupported = false;
        removeOLEReference();
        log.exiting("MarvinOLETransfer", "diablePermanentOLE");
    }

    public static void removeOLEReference() {
        log.entering("MarvinOLETransfer", "removeOLEReference");
    	if (OLEReferenceHolder != null) {
            log.fine("OLEReferenceHolder is not null release resources.");
            try {
                
                // The value returned by release is only logged.
                int i = ((LibInfo) OLEReferenceHolder).release();
                log.fine("OLEReferencesHolder released. release()="+i);
            } catch (Throwable e) {
                log.throwing("MarvinOLETransfer", "removeOLEReference", e);
            } finally { 
                log.fine("Set OLE reference to null to release java representer also.");
                OLEReferenceHolder = null;
                
            }
        }
    }
    
    private void init() throws IOException {
        log.entering("MarvinOLETransfer", "init");
    	try {
        	log.fine("Starting Jacozom");
        	Jacozoom.start();
            log.fine("Jacozoom started");
        } catch (IOException ioEx) {
        	log.throwing("MarvinOLETransfer", "init", ioEx);
        	// The original exception is replaced, so callers see only this message.
        	throw new IOException("Jacozoom is not suported on this platform.");
        }
        
        try {
            log.fine("Create temporary instance from OLEDoc to check it is realy working.");
            // Creating and releasing a throwaway document checks that the OLE server can be
            // created before any transfer; any failure, linkage errors included, becomes an
            // unchecked MissingResourceException.
            CMarvinOLEDoc temp = new CMarvinOLEDoc();
            temp.release();
            log.fine("Temporary OLEDoc released.");
        } catch (Throwable e) {
            log.throwing("MarvinOLETransfer", "init", e);
            throw new MissingResourceException(
                "Cannot create CmarvinOLEServerDoc: marvinOLEServer.exe may be not registered",
                "MarvinOLEServer", "");
        }
        ensureState();
        try {
            // A failed version check only turns off the picture stream and does not stop
            // construction.
            setNewEMFStreamUsage();
        } catch (Throwable t) {
            log.throwing("MarvinOLETransfer", "init", t);
        }
    }
    
    /**
     * Checks the version of the OLE library and disables the EMF picture
     * stream if that version does not support it.
     */
    private void setNewEMFStreamUsage() {
        log.entering("MarvinOLETransfer", "setNewEMFStreamUsage");
        try {   
            log.fine("Getting OLE version.");
            LibInfo li = new LibInfo();
            // Example: "2.4.1" gives major 2 and minor 4, so the stream stays on; "1.9" or "2.1"
            // turn it off; a version with no dot throws on the split index and is caught below,
            // which also turns it off.
            String version = li.getVersion(); 
            log.fine("OLE version string:"+version);
            // This LibInfo is separate from the one kept in OLEReferenceHolder and is released
            // right after use.
            li.release();
            log.fine("Info object released.");
            // Only major version 2 with a minor version of 3 or more keeps the EMF picture stream;
            // any other major or a minor below 3 falls back to the string form.
            if (Integer.valueOf(version.split("\\.")[0]).intValue() != 2 ||
                    Integer.valueOf(version.split("\\.")[1]).intValue() < 3) {
                log.fine("New EMF stream not supported.");
                newEMFStreamSupported = false;
            }       
            
        } catch (Throwable t) {
            log.throwing("MarvinOLETransfer", "setNewEMFStreamUsage", t);
            newEMFStreamSupported = false;
            log.fine("New EMF stream not supported");
        }
        log.exiting("MarvinOLETransfer", "setNewEMFStreamUsage");
    }
    
    boolean getDataToClipboard() {
        try {
            ensureState();
            // The picture is built once, before the loop; its exceptions reach the outer
            // MolExportException and IOException handlers.
            byte[] emf = createEMFData();
            CMarvinOLEDoc mOLEDoc = null;
            SafeArray sArray = null;
            Variant var = null;
            boolean emfOleCreated = false;
            // The loop ends after the clipboard write; a failed attempt is logged and reported by
            // returning false.
            do {
                try {
                    mOLEDoc = new CMarvinOLEDoc();
                    // The mrv text is taken from the whole document when the molecule belongs to
                    // one, otherwise from the molecule itself.
                    mOLEDoc.setMOLData(molecule.toFormat("mol"));
                    if (molecule.getDocument()!= null) {
                        mOLEDoc.setMrvData(molecule.getDocument().exportToFormat("mrv"));
                    } else {
                        mOLEDoc.setMrvData(molecule.exportToFormat("mrv"));
                    }
                    if (newEMFStreamSupported) {
                        sArray = new SafeArray(emf);
                        var = new Variant();
                        var.setSafeArray(sArray);
                        mOLEDoc.setEMFPictureStream(var);
                    } else {
                        // With older libraries the EMF bytes travel as a string, passed together
                        // with its length.
                        String emfStr = convertEMFByteArrToString(emf);
                        mOLEDoc.setEMFDatas(emfStr, emfStr.length());
                    }  
                    mOLEDoc.oleToClipboard();
                    emfOleCreated = true;
                } catch (Exception e) {
                    log.throwing("MarvinOLETransfer", "getDataToClipboard", e);
                    break;
                } finally {
                    // The COM document is released after each attempt; release failures of the
                    // SafeArray and Variant are swallowed so they do not hide the result.
                    if (mOLEDoc != null) {
                        mOLEDoc.release();
                        mOLEDoc = null;
                    }
                    if (sArray != null) {
                        try {
                            sArray.release();
                        } catch (Exception e) {}
                    }
                    if (var != null) {
                        try {
                            var.clear();
                            var.release();
                        } catch (Exception e) {}
                    }
                }
            } while (!emfOleCreated);
            return emfOleCreated;
        } catch (NoClassDefFoundError e) {
        	throw new MissingResourceException(
                "Cannot load CmarvinOleServerDoc", "MarvinOLETransfer", "");
        } catch (UnsatisfiedLinkError e) {
        	throw new MissingResourceException("Cannot load izmjnicom.dll:"
                    + e.getMessage(), "MarvinOLETransfer", "");
        } catch (MolExportException e) {
        	throw new IllegalArgumentException(
                    "The given Molecule cannot exported");
        } catch (IOException e) {
        	throw new IllegalStateException("IO operation failed");
        }
    }

    Object getDataFromClipboard() {
        ensureState();
        String molStr = null;
        try {
            CMarvinOLEDoc loDoc = new CMarvinOLEDoc();
            // A link failure is printed to standard error and any other exception is ignored; both
            // leave molStr null.
            molStr = loDoc.oleFromClipboard();
            loDoc.release();
        } catch (UnsatisfiedLinkError e) {
            System.err.println("Cannot load izmjnicom.dll:" + e.getMessage());
        } catch (Exception e) {
        }
        if (molStr != null) {
            try {
                // getBytes uses the platform default charset, and no format is named for the
                // importer.
                ByteArrayInputStream bIn = new ByteArrayInputStream(molStr
                        .getBytes());
                return MolLoader.createImporter(new MolInputStream(bIn, null),
                        null).readMol(null);
            } catch (MolFormatException e) {
                return null;
            } catch (IOException e) {
                return null;
            } catch (MRecordParseException e) {
                return null;
            }
        }
        return null;
    }

    private byte[] createEMFData() throws MolExportException, IOException,
            NullPointerException {
        properties.setProperty("transbg", "true");
        // The exporter parameter is built from the "emf:ole," format, the properties and the
        // molecule's document, and both exporters below use it.
        String fname = ImageExportUtil.createImageExporterParameter(properties,
                "emf:ole,", molecule.getDocument());
        byte[] emf = null;
        // Native EMF creation is tried only on Windows, from the molecule's mrv text.
        if (Environment.MSWINDOWS) {
            emf = ImageExportUtil.createEMF(molecule.toFormat("mrv"), fname);
        }

        if (emf == null) { // fallback when no native EMF was created
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            // MolExporter writes the molecule into memory with the same parameter; close is called
            // before the bytes are taken.
            MolExporter me = new MolExporter(bOut, fname);
            me.write(molecule);
            me.close();
            emf = bOut.toByteArray();
        }
        if (emf == null) {
            throw new NullPointerException("emf array is empty");
        }
        return emf;
    }

    /**
     * Encodes each byte as a value byte plus a flag byte: non-negative bytes are kept with flag
     * 0x00, and negative bytes get 128 added with flag 0x01. Example: 0x41 becomes 0x41,0x00 and
     * -1 becomes 127,0x01, so the array is twice the input length.
     */
    private String convertEMFByteArrToString(byte[] emf) {
        byte[] emfStrArr = new byte[emf.length * 2];
        for (int i = 0; i < emf.length; i++) {
            if (emf[i] < 0) {
                emfStrArr[2 * i] = (byte) (emf[i] + 128);
                emfStrArr[2 * i + 1] = 0x01;
            } else {
                emfStrArr[2 * i] = emf[i];
                emfStrArr[2 * i + 1] = 0x00;
            }
        }
        // The byte pairs are decoded with the platform default charset, so the length later passed
        // to setEMFDatas follows that decoding.
        return new String(emfStrArr);
    }
    
    /**
     * While permanent OLE is enabled, keeps a LibInfo in the static holder that answers
     * getVersion; a missing or failing object is created again and checked again, and if no
     * version can be read, permanent OLE is turned off for all later calls and the holder is
     * cleared.
     */
    private void ensureState() {
    	log.entering("MarvinOLETransfer", "ensureState");
    	if (!permanentOLESupported) {
            log.fine("Permanent OLE not supported not storing a reference on it.");
            log.exiting("MarvinOLETransfer", "ensureState");
            return;
        }
    	String version = null;
         
        if (OLEReferenceHolder == null) {
            log.fine("OLE reference holder is null.");
        	createLibInfo();
            try {
                version = ((LibInfo) OLEReferenceHolder).getVersion();
                log.fine("Reference is stored.");
                
            } catch (Exception e) {
                log.throwing("MarvinOLETransfer", "ensureState", e);
            	// When the first getVersion on a new object fails, one more object replaces it.
            	createLibInfo();
            }
        } else {
            log.fine("OLEReference is not null.");
        	try {
                version = ((LibInfo) OLEReferenceHolder).getVersion();
                log.fine("Reference stores valid value.");
            } catch (Exception e) {
                log.throwing("MarvinOLETransfer", "ensureState", e);
                log.fine("Reference is invalid, recreating OLEServer.");
            	createLibInfo();
            }
        }

        // Final check: the object now held must answer getVersion, otherwise permanent OLE is
        // disabled.
        if (OLEReferenceHolder != null) {
            try {
                version = ((LibInfo) OLEReferenceHolder).getVersion();
            } catch (Exception e) {
                permanentOLESupported = false;
                OLEReferenceHolder = null;
            }
        }
        // version also stays null when createLibInfo could not create any object.
        if (version == null) {
            log.fine("Permanent OLE cannot be started. Disabling for next time.");
            permanentOLESupported = false;
            OLEReferenceHolder = null;
        }
        log.exiting("MarvinOLETransfer", "ensureState");
    }    
    
    private void createLibInfo() {
        log.entering("MarvinOLETransfer", "createLibInfo");
        // A creation failure disables permanent OLE for good and clears the holder.
        if (permanentOLESupported) {
            log.fine("Permanent OLE supported creating and store reference.");
            
            try {
                OLEReferenceHolder = new LibInfo();
                log.fine("Reference created and stored.");
            } catch (Exception e) {
                log.fine("Permanent OLE LibInfo object cannot be created. Disabling for nex time.");
                permanentOLESupported = false;
                OLEReferenceHolder = null;
            }
        }
        log.exiting("MarvinOLETransfer", "createLibInfo");
    }
}
