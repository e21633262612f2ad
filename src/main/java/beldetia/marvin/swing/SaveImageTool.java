package beldetia.marvin.swing;

import beldetia.marvin.swing.modules.ImageExportOptsDialog;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

/**
 * "Save As Image" of a molecule panel. {@link #showFileChooser} asks for the file and format
 * (module "swing.SaveImageFileChoose") and, for vector formats, their options (module
 * "swing.SvgExportOptsDialog" / "swing.VectGraphicsExportOptsDialog"); then property "imageFile"
 * is fired and the panel paints: it gets drawing targets from {@link #createInitialImages},
 * draws the molecule, and calls {@link #exportImage}, which writes the file (or posts the data to
 * the image save URL when one is set). Bitmap formats (png, jpeg, bmp, gif) are encoded here;
 * vector formats go through the format's export module.
 */
public class SaveImageTool implements java.io.Serializable {

    /**
     * "jpg" is listed next to "jpeg" because the chooser can return either name; encode and post
     * map "jpg" to "jpeg" before using it.
     */
    private static final String[] BITMAP_FORMATS = {"png", "jpeg", "jpg", "bmp", "gif"};

    private final Component parent;
    private final CallbackIface owner;
    private final HourglassHandler hourglass;
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private String format = "png";
    private File imageFile;
    private URL imageSaveURL;
    private URL imageShowURL;
    private Dimension imageSize;
    private double magnification = 1;
    private Color background = Color.white;
    private transient ImageExportOptsDialog options;

    public SaveImageTool(Component parent, CallbackIface owner, HourglassHandler hourglass) {
        this.parent = parent;
        this.owner = owner;
        this.hourglass = hourglass;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changes.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changes.removePropertyChangeListener(l);
    }

    public String getFormat() { return format; }

    public void setFormat(String format) {
        // Stored in lower case so the exact-match checks in isBitmap, encode and post also accept
        // "PNG" or "Jpg". Clearing options means a newly set format has no vector options or
        // export module until the chooser loads them again.
        this.format = format != null ? format.toLowerCase() : null;
        options = null;
    }

    public File getImageFile() { return imageFile; }

    /** Sets the file the next image is written to (also set by the file chooser). */
    public void setImageFile(File f) { imageFile = f; }

    public URL getImageSaveURL() { return imageSaveURL; }

    public void setImageSaveURL(URL u) { imageSaveURL = u; }

    public URL getImageShowURL() { return imageShowURL; }

    public void setImageShowURL(URL u) { imageShowURL = u; }

    public Dimension getImageSize() { return imageSize; }

    public double getMagnification() { return magnification; }

    public void setMagnification(double m) { magnification = m; }

    public Color getBackground() { return background; }

    public boolean isTransparent() {
        return options != null && options.isTransparent();
    }

    static boolean isBitmap(String fmt) {
        for (int i = 0; i < BITMAP_FORMATS.length; i++) {
            if (BITMAP_FORMATS[i].equals(fmt)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks for the file and format (and the format's options). Returns false if the user
     * cancelled. On success, property "imageFile" is fired.
     */
    public boolean showFileChooser(int imageType, String fileName) {
        // A module that cannot be loaded is treated like a cancel.
        CallbackIface chooser = (CallbackIface)MarvinModule.load("swing.SaveImageFileChoose", parent);
        if (chooser == null) {
            return false;
        }
        chooser.callback("setParentComponent", parent);
        chooser.callback("setFormat", format);
        // r[0] is the file path and r[1] the format; null means cancelled.
        String[] r = (String[])chooser.callback("show", new Object[] {Integer.valueOf(imageType), fileName});
        if (r == null) {
            return false;
        }
        // This call comes before the options are loaded, because setFormat clears options.
        setFormat(r[1]);
        if (!isBitmap(format)) {
            String module = "svg".equals(format) || "svgz".equals(format)
                    ? "swing.SvgExportOptsDialog" : "swing.VectGraphicsExportOptsDialog";
            options = (ImageExportOptsDialog)MarvinModule.load(module, parent);
            // If the options module cannot be loaded, the save goes on without options. Any dialog
            // result other than Boolean.TRUE counts as a cancel; imageFile then stays unchanged
            // and no event is fired.
            if (options != null
                    && !Boolean.TRUE.equals(options.modfunc(new Object[] {parent, background}))) {
                return false;
            }
        }
        // imageFile is replaced only after every dialog succeeded. PropertyChangeSupport fires
        // nothing when the old and new files are equal, so choosing the same file again sends no
        // "imageFile" event.
        File old = imageFile;
        imageFile = new File(r[0]);
        changes.firePropertyChange("imageFile", old, imageFile);
        return true;
    }

    /**
     * Images of the given size filled with the colour (ARGB), n of them; for the panels that
     * paint into offscreen images.
     */
    public static Image[] createBackgroundImages(Component c, Dimension size, int rgb, int n) {
        Image[] images = new Image[n];
        // BufferedImage rejects a zero width or height, so an empty size still gives a 1x1 image.
        // An n of 0 gives an empty array.
        int w = Math.max(1, size.width);
        int h = Math.max(1, size.height);
        for (int i = 0; i < n; i++) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            // Alpha is taken from the top byte of rgb, so 0 is fully transparent, and getRGB of an
            // opaque colour keeps alpha 0xFF.
            g.setColor(new Color(rgb, true));
            g.fillRect(0, 0, w, h);
            g.dispose();
            images[i] = img;
        }
        return images;
    }

    /**
     * The drawing targets of the export: the screen size times the magnification; bitmap
     * images (transparent if asked for) or the vector format's targets.
     * @param scale the panel's scale, kept for the magnification of later exports
     */
    public Object[] createInitialImages(Dimension screenSize, Color bg, double scale, int n) {
        // Kept for encode, which flattens jpeg and bmp onto this colour.
        background = bg != null ? bg : Color.white;
        // For example, a 401x300 screen at magnification 1.5 gives 602x450, because 601.5 rounds
        // up.
        imageSize = new Dimension((int)Math.round(screenSize.width * magnification),
                                  (int)Math.round(screenSize.height * magnification));
        // Vector formats need their options module for drawing targets. Without it, bitmap images
        // are made here, and ImageIO.write in encode then throws "Unsupported image format" if no
        // writer has that name.
        if (options != null && !isBitmap(format)) {
            return options.backgrounds(imageSize, n);
        }
        int rgb = isTransparent() ? 0 : background.getRGB();
        return createBackgroundImages(parent, imageSize, rgb, n);
    }

    /** The export module of a vector format (null for bitmaps). */
    public Object getExportModule() {
        return options != null ? options.exportModule() : null;
    }

    /** Encodes the painted image and writes it to the file or the save URL. */
    public void exportImage(Object[] images) {
        if (images == null || images.length == 0) {
            return;
        }
        if (hourglass != null) {
            hourglass.beginHourglass();
        }
        try {
            // Only the first target is encoded; any others are ignored.
            byte[] data = encode(images[0]);
            // The save URL takes precedence over the file. If neither is set, the data is encoded
            // but not stored, and "imageSaved" still fires.
            if (imageSaveURL != null) {
                post(data);
            } else if (imageFile != null) {
                OutputStream out = new FileOutputStream(imageFile);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }
            // The old value is null, so the event fires after every successful write, even with an
            // unchanged file. An IOException skips it.
            changes.firePropertyChange("imageSaved", null, imageFile);
        } catch (IOException e) {
            if (parent != null) {
                JOptionPane.showMessageDialog(parent, "Cannot save image: " + e.getMessage(),
                        "Save As Image", JOptionPane.ERROR_MESSAGE);
            } else {
                System.err.println("Cannot save image: " + e.getMessage());
            }
        } finally {
            if (hourglass != null) {
                hourglass.endHourglass();
            }
        }
    }

    private byte[] encode(Object image) throws IOException {
        // The vector target must be closed with the export module before its stream holds the
        // complete file.
        if (image instanceof ExportGraphics) {
            ExportGraphics eg = (ExportGraphics)image;
            Object module = getExportModule();
            eg.close(module instanceof CallbackIface ? (CallbackIface)module : null);
            return eg.getOutputStream().toByteArray();
        }
        if (!(image instanceof RenderedImage)) {
            throw new IOException("Cannot encode " + image);
        }
        RenderedImage img = (RenderedImage)image;
        // The mapping lets "jpg" also take the flattening branch below.
        String fmt = "jpg".equals(format) ? "jpeg" : format;
        if ("jpeg".equals(fmt) || "bmp".equals(fmt)) {
            // no alpha channel in these formats: flatten on the background
            BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.setColor(background);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.drawRenderedImage(img, null);
            g.dispose();
            img = rgb;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(img, fmt, out)) {
            throw new IOException("Unsupported image format: " + format);
        }
        return out.toByteArray();
    }

    private void post(byte[] data) throws IOException {
        URLConnection c = imageSaveURL.openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "image/" + ("jpg".equals(format) ? "jpeg" : format));
        // The method must be set before getOutputStream connects. Non-HTTP connections get only
        // the written body.
        if (c instanceof HttpURLConnection) {
            ((HttpURLConnection)c).setRequestMethod("POST");
        }
        OutputStream out = c.getOutputStream();
        try {
            out.write(data);
        } finally {
            out.close();
        }
        // The response code is read after the body is sent. Codes of 400 and up are errors;
        // redirects pass.
        if (c instanceof HttpURLConnection && ((HttpURLConnection)c).getResponseCode() >= 400) {
            throw new IOException("Server refused the image: " + ((HttpURLConnection)c).getResponseCode());
        }
        // The page is shown only after a successful post, and only when the owner returns an
        // Applet. Otherwise it is skipped silently.
        if (imageShowURL != null && owner != null) {
            // the applet shows the posted image's page
            Object applet = owner.callback("getApplet", null);
            if (applet instanceof java.applet.Applet) {
                ((java.applet.Applet)applet).getAppletContext().showDocument(imageShowURL);
            }
        }
    }
}
