/*
 * Moves molecules between Marvin and the Windows clipboard through a COM OLE document object. Each
 * constructor starts the Jacozoom bridge and proves an OLE document can be created.
 * getDataToClipboard then fills a fresh document with mol, mrv and EMF picture data and puts it on
 * the clipboard, while getDataFromClipboard reads mrv text back and imports it. While permanent
 * OLE is allowed, a static LibInfo reference stays open across instances; ensureState checks or
 * recreates it before each transfer, and a failure switches the shared flag off. Each instance
 * also picks, from the library version, how the EMF picture is handed over.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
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
	// //////////////////////////////////////////////////////////////
	// MEMBER VARIABLES
	// //////////////////////////////////////////////////////////////

	private Molecule molecule = null;
	/**
	 * Only the two-argument constructor sets molecule and properties, and copying reads both.
	 */
	private Properties properties = null;
	/**
	 * Shared by all instances; nothing in this class sets it back to true once cleared.
	 */
	private static boolean permanentOLESupported = true;
	/**
	 * Kept as Object and cast to LibInfo at each use.
	 */
	private static Object OLEReferenceHolder = null;
	/**
	 * Decided once per instance by setNewEMFStreamUsage during init.
	 */
	private boolean newEMFStreamSupported = true;
	private static Logger log = ClipboardHandler.getLog();
	
	// //////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	// //////////////////////////////////////////////////////////////

	MarvinOLETransfer() throws IOException {
		log.entering("MarvinOLETransfer",
				"MarvinOLETransfer()");
		// init can fail with IOException (Jacozoom cannot start) or MissingResourceException (no
		// OLE document).
		init();
		log.exiting("MarvinOLETransfer",
				"MarvinOLETransfer()");

	}

	MarvinOLETransfer(Molecule mol, Properties props) throws IOException {
		log.entering("MarvinOLETransfer",
				"MarvinOLETransfer(mol,props)");
		init();
		molecule = mol;
		properties = props;
		log.exiting("MarvinOLETransfer",
				"MarvinOLETransfer");

	}

	// //////////////////////////////////////////////////////////////
	// STATIC METHODS
	// //////////////////////////////////////////////////////////////

	public static void disablePermanentOLE() {
		log.entering("MarvinOLETransfer",
				"disablePermanentOLE");
		// The flag is cleared before the release, so a later ensureState will not rebuild the
		// reference.
		permanentOLESupported = false;
		removeOLEReference();
		log.exiting("MarvinOLETransfer",
				"diablePermanentOLE");

	}

	public static void removeOLEReference() {
		log.entering("MarvinOLETransfer",
				"removeOLEReference");
		if (OLEReferenceHolder != null) {
			log.fine("OLEReferenceHolder is not null release resources.");
			try {
				// The finally block drops the holder even when release throws, so a broken
				// reference is never reused.
				int retVal = ((LibInfo) OLEReferenceHolder).release();
				log.fine("OLEReferencesHolder released. release()=" + retVal);
			} catch (Throwable t) {
				log.throwing("MarvinOLETransfer",
						"removeOLEReference", t);
			} finally {
				log.fine("Set OLE reference to null to release java representer also.");
				OLEReferenceHolder = null;
			}
		}

	}

	// //////////////////////////////////////////////////////////////
	// PRIVATE METHODS
	// //////////////////////////////////////////////////////////////

	private void init() throws IOException {
		log.entering("MarvinOLETransfer",
				"init");
		try {
			log.fine("Starting Jacozom");
			Jacozoom.start();
			log.fine("Jacozoom started");
		} catch (IOException ioexc) {
			log.throwing("MarvinOLETransfer", "init",
					ioexc);
			throw new IOException("Jacozoom is not suported on this platform.");
		}
		try {
			log.fine("Create temporary instance from OLEDoc to check it is realy working.");
			(new CMarvinOLEDoc()).release();
			log.fine("Temporary OLEDoc released.");
		} catch (Throwable t) {
			log.throwing("MarvinOLETransfer", "init",
					t);
			throw new MissingResourceException(
					"Cannot create CmarvinOLEServerDoc: marvinOLEServer.exe may be not registered",
					"MarvinOLEServer", "");
		}
		ensureState();
		// setNewEMFStreamUsage already catches every Throwable, so version problems never stop
		// construction.
		try {
			setNewEMFStreamUsage();
		} catch (Throwable t) {
			log.throwing("MarvinOLETransfer",
					"init", t);
		}
	}

	private void setNewEMFStreamUsage() {
		log.entering("MarvinOLETransfer",
				"setNewEMFStreamUsage");
		LibInfo info;
		try {
			log.fine("Getting OLE version.");
			info = new LibInfo();
			String version = info.getVersion();
			log.fine("OLE version string:" + version);
			info.release();
			log.fine("Info object released.");
			String[] parts = version.split("\\.");
			// For "2.5" the major 2 is not above 2 and the minor 5 is not below 3, so the new
			// stream stays on. "3.0" and "2.1" both turn it off. A version without a dot throws
			// and is handled below.
			if (Integer.valueOf(parts[0]) > 2 || Integer.valueOf(parts[1]) < 3) {
				log.fine("New EMF stream not supported.");
				newEMFStreamSupported = false;
			}
		} catch (Throwable exc) {
			log.throwing("MarvinOLETransfer",
					"setNewEMFStreamUsage", exc);
			// Any failure, including a null or unparsable version, falls back to the string form.
			newEMFStreamSupported = false;
			log.fine("New EMF stream not supported");
		}
		log.exiting("MarvinOLETransfer",
				"setNewEMFStreamUsage");

	}

	// //////////////////////////////////////////////////////////////
	// ACCESSOR METHODS
	// //////////////////////////////////////////////////////////////

	boolean getDataToClipboard() {

		try {
			ensureState();
			byte[] emfData = null;
			SafeArray safeArr = null;
			Variant vtnt = null;
			// The EMF data is built before the loop, so its export and IO errors reach the outer
			// handlers below.
			emfData = createEMFData();
			boolean copySuccessful = false;
			CMarvinOLEDoc oleDoc = null;

			// tries the OLE copy; a failure is logged and reported by returning false
			while (!copySuccessful) {
				try {
					oleDoc = new CMarvinOLEDoc();
					oleDoc.setMOLData(molecule.toFormat("mol"));
					// When the molecule belongs to a document, the whole document is exported as
					// mrv, not the molecule alone.
					if (molecule.getDocument() != null) {
						oleDoc.setMrvData(molecule.getDocument()
								.exportToFormat("mrv"));
					} else {
						oleDoc.setMrvData(molecule.exportToFormat("mrv"));
					}
					if (newEMFStreamSupported) {
						safeArr = new SafeArray(emfData);
						vtnt = new Variant();
						vtnt.setSafeArray(safeArr);
						oleDoc.setEMFPictureStream(vtnt);
					} else {
						// Older servers take the EMF bytes packed into a string, passed with that
						// string's length.
						String tmpStr = convertEMFByteArrToString(emfData);
						oleDoc.setEMFDatas(tmpStr, tmpStr.length());
					}
					oleDoc.oleToClipboard();
					copySuccessful = true;
				} catch (Exception excp) {
					copySuccessful = false;
					log.throwing("MarvinOLETransfer",
							"getDataToClipboard", excp);
					return false;
				} finally {
					// This runs both after success and on the early return, so COM objects are
					// always released. Release errors for the array and the variant are ignored.
					if (oleDoc != null) {
						oleDoc.release();
						oleDoc = null;
					}

					if (safeArr != null) {
						try {
							safeArr.release();
						} catch (Exception e) {

						}

					}
					if (vtnt != null) {
						try {
							vtnt.clear();
							vtnt.release();

						} catch (Exception e) {

						}
					}

				}

			}
		} catch (NoClassDefFoundError ncdfe) {
			// Linkage and export failures become unchecked exceptions, so callers need no checked
			// handling.
			throw new MissingResourceException(
					"Cannot load CmarvinOleServerDoc", "MarvinOLETransfer", "");
		} catch (UnsatisfiedLinkError ule) {
			throw new MissingResourceException("Cannot load izmjnicom.dll:"
					+ ule.getMessage(), "MarvinOLETransfer", "");
		} catch (MolExportException me) {
			throw new IllegalArgumentException("The given Molecule cannot "
					+ "exported");
		} catch (IOException ioe) {
			throw new IllegalStateException("IO operation failed");
		}
		return true;
	}

	Object getDataFromClipboard() {
		ensureState();
		CMarvinOLEDoc oleDoc = null;
		String mrvData = null;
		try {

			oleDoc = new CMarvinOLEDoc();
			// Any failure here leaves mrvData null, and the method then returns null.
			mrvData = oleDoc.oleFromClipboard();
			oleDoc.release();

		} catch (UnsatisfiedLinkError ule) {
			System.err.println("Cannot load izmjnicom.dll:" + ule.getMessage());
		} catch (Exception excp) {

		}

		if (mrvData != null) {
			try {
				// The text becomes bytes in the platform default charset before the format is
				// detected.
				ByteArrayInputStream bais = new ByteArrayInputStream(mrvData
						.getBytes());
				MolInputStream is = new MolInputStream(bais, null);
				MolImporter mi = MolLoader.createImporter(is, null);
				// Only the first molecule of the clipboard data is returned.
				return mi.readMol(null);
			} catch (MolFormatException mfe) {
				return null;
			} catch (IOException ioe) {
				return null;
			}
		}
		return null;
	}

	// //////////////////////////////////////////////////////////////
	// PRIVATE METHODS
	// /////////////////////////////////////////////////////////////

	/**
	 * Creates the EMF image of the molecule.
	 * 
	 * @return the EMF image data of the molecule
	 */
	private byte[] createEMFData() throws MolExportException, IOException,
			NullPointerException {
		// This writes into the caller's Properties object itself, so the setting stays after the
		// call.
		properties.setProperty("transbg", "true");
		String createParam = ImageExportUtil.createImageExporterParameter(
				properties, "emf:ole,", molecule.getDocument());
		byte[] emfArray = null;
		// On Windows the native EMF route from mrv is tried first. If it yields null, or on other
		// platforms, MolExporter writes EMF into memory.
		if (Environment.MSWINDOWS) {
			emfArray = ImageExportUtil.createEMF(molecule.toFormat("mrv"),
					createParam);
		}
		if (emfArray == null) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			MolExporter exporter = new MolExporter(os, createParam);
			exporter.write(molecule);
			exporter.close();
			emfArray = os.toByteArray();
		}
		if (emfArray == null) {
			throw new NullPointerException("emf array is empty");
		} else {
			return emfArray;
		}
	}

	private String convertEMFByteArrToString(byte[] arr) {
		// Each byte becomes a value byte plus a flag byte. For example, -56 becomes 72 (-56 + 128)
		// with flag 0x01, and 65 stays 65 with flag 0x00, so the output is twice as long.
		byte[] newarr = new byte[arr.length * 2];
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] < 0) {
				newarr[2 * i] = (byte) (arr[i] + 128);
				newarr[2 * i + 1] = 0x01;
			} else {
				newarr[2 * i] = arr[i];
				newarr[2 * i + 1] = 0x00;
			}
		}
		return new String(newarr);
	}

	private void ensureState() {
		log.entering("MarvinOLETransfer", "ensureState");
		if (!permanentOLESupported) {
			log.fine("Permanent OLE not supported not storing a reference on it.");
			log.exiting("MarvinOLETransfer",
					"ensureState");
			return;
		}
		String version = null;
		// With no reference yet, one is created and probed. A failed probe gets one more create
		// attempt.
		if (OLEReferenceHolder == null) {
			log.fine("OLE reference holder is null.");
			createLibInfo();
			try {
				version = ((LibInfo) OLEReferenceHolder).getVersion();
				log.fine("Reference is stored.");
			} catch (Exception oleExc2) {
				log.throwing(	"MarvinOLETransfer",
								"ensureState", oleExc2);
				createLibInfo();
			}
		} else {
			log.fine("OLEReference is not null.");
			try {
				version = ((LibInfo) OLEReferenceHolder).getVersion();
				log.fine("Reference stores valid value.");
			} catch (Exception oleExc2) {
				log.throwing(	"MarvinOLETransfer",
								"ensureState", oleExc2);
				log.fine("Reference is invalid, recreating OLEServer.");
				createLibInfo();
			}
		}

		// A final probe decides the outcome: if the reference exists but getVersion throws,
		// permanent OLE is turned off.
		if (OLEReferenceHolder != null) {
			try {
				version = ((LibInfo) OLEReferenceHolder).getVersion();
			} catch (Exception oleExc4) {
				permanentOLESupported = false;
				OLEReferenceHolder = null;
			}
		}
		// A null version also covers the case where createLibInfo could not build a reference at
		// all.
		if (version == null) {
			log.fine("Permanent OLE cannot be started. Disabling for next time.");
			permanentOLESupported = false;
			OLEReferenceHolder = null;
		}
		log.exiting("MarvinOLETransfer",
				"ensureState");
	}

	private void createLibInfo() {
		log.entering("MarvinOLETransfer",
				"createLibInfo");
		// This does nothing once permanent OLE is off. A constructor failure turns it off for the
		// rest of the run.
		if (permanentOLESupported) {
			log.fine("Permanent OLE supported creating and store reference.");
			try {
				OLEReferenceHolder = new LibInfo();
				log.fine("Reference created and stored.");
			} catch (Exception oleExc3) {
				log.fine("Permanent OLE LibInfo object cannot be created. Disabling for nex time.");
				permanentOLESupported = false;
				OLEReferenceHolder = null;
			}
		}
		log.exiting("MarvinOLETransfer",
				"createLibInfo");
	}

}
