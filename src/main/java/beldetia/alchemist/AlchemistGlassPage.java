package beldetia.alchemist;

import java.awt.Graphics;
import java.awt.Image;

/**
 * An inner dialog page drawn over the disabled picture of the application content: the
 * application hands the picture over in {@link #setGlassImage(Image)}.
 */
public class AlchemistGlassPage extends AlchemistPage {

	private static final long serialVersionUID = 1L;

	private Image glassImage;

	/**
	 * @param image the picture drawn behind the page's components, or null
	 */
	public void setGlassImage(Image image) {
		this.glassImage = image;
		// Repaints at once so the new picture shows behind the components without waiting for
		// another repaint.
		repaint();
	}

	public Image getGlassImage() {
		return glassImage;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (glassImage != null) {
			// The picture covers the whole content, so it is drawn at minus the page's own
			// position to line it up with what lies beneath the page.
			g.drawImage(glassImage, -getX(), -getY(), null);
		}
	}
}
