package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

/**
 * Contains a piece of a file that matches MOL/RXN/Extended SMILES/property formats depending
 * on the format of MRecordReader.
 */
public class MRecord {
    
    /**
     * Bit value for descriptorFlags, read back through getFlags().
     */
    public static final int F_MOL_MISSING = 1;

    /**
     * Holds F_ flags; it is 0 when the record is built with the six-argument constructor.
     */
    private int descriptorFlags;
    
    protected long fileStartPosition;
    protected long fileEndPosition;
    private int startLineCount;
    private int endLineCount;
    private String recordString;
    private String molString;
    private String encoding;
    private String format;
    
    /**
     * stores the property data
     */
    protected MPropertyContainer properties;
    /**
     * in case of MOL records this stores the file position -> line count
     * assignment.
     */
    private int[] lineNumberMap;

    /**
     * Stored by the package reader and only passed through by this class.
     */
    private int headerNewLineCount;

    private String inputFormat;
    
    
    
    public MRecord() {
    }

    /**
     * Builds a record with no descriptor flags set.
     */
    public MRecord(long fileLineStartPosition, long fileLineEndPosition, int startLineCount, String recordString, MPropertyContainer properties, int[] lineNumberMap) {
    
    	this(fileLineStartPosition, fileLineEndPosition, startLineCount, recordString, properties, lineNumberMap, 0);
    }
    
    public MRecord(long fileLineStartPosition, long fileLineEndPosition, int startLineCount, String recordString, MPropertyContainer properties, int[] lineNumberMap, int descriptorFlags) {
    
    	this.fileStartPosition = fileLineStartPosition;
        this.fileEndPosition = fileLineEndPosition;
        this.startLineCount = startLineCount;
        this.recordString = recordString;
        this.properties = properties;
        this.lineNumberMap = lineNumberMap;
        this.descriptorFlags = descriptorFlags;
    }
    
    /**
     * The package-private setters let only readers in this package fill these fields after
     * construction; the getters return null until then.
     */
    void setEncoding(String encoding) {
        this.encoding = encoding;
    }
    
    public String getEncoding() {
        return encoding;
    }
    
    /**
     * Stores the first MOL record of the (possibly RXN or Extended Smiles) record
     *
     */
    void setMolString(String molString) {
        this.molString = molString;
    }

    /**
     * Returns the first MOL record of the (possibly RXN or Extended Smiles) record
     * @return first MOL record of the (possibly RXN or Extended Smiles) record
     */
    public String getMolString() {
        return molString;
    }

    /**
     * Defaults to 0 when never set.
     */
    void setHeaderNewLineCount(int newLineCount) {
        headerNewLineCount = newLineCount;
    }
    
    public int getHeaderNewLineCount() {
        return headerNewLineCount;
    }
    
    void setFormat(String format) {
        this.format = format;
    }
    
    public String getFormat() {
        return format;
    }

    void setInputFormat(String inputFormat) {
        this.inputFormat = inputFormat;
    }
    public String getInputFormat() {
        return inputFormat;
    }

    
    
    /**
     * Returns the string representing this record.
     * @return the record string.
     */
    public String getString() {
        return recordString;
    }

    /**
     * Returns the property container associated with this record.
     * @return the property container.
     */
    public MPropertyContainer getPropertyContainer() {
        return properties;
    }
    
    
    public int[] getLineNumberMap() {
        return lineNumberMap;
    }
    

    /**
     *
     * @return the beginning position of this record in the file.
     */
    public long getStartPosition() {
        return fileStartPosition;
    }
    
    /**
     *
     * @return the end position of this record in the file.
     */
    public long getEndPosition() {
        return fileEndPosition;
    }

    
    /**
     *
     * @return the line count of the beginning position of this record in the file.
     */
    public int getStartLineCount() {
        return startLineCount;
    }
    
    void setEndLineCount(int endLineCount) {
        this.endLineCount = endLineCount;
    }
    
    /**
     * Gets the line count of the end position of this record in the file.
     */
    public int getEndLineCount() {
        return endLineCount;
    }

    public int getFlags () {
    	return this.descriptorFlags;
    }

}
