package beldetia.marvin.util.text;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class LocaleUtil {

	/**
	* Loads the resource bundle for the locale that best matches the default Locale. <BR>
	*
	* The supported locales are read from the "LOCALES" entry of the base bundle,
	* or, if that entry is missing, taken from the <code>locales</code> argument.
	* The first supported locale whose parts all match the default Locale is used.
	* If no matches occur, the base resource bundle is returned.
	* The program exits if the base resource bundle cannot be found.
	*
	* @param baseName the base name of the resource file.
	* @param locales comma separated list of supported locales, used if the base
	*			bundle has no "LOCALES" entry.
	*/
	public static ResourceBundle getResourceBundle(String baseName, String locales) {

		ResourceBundle bundle = null;

		try {
				// The empty locale asks for the base bundle. If it is missing, the JVM exits.
				bundle = ResourceBundle.getBundle(baseName, new Locale("",""));

		} catch (MissingResourceException e) {
			System.err.println(baseName + ".properties not found");
			System.exit(1);
		}

		try {
			// A LOCALES entry in the bundle overrides the locales argument.
			locales = bundle.getString("LOCALES");
		} catch (MissingResourceException ignored) {
		}

		if (locales != null) {
			Locale l = Locale.getDefault();
			String[] localeTocken = new String[]{
				l.getLanguage(),
				l.getCountry(),
				l.getVariant()};

			StringTokenizer stSupported = new StringTokenizer(locales, ",");

			while(stSupported.hasMoreTokens()) {

				// Entries like "en_US" are compared part by part with the default locale's
				// language, country and variant, so "en" matches any English default.
				StringTokenizer st = new StringTokenizer(stSupported.nextToken(), "_");

				boolean match = true;
				int tokenCount = 0;

				while (st.hasMoreTokens()) {
					match = match & st.nextToken().equals(localeTocken[tokenCount++]);
				}

				if (match) {
					// Parts the entry did not name are blanked. So "en" loads the language-only
					// bundle even when the default locale is en_US.
					for(; tokenCount < 3; ++tokenCount)
						localeTocken[tokenCount] = "";

					bundle = ResourceBundle.getBundle(baseName, new Locale(localeTocken[0], localeTocken[1], localeTocken[2]));
					break;
				}
			}
		}
		return bundle;
	}
}
