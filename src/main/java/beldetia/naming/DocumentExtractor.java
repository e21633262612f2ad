package beldetia.naming;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.io.formats.name.nameimport.document.Extractor;
import beldetia.marvin.io.formats.name.nameimport.document.HTMLWordReader;
import beldetia.marvin.io.formats.name.nameimport.document.WordReader;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Identifies IUPAC names in plain text and HTML. Names are extracted and
 * converted to structures, if possible.
 */
public class DocumentExtractor
{
  /**
   * Read only by addHit, so it must be set before getHits moves hits over; main sets it directly
   * after construction.
   */
  private boolean mergeMultipleHits = false;
  private MonitorableInputStream in;
  private BufferedReader reader;
  
  private List<Hit> hits = new ArrayList<Hit>();
  
  /**
   * Every word found in the document goes into this extractor; its hits stay pending until getHits
   * moves them over.
   */
  Extractor ex = new Extractor(1000, false, true);
  
  public DocumentExtractor() {}
  
  /**
   * Constructor that uses a platform-default character encoding.
   */
  public DocumentExtractor(File source) throws FileNotFoundException {
    try {
      // A null encoding means the platform default, which is always supported, so this exception
      // cannot occur here.
      setSource(source.length(), new FileInputStream(source), null);
    } catch (UnsupportedEncodingException e) {
      throw new Error("Should never happen with the default encoding", e);
    }
  }
  
  public DocumentExtractor(File source, String encoding)
    throws FileNotFoundException, UnsupportedEncodingException {
    FileInputStream fis = new FileInputStream(source);
    try {
      setSource(source.length(), fis, encoding);
    } catch (UnsupportedEncodingException e) {
      try {
        fis.close();
      } catch (IOException ignored) {
      }
      throw e;
    }
  }
  
  public DocumentExtractor(URL source) throws IOException {
    this(source.openConnection());
  }
  
  public DocumentExtractor(URLConnection source) throws IOException {
    // A content length of -1 (unknown) leaves the stream unmonitored, so progress reports give no
    // estimated total.
    setSource(source.getContentLength(), source.getInputStream(), null);
  }
  
  private void setSource(long size, InputStream source, String encoding)
    throws UnsupportedEncodingException {

    InputStream nonBufferedStream = source;
    
    // The stream is wrapped only when the byte size is known; otherwise `in` stays null and the
    // progress estimate remains -1.
    if (size > 0) {
      nonBufferedStream = in = new MonitorableInputStream(nonBufferedStream,
                                                          (int)size);
    }

    Reader reader;

    if (encoding == null) {
      reader = new InputStreamReader(nonBufferedStream);
    } else {
      reader = new InputStreamReader(nonBufferedStream, encoding);
    }

    this.reader = new BufferedReader(reader, 100);
  }
  
  /**
   * Sets up an extractor for plain text input. Use the processPlainText method
   * to start the extraction.
   */
  public DocumentExtractor(Reader source) {
    reader = new BufferedReader(source);
  }
  
  /**
   * Static, so it is shared by every instance and decides whether positions are line numbers or
   * character offsets.
   */
  private static boolean countLines = false;
  private static void usage() {
    System.out.println(
      "java beldetia.naming.DocumentExtractor [-smiles|-text] [-line|-char] [-o outputFile] inputFile");
  }
  /**
   * Demonstrates the use of this class. Extracts IUPAC names from a text and
   * reports the results.
   */
  public static void main(String[] args) {
    // gather the arguments
    DocumentExtractor extractor = null;
    InputStream in = null;
    String format = "text";
    String encoding = null;
    OutputStream out = System.out;
    int i = 0;
    boolean merge = false;
    boolean verbose = false;
    ProgressListener progressReport = null;

    while(i < args.length)  {
      String _arg = args[i];
      // Interning makes the == comparisons below against string literals work the same as equals.
      _arg = _arg.intern();

      if (_arg.startsWith("-") && _arg.length() > 1) {
        i++;
        if (_arg.equals("-o")) {
          String outfile = args[i++];
          try {
            out = new FileOutputStream(outfile);
          } catch (IOException e) {
            System.err.println(e);
            System.exit(1);
          }

          if (outfile.endsWith(".smi") || outfile.endsWith(".cxsmi")) {
            format = "smiles";
          } else if (outfile.endsWith(".mrv")) {
            format = "mrv";
          }

        } else if (_arg.equals("-line")) {
          countLines = true;
        } else if (_arg.equals("-char")) {
          countLines = false;
        } else if (_arg.equals("-smiles")) {
          format = "smiles";
        } else if (_arg == "-mrv") {
          format = "mrv";
        } else if (_arg.equals("-text")) {
          format = "text";
        } else if (_arg == "-merge") {
          merge = true;
        } else if (_arg.equals("-encoding")) {
          encoding = args[i++];
        } else if (_arg.equals("-verbose")) {
          verbose = true;
        } else if (_arg == "-progress") {
          // Returning false means progress output never stops the extraction.
          progressReport = new ProgressListener() {
              public boolean progress(ProgressInfo info) {
                System.out.println("PROGRESS: "+info.getCharactersRead()+"/"+
                                   info.getEstimatedTotalCharacters());
                return false;
              }
            };
        } else {
          System.err.println("Unknown argument: "+_arg);
          System.exit(1);
        }
      } else {
        break;
      }
    }

    if (encoding == null && verbose) {
      System.out.println("Using system default encoding: "+Charset.defaultCharset().displayName());
    }

    // After the options, exactly one argument must remain: the input file, or "-" for standard
    // input.
    if (i == args.length - 1) {
      String input = args[i];
      if (input.equals("-")) {
        in = System.in;
      } else {
        try {
          extractor = new DocumentExtractor(new File(input), encoding);
        } catch (UnsupportedEncodingException e) {
          System.err.println("The specified encoding is not supported: "+encoding);
          System.exit(1);
        } catch (FileNotFoundException e) {
          System.err.println("Input file not found: "+args[i]);
          return;
        }
      }
    } else {
      usage();
      System.exit(1);
    }
    
    if (extractor == null) {
      Reader reader = null;
      
      try {
        if (encoding == null) {
          reader = new InputStreamReader(in);
        } else {
          reader = new InputStreamReader(in, encoding);
        }
      } catch (UnsupportedEncodingException e) {
        System.err.println("The specified encoding is not supported: "+encoding+
                           "");
        System.exit(1);
      }
      extractor = new DocumentExtractor(reader);
    }
    extractor.mergeMultipleHits = merge;
    
    // On a read error, the hits found before the failure are still written below.
    try {
      extractor.processPlainText(progressReport);
    } catch (WordReader.InvalidCharacterException e) {
      if (encoding == null) {
        System.err.println("The data contains characters that are invalid in the system encoding (" +
                           Charset.defaultCharset().displayName()+").\n" +
                           "You should specify the file's character encoding using \"-encoding " +
                           "ENCODING_NAME\" or fix the input.");
      } else {
        System.err.println("The data contains characters that are invalid in the specified encoding (" +
                           encoding+").\n" +
                           "You should specify the file's actual character encoding or fix the " +
                           "input."
                           );
      }
    } catch (IOException e) {
      System.err.println("Error reading input: "+e);
    }
    
    // print out information on the names / structures extracted
    if (format == "mrv") {
      try {
        MolExporter exporter = new MolExporter(out, "mrv");
        for (Hit hit : extractor.getHits()) {
          // With merging, this is the list of every position where the name occurred; otherwise it
          // is the single position.
          hit.structure.setProperty("position", hit.getPositionsString());
          exporter.write(hit.structure);
        }
        exporter.close();
      } catch (IOException e) {
        System.err.println(e);
      }
      return;
    }

    PrintWriter writer = new PrintWriter(new OutputStreamWriter(out));
    try {
      if (format == "text") {
        // produce human-readable output
        for (Hit hit : extractor.getHits()) {
          try {
            writer.println(hit.position + ": " + hit.text + ": " +
                           hit.structure.exportToFormat("cxsmiles"));
          } catch (MolExportException e) {
            System.err.println("Error exporting structure for '" + hit.text + "': " + e);
          }
        }
      } else {
        // produce a tab-separated table
        writer.println("#SMILES\tName\t" +
                       (countLines ? "Line" : "Character"));
        for (Hit hit : extractor.getHits()) {
          try {
            writer.println(hit.structure.exportToFormat("cxsmiles") +
                           "\t" + hit.text +
                           "\t" + hit.getPositionsString());
          } catch (MolExportException e) {
            System.err.println("Error exporting structure for '" +hit.text +"': " + e);
          }
        }
      }
    } finally {
      writer.close();
    }
  }
  
  /**
   * Reads the plain text document and extracts all hits.
   */
  public void processPlainText(Reader reader)
    throws IOException {

    this.reader = new BufferedReader(reader);
    processPlainText();
  }
  
  /**
   * Reads the plain text document and extracts all hits.
   */
  public void processPlainText() throws IOException {
    processPlainText((ProgressListener)null);
  }
  
  /**
   * Provides feedback on the parsing state of the document.
   */
  public interface ProgressListener {
    /**
     * Called after reading each word. Returning true stops the processing.
     */
    boolean progress(ProgressInfo info);
  }

  public static class ProgressInfo implements Cloneable {
    int charactersRead;
    int wordsRead;
    int hitsFound;
    long estimatedTotalCharacters = -1;
    
    /** Returns the number of characters processed so far. */
    public int getCharactersRead() {
      return charactersRead;
    }
    
    /** Returns the number of words so far. */
    public int getWordsRead() {
      return wordsRead;
    }
    
    /** Returns the number of converted chemical names. */
    public int getHitsFound() {
      return hitsFound;
    }
    
    /** If the document size can be determined, this method returns the
        approximate number of characters in the input, based on the ratio of
        characters read to input bytes consumed so far. If the number cannot
        be estimated, it returns -1. */
    public long getEstimatedTotalCharacters() {
      if (estimatedTotalCharacters == -1) {
        return -1;
      } else {
        // never report fewer characters than already read
        return Math.max(estimatedTotalCharacters, charactersRead);
      }
    }
  }
  
  /**
   * Reads the plain text document and extracts all hits.
   * @param progressReport this object's progress method will be called
   * after each word is examined
   * @throws WordReader.InvalidCharacterException if the data contains
   * characters that are invalid in the input encoding
   */
  public void processPlainText(ProgressListener progressReport)
    throws IOException {

    // Only the no-argument constructor leaves the reader null.
    if (reader == null) {
      throw new Error("No document to read from. Use the appropriate constructor "+
                      "for the DocumentExtractor class");
    }
    process(new WordReader(reader), progressReport);
  }
  
  /**
   * Reads the HTML document and extracts all hits.
   */
  public void processHTML(Reader reader) throws IOException {
    this.reader = new BufferedReader(reader);
    processHTML();
  }
  
  /**
   * Reads the HTML document and extracts all hits.
   */
  public void processHTML() throws IOException {
    processHTML((ProgressListener)null);
  }
  
  /**
   * Reads the HTML document and extracts all hits.
   * @param progressReport this object's progress method will be called
   * after each word is examined
   */
  public void processHTML(ProgressListener progressReport) throws IOException {
    if (reader == null) {
      throw new Error("No document to read from. Use the appropriate constructor "+
                      "for the DocumentExtractor class");
    }
    process(new HTMLWordReader(reader), progressReport);
  }

  private void process(WordReader in, ProgressListener progressReport)
    throws IOException {
    
    String word;
    // ProgressInfo is only allocated and updated when a listener is given.
    ProgressInfo info = progressReport == null ? null : new ProgressInfo();
    long posOld = 0;
    // The first estimate is the input size in bytes, until a character-to-byte ratio can be
    // measured.
    long fileSizeEstimate = this.in == null ? -1 : this.in.getSize();
    
    while ((word = in.readWord()) != null) {
      // The value stored with each word becomes the hit position: a line number in line mode, the
      // word's start offset otherwise.
      this.ex.putWord(word, countLines ? in.getLine() : in.getWordStart());
      if (progressReport != null) {
        ++info.wordsRead;
        info.charactersRead = in.getCharacterPosition();
        // This counts hits still waiting in the extractor, not those already moved over by
        // getHits.
        info.hitsFound = ex.hits.size();
        if (this.in != null) {
          // The published estimate only changes when more bytes have been consumed, and it uses
          // the ratio from the previous word.
          if (this.in.getPosition() != posOld) {
            posOld = this.in.getPosition();
            info.estimatedTotalCharacters = fileSizeEstimate;
          }
          // Scales total bytes by characters per byte read, e.g. 10000 bytes * 500 chars / 1000
          // bytes = 5000 characters.
          fileSizeEstimate = this.in.getSize() * info.charactersRead /
            this.in.getPosition();
        }
        if (progressReport.progress(info)) break;
      }
    }
  }
  
  /**
   * Returns all the hits collected so far, including the ones found since the
   * last call of this method.
   */
  public List<Hit> getHits() {
    // Flushes words the extractor is still holding, so names at the end of the input become hits
    // too.
    ex.processAll();
    
    for (Iterator i = ex.hits.iterator(); i.hasNext(); ) {
      Extractor.Hit hit = (Extractor.Hit)i.next();
      
      int pos = (Integer)hit.value;
      // When the name is only part of the matched text, its offset within that text is added to
      // a character position; 0 or -1 leave it unchanged, and a line number is never changed.
      int index1 = hit.text.indexOf(hit.name);
      if (index1 > 0 && !countLines) {
        pos += index1;
      }
      
      addHit(hit.name, hit.molecule, pos);
    }
    // Clearing prevents the same hits from being added again on the next call.
    ex.hits.clear();
    
    return hits;
  }
  
  private void addHit(String name, Molecule structure, int pos) {
    if (!mergeMultipleHits) {
      hits.add(new Hit(name, structure, pos));
    } else {
      // Linear search on the exact name; the first occurrence keeps its structure and position,
      // and later ones only add positions.
      for (Hit h : hits) {
        if (h.text.equals(name)) {
          h.allPositions.add(pos);
          return;
        }
      }
      Hit h = new Hit(name, structure, pos);
      // allPositions is non-null only for merged hits and always includes the first position.
      h.allPositions = new IntVector();
      h.allPositions.add(pos);
      hits.add(h);
    }
  }
  
  /**
   * Stores information on a chemical name and the place where it was found.
   */
  public class Hit {
    /** The compound name that was identified as chemical nomenclature */
    public final String text;
    /** The chemical structure associated with the name */
    public final Molecule structure;
    /** The position where the name was found in the document. The exact
        meaning depends on the state of the countLines flag when the document
        was processed, and on whether the document was HTML or plain text. */
    public final int position;
    
    private IntVector allPositions;
    
    Hit(String text, Molecule structure, int position) {
      this.text = text;
      this.structure = structure;
      this.position = position;
    }
    
    /**
     * Returns an array of positions where this name was encountered if
     * multiple hits were merged, otherwise <code>null</code>.
     */
    public final int[] getAllPositions() {
      if (allPositions == null) return null;
      else return allPositions.toArray();
    }
    
    public String getPositionsString() {
      if (allPositions != null) {
        return allPositions.toString();
      }
      return Integer.toString(position);
    }
    
    /**
     * Returns a human-readable representation of the information on this hit.
     */
    public String toString() {
      return position+":"+text+":"+structure.toFormat("smiles");
    }
  }
  
  /**
   * Removes all hits collected so far.
   */
  public void clearHits() {
    hits.clear();
  }
}
