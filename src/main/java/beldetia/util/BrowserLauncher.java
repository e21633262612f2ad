package beldetia.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens a web page in the user's browser.
 */
public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    /**
     * Opens a URL in the default browser: through the desktop integration of
     * Java if the platform has it, otherwise with the usual opener command of
     * the system (open, xdg-open, rundll32).
     *
     * @param url the URL
     * @exception IOException if no browser can be started
     */
    public static void openURL(String url) throws IOException {
	try {
	    if (Desktop.isDesktopSupported()
		&& Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
		Desktop.getDesktop().browse(new URI(url));
		return;
	    }
	} catch (URISyntaxException e) {
	    throw new IOException("Invalid URL: " + url, e);
	} catch (UnsupportedOperationException e) {
	    // fall back to a command
	}
	// Reached when the desktop cannot browse or browse throws UnsupportedOperationException.
	String os = System.getProperty("os.name", "").toLowerCase();
	String[] cmd;
	if (os.startsWith("windows")) {
	    cmd = new String[] {"rundll32", "url.dll,FileProtocolHandler", url};
	} else if (os.startsWith("mac")) {
	    cmd = new String[] {"open", url};
	} else {
	    cmd = new String[] {"xdg-open", url};
	}
	// The process is not waited for; only a failure to start it raises IOException.
	Runtime.getRuntime().exec(cmd);
    }
}
