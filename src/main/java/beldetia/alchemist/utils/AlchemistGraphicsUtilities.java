package beldetia.alchemist.utils;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Drawing helpers of Alchemist applications.
 */
public final class AlchemistGraphicsUtilities {

	private AlchemistGraphicsUtilities() {
	}

	/**
	 * Paints the container into an image and greys it out, the look of disabled content.
	 *
	 * @param c the container (its size must be positive)
	 * @return the disabled picture, of the container's size
	 */
	public static BufferedImage createDisabledImage(Container c) {
		// Clamped to 1 because BufferedImage rejects a zero size, so an unsized container gives a
		// 1x1 image.
		int w = Math.max(1, c.getWidth());
		int h = Math.max(1, c.getHeight());
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		c.paint(g);
		g.dispose();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int argb = img.getRGB(x, y);
				int r = (argb >> 16) & 0xff, gr = (argb >> 8) & 0xff, b = argb & 0xff;
				// The weights sum to 100, so grey stays within 0..255; pure red (255) gives 76.
				int grey = (r * 30 + gr * 59 + b * 11) / 100;
				// lighten towards white so the content reads as inactive
				grey = 128 + grey / 2;
				// Alpha is kept so transparent pixels stay transparent; black maps to 128 and
				// white to 255.
				img.setRGB(x, y, (argb & 0xff000000) | (grey << 16) | (grey << 8) | grey);
			}
		}
		return img;
	}

}
