package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MRecord;
import beldetia.struc.MPropertyContainer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The header of an MRV/CML file: the text between the root element and the first structure
 * (an MHead or propertyList element), kept as raw bytes so that it can be written back.
 */
public class MHeader extends MRecord {
    private final ByteArrayOutputStream headerStream;
    private final int endLine;

    /**
     * @param start file position of the header start
     * @param end file position after the header
     * @param startLine line count at the start
     * @param endLine line count at the end
     * @param headerStream the header text
     */
    public MHeader(long start, long end, int startLine, int endLine,
                   ByteArrayOutputStream headerStream) {
        super(start, end, startLine, null, null, null);
        this.headerStream = headerStream;
        this.endLine = endLine;
        // Parsed once here, but headerStream is kept as given, so the raw header can still be
        // written back when this yields null.
        this.properties = readProperties(headerStream);
    }

    /**
     * Reads the properties of an MHead header ({@code <MHead><propertyList>...}), the GUI
     * settings of the document.
     * @return the properties, or null if the header has none or cannot be read
     */
    private static MPropertyContainer readProperties(ByteArrayOutputStream hs) {
        if (hs == null) {
            return null;
        }
        // Trimmed so that whitespace before the element does not fail the <MHead test; other
        // headers, such as a bare propertyList, give no properties.
        String text = new String(hs.toByteArray(), StandardCharsets.UTF_8).trim();
        if (!text.startsWith("<MHead")) {
            return null;
        }
        try {
            MPropertyContainer pc = new MPropertyContainer();
            MrvImport.readPropertyList(MrvImport.parse(text), pc);
            return pc;
        } catch (MolFormatException e) {
            return null;
        }
    }

    /** Gets the header text. */
    public ByteArrayOutputStream getHeaderStream() {
        return headerStream;
    }

    public int getEndLineCount() {
        return endLine;
    }
}
