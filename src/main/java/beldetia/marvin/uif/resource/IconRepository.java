package beldetia.marvin.uif.resource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

/**
 * Dispatches icon resource loading to various factories. The factory to be used depends on the
 * URI scheme of the resource path. The default factory will be used if the URI doesn't
 * specify a scheme or there is no factory registered for it. Loaded icons are cached by
 * resource path.
 *
 * @see beldetia.marvin.uif.resource.LazyIcon
 */
public final class IconRepository {

    /**
     * Factory interface for creating icons from resource URIs.
     *
     * @see beldetia.marvin.uif.resource.ClassLoaderIconFactory
     */
    public interface Factory {
        /**
         * @param resource URI.
         * @return the icon described by the resource URI.
         */
        public Icon getIcon(final String resource);
    }

    /**
     * Single shared instance; all public methods are static and act on it.
     */
    private static final IconRepository INSTANCE = new IconRepository();

    private Map repositories = new HashMap();
    private Map iconCache = new HashMap();

    private Factory defaultRepository;

    static {
        // Must follow the INSTANCE declaration, because this writes to INSTANCE while the class is
        // being initialized.
        setDefaultFactory(new ClassLoaderIconFactory());
    }

    private IconRepository() {
    }

    /**
     * A second registration for the same scheme replaces the first one; icons already cached are
     * kept.
     */
    public static void addRepository(
        final String scheme,
        final Factory repository) {
        if ((scheme == null) || (scheme.length() == 0)) {
            // An empty scheme is also rejected, with the same exception.
            throw new NullPointerException("Scheme must not be null");
        }

        if (repository == null) {
            throw new NullPointerException("Repository must not be null");
        }

        INSTANCE.repositories.put(scheme, repository);
    }

    /**
     * Set the factory to be used if resource doesn't specify a scheme, or there is no factory
     * registered for the scheme.
     *
     * Predefined: `new ClassLoaderIconFactory()`.
     */
    public static synchronized void setDefaultFactory(
        final Factory repository) {
        INSTANCE.defaultRepository = repository;
    }

    /**
     * Synchronized because the cache and the factory maps are plain HashMaps.
     */
    public static synchronized Icon getIcon(final String url) {
        if ((url == null) || (url.trim().length() == 0)) {
            return null;
        }

        // containsKey is used so that null results are cached too; a failed lookup is never
        // retried for the same string.
        if (INSTANCE.iconCache.containsKey(url)) {
            return (Icon) INSTANCE.iconCache.get(url);
        }

        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            final Logger logger = Logger.getLogger(IconRepository.class.getName());
            logger.log(Level.WARNING, "Invalid icon uri: " + url);
            return null;
        }

        // Relative paths have a null scheme, which never matches because null and empty schemes
        // are rejected on registration.
        Factory repository = (Factory) INSTANCE.repositories.get(uri.getScheme());

        if (repository == null) {
            repository = INSTANCE.defaultRepository;
        }

        // The factory receives the whole original string, scheme included.
        final Icon ret = repository.getIcon(url);
        INSTANCE.iconCache.put(url, ret);

        return ret;
    }
}
