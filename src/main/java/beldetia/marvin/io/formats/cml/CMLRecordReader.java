/*
 * Reads CML or MRV XML one record at a time, where a record is normally a molecule, reaction,
 * MDocument or propertyList element, optionally inside an enclosing root element. The constructor
 * wraps the input and runs initHeader, which reads the first tag to fix the root element, detect
 * MRV input and capture an MHead or propertyList header. nextRecord and skipRecord share one
 * routine that swallows the root start tag on the first record, then skips the element or parses
 * it via readMDocument, readMoleculeOrReaction and readPropertyList. endRecord counts each parsed
 * record, and the header, footer and position scan reuse the gathered root and header state.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MHeaderReader;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.io.formats.XmlImport;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MPropFactory;
import beldetia.struc.prop.MStringProp;
import beldetia.util.IntVector;
import beldetia.util.LongVector;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class CMLRecordReader extends XmlImport implements MRecordReader, MHeaderReader {
    /**
     * Matches a whole line whose first non-blank text, after optional spaces or tabs, is
     * mrvAlias=, mrvPseudo= or mrvExtraLabel=; readLine applies its replacements only to such
     * lines.
     */
    private static final String REGEX = "^[ \\t]*mrv(Alias|Pseudo|ExtraLabel)=.*";
    private static final Pattern PATTERN = Pattern.compile(REGEX);
    /**
     * Option part split off the format string in the constructor; stays null when the caller
     * already passes a MolInputStream, because the given options are not used then.
     */
    private String importOptions;
    /**
     * Line counts logged each time an XML declaration is grabbed before a record; endRecord copies
     * them out and clears the vector.
     */
    private IntVector lineNumberMap;
    /**
     * True until the root element is fixed by the first nextRecord call or a header is found in
     * initHeader; while true, nextRecord may take the first non-structure tag as the root.
     */
    private boolean beforeParsing;
    /**
     * Name of the enclosing element, such as cml; null when records start at top level. Its
     * closing tag ends record reading, and getFooterAsString echoes it.
     */
    private String rootElement;
    /**
     * Full start-tag text of the root element, used to step past it in file positions and to
     * rebuild the header text.
     */
    private String rootElementString;
    /**
     * Set once an MDocument, MHead or propertyList tag is seen; getRecognizedFormat reports mrv
     * then.
     */
    private boolean inputIsMrv;
    /**
     * Tells whether the last record read or skipped was a propertyList rather than an MDocument.
     */
    private boolean propertyRecord;
    /**
     * Number of records finished by endRecord, or the value given to seek; zero makes nextRecord
     * run its root-element handling.
     */
    private int recordCount;
    /**
     * Header captured by initHeader, used by getHeaderAsString, getMarvinProperties and
     * detectRecordPositions.
     */
    private MHeader header;
    /**
     * Text read between the first and second tags in initHeader; when the next tag text read
     * starts with it, all but its last character is deleted and the field is cleared.
     */
    private String trashstr = null;

    /**
     * A MolInputStream input is used as is and importOptions is not read; any other stream is
     * wrapped, with importOptions split into format and options and the format given to the
     * stream. initHeader runs last because it reads tags from the prepared stream.
     */
    public CMLRecordReader(InputStream in, String importOptions) throws IOException, MRecordParseException {
        MolInputStream molStream;
        if (in instanceof MolInputStream) {
            molStream = (MolInputStream)in;
            this.importOptions = null;
        } else {
            String[] formatOptions = MFileFormatUtil.splitFormatAndOptions(importOptions);
            molStream = new MolInputStream(in, formatOptions[0]);
            this.importOptions = formatOptions[1];
        }

        this.recordCount = 0;
        this.lineNumberMap = new IntVector();
        this.initImport(molStream);
        this.beforeParsing = true;
        this.rootElement = null;
        this.rootElementString = null;
        this.inputIsMrv = false;
        this.propertyRecord = false;
        this.initHeader();
    }

    /**
     * Throws MolFormatException when the input holds no tag at all.
     */
    private void initHeader() throws MolFormatException, IOException, MRecordParseException {
        String tag = this.readTillNextTag((StringBuffer)null, new StringBuffer());
        if (tag == null) {
            throw new MolFormatException("Invalid CML file, starting XML tag not found");
        } else {
            String textFromTagStart = this.getCurrentLine();
            int startTagColumn = this.getCurrentTagColumn();
            // startTag is the rest of the current line from the tag's column on, so it may hold
            // several tags, such as "<cml><molecule id=\"m1\">".
            String startTag = textFromTagStart.substring(startTagColumn).trim();
            String tagName = null;
            // set when the first line holds more than one tag
            boolean moreTagsInLine = false;
            int tokenPos;
            String firstTempElement;
            if (startTag.startsWith("<")) {
                // Splitting on '>' counts tags on the line: "<cml><molecule>" gives two tokens, so
                // only "<cml" is kept and its '>' restored.
                StringTokenizer tok = new StringTokenizer(startTag, ">");
                if (tok.countTokens() > 1) {
                    moreTagsInLine = true;
                    firstTempElement = tok.nextToken();
                    firstTempElement = firstTempElement + ">";
                } else {
                    firstTempElement = startTag;
                }

                // The name ends at the first space (character 32) when attributes follow, e.g.
                // "<cml xmlns=...>" gives "cml"; a self-closing "<cml/>" ends at the last slash
                // (character 47); otherwise the trailing '>' is cut off, and in that case the name
                // is not lower-cased.
                tokenPos = firstTempElement.indexOf(32);
                if (tokenPos > -1) {
                    tagName = firstTempElement.substring(1, tokenPos).toLowerCase();
                } else if (firstTempElement.endsWith("/>")) {
                    tagName = firstTempElement.substring(1, firstTempElement.lastIndexOf(47)).toLowerCase();
                } else {
                    tagName = firstTempElement.substring(1, firstTempElement.length() - 1);
                }

                // Only a non-structure tag can become the root, so input starting with <molecule>
                // keeps rootElement null and is read as bare records.
                if (this.rootElement == null && !isChemicalStructureTag(tagName)) {
                    this.rootElement = tagName;
                    this.rootElementString = firstTempElement;
                }
            }

            if (isMDocumentTag(tagName)) {
                this.inputIsMrv = true;
            }

            MRecord firstPossibleHeader = null;
            // A structure tag, or a line with more tags, is put back from the tag's column so
            // nextRecord reads the same tag again.
            if (moreTagsInLine || isChemicalStructureTag(tagName)) {
                this.putBackLine(startTagColumn);
            } else {
                StringBuffer textbuf = new StringBuffer();
                // Otherwise the second tag decides: an MHead or propertyList right after the root
                // marks MRV input and starts the header search.
                tagName = this.readTillNextTag(new StringBuffer(), textbuf);
                this.trashstr = textbuf.toString();
                this.putBackLine();
                if (!tagName.equalsIgnoreCase("MHead") && !tagName.equalsIgnoreCase("propertyList")) {
                    if (isMDocumentTag(tagName)) {
                        this.inputIsMrv = true;
                    }
                } else {
                    this.inputIsMrv = true;
                    firstPossibleHeader = this.searchHeader();
                }
            }

            // A header found here means the root is already fixed, so nextRecord must not
            // reinterpret the first tag as the root.
            if (firstPossibleHeader instanceof MHeader) {
                this.header = (MHeader)firstPossibleHeader;
                this.beforeParsing = false;
            }

        }
    }

    public void setProgressMonitor(MProgressMonitor progressMonitor) {
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return this.nextRecord(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return this.nextRecord(true);
    }

    /**
     * Structure tags are the ones that begin records; comparison ignores case and null gives
     * false.
     */
    private static boolean isChemicalStructureTag(String tag) {
        return tag != null && (tag.equalsIgnoreCase("molecule") || tag.equalsIgnoreCase("reaction") || tag.equalsIgnoreCase("MDocument"));
    }

    private static boolean isMDocumentTag(String tag) {
        return tag != null && tag.equalsIgnoreCase("MDocument");
    }

    /**
     * Reads tags after the root start until a structure tag, returning an MHeader for an MHead or
     * propertyList met there, or null at end of input or at the root's closing tag. Without a
     * known root, the first structure tag yields an empty MHeader that starts and ends at that
     * tag.
     */
    private MRecord searchHeader() throws MRecordParseException, IOException {
        StringBuffer readed = new StringBuffer();
        String xmlDeclaration = this.getGrabbedHeader();
        if (xmlDeclaration != null && xmlDeclaration.length() != 0) {
            readed.append(xmlDeclaration);
            int textPos = xmlDeclaration.length();
            if (xmlDeclaration.charAt(textPos - 1) != '\n') {
                readed.append('\n');
                ++textPos;
            }

            this.lineNumberMap.add(this.inputStream.getLineCount());
        }

        String tagName = null;
        ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
        MHeader header = null;
        boolean read_tag = true;
        int start_linecount = 0;

        // && binds tighter than ||, so the loop runs while no structure tag has been read, or
        // while the root is still unknown and read_tag is set; a structure tag with a known root
        // ends it at once.
        while (read_tag && this.rootElement == null || !isChemicalStructureTag(tagName)) {
            long tagpos = this.getCurrentTagFilePos();
            start_linecount = this.getLineCount();
            StringBuffer lastread = new StringBuffer();
            tagName = this.readNextTag(lastread);
            if (this.trashstr != null && this.trashstr.length() > 0 && lastread.toString().startsWith(this.trashstr)) {
                lastread.delete(0, this.trashstr.length() - 1);
                this.trashstr = null;
            }

            // Running out of tags is an error only inside an open root element; with no root the
            // input simply had no records.
            if (tagName == null) {
                if (this.rootElement != null) {
                    throw new MRecordParseException(this.getPosition(), "unexpected end of file");
                }

                return null;
            }

            if (isMDocumentTag(tagName)) {
                this.inputIsMrv = true;
            }

            // The only closing tag allowed here is the root's own, which means the root held no
            // records.
            if (this.isTagClosing()) {
                if (tagName == null || this.rootElement == null || !tagName.equals(this.rootElement)) {
                    throw new MRecordParseException(this.getPosition(), "unexpected </" + tagName + ">");
                }

                return null;
            }

            if (!read_tag || this.rootElement != null) {
                // The header element is skipped to its end with its text captured, and the MHeader
                // spans from its start tag to the position after it.
                if (tagName.equalsIgnoreCase("MHead") || tagName.equalsIgnoreCase("propertyList")) {
                    this.inputIsMrv = true;
                    this.skipTag(tagName, lastread);
                    long head_offset = this.getCurrentTagFilePos();
                    headerStream.write(lastread.toString().getBytes());
                    return new MHeader(tagpos, head_offset, start_linecount, this.getLineCount(), headerStream);
                }
            } else if (isChemicalStructureTag(tagName)) {
                read_tag = false;
                headerStream.write(lastread.toString().getBytes());
                headerStream.close();
                header = new MHeader(tagpos, tagpos, start_linecount, start_linecount, headerStream);
            } else {
                // Any other tag before the first structure tag becomes the root element.
                this.rootElement = tagName;
                this.rootElementString = lastread.toString();
            }
        }

        if (isChemicalStructureTag(tagName)) {
            int actual_linecount = this.getLineCount();

            for(int i = 0; i < actual_linecount - start_linecount; ++i) {
                this.putBackLine();
            }
        }

        return header;
    }

    /**
     * Both nextRecord and skipRecord come here; null means no more records, either at end of input
     * with no root or at the root's closing tag.
     */
    private MRecord nextRecord(boolean skipOnly) throws MRecordParseException, IOException {
        StringBuffer readed = new StringBuffer();
        // An XML declaration grabbed by the stream is placed ahead of the record text; textPos
        // marks where the record's own text begins, and the current line count is logged for the
        // line map.
        String xmlDeclaration = this.getGrabbedHeader();
        int textPos = 0;
        if (xmlDeclaration != null && xmlDeclaration.length() != 0) {
            readed.append(xmlDeclaration);
            textPos = xmlDeclaration.length();
            if (xmlDeclaration.charAt(textPos - 1) != '\n') {
                readed.append('\n');
                ++textPos;
            }

            this.lineNumberMap.add(this.inputStream.getLineCount());
        }

        long startPos = this.getCurrentTagFilePos();
        int startLine = this.getLineCount();
        StringBuffer lastread = new StringBuffer();
        String tagName = this.readNextTag(lastread);
        if (this.trashstr != null && this.trashstr.length() > 0 && lastread.toString().startsWith(this.trashstr)) {
            lastread.delete(0, this.trashstr.length() - 1);
            this.trashstr = null;
        }

        readed.append(lastread);
        // End of input inside an open root is reported as an EOFException wrapped with the record
        // number and line.
        if (tagName == null) {
            if (this.rootElement != null) {
                EOFException eof = new EOFException("unexpected end of file");
                throw new MRecordParseException(this.getPosition(), eof);
            } else {
                return null;
            }
        } else if (this.isTagClosing()) {
            if (tagName == null || this.rootElement == null || !tagName.equals(this.rootElement)) {
                throw new MRecordParseException(this.getPosition(), "unexpected </" + tagName + ">");
            } else {
                return null;
            }
        } else {
            // On the first record a non-structure tag is the root start tag: its text is dropped,
            // and when it is the root the start moves past its text plus one. Example: with
            // getCurrentTagFilePos at 40 and root text "<cml>", startPos becomes 46.
            if (this.recordCount == 0) {
                if (isChemicalStructureTag(tagName)) {
                    startPos = this.getCurrentTagFilePos();
                } else {
                    if (this.beforeParsing) {
                        this.rootElement = tagName;
                        this.rootElementString = readed.toString().substring(textPos);
                    }

                    readed.setLength(textPos);
                    startPos = this.getCurrentTagFilePos();
                    if (tagName.equals(this.rootElement)) {
                        startPos += (long)(this.rootElementString.length() + 1);
                    }

                    startLine = this.getLineCount();
                    // The tag after the root is the real first record; with skipOnly its text is
                    // not collected.
                    tagName = this.readNextTag(skipOnly ? null : readed);
                    this.beforeParsing = false;
                }
            }

            if (tagName == null) {
                return null;
            } else if (this.rootElement != null && tagName.equals(this.rootElement) && this.isTagClosing() && !this.isTagSingle()) {
                return null;
            } else {
                // Skipping only updates the flags and jumps past the element, returning positions
                // without text or properties; endRecord is not called on this path, so recordCount
                // and lineNumberMap stay as they were.
                if (skipOnly) {
                    if (tagName.equalsIgnoreCase("MDocument")) {
                        this.inputIsMrv = true;
                        this.propertyRecord = false;
                    } else if (tagName.equalsIgnoreCase("propertyList")) {
                        this.propertyRecord = true;
                    }

                    this.skipTag(tagName, (StringBuffer)null);
                    long endPos = this.getCurrentTagFilePos();
                    return new MRecord(startPos, endPos, startLine, (String)null, (MPropertyContainer)null, (int[])null);
                } else {
                    MPropertyContainer properties = new MPropertyContainer();
                    int[] lineMap = null;
                    // Molecule and reaction tags are parsed directly, MDocument through its nested
                    // MChemicalStruct, and a propertyList becomes a property-only record; any
                    // other element is copied into the text without properties.
                    if (!tagName.equalsIgnoreCase("molecule") && !tagName.equalsIgnoreCase("reaction")) {
                        if (tagName.equalsIgnoreCase("MDocument")) {
                            this.inputIsMrv = true;
                            this.propertyRecord = false;
                            this.readMDocument(properties, readed);
                        } else if (tagName.equalsIgnoreCase("propertyList")) {
                            this.propertyRecord = true;
                            // A self-closing propertyList has no children and no closing tag, so
                            // reading it as a list would run on into the tags that follow.
                            if (!this.isTagSingle()) {
                                this.readPropertyList(properties);
                            }
                        } else {
                            this.skipTag(tagName, readed);
                        }
                    } else {
                        this.readMoleculeOrReaction(tagName, properties, readed);
                    }

                    // endPos is taken before endRecord, which counts this record.
                    long endPos = this.getCurrentTagFilePos();
                    lineMap = this.endRecord();
                    // The text gets a trailing newline, then newlines right after textPos are
                    // skipped; the XML declaration before textPos never ends up in recordText. If
                    // nothing but newlines follows, the text from textPos is kept.
                    if (readed.length() != 0 && readed.charAt(readed.length() - 1) != '\n') {
                        readed.append('\n');
                    }

                    int start;
                    for(start = textPos; start < readed.length() && readed.charAt(start) == '\n'; ++start) {
                    }

                    String recordText = start < readed.length() ? readed.substring(start) : readed.substring(textPos);
                    return new MRecord(startPos, endPos, startLine, recordText, properties, lineMap);
                }
            }
        }
    }

    /**
     * Reports mrv once any MRV-specific tag has been met, so the answer can change as reading goes
     * on.
     */
    public String getRecognizedFormat() {
        return this.inputIsMrv ? "mrv" : "cml";
    }

    /**
     * Rebuilds the document head from the XML declaration, the root start tag and the captured
     * header, each ending in a newline; without a root a plain "<cml>" opener is supplied,
     * matching getFooterAsString.
     */
    public String getHeaderAsString() {
        StringBuffer b = new StringBuffer();
        String xmlDeclaration = this.getGrabbedHeader();
        if (xmlDeclaration != null) {
            b.append(closeLine(xmlDeclaration));
        }

        if (this.rootElementString != null) {
            b.append(closeLine(this.rootElementString));
            if (this.header != null) {
                String str = this.header.getString();
                if (str != null) {
                    b.append(closeLine(str));
                }

                if (this.header.getHeaderStream() != null) {
                    b.append(closeLine(this.header.getHeaderStream().toString()));
                }
            }
        } else {
            b.append("<cml>\n");
        }

        return b.toString();
    }

    /**
     * Adds a newline only to non-empty text lacking one; null and "" come back unchanged.
     */
    private static String closeLine(String line) {
        if (line != null && line.length() > 0 && !line.endsWith("\n")) {
            line = line + "\n";
        }

        return line;
    }

    /**
     * Closes the root element found while reading, or the default cml element that
     * getHeaderAsString opens.
     */
    public String getFooterAsString() {
        return this.rootElement != null ? "</" + this.rootElement + ">\n" : "</cml>\n";
    }

    public String getOptions() {
        return this.importOptions;
    }

    /**
     * Copies every tag into readed until the matching MDocument close or end of input; only
     * MChemicalStruct children are searched for molecules, others are skipped whole. A stray
     * non-self-closing end tag means unbalanced XML.
     */
    private void readMDocument(MPropertyContainer properties, StringBuffer readed) throws MRecordParseException, IOException {
        while(true) {
            String tagName;
            if ((tagName = this.readNextTag(readed)) == null || tagName.equalsIgnoreCase("MDocument") && this.isTagClosing() && !this.isTagSingle()) {
                return;
            }

            if (this.isTagClosing()) {
                if (!this.isTagSingle()) {
                    throw new MRecordParseException(this.getPosition(), "invalid XML");
                }
            } else if (tagName.equalsIgnoreCase("MChemicalStruct")) {
                this.readMChemicalStruct(properties, readed);
            } else {
                this.skipTag(tagName, readed);
            }
        }
    }

    /**
     * Same loop one level down: molecule and reaction children are parsed for properties, other
     * children are skipped with their text kept.
     */
    private void readMChemicalStruct(MPropertyContainer properties, StringBuffer readed) throws MRecordParseException, IOException {
        while(true) {
            String tagName;
            if ((tagName = this.readNextTag(readed)) == null || tagName.equalsIgnoreCase("MChemicalStruct") && this.isTagClosing() && !this.isTagSingle()) {
                return;
            }

            if (this.isTagClosing()) {
                if (!this.isTagSingle()) {
                    throw new MRecordParseException(this.getPosition(), "invalid XML");
                }
            } else if (tagName.equalsIgnoreCase("molecule") || tagName.equalsIgnoreCase("reaction")) {
                this.readMoleculeOrReaction(tagName, properties, readed);
            } else {
                this.skipTag(tagName, readed);
            }
        }
    }

    /**
     * Reads up to the closing tag named startTag, copying text into readed except for propertyList
     * children: pos holds the length before each tag, so a propertyList start tag is cut back out
     * and its contents are read without a buffer. The record text therefore lacks the property
     * lists whose values go into properties.
     */
    private void readMoleculeOrReaction(String startTag, MPropertyContainer properties, StringBuffer readed) throws MRecordParseException, IOException {
        int pos;
        String tagName;
        for(pos = readed.length(); (tagName = this.readNextTag(readed)) != null && (!tagName.equalsIgnoreCase(startTag) || !this.isTagClosing() || this.isTagSingle()); pos = readed.length()) {
            if (this.isTagClosing()) {
                if (!this.isTagSingle()) {
                    throw new MRecordParseException(this.getPosition(), "invalid XML");
                }
            } else if (!tagName.equalsIgnoreCase("propertyList") || this.isTagSingle()) {
                this.skipTag(tagName, readed);
            } else {
                readed.setLength(pos);
                this.readPropertyList(properties);
            }
        }

    }

    /**
     * Reads without collecting text; each open property tag is parsed, other open tags skipped,
     * and the loop ends at the propertyList close or quietly at end of input.
     */
    protected void readPropertyList(MPropertyContainer properties) throws MRecordParseException, IOException {
        String tagName;
        while((tagName = this.readNextTag((StringBuffer)null)) != null) {
            if (tagName.equalsIgnoreCase("property")) {
                if (!this.isTagClosing()) {
                    this.readProperty(tagName, properties);
                }
            } else if (tagName.equalsIgnoreCase("propertyList") && this.isTagClosing() && !this.isTagSingle()) {
                return;
            } else if (!this.isTagClosing()) {
                this.skipTag(tagName, (StringBuffer)null);
            }
        }

    }

    /**
     * The property name comes from dictRef, else title; without either the values are still read
     * but not stored.
     */
    private void readProperty(String startTag, MPropertyContainer properties) throws MRecordParseException, IOException {
        String propName = this.getTagProperty("dictRef");
        if (propName == null) {
            propName = this.getTagProperty("title");
        }

        // tagLevel counts open property tags so a nested property does not end this one; the
        // method returns when the outer one closes.
        int tagLevel = 1;

        int scalarLevel;
        String name;
        // scalarLevel is shared by scalar and array tags, so only a value at the first nesting
        // level is stored and nested ones are passed over.
        for(scalarLevel = 0; (name = this.readNextTag((StringBuffer)null)) != null; ) {
            int size;
            if (name.equalsIgnoreCase("property")) {
                if (this.isTagClosing()) {
                    --tagLevel;
                    if (tagLevel == 0) {
                        return;
                    }
                } else {
                    ++tagLevel;
                }
            } else {
                String dataType;
                if (name.equalsIgnoreCase("scalar")) {
                    if (this.isTagClosing()) {
                        --scalarLevel;
                    } else if (++scalarLevel == 1) {
                        String data = this.readData((StringBuffer)null);
                        dataType = this.getTagProperty("dataType");
                        if (propName != null) {
                            properties.set(propName, this.stringToScalar(dataType, data));
                        }
                    }
                } else if (name.equalsIgnoreCase("array")) {
                    if (this.isTagClosing()) {
                        --scalarLevel;
                    } else if (++scalarLevel == 1) {
                        dataType = this.getTagProperty("dataType");
                        String delimStr = this.getTagProperty("delimiter");
                        // The array body is read piece by piece until readData gives an empty
                        // string, pieces joined by the delimiter, or by a space if none is given.
                        // Example: delimiter "," with pieces "1" and "2" gives "1,2".
                        char delim = delimStr != null && delimStr.length() != 0 ? delimStr.charAt(0) : ' ';
                        Integer size_tmp = this.getTagPropertyAsInteger("size");
                        size = size_tmp != null ? size_tmp : -1;
                        StringBuffer data = new StringBuffer();

                        for(String arrayElement = this.readData((StringBuffer)null); arrayElement.length() != 0; arrayElement = this.readData((StringBuffer)null)) {
                            if (data.length() != 0) {
                                data.append(delim);
                            }

                            data.append(arrayElement);
                        }

                        if (propName != null) {
                            // The factory gets the delimiter character, or -1 when the tag had
                            // none, along with size, which is -1 when the attribute is absent.
                            properties.set(propName, this.stringToArray(dataType, data.toString(), size, delimStr != null && delimStr.length() != 0 ? delimStr.charAt(0) : -1));
                        }
                    }
                }
            }
        }

    }

    /**
     * The stream field is cleared only when closing fails; readLine then returns null.
     */
    public void close() {
        PositionedInputStream inputStream = this.inputStream;
        if (this.inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                this.inputStream = null;
            }

        }
    }

    public MRecordReader getEncapsulatedReader() {
        return null;
    }

    public MolInputStream getMolInputStream() {
        return (MolInputStream)this.inputStream;
    }

    public boolean isSeekable() {
        return this.inputStream.isSeekable();
    }

    public long getFilePointer() {
        return this.getCurrentTagFilePos();
    }

    public int getLineCount() {
        return this.inputStream.getLineCount();
    }

    /**
     * Moves the stream and sets recordCount; passing 0 makes the next nextRecord treat a
     * non-structure tag as the root start tag again.
     */
    public void seek(long filePointer, int recordCount, int lineNum) throws IOException {
        this.inputStream.seek(filePointer, lineNum);
        this.recordCount = recordCount;
    }

    public boolean isPropertyRecord() {
        return this.propertyRecord;
    }

    public int getRecordCount() {
        return this.recordCount;
    }

    /**
     * Positions name the record being read (recordCount + 1, so the first is 1) and the current
     * line.
     */
    private Position getPosition() {
        return new Position(this.recordCount + 1, this.inputStream.getLineCount());
    }

    /**
     * A missing type gives a string property and an "xsd:" prefix is dropped. ENTITY values must
     * read "MProp:<type>:<value>", e.g. "MProp:T:v" gives type "T" and value "v", split at the
     * colon (character 58) found from offset 6. Factory failures are rethrown with the position.
     */
    protected MProp stringToScalar(String xsdType, String data) throws MRecordParseException {
        if (xsdType == null) {
            return new MStringProp(data);
        } else {
            if (xsdType.startsWith("xsd:")) {
                xsdType = xsdType.substring(4);
            }

            if (xsdType.equals("ENTITY")) {
                if (data.startsWith("MProp:")) {
                    int pos = data.indexOf(58, 6);
                    if (pos >= 0) {
                        try {
                            return MPropFactory.createScalar(data.substring(6, pos), data.substring(pos + 1));
                        } catch (MolFormatException e) {
                            throw new MRecordParseException(this.getPosition(), e);
                        }
                    } else {
                        throw new MRecordParseException(this.getPosition(), "Cannot read ENTITY type property, \"MProp:\" is not followed by type name");
                    }
                } else {
                    throw new MRecordParseException(this.getPosition(), "Cannot read ENTITY type property, value does not start with \"MProp:\"");
                }
            } else {
                try {
                    return MPropFactory.createScalarXSD(xsdType, data);
                } catch (MolFormatException e) {
                    throw new MRecordParseException(this.getPosition(), e);
                }
            }
        }
    }

    /**
     * Drops an "xsd:" prefix, passes a null type on unchanged, and rethrows factory failures with
     * the record number and line.
     */
    protected MProp stringToArray(String xsdType, String data, int size, int delim) throws MRecordParseException {
        if (xsdType != null && xsdType.startsWith("xsd:")) {
            xsdType = xsdType.substring(4);
        }

        try {
            return MPropFactory.createArrayXSD(xsdType, data, size, delim);
        } catch (MolFormatException e) {
            throw new MRecordParseException(this.getPosition(), e);
        }
    }

    @Override
    protected String readLine() throws IOException {
        if (this.inputStream != null) {
            String fileLine = super.readLine();
            // in alias, pseudo and extra label lines, turn these character references into unicode escapes
            if (fileLine != null && PATTERN.matcher(fileLine).matches()) {
                fileLine = fileLine.replaceAll("&#32;", "\\\\u0020");
                fileLine = fileLine.replaceAll("&#46;", "\\\\u002e");
                fileLine = fileLine.replaceAll("&#48;", "\\\\u0030");
            }

            return fileLine;
        } else {
            return null;
        }
    }

    protected int[] endRecord() {
        int size = this.lineNumberMap.size();
        int[] retval = new int[size + 1];
        retval[0] = 0;

        for(int i = 0; i < size; ++i) {
            retval[i + 1] = this.lineNumberMap.get(i);
        }

        this.lineNumberMap.clear();
        ++this.recordCount;
        return retval;
    }

    /**
     * Returns start and end positions in pairs, [start0, end0, start1, end1, ...], adding each
     * start line to lineNumbers when given. Reading moves past the header when the stream is
     * seekable, then advances to the first structure tag, whose name marks records; the scan stops
     * at the first closing tag. I/O errors are printed and the pairs found so far returned.
     */
    public LongVector detectRecordPositions(IntVector lineNumbers) throws MolFormatException {
        LongVector recordPositions = new LongVector();

        try {
            String currentTagName;
            if (isChemicalStructureTag(this.rootElement)) {
                currentTagName = this.rootElement;
            } else {
                if (this.header != null && this.isSeekable()) {
                    this.seek(this.header.getEndPosition(), 0, this.header.getEndLineCount());
                }

                for(currentTagName = this.readNextTag((StringBuffer)null); currentTagName != null && !isChemicalStructureTag(currentTagName); currentTagName = this.readNextTag((StringBuffer)null)) {
                }
            }

            String recordTagName = currentTagName;

            while(currentTagName != null && !this.isTagClosing()) {
                long startPos = this.getCurrentTagFilePos();
                int startLine = this.getLineCount();

                try {
                    this.skipTag(currentTagName, (StringBuffer)null);
                } catch (MolFormatException e) {
                    e.printStackTrace();
                }

                // endPos is one before the position after the element, or that position itself
                // when the next tag starts on the same line. Example: with the position at 250
                // after skipping, endPos is 249, or 250 if no line was crossed.
                long tmpPos = (long)this.getLineCount();
                long endPos = this.getCurrentTagFilePos() - 1L;
                boolean isTopLevelTag = false;
                if (currentTagName.equals(recordTagName)) {
                    // An element counts only if its start differs from the last recorded start,
                    // which sits at size - 2 because entries come in pairs.
                    isTopLevelTag = recordPositions.size() == 0 || recordPositions.get(recordPositions.size() - 2) != startPos;
                }

                currentTagName = this.readNextTag((StringBuffer)null);
                if (isTopLevelTag) {
                    if (tmpPos == (long)this.getLineCount()) {
                        ++endPos;
                    }

                    recordPositions.add(startPos);
                    recordPositions.add(endPos);
                    if (lineNumbers != null) {
                        lineNumbers.add(startLine);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return recordPositions;
    }

    public String getXmlDeclarationHeader() {
        return this.getGrabbedHeader();
    }

    public String getRootElement() {
        return this.rootElement;
    }

    /**
     * Returns the header's properties only when there are some; an empty or missing container
     * gives null.
     */
    public MPropertyContainer getMarvinProperties() {
        if (this.header != null) {
            MPropertyContainer mpc = this.header.getPropertyContainer();
            if (mpc != null && mpc.size() > 0) {
                return mpc;
            }
        }

        return null;
    }
}
