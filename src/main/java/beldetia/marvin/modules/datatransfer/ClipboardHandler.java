package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.modules.win.Jacozoom;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.ImageExportUtil;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The ClipboardHandler provides a series methods to interact with the system
 * clipboard. One can directly put data (molecule, string, image) to the
 * clipboard and there are methods to retrieve data from the clipboard to the
 * program.
 */

public final class ClipboardHandler {

	private static Clipboard mclipboard = null;
	
	private static boolean workOnBackground = false;
	
	private static boolean clearClipboardBeforeExport = true;
	
	private static ExecutorService executor = null;
	
	private static Queue<Future<?>> futures = null;
	
	private static final int FUTUREQUEUEMAXSIZE = 10;
	
	static {
		Transferables.getInstance().init();
		createLogger();
	}
	
	private ClipboardHandler() {}
	
	private static Logger log;
	
	/**
	 * The level is set to OFF right before the check, so no file handler is attached. Security and
	 * I/O errors leave the logger usable without a file.
	 */
	private static synchronized void createLogger() {
		if (log != null) {
			return;
		}
		try {
			log = Logger.getLogger("OLELog");
			log.setLevel(Level.OFF);
			
			if (!log.getLevel().equals(Level.OFF)) {
				Handler h = new FileHandler(
						DotfileUtil.getDotFileWithEnsuredPath(
								"log/Clipboard.log").getAbsolutePath(), true);
				h.setFormatter(new SimpleFormatter());
				log.addHandler(h);
			}
		} catch (SecurityException e) {

		} catch (IOException e) {

		}
	}
	
	public static Logger getLog() {
		if (log == null) {
			createLogger();
		}
		return log;
	}
	
	/**
	 * Determines, if the export operations should be done on a seperate thread.
	 * 
	 * @param workOnBackground true to run the export operations on a background thread
	 */
	public static void setWorkOnBackground(final boolean workOnBackground) {
		log.entering("ClipboardHandler", "setWorkOnBackground");
		
		ExecutorService oldExecutor = null;
		Queue<Future<?>> oldFutures = null;
		synchronized (ClipboardHandler.class) {
			ClipboardHandler.workOnBackground = workOnBackground;
			if(ClipboardHandler.workOnBackground) {
				log.fine("Starting executors.");
				// A single thread keeps clear-then-put pairs in submission order; a second worker
				// could let a clear overtake the put that follows it.
				executor = Executors.newSingleThreadExecutor(Executors.defaultThreadFactory());
				futures = new LinkedList<Future<?>>();
			} else {
				log.fine("Stopping executors.");
				if (executor != null && futures != null) {
					oldExecutor = executor;
					oldFutures = futures;
					futures = null;
					executor = null;
				}
			}
		}
		if (oldExecutor != null) {
			Future<?> f;
			// Every pending clipboard job is waited for before the executor is shut down, so
			// work submitted in background mode still reaches the clipboard in order. Failures
			// and interrupts of individual jobs are ignored.
			while ((f = oldFutures.poll()) != null) {
				try {
					f.get();
				} catch (InterruptedException e) {
				} catch (ExecutionException e) {
				} 
			}
			oldExecutor.shutdown();
		}
		
		log.exiting("ClipboardHandler", "setWorkOnBackground");
	}
	
	/**
	 * Determines, if the export operations should be done on a seperate thread.
	 * 
	 * @return true if the export operations run on a background thread
	 */
	public synchronized static boolean getWorkOnBackGround() {
		return workOnBackground;
	}
	
	public synchronized static void setClearClipboardBeforeExport(
			final boolean clearClipboardBeforeExport) {
		ClipboardHandler.clearClipboardBeforeExport = clearClipboardBeforeExport;
	}
	
	public synchronized static boolean isClearClipboardBeforeExport() {
		return clearClipboardBeforeExport;
	}
	
	/**
	 * Callers must only reach this while background mode is on, because the futures queue is null
	 * otherwise. Purging before adding keeps the queue at or below FUTUREQUEUEMAXSIZE entries
	 * after the add.
	 */
	private static void enQueueFuture(final Future<?> f) {
		// if the number of queued futures goes above an limit, start purging them.
		if (futures.size() >= FUTUREQUEUEMAXSIZE) {
			processFutures(false);
		}
		synchronized (ClipboardHandler.class) {
			futures.add(f);
		}
	}
	
	private static void processFutures(final boolean force) {
		final List<Future<?>> pending = new LinkedList<Future<?>>();
		synchronized (ClipboardHandler.class) {
			// With background mode off, the futures queue may be null, so this return also guards
			// against dereferencing it.
			if (!getWorkOnBackGround()) {
				return;
			}
			
			// process(wait for termination of) all cancelled or done futures
			while (futures.peek() != null && (futures.peek().isDone() || futures.peek().isCancelled())) {
				futures.poll();
			}
			
			// if future number is over limits, process until it reaches an hysteresis lower count. 
			if (futures.size() >= FUTUREQUEUEMAXSIZE || force) {
				// Purging drains from the head until fewer than half the limit remain (round(10 * 0.5)
				// = 5), so after a purge at 10 entries the next five submissions go straight in
				// without blocking. With force set, the queue is drained completely.
				while (futures.size() >= Math.round(FUTUREQUEUEMAXSIZE * 0.5f) ||
						(force && futures.peek() != null)) {
					pending.add(futures.poll());
				}
			}
		}
		
		for (final Future<?> f : pending) {
			try {
				f.get();
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			}
		}
	}
	
	/**
	 * Put string to the clipboard according to the current environment
	 * (workOnBackground, clearClipboardBeforeExport)
	 * 
	 * @param s the string to put to the clipboard
	 */
	public static void putStringToClipboard(final String s) {
		clearClipboardConditionally();
		
		if (getWorkOnBackGround()) {
			// start putting string on Clipboard on backgroundthread
			enQueueFuture(executor.submit(new StringToClipboardTask(s)));
		} else {
			// or directly
			putStringToClipboardImpl(s);
		}	
	}
	
	private static void putStringToClipboardImpl(final String s) {
		getClipboard().setContents(new StringSelection(s), null);
	}
	
	/**
	 * Put image to the clipboard according to the current environment
	 * (workOnBackground, clearClipboardBeforeExport)
	 * 
	 * @param image the image to put to the clipboard
	 */
	public static void putImageToClipboard(final Image image) {
		clearClipboardConditionally();
		
		if (getWorkOnBackGround()) {
			// start putting image on Clipboard async
			enQueueFuture(executor.submit(new ImageToClipboardTask(image)));
		} else {
			// or directly
			putImageToClipboardImpl(image);
		}
		
	}
	
	private static void putImageToClipboardImpl(final Image image) {
		getClipboard().setContents(new MarvinImageTransfer(image), null);
	}
	
	/**
	 * Put a molecule on the clipboard, in the default format and dimensions.
	 * 
	 * @param m the molecule to put to the clipboard
	 * @param params the parameters affecting the format details
	 */
	public static void putMoleculeToClipboard(final Molecule m,
			final Properties params) {
		putMoleculeToClipboard(m, params, null);
	}

	/**
	 * Put a molecule on the clipboard.
	 * 
	 * The format parameter determines the format of the molecular data, and sets
	 * the format and dimensions of any binary data put on the clipboard
	 * (e.g. EMF image). If it is null, the default format is used.
	 * 
	 * @param m The molecule to put to clipboard.
	 * @param params The parameters affecting the format details.
	 * @param format The TransferableDescriptor name describing the format or null
	 *               if the default should be used.
	 */
	public static void putMoleculeToClipboard(final Molecule m,
			final Properties params, final String format) {

		clearClipboardConditionally();

		if (getWorkOnBackGround()) {
			enQueueFuture(executor.submit(new MoleculeToClipboardTask(m, format, params)));
		} else {
			putMoleculeToClipboardImpl(m, params, format);
		}
	}

	private static void putMoleculeToClipboardImpl(final Molecule m,
			final Properties params, final String format) {

		// The transferable registry is initialised here too, so direct and background exports work
		// even if this runs first on the worker thread.
		Transferables.getInstance().init();

		// dispatch OLE, because it needs no copy method
		if (format != null
				&& format.equals(Transferables.getInstance().getOLEId())) {
			putOLEToClipboardImpl(m, params);
			return;
		}

		final Transferable transferable = getTransferableFor(m, params, format);
		getClipboard().setContents(transferable, null);

		// also save in OLE flavor if supported
		if (format == null) {
			putOLEToClipboardImpl(m, params);
		}
	}

	/**
	 * Returns without doing anything when OLE support has been removed or is unavailable. Any
	 * construction or transfer error takes the fallback path in OLEFailedOnCopy.
	 */
	private static void putOLEToClipboardImpl(final Molecule m,
			final Properties params) {
		if (!Transferables.getInstance().isOLESupported()) {
			return;
		}
		MarvinOLETransfer oleT;
		try {
			oleT = new MarvinOLETransfer(m, params);
		} catch (MissingResourceException e) {
			OLEFailedOnCopy(m, params);
			return;
		} catch (IOException e) {
			OLEFailedOnCopy(m, params);
			return;
		}
		try {
			if (!oleT.getDataToClipboard()) {
				OLEFailedOnCopy(m, params);
			}
		} catch (IllegalStateException e) {
			OLEFailedOnCopy(m, params);
		} catch (IllegalArgumentException e) {
			OLEFailedOnCopy(m, params);
		} catch (MissingResourceException e) {
			OLEFailedOnCopy(m, params);
		}
	}

	/**
	 * Order matters: the clipboard is cleared and OLE support is removed before the copy is
	 * repeated with the default format. The cached clipboard is also dropped, so the retry fetches
	 * it anew.
	 */
	private static void OLEFailedOnCopy(final Molecule m,
			final Properties params) {
		if (isClearClipboardBeforeExport()) {
			clearClipboard();
		}
		OLEFailureHandler();
		// restart our job
		putMoleculeToClipboardImpl(m, params, null);
	}

	/**
	 * Dropping mclipboard makes the next getClipboard call look up the system clipboard again.
	 */
	private static synchronized void OLEFailureHandler() {
		Transferables.getInstance().removeOLESupport();
		mclipboard = null;
	}

	/**
	 * Removes the OLE support.
	 */
	public static synchronized void removeOLESupport() {
		Transferables.getInstance().removeOLESupport();
	}

	/**
	 * Returns the text available on the clipboard.
	 * 
	 * @return Text in the clipboard, null
	 *         if no text is available.
	 */
	public static String getStringFromClipboard() {
		// Reads first wait for every queued export, so the clipboard reflects the latest put or
		// clear rather than a state from before it.
		processFutures(true);
		String s = null;
		if (getClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor)) {
			final Transferable t = getClipboard().getContents(null);
			try {
				s = (String)t.getTransferData(DataFlavor.stringFlavor);
			} catch (UnsupportedFlavorException e) {
				return null;
			} catch (IOException e) {			
				return null;	
			}
		}
		return s;
	}

	/**
	 * Construction failure disables OLE for the rest of the run and yields null, which callers
	 * treat as "no OLE data".
	 */
	private static Object getDataFromClipboardOLE0() {
		processFutures(true);
		MarvinOLETransfer oleT;
		try {
			oleT = new MarvinOLETransfer();
		} catch (MissingResourceException e) {
			OLEFailureHandler();
			return null;
		} catch (IOException e) {
			OLEFailureHandler();
			return null;
		}
		return oleT.getDataFromClipboard();
	}

	/**
	 * Returns the Molecule object available in the clipboard. The Molecule
	 * object can come from various molecular fileformats.
	 * 
	 * @return the object imported from the clipboard, null
	 *         if nothing could be imported.
	 */
	public static Object getObjectFromClipboard() {
		// Reads wait for every queued export first. OLE import is preferred when it can succeed; a
		// null OLE result falls through to the ordinary flavor-based import.
		processFutures(true);
		Transferables.getInstance().init();
		final Transferable t = getClipboard().getContents(null);
		Object o = null;
		
		// try to import OLE format
		if (Transferables.getInstance().canOLEImportProperly(t)) {
			o = getDataFromClipboardOLE0();
			if (o != null) {
				return o;
			}			
		}
			
		// if no OLE found or could not import, get Object from Transferable 
		return getObjectFromTransferable(t);
	}
	
	/**
	 * Returns the Molecule object available in a Transferable. The Molecule
	 * object can come from various molecular fileformats.
	 * 
	 * @param t the transferable to import from
	 * @return the object imported from the transferable, null
	 *         if nothing could be imported.
	 */
	public static Object getObjectFromTransferable(final Transferable t) {
		processFutures(true);
		Transferables.getInstance().init();
		Object o = null;
		final DataFlavor[] flavors = t.getTransferDataFlavors();
		final Iterator<MTransferable> it = Transferables.getInstance()
				.getInputTransferables().iterator();
		
		// try to import as Molecule from various formats
		while (o == null && it.hasNext()) {
			final MTransferable p = it.next();
			for (int i = 0; o == null && i < flavors.length; i++) {
				if (!DataFlavor.stringFlavor.equals(flavors[i])
						&& p.isDataFlavorSupported(flavors[i])
						&& p.isInputAvailable()) {
					// The source Transferable is attached before reading, because the
					// MTransferable reads its data from it.
					p.setTransfer(t);
					try {
						o = p.getTransferData(flavors[i]);
					} catch (UnsupportedFlavorException e) {
					} catch (IOException e) {
					}
				}
			}
		}
		
		// if can not import as molecule, try to import as string
		if (o == null) {
			final MTransferable p = Transferables.getInstance()
					.getStringTransferable();
			p.setTransfer(t);
			try {
				o = p.getTransferData(DataFlavor.stringFlavor);
			} catch (UnsupportedFlavorException e) {
			} catch (IOException e) {
			}
		}
		
		return o;
	}

	/**
	 * Creating a transferable for the molecule and the export parameters.The
	 * transferable type selection and the size parameters depends on the
	 * format parameter.
	 * 
	 * @param m the molecule to put to the clipboard
	 * @param params the parameters affecting the format details
	 * @return a Transferable object with the desired settings.
	 */
	public static Transferable getTransferableFor(final Molecule m,
			final Properties params) {
		return getTransferableFor(m, params, null);
	}

	/**
	 * Creating a transferable for the molecule and the export parameters.The
	 * transferable type selection and the size parameters depends on the
	 * format parameter.
	 * 
	 * @param m
	 *            The molecule to putting to clipboard.
	 * @param params
	 *            The parameters affecting the format details.
	 * @param format
	 *            The TransferableDescriptor name describing the format or null
	 *            if the default should be used.
	 * @return a Transferable object with the desired settings.
	 */
	public static Transferable getTransferableFor(final Molecule m,
			final Properties params, final String format) {
		// The descriptor for format is looked up, and null selects the default. The returned
		// object is the registry's MTransferable instance, now carrying this molecule and these
		// properties.
		Transferable t;
		final MTransferable pol = Transferables.getInstance().getTransferable(
				format);
		
		pol.setMolecule(m);
		pol.setProperties(params);
		t = pol;
		return t;
	}
	
	/**
	 * Returns true if default copyAsTransferable contains the format name specified.
	 * 
	 * @param format the name of the requested transferable format.
	 * @return true if a transferable exists for the format
	 */
	public static boolean isSupportedTransferFormat(final String format) {
		// A format is supported exactly when the registry returns a non-null transferable for it.
		final MTransferable t = Transferables.getInstance().getTransferable(format);
		if(t == null) {
			return false;
		} else {
			return true;
		}
	}

	public static List<String> getCopyAsTransferableNames() {
		return Transferables.getInstance().getCopyAsTransferableNames();
	}
	
	public static synchronized void clearClipboard() {
		getClipboard().setContents(new EmptyTransferable(), null);
	}
	
	/**
	 * Clear the clipboard according to the current environment
	 * (workOnBackground, clearClipboardBeforeExport)
	 */
	private static void clearClipboardConditionally() {
		// In background mode the clear is queued on the same single-thread executor as the
		// following put, so it runs before that put and not after it.
		if (isClearClipboardBeforeExport()) {
			if (getWorkOnBackGround()) {
				// the transferable managed async
				enQueueFuture(executor.submit(new ClipboardClearerTask()));
			} else {
				clearClipboard();
			}
		}
	}

	//little empty transferable for clearing the clipboard
	private static class EmptyTransferable implements Transferable {
		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
		 */
		public Object getTransferData(DataFlavor flavor)
				throws UnsupportedFlavorException, IOException {
			throw new UnsupportedFlavorException(flavor);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
		 */
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[0];
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
		 */
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return false;
		}
	};

	/**
	 * The clipboard is looked up once and cached. Without permission for the system clipboard, a
	 * private in-process clipboard named "Marvin" is used, so data then stays inside this
	 * application.
	 */
	public synchronized static Clipboard getClipboard() { // null check for
		// robustness
		Clipboard c = mclipboard;
		if (c == null) {
			try {
				c = Toolkit.getDefaultToolkit().getSystemClipboard();
			} catch (SecurityException e) {
				System.err
						.println("Warning: Cannot access system clipboard -> using local");
				c = new Clipboard("Marvin");
			}
			mclipboard = c;
		}
		return c;
	}
	
	public static TransferableDescriptor removeTransferable(
			final TransferableDescriptor t) {
		return removeTransferable(t.getName());
	}

	public static TransferableDescriptor removeTransferable(final String name) {
		return Transferables.getInstance().removeTransferableDescriptor(name);
	}
	
	public static void addTransferable(final TransferableDescriptor t) {
		Transferables.getInstance().addTransferableDescriptor(t);
	}
	
	@Deprecated
	public static void addTransferable(final String name,
			final String mimeType, final Integer width, final Integer height,
			final boolean resolution, final boolean copyAs) {
		Transferables.getInstance().addTransferableDescriptor(
				new TransferableDescriptor(name, mimeType, width, height,
						resolution, copyAs));
	}
	
	public static void addTransferable(final String name,
			final String mimeType, final Integer width, final Integer height,
			final boolean resolution, final boolean copyAs, final boolean aliasMode) {
		Transferables.getInstance().addTransferableDescriptor(
				new TransferableDescriptor(name, mimeType, width, height,
						resolution, copyAs, aliasMode));
	}
	
	/**
	 * Call this method before terminating Marvin. It processes the clipboard
	 * operation queue, releases the permanent reference to the OLE server and
	 * releases the new EMF generator architecture.
	 * 
	 * This method stops the ExecutorService which is responsible for the
	 * clipboard operation queue!
	 */
	public static void releasePermanentResources() {
		log.entering("ClipboardHandler", "releasePermanentResources");
		
		log.fine("Processing clipboard operations queue.");
		// Switching background mode off first flushes every queued clipboard job, so nothing is
		// lost before OLE and EMF resources are released.
		setWorkOnBackground(false);
		
		log.fine("Stopping permanent OLE reference");
		Transferables.getInstance().removeOLESupport();
		
		log.fine("release new emf generator architecture.");
		ImageExportUtil.releaseNewEMFGenerator();
		
		log.exiting("ClipboardHandler", "releasePermanentResources");
	}
	
	/**
	 * -Start the Jacozzoom VM
	 * -Start an OLE transfer, making an OLE server reference
	 * -Start the new image export architecture 
	 */
	public static void startPermanentResources() {
		log.entering("ClipboardHandler", "startPermanentResources");
		
		try {
			log.fine("Starting Jacozzoom.");
			Jacozoom.start();
		} catch (IOException e) {
			log.throwing("ClipboardHandler", "startPermanentResources", e);
			Transferables.getInstance().removeOLESupport();
			ImageExportUtil.disableNewEmfGenerator();
			return;
		}
		
		// making a dummy OLE transfer on this thread to start the OLE server
		if (Transferables.getInstance().isOLESupported()) {
			try {
				log.fine("Starting OLE Server");
				new MarvinOLETransfer();
			} catch (Throwable t) {
				log.throwing("ClipboardHandler", "startPermanentResources", t);
				Transferables.getInstance().removeOLESupport();
				System.err.println("MarvinOLE initialization failed " +
						"with the followning message:");
				System.err.println(t.getMessage());
			}
		}
		
		// starts the new EMF generator architecture on background.
		log.fine("Starting new EMF generator on background.");
		ImageExportUtil.startEMFGenerator();
		
		log.exiting("ClipboardHandler", "startPermanentResources");
	}
	
	/**
	 * Used for putting molecule to clipboard asyncron manner
	 *
	 */
	private final static class MoleculeToClipboardTask implements Runnable {
		private final Molecule mol;
		private final String formatId;
		private final Properties props;

		private MoleculeToClipboardTask(final Molecule mol, final String formatId,
				final Properties props) {
			this.mol = mol;
			this.formatId = formatId;
			this.props = props;
		}

		/**
		 * Retries until the put no longer throws IllegalStateException, which the AWT clipboard
		 * raises while it is unavailable. Other exceptions end the task.
		 */
		public void run() {
			boolean success = false;
			while (!success) {
				try {
					// try put molecule from background thread to clipboard
					putMoleculeToClipboardImpl(mol, props, formatId);
					// break the loop if no exception thrown
					success = true;
				} catch (final IllegalStateException e) {
				}
			}
		}
	}

	private final static class StringToClipboardTask implements Runnable {
		private final String s;

		private StringToClipboardTask(final String s) {
			this.s = s;
		}

		/**
		 * Same retry rule as the molecule task: only IllegalStateException causes another attempt.
		 */
		public void run() {
			boolean success = false;

			while (!success) {
				try {
					// try put string from background thread to clipboard
					putStringToClipboardImpl(s);
					// break the loop if no exception thrown
					success = true;
				} catch (final IllegalStateException e) {
				}
			}
		}
	}
	
	private final static class ImageToClipboardTask implements Runnable {
		private final Image img;

		private ImageToClipboardTask(final Image img) {
			this.img = img;
		}

		/**
		 * Same retry rule as the molecule task: only IllegalStateException causes another attempt.
		 */
		public void run() {
			boolean success = false;

			while (!success) {
				try {
					// try put image from background thread to clipboard
					putImageToClipboardImpl(img);
					// break the loop if no exception thrown
					success = true; 
				} catch (final IllegalStateException e) {
				}
			}
		}
	}
	
	private final static class ClipboardClearerTask implements
			Runnable {

		/**
		 * Repeats the clear until the clipboard accepts it without IllegalStateException.
		 */
		public void run() {
			boolean success = false;
			while (!success) {
				try {
					// try clear clipboard from background thread
					clearClipboard();
					// break the loop if there is not exception thrown
					success = true;
				} catch (final IllegalStateException e) {
				}
			}
			
		}
	}
	
	@Deprecated
	public static final String DEFAULT_TRANSFERABLE_NAME = "Default copy";

	@Deprecated
	public static final String OLE_TRANSFERABLE_NAME = "Marvin Object (OLE)";

	@Deprecated
	public static final String EMF_TRANSFERABLE_NAME = "EMF Image";

	@Deprecated
	public static final String JPG_TRANSFERABLE_NAME = "JPG Image";

	@Deprecated
	public static final String PNG_TRANSFERABLE_NAME = "PNG Image";

	@Deprecated
	public static final String MRV_TRANSFERABLE_NAME = "Marvin Document (MRV)";

	@Deprecated
	public static final String IUPAC_NAME_TRANSFERABLE_NAME = "Name";

	@Deprecated
	public static final String IUPAC_INCHI_TRANSFERABLE_NAME = "InChI";

	@Deprecated
	public static final String IUPAC_INCHIKEY_TRANSFERABLE_NAME = "InChIKey";

	@Deprecated
	public static final String CDX_TRANSFERABLE_NAME = "ChemDraw file (CDX)";

	@Deprecated
	public static final String SKC_TRANSFERABLE_NAME = "ISIS (Symyx) file (SKC)";

	@Deprecated
	public static final String MDL_MOL_TRANSFERABLE_NAME = "MDL MOLfile";

	@Deprecated
	public static final String MDL_RXN_TRANSFERABLE_NAME = "MDL RXNfile";

	@Deprecated
	public static final String SMILES_TRANSFERABLE_NAME = "Daylight SMILES";

	@Deprecated
	public static final String CXSMILES_TRANSFERABLE_NAME = "BeldeTia SMILES (CXSMILES)";

	@Deprecated
	public static final String STRING_TRANSFERABLE_NAME = "Molecule Source (Plain Text)";

	@Deprecated
	public static final String BMP_TRANSFERABLE_NAME = "BMP Image";

	@Deprecated
	public static final String PDF_TRANSFERABLE_NAME = "PDF";

	@Deprecated
	public static final String PS_TRANSFERABLE_NAME = "PS";

	@Deprecated
	public static final String TIFF_TRANSFERABLE_NAME = "TIFF Image";

	@Deprecated
	public static final String GIF_TRANSFERABLE_NAME = "GIF Image";
	
	// ----------------------------------------------------------------
	// Deprecated methods
	// ----------------------------------------------------------------

	
	@Deprecated
	private final static class OLEToClipboardTask implements Runnable {
		@Deprecated
		private final Properties props;

		@Deprecated
		private final Molecule mol;

		@Deprecated
		private OLEToClipboardTask(final Properties props, final Molecule mol) {
			this.props = props;
			this.mol = mol;
		}

		@Deprecated
		public void run() {
			putOLEToClipboardImpl(mol, props);
		}
	}
	

	/**
	 * In this version of Marvin, returns the same value, as the method
	 * getCopyAsTransferableNames().
	 * 
	 * @deprecated see getCopyAsTransferableNames()
	 */
	@Deprecated
	public static List<String> getCopyAsTransferFormatIds() {
		return getCopyAsTransferableNames();
	}

	/**
	 * In this version of Marvin, returns constant value "", which produces
	 * default copying.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static String getDefaultTransferFormatId() {
		// The empty string selects default copying.
		return "";
	}
	
	@Deprecated
	public static Runnable getMoleculeToClipboardTask(final Molecule m,
			final Properties params, final String format) {
		return new ClipboardHandler.MoleculeToClipboardTask(m, format, params);
	}
	
	@Deprecated
	public static Runnable getOLEToClipboardTask(final Molecule m,
			final Properties params) {
		return new ClipboardHandler.OLEToClipboardTask(params, m);
	}
	
	@Deprecated
	public static Runnable getStringToClipboardTask(final String s) {
		return new ClipboardHandler.StringToClipboardTask(s);
	}

	@Deprecated
	public static Runnable getImageToClipboardTask(final Image img) {
		return new ClipboardHandler.ImageToClipboardTask(img);
	}

	@Deprecated
	public static Runnable getClipboardClearerTask() {
		return new ClipboardHandler.ClipboardClearerTask();
	}
	
	@Deprecated
	public static void putOLEToClipboard(final Molecule m, final Properties params) {
		putOLEToClipboardImpl(m, params);
	}
	
	@Deprecated
	public static Object getDataFromClipboardOLE() {
		return getDataFromClipboardOLE0();
	}
}
