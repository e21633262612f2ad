package beldetia.formats;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.io.SeekableInputStream;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Multiset-capable molecule importer. Imports a sequence of molecules or documents from an input
 * stream, a file or a URL, detecting the input format automatically if it is not given.
 */
public class MolImporter extends MDocSource {
  /**
   * Flag for Molmovie format.
   */
  public static final int F_MOLMOVIE = 1;
  
  private MRecordImporter recordImporter = null;
  private boolean molImportModuleInitialized = false;
  /**
   * Offset and line count where record 0 begins. They are taken once, before the first record is
   * read or skipped.
   */
  private long molInputStreamOffset0;
  private int molInputStreamLineCount0;
  private boolean seekSupportInitialized = false;
  private ObjectInputStream objectInputStream = null;
  private File moleculeFile = null;
  private String inputFormat  = null;
  private String importOptions = null;
  private int importMetaOptions = 0;
  private int optionFlags = 0;
  private boolean queryMode = false;
  private boolean grabbingEnabled = false;
  /** Encoding of the input stream. Refers to the encoding setting from outside. */
  private String encoding = null;
  
  /**
   * recordCountMax is the furthest record index reached by reading or skipping, and
   * filePositionMax is the file pointer there. recordCountReadMax counts reads only.
   */
  private int recordCountMax;
  private int recordCountReadMax;
  private int nextRecordIndex;
  private long filePositionMax;
  private boolean endReached;
  private MDocument documentBuf = null;
  private Molecule moleculeBuf = null;
  /**
   * positions[i] and lineCounts[i] hold the file pointer and line count at the start of record i.
   * Both are null when the input is not seekable.
   */
  private long [] positions = null;
  private int [] lineCounts = null;
  private String fileName;
  
  /**
   * Constructor for delayed initialization.
   */
  public MolImporter() {
    // Nothing is opened here; setFileName must be called before reading.
    super();
    fileName = null;
  }
  
  /**
   * Constructs a molecule importer from a (byte)stream.
   * The format will be automatically detected by the importer.
   * If the input stream is an MolInputStream instance, it may also contain 
   * the required parameters for successfully guessing the input format.
   * @param is an input stream
   * @exception IOException 
   * @exception MolFormatException 
   */
  public MolImporter(InputStream is) throws IOException, MolFormatException {
    super();
    init(is, null, null, null);
  }
  
  /**
   * Constructs a molecule importer from an input stream.
   * The format will be automatically detected by the importer with the
   * specified options (can be null).
   * @param is an input stream
   * @param options the importer options
   * @exception IOException 
   * @exception MolFormatException 
   */
  public MolImporter(InputStream is, String options) 
      throws IOException, MolFormatException {
    super();
    init(is, options, null, null);
  }
  
  /**
   * Constructs a molecule importer from an input stream.
   * The format will be automatically detected by the importer with the
   * specified options (can be null).
   * @param is an input stream
   * @param options the importer options
   * @param inputEncoding the encoding of the input stream, or null
   * @exception IOException 
   * @exception MolFormatException 
   */
  public MolImporter(InputStream is, String options, String inputEncoding) 
      throws IOException, MolFormatException {
    super();
    init(is, options, null, inputEncoding);
  }
  
  
  /**
   * Constructs a molecule importer from a file.
   * The format will be automatically detected by the importer with the
   * specified options (can be null).
   * @param file the importable molecule file
   * @param options the importer options
   * @exception IOException 
   * @exception MolFormatException 
   */
  public MolImporter(File file, String options) 
      throws IOException, MolFormatException {
    super();
    // The file name is passed so the format can be found from it when the options name none.
    init(new SeekableInputStream(file), options, file.getName(), null);
  }
  
  /**
   * Constructs a molecule importer from a file.
   * The format will be automatically detected by the importer.
   * Note that the encoding is not possible to set from here.
   * @param fname an importable molecule file; this may be of the form
   * <code>&lt;file&gt;/&lt;options&gt;</code>, otherwise the default options
   * string will be applied to the file
   * @exception IOException 
   * @exception MolFormatException 
   */
  public MolImporter(String fname) throws IOException, MolFormatException {
    this(fname, null, null);
  }
  
  /**
   * Constructs a molecule importer from a file.
   * The format will be automatically detected by the importer.
   * @param fname an importable molecule file; this may be of the form
   * <code>&lt;file&gt;/&lt;options&gt;</code>, otherwise the default options
   * string will be applied to the file
   * @param msg_parent null not to display a progress bar, otherwise should be
   * an instance of <code>java.awt.Component</code> which indicates the
   * parent for the progress bar to appear on
   * @param msg_text the message text to be displayed in the progress bar
   *   (if any); the characters '<code>%p</code>' are replaced by the actual
   *   file name parsed from <code>fname</code>
   * @exception IOException 
   * @exception MolFormatException 
   */
  public MolImporter(String fname, Object msg_parent, String msg_text) 
      throws IOException, MolFormatException {
    super();
    // Options are cleared so that only options given with the file name apply.
    setOptions(null);
    init(fname, msg_parent, msg_text, null);
  }
  
  /**
   * Returns the file name parameter.
   * 
   * @return the file name parameter, exactly as specified in the constructor or 
   *  by {@link #setFileName(String)}
   */
  public String getFileName() {
    return fileName;
  }
  
  /**
   * Sets the name of the file to read from. Discards the current input, then 
   * same as the constructor with the same signature.
   * Note that the encoding is not possible to set from here.
   * @param fname an importable molecule file; this may be of the form
   * <code>&lt;file&gt;/&lt;options&gt;</code>, otherwise the default options
   * string will be applied to the file
   * @exception IOException 
   * @exception MolFormatException 
   */
  public void setFileName(String fname) throws IOException, MolFormatException {
    // The old input is closed before the new one is opened. The lazy flags are reset afterwards,
    // so the start of record 0 is taken from the new input.
    if (recordImporter != null || objectInputStream != null) {
      close();
      recordImporter = null;
      objectInputStream = null;      
    }
    init(fname, null, null, null);
    molImportModuleInitialized = false;
    seekSupportInitialized = false;
  }

  /**
   * Returns the associated local file.
   * @return the associated file; null if the input is not a local file
   */
  public File getFile() {
    return moleculeFile;
  }
  /**
   * Returns the importer's options (if any).
   * @return the importer's options (if any)
   */
  public String getOptions() {
    return importOptions;
  }
  /**
   * Sets the options string of the importer.
   * @param options the options string to be set
   */
  public void setOptions(String options) {
    importOptions = options;
  }
  /**
   * Checks if grabbing the imported molecule (in the native file format of the
   * importer) is enabled.
   * @return true if grabbing is enabled, false otherwise
   */
  public boolean isGrabbingEnabled() {
    return grabbingEnabled;
  }
  /**
   * Sets the grabbing flag.
   */
  public void setGrabbingEnabled(boolean grab) {
    grabbingEnabled = grab;
  }
  /**
   * Returns the currently imported molecule in its native molecule format.
   * @return the native molecule text of the current molecule
   */
  public String getGrabbedMoleculeString() {
    return recordImporter.getMoleculeString();
  }
  /**
   * Returns the option flags for the importer.
   * @return the option flags for the importer
   */
  public int getOptionFlags() {
    return optionFlags;
  }
  /**
   * Sets the option flags for the importer.
   * @param flags the option flags
   * @see #F_MOLMOVIE F_MOLMOVIE
   */
  public void setOptionFlags(int flags) {
    optionFlags = flags;
  }
  
  /**
   * Tells if the multiset option is set.
   * @return true if the multiset option was found in the options, false otherwise
   */
  public boolean isMultiSet() {
    // Bit 1 of the meta options is the multiset flag.
    return (importMetaOptions & 1) != 0;
  }

  /**
   * Checks if the molecule movie option or importing <code>xyz</code>
   * molecule files is on or off.
   * @return true if the molecule movie option or mode is on, false if it is
   *   switched off
   */
  public boolean isMolMovie() {
    // bit 2 forces molmovie mode on, bit 4 forces it off; otherwise xyz input is read as a movie
    int i = importMetaOptions & 6;
    return i == 2 ? true
        : ((i == 4) ? false
        : inputFormat.equals("xyz"));
  }

  private InputStream createProgressMonitorInputStream(
    String path,
    Object msg_parent,
    String msg_text,
    InputStream is
  ) {
    int i;
    
    // Only the first "%p" is replaced: "Reading %p" with path "a.mol" gives "Reading a.mol".
    i = msg_text.indexOf("%p");
    if (i >= 0) msg_text = msg_text.substring(0, i).concat(path)
        .concat(msg_text.substring(i + 2));
    // Seekable streams are not wrapped, so they keep their seek support. Swing is reached by
    // reflection, and any failure leaves the plain stream in use.
    if (!(is instanceof SeekableInputStream)) {
	// Reflection wrapper around ProgressMonitorInputStream
			try {
				Class<?> c = Class.forName("javax.swing.ProgressMonitorInputStream");
				Class<?> componentClass = Class.forName("java.awt.Component");
				is = (InputStream)c.getConstructor(
						componentClass,
						Object.class,
						InputStream.class)
						.newInstance(msg_parent, msg_text, is);
			} catch (Exception e) {
				// no progress monitor available, the plain stream is used
			}
    }
    return is;
  }

  private void init(
    String fname, 
    Object msg_parent, 
    String msg_text, 
    String inEncoding
  ) throws IOException, MolFormatException {
    InputStream is;
    String[] mrv;

    // mrv[0] is the file or URL, and mrv[1] the options given with the name, or null.
    mrv = MFileFormatUtil.splitFileAndOptions(fname);
    // URLs are read through a monitorable, non-seekable stream, with the content length reported
    // by the connection.
    if (mrv[0].startsWith("http:/") || mrv[0].startsWith("ftp:/") || mrv[0].startsWith("https:/")) {
    	URL url = new URL(mrv[0]);
    	URLConnection urlConn = url.openConnection();
    	is = urlConn.getInputStream();
    	int contentLength = urlConn.getContentLength();
    	is = new MonitorableInputStream(is, contentLength);
    } else {
    File f;
    f = new File(mrv[0]);
    is = new SeekableInputStream(f);
    // Only local files set moleculeFile; for URLs getFile stays null.
    moleculeFile = f;
    }
    
    fileName = mrv[0];
    if (msg_text != null) {
      is = createProgressMonitorInputStream(mrv[0], msg_parent, msg_text, is);
    }
    // Options given with the file name take precedence over those set by setOptions.
    if (mrv[1] == null) {
      mrv[1] = getOptions();
    }
    
    init(is, mrv[1], fname, inEncoding);
  }

  /**
   * Basic initialization routine for the MolImporter.
   * 
   * @param inputStream Molecule data stream
   * @param importOptions Options naming the molecule format and import options.
   *  If the format is not provided, MolImporter tries to identify it automatically.
   * @param fName Molecule file name. If the format is not specified in importOptions,
   *  this parameter is used to identify the molecule format
   * @param inEncoding Encoding of the input source, or null.
   * 
   * @exception IOException 
   * @exception MolFormatException 
   */
  private void init(
      InputStream inputStream, 
      String importOptions, 
      String fName, 
      String inEncoding
  )
      throws IOException, MolFormatException {
	  
    int i;
    String[] opte;
    
    // Counters are reset so that an importer reused through setFileName starts again at record 0.
    molInputStreamOffset0 = 0;
    molInputStreamLineCount0 = 0;
    
    /* Initializing counts/numbers */
    recordCountMax = 0;
    recordCountReadMax = 0;
    nextRecordIndex = 0;
    filePositionMax = 0L;
    endReached = false;

    // The explicit encoding is set first: parseEncodingOption only fills it from the options when
    // it is still null, so an argument wins over an option.
    this.encoding = inEncoding;
    
    // The encoding option is removed from the options string before the format and options are
    // split.
    this.importOptions = importOptions = parseEncodingOption(importOptions);
    opte = MFileFormatUtil.splitFormatAndOptions(importOptions);
    importMetaOptions = MFileFormatUtil.preprocessFormatAndOptions(opte);
    String format = opte[0];
    if (format == null) {
      format = MFileFormatUtil.getUnguessableFormat(fName);
    }
    
    // A MolInputStream given by the caller is used as is, keeping its own format setting.
    MolInputStream in = inputStream instanceof MolInputStream ?
        (MolInputStream) inputStream :
        new MolInputStream(inputStream, format, encoding, fName);
    // the format may have changed in the input stream object
    this.fileName = fName;
    // The format is read back from the stream, which may have detected or changed it.
    format = in.getFormat();
    // A serialized-object stream gets no record importer; all reads go through objectInputStream
    // instead.
    if (!format.equals("beldetia.struc.Molecule")) {
      int i2 = format.indexOf(':');
      
      // searching for a more generic format
      if (i2 >= 0) {
    	  format = format.substring(0, i2);
      }
      try {
        recordImporter = new MRecordImporter(in, opte[1]);
      } catch (IllegalCharsetNameException icse) {
    	  throw icse;
      } catch (UnsupportedCharsetException uce) {
    	  throw uce;
      } catch (MolFormatException mfe) {
    	  throw mfe;
      } catch (Exception ie) {
		throw new MolFormatException("Internal error: cannot create new instance for the "+
				format+" importer module", ie);
      }
      // The first format with a counterpart decides the mode: having a query counterpart makes it
      // non-query, and having a non-query counterpart makes it query. Formats with neither leave
      // queryMode as it was.
      MFileFormat[] f = MFileFormatUtil.findFormats(format, 0L, 0L);
      for (i = 0; i < f.length; ++i) {
        if (f[i].getAssociatedQueryFormat() != null) {
          queryMode = false;
          break;
        }
        if (f[i].getAssociatedNonQueryFormat() != null) {
          queryMode = true;
          break;
        }
      }
      recordImporter.setQueryMode(queryMode);
      inputFormat = recordImporter.getFormat();
    } else {
      // the input contains serialized Java objects
      objectInputStream = new ObjectInputStream(in);
      recordImporter = null;
    }
  }
  
  /**
   * Returns the options without the encoding part. The option's encoding is used only when none
   * was given explicitly.
   */
  private String parseEncodingOption(String opts) {
    if (opts == null) {
      return null;
    }
    final String[] option = MFileFormatUtil.getEncodingFromOptions(opts);
    if (encoding == null) {
      encoding = option[0];
    }
    return option[1];
  }

  private void initMolImportIfNeeded() throws IOException {
    if (!molImportModuleInitialized) {
      molImportModuleInitialized = true;
      // The start of record 0 is taken from the importer as it stands before any record is
      // consumed.
      molInputStreamOffset0 = recordImporter.getFilePointer();
      molInputStreamLineCount0 = recordImporter.getLineCount();
    }
  }

  private void initSeekSupportIfNeeded() throws IOException {
    if (seekSupportInitialized) {
      return;
    }
    initMolImportIfNeeded();
    // Rewinding needs a seekable record importer; otherwise the tables stay null and isRewindable
    // reports false.
    if (recordImporter != null && recordImporter.isSeekable()) {
      positions = new long[1];
      positions[0] = molInputStreamOffset0;
      lineCounts = new int[1];
      lineCounts[0] = molInputStreamLineCount0;
    } else {
      positions = null;
      lineCounts = null;
    }
    seekSupportInitialized = true;
  }

	/**
	 * Sets the number of threads to be used when processing the input.
	 * @param threadCount the number of threads
	 * @exception IllegalStateException if the input is an object input stream
	 */
	public void setThreadCount(int threadCount) throws IllegalStateException {
	    // Concurrent processing needs a record importer, which object streams do not have.
	    if (recordImporter != null) {
	    	recordImporter.setThreadCount(threadCount);
	    } else {
	    	throw new IllegalStateException("Concurrent processing is not " +
	    			"available for import with object input stream.");
	    }
	}

  /**
   * Checks if importing the query molecule variant is turned on or off.
   * @return true if importing the query molecule is turned on, false if
   *   importing the non-query variant of the molecule is turned on
   */
  public boolean getQueryMode() {
    return queryMode;
  }
  /**
   * Turns on or off the importing of the query molecule variant.
   * @param q true to turn on the importing of the query molecule variant, false
   *   to turn it off (turn on the non-query molecule variant)
   * @see #getQueryMode getQueryMode
   */
  public void setQueryMode(boolean q) {
    queryMode = q;
    if (recordImporter != null) {
      recordImporter.setQueryMode(q);
      inputFormat = recordImporter.getFormat();
    }
  }

  /**
   * Reads the next molecule from the input.
   * @return the molecule, or null if the input has ended
   * @throws IOException 
   */
  public Molecule read() throws IOException {
    Molecule mol = null;
    
    if (objectInputStream != null) {
      mol = readMolFromObjectInputStream();
      if (mol != null) {
        incNextRecordIndex(true);
      }
    } else {
      mol = read(this);
    }
    return mol;
  }
  
  public Molecule createMol() throws IOException {
    initMolImportIfNeeded();
    return recordImporter.createMolIfNeeded();
  }
  
  /**
   * Reads the next molecule from the given importer.
   * @param src the importer to read from
   * @return the simplified form of the molecule read, or null if the input has ended
   * @throws IOException 
   */
  private static Molecule read(MolImporter src) throws IOException {
    Molecule mol, mret;
    
    // The record importer supplies the buffer, and the result is returned in simplified form.
    mol = src.createMol();
    mret = (mol = src.readMol(mol)) != null ? 
    		mol.getSimplifiedMolecule() : null;
    return mret;
  }  
  /**
   * Imports the next document from the input. If the multiset option is on,
   * the models of a multiset are returned in a single document instance.
   * @return the next available document, null if the input has reached the end.
   * @throws IOException 
   * @throws MolFormatException 
   */
  public MDocument nextDoc() throws IOException {
    return readDoc(null, null);
  }
  
  public MDocument readDoc(MDocument doc, Molecule molBuf)
      throws MolFormatException, IOException {
    
    if (objectInputStream != null) {
      try {
        Object serobj = this.objectInputStream.readObject();
        if (serobj != null) {
          incNextRecordIndex(true);
          if (serobj instanceof MDocument) {
            return (MDocument) serobj;
          } else if (serobj instanceof MoleculeGraph) {
            return new MDocument(((MoleculeGraph)serobj));
          }
        }
        // A null or non-molecule object ends the input as well as throwing.
        endReached = true;
        throw new IOException("Serialized object " + serobj
            + " is not a molecule");
      } catch (EOFException e) {
        endReached = true;
        return null;
      } catch (ClassNotFoundException e) {
        endReached = true;
        throw new IOException("Serialized object is of unknown class");
      }      
    }
    
    initMolImportIfNeeded();
    // The document holds molBuf itself, so reading into it fills the caller's buffer.
    if (doc == null && molBuf != null) {
      doc = new MDocument(molBuf); // reference copying
    }
    if (this.isMultiSet()) {
      // In multiset mode the main molecule of a given document serves as the read buffer; a new
      // document is made only when none was given.
      Molecule mol = doc != null ?
          (Molecule)doc.getMainMoleculeGraph() : null;
      try {
        mol = recordImporter.readMultiSet(mol);
      } catch (MRecordParseException e) {
        throw new MolFormatException(e);
      }
      if (mol != null) {
        if (doc == null) {
          doc = new MDocument(mol);
        }
      } else {
        doc = null;
      }
    } else if (this.isMolMovie()) {
      doc = recordImporter.readMolMovie(doc);
    } else {
      try {
        doc = recordImporter.readDoc();
      } catch (MRecordParseException e) {
        throw new MolFormatException(e);
      }
    }
    if (doc != null) {
      incNextRecordIndex(true);
    } else {
      endReached = true;
    }
    return doc;
  }

  /**
   * Imports the next molecule of the molecule importer.
   * @throws IOException 
   */
  public Molecule readMol(Molecule molBuf) 
      throws MolFormatException, IOException {
    
    if (objectInputStream != null) {
      Molecule mol = readMolFromObjectInputStream();
      if (mol != null) {
        incNextRecordIndex(true);
      }
      return mol;
    }
    
    initMolImportIfNeeded();
    try {
      if (isMultiSet()) {
        molBuf = recordImporter.readMultiSet(molBuf);
      } else {
        molBuf = recordImporter.readMol(molBuf);
      }
    } catch (MRecordParseException e) {
      throw new MolFormatException(e);
    }
    if (molBuf != null) {
      incNextRecordIndex(true);
    } else {
      endReached = true;
    }
    return molBuf;
  }

  /**
   * Reads the next molecule from the input.
   * @return true if successful and false if the input has ended
   * @throws IOException 
   */
  public boolean read(Molecule mol) throws IOException {

    if (objectInputStream != null) {
      Molecule mol0 = readMolFromObjectInputStream();
      if (mol0 != null) {
        incNextRecordIndex(true);
        // The deserialized molecule is copied into the caller's buffer.
        mol0.clonecopy(mol);
        return true;
      }
      return false;
    }
    
    initMolImportIfNeeded();
    try {
      if (isMultiSet()) {
        mol = recordImporter.readMultiSet(mol);
      } else {
        // Outside multiset mode, mol is filled in place and only the return value signals the end
        // of input.
        if (recordImporter.readMol(mol) == null) {
          endReached = true;
          return false;
        }
      }
    } catch (MRecordParseException e) {
      throw new MolFormatException(e);
    }
    if (mol != null) {
      incNextRecordIndex(true);
      return true;
    }
    endReached = true;
    return false;
  }
  
  private Molecule readMolFromObjectInputStream() throws IOException {
    try {
      final Object serobj = this.objectInputStream.readObject();
      if (serobj != null) {
        if (serobj instanceof MDocument) {
          final MDocument doc = (MDocument) serobj;
          return (Molecule) doc.getMainMoleculeGraph();
        } else if (serobj instanceof Molecule) {
          return (Molecule) serobj;
        }
      }
      throw new IOException("Serialized object " + serobj
          + " is not a molecule");
    } catch (EOFException e) {
      return null;
    } catch (ClassNotFoundException e) {
      throw new IOException("Serialized object is of unknown class");
    }      
  }

  /**
   * Skips the current molecule's input.
   * @return true if successful or false if the input has ended
   */
  public boolean skipRecord() throws MolFormatException, IOException {

    if (objectInputStream != null) {
      try {
        objectInputStream.readObject();
        // A skip advances the index but does not count as a read.
        incNextRecordIndex(false);
        return true;
      } catch (ClassNotFoundException e) {
        endReached = true;
        throw JavaLangUtil.newIOException("Cannot skip serialized molecule", e);
      }
    }
    
    try {
      // A failure to start reading is reported as end of input rather than as an error.
      initMolImportIfNeeded();
    } catch (IOException e) {
      endReached = true;
      return false;
    }
    try {
      if (recordImporter.skipRecord() != null) {
        incNextRecordIndex(false);
        return true;
      }
    } catch (MRecordParseException e) {
      throw new MolFormatException(e);
    }
    endReached = true;
    return false;
  }
  
  /**
   * Same as {@link #skipRecord()}, but without throwing an exception.
   * @return true if a molecule was skipped, false if the input
   *   has reached an end. If an error occurred, false is also returned.
   */
  public boolean skipToNext() {
    // Format and I/O errors both read as end of input.
    try {
      return skipRecord();
    } catch (MolFormatException e) {
      return false;
    } catch (IOException e) {
      return false;
    }
  }
  
  /**
   * Verbatim reading of the record.
   * @return the record's text, or null if it is not possible. Serialized
   *  molecules and documents are exported in "mrv" format.
   * @throws MRecordParseException
   */
  public String readRecordAsText() 
      throws MRecordParseException, MolExportException, IOException {
    
    if (objectInputStream != null) {
      try {
        Object serobj = this.objectInputStream.readObject();
        incNextRecordIndex(false);
        if (serobj instanceof Molecule)
          return ((Molecule)serobj).exportToFormat("mrv");
        else if (serobj instanceof MDocument)
          return ((MDocument)serobj).exportToFormat("mrv");
        else
          return serobj.toString();
      } catch (ClassNotFoundException e) {
        return null;
      }
    }
    
    initMolImportIfNeeded();
    return recordImporter.readRecordAsText();
  }

  /**
   * Decides whether the input can be rewound or not. Rewindable input can be
   * used to access the records in any order with the {@code seekRecord} method.
   * @return true if the input is rewindable, otherwise false.
   */
  public boolean isRewindable() {
    try {
      initSeekSupportIfNeeded();
      return positions != null;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Seeks to the record with the given index. Seeking backward is only
   * possible if the input is rewindable.
   * @param index the index of the record
   * @param monitor a progress monitor, or null
   * @throws EOFException If index is greater than the current record and there are
   *         not enough records in the input
   * @throws IOException If index is less than the current record and the input is
   *         an object input stream.
   */
  public void seekRecord(int index, MProgressMonitor monitor)
      throws EOFException, IOException {
    
    // Seeking to the current record is a no-op and needs no seekable input.
    if (index == nextRecordIndex) {
      return;
    }
    int mode = 0;
    if (index > nextRecordIndex) {
      // The index actually reached must equal the target; anything less means the input ended
      // first.
      if (seekForward(index, monitor, mode, null) != index) {
        throw new EOFException("Cannot seek beyond end of file.");
      }
    } else {
      if (this.objectInputStream != null) {
        throw new IOException("Cannot seek back in object input stream.");
      }
      if (isRewindable()) {
        initSeekSupportIfNeeded();
        // index is below nextRecordIndex, so its entry was filled when that record was passed.
        recordImporter.seek(positions[index], lineCounts[index], index);
        nextRecordIndex = index;
        // Going back to an already visited record makes the input readable again.
        if (index <= recordCountMax && endReached) {
          endReached = false;
        }
      }
    }
  }

  /**
   * i must be a record already passed, whose table entry is filled.
   */
  protected void seekVisitedRecord(int i) throws IOException {
    recordImporter.seek(positions[i], lineCounts[i], i);
    nextRecordIndex = i;
    if (i <= recordCountMax && endReached) {
      endReached = false;
    }
  }
  
	/**
	 * Checks if the input is at its end (e.g. no more documents to read).
	 * @return true if the input reached its end, otherwise false
	 */
	  public boolean isEndReached() {
		return endReached;
	}

	/**
	 * Estimates the number of records by extrapolating with the number of records
	 * seen and the size of the input. If the input end is reached,
	 * then the total count of the records is returned.
	 * @return estimated number of records, or -1 if cannot be estimated
	 */
	  public int estimateNumRecords() {
		int currentRecordNo = getRecordCountMax();
		if (isEndReached()) {
			return currentRecordNo;
		}
		long currentFilePointer = filePositionMax;
		long totalLength;
		try {
			totalLength = this.recordImporter.length();
		} catch (IOException e) {
			// When the length cannot be read, twice the number of records actually read is the
			// estimate.
			return 2 * recordCountReadMax;
		}
		// Any zero would make the ratio meaningless or infinite, so -1 means no estimate.
		if (totalLength == 0 || currentFilePointer == 0 || currentRecordNo == 0) {
			return -1;
		}
		// The ratio is taken in double before multiplying by the record count. For example, 10
		// records read up to byte 2000 of a 10000-byte input estimate 50.
		int estimate = (int) Math.round((double) totalLength / currentFilePointer
				* currentRecordNo);
		// Without the end reached, at least one more record is assumed, so the estimate never
		// equals the count already seen.
		if (estimate == currentRecordNo) { // end not reached yet
			estimate++;
		}
		return Math.max(estimate, currentRecordNo);
	}

  /**
   * Returns the current file position of the underlying input.
   * 
   * @return the current file position
   * @throws IOException
   */
  public long tell() throws IOException {
    return recordImporter.getFilePointer();
  }

  /**
   * Get the line count of the imported file.
   * @return the line count
   */
  public int getLineCount() {
    try {
      initSeekSupportIfNeeded();
      // With tables, this is the line count at the start of the record after the furthest one
      // reached.
      return lineCounts != null ? lineCounts[recordCountMax] :
          recordImporter.getLineCount();
    } catch (IOException e) {}
    return 0;
  }

  /**
   * Returns the number of records read so far.
   * @return the number of records read so far
   */
  public int getRecordCount() {
    return nextRecordIndex;
  }

  /**
   * Returns the highest number of records reached so far.
   * @return the highest record count reached
   */
  public int getRecordCountMax() {
    return recordCountMax;
  }
  
  /**
   * The record importer now stands at the start of record i, the one after the record just read or
   * skipped. Entry i of the tables stores that position and line count, so seeking to i later
   * resumes exactly there.
   */
  private void incNextRecordIndex(boolean asread) throws IOException {
    int i = ++nextRecordIndex;
    if (objectInputStream == null) {
      initSeekSupportIfNeeded();
      long fposi = recordImporter.getFilePointer();
      if (positions == null) {
        filePositionMax = fposi;
        recordCountMax = i;
      } else {
        if (i >= positions.length) {
          // Growth by about 1.5: i = 1 gives 3 entries, i = 3 gives 6, i = 6 gives 11. Entries 0
          // to i-1 are copied and entry i is set just below.
          int n = (3 * (i + 1) + 1) / 2;
          long[] postmp = new long[n];
          int[] icnttmp = new int[n];
          
          System.arraycopy(positions, 0, postmp, 0, i);
          System.arraycopy(lineCounts, 0, icnttmp, 0, i);
          positions = postmp;
          lineCounts = icnttmp;
        }
        int lineCount = this.recordImporter.getLineCount();
        // ">=" also refreshes filePositionMax when the furthest record is read again after a
        // backward seek.
        if (i >= recordCountMax) {
          recordCountMax = i;
          filePositionMax = fposi;
        }
        positions[i] = fposi;
        lineCounts[i] = lineCount;
      }
    } else if (i > recordCountMax) {
      recordCountMax = i;
    }
    // Skips pass asread = false, so recordCountReadMax counts only records actually read.
    // estimateNumRecords relies on this when the input length is unknown.
    if (asread && i > recordCountReadMax) {
      recordCountReadMax = i;
    }
  }
  
  /**
   * Closes the importer's underlying streams.
   * @throws IOException 
   */
  @Override
  public void close() throws IOException {
    // The base class is closed first, then whichever underlying reader is in use.
    super.close();
    if (objectInputStream != null) {
    	objectInputStream.close();
    } else if (recordImporter != null) {
      recordImporter.close();
    }
  }

  /**
   * Returns the format of the input, or null if it is unknown.
   */
  public String getFormat() {
    if (this.objectInputStream != null) {
      return "beldetia.struc.Molecule";
    }
    return recordImporter != null ? recordImporter.getFormat() : null;
  }
  
  /**
   * Imports a molecule from an input byte array with default options.
   * @param bytes the byte array to import the molecule from.
   * @throws MolFormatException in case of any input/format error.
   * @return the imported molecule
   */
  public static Molecule importMol(byte[] bytes) throws MolFormatException {
    return importMol(bytes, null, null);
  }
  
  /**
   * Imports a molecule from an input byte array.
   * @param bytes the byte array to import the molecule from.
   * @param options options to use to import the structure, or null.
   * @param encoding the character encoding of the input, if
   *  relevant (text formats).
   * @return the imported molecule.
   * @exception MolFormatException
   */
  public static Molecule importMol(byte[] bytes, String options, 
      String encoding) throws MolFormatException {
    if (bytes == null) return null;
    
    MolInputStream in = null;
    
    try {
    	ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    	MolImporter mi = new MolImporter(bais, options, encoding);
        // A single record is read, so the importer works in one thread.
        if (mi.recordImporter != null) {
        	// switching off concurrency
        	mi.recordImporter.setThreadCount(1);
        }
        try {
         // Only the first record of the input is returned.
         return read(mi);
        } finally {
          mi.close();
        }
    } catch (MolFormatException mfe) {
      throw mfe;
    } catch (IOException e) {
      throw toMolFormatException(e, in != null ? in.getLineCount() : 0);
    }
  }

  /**
   * Imports a molecule from an input byte array with default options.
   * @param sourceArray the byte array to import the molecule from.
   * @throws MolFormatException in case of any input/format error.
   * @return true if successfully read the molecule, false if there was no more 
   *  to read from the input
   */
  public static boolean importMol(byte[] sourceArray, Molecule molBuf) throws MolFormatException {
    return importMol(sourceArray, null, null, molBuf);
  }
  
  /**
   * Imports a molecule from an input byte array.
   * 
   * @param options options to use to import the structure.
   * @param encoding the character encoding of the input.
   * @return true if successfully read the molecule, false if there was no more 
   *  to read from the input
   */
  public static boolean importMol(byte[] sourceArray, String options, 
      String encoding, Molecule molBuf) throws MolFormatException {
    if (sourceArray == null) return false;
    
    MolImporter mi = null;
    try {
    	ByteArrayInputStream bais = new ByteArrayInputStream(sourceArray);
    	mi = new MolImporter(bais, options, encoding);
      if (mi.recordImporter != null) {
      	// switching off concurrency
      	mi.recordImporter.setThreadCount(1);
      }
      try {
        return mi.read(molBuf);
      } finally {
        mi.close();
      }
    } catch (MolFormatException e) {
      throw e;
    } catch (IOException e) {
      throw toMolFormatException(e, mi != null && mi.recordImporter != null ? 
      	mi.recordImporter.getLineCount() : 0);
    }
  }
  
  /**
   * Imports a document from a byte array with default options.
   * @param sourceArray the byte array containing the document.
   * @return the imported document or null, if the input is null.
   * @exception MolFormatException
   * @see #importDoc(byte[], String, String)
   */
  public static MDocument importDoc(byte[] sourceArray) 
      throws MolFormatException {
    return importDoc(sourceArray, null, null);
  }
  
  /**
   * Imports a document from an input byte array.
   * @param sourceArray the byte array to import the document from.
   * @param options options to use to import the document.
   * @param encoding the character encoding of the input, if
   *  relevant (text formats).
   * @return the imported document.
   * @exception MolFormatException
   */
  public static MDocument importDoc(byte[] sourceArray, 
      String options, String encoding) throws MolFormatException {
    if (sourceArray == null) return null;
    
    MolImporter mi = null;
    try {
    	ByteArrayInputStream bais = new ByteArrayInputStream(sourceArray);
    	mi = new MolImporter(bais, options, encoding);
        if (mi.recordImporter != null) {
        	// switching off concurrency
        	mi.recordImporter.setThreadCount(1);
        }
        try {
          return mi.readDoc(null, null);
        } finally {
          mi.close();
        }
    } catch (MolFormatException mfe) {
      throw mfe;
    } catch (IOException e) {
      throw toMolFormatException(e, mi != null && mi.recordImporter != null ? 
        	mi.recordImporter.getLineCount() : 0);
    }
  }
  
  private static MolFormatException toMolFormatException(
      Exception e, int errorLines) {
    StringBuffer sb = new StringBuffer();
    if (errorLines > 0) {
        sb.append("Line " + errorLines);
        sb.append(": ");
    }
    sb.append(e.getMessage());
    return new MolFormatException(sb.toString(), e);
  }
  
  /**
   * Imports a molecule from a string resource.
   * @param sourceString the source string to import the molecule from.
   * @return the imported molecule.
   * @exception MolFormatException
   * @see #importMol(String, String, String)
   */
  public static Molecule importMol(String sourceString) 
  		throws MolFormatException { 
    // The string is turned into bytes with the platform default charset.
    return sourceString == null ? null : importMol(sourceString.getBytes(), null, null);
  }

  /**
   * Imports a molecule from a string resource.
   * @param sourceString the source string to import the molecule from.
   * @param options options to use to import the structure, or null.
   * @return the imported molecule.
   * @exception MolFormatException
   * @see #importMol(String, String, String)
   */
  public static Molecule importMol(String sourceString, String options) 
  		throws MolFormatException {
    return importMol(sourceString, options, null);
  }
  
  /**
   * Imports a molecule from a string resource.
   * @param sourceString the source string to import the molecule from.
   * @param options options to use to import the structure, or null.
   * @param encoding the character encoding of the input, if
   *  relevant (text formats).
   * @return the imported molecule.
   * @exception MolFormatException
   * @see #importMol(byte[], String, String)
   */
  public static Molecule importMol(String sourceString, String options, 
      String encoding) throws MolFormatException {
    return sourceString == null ? null : importMol(sourceString.getBytes(), options, encoding);
  }
  
  /**
   * Imports a molecule from a string resource.
   * 
   * @param sourceString the source string to import the molecule from.
   * @return true if successfully read the molecule, false if there was no more 
   *  to read from the input
   */
  public static boolean importMol(String sourceString, Molecule molBuf) throws MolFormatException {
    return sourceString != null && importMol(sourceString.getBytes(), null, null, molBuf);
  }
  
  /**
   * Imports a molecule from a string resource.
   * 
   * @param sourceString the source string to import the molecule from.
   * @param options options to use to import the structure
   * @param encoding the character encoding of the input
   * @return true if successfully read the molecule, false if there was no more 
   *  to read from the input
   */
  public static boolean importMol(String sourceString, String options, String encoding, Molecule molBuf) throws MolFormatException {
    return sourceString != null && importMol(sourceString.getBytes(), options, encoding, molBuf);
  }

  /**
   * Returns the global properties of the document.
   *
   * @return MPropertyContainer
   */
  public MPropertyContainer getGlobalProperties() {
    return recordImporter != null ? recordImporter.getGlobalProperties() : null;
  }
}
