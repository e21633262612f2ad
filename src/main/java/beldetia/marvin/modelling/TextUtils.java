package beldetia.marvin.modelling;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Text helpers for numbers, times and URLs; output does not depend on the default locale.
 */
public class TextUtils {

    private TextUtils() {
    }

    /**
     * The number rounded to at most the given count of fraction digits, trailing zeros dropped.
     * Example: formatNumber(12.345678, 4) gives "12.3457", formatNumber(50, 4) gives "50".
     */
    public static String formatNumber(double d, int fractionDigits) {
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            // NaN and infinities are returned as Java spells them: "NaN", "Infinity", "-Infinity".
            return Double.toString(d);
        }
        // Locale.US symbols keep the decimal separator a dot whatever the default locale is.
        DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        // A negative digit count is clamped to 0, which gives whole numbers.
        df.setMaximumFractionDigits(Math.max(0, fractionDigits));
        df.setGroupingUsed(false);
        return df.format(d);
    }

    /**
     * Milliseconds as seconds with three decimals ("S.MMM"). Example: 61005 gives "61.005".
     */
    public static String formatTimeSMMM(long millis) {
        String sign = millis < 0 ? "-" : "";
        long m = Math.abs(millis);
        long ms = m % 1000;
        // The fraction is padded to three digits. Example: 61005 gives 61 and 5, printed "61.005";
        // -1500 gives "-1.500".
        return sign + (m / 1000) + "." + (ms < 10 ? "00" : ms < 100 ? "0" : "") + ms;
    }

    /**
     * True for a string of the form scheme:/... whose scheme Java can open (http, https, ftp,
     * file, jar). A Windows path such as "C:/x" is not a URL.
     */
    public static boolean isURL(String s) {
        if (s == null) {
            return false;
        }
        int colon = s.indexOf(':');
        // Two or more characters before the colon rule out a drive letter. A slash after the colon
        // is also required, so a form like "mailto:x" is refused.
        if (colon < 2 || colon + 1 >= s.length() || s.charAt(colon + 1) != '/') {
            return false;
        }
        try {
            new URL(s);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
