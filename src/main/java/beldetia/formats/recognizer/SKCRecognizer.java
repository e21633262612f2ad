/*
 * Decides on the first line alone: if the line's encoded bytes start with 1, 3, 0, 4, only skc is
 * kept; otherwise skc is removed, and this includes null lines and lines shorter than four bytes.
 */
package beldetia.formats.recognizer;

public class SKCRecognizer extends Recognizer {

	private boolean needsMore = true;

	public SKCRecognizer(String format) {
	}

	public boolean needsMore() {
		return needsMore;
	}

	public void tryToRecognize(String line, int linenum, RecognizerList l) {
		if (line == null  ||  line.getBytes().length < 4) {
			needsMore = false;
            l.remove("skc");
			return;
		}
		byte[] b = line.getBytes();
		needsMore = false;
		if (b[0] != 1  ||  b[1] != 3  ||  b[2] != 0  ||  b[3] != 4) {
            l.remove("skc");
		} else {
			l.removeAllExcept("skc");
		}
	}

}
