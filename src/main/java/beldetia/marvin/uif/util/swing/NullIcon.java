package beldetia.marvin.uif.util.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.Icon;

/**
 * This class implements an icon that doesn't draw anything. 
 */
public class NullIcon implements Icon, Serializable {

	/**
	 * Shared zero-sized instance; it holds no state that changes.
	 */
	public static final Icon NULL_ICON = new NullIcon();

	private int width;

	private int height;

	/**
	 * Creates a null icon with width and height set to the given value.
	 */
	public NullIcon(int size) {
		// Example: NullIcon(16) takes up 16 by 16 pixels and draws nothing.
		this(size, size);
	}

	/**
	 * Creates a null icon with the given width and height
	 */
	public NullIcon(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Creates a null icon with width and height set to zero.
	 */
	public NullIcon() {
		this(0, 0);
	}

	public int getIconHeight() {
		return this.height;
	}

	public int getIconWidth() {
		return this.width;
	}

	/**
	 * Draws nothing; only the size matters for layout.
	 */
	public void paintIcon(Component c, Graphics g, int x, int y) {
	}

}
