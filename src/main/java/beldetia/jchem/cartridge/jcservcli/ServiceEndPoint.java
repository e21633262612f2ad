package beldetia.jchem.cartridge.jcservcli;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A JChem DB Service end point (URL); its status is whether it answers an HTTP request
 * with a success code.
 */
public class ServiceEndPoint {

    /**
     * Connect and read are limited separately, 5000 ms each, so a slow answer can take longer than
     * one timeout before false is returned.
     */
    private static final int TIMEOUT_MS = 5000;

    private final String url;

    public ServiceEndPoint(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * @return whether the end point answers (HTTP 2xx) within 5 seconds
     */
    public boolean isStatus() {
        try {
            // A non-HTTP URL fails the cast and a malformed one throws an IOException; both are
            // caught below and reported as false.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                int code = c.getResponseCode();
                return code >= 200 && code < 300;
            } finally {
                c.disconnect();
            }
        } catch (IOException | ClassCastException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return url;
    }
}
