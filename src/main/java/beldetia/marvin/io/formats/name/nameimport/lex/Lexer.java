/*
 * Provides a cursor over a name string: callers peek ahead, consume single characters or exact
 * substrings, and read decimal numbers, with index as the only mutable state shared by every
 * method. Lookahead or reading past the end yields the char 0 rather than throwing, so subclasses
 * can test characters without bounds checks, while move adds its offset with no check at all.
 */
package beldetia.marvin.io.formats.name.nameimport.lex;

import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;

public class Lexer {
    final String name;
    final int len;
    private final char[] chars;
    protected int index = 0;

    Lexer(String name) {
        this.name = name;
        this.len = name.length();
        this.chars = name.toCharArray();
    }

    protected boolean hasMore() {
        return index < len;
    }

    protected char read() {
        if (index >= len) return 0;
        return chars[index++];
    }

    protected char peek() {
        return peek(0);
    }

    protected char next() {
        return peek(1);
    }

    protected char peek(int offset) {
        if (index + offset >= len) return 0;
        return chars[index + offset];
    }

    protected char prev() {
        if (index == 0) return 0;
        return chars[index - 1];
    }

    public void move(int offset) {
        index += offset;
    }

    /**
     * Builds one value from consecutive digits, ASCII or Unicode superscript, and returns -1 if
     * none were read; e.g. "12-" gives 12 and leaves index on the '-'.
     */
    protected int readOptionalInt() {
        int num = -1;
        for (; ; ) {
            char ch = read();
            int n;
            if (ch == 0) return num;
            if (Character.isDigit(ch)) {
                n = Character.getNumericValue(ch);
            } else if ((n = Util.unicodeSuperscriptNumberValue(ch)) >= 0) {
                // superscript digit
            } else {
                // The non-digit was already consumed by read(), so it is stepped back for the
                // caller to see next.
                index--;
                return num;
            }
            // The -1 sentinel becomes 0 only once a digit is seen, so "0" returns 0 rather than
            // -1.
            if (num == -1) num = 0;
            num = num * 10 + n;
        }
    }

    protected int readInt() {
        int tmp = readOptionalInt();
        if (tmp == -1) throw new MolNameFormatException("Number expected at " + remainder());
        return tmp;
    }

    protected boolean read(String text) {
        // Compares against the rest of the string from index; on success index skips the whole
        // text, otherwise it stays where it was.
        if (!name.substring(index).startsWith(text)) return false;
        index += text.length();
        return true;
    }

    protected boolean read(char ch) {
        if (peek() != ch) return false;
        index++;
        return true;
    }

    protected void mustRead(char ch) {
        if (read(ch)) return;
        throw new MolNameFormatException("Expected: " + ch);
    }

    public String remainder() {
        return name.substring(index);
    }

    @Override
    public String toString() {
        return "Lexer { remaining: " + remainder() + " }";
    }
}
