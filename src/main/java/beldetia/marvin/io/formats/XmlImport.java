/*
 * Reads XML-like text line by line from a positioned stream and splits it into tokens, tags,
 * attributes, CDATA and text for subclass parsers. initImport must run first: it reads the first
 * non-blank line and, when that line is an XML declaration, keeps its raw text with the encoding
 * value rewritten. readNextTag, readClosing, readData and skipTag draw tokens through nextToken,
 * which joins quoted strings, over nextToken0, which refills the current line, and nextToken00,
 * which scans characters. All of these share one cursor, made of the current line and column. The
 * attributes of the last opened tag stay stored, escaped and lowercase-keyed, until the next tag
 * is read, and callers may pass a buffer that collects the raw text consumed.
 */
package beldetia.marvin.io.formats;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.util.text.EncodingUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class XmlImport {
    /**
     * True for each code 0-255 that is not an ASCII letter or digit and is not in the punctuation
     * list below; nextToken00 treats such characters as token borders or whitespace, never as word
     * characters.
     */
    private static final boolean[] NEEDS_CDATA = new boolean[256];
    protected PositionedInputStream inputStream;
    /**
     * A closing tag sets tagClosing true and tagSingle false, while a tag ending in "/>" sets both
     * true.
     */
    private boolean tagClosing;
    private boolean tagSingle;
    /**
     * While true, '=' is a separate token, so name=value splits into three tokens; outside tags
     * '=' is an ordinary word character.
     */
    private boolean readingTagProperties;
    /**
     * File pointer taken just before the current line was read; adding a column to it gives a file
     * offset.
     */
    private long currentLineFilePos;
    private long currentTagFilePos;
    /**
     * File offset of the first character of the last token scanned.
     */
    private long lastTokenStartPos;
    private int currentColumn;
    /**
     * Column of the last '<' seen in the current line, -1 until one is seen.
     */
    private int lastLessThanColumn;
    private String currentLine;
    private String grabbedHeader;
    /**
     * Attributes of the last opened tag, with keys lowercased and values as written, entities
     * still escaped.
     */
    private Properties tagProperties = new Properties();
    /**
     * Set when whitespace other than space, tab or newline is scanned, for example '\r';
     * nextToken0 clears it after its copy step.
     */
    private boolean containsSpecialSpace = false;
    /**
     * Only these three entities are mapped, so unescapeString leaves any other named entity as
     * written.
     */
    private static final Properties xmlEscapedChars;

    static {
        for (int i = 0; i < 256; ++i) {
            // For example 'a' (97), '7' (55) and '=' stay false, while space, '<', '>', '"', ';'
            // and '&' become true.
            if (((i < 97) || (i > 122)) && ((i < 65) || (i > 90)) && ((i < 48) || (i > 57)) && ("*\\/!?+-%$^=.,_#()[]{}:~|").indexOf(i) < 0) {
                NEEDS_CDATA[i] = true;
            }
        }
        xmlEscapedChars = new Properties();
        xmlEscapedChars.put("&gt;", ">");
        xmlEscapedChars.put("&lt;", "<");
        xmlEscapedChars.put("&amp;", "&");
    }

    protected void initImport(PositionedInputStream inputStream) throws IOException {
        this.inputStream = inputStream;
        this.currentLine = null;
        this.currentLineFilePos = 0;
        this.currentColumn = 0;
        this.lastLessThanColumn = -1;
        this.lastTokenStartPos = 0;
        String str;
        // Skips blank lines. currentLine keeps the raw line while str gets the trimmed, lowercased
        // copy, so the test below matches any letter case.
        while ((str = this.currentLine = readLine()) != null) {
            if ((str = str.trim().toLowerCase()).length() != 0) break;
        }
        if (str.startsWith("<?xml ")) {
            // Tokens are scanned from column 0 of the held line and copied raw into sb, so the
            // header keeps its layout apart from the encoding value.
            StringBuffer sb = new StringBuffer();
            String token;
            while ((token = nextToken(sb)) != null) {
                if (token.equalsIgnoreCase("encoding=")) {
                    int len = sb.length();
                    // Drops the raw value just copied and writes a double-quoted encoding name in
                    // its place. The declared name is adopted only when the stream has no encoding
                    // yet; otherwise the stream's own encoding is written.
                    if ((token = nextToken(sb)) == null) break;
                    sb.setLength(len);
                    sb.append('"');
                    if (this.inputStream.getEncoding() == null) {
                        this.inputStream.setEncoding(token);
                    }
                    sb.append(this.inputStream.getEncoding().name());
                    sb.append('"');
                }
                // A closing "?>" scans as "?" followed by ">", so ">" ends the declaration.
                if (token.equals(">")) break;
            }
            this.grabbedHeader = sb.toString();
        } else {
            // putBackLine reads currentLine, so it must run before the field is cleared; clearing
            // the field makes the next token read start on a fresh line.
            putBackLine();
            this.currentLine = null;
            this.grabbedHeader = null;
        }
    }

    /**
     * Keys match in any letter case, because they are lowercased both here and when stored;
     * numeric references and the three named entities in the value are decoded.
     */
    public String getTagProperty(String key) {
        String result = getTagPropertyEscaped(key);
        if (result != null) {
            result = unescapeString(result);
        }
        return result;
    }

    protected String getTagPropertyEscaped(String key) {
        return this.tagProperties.getProperty(key.toLowerCase());
    }

    /**
     * Returns null both when the attribute is absent and when it is not an integer; a leading '+'
     * is removed first.
     */
    protected Integer getTagPropertyAsInteger(String key) {
        String str = getTagPropertyEscaped(key);
        if (str != null) {
            try {
                if (str.startsWith("+")) {
                    str = str.substring(1);
                }
                return Integer.valueOf(str);
            } catch (NumberFormatException e) {
            }
        }
        return null;
    }

    /**
     * Values are split on whitespace, so "1.5 -2 3e1" gives {1.5, -2.0, 30.0}; one bad number
     * makes the whole call throw.
     */
    protected double[] getTagPropertyAsDoubleArray(String key) throws IOException {
        String str = getTagPropertyEscaped(key);
        if (str != null) {
            StringTokenizer st = new StringTokenizer(str);
            int ntoks = st.countTokens();
            try {
                double ret[] = new double[ntoks];
                for (int i = 0; i < ntoks; ++i) {
                    ret[i] = Double.valueOf(st.nextToken());
                }
                return ret;
            } catch (NumberFormatException e) {
                throw new MolFormatException("invalid number in floating point array");
            }
        } else {
            return null;
        }
    }

    /**
     * Entries in the target that have the same lowercase key are overwritten.
     */
    protected void addTagProperties(Properties properties) {
        Enumeration<?> k = this.tagProperties.keys();
        while (k.hasMoreElements()) {
            String key = (String) k.nextElement();
            properties.put(key, unescapeString(this.tagProperties.getProperty(key)));
        }
    }

    protected String getGrabbedHeader() {
        return this.grabbedHeader;
    }

    protected long getCurrentTagFilePos() {
        return this.currentTagFilePos;
    }

    protected int getCurrentTagColumn() {
        return this.lastLessThanColumn;
    }

    public boolean isTagClosing() {
        return this.tagClosing;
    }

    public boolean isTagSingle() {
        return this.tagSingle;
    }

    /**
     * Consumes input up to the closing tag named by tag, comparing names in any letter case. Each
     * nested open tag is skipped by a recursive call, and a self-closing tag, which reports
     * closing and single both true, is passed over. For "<b/><c></c></a>" with tag "a", b is
     * passed over, c is skipped recursively, and </a> returns. A closing tag with another name, or
     * the end of input, throws.
     */
    protected void skipTag(String tag, StringBuffer copyTo) throws IOException {
        tag = tag.toLowerCase();
        String newtag;
        while ((newtag = readNextTag(copyTo)) != null) {
            newtag = newtag.toLowerCase();
            if (isTagClosing()) {
                if (isTagSingle()) {
                    continue;
                }
                if (newtag.equals(tag)) {
                    return;
                }
                throw new MolFormatException("unexpected tag closing");
            }
            skipTag(newtag, copyTo);
        }
        throw new MolFormatException("unexpected end of file");
    }

    /**
     * Returns the tag name, or null at the end of input. An opening tag has its attributes read at
     * once; "/>" marks the tag closing and single, while ">" leaves both flags false.
     */
    public String readNextTag(StringBuffer copyTo) throws IOException {
        this.tagClosing = false;
        String tag = readTillNextTag(copyTo, null);
        if ((tag != null) && !this.tagClosing) {
            boolean open = readTagProperties(tag, copyTo);
            this.tagClosing = !open;
            this.tagSingle = !open;
        }
        return tag;
    }

    /**
     * Text tokens, CDATA sections, comments and <!...> declarations that come before the next tag
     * are consumed and dropped, though they are still copied to copyTo when one is given.
     */
    protected String readTillNextTag(StringBuffer copyTo, StringBuffer readed) throws IOException {
        String token;
        while ((token = nextToken(copyTo)) != null) {
            if (token.equals("<![CDATA[")) {
                readCdata(copyTo);
            } else {
                // A comment ends at the "-->" token; if input ends first, the loop stops with a
                // null token.
                if (token.startsWith("<!--")) {
                    while (((token = nextToken(copyTo)) != null) && !token.equals("-->")) {
                    }
                } else {
                    if (token.startsWith("<!")) {
                        while (((token = nextToken(copyTo)) != null) && !token.equals(">")) {
                        }
                    } else {
                        if (token.startsWith("</")) {
                            this.tagClosing = true;
                            this.tagSingle = false;
                            // The name token "</x" must be followed by ">", with only whitespace
                            // allowed between them, since the tokenizer skips it.
                            if (!nextToken(copyTo).equals(">")) {
                                throw new MolFormatException("'>' expected");
                            }
                            // The tag position becomes the first non-whitespace character after
                            // '>' on this line, or the end of the line when only whitespace
                            // remains.
                            this.currentTagFilePos = this.currentLineFilePos + this.currentLine.length();
                            for (int i = this.currentColumn; i < this.currentLine.length(); i++) {
                                char c = this.currentLine.charAt(i);
                                if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                                    this.currentTagFilePos = this.currentLineFilePos + i;
                                    break;
                                }
                            }
                            return token.substring(2);
                        } else {
                            if (token.startsWith("<")) {
                                // An opening tag is placed at its '<', since "<x" was the last
                                // token scanned.
                                this.currentTagFilePos = this.lastTokenStartPos;
                                String tag = token.substring(1);
                                if (readed != null) {
                                    // readed receives the unscanned rest of the line after the tag
                                    // name.
                                    readed.append(this.currentLine.substring(this.currentColumn));
                                }
                                return tag;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    protected String getCurrentLine() {
        return this.currentLine;
    }

    /**
     * Replaces the stored attributes with those of this tag. Returns true at ">", meaning content
     * follows, and false at "/>" or at the end of input. Each attribute must be a name, "=" and a
     * value; nextToken removes the quotes around the value, but entities stay escaped.
     */
    protected boolean readTagProperties(String tag, StringBuffer copyTo) throws IOException {
        this.tagProperties.clear();
        this.readingTagProperties = true;
        try {
            String property;
            while ((property = nextToken(copyTo)) != null) {
                if (property.equals(">")) {
                    return true;
                }
                if (property.equals("/>")) {
                    this.readingTagProperties = false;
                    return false;
                }
                String propShort = property;
                if (!nextToken(copyTo).equals("=")) {
                    throw new MolFormatException("Bad <" + tag + " " + propShort + "=...> syntax" + ", = missing");
                }
                property = nextToken(copyTo);
                if (property == null) {
                    throw new MolFormatException("Bad <" + tag + " " + propShort + "=...> syntax" + ", value missing");
                }
                this.tagProperties.put(propShort.toLowerCase(), property);
            }
            return false;
        } finally {
            this.readingTagProperties = false;
        }
    }

    /**
     * Expects "</tag" and then ">" as the next tokens. readKet checks the ">" before the name is
     * compared, and this comparison is case sensitive, unlike the one in skipTag. The tag position
     * moves to just past the '>'.
     */
    protected void readClosing(String tag, StringBuffer copyTo) throws IOException {
        String token;
        if ((token = nextToken(copyTo)) == null) {
            throw new MolFormatException("Premature end of file");
        }
        if (token.startsWith("</")) {
            readKet(tag, copyTo);
            if (!token.equals("</" + tag)) {
                throw new MolFormatException("Bad <" + tag + "> closing " + token + ">");
            }
            this.currentTagFilePos = this.currentLineFilePos + this.currentColumn;
        } else {
            throw new MolFormatException("Closing tag expected for <" + tag + ">, not " + token);
        }
    }

    protected void readKet(String tag, StringBuffer copyTo) throws IOException {
        String token;
        if ((token = nextToken(copyTo)) == null) {
            throw new MolFormatException("Premature end of file");
        }
        if (!token.equals(">")) {
            throw new MolFormatException("Bad <" + tag + "> closing");
        }
    }

    protected String readData(StringBuffer copyTo) throws IOException {
        if ((this.currentColumn < this.currentLine.length()) && (this.currentLine.charAt(this.currentColumn) == '<')) {
            // A '<' that does not start "<![CDATA[" (9 characters) means there is no text, so ""
            // is returned and nothing is consumed.
            if ((this.currentLine.length() < this.currentColumn + 9) || !this.currentLine.substring(this.currentColumn, this.currentColumn + 9).equals("<![CDATA[")) {
                return "";
            }
        }
        // Only one token is read, so plain text ends at the first whitespace or border character,
        // while a CDATA section is returned whole.
        String token = nextToken(copyTo);
        if (token.equals("<![CDATA[")) {
            token = readCdata(copyTo);
        }
        return EncodingUtil.unescape(token);
    }

    /**
     * A quote token starts a quoted string whose parts are joined without the quotes, and the
     * result is returned even when empty. The other quote kind inside is kept, so it's in double
     * quotes yields it's. Empty tokens, which appear after trailing whitespace on a line, are
     * skipped, and an unclosed quote reads on to the end of input.
     */
    protected String nextToken(StringBuffer copyTo) throws IOException {
        String token;
        while ((token = nextToken0(false, copyTo)) != null) {
            if (token.equals("\"")) {
                StringBuffer sb = new StringBuffer();
                String token2;
                while (((token2 = nextToken0(true, copyTo)) != null) && !token2.equals("\"")) {
                    sb.append(token2);
                }
                token = sb.toString();
                break;
            } else if (token.equals("'")) {
                StringBuffer sb = new StringBuffer();
                String token2;
                while (((token2 = nextToken0(true, copyTo)) != null) && !token2.equals("'")) {
                    sb.append(token2);
                }
                token = sb.toString();
                break;
            }
            if (token.length() != 0) {
                break;
            }
        }
        return token;
    }

    private String nextToken0(boolean inString, StringBuffer copyTo) throws IOException {
        // When the line is used up, a new one is read and "\n" appended, so a line end acts as
        // whitespace between tokens; the file pointer is taken before the read.
        if ((this.currentLine == null) || (this.currentColumn >= this.currentLine.length())) {
            this.currentColumn = 0;
            this.currentLineFilePos = this.inputStream.getFilePointer();
            this.currentLine = readLine();
            if (this.currentLine == null) {
                return null;
            }
            this.currentLine += "\n";
        }
        int startColumn = this.currentColumn;
        String token = nextToken00(inString);
        // copyTo receives the raw characters consumed, whitespace included.
        if (copyTo != null) {
            String str = this.currentLine.substring(startColumn, this.currentColumn);
            // Bytes equal to 0xa0 in the copied text become '\n', and the flag is then cleared.
            if (this.containsSpecialSpace) {
                byte[] sb = new byte[str.length()];
                byte[] bytes = str.getBytes();
                for (int i = 0; i < bytes.length; i++) {
                    if (bytes[i] == (byte) 0xa0) {
                        bytes[i] = (byte) '\n';
                    }
                }
                str = new String(bytes);
                this.containsSpecialSpace = false;
            }
            copyTo.append(str);
        }
        return token;
    }

    /**
     * @param inString if true, value between a pair of quotes is returned
     * @return the next token from string, including separation characters like ',', used in the reader
     */
    private String nextToken00(boolean inString) throws IOException {
        StringBuffer word = new StringBuffer();
        while (this.currentColumn < this.currentLine.length()) {
            char c = this.currentLine.charAt(this.currentColumn++);
            if (inString) {
                // Inside a quoted string only quote characters end the word: a quote on its own is
                // returned as a one-character token, and a quote after text is left for the next
                // call.
                if (c == '"') {
                    if (word.length() == 0) {
                        this.lastTokenStartPos = this.currentLineFilePos + this.currentColumn - 1L;
                        return "\"";
                    }
                    this.currentColumn--;
                    break;
                } else if (c == '\'') {
                    if (word.length() == 0) {
                        this.lastTokenStartPos = this.currentLineFilePos + this.currentColumn - 1L;
                        return "'";
                    }
                    this.currentColumn--;
                    break;
                } else {
                    if (word.length() == 0) {
                        this.lastTokenStartPos = this.currentLineFilePos + this.currentColumn - 1L;
                    }
                    if (c == '&') {
                        // An entity like "&amp;" is kept whole as part of the word, so its ';' and
                        // '#' do not split the token.
                        int semicolon = this.currentLine.indexOf(';', this.currentColumn);
                        if (semicolon >= this.currentColumn) {
                            word.append(this.currentLine.substring(this.currentColumn - 1, semicolon + 1));
                            this.currentColumn = semicolon + 1;
                        } else {
                            word.append(c);
                        }
                    } else {
                        word.append(c);
                    }
                }
            } else {
                // Outside strings an entity is also kept whole; an '&' with no ';' later on the
                // line is a plain character.
                if (c == '&') {
                    int semicolon = this.currentLine.indexOf(';', this.currentColumn);
                    if (semicolon >= this.currentColumn) {
                        word.append(this.currentLine.substring(this.currentColumn - 1, semicolon + 1));
                        this.currentColumn = semicolon + 1;
                    } else {
                        word.append(c);
                    }
                } else if (c == '<') {
                    String currentLine = this.currentLine;  //shortcuts
                    int currentColumn = this.currentColumn;

                    // Recorded for getCurrentTagColumn, whatever the '<' turns out to start.
                    this.lastLessThanColumn = currentColumn - 1;
                    // The length test keeps all eight look-ahead indexes inside the line; a match
                    // consumes the whole of "<![CDATA[" and returns it as one token.
                    if ((currentLine.length() > currentColumn + 7)
                            && (currentLine.charAt(currentColumn + 0) == '!')
                            && (currentLine.charAt(currentColumn + 1) == '[')
                            && (currentLine.charAt(currentColumn + 2) == 'C')
                            && (currentLine.charAt(currentColumn + 3) == 'D')
                            && (currentLine.charAt(currentColumn + 4) == 'A')
                            && (currentLine.charAt(currentColumn + 5) == 'T')
                            && (currentLine.charAt(currentColumn + 6) == 'A')
                            && (currentLine.charAt(currentColumn + 7) == '[')) {
                        this.currentColumn += 8;
                        return "<![CDATA[";
                    } else if (word.length() == 0) {
                        this.lastTokenStartPos = this.currentLineFilePos + this.currentColumn - 1L;
                        word.append(c);
                    } else {                       // leaving '<' in the input stream for further reading
                        this.currentColumn--;
                        break;
                    }
                } else if ((c == '>') && word.toString().endsWith("--")) {       //'>' closes a comment "<!-- ... -->",
                    if (word.length() == 2) {                        // if encountered
                        word.append(c);
                        break;
                    } else {                       // '--' is token, character '>' is separate one
                        // For "abc-->", the word "abc--" is cut to "abc" and the column moves back
                        // over "-->", so the next call returns "-->".
                        this.currentColumn -= 3;
                        return word.toString().substring(0, word.length() - 2);
                    }
                } else if ((c == '>') && (word.length() == 1) && (word.charAt(0) == '/')) {
                    word.append(c);
                    break;
                } else if (((c > 255) ? !(Character.isWhitespace(c) || Character.isSpaceChar(c)) : !NEEDS_CDATA[c]) && ((c != '=') || !this.readingTagProperties)) {
                    if (word.length() == 0) {
                        this.lastTokenStartPos = this.currentLineFilePos + this.currentColumn - 1L;
                    }
                    word.append(c);
                } else if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                    // '\r' and non-ASCII spaces set the flag that nextToken0 checks.
                    if (" \t\n".indexOf(c) < 0) {
                        this.containsSpecialSpace = true;
                    }
                    if (word.length() != 0) {
                        //there is a token in the buffer, leaving whitespace in the input stream (e.g. nothing to do now)
                        break;   //word is the current token
                    } else {
                        // this skips the whitespace
                    }
                } else {     //this character *borders* a token
                    if (word.length() == 0) {                   //  so it becomes a token
                        this.lastTokenStartPos = this.currentLineFilePos + this.currentColumn - 1L;
                        return String.valueOf(c);
                    } else {                       // leaving here the char in the input stream for the next parsing
                        this.currentColumn--;
                        if ((c == '>') && (word.charAt(word.length() - 1) == '/')) {   // removing '/' in front of '>'
                            word.deleteCharAt(word.length() - 1);
                            // For an unquoted value "x/>", the word "x/" is cut to "x" and the
                            // column backs over both characters, so "/>" is read next.
                            this.currentColumn--;
                        }
                        return word.toString();
                    }
                }
            }
        }
        // Reaching the end of the line with an empty word returns "", which nextToken skips.
        return word.toString();
    }

    /**
     * Decodes numeric references like "&#65;" and the gt, lt and amp entities; any other '&' is
     * kept as written.
     */
    protected static String unescapeString(String str) {
        if (str.indexOf('&') < 0) {
            return str;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < str.length(); ++i) {
            char c = str.charAt(i);
            if (c == '&') {
                int semicolon = str.indexOf(';', i + 1);
                if (semicolon >= 0) {
                    // Only decimal references decode; "&#x41;" fails to parse, so its '&' is kept
                    // and the rest is copied as ordinary characters. The cast keeps the low 16
                    // bits of the number.
                    if (str.charAt(i + 1) == '#') {
                        try {
                            sb.append((char) Integer.parseInt(str.substring(i + 2, semicolon)));
                            i = semicolon;
                        } catch (NumberFormatException e) {
                            sb.append(c);
                        }
                    } else {
                        // The entity text runs from '&' through ';', for example "&lt;".
                        String escape = str.substring(i, semicolon + 1);
                        String replacement = xmlEscapedChars.getProperty(escape);
                        if (replacement != null) {
                            sb.append(replacement);
                            // Jumps past the entity: for "&amp;" the index moves by 5 - 1 = 4,
                            // onto the ';', and the loop step moves past it.
                            i += escape.length() - replacement.length();
                        } else {
                            // An unknown entity such as "&quot;" keeps its '&', and the rest is
                            // copied as ordinary characters.
                            sb.append(c);
                        }
                    }
                } else {
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    protected String readLine() throws IOException {
        return this.inputStream.readLine();
    }

    protected void putBackLine() throws IOException {
        putBackLine(0);
    }

    /**
     * Moving the column to the end of the current line makes the next token read start from a
     * fresh line; currentLine must not be null here.
     */
    protected void putBackLine(int n) throws IOException {
        if (this.inputStream != null) {
            this.inputStream.putBackLine(n);
            this.currentColumn = this.currentLine.length();
        } else {
            throw new IOException("cannot put line back into closed input stream");
        }
    }

    /**
     * Called after "<![CDATA[" has been consumed: gathers text up to "]]>" across lines and copies
     * the raw text, terminator included, to copyTo. End of input returns what has been gathered,
     * without error.
     */
    private String readCdata(StringBuffer copyTo) throws IOException {
        int startColumn = this.currentColumn;
        StringBuffer cdata = new StringBuffer();
        cdataLoop:
        while (true) {
            int index = this.currentLine.indexOf("]]>", this.currentColumn);
            if (index >= 0) {
                cdata.append(this.currentLine.substring(this.currentColumn, index));
                this.currentColumn = index + 3;
                // A following "]]&gt;" adds a literal "]]>", and a CDATA section that comes right
                // after it joins the same text.
                while ((this.currentLine.length() >= this.currentColumn + 6) && this.currentLine.substring(this.currentColumn, this.currentColumn + 6).equals("]]&gt;")) {
                    // So "a]]>]]&gt;<![CDATA[b]]>" gives "a]]>b".
                    cdata.append("]]>");
                    this.currentColumn += 6;
                    if ((this.currentLine.length() >= this.currentColumn + 9) && this.currentLine.substring(this.currentColumn, this.currentColumn + 9).equals("<![CDATA[")) {
                        this.currentColumn += 9;
                        continue cdataLoop;
                    }
                }
                if (copyTo != null) {
                    copyTo.append(this.currentLine.substring(startColumn, this.currentColumn));
                }
                return cdata.toString();
            } else {
                cdata.append(this.currentLine.substring(this.currentColumn));
                if (copyTo != null) {
                    copyTo.append(this.currentLine.substring(startColumn));
                    // Lines after the first are copied from their start.
                    startColumn = 0;
                }
                this.currentLine = readLine();
                if (this.currentLine != null) {
                    // Each line read here gets "\n" appended, matching nextToken0.
                    this.currentLine += "\n";
                    this.currentColumn = 0;
                } else {
                    return cdata.toString();
                }
            }
        }
    }
}
