/*
 * Hosts a molecule sketcher inside a panel meant for OLE embedding and moves molecules in and out
 * of it as MOL or MRV text or EMF image bytes. The constructor starts ClipboardHandler's permanent
 * resources, sets the system look and feel, then builds an MSketchPane and places its SketchPanel
 * in the centre with all four toolbars fixed in place; release() releases those resources again.
 * setMOL and setMRV funnel into setMolecule, which runs on the Swing event thread and picks an
 * undo history from a static map keyed by session id, shared by every instance. getEMF builds an
 * exporter parameter string from the user settings and GUI properties, then renders it, falling
 * back to MolExporter when ImageExportUtil yields nothing.
 */
package beldetia.marvin.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.datatransfer.MarvinOLETransfer;
import beldetia.marvin.sketch.History;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;
import beldetia.util.ImageExportUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class MarvinOLEPanel extends JPanel implements OLEEmbeddable{

	private static final long serialVersionUID = -6975415959061110410L;

	/**
	 * When set to true, getEMF also writes every result to oleexit.emf in the working directory.
	 */
	private static boolean DEBUG = false;

	/**
	 * Private, and only setMolecule adds to it, so a session id maps to the same History for as
	 * long as the class is loaded, across all panels.
	 */
	private static Map<String,History> histories = new HashMap<String,History>();

	//Sketch component
    private MSketchPane msketch;
    /**
     * The sketch pane's mol panel, cast; it is both the displayed component and the source of
     * every toolbar getter.
     */
    private SketchPanel sketchPanel;
    
    private Logger log = ClipboardHandler.getLog(); 
    
    public MarvinOLEPanel() {
    	log.entering("MarvinOLEPanel","MarvinOLEPanel");
		log.fine("Starting permanent resources.");
        // The permanent clipboard resources started here are the ones release() hands back, so
        // each constructed panel expects a matching release() call.
        MarvinOLETransfer.disablePermanentOLE();
	    ClipboardHandler.startPermanentResources();
	    log.fine("Initialization of permanent resources have been started.");

        // Runs before init() so the sketch components created there pick up the system look and
        // feel; a failure is only logged and construction continues with the current one.
        try {
        	log.fine("Setting LookAndFeel to: " + UIManager.getSystemLookAndFeelClassName());
        	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        	log.fine("LookAndFeel has been set to:" + UIManager.getLookAndFeel().getName());
        }catch (Exception e) {
			log.throwing("MarvinOLEPanel","MarvinOLEPanel",e);
		}
        init();
         
        log.exiting("MarvinOLEPanel","MarvinOLEPanel");
    }
    
    private void init() {
    	log.entering("MarvinOLEPanel","init");
		log.fine("loading UserSettings");
        UserSettings u = new UserSettings();
        u.tryToLoad();
        log.fine("UserSettings loaded");
        // Overrides whatever the loaded settings held, and must come before the MSketchPane is
        // built from u so the pane sees it.
        u.put("customizationEnabled", "false");
        log.fine("CustomzationEnabled property set to false");
     
        log.fine("Constructing msketchPane");
        msketch = new MSketchPane(u);
        log.fine("MSketchPane constructed");
        // Throws ClassCastException if the pane's mol panel is not a SketchPanel.
        sketchPanel = (SketchPanel) msketch.getMolPanel();
        log.fine("SketchPanel recieved from pane");
        log.fine("set layout");
        this.setLayout(new BorderLayout());
        this.add(sketchPanel, BorderLayout.CENTER);
        log.fine("layout has been set");

        getLeftToolBar().setFloatable(false);
        getTopToolBar().setFloatable(false);
        getBottomToolBar().setFloatable(false);
        getRightToolBar().setFloatable(false);
        log.fine("Toolbars are not floatable from now.");
        log.exiting("MarvinOLEPanel","init");  
    }
    
 	public void release(){
    	log.entering("MarvinOLEPanel","release");
 		ClipboardHandler.releasePermanentResources();
        log.exiting("MarvinOLEPanel","release");
    }
   
    public Component getSketch() {
    	log.entering("MarvinOLEPanel","getSketch");
        return sketchPanel;
    }
    
    /**
     * Each toolbar getter looks its bar up by name on every call: bottom is "mytemplates", left
     * "tools", right "atoms" and top "general".
     */
    public JToolBar getBottomToolBar() {
    	log.entering("MarvinOLEPanel","getBottomToolBar");
        return sketchPanel.getToolbar("mytemplates");
    }
    
    public JToolBar getLeftToolBar() {
    	log.entering("MarvinOLEPanel","getLeftToolBar");
        return sketchPanel.getToolbar("tools");
    }
    
    public JMenuBar getMainMenuBar() {
    	log.entering("MarvinOLEPanel","getMainMenuBar");
        return msketch.getJMenuBar();
    }

    public JToolBar getRightToolBar() {
    	log.entering("MarvinOLEPanel","getRightToolBar");
        return sketchPanel.getToolbar("atoms");
    }

    public JToolBar getTopToolBar() {
    	log.entering("MarvinOLEPanel","getTopToolBar");
        return sketchPanel.getToolbar("general");
	}
    /**
     * Repaints all paintable components: the panel itself, the sketcher
     * panel, the toolbars and the menu bar.
     */
    public void repaintAll() {
    	log.entering("MarvinOLEPanel","repaintAll");
        // Only queued on the event thread, so repaintAll returns before anything has been
        // invalidated or repainted.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            	log.entering("MarvinOLEPanel$1","run");
                // Marks the panel's layout as needing validation; the repaints below then redraw
                // the sketch, the four toolbars and the menu bar.
                MarvinOLEPanel.this.invalidate();
                log.fine("Contents invalidated.");
                sketchPanel.repaint();
                MarvinOLEPanel.this.getTopToolBar().repaint();
                MarvinOLEPanel.this.getBottomToolBar().repaint();
                MarvinOLEPanel.this.getLeftToolBar().repaint();
                MarvinOLEPanel.this.getRightToolBar().repaint();
                MarvinOLEPanel.this.getMainMenuBar().repaint();
                log.fine("Contents repainted");
                log.exiting("MarvinOLEPanel$1","run");
            }
        });
        log.exiting("MarvinOLEPanel","repaintAll");
    }

	public String getMOL() {
		log.entering("MarvinOLEPanel","getMOL");
		String molStr = null;
		try {
			// On a MolExportException the error is logged and null is returned instead of text.
			molStr = msketch.getMol().getDocument().exportToFormat("mol");
			log.fine("Returned molStr:" + molStr);
		} catch (beldetia.marvin.io.MolExportException e) {
			log.throwing("MarvinOLEPanel","getMOL",e);
		}
		return molStr;
	}
	
	public String getMRV() {
		log.entering("MarvinOLEPanel","getMRV");
        // The previous flag is saved so that the forced true below can be put back after the
        // export, so global GUI properties go into this MRV without changing the panel's setting.
        boolean saveGlobals = msketch.getMolPanel().getSaveGlobalGUIProperties();
        msketch.getMolPanel().setSaveGlobalGUIProperties(true);
        StringBuilder molStr = new StringBuilder();

        log.fine("Export has been set up.");
		try {
			MrvExport exp = (MrvExport) MFileFormatUtil.createExportModule("mrv");
			exp.setGlobalGUIProperties(msketch.getMolPanel().getGlobalGUIProperties());
			// The result is the concatenated open, convert and close output; if a step throws,
			// whatever was appended before it is returned, possibly an empty string.
			molStr.append((String)exp.open("mrv"));
			molStr.append((String)exp.convert(msketch.getMol()));
			molStr.append((String)exp.close());
			log.fine("Export ended returning the following MRV: " + molStr.toString());
		} catch (beldetia.marvin.io.MolExportException e) {
			log.throwing("MarvinOLEPanel","getMRV",e);
		}
		
		log.fine("Fix exporter setup.");
		msketch.getMolPanel().setSaveGlobalGUIProperties(saveGlobals);
		log.exiting("MarvinOLEPanel","getMRV");
		return molStr.toString();
	}

	public void setMRV(String molString) {
		log.entering("MarvinOLEPanel","setMRV");
		// Every caller that gives no session id shares the single "default" history.
		setMRV(molString, "default");
		log.exiting("MarvinOLEPanel","setMRV");
	}
	
	public void setMOL(String molString) {
		log.entering("MarvinOLEPanel","setMOL");
		setMOL(molString, "default");
		log.exiting("MarvinOLEPanel","setMOL");
	}
	
	/**
	 * Set molecule from the given format.
	 * @param molString molecule text in the given format
	 * @param sessionId session identifier. Create separate undo-redo
	 * 			history for each session. 
	 * @param format format of the molecule text
	 */
	private void setMolecule(final String molString, final String sessionId, final String format) {
		log.entering("MarvinOLEPanel","setMolecule");
		try {
			// invokeAndWait blocks until the runnable has finished on the event thread, so this
			// must not be called from that thread, where invokeAndWait throws an Error.
			SwingUtilities.invokeAndWait(new Runnable (){
				public void run() {
					log.entering("MarvinOLEPanel$2","run");
					// A null source leaves both the displayed molecule and the history untouched.
					if (molString == null)
					{
						log.fine("Molecule source is null, returning.");
						return;
					}
				
					// For a known session the stored history is reused and historizing is switched
					// off, so loading the molecule adds no undo step to it.
					if( histories.get(sessionId) != null ){
						log.fine("Setting history information for Panel.");
						sketchPanel.setHistory( histories.get(sessionId) );
						//History is filled in this session. Therefor history
						//recording is not required for new molecule
						sketchPanel.getCanvas().getEditor().setHistorizeEnabled(false);
						log.fine("History information set, HistorizeEnabled false for this Molecule setting.");
					} else {
						// A new session gets an empty history; historizing is not switched off
						// here, so the load itself may be recorded.
						log.fine("Create history information for panel.");
						History history = new History();
						log.fine("Setting new empty history for panel.");
						sketchPanel.setHistory( history );
						log.fine("Store histroy in own cache.");
						histories.put(sessionId,history);
					}
					
			        Molecule newMol = null;
					try {
						log.fine("Importing molecule source: " + molString);
						// On a format error newMol stays null and is still passed to setMol below.
						newMol = MolImporter.importMol(molString, format);
					} catch (MolFormatException e) {
						log.throwing("MarvinOLEPanel$2","run",e);
					}
					log.fine("Setting molecule on MSketch");
			        msketch.setMol(newMol);
			        log.fine("Molecule is set.");
					// Queued rather than run directly, so historizing comes back only after events
					// already queued, including any posted while setMol ran.
					SwingUtilities.invokeLater( new Runnable() {
			        	public void run() {
			        		log.entering("MarvinOLEPanel$2$1","run");
			        		log.fine("Setting HistorizeEnabled to true.");
			        		sketchPanel.getCanvas().getEditor().setHistorizeEnabled(true);
			        		log.exiting("MarvinOLEPanel$2$1","run");
			        	}
			        });
			        
					log.exiting("MarvinOLEPanel$2","run");
				}
			});
		} catch (InterruptedException e) {
		} catch (InvocationTargetException e) {	}
		log.exiting("MarvinOLEPanel","setMolecule");
	}
	
	/**
	 * Set molecule from MRV format.
	 * @param molString molecule text in MRV format
	 * @param sessionId session identifier. Create separate undo-redo
	 * 			history for each session. 
	 */
	public void setMRV(String molString, String sessionId) {
		log.entering("MarvinOLEPanel","setMRV(String, String)");
		setMolecule(molString, sessionId, "mrv");
		log.exiting("MarvinOLEPanel","setMRV(String,String)");
	}

	/**
	 * Set molecule from MOL format.
	 * @param molString molecule text in MOL format
	 * @param sessionId session identifier. Create separate undo-redo
	 * 			history for each session. 
	 */
	public void setMOL(String molString, String sessionId) {
		log.entering("MarvinOLEPanel","setMOL(String, String)");
		setMolecule(molString, sessionId, "mol");
		log.exiting("MarvinOLEPanel","setMOL(String, String)");
	}
	
	/**
	 * Sets the view parameters so that the paintable region of the molecule
	 * fits in the bounds of the canvas.
	 */
	public void centralizeMoleculeDisplay() {
		log.entering("MarvinOLEPanel","centralizeMoleculeDisplay");
		sketchPanel.centralizeMoleculeDisplay();
		log.exiting("MarvinOLEPanel","centralizeMoleculeDisplay");
	}


	/**
	 * Returns a byte array that contains the EMF format of the molecule
	 * displayed in the sketch panel.
	 */
	public byte[] getEMF(int width, int height) {
		log.entering("MarvinOLEPanel","getEMF");
		byte[] emf = null;
		log.fine("Getting parameters for exporter");
		// Width and height are passed on unchanged; a non-positive value makes the molecule's own
		// bounds the image size.
		String exporterParameters = getParamsToExporter(width, height);
		log.fine("Parameters gathered.");
		try {
			log.fine("Create EMF stream.");
			emf = createEMFStream(exporterParameters);
		} catch (beldetia.marvin.io.MolExportException e) {
			// popup a warning dialog
			log.throwing("MarvinOLEPanel","getEMF",e);
			// Each failure is logged and shown in a modal dialog, which blocks the calling thread
			// until dismissed, and then leads to the empty result below.
			JOptionPane.showMessageDialog(null, e.getMessage());
		} catch (IllegalArgumentException e) {
			// popup a warning dialog
			log.throwing("MarvinOLEPanel","getEMF",e);
			JOptionPane.showMessageDialog(null, e.getMessage());
		} catch (IOException e) {
			// popup a warning dialog
			log.throwing("MarvinOLEPanel","getEMF",e);
			JOptionPane.showMessageDialog(null, e.getMessage());
		}

		// return an empty byte array on error
		if (emf == null) {
			log.fine("Result is null, returning empty bzte[]");
			// Whenever getEMF returns normally its result is non-null; callers check for length
			// zero instead.
			emf = new byte[0];
		}

		if (DEBUG) {
			// create a debug emf file
			log.fine("Create oleexit.emf for debugging.");
			try {
				// Written relative to the process's working directory, replacing any earlier file
				// of that name.
				FileOutputStream o = new FileOutputStream("oleexit.emf");
				o.write(emf);
				o.close();
			} catch (IOException e) {
				log.throwing("MarvinOLEPanel","getEMF",e);
				System.err.println("Cannot write into oleexit.emf");
			}
		}
		log.exiting("MarvinOLEPanel","getEMF");
		return emf;
	}

	private byte[] createEMFStream(String exporterParameters)
	throws beldetia.marvin.io.MolExportException, IOException {
		log.entering("MarvinOLEPanel","createEMFStream");
		byte[] emf = null;
		MolExporter exporter = null;
		ByteArrayOutputStream baos;
		log.fine("Getting Molecule from MSketch");
		Molecule mol = msketch.getMol();

		// unselect the atoms before export
		int natoms = mol.getAtomCount();
		log.fine("Unselecting atoms.");
		// This changes the molecule shown in the sketcher, so its current selection is cleared as
		// a side effect of every EMF export.
		for (int i = 0; i < natoms; i++) {
			mol.getAtom(i).setSelected(false);
		}
		
		log.fine("Export molecule to MRV format.");
		String mrv = mol.toFormat("mrv");
		log.fine("Creating EMF from MRV.");
		// The same parameter string serves both this generator and the MolExporter fallback below.
		emf = ImageExportUtil.createEMF(mrv, exporterParameters);
		log.fine("New emf generator returned.");
		
		// The fallback streams the molecule through MolExporter into an in-memory buffer and
		// returns its bytes.
		if (emf == null) {
			log.fine("New emf generator returned null, fallback to freehep.");
			try {
				baos = new ByteArrayOutputStream();
				log.fine("Exporting with freehep.");
				exporter = new MolExporter(baos, exporterParameters);
				exporter.write(mol);
				exporter.close();
				log.fine("Exporting with freehep finished.");
				emf = baos.toByteArray();
			} finally {
				// The exporter is closed a second time even after a successful close; any
				// exception from that close is ignored so it cannot replace one already thrown.
				if (exporter != null) {
					try {
						log.fine("Closing exporter, there was a failure, exeption has been thrown.");
						exporter.close();
					} catch (beldetia.marvin.io.MolExportException ignored) {
					} catch (IOException e) {
					}
				}
			}
		}
		log.exiting("MarvinOLEPanel","createEMFStream");
		return emf;
	}

	private String getParamsToExporter(int width,int height) {
		log.entering("MarvinOLEPanel","getParamsToExporter");
		// The old setting is kept and MRV GUI-property saving is forced on only while the
		// properties are merged; it is restored before the parameter string is built.
		boolean isSaveGUIProps = msketch.
			getUserSettings().getSaveGUIPropertiesInMRV();
		msketch.getUserSettings().setSaveGUIPropertiesInMRV(true);

		Rectangle rect = null;
		// For example getEMF(0, 300) takes the document's bounds at the painter's current scale,
		// while getEMF(400, 300) gives a 400 by 300 rectangle at the origin.
		if (width <= 0 || height <= 0 ) {
			rect = sketchPanel.getEditor().
			getPainter().
			getBoundsFor(msketch.getMol().getDocument(),
						 sketchPanel.getEditor().getPainter().
						 getScale());
		}
		else {
			rect = new Rectangle(width, height);
		}
		
		log.fine("Merging various properties to one Property object.");
		Properties props = ImageExportUtil.
		mergeProperties(msketch.getUserSettings(),
						msketch.getMolPanel().getGlobalGUIProperties(),
						rect);
		
		// Set after the merge, so these two values override anything the merged settings held.
		props.setProperty("isSketcher", "true");
		props.setProperty("transbg", "true");
		msketch.getUserSettings().setSaveGUIPropertiesInMRV(isSaveGUIProps);
		log.fine("Creating parameter string for exporter.");
		String exporterParameters = ImageExportUtil.
		createImageExporterParameter(props, "emf:ole,",
									 msketch.getMol().getDocument());
		log.fine("ExporterParameters: "+ exporterParameters);
		log.exiting("MarvinOLEPanel","getParamsToExporter");
		return exporterParameters;
	}
    
}
