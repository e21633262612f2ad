package beldetia.marvin.util.text;

import beldetia.marvin.io.Encoding;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.StringTokenizer;

/**
 * Tools for encoding text.
 */

public final class EncodingUtil {

	/**
	 * Escape newline characters ('\n' and '\r').
	 */
	public static final int ESC_NL = 1;

	/**
	 * Escape comma (',') characters.
	 */
	public static final int ESC_COMMA = 2;

	/**
	 * Encoder type for XML element or attribute names.
	 */
	public static final int XML_NAME = 0;

	/**
	 * Encoder type for XML text.
	 */
	public static final int XML_TEXT = 1;

	/**
	 * Encoder type for XML attribute values.
	 */
	public static final int XML_ATTR = 2;

	/**
	 * Tables indexed by character code 0..255, holding the output string for each character.
	 */
	private static final String[] XML_NAME_CODES= new String[256]; // (element or attribute names)
	private static final String[] XML_ATTR_CODES= new String[256]; // (attribute values)
	private static final String[] XML_TEXT_CODES= new String[256]; // (text content)

	/*
	 * Classes of encoded characters:
	 * - NAME: alphanumeric characters (should be also restricted beginning with a non-digit),
	 *   "." "-" "_" ":" "$"
	 * - NUMERIC CHARACTER REFERENCE: all other characters 
	 * - represent tabs, carriage returns, other whitespace with numeric character references
	 */

	static {
		for (int i = 0; i < 256; ++i) {
			// Letters, digits, space and the listed punctuation pass through. Every other code
			// below 256, including control characters, becomes a decimal reference such as "&#9;"
			// for tab.
			if ((i >= 'a' && i <= 'z') || (i >= 'A' && i <= 'Z') || (i >= '0' && i <= '9')
					|| "!@#$%()[]{}.,:/\\?|-+*^_~= ".indexOf(i) >= 0) {
				XML_ATTR_CODES[i] = Character.toString((char) i);
			} else {
				XML_ATTR_CODES[i] = "&#" + Integer.toString(i) + ";";
			}
		}
		XML_TEXT_CODES['&'] = "&amp;";
		XML_TEXT_CODES['<'] = "&lt;";
		XML_TEXT_CODES['>'] = "&gt;";
		XML_TEXT_CODES['"'] = "&quot;";
		XML_TEXT_CODES['\''] = "&apos;";
		System.arraycopy(XML_ATTR_CODES,0, XML_NAME_CODES,0, 256);
		System.arraycopy(XML_ATTR_CODES,0, XML_TEXT_CODES,0, 256);
		// Text keeps newlines literal, while names and attribute values get "&#10;".
		XML_TEXT_CODES['\n'] = "\n";
	}

    /**
     * Finds the encoding of a byte array. The caller does not need to bother 
     * byte order marks. If the content is an XML document without BOM, 
     * the encoding name in the XML declaration is queried.
     */
    public static Encoding getEncoding(byte[] data, int offset, int length){
		// The XML declaration is consulted only when Encoding.recognize returns null.
		Encoding enc = Encoding.recognize(data, offset, length);
		if (enc != null){
			return enc;
		}
		else {
			try{
				// US-ASCII is a charset every Java platform must support, so the catch below is
				// not expected to run.
				String sb = new String(data, offset, length, "US-ASCII");
				String encname  = getEncoding(sb);
				if (encname == null){
					return null;
				}
				else{
					return Encoding.forName(encname);
				}
			}
			catch (UnsupportedEncodingException ex2){
				return null;
			}
		}
	}
    
	/**
	 * Looks for an encoding declaration in an XML document. 
	 * @return the charset name or <code>null</code>. 
	 */
	public static String getEncoding(String xml) {
		xml = xml.trim();
		String xmllc = xml.toLowerCase();
		// Matching uses the lower-cased copy, but the value is cut from xml, so its case is kept.
		// Only a space after "<?xml" is recognised.
		if (xmllc.startsWith("<?xml ")) {
			int end = xmllc.indexOf("?>");
			if (end < 0) {
				return null;
			}
			String decl = xml.substring(0, end);
			String lc = xmllc.substring(0, end);
			int pos = lc.indexOf("encoding=");
			if (pos >= 0) {
				// pos+9 skips "encoding=". Quotes and whitespace act as delimiters, so
				// encoding="UTF-8" yields UTF-8.
				StringTokenizer st = new StringTokenizer(decl.substring(pos+9), "\"' \t\n\r");
				if (st.hasMoreTokens()) {
					String enc = st.nextToken();
					try{
						// An unknown or malformed name is returned as written, not as null.
						enc = Encoding.canonicalName(enc);
					}
					catch (IllegalCharsetNameException ex){
					}
					catch (UnsupportedCharsetException ex) {
					}
					return enc;
				}
			}
		}
		return null;
	}

	/**
	 * Encode a String with an encoding name from the XML declaration.  
	 */
	public static byte[] getBytes(String xml) throws UnsupportedEncodingException {
		String enc = getEncoding(xml);
		// Without a declaration, the platform default charset is used.
		return enc == null ?  xml.getBytes() : xml.getBytes(enc);
	}

	/**
	 * Escapes backslashes, optionally newlines and commas, and writes
	 * non-ASCII characters as unicode escape sequences.
	 */
	public static String escape(String text, int mode) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); ++i) {
			char cc = text.charAt(i);
			if (cc == '\\') {
				sb.append("\\\\");
			} else if ((cc == '\n' || cc == '\r') && ((mode & ESC_NL) != 0)) {
				sb.append(cc == '\n' ? "\\n" : "\\r");
			} else if (cc == ',' && (  (mode & ESC_COMMA) != 0)) {
				sb.append("\\,");
			} else if (cc != (cc & 0x7F)) {
                sb.append("\\u");
                String hex = "000" + Integer.toString(cc, 16);
                sb.append(hex.substring(hex.length()-4));
			} else {
				sb.append(cc);
			}
		}
		return sb.toString();
	}

	/**
	 * Reverses escape encoding. Invalid escape sequences are not modified and no exception is thrown. 
	 */
	public static String unescape(String text) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); ++i) {
			char cc = text.charAt(i);
			// A lone trailing backslash is copied unchanged.
			if (cc == '\\' && i+1 < text.length()) {
				char cc1 = text.charAt(i+1);
				if (cc1 == '\\') {
					sb.append('\\');
					++i;
				} else if (cc1 == 'n') {
					sb.append('\n');
					++i;
				} else if (cc1 == 'r') {
					sb.append('\r');
					++i;
				}  else if (cc1 == 'u' && i+2 <= text.length()-4) {
                    String hex = text.substring(i+2,i+6);
                    try {
                        sb.append( (char) Integer.parseInt(hex,16) );
                        i += 5;
                    }  catch (NumberFormatException nfe) {
                        sb.append(cc);
                    }
                } else if (cc1 == ',') {
				    sb.append(',');
				    ++i;
				} else {
					sb.append(cc);
				}
			} else {
				sb.append(cc);
			}
		}
		return sb.toString();
	}

	/**
	 * Performs the reverse of: java.net.URLEncoder.encode(jscode, "UTF-8")
	 */
	public static String decodeJs(String serialized) {
		if (serialized == null || !serialized.startsWith("@javascript")) {
			return serialized;
		}
		else if (serialized.startsWith("@javascript-escape-encoded@")) {
			return unescapeJs(serialized);
		}
		else if (serialized.startsWith("@javascript-URI-encoded@")) {
			try {
				// 24 is the length of the "@javascript-URI-encoded@" prefix.
				return URLDecoder.decode(serialized.substring(24), "UTF-8");
			}
			catch (UnsupportedEncodingException ex) {
				return serialized;
			}
		}
		else {
			return serialized;
		}
	}

	/**
	 * Performs the reverse of: tokenize replacement + JS.escape() of the original script
	 */
	public static String unescapeJs(String escaped) {
		if (escaped == null || !escaped.startsWith("@javascript-escape-encoded@")) {
			return escaped;
		}
		// 27 is the length of the "@javascript-escape-encoded@" prefix.
		String serialized = escaped.substring(27);
		StringBuffer sb = new StringBuffer(); 
		for (int i = 0; i < serialized.length(); ++i) {
			char cc = serialized.charAt(i);
			if (cc == '%') {
				try {
					// Each %XX becomes one char, so %41 gives 'A'. A non-hex pair makes the whole
					// result null.
					int d = Integer.parseInt(serialized.substring(i+1, i+3), 16);
					sb.append((char) d);
					i += 2;
				}
				catch (NumberFormatException ex) {
					// invalid input
					return null;
				}
			}
			else {
				sb.append(cc);
			}
		}
		return sb.toString();
	}

	/**
	 * Encodes text as an XML element name or as an XML element attribute value
	 * (the latter can be preceded with any characters other than a quotation mark). 
	 * 
	 * @param mode one of XML_NAME, XML_TEXT, XML_ATTR
	 */
	public static String escapeXML(String text, int mode) {
		StringBuffer sb = new StringBuffer();
		String[] codes = XML_TEXT_CODES;
		if (mode == XML_NAME) {
			codes = XML_NAME_CODES;
		}
		else if (mode == XML_ATTR) {
			codes = XML_ATTR_CODES;
		}
		for (int i = 0; i < text.length(); ++i) {
			char cc = text.charAt(i);
			// Code 0 and characters from 256 up become decimal references, so U+20AC gives
			// "&#8364;".
			if (cc > 0 && cc < codes.length) {
				sb.append(codes[cc]);
			}
			else {
				sb.append("&#" + Integer.toString(cc) + ";");
			}
		}
		return sb.toString();

	}

	/**
	 * Finds an end-of-line sequence in a string. 
	 * Assumes that all \r and \n characters are parts of an EOL sequence. 
	 * @return the EOL String is a 1- or 2-char String or Unix "\n" if no EOL was found.
	 */

	public static String findLineSeparator(String line) {
		int ib = 0;
		while (ib < line.length()) {
			final char cc0 = line.charAt(ib); 
			if (cc0 == '\r' || cc0 == '\n') {
				if (ib < line.length()-1) {
					final char cc1 = line.charAt(ib+1);
					// Two chars count as one separator only when they differ. "\r\n" and "\n\r"
					// match, while "\n\n" is two separate line ends.
					if ((cc1 == '\r' || cc1 == '\n') && cc0 != cc1) {
						return new String(new char[] {cc0, cc1});
					}
				}
				return Character.toString(cc0);
			}
			++ib;
		}
		return "\n";
	}

	/**
	 * Converts all line separators to plain \n characters 
	 */
	public static String eolToUnix(String line) {
		final String eolStr = findLineSeparator(line);
		if (eolStr.length() == 1) {
			// Every \r or \n is assumed to be this separator, so "a\rb" becomes "a\nb".
			return eolStr.equals("\n") ? line : line.replace(eolStr.charAt(0), '\n');
		}
		final char[] eols = eolStr.toCharArray();
		final StringBuffer sb = new StringBuffer();
		int ib = 0;
		// Stops one short so cc1 always exists. A last char not consumed as part of a pair is
		// appended after the loop.
		while (ib < line.length() - 1) {
			final char cc0 = line.charAt(ib);
			final char cc1 = line.charAt(ib+1);
			if (eols[0] == cc0 && eols[1] == cc1) {
				sb.append('\n');
				ib += 2;
			}
			else {
				sb.append(cc0);
				++ib;
			}
		}
		if (ib < line.length()) {
			sb.append(line.charAt(ib));
		}
		return sb.toString();
	}
}
