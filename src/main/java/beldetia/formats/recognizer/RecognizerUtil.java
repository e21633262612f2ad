/*
 * Helpers for fixed-column and header checks used by the recognizers.
 */
package beldetia.formats.recognizer;

class RecognizerUtil {

    public static final int LEFT_ALIGNED  = 0X01;
    public static final int RIGHT_ALIGNED = 0X02;

	////////////////////////////////////////////////////////////////////////////
    public static int checkPositiveInteger(String line, int start, int length) {
        // Returns LEFT_ALIGNED if the field's first character is a digit and RIGHT_ALIGNED if its
        // last is, but 0 unless the trimmed field parses as an int. For example, "  12" gives
        // RIGHT_ALIGNED and "1234" gives both. The field must lie within line.
        String f = line.substring(start, start+length);
        char first = f.charAt(0);
        char last = f.charAt(f.length()-1);
        int b = 0;
        if (first >= '0'  &&  first<='9') {
            b |= LEFT_ALIGNED;
        }
        if (last >= '0'  &&  last<='9') {
            b |= RIGHT_ALIGNED;
        }
        if (b!=0) {
            String ff = f.trim();
            char lastsn = ff.charAt(ff.length()-1);
            char firstsn = ff.charAt(0);
            if (firstsn >= '0'  &&  firstsn<='9' ||
                lastsn >= '0'  &&  lastsn<='9') {
                try {
                    Integer.parseInt(ff);
                    return b;
                } catch (NumberFormatException nfe) {
                    return 0;
                }
            }
        }
        return 0;
    }

	public static boolean isXMLHeaderLine(String line) {
		line = line.trim().toLowerCase();
		return line.startsWith("<?xml");
	}

}
