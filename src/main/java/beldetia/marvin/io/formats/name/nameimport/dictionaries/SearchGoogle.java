/*
 * Asks a web search service for the estimated number of pages that contain a query as an exact
 * phrase, and returns that number or a negative failure code. getHitCount rewrites the query with
 * rewriteSearchOperators, wraps it in quotes and sends it as a GET request. It then scans the JSON
 * reply as plain text for the estimatedResultCount field instead of parsing it. The codes are -1
 * when the reply holds no usable count and -2 when the request fails with an I/O error;
 * SearchCache relies on these codes to decide what it keeps.
 */
package beldetia.marvin.io.formats.name.nameimport.dictionaries;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class SearchGoogle implements SearchEngine {
    /**
     * The system property that sets the address of the search service, for example a local
     * stand-in server (without it the public service is asked).
     */
    public static final String URL_PROPERTY = "beldetia.naming.search.url";

    private static final String DEFAULT_URL = "http://ajax.googleapis.com/ajax/services/search/web";

    public int getHitCount(final String query) {
        try {
            String q = rewriteSearchOperators(query);
            // Quotes are added after the rewrite, so the service sees one exact phrase; the
            // one-argument encode uses the platform's default charset.
            q = URLEncoder.encode("\"" + q + "\"");
            // When the system property is set, it replaces the default base address; the query
            // parameters are appended either way.
            URLConnection connection = new URL(System.getProperty(URL_PROPERTY, DEFAULT_URL) + "?v=1.0&q=" + q + "&lr=lang_en").openConnection();
            connection.addRequestProperty("Referer", "http://www.vendor.example/");

            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader (new InputStreamReader(connection.getInputStream()));

            String line;
            // Lines are joined without separators, which does not affect the search for the field
            // name and number below.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String json = sb.toString();

            int idx = json.indexOf("\"estimatedResultCount\":");
            if (idx == -1) {
                return -1; //no result
            }

            String number = json.substring(idx+23); //23 == length of "\"estimatedResultCount\":"
            // A value that is not a quoted string, such as null or a bare number, counts as zero
            // hits.
            if (number.charAt(0) != '"') {
                return 0;
            }

            // Starting the search at 1 skips the opening quote; for "1234" the closing quote is at
            // index 5, and substring(1, 5) gives 1234.
            idx = number.indexOf('"', 1);
            if (idx == -1) {
                return -1;
            }

            number = number.substring(1, idx);
            try {
                return Integer.parseInt(number);
            } catch (NumberFormatException nfe) {
                // Counts beyond the int range and counts containing non-digit characters also end
                // up here.
                return -1;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // -2 marks a transport failure, which SearchCache does not store.
            return -2;
        }
    }

    /**
     * Lowercases the OR operator, strips enclosing double quotes and
     * replaces the remaining double quotes with two single quotes.
     */
    private static String rewriteSearchOperators(String q) {
        q = q.replaceAll(" OR ", " or ");
        if (q.startsWith("\"") && q.endsWith("\"")) {
            q = q.substring(1, q.length() - 1);
        }
        // For an input written as "x"y" (with outer quotes), the outer quotes are removed first
        // and the inner quote then becomes two apostrophes, giving x''y.
        q = q.replaceAll("\"", "''");
        return q;
    }

    public static void main(String[] args) {
        final SearchGoogle engine = new SearchGoogle();
        // The sample name contains a double quote, so the quote rewriting runs before the request
        // is sent.
        System.out.println(engine.getHitCount("5'-5\"-dibromopyrogallolsulfonephthalein"));
    }
}
