/*
 * Resolves an icon resource name on the class path to an ImageIcon, or to null.
 */
package beldetia.marvin.uif.resource;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads icons from the class path: "/a/b/c.png", "a/b/c.png" or "classpath:/a/b/c.png".
 * Returns null for a missing resource.
 */
public class ClassLoaderIconFactory implements IconRepository.Factory {

    private static final String SCHEME = "classpath:";

    public Icon getIcon(String resource) {
        if (resource == null) {
            return null;
        }
        String path = resource.startsWith(SCHEME) ? resource.substring(SCHEME.length()) : resource;
        if (path.startsWith("/")) {
            // ClassLoader.getResource takes names without a leading slash: "classpath:/a/b/c.png"
            // becomes "/a/b/c.png" and then "a/b/c.png".
            path = path.substring(1);
        }
        URL url = null;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl != null) {
            url = cl.getResource(path);
        }
        if (url == null) {
            // Falls back to this class's loader when the thread's context loader is missing or
            // lacks the resource.
            url = ClassLoaderIconFactory.class.getClassLoader().getResource(path);
        }
        return url != null ? new ImageIcon(url) : null;
    }
}
