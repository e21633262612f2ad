/*
 * Builds gzip-then-Base64 text by hand and expects HTMLUtil.convertBase64Gzip2Text to decode it,
 * also after line breaks are added, and to return any other input unchanged. A second test checks
 * the escaping done by convertForJavaScript.
 */
package beldetia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import beldetia.marvin.io.formats.base64.Base64OutputStream;
import org.junit.jupiter.api.Test;

class HTMLUtilTest {

    /** Applet parameters may carry gzip+base64 text; anything else is given back unchanged. */
    @Test
    void base64GzipToText() throws Exception {
        String text = "CCO ethanol\nc1ccccc1 benzene\n".repeat(20);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the gzip stream, which writes the gzip trailer before the
        // bytes are read.
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(text.getBytes(StandardCharsets.US_ASCII));
        }
        ByteArrayOutputStream b64 = new ByteArrayOutputStream();
        // Closing the Base64 stream first makes sure all of its output is in b64 before toString.
        try (Base64OutputStream os = new Base64OutputStream(b64)) {
            os.write(bytes.toByteArray());
        }
        String encoded = b64.toString("US-ASCII");
        // The regular expression adds a newline after every 60 characters; the decoder must skip
        // them.
        String wrapped = encoded.replaceAll("(.{60})", "$1\n");  // line breaks are skipped
        assertEquals(text, HTMLUtil.convertBase64Gzip2Text(wrapped));
        assertEquals("not gzip", HTMLUtil.convertBase64Gzip2Text("not gzip"));
    }

    @Test
    void javaScriptEscapes() {
        // Each backslash is doubled, CR LF and a lone CR both become the two characters \n, and
        // double and single quotes get a backslash.
        assertEquals("a\\\\b\\nc\\n\\\"d\\'", HTMLUtil.convertForJavaScript("a\\b\r\nc\r\"d'"));
    }
}
