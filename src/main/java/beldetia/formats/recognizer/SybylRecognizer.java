package beldetia.formats.recognizer;

public class SybylRecognizer extends Recognizer {

	private boolean needsMore = true;

	public SybylRecognizer(String subformat) {
	}

	public void tryToRecognize(String line, int linenum, RecognizerList l) {
		// The first four columns must hold an integer ending at column 4, followed by " MOL".
		if (line.length()>=8
		            && (RecognizerUtil.checkPositiveInteger(line, 0, 4) &
		            RecognizerUtil.RIGHT_ALIGNED) != 0
		            && line.substring(4, 8).equals(" MOL")) {
			l.removeAllExcept("sybyl");
		} else if (linenum == 1) {
			l.remove("sybyl");
		}
		needsMore = false;
	}

	public boolean needsMore() {
		return needsMore;
	}


}
