package beldetia.util;

import beldetia.marvin.io.formats.base64.Base64InputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Common HTML and JavaScript related string helper methods.
 */
public final class HTMLUtil {
    
	/**
	 * Replaces a substring with another in a string.
	 */
	public static String replaceString(String src, String replace, String replaceWith) {
		return StringUtil.replaceAll(src, replace, replaceWith);
	}

	/**
	 * Converts the input to JavaScript friendly string. <p>
	 * Replaces the back-slash, quotation mark and line ends characters.
	 * e.g.: converts the
	 * line ends to '\n', the quotation mark to '\"', etc.
	 */
	public static String convertForJavaScript(String str) {
		// CRLF must be handled before a lone CR so it becomes one \n. Backslashes must be doubled
		// before the escapes below add their own.
		str = StringUtil.replaceAll(str, "\r\n", "\n");
		str = StringUtil.replaceAll(str, "\r", "\n");
		str = StringUtil.replaceAll(str, "\\", "\\\\");
		str = StringUtil.replaceAll(str, "\n", "\\n");
		str = StringUtil.replaceAll(str, "\"", "\\\"");
		str = StringUtil.replaceAll(str, "'", "\\\'");
		return str;
	}

	/**
	 * Converts a base64 converted gzip data to a text.
     * Returns original string, if its transformation
     * is not successful.
	 */
	public static String convertBase64Gzip2Text(String base64str) {
		// getBytes uses the platform default charset.
		ByteArrayInputStream bais = new ByteArrayInputStream(base64str.getBytes());
		Base64InputStream b64is = new Base64InputStream(bais);
		InputStream zis = null;
		try {
			// The GZIPInputStream constructor reads the header, so non-gzip input fails here and
			// the input is returned unchanged.
			zis = new GZIPInputStream(b64is);
		} catch(IOException e) {
			return base64str;
		}			
		int chr = -1;
		StringBuffer sb = new StringBuffer();
		try {
			while((chr = zis.read()) != -1) {
				// Each byte becomes one char, so multi-byte characters are not decoded.
				sb.append((char)chr);
			}
			zis.close();
		} catch(IOException ex) {
			return base64str;
		}
		return sb.toString();
	}

}
