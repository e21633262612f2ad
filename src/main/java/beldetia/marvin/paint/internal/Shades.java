package beldetia.marvin.paint.internal;

import java.awt.Color;

/**
 * A ramp of shades of one color for 3D-looking drawing: shade 0 is black, shade 1
 * the color itself.
 */
public class Shades {

    /** Number of precomputed shades. */
    public static final int LEVELS = 32;

    private final Color base;
    private final Color[] colors = new Color[LEVELS];

    /**
     * Creates the shades of a color.
     */
    public Shades(Color base) {
        this.base = base;
        for (int i = 0; i < LEVELS; i++) {
            // f runs from 0 to 1 in 31 steps, so level 31 is exactly the base color. Alpha is
            // kept, so a translucent color stays translucent in every shade.
            double f = (double) i / (LEVELS - 1);
            colors[i] = new Color((int) Math.round(base.getRed() * f),
                    (int) Math.round(base.getGreen() * f),
                    (int) Math.round(base.getBlue() * f), base.getAlpha());
        }
    }

    /**
     * Returns the color itself.
     */
    public Color getBaseColor() {
        return base;
    }

    /**
     * Returns a shade.
     *
     * @param shade brightness between 0 (black) and 1 (the color); values outside are
     *              clamped
     */
    public Color getColor(double shade) {
        // Rounds to the nearest level: 0.5 gives 15.5, which rounds to 16. NaN rounds to 0 and
        // gives black.
        int i = (int) Math.round(shade * (LEVELS - 1));
        return colors[Math.max(0, Math.min(LEVELS - 1, i))];
    }
}
