/*
 * Splits a character stream into whitespace-separated words and tracks where each word starts.
 * read counts every character in charPos, including separators and end-of-input reads. readWord
 * records the 1-based position and line of each word's first character in wordStart and lineStart,
 * and the getters report these for the word just returned. The replacement character U+FFFD in the
 * input stops reading with InvalidCharacterException.
 */
package beldetia.marvin.io.formats.name.nameimport.document;

import java.io.IOException;
import java.io.Reader;

public class WordReader {
    private Reader in;
    /**
     * 1-based position of the last character read; for "ab cd", reading up to 'c' leaves it at 4.
     */
    private int charPos = 0;
    private int wordStart = -1;
    private int linePos = 1;
    private int lineStart = 1;

    public WordReader(Reader in) {
        this.in = in;
    }

    public int getCharacterPosition() {
        return this.charPos;
    }

    public int getWordStart() {
        return this.wordStart;
    }

    public int getLine() {
        return this.lineStart;
    }

    int read() throws IOException {
        ++this.charPos;
        int c = this.in.read();
        if (c == '\ufffd') {
            throw new InvalidCharacterException();
        } else {
            return c;
        }
    }

    public String readWord() throws IOException {
        StringBuffer buffer = null;

        int c;
        do {
            c = this.read();
            if (this.isSeparator(c)) {
                // The line count grows only on LF, so a CR-LF pair counts once.
                if (c == 10) {
                    ++this.linePos;
                }

                if (buffer != null) {
                    return buffer.toString();
                }

                // At end of input with no pending word, null is returned; a pending word is
                // returned first, and the next call yields null if the reader keeps reporting end
                // of input.
                if (c == -1) {
                    return null;
                }
            } else {
                if (buffer == null) {
                    buffer = new StringBuffer();
                    this.wordStart = this.charPos;
                    this.lineStart = this.linePos;
                }

                buffer.append((char) c);
            }
        } while (true);
    }

    boolean isSeparator(int c) {
        return c == -1 || c == 32 || c == 13 || c == 10 || c == 9 || c == 12;
    }

    public static class InvalidCharacterException extends IOException {
    }
}
