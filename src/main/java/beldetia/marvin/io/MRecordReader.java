package beldetia.marvin.io;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.util.IntVector;
import beldetia.util.LongVector;

import java.io.IOException;

/**
 * INTERNAL interface of a record reader.
 */
public interface MRecordReader {
    /**
     * Position in the file. record and line counts start from 0.
     */
    public static class Position {
        /**
         * Both counts are zero-based, as stated on the class.
         */
        private int recordNumber;
        private int lineNumber;

        public Position(int recordNumber, int lineNumber) {
            this.recordNumber = recordNumber;
            this.lineNumber = lineNumber;
        }

        public int getRecordNumber() {
            return recordNumber;
        }
        public int getLineNumber() {
            return lineNumber;
        }

        @Override
        public String toString() {
            // Used in error messages; values are shown zero-based, as stored.
            return "line " + lineNumber + " [record " + recordNumber + "]";
        }
    }
    public void setProgressMonitor(MProgressMonitor pmon);

    /**
     * @return the next record if any
     * @see #getEncapsulatedReader()
     */
    public MRecord nextRecord() throws MRecordParseException, IOException;
    
    /**
     * Skips the record and returns the MRecord nearly as it was
     * just filtered by nextRecord().
     * @return the MRecord of the skipped record (if any), which is not stored.
     * @throws MRecordParseException
     * @throws IOException
     */
    public MRecord skipRecord() throws MRecordParseException, IOException;
    
    /**
     * A recommended format output file.
     * In some cases (where non-lossy conversion exists) this is the same format
     * the file was recognized with in its constructor, but quite often it differs.
     * E.g. the resulting format can be SDF even for SMILES input.
     * 
     * @return the output format after method constructor .<br>
     * Returns MF_BEST in case preferred export format is not known.
     */
    public String getRecognizedFormat();

    /**
     * @return the header text string if any or null.
     */
    public String getHeaderAsString();
    
    /**
     * @return the footer text string if any or null.
     */
    public String getFooterAsString();

    /**
     * Returns the options associated with the requested reading,
     * or null if empty.
     */
    public String getOptions();

    /**
     * Closes the encapsulated reader and all other resources.
     */
    public void close() throws IOException;

    /**
     * May be null in case the format does not support record/line
     * count assignment.
     * @return the underlying reader.
     */
    public MRecordReader getEncapsulatedReader();
    
    public MolInputStream getMolInputStream();

    /**
     *
     * @return the current seek position in the file
     */
    public long getFilePointer();

    /**
     * Line count at the current read position, for pairing with getFilePointer() when building a
     * Position.
     */
    public int getLineCount();

    /**
     * @return informs whether the reader has position info
     */
    public boolean isSeekable();


    /**
     * Seeks the reader to the given position.
     * @param filePointer to seek to
     * @param recordCount - the current record count at the given file pointer.
     * Use -1 if not known.
     * @param lineCount - the current line count at the given file pointer.
     * Use -1 if not known.
     */
    public void seek(long filePointer, int recordCount, int lineCount)
        throws IOException
    ;

    /**
     * Tells if a given record does not contain a full set of
     * MDocument data, therefore Molecule MNumber property should not be translated to
     * MDocument.getMolNumber()
     */
    public boolean isPropertyRecord();

    /**
     * Detects the positions of all records contained in the underlying file and
     * saves the positions in a long vector. The caller is responsible with
     * rewinding the reader to the first record.
     *
     * Intended to help doing parallel parsing by defining chunk boundaries.
     *
     * @param recordLineCounts saves
     * @return the positions contained in the underlying file and
     * saves the positions in a long vector.
     * returns null in case of failure (e.g. multiple record
     * database files)
     * @throws beldetia.formats.MolFormatException
     * 
     */
    public LongVector detectRecordPositions(IntVector recordLineCounts)
        throws MolFormatException
    ;
}
