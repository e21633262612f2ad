package beldetia.marvin.util;

import java.io.Serializable;

/**
 * Basic image information container class for Sketcher printing.
 * Image width, image height and scale values are provided. 
 */
public class MolImageSize implements Cloneable, Serializable {

	private static final long serialVersionUID = -5798208351774983109L;
	public int width;
	public int height;
	public double scale;

	/**
	 * Creates a MolImageSize instance with zero image size and zero scale. 
	 */
	public MolImageSize() {
		// Zero size and scale mark an unset size.
		width = 0;
		height = 0;
		scale = 0.0;
	}

	/**
	 * Creates a MolImageSize instance. 
	 * @param w image width
	 * @param h image height
	 * @param sc image scale
	 */
	public MolImageSize(int w, int h, double sc) {
		width = w;
		height = h;
		scale = sc;
	}

	/**
	 * Creates a MolImageSize instance from the given MolImageSize.
	 * @param m source instance 
	 */
	public MolImageSize(MolImageSize m) {
		width = m.width;
		height = m.height;
		scale = m.scale;
	}

	/**
	 * String representation of a MolImageSize.
	 * For debug purpose,
	 */
	public String toString() {
		return "w" + width + ",h" + height + ",scale" + scale;
	}

	/**
	 * Clones the MolImageSize.
	 * @return clone copy.
	 */
	public Object clone() {
		// Only plain values are copied, so a new instance is a full copy.
		return new MolImageSize(width, height, scale);
	}
}
