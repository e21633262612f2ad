/*
 * Builds option strings for an image exporter and drives one shared EMF exporter kept in static
 * state. createImageExporterParameter turns a Properties set, often built by mergeProperties, into
 * a comma-separated option string. startEMFGenerator creates the exporter on a low-priority thread
 * and warms it up with an empty document. createEMF and generateEMFToFile call
 * ensureGeneratorState first, which joins that thread before the exporter is used. Any start or
 * export failure clears newEMFGeneratorEnabled, after which both export methods return null or
 * false.
 */
package beldetia.util;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.win.Jacozoom;
import beldetia.marvin.util.text.ColorParser;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;

import com.inzoom.comjni.SafeArray;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import jcw.CXNEmfExporterLib.EmfExporter;

public class ImageExportUtil {
	private ImageExportUtil() {}
	
	/**
	 * Starts true and is only ever set to false here; it also decides whether a "rendering" value
	 * is honoured in parameter strings.
	 */
	private static boolean newEMFGeneratorEnabled = true;
    /**
     * Created on the loader thread and shared by every export; each export sets format, molecule
     * and parameters before exporting, so one call's settings replace the last.
     */
    private static EmfExporter emfExporter;
    private static boolean emfExporterStarted = false;
    /**
     * Kept so that later callers can join it and see the exporter it assigned before using it.
     */
    private static Thread loader = null;
    private static Logger log = ClipboardHandler.getLog();
    
	/**
	 * Creates parameter String of ImageExporter. The format is the same as used
	 * as export parameter string in ImageExporter, in which the attributes
	 * same as parameters of the below functions: 
	 * width:w<value> height:h<value> setcolors chiral:chiral_off/chiral_selected/chiral_all
	 * imageScale
	 *  
	 * @param props
	 *			Properties which contains special parameters of image exporter
	 * @param defaultParameter
	 * 			default parameter String
	 * @param document 
	 * 			MDocument of exportable molecule
	 */
	public static String createImageExporterParameter(Properties props, String defaultParameter, MDocument document) {
		StringBuffer parameter = new StringBuffer();
		String parameterSeparator = ",";
		String itemSeparator = ":";
		
		// The trailing comma is dropped only when no options follow, so "emf," becomes "emf"; with
		// props the separator is kept for the options appended after it.
		if (defaultParameter.endsWith(parameterSeparator) && props == null) {
			defaultParameter = defaultParameter.substring(0, defaultParameter.length() - 1);
		}
		
		parameter.append(defaultParameter);
		
		//If Properties is specified
		if (props != null) {
			// If the default has no ":" one is added so options follow a format name, e.g. "png"
			// with width 200 gives "png:w200,".
			if (!defaultParameter.contains(itemSeparator)) {
				parameter.append(itemSeparator);
			}

			if (props.get("width") != null) {
				parameter.append("w" + props.get("width") + parameterSeparator);
				// An explicit width or height removes imageScale from the caller's own Properties,
				// so no "scale" option is added below and the object stays changed after the call.
				props.remove("imageScale");
			}
			if (props.get("height") != null) {
				parameter.append("h" + props.get("height") + parameterSeparator);
				props.remove("imageScale");
			}
			if ("true".equals(props.get("setColoringEnabled")) && document != null) {
				parameter.append("setcolors");

				// The ":" after "setcolors" is added only when the document has some set. Each set
				// whose colour is not -1 then adds an entry such as "a0:", its colour and ":".
				if (document.getAtomSetSize() > 0 || document.getBondSetSize() > 0 || document.getExtraLabelSetSize() > 0) {
					parameter.append(itemSeparator);
				}
				for (int i = 0; i < document.getAtomSetSize(); i++) {
					if (document.getAtomSetRGB(i) != -1) {
						parameter.append("a" + i + itemSeparator + ColorParser.toString(document.getAtomSetRGB(i)) + itemSeparator);
					}
				}
				for (int i = 0; i < document.getBondSetSize(); i++) {
					if (document.getBondSetRGB(i) != -1) {
						parameter.append("b" + i + itemSeparator + ColorParser.toString(document.getBondSetRGB(i)) + itemSeparator);
					}
				}
				for (int i = 0; i < document.getExtraLabelSetSize(); i++) {
					if (document.getExtraLabelSetRGBs(i) != -1) {
						parameter.append("l" + i + itemSeparator + ColorParser.toString(document.getExtraLabelSetRGBs(i)) + itemSeparator);
					}
				}
				// Drops the final ":" left by the last entry, or the one after "setcolors" when
				// every set colour is -1, before the comma is added.
				if (parameter.lastIndexOf(itemSeparator) == parameter.length() - 1) {
					parameter.deleteCharAt(parameter.length() - 1);
				}
				parameter.append(parameterSeparator);

			}
			try {
				// A missing or non-numeric chiralitySupport makes parseInt throw
				// NumberFormatException, which is caught, so no chiral option is added; only 0, 1
				// and 2 add one.
				int chirality = Integer.parseInt(((String) props.get("chiralitySupport")));
				switch (chirality) {
					case 0:
						parameter.append("chiral_off" + parameterSeparator);
						break;
					case 1:
						parameter.append("chiral_selected" + parameterSeparator);
						break;
					case 2:
						parameter.append("chiral_all" + parameterSeparator);
				}
			} catch (NumberFormatException e) {
			}
			if (props.get("imageScale") != null) {
				parameter.append("scale" + props.get("imageScale") +
						parameterSeparator);
			}
			if (props.get("maxScale") != null) {
				parameter.append("maxscale"
							+ props.get("maxScale")
							+ parameterSeparator);
			}
			if (props.get("atomsize") != null) {
				parameter.append("atsiz" + props.get("atomsize") +
						parameterSeparator);
			}
			if (props.get("atomFont") != null) {
				parameter.append("atomFont" + itemSeparator +
						props.get("atomFont") + parameterSeparator);
			}
			if (props.get("bondSpacing") != null) {
				parameter.append("bondw" +
						props.get("bondSpacing") + parameterSeparator);
			}
			if (props.get("wireThickness") != null) {
				parameter.append("wireThickness" +
						props.get("wireThickness") + parameterSeparator);
			}
			if (props.get("stickThickness") != null) {
				parameter.append("stickThickness" +
						props.get("stickThickness") + parameterSeparator);
			}
			if (props.get("ballRadius") != null) {
				parameter.append("ballRadius" +
						props.get("ballRadius") + parameterSeparator);
			}

			if (props.get("colorScheme") != null) {
				parameter.append(props.get("colorScheme") + parameterSeparator);
			}

			if ("false".equals(props.get("rgroupsVisible"))) {
				parameter.append("noRGroups" + parameterSeparator);
			}

			// Boolean.valueOf gives false for a missing value, so without isSketcher the view*
			// keys are read instead of the sketch* keys.
			if (Boolean.valueOf((String)props.get("isSketcher"))) {

				if (props.get("sketchImplicitH") != null) {
					parameter.append("H_" + props.get("sketchImplicitH") + parameterSeparator);
				}
				if (props.get("sketchAnyBond") != null) {
					parameter.append("anybond_" + props.get("sketchAnyBond") + parameterSeparator);
				}
				if (props.get("sketchCarbonVisibility") != null) {
					parameter.append("cv_" + props.get("sketchCarbonVisibility") + parameterSeparator);
				}
				// A missing dimension takes the 3D branch. A background is added only when it
				// differs from the default string, compared exactly, "#ffffff" in 2D or "#000000"
				// in 3D.
				if (props.get("dimension") != null && Integer.parseInt((String)props.get("dimension")) < 3) {
					if (props.get("sketchMolbg2d") != null && !props.get("sketchMolbg2d").equals("#ffffff")) {
						parameter.append(props.get("sketchMolbg2d") + parameterSeparator);
					}
				}
				else {
					if (props.get("sketchMolbg3d") != null && !props.get("sketchMolbg3d").equals("#000000")) {
						parameter.append(props.get("sketchMolbg3d") + parameterSeparator);
					}
				}
				if ("true".equals(props.get("valenceErrorVisible"))) {
					parameter.append("valenceErrorVisible" + parameterSeparator);
				}
			}
			else {

				if (props.get("viewImplicitH") != null) {
					parameter.append("H_" + props.get("viewImplicitH") + parameterSeparator);
				}
				if (props.get("viewAnyBond") != null) {
					parameter.append("anybond_" + props.get("viewAnyBond") + parameterSeparator);
				}
				if (props.get("viewCarbonVisibility") != null) {
					parameter.append("cv_" + props.get("viewCarbonVisibility") + parameterSeparator);
				}
				if (props.get("dimension") != null && Integer.parseInt((String)props.get("dimension")) < 3) {
					if (props.get("viewMolbg2d") != null && !props.get("viewMolbg2d").equals("#ffffff")) {
						parameter.append(props.get("viewMolbg2d") + parameterSeparator);
					}
				}
				else {
					if (props.get("viewMolbg3d") != null && !props.get("viewMolbg3d").equals("#000000")) {
						parameter.append(props.get("viewMolbg3d") + parameterSeparator);
					}
				}
				if ("true".equals(props.get("valenceErrorVisibleInView"))) {
					parameter.append("valenceErrorVisible" + parameterSeparator);
				}
			}

			if (Boolean.valueOf((String)props.get("noAntialias"))) parameter.append("noantialias" + parameterSeparator);
			if (Boolean.valueOf((String)props.get("atomMappingVisible"))) parameter.append("amap" + parameterSeparator);
			if (Boolean.valueOf((String)props.get("atomNumbersVisible"))) parameter.append("anum" + parameterSeparator);
			
			if (Boolean.valueOf((String)props.get("lonePairsVisible"))) {
				if (! Boolean.valueOf((String)props.get("lonePairsAutoCalc")))
					parameter.append("lpexpl" + parameterSeparator);
				else
					parameter.append("lp" + parameterSeparator);
			}
			// "noatsym" needs both a dimension above 2 and noAtomSymbols3D set to true.
			if (props.get("dimension") != null && Integer.parseInt((String)props.get("dimension")) > 2 && Boolean.valueOf((String)props.get("noAtomSymbols3D"))) {
				parameter.append("noatsym" + parameterSeparator);
			}
			
			if (Boolean.valueOf((String)props.get("EZVisible"))) parameter.append("ez" + parameterSeparator);
			if (props.get("downWedge") != null) parameter.append("downwedge" + "_" + props.get("downWedge") + parameterSeparator);
			if ("true".equals(props.get("grinvVisible"))) parameter.append("grinvVisible" + parameterSeparator);
			
			if ("true".equals(props.get("bondLengthVisible"))) parameter.append("bondLengthVisible" + parameterSeparator);
			if ("true".equals(props.get("absLabelVisible"))) parameter.append("absLabelVisible" + parameterSeparator);
			
			if ("true".equals(props.get("transbg"))) parameter.append("transbg" + parameterSeparator);
			
			// The rendering style goes last with no trailing comma, so it ends the string; when
			// the new generator is disabled it is always "wireframe".
			if( newEMFGeneratorEnabled ) {
				if (props.get("rendering") != null)
					parameter.append(props.get("rendering"));
				else
					parameter.append("wireframe");
			} else {
				parameter.append("wireframe");
			}
		}
		return parameter.toString();
	}

	/**
     * merges UserSettings and Properties to one Properties instance.
     */
	public static Properties mergeProperties(UserSettings settings, MPropertyContainer container, Rectangle size) {
		// Later sources override earlier ones: container values replace user settings with the
		// same key, and a given size replaces any width or height from either.
		Properties result = new Properties();
		if(settings != null)
			settings.addTo(result);

        if (container != null) {
			String[] keys = container.getKeys();
			for(int i=0; i<keys.length; i++) {
				result.setProperty(keys[i], container.getString(keys[i]));
			}
		}

		if(size != null) {
			result.setProperty("width", Integer.toString(size.width));
			result.setProperty("height", Integer.toString(size.height));
		}

		return result;
	}
	
	/*****************************************************************************************
	 * 
	 * ImageExporter initialization
	 * 
	 *****************************************************************************************/
	/**
	 * Starts the new EMF generator on a loader thread.
	 */
	public synchronized static void startEMFGenerator() {
		// Synchronized, so two callers cannot both pass the started check and create two loader
		// threads.
		log.entering( "ExportUtil", "startEMFGenerator" );
		
		if( emfExporterStarted ) {
			log.info( "EmfExporter has already started." );
			log.exiting( "ImageExportUtil", "startEMFGenerator" );
			return;
		}
		
		try {
			log.fine( "Starting Jacozoom" );
			// If Jacozoom cannot start, the method returns before emfExporterStarted is set, so a
			// later ensureGeneratorState call runs it again.
			Jacozoom.start();
		} catch ( IOException e ) {
			log.throwing( "ExportUtil", "startEMFGenerator", e );
			newEMFGeneratorEnabled = false;
		}
		if( !newEMFGeneratorEnabled ) {
			log.fine( "New EMF generator failed and disabled, returning." );
			return;
		}
		
		// The thread assigns emfExporter and exports an empty MRV document once. Any Throwable
		// there disables the generator but leaves emfExporter as assigned, possibly null.
		loader = new Thread( new Runnable() {
			public void run() {
				try {
					log.fine( "Starting new EMF Exporter." );
					emfExporter = new EmfExporter();
					emfExporter.setFormat( "mrv" );
					emfExporter.setMolecule( "<?xml version=\"1.0\" ?><cml><MDocument></MDocument></cml>" );
					emfExporter.setParams( "emf" );
					
					log.fine( "Starting export empty molecule to binary format." );
					emfExporter.exportToEMFBinary();
					
					log.fine( "Success." );
				} catch ( Throwable e ) {
					log.throwing( "ExportUtil", "startEMFGenerator", e );
					newEMFGeneratorEnabled = false;
					log.fine( "Failure." );
				}
			}
		} );
		
		
		// The loader runs at lowest priority so that warming up competes little with other
		// threads; callers that need the exporter join this thread.
		loader.setPriority( Thread.MIN_PRIORITY );
		loader.start();
		log.fine( "Initialization has been enqueued for processing." );
		// Set once the thread is queued, not once it succeeds, so later calls do not start a
		// second loader and learn of failure only through the flag.
		emfExporterStarted = true;
	}
	
	/**
	 * Release resources held by new EMF generator, then set its status to disabled
	 */
	public static void disableNewEmfGenerator() {
		log.entering("ExportUtil","disableNewEmfGenerator");
		
		// Releases first and then clears the flag. Nothing turns this flag back on.
		releaseNewEMFGenerator();
		newEMFGeneratorEnabled = false;
		
		log.exiting( "ExportUtil", "disableNewEmfGenerator" );
	}
	
	
	/**
	 * Returns EMF binary data created by new EMF generator.
	 * @param molecule
	 * 			MRV String of exporting molecule
	 * @param parameters
	 * 			ImageExporter parameter String
	 * @return
	 * 			byte array of created EMF, or null when generator not enabled
	 */
	public static byte[] createEMF(String molecule, String parameters) {
		log.entering( "ExportUtil", "createEMF" );
		
		log.fine( "Ensure that new EMF generator architecture is started." );
		// Runs startup, joins the loader and clears the flag if no exporter exists, so the check
		// below sees the outcome of the warm-up.
		ensureGeneratorState();
		
		if( newEMFGeneratorEnabled ) {
			try {
				log.fine( "creating EMF" );

				emfExporter.setFormat( "mrv" );
				emfExporter.setMolecule( molecule );
				emfExporter.setParams( parameters );
				
				// Returns null instead of bytes after any failure, and that failure also disables
				// every later export.
				SafeArray safeArray = emfExporter.exportToEMFBinary();
				
				log.fine( "EMF created." );
				return safeArray.getByteArray();
			} catch (  Throwable e  ) {
				log.throwing( "ExportUtil", "createEMF", e );
				newEMFGeneratorEnabled = false;
			}
		}
		
		log.fine( "Generator could not be initialized." );
		return null;
	}


	/**
	 * Same sequence as createEMF but writes to targetFile; it returns false when disabled or on
	 * any Throwable, which also disables the generator, and logs nothing.
	 */
	public static boolean generateEMFToFile(String molecule, String parameters, String targetFile) {
		ensureGeneratorState();
		
		if( newEMFGeneratorEnabled ) {
			try {
			
				emfExporter.setFormat( "mrv" );
				emfExporter.setMolecule( molecule );
				emfExporter.setParams( parameters );
				
				emfExporter.exportToFile(targetFile);
				
				return true;
			} catch (  Throwable e  ) {
				newEMFGeneratorEnabled = false;
			}
		} 
		
		return false;
	}
	

	/**
	 * Ensures that new EMF generator is ready for use.
	 */
	private static void ensureGeneratorState() {
		log.entering( "ExportUtil", "ensureGeneratorState" );
		
		try {
			log.fine( "Starting Jacozzom." );
			// Jacozoom.start is called on every export; an IOException disables the generator and
			// releases any exporter already built.
			Jacozoom.start();
		} catch (  IOException e  ) {
			log.throwing( "ExportUtil", "ensureGeneratorState", e );
			log.fine( "Jacozzom initialization failed." );
			disableNewEmfGenerator();
		}
		if( !emfExporterStarted ) {
			log.fine( "New EMF generator has not been started yet, starting it." );
			startEMFGenerator();
		}
		
		try {
			log.fine( "Waiting EMF generator initialization finish." );
			if( loader != null )
				loader.join(); // wait for the loader thread to finish
			
			if( emfExporter == null ) {
				newEMFGeneratorEnabled = false;
			}
				
			log.fine( "EMF generator started." );
		} catch (  InterruptedException e  ) {
			log.throwing( "ExportUtil", "ensureGeneratorState", e );
			log.fine( "Starting of new EMF generator has been cancelled." );
			newEMFGeneratorEnabled = false;
		}
		
		log.exiting( "ExportUtil", "ensureGeneratorState" );
	}
	
	/**
	 * Disposes and releases emfExporter object.
	 */
	public static void releaseNewEMFGenerator() {
		log.entering( "ImageExportUtil", "releaseNewEMFGenerator" );
		
		// Waits for the loader so the exporter is not disposed while it is still being built.
		if( loader != null ) {
			try {
				loader.join();
			} catch (  InterruptedException e  ) {
				/* Do nothing, keep going. */
			}
		}
		
		if( emfExporter != null ) {
			log.fine( "EMFExporter not null, dispose and release." );
			// Stays -1 if dispose or release throws before release returns, so the log shows the
			// failure point.
			int i = -1;
			try {
				emfExporter.dispose();
				i = emfExporter.release();
				log.fine( "Disposed and released the new emf exporter." );
				log.fine( "EmfExport.release()=" + i );
			} catch ( Throwable e ) {
				log.fine( "catching throwable, EmfExport.release()=" + i );
				log.throwing( "ImageExportUtil", "releasePermanentResources", e );
			}
		}
		// Cleared even when dispose or release failed, so the exporter object is never reused
		// afterwards.
		emfExporter = null;
		log.fine( "EmfExport reference set to null." );
		log.exiting( "ImageExportUtil", "releaseNewEMFGenerator" );
	}
}
