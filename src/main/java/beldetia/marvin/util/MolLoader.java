package beldetia.marvin.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the molecules of a file, URL, stream or inline text for a panel,
 * in a background thread. The loading is done in two passes: the first
 * ({@link #run()} in the loader thread, or directly for inline contents)
 * reads the molecules and tells the handler with
 * {@link Handler#molLoaderFinished(MolLoader)}; the handler then calls
 * {@link #initSecondRun} and runs the loader again (on the event queue),
 * which hands the molecules over with {@link Handler#molLoaded} and calls
 * <code>molLoaderFinished</code> once more.
 */
public class MolLoader implements Runnable {

    /**
     * The receiver of the loaded molecules.
     */
    public interface Handler {

	/**
	 * Called at the end of each pass.
	 *
	 * @param loader the loader
	 * @return <code>true</code> if the loader was dropped
	 */
	boolean molLoaderFinished(MolLoader loader);

	/**
	 * Called in the second pass with the molecules read.
	 *
	 * @param mols  the molecules
	 * @param molID the id the loading was started with
	 */
	void molLoaded(Molecule[] mols, long molID);
    }

    private final InputStream input;
    private final URL base;
    private final String path;
    private final String options;
    private final long id;
    private final boolean inline;
    private final int debug;
    private final ErrorDisplay errorDisplay;
    private Handler handler;
    private HourglassHandler hourglass;

    /**
     * Guarded by this object's lock; die() reads it under the lock but interrupts outside it.
     */
    private Thread thread = null;
    /**
     * Volatile because die() sets it from another thread while run() and the read loop poll it.
     */
    private volatile boolean dead = false;
    /**
     * Set by initSecondRun before the loader is run again; run() reads it without a lock.
     */
    private boolean secondRun = false;
    private Molecule[] mols = null;
    private File file = null;

    /**
     * Loader of an open stream.
     *
     * @param is        the stream
     * @param options   "format:options" of the input, may be <code>null</code>
     * @param id        the molecule id (slot) the molecules are for
     * @param handler   the receiver
     * @param ed        where errors are shown
     * @param hourglass the component showing the wait state
     * @param inline    the input is inline contents, not a file
     * @param debug     debug level; above 0 the format read is printed
     */
    public MolLoader(InputStream is, String options, long id, Handler handler,
		     ErrorDisplay ed, HourglassHandler hourglass, boolean inline,
		     int debug)
    {
	this(is, null, null, options, id, handler, ed, hourglass, inline, debug);
    }

    /**
     * Loader of a file, a URL or inline contents.
     *
     * @param base      the base of a relative URL, <code>null</code> for a file
     *                  name or an absolute URL
     * @param path      the file name or URL, or the molecule itself if inline
     * @param id        the molecule id (slot) the molecules are for
     * @param handler   the receiver
     * @param ed        where errors are shown
     * @param hourglass the component showing the wait state
     * @param options   "format:options" of the input, may be <code>null</code>
     * @param inline    <code>path</code> is the molecule itself
     * @param debug     debug level; above 0 the format read is printed
     * @exception MalformedURLException if the URL is not valid
     */
    public MolLoader(URL base, String path, long id, Handler handler,
		     ErrorDisplay ed, HourglassHandler hourglass, String options,
		     boolean inline, int debug) throws MalformedURLException
    {
	this(null, base, path, options, id, handler, ed, hourglass, inline, debug);
	if (!inline && base != null) {
	    // The URL is built only so a bad one throws from the constructor; openInput builds it
	    // again. A path without a base is not checked here.
	    new URL(base, path); // checks the URL now
	}
    }

    private MolLoader(InputStream is, URL base, String path, String options,
		      long id, Handler handler, ErrorDisplay ed,
		      HourglassHandler hourglass, boolean inline, int debug)
    {
	this.input = is;
	this.base = base;
	this.path = path;
	this.options = options;
	this.id = id;
	this.handler = handler;
	this.errorDisplay = ed;
	this.hourglass = hourglass;
	this.inline = inline;
	this.debug = debug;
    }

    /**
     * Tells whether the loader has its input in hand (inline contents), so
     * that it can run at once without a thread.
     *
     * @return <code>true</code> for inline contents
     */
    public boolean contentsSpecified() {
	// A stream marked inline does not count: only inline text held in path can run without a
	// thread.
	return inline && input == null;
    }

    /**
     * Starts the first pass in a new thread.
     */
    public synchronized void startThread() {
	// A call while the thread still runs does nothing; once it has ended, a new thread is started.
	if (thread == null || !thread.isAlive()) {
	    thread = new Thread(this, "MolLoader " + id);
	    // Daemon, so a pending load does not keep the JVM from exiting.
	    thread.setDaemon(true);
	    thread.start();
	}
    }

    /**
     * @return <code>true</code> while the loader thread runs
     */
    public synchronized boolean isAlive() {
	return thread != null && thread.isAlive();
    }

    /**
     * Stops the loader: no more molecules are read and the handler is not
     * called any more.
     */
    public void die() {
	// The flag is set first; the read loop then stops after its current record, and run() skips
	// the handler.
	dead = true;
	Thread t;
	synchronized (this) {
	    t = thread;
	}
	if (t != null) {
	    t.interrupt();
	}
    }

    /**
     * Sets up the second pass.
     *
     * @param h  the receiver of the molecules
     * @param hh the component showing the wait state
     */
    public void initSecondRun(Handler h, HourglassHandler hh) {
	handler = h;
	hourglass = hh;
	secondRun = true;
    }

    /**
     * @return <code>true</code> in (and after) the second pass
     */
    public boolean isSecondRun() {
	return secondRun;
    }

    /**
     * @return the id given at construction
     */
    public long getId() {
	return id;
    }

    /**
     * @return the molecules read, <code>null</code> if none (or not yet)
     */
    public Molecule[] getMols() {
	return mols;
    }

    /**
     * @return the local file read, <code>null</code> for other inputs
     */
    public File getFile() {
	return file;
    }

    /**
     * @return the file name or URL, <code>null</code> for inline contents
     */
    public String getPath() {
	return inline ? null : path;
    }

    /**
     * Runs a pass (see the class description).
     */
    public void run() {
	// A dead loader never calls the handler, in either pass.
	if (dead) {
	    return;
	}
	if (secondRun) {
	    // molLoaded is called only when something was read, but molLoaderFinished always follows.
	    if (mols != null) {
		handler.molLoaded(mols, id);
	    }
	    handler.molLoaderFinished(this);
	    return;
	}
	try {
	    mols = load();
	} catch (Exception e) {
	    if (!dead && errorDisplay != null) {
		errorDisplay.error("Cannot load " + (inline ? "molecule" : path), e);
	    }
	} catch (LinkageError e) {
	    if (!dead && errorDisplay != null) {
		errorDisplay.error(e);
	    }
	}
	// After a load error mols stays null and the handler is still told, unless die() was called
	// meanwhile.
	if (!dead) {
	    handler.molLoaderFinished(this);
	}
    }

    private Molecule[] load() throws IOException, MRecordParseException {
	String[] fo = MFileFormatUtil.splitFormatAndOptions(options);
	InputStream in = openInput();
	try {
	    MolInputStream mis = new MolInputStream(in, fo[0]);
	    MRecordImporter mri = createImporter(mis, fo[1], debug);
	    List<Molecule> list = new ArrayList<Molecule>();
	    // A new molecule is made for every record, since the filled one is kept in the list and
	    // reusing it would overwrite it.
	    Molecule m = mri.createMol();
	    // dead is checked before each record, so after die() the loop ends with the molecules read
	    // so far.
	    while (!dead && mri.readMol(m) != null) {
		list.add(m);
		m = mri.createMol();
	    }
	    // An input with no molecules gives null, so the second pass skips molLoaded.
	    return list.isEmpty() ? null : list.toArray(new Molecule[list.size()]);
	} finally {
	    // The stream is closed here even when the caller passed it in.
	    in.close();
	}
    }

    private InputStream openInput() throws IOException {
	if (input != null) {
	    return input;
	}
	if (inline) {
	    // Inline text is read as its UTF-8 bytes.
	    return new ByteArrayInputStream(path.getBytes(StandardCharsets.UTF_8));
	}
	if (base != null) {
	    return new URL(base, path).openStream();
	}
	if (path.indexOf("://") > 0) {
	    return new URL(path).openStream();
	}
	File f = new File(path);
	InputStream is = new FileInputStream(f);
	// file is set only once the stream has opened, so it stays null when opening fails.
	file = f;
	return is;
    }

    /**
     * Makes a molecule importer of a stream.
     *
     * @param mis  the stream; its format is given or recognized
     * @param opts import options, may be <code>null</code>
     * @return the importer
     * @exception IOException if the input cannot be read or its format is unknown
     */
    public static MolImporter createImporter(MolInputStream mis, String opts)
	throws IOException
    {
	return new MolImporter(mis, opts);
    }

    /**
     * Makes a record importer of a stream.
     *
     * @param mis   the stream; its format is given or recognized
     * @param opts  import options, may be <code>null</code>
     * @param debug debug level; above 0 the format is printed to standard error
     * @return the importer
     * @exception IOException if the input cannot be read or its format is unknown
     */
    public static MRecordImporter createImporter(MolInputStream mis,
						 String opts, int debug)
	throws IOException
    {
	MRecordImporter mri = new MRecordImporter(mis, opts);
	if (debug > 0) {
	    System.err.println("Format: " + mri.getFormat());
	}
	return mri;
    }

    /**
     * Reads all the remaining molecules of an importer into one molecule,
     * each input molecule as a separate atom set.
     *
     * @param mri the importer
     * @param m   the molecule to fill, may be <code>null</code>
     * @return the molecule, <code>null</code> if the input has ended
     */
    public static Molecule readMultiSet(MRecordImporter mri, Molecule m)
	throws MRecordParseException, IOException
    {
	return mri.readMultiSet(m);
    }
}
