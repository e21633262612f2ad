package beldetia.util;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads a password from the command line. On a console (the stream is
 * System.in and the program has a terminal) the typed characters are not
 * shown; otherwise one line is read from the stream as it is.
 */
public final class MaskingCmdLinePasswdReader {

    private MaskingCmdLinePasswdReader() {
    }

    /**
     * Prints the prompt and reads one line.
     *
     * @param in     the stream to read from
     * @param prompt the prompt
     * @return the password, <code>null</code> if the line is empty or the
     *         input has ended
     * @exception IOException if the stream cannot be read
     */
    public static char[] getPassword(InputStream in, String prompt)
	throws IOException
    {
	Console console = System.console();
	char[] pw;
	// The masked path is taken only for the process's own standard input with a terminal; any
	// other stream is read as plain text, and the typed characters show.
	if (in == System.in && console != null) {
	    pw = console.readPassword("%s", prompt);
	} else {
	    System.out.print(prompt);
	    System.out.flush();
	    pw = readLine(in);
	}
	// An empty entry and end of input both give null, so callers cannot tell them apart.
	if (pw == null || pw.length == 0) {
	    return null;
	}
	return pw;
    }

    private static char[] readLine(InputStream in) throws IOException {
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	int c;
	while ((c = in.read()) != -1 && c != '\n') {
	    if (c != '\r') {
		buf.write(c);
	    }
	}
	// A last line without a newline still counts; null only when input ended before any byte.
	if (c == -1 && buf.size() == 0) {
	    return null;
	}
	byte[] b = buf.toByteArray();
	char[] chars = new String(b).toCharArray();
	// Decoded with the platform default charset; the byte copy is overwritten with zeros once the
	// chars are made.
	Arrays.fill(b, (byte) 0);
	return chars;
    }
}
