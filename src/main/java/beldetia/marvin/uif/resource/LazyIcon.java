package beldetia.marvin.uif.resource;

import beldetia.marvin.uif.util.swing.NullIcon;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.logging.Logger;

import javax.accessibility.AccessibleContext;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icon that is loaded through the IconRepository when any of its methods is called for the
 * very first time. Icons that are not ImageIcons are rendered into an image; a missing
 * resource is replaced by an empty 16x16 icon.
 *
 * @see beldetia.marvin.uif.resource.IconRepository
 */
public class LazyIcon extends ImageIcon {
    private static Logger logger = Logger.getLogger(LazyIcon.class.getName());

    /**
     * Null until the first accessor call; once set, it never changes.
     */
    private ImageIcon delegate;
    private String resource;

    /**
     * @param resource the resource uri of the icon
     * @see IconRepository
     */
    public LazyIcon(final String resource) {
        // Nothing is loaded here, so creating the icon is cheap even when the resource is absent.
        this.resource = resource;
    }
    
    /**
     * Create a new lazy icon specified by the resource uri.
     * The actual loading of the icon depends on the factories registered
     * at the icon repository for the resource uri scheme.
     *
     * @param resourceUri
     * @return a LazyIcon for the resource if not null, otherwise null will
     *          be returned.
     */
    public static Icon createIcon(final String resourceUri) {
        return resourceUri == null
                ? null : new LazyIcon(resourceUri);
    }

    public int getIconHeight() {
        // Every accessor loads first, so setters also act on the loaded delegate.
        ensureLoaded();
        return delegate.getIconHeight();
    }

    public int getIconWidth() {
        ensureLoaded();
        return delegate.getIconWidth();
    }

    public void paintIcon(
        final Component c,
        final Graphics g,
        final int x,
        final int y) {
        ensureLoaded();
        delegate.paintIcon(c, g, x, y);
    }

    public AccessibleContext getAccessibleContext() {
        ensureLoaded();

        return delegate.getAccessibleContext();
    }

    public String getDescription() {
        ensureLoaded();
        return delegate.getDescription();
    }

    public Image getImage() {
        ensureLoaded();
        return delegate.getImage();
    }

    public int getImageLoadStatus() {
        ensureLoaded();
        return delegate.getImageLoadStatus();
    }

    public ImageObserver getImageObserver() {
        ensureLoaded();
        return delegate.getImageObserver();
    }

    public void setDescription(final String description) {
        ensureLoaded();
        delegate.setDescription(description);
    }

    public void setImage(final Image image) {
        ensureLoaded();
        delegate.setImage(image);
    }

    public void setImageObserver(final ImageObserver observer) {
        ensureLoaded();
        delegate.setImageObserver(observer);
    }

    /**
     * Synchronized so that concurrent first calls load only once.
     */
    private synchronized void ensureLoaded() {
        if (delegate == null) {
            Icon icon = IconRepository.getIcon(resource);

            if (icon instanceof ImageIcon) {
                // The repository caches icons, so every LazyIcon for this resource shares this
                // instance, and the setters here change it for all of them.
                delegate = (ImageIcon) icon;
            } else {
                if (icon == null) {
                    logger.warning("Missing Resource: " + resource);
                    // A missing icon becomes a 16x16 empty placeholder, so callers never see null
                    // sizes.
                    icon = new NullIcon(16, 16);
                }

                delegate = new ImageIcon(convertImage(icon));
            }
        }
    }

    private BufferedImage convertImage(final Icon icon) {
        // An icon with zero width or height makes the BufferedImage constructor throw.
        final BufferedImage img = new BufferedImage(icon.getIconWidth(),
                icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = img.createGraphics();

        try {
            // No component is available, so null is passed. Any failure is swallowed and leaves a
            // transparent image.
            icon.paintIcon(null, g, 0, 0);
        } catch (final Throwable t) {
            // a failed paint leaves the image as it is
        } finally {
            g.dispose();
        }

        return img;
    }
}
