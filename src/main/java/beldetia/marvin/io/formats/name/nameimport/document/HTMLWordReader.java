/*
 * Reads words from HTML by turning each tag, from '<' to the next '>', into one space, so tags
 * separate words and their text never reaches readWord.
 */
package beldetia.marvin.io.formats.name.nameimport.document;

import java.io.IOException;
import java.io.Reader;

public class HTMLWordReader extends WordReader {
    public HTMLWordReader(Reader in) {
        super(in);
    }

    int read() throws IOException {
        int c = super.read();
        if (c == '<') {
            // An unclosed tag uses up the rest of the input; the space is returned first and the
            // next read yields -1.
            while ((c = super.read()) != '>' && c != -1) {
            }
            c = 32;
        }

        return c;
    }
}
