/*
 * Renders element-symbol icons for periodic table buttons. The plain getIcon draws the symbol in
 * its ColorCollection color over a small or big background shape. The colorizer variants take
 * colors from an ElementColorizerHandler, which must already have been given a mode through
 * colorize. Both background shapes are loaded from class-path images on first use and kept in
 * static fields, so every factory instance shares them. Each icon is drawn into a fresh
 * transparent image.
 */
package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.struc.PeriodicSystem;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class AtomIconFactory {
    private static String ICON_RESOURCE_BIG = "/beldetia/icons/marvin/empty24.png";
    private static String ICON_RESOURCE_SMALL = "/beldetia/icons/marvin/empty16.png";

    private static int ICON_SIZE_BIG = 24;
    private static int ICON_SIZE_SMALL = 16;
    private static int FONT_SIZE_BIG = 13;
    private static int FONT_SIZE_SMALL = 9;
    private static final Font BIG_FONT = new Font("Tahoma", Font.BOLD, FONT_SIZE_BIG);
    private static final Font SMALL_FONT = new Font("Tahoma", Font.BOLD, FONT_SIZE_SMALL);
    private static final RenderingHints renderHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    private static Color highlightColor = new Color(252, 163, 17, 105);

    private static ImageIcon smallShape;
    private static ImageIcon bigShape;

    /**
     * The big variant pairs the 24-pixel size, the 24-pixel shape and the 13-point font; the small
     * one pairs 16 pixels, the 16-pixel shape and the 9-point font.
     */
    public Icon getIcon(int anum, boolean big) {
        return big ? createIcon(anum, ICON_SIZE_BIG, getBigShape(), BIG_FONT) : createIcon(anum, ICON_SIZE_SMALL, getSmallShape(), SMALL_FONT);
    }

    /**
     * The foreground and background colors come from the handler's current colorizer, so with the
     * base colorizer the background is fully transparent and the symbol is black.
     */
    public Icon getIcon(int anum, ElementColorizerHandler colorizer) {
        // ensures the shape drawn by drawIcon is loaded
        getBigShape();
        Image image = new BufferedImage(ICON_SIZE_BIG, ICON_SIZE_BIG, BufferedImage.TYPE_4BYTE_ABGR); // Transparent color

        drawIcon(image, PeriodicSystem.getSymbol(anum), false, colorizer.getForegroundColor(anum), colorizer.getBackgroundColor(anum));
        return new ImageIcon(image);
    }

    /**
     * Same as the unselected variant, except that drawIcon fills with the fixed translucent
     * highlight color instead of the colorizer's background.
     */
    public Icon getSelectedIcon(int anum, ElementColorizerHandler colorizer) {
        // ensures the shape drawn by drawIcon is loaded
        getBigShape();
        Image image = new BufferedImage(ICON_SIZE_BIG, ICON_SIZE_BIG, BufferedImage.TYPE_4BYTE_ABGR); // Transparent color

        drawIcon(image, PeriodicSystem.getSymbol(anum), true, colorizer.getForegroundColor(anum), colorizer.getBackgroundColor(anum));
        return new ImageIcon(image);
    }

    /**
     * The shape is painted first and then covered by a full-icon fill; the fill colors are
     * translucent, so the shape still shows through and gets tinted. Only the big size is handled
     * here.
     */
    private void drawIcon(Image image, String symbol, boolean selected, Color foregroundColor, Color backgroundColor) {
        Graphics g = image.getGraphics();
        if (bigShape != null) {
            g.drawImage(bigShape.getImage(), 0, 0, bigShape.getIconWidth(), bigShape.getIconHeight(), null);
        }
        if (selected) {
            g.setColor(highlightColor);
            g.fillRect(0, 0, ICON_SIZE_BIG, ICON_SIZE_BIG);
        } else {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, ICON_SIZE_BIG, ICON_SIZE_BIG);
        }
        g.setColor(foregroundColor);

        ((Graphics2D) g).setRenderingHints(renderHints);
        g.setFont(BIG_FONT);
        Rectangle2D strBounds = g.getFontMetrics().getStringBounds(symbol, g);
        // The horizontal centering moves the text one pixel to the right, and the baseline is
        // placed at the top of the centered text box plus the ascent. For example, a symbol 10
        // pixels wide in a 24-pixel icon starts at x = (24 - 10) / 2 + 1 = 8.
        g.drawString(symbol, (int) ((ICON_SIZE_BIG - strBounds.getWidth()) / 2.0) + 1,
                (int) ((ICON_SIZE_BIG - strBounds.getHeight()) / 2.0) + g.getFontMetrics().getAscent());
    }

    /**
     * Lazy load on first request; later calls return the cached static icon.
     */
    private static ImageIcon getSmallShape() {
        if (smallShape == null)
            smallShape = loadIcon(ICON_RESOURCE_SMALL);
        return smallShape;
    }

    private static ImageIcon getBigShape() {
        if (bigShape == null)
            bigShape = loadIcon(ICON_RESOURCE_BIG);
        return bigShape;
    }

    private static ImageIcon loadIcon(String resource) {
        return new ImageIcon(AtomIconFactory.class.getResource(resource));
    }


    /**
     * Used by getIcon(int, boolean); the shape may be null and is then skipped, leaving only the
     * symbol on a transparent background.
     */
    private Icon createIcon(int anum, int iconSize, Icon shape, Font font) {
        Color color = ColorCollection.getColor(anum, false);
        String symbol = PeriodicSystem.getSymbol(anum);
        BufferedImage image = new BufferedImage(iconSize, iconSize, BufferedImage.TYPE_4BYTE_ABGR); // Transparent color

        Graphics2D g = image.createGraphics();
        if (null != shape) {
            shape.paintIcon(null, g, 0, 0);
        }
        g.setColor(color);
        g.setRenderingHints(renderHints);
        g.setFont(font);

        Rectangle2D strBounds = g.getFontMetrics().getStringBounds(symbol, g);
        g.drawString(symbol, (int) ((iconSize - (strBounds).getWidth()) / 2.0) + 1, (int) ((iconSize - strBounds.getHeight()) / 2.0) + g.getFontMetrics().getAscent());

        // Releases the Graphics2D created for this image once drawing is done.
        g.dispose();
        return new ImageIcon(image);
    }

}
