package beldetia.marvin.uif.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Utility class for loading resource bundles.
 */
public final class BundleUtil {

    /**
     * No instances of this class are allowed.
     */
    private BundleUtil() {
    }

    /**
     * Looks the bundle up with this utility's own class loader and the default locale.
     */
    public static ResourceBundle getBundle(final String resourceFile) {
        return getBundle(resourceFile, BundleUtil.class);
    }

    /**
     * Loads a ResourceBundle using the class loader of the given class.
     * Falls back to {@code ResourceBundle.getBundle(resourceFile)} if a
     * security exception occurs.
     *
     * @see #getBundle
     */
    public static ResourceBundle getBundle(
        final String resourceFile,
        final Class< ? > clazz) {
        try {
            // The locale passed on is the default one, and the lookup below uses the default
            // locale as well.
            return getBundle(resourceFile, Locale.getDefault(),
                clazz.getClassLoader());
        } catch (final SecurityException e) {
            // Falls back to the caller's class loader when creating a loader or reading the
            // security settings is forbidden.
            return ResourceBundle.getBundle(resourceFile);
        }
    }

    /**
     * Works like {@code ResourceBundle.getBundle}, always using the default
     * locale. If the loader is an URLClassLoader and creating class loaders is
     * permitted, the bundle is first looked up only in the non-directory URLs of
     * the loader, then in the loader itself. If it still cannot be found, the
     * {@code beldetia.marvin.util.codeBase} system property is used as a base URL
     * to load the properties file from.
     *
     * @param resourceFile a fully qualified name.
     */
    public static ResourceBundle getBundle(
        final String resourceFile,
        final Locale locale,
        final ClassLoader loader) {
        ResourceBundle ret = null;
        // Only a URLClassLoader exposes its URLs, and building a second loader needs the
        // createClassLoader permission.
        if ((loader instanceof URLClassLoader) && checkSecurity()) {
            final URL[] urls = ((URLClassLoader) loader).getURLs();
            final List list = new ArrayList();
            for (int i = 0; i < urls.length; ++i) {
                // A path ending in "/" is a directory, so only archive-like entries are searched
                // in this first pass.
                if (!urls[i].getPath().endsWith("/")) { // skip directories
                    list.add(urls[i]);
                }
            }
            try {
                // The temporary loader gets no explicit parent, so it delegates to the system
                // class loader before searching the archive URLs.
                ret = ResourceBundle.getBundle(resourceFile,
                        Locale.getDefault(),
                        new URLClassLoader((URL[])(list.toArray(new URL[list.size()]))));
            } catch (final MissingResourceException mre) {
                try {
                    // Second pass: the full loader, directories included.
                    ret = ResourceBundle.getBundle(resourceFile,
                            Locale.getDefault(), loader);
                } catch (final MissingResourceException mre2) {
                    // Last resort is the code base; it rethrows the original exception if that
                    // also fails.
                    ret = handleMissingResource(resourceFile, mre2);
                }
            }
        } else {
            // There is no code base fallback on this path, so a MissingResourceException reaches
            // the caller.
            ret = ResourceBundle.getBundle(resourceFile, Locale.getDefault(),
                    loader);
        }
        return ret;
    }

    /**
     * Every failure rethrows the given exception unchanged, so callers see the original lookup
     * error.
     */
    private static ResourceBundle handleMissingResource(
        final String name, final MissingResourceException mre) throws MissingResourceException {
        final String filename = toResourceName(name, "properties");
        final String lcodebase;
        try {
            // Reading system properties may itself be forbidden.
            lcodebase = System.getProperty("beldetia.marvin.util.codeBase");
        } catch (final SecurityException se) {
            throw mre;
        }
        if (lcodebase == null) {
            throw mre;
        }

        try {
            final URL u = new URL(lcodebase);
            final String pslash = "/";
            // A leading slash is stripped so the name resolves relative to the code base URL, not
            // its root.
            final URL url = new URL(u,
                    (filename.charAt(0) != pslash.charAt(0))
                        ? filename : filename.substring(pslash.length()));
            final URLConnection urlCon = url.openConnection();
            if (urlCon == null) {
                throw mre;
            }
            urlCon.setUseCaches(true);
            final InputStream is = urlCon.getInputStream();
            try {
                final InputStream bis = urlCon.getInputStream();
                try {
                    return new PropertyResourceBundle(bis);
                } finally {
                    bis.close();
                }
            } finally {
                is.close();
            }
        } catch (final MalformedURLException mfe) {
            throw mre;
        } catch (final IOException ioe) {
            throw mre;
        }
    }

    /**
     * Turns a dotted bundle name into a path, e.g. "a.b.Res" with "properties" becomes
     * "a/b/Res.properties". The buffer size is exact.
     */
    private static final String toResourceName(
        final String name,
        final String suffix) {
        final StringBuilder buf = new StringBuilder(name.length() + 1
                + suffix.length());
        buf.append(name.replace('.', '/')).append('.').append(suffix);
        return buf.toString();
    }

    /**
     * @return true if the security settings allow creating a classloader.
     */
    private static boolean checkSecurity() {
        SecurityManager sm = System.getSecurityManager();
        // With no security manager, creating class loaders is always allowed.
        if (sm != null) {
            try {
                sm.checkCreateClassLoader();
            } catch (SecurityException e) {
                return false;
            }
        }
        return true;
    }
}
