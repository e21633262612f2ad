/*
 * Reads a plain-text or HTML document word by word and passes each word, with its line number or
 * character offset, to an Extractor that turns chemical names into Molecule structures. The
 * results are collected as Hit objects. A constructor sets the source once, or a Reader overload
 * of processPlainText or processHTML replaces it. Processing fills the extractor, and getHits then
 * drains its pending hits into the shared hit list. The static countLines flag chooses between
 * line and character positions for every instance. An optional ProgressListener gets the same
 * ProgressInfo after each word and can stop the loop. main parses options, runs plain-text
 * extraction and writes the hits as text, tab-separated SMILES or MRV.
 */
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
import java.util.List;

/**
 * Processes documents and extracts chemical structures from text.
 */
public class DocumentExtractor {

    /**
     * When true, addHit folds hits with the same name into one Hit that records every position;
     * main sets it directly.
     */
    private boolean mergeMultipleHits = false;
    /**
     * Set only when the source size was known and positive; process uses it to estimate the total
     * character count.
     */
    private MonitorableInputStream in;
    /**
     * Read by the process methods; stays null after the no-argument constructor until a Reader
     * overload of processPlainText or processHTML sets it.
     */
    private BufferedReader reader;

    /**
     * Grows across getHits calls until clearHits is called; getHits returns this list itself.
     */
    private List<Hit> hits = new ArrayList<Hit>();
    /**
     * Receives every word with its position and holds pending hits until getHits drains them.
     */
    Extractor ex = new Extractor(1000, false, true);
    /**
     * Static, so shared by all instances: it picks line numbers or character offsets for putWord,
     * gates the offset correction in getHits and names the SMILES header column.
     */
    private static boolean countLines = false;

    public DocumentExtractor() {
    }

    public DocumentExtractor(File f) throws FileNotFoundException {
        try {
            // A null encoding means the platform default, so the checked exception is not expected
            // and is rethrown as an Error.
            setSource(f.length(), new FileInputStream(f), null);
        } catch (UnsupportedEncodingException e) {
            throw new Error("Should never happen with the default encoding", e);
        }
    }

    public DocumentExtractor(File f, String encoding) throws FileNotFoundException, UnsupportedEncodingException {
        // The stream is kept in a local so it can be closed if the encoding is rejected; otherwise
        // the reader built on it owns it.
        FileInputStream fis = new FileInputStream(f);
        try {
            setSource(f.length(), fis, encoding);
        } catch (UnsupportedEncodingException e) {
            // A failure while closing is ignored so that the encoding exception is the one that
            // propagates.
            try {
                fis.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    public DocumentExtractor(URL url) throws IOException {
        this(url.openConnection());
    }

    public DocumentExtractor(URLConnection conn) throws IOException {
        // getContentLength returns -1 when the length is unknown, and then setSource adds no size
        // monitor.
        setSource(conn.getContentLength(), conn.getInputStream(), null);
    }

    private void setSource(long size, InputStream in, String encoding) throws UnsupportedEncodingException {
        // A non-positive size leaves this.in null, so progress reports an unknown total; a
        // positive size is cast to int.
        if (size > 0) {
            this.in = new MonitorableInputStream(in, (int) size);
            in = this.in;
        }
        InputStreamReader reader = (encoding == null) ?
            new InputStreamReader(in) :
            new InputStreamReader(in, encoding);
        this.reader = new BufferedReader(reader, 100);
    }
    
    public DocumentExtractor(Reader reader) {
        // No monitored stream exists for a Reader source, so the estimated total in progress
        // reports stays -1.
        this.reader = new BufferedReader(reader);
    }

    private static void usage() {
        System.out.println("java beldetia.naming.DocumentExtractor [-smiles|-text] [-line|-char] [-o outputFile] inputFile");
    }

    public static void main(String[] args) {
        DocumentExtractor extractor = null;
        InputStream in = null;
        String format = "text";
        String encoding = null;
        OutputStream out = System.out;
        boolean verbose = false;
        boolean mergeMultipleHits = false;
        
        int i = 0;
        DocumentExtractor.ProgressListener pListener = null;
        while (i < args.length) {
            // Interning makes the == comparisons against string literals below work like equals.
            String arg = args[i].intern();
            // The first argument that does not start with "-", or a bare "-", ends option parsing;
            // a bare "-" is then taken as the input and means standard input.
            if (!arg.startsWith("-") || arg.length() <= 1) {
                break;
            }

            // i moves past the option first, so options that take a value read it with args[i++].
            i++;

            if (arg.equals("-o")) {
                String outputFile = args[i++];
                try {
                    out = new FileOutputStream(outputFile);
                } catch (IOException e) {
                    System.err.println(e);
                    System.exit(1);
                }
                //extract format from extension
                if (outputFile.endsWith(".smi") || outputFile.endsWith(".cxsmi")) {
                    format = "smiles";
                } else if (outputFile.endsWith(".mrv")) {
                    format = "mrv";
                }
                continue;
            } else if (arg.equals("-line")) {
                countLines = true;
                continue;
            } else if (arg.equals("-char")) {
                countLines = false;
                continue;
            } else if (arg.equals("-smiles")) {
                format = "smiles";
                continue;
            } else if (arg == "-mrv") {
                format = "mrv";
                continue;
            } else if (arg.equals("-text")) {
                format = "text";
                continue;
            } else if (arg == "-merge") {
                mergeMultipleHits = true;
                continue;
            } else if (arg.equals("-encoding")) {
                encoding = args[i++];
            } else if (arg.equals("-verbose")) {
                verbose = true;
                continue;
            } else if (arg == "-progress") {
                // This listener always returns false, so it never interrupts extraction.
                pListener = new ProgressListener() {
                    @Override
                    public boolean progress(ProgressInfo info) {
                        //Simple progress listener that prints "PROGRESS: charsRead/estimatedTotal" to the screen
                        System.out.println("PROGRESS: " + info.getCharactersRead() + "/" + info.getEstimatedTotalCharacters());
                        return false;
                    }
                };
            } else {
                System.err.println("Unknown argument: " + arg);
                System.exit(1);
            }
        }
        if (encoding == null && verbose) {
            System.out.println("Using system default encoding: " + Charset.defaultCharset().displayName());
        }

        // Exactly one argument must remain after the options: for "-smiles in.txt", i is 1, which
        // equals args.length - 1.
        if (i == args.length - 1) {
            String inputFile = args[i];
            if (inputFile.equals("-")) {
                in = System.in;
            } else {
                try {
                    extractor = new DocumentExtractor(new File(inputFile), encoding);
                } catch (UnsupportedEncodingException e) {
                    System.err.println("The specified encoding is not supported: " + encoding);
                    System.exit(1);
                } catch (FileNotFoundException e) {
                    System.err.println("Input file not found: " + args[i]);
                    // A missing file prints a message and ends main without writing any output.
                    return;
                }
            }
        } else {
            usage();
            System.exit(1);
        }

        // Reached only for "-" input, where standard input is wrapped in a reader with the chosen
        // encoding.
        if (extractor == null) {
            InputStreamReader reader = null;
            try {
                reader = encoding == null ? new InputStreamReader(in) : new InputStreamReader(in, encoding);
            } catch (UnsupportedEncodingException e) {
                System.err.println("The specified encoding is not supported: " + encoding);
                System.exit(1);
            }            
            extractor = new DocumentExtractor(reader);
        }

        // main can set the private field directly because it belongs to the same class.
        extractor.mergeMultipleHits = mergeMultipleHits;

        try {
            // The command line always uses the plain-text word reader, never the HTML one.
            extractor.processPlainText(pListener);
        } catch (WordReader.InvalidCharacterException e) {
            // After this message, output is still written below from the hits gathered before the
            // error.
            if (encoding == null) {
                System.err.println("The data contains characters that are invalid in the system encoding (" +
                        Charset.defaultCharset().displayName() + ").\n" +
                        "You should specify the file's character encoding using \"-encoding ENCODING_NAME\"" +
                                " or fix the input.");
            } else {
                System.err.println("The data contains characters that are invalid in the specified encoding (" +
                        encoding + ").\n" +
                        "You should specify the file's actual character encoding or fix the input.");
            }
        } catch (IOException e) {
            System.err.println("Error reading input: " + e);
        }
        
        // == is enough here because format is assigned only from string literals, which are
        // interned.
        if (format == "mrv") {
            try {
                MolExporter mrvExp = new MolExporter(out, "mrv");
                
                for (Hit hit : extractor.getHits()) {
                    // The position string is stored as a molecule property so it is carried into
                    // the MRV output; it holds the merged position list or the single position.
                    hit.structure.setProperty("position", hit.getPositionsString());
                    mrvExp.write(hit.structure);
                }
                mrvExp.close();
            } catch (IOException e) {
                System.err.println(e);
            }
            return;
        }
        
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out));
        // Both the text and SMILES outputs export structures as cxsmiles.
        String smiEncoding = "cxsmiles";
        try {
            if (format == "text") {
                for (Hit hit : extractor.getHits()) {
                    try {
                        // Text output prints hit.position, which is only the first position when
                        // hits are merged.
                        writer.println(hit.position + ": " + hit.text + ": " +  hit.structure.exportToFormat(smiEncoding));
                    } catch (MolExportException e) {
                        System.err.println("Error exporting structure for '" + hit.text + "': " + e);
                    }
                }
            } else {
                //SMILES output
                writer.println("#SMILES" + '\t' + "Name" + '\t' + (countLines ? "Line" : "Character"));
                // A header line comes first, then one tab-separated row per hit; a structure that
                // fails to export is reported on stderr and skipped.
                for (Hit hit : extractor.getHits()) {
                    try {
                        writer.println(hit.structure.exportToFormat(smiEncoding) + '\t' + hit.text + '\t' + hit.getPositionsString());
                    } catch (MolExportException e) {
                        System.err.println("Error exporting structure for '" + hit.text + "': " + e);
                    }
                }
            }
        } finally {
            // Closing the writer also closes out, which may be System.out.
            writer.close();
        }
    }

    public void processPlainText(Reader r) throws IOException {
        // Replaces the reader that the no-argument overload then processes.
        reader = new BufferedReader(r);
        processPlainText();
    }

    public void processPlainText() throws IOException {
        processPlainText((ProgressListener)null);
    }

    public void processPlainText(ProgressListener pListener) throws IOException {
        // A missing source is reported as an Error, not an IOException.
        if (reader == null) {
            throw new Error("No document to read from. Use the appropriate constructor for the DocumentExtractor class");
        }
        // WordReader splits plain text into words and tracks line and character positions.
        process(new WordReader(reader), pListener);
    }

    public void processHTML(Reader r) throws IOException {
        reader = new BufferedReader(r);
        processHTML();
    }

    public void processHTML() throws IOException {
        processHTML((ProgressListener) null);
    }

    public void processHTML(ProgressListener pListener) throws IOException {
        if (reader == null) {
            throw new Error("No document to read from. Use the appropriate constructor for the DocumentExtractor class");
        }
        // HTMLWordReader supplies the words for HTML input, tracking positions the same way.
        process(new HTMLWordReader(reader), pListener);
    }

    private void process(WordReader wordReader, ProgressListener pListener) throws IOException {
        String word;
        // ProgressInfo is created only when there is a listener, and the same object is updated
        // and passed on every callback.
        ProgressInfo info = pListener == null ? null : new ProgressInfo();

        long infoPositionLast = 0;
        // The first estimate is the monitored stream size, or -1 when no monitor exists.
        long infoEstimatedSizeEstimate = in == null ? -1 : in.getSize();

        while ((word = wordReader.readWord()) != null) {
            // Each word reaches the extractor before the listener is asked, so an interrupt keeps
            // every word read so far.
            ex.putWord(word, countLines ? wordReader.getLine() : wordReader.getWordStart());

            if (pListener == null) {
                continue;
            }
            info.wordsRead += 1;
            info.charactersRead = wordReader.getCharacterPosition();
            // Counts only hits still pending in the extractor; hits already moved out by getHits
            // are not included.
            info.hitsFound = ex.hits.size();

            if (in != null) {
                // these are misc heuristics to make the progress bar smoothed
                if (in.getPosition() != infoPositionLast) {
                    infoPositionLast = in.getPosition();
                    info.estimatedTotalCharacters = infoEstimatedSizeEstimate;
                }
                // Scales the stream size by characters per unit read: size 10000, position 2000
                // and 1800 characters read give an estimate of 9000.
                infoEstimatedSizeEstimate = in.getSize() * info.charactersRead / in.getPosition();
            }
            // Returning true stops reading, and the rest of the document is left unprocessed.
            if (pListener.progress(info)) {
                break;
            }
        }
    }

    public List<Hit> getHits() {
        // processAll lets the extractor finish its remaining words before its pending hits are
        // converted.
        ex.processAll();
        for (Extractor.Token hit : ex.hits) {
            Extractor.Hit h = (Extractor.Hit) hit;
            // The value is the line or character position that was passed to putWord for this hit.
            int position = (Integer) h.value;
            //position correction in case where the name is not exactly in the text
            int i = h.text.indexOf(h.name);
            // The offset is added only to a character position and only when the name starts
            // inside the token; when it is at index 0 or not found (-1), the position stays
            // unchanged.
            if (0 < i && !countLines) {
                // A token "(benzene)" at character 50 with name "benzene" gives i = 1, so the hit
                // is placed at 51.
                position += i;
            }
            addHit(h.name, h.molecule, position);
        }
        // Clearing the pending hits keeps repeated getHits calls from adding the same hits twice.
        ex.hits.clear();
        return hits;
    }

    private void addHit(String name, Molecule molecule, int position) {
        // Without merging, a repeated name gives a separate Hit for each occurrence.
        if (!mergeMultipleHits) {
            hits.add(new Hit(name, molecule, position));
        } else {
            // A linear search by exact name: the first occurrence keeps its molecule and position,
            // and later ones only append their position.
            for (Hit hit : hits) {
                if (hit.text.equals(name)) {
                    hit.allPositions.add(position);
                    return;
                }
            }
            Hit hit = new Hit(name, molecule, position);
            // A non-null allPositions marks a merged hit and includes the first position too;
            // benzene at 10 and 40 gives position 10 and positions [10, 40].
            hit.allPositions = new IntVector();
            hit.allPositions.add(position);

            hits.add(hit);
        }
    }

    /**
     * Clears the list of hits.
     */
    public void clearHits() {
        // Pending hits inside the extractor are not cleared, so the next getHits still adds them.
        hits.clear();
    }

    public interface ProgressListener {

        /**
         * Callback for progress notifications.
         *
         * @param info the progress info object
         * @return false to continue extraction, true to interrupt
         */
        public boolean progress(ProgressInfo info);
    }
    /**
     * Used by {@link DocumentExtractor.ProgressListener}
     */
    public static class ProgressInfo implements Cloneable {

        /**
         * Written only by process, the same package-private way as the two counters below.
         */
        int charactersRead;
        int wordsRead;
        int hitsFound;
        /** When estimated size of the document (in characters) is known, its value.
         *  -1 otherwise.
         */
        long estimatedTotalCharacters = -1;

        /**
         * Returns the number of characters processed
         *
         * @return number of characters processed
         */
        public int getCharactersRead() {
            return charactersRead;
        }

        /**
         * Returns the number of words processed.
         *
         * @return number of words processed
         */
        public int getWordsRead() {
            return wordsRead;
        }

        /**
         * Returns the number of generated hits so far.
         *
         * @return number of structures
         */
        public int getHitsFound() {
            return hitsFound;
        }

        /**
         * Returns the estimated number of characters in the document. -1 means
         * that the number is unknown.
         *
         * @return total number of characters or -1 in case of unknown
         */
        public long getEstimatedTotalCharacters() {
            // The total never drops below the characters already read: an estimate of 900 after
            // reading 1000 characters reports 1000.
            return estimatedTotalCharacters == -1 ? -1 : Math.max(estimatedTotalCharacters, charactersRead);
        }
    }

    /**
     * Represents an instance of a structure found in the document.
     * {@link DocumentExtractor} produces lists of such objects.
     */
    public class Hit {

        /** The text of the entry which could be converted to a structure. */
        public final String text;
        /** The generated structure. */
        public final Molecule structure;
        /** The position of the entry in the document. */
        public final int position;
        /**
         * Null unless the hit was created with merging on; getAllPositions and getPositionsString
         * branch on this.
         */
        private IntVector allPositions;

        Hit(String text, Molecule structure, int position) {
            this.text = text;
            this.structure = structure;
            this.position = position;
        }

        /**
         * When using the merge option this is the list of all found positions.
         * Null is returned when not using the merge option.
         *
         * @return list of positions or null
         */
        public final int[] getAllPositions() {
            if (allPositions == null) {
                return null;
            }
            return allPositions.toArray();
        }

        /**
         * When using the merge option this is the list of all found positions,
         * otherwise the single position of the hit.
         *
         * @return the string representation of all hit positions
         */
        public String getPositionsString() {
            if (allPositions != null) {
                return allPositions.toString();
            }
            return Integer.toString(position);
        }

        /**
         * Returns in smiles format for debugging purpose, format not enforced.
         *
         * @return a string representation of the hit
         */
        @Override
        public String toString() {
            // Shows only the first position, even for a merged hit.
            return position + ":" + text + ":" + structure.toFormat("smiles");
        }
    }
}
