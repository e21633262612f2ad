package beldetia.formats;

import beldetia.formats.recognizer.RecognitionSubsystem;
import beldetia.marvin.io.PositionedInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Input stream that has the capability of format recognition.
 */
public class MolInputStream extends PositionedInputStream {
    private String filePath;
    private String fileFormat;

    private static final byte[] CDX_HEADER = "VjCD0100".getBytes();
    private static final byte[] SKC_HEADER = new byte[] { 1,3,0,4 };

    /**
     * Creates a new instance of <tt>MolInputStream</tt> with no preset file format.
     * Therefore the file format will be looked for in the stream.
     * @param inputStream stream to read from
     */
    public MolInputStream(InputStream inputStream) throws IOException {
        this(inputStream, null, null, null);
    }

    /**
     * Creates new instance of <tt>MolInputStream</tt> with a preset file format.
     * No file format recognition will take place.
     * @param inputStream stream to read from
     * @param fileFormat file format specification
     * @see MFileFormatUtil MFileFormatUtil
     */
    public MolInputStream(InputStream inputStream, String fileFormat) throws IOException {
        this(inputStream, fileFormat, null, null);
    }

    /**
     * Creates new instance of <tt>MolInputStream</tt>.
     * Will perform automatic format recognition if file format is not specified.
     * Information from specified input stream will be translated to unicode.
     * @param inputStream stream to read from
     * @param fileFormat file format specification, or <tt>null</tt>
     * @param charEncoding encoding of the specified input stream
     */
    public MolInputStream(InputStream inputStream, String fileFormat, String charEncoding) throws IOException {
        this(inputStream, fileFormat, charEncoding, null);
    }

    /**
     * Creates new instance of <tt>MolInputStream</tt>.
     * Will perform automatic format recognition if file format is not specified.
     * File path is needed to get file extension which will help to speed up
     * the process of format recognition.
     * Input stream information will be translated to unicode.
     * @param inputStream stream to read from
     * @param fileFormat file format specification, or <tt>null</tt>
     * @param charEncoding encoding of input stream
     * @param filePath path of the file to be read (stream)
     */
    public MolInputStream(InputStream inputStream, String fileFormat, String charEncoding, String filePath) throws IOException {
        // The 8192-byte buffer and the 1024 line buffer size are passed to the positioned stream;
        // recognition below reads from that buffer before any caller does.
        super(inputStream, 8192, charEncoding, 1024);

        if (fileFormat == null) {
            init(filePath);
        } else {
            // The result of this comparison is discarded, so it has no effect on the chosen
            // format.
            fileFormat.equals("csmol");
            String[] spl = MFileFormatUtil.splitFormatAndOptions(fileFormat);
            // The format string is kept whole when it carries options, otherwise only the bare
            // name is stored; for example "smiles:" with empty options becomes "smiles".
            fileFormat = (spl[1] != null && spl[1].length() != 0) ? fileFormat : spl[0];
            this.fileFormat = fileFormat;
        }
        this.filePath = filePath;
    }

    /**
     * Initializing when "file format" parameter is <tt>null</tt>...
     */
    private void init(String filePath) throws IOException {
        // Binary signatures are checked on the raw buffer first, because the text pass would feed
        // binary bytes to the line recognizers.
        if (!tryToRecognizeBinaryFormat()) {
            initTextFormat(filePath);
        }
        // Text recognition may have grown the buffer; the desired size is updated so later reads
        // keep that capacity.
        setDesiredBufferSize(buf.length);
    }

    private boolean tryToRecognizeBinaryFormat() {
        // The gzip check requires at least 22 buffered bytes besides the two magic bytes 31 and
        // -117 (0x1f, 0x8b as signed bytes).
        if (count >= 22 && buf[0] == 31 && buf[1] == -117) {
            fileFormat = "gzip";
            return true;
        }
        // Bytes -84 and -19 are 0xAC 0xED as signed Java bytes, the Java serialization stream
        // header.
        if (count >= 4 && (buf[0] == -84) && (buf[1] == -19)) {
            fileFormat = "beldetia.struc.Molecule";
            return true;
        }
        if (isVMNFormat()) {
            fileFormat = "vmn";
            return true;
        }
        if (isHeaderedBinFormat(CDX_HEADER)) {
            fileFormat = "cdx";
            return true;
        }
        if (isHeaderedBinFormat(SKC_HEADER)) {
            fileFormat = "skc";
            return true;
        }

        return false;
    }

    /**
     * Returns true only when count covers the whole header and every byte matches buf from offset
     * 0.
     */
    private boolean isHeaderedBinFormat(byte[] header) {
        if (count >= header.length) {
            boolean match = true;
            int i = 0;
            for (; i < header.length && match; i++) {
                if (header[i] != buf[i]) {
                    match = false;
                }
            }
            // When a mismatch stops the loop, i has already been incremented past it, so the
            // result is true only if the mismatch was at the last byte or there was none.
            return i == header.length;
        }
        return false;
    }

    private boolean isVMNFormat() {
        // At least 140 bytes are required so that every index read below, up to pos+14 with pos at
        // most 122, stays within the buffered data.
        if (count < 140) {
            return false;
        }

        if ((buf[118] != 1 && buf[118] != 2 && buf[118] != 3) || buf[119] != 0) {
            return false;
        }

        int pos = 120;
        // When buf[118] is 2, the fields checked below start two bytes later.
        if (buf[118] == 2) {
            pos += 2;
        }

        if ((buf[pos] != 78 && buf[pos] != 89) || buf[pos+4] != 0 || buf[pos+5] != 0) {
            return false;
        }
        if (buf[pos+13] != 0 || buf[pos+14] != 0) {
            return false;
        }
        return true;
    }

    /**
     * Reads the stream word by word, where a word has the encoding's byte width, splits it into
     * lines and feeds each line to the recognizers until they stop asking for more. Every raw byte
     * read is collected so it can be put back at the front of the buffer afterwards.
     */
    private void initTextFormat(String filePath) throws IOException {
        int wordlen = 1;
        if (encoding != null) {
            wordlen = encoding.wordLength();
        }

        int i = 0;
        int c0;
        int c1 = 0;
        fileFormat = null;
        RecognitionInfo recognInfo = new RecognitionInfo();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        RecognitionSubsystem recognizerSubsystem = new RecognitionSubsystem();
        ByteBuffer word = ByteBuffer.allocate(wordlen);

        setByteOrder(word);
        byte[] wordBytes = word.array();
// A word cut off by end of stream ends the loop at once, leaving the partial word out of the line
// buffer.
loop:   while ((c0 = bufincRead()) != -1) {
            baos.write(c0);
            wordBytes[0] = (byte)(c0 & 0xFF);
            for (int i1 = 1; i1 < wordlen; i1++) {
                if ((c0 = bufincRead()) == -1) {
                    break loop;
                }
                baos.write(c0);
                wordBytes[i1] = (byte)(c0 & 0xFF);
            }
            c0 = getWord(word, 0);
            if (c0 == 13 || c0 == 10) {
                // The second character of a CR LF or LF CR pair is skipped, so each line break
                // produces only one processed line. c1 is reset so that a following break
                // character counts as a new line.
                if ((c1 == 13 && c0 == 10) || (c1 == 10 && c0 == 13)) {
                    c1 = 0;
                    continue loop;
                }
                if (!processLine(recognizerSubsystem, false)) {
                    break;
                }
            } else {
                // These checks only fire when i is 1, that is on the second word read, with the
                // first word as c1.
                if (i == 1 && c1 == 31 && (c0 == 0x8b)) {
                    fileFormat = "gzip";
                    break;
                }
                if (i == 1 && c1 == 172 && (c0 == 0xED)) {
                    fileFormat = "beldetia.struc.Molecule";
                    break;
                }

                byte[] b = lineByteBuffer.array();
                // Resize buffer if necessary
                if (wordlen * lineCurrentColumn >= b.length) {
                    byte[] b1 = new byte[b.length << 1];
                    System.arraycopy(b, 0, b1, 0, wordlen * lineCurrentColumn);
                    b = b1;
                    lineByteBuffer = ByteBuffer.wrap(b);
                    setByteOrder(lineByteBuffer);
                }
                setWord(lineByteBuffer, wordlen * lineCurrentColumn, c0);
                lineCurrentColumn++;
            }
            c1 = c0;
            i++;
        }
        byte[] tmp = baos.toByteArray();
        int r = 20;
        if (tmp.length > r) {
            char[] ca = new char[r];
            for (int i2 = 0; i2 < ca.length; i2++) {
                ca[i2] = (char)(tmp[i2] & 0xFF);
            }
            String.copyValueOf(ca).trim();
        } else {
            char[] ca = new char[tmp.length];
            for (int i2 = 0; i2 < ca.length; i2++) {
                ca[i2] = (char)(tmp[i2] & 0xFF);
            }
            String.copyValueOf(ca).trim();
        }

        // A last line is flushed when no line has been processed yet or when the stream ended. In
        // that case it is marked as the last line only on end of stream.
        if (recognizerSubsystem.getNumProcessedLines() == 0 || c0 == -1) {
            processLine(recognizerSubsystem, c0 == -1);
        }
        if (fileFormat == null) {
            fileFormat = recognizerSubsystem.getFormat(filePath);
        }

        // An empty stream falls back to a guess from the file path and fails when none is found.
        if (tmp.length == 0) {
            fileFormat = MFileFormatUtil.getMostLikelyMolFormat(filePath);
            if (fileFormat != null) {
                return;
            } else {
                throw new IOException("Cannot read empty molecule file");
            }
        }

        /* copying back the already buffered bytes */
        i = buf.length;
        // The buffer grows by doubling until it holds the consumed bytes plus the still unread
        // rest; for example, with length 8192, 9000 consumed bytes and 500 left, it grows to
        // 16384.
        int n = tmp.length + count - pos;
        while (i < n) {
            i <<= 1;
        }
        byte[] oldBuf = buf;
        if (i != buf.length) {
            buf = new byte[i];
        }
        // The unread tail is moved up first and the consumed bytes are then copied to the front,
        // so the stream replays from its start. When a new array was allocated, the first copy
        // reads from the previous array.
        System.arraycopy(oldBuf, pos, buf, tmp.length, count - pos);
        System.arraycopy(tmp, 0, buf, 0, tmp.length);
        count = n;
        pos = 0;
        resetFilePointer();
    }

    /**
     * Converts the collected line bytes to a string and always resets the column to 0. It returns
     * whether the recognizers still want more lines.
     */
    private boolean processLine(RecognitionSubsystem recognizerSubsystem, boolean lastLine) throws UnsupportedEncodingException, MolFormatException {
        byte[] b = lineByteBuffer.array();
        String line = null;
        if (encoding != null) {
            line = encoding.convert(b, 0, encoding.wordLength() * lineCurrentColumn);
        } else {
            // Without an encoding, the bytes are decoded with the platform default charset.
            line = new String(b, 0, lineCurrentColumn);
        }
        lineCurrentColumn = 0;
        return recognizerSubsystem.processLine(line, lastLine);
    }

    /**
     * Gets the file format read from this stream.
     * @return the file format specification
     */
    public String getFormat() {
        return fileFormat;
    }
    
    /**
     * Sets the format of the stream. No format recognisition
     * will be done on the next get method.
     */
    public void setFormat(String format) {
        fileFormat = format;
    }

    /**
     * Gets the file path of this stream (if specified).
     */
    public String getPath() {
        return filePath;
    }

      /*------------------------------------------------
   *
   * RecognitionInfo  class
   *
   *------------------------------------------------*/

    private class RecognitionInfo {
        boolean line1Comment;
        boolean line1XML;
        boolean allLinesCanBeChime;
        boolean allLinesCanBeSMARTS;
        boolean allLinesCanBeSMILES;
        boolean allLinesCanBeAbbrevgroup;
        RecognitionInfo() {
            line1Comment = false;
            line1XML = false;
            allLinesCanBeChime = true;
            allLinesCanBeSMARTS = true;
            allLinesCanBeSMILES = true;
            allLinesCanBeAbbrevgroup = true;
        }
    }
}
