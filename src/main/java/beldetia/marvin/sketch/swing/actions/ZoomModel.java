package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * The zoom levels offered for a sketch panel and the conversion between the panel's scale (the
 * length of a C-C bond in pixels) and a zoom percentage.
 */
public class ZoomModel implements java.io.Serializable {

    /** The zoom levels offered, in percent. */
    private static final int[] LEVELS = {10, 25, 50, 75, 100, 150, 200, 300, 400, 600, 800};

    /** Smallest and largest accepted zoom, in percent. */
    private static final int MIN_PERCENT = 1;
    /**
     * setSelectedItem clamps to this range, so "5000%" gives 2000 percent and "0" gives 1.
     */
    private static final int MAX_PERCENT = 2000;

    private final SketchPanel panel;

    /**
     * Creates the zoom model of the given panel.
     *
     * @param panel the sketch panel
     */
    public ZoomModel(SketchPanel panel) {
        this.panel = panel;
    }

    /**
     * Returns the offered zoom levels as texts like "100%".
     *
     * @return the zoom levels
     */
    public String[] getItems() {
        String[] items = new String[LEVELS.length];
        for (int i = 0; i < LEVELS.length; i++) {
            items[i] = format(LEVELS[i]);
        }
        return items;
    }

    /**
     * Returns the panel's current zoom as a text like "100%".
     *
     * @return the current zoom level
     */
    public Object getSelectedItem() {
        // The scale relative to DEFAULT_SCALE, rounded to whole percent. For example, 1.5 times
        // the default gives "150%". A scale between levels gives a text that is not among the
        // items.
        return format((int) Math.round(panel.getScale() * 100 / SketchPanel.DEFAULT_SCALE));
    }

    /**
     * Sets the panel's scale from a zoom text; "150%", "150" and " 150 % " are all read as 150
     * percent. Texts that are no number leave the scale unchanged, numbers out of range are
     * moved into it.
     *
     * @param item the zoom level
     */
    public void setSelectedItem(String item) {
        double percent = parse(item);
        if (Double.isNaN(percent)) {
            return;
        }
        percent = Math.max(MIN_PERCENT, Math.min(MAX_PERCENT, percent));
        // The inverse of getSelectedItem: 150 percent sets 1.5 times DEFAULT_SCALE. Fractions such
        // as "12.5" are kept, not rounded.
        panel.setScale(percent * SketchPanel.DEFAULT_SCALE / 100);
    }

    private static String format(int percent) {
        return percent + "%";
    }

    private static double parse(String item) {
        if (item == null) {
            return Double.NaN;
        }
        String s = item.trim();
        if (s.endsWith("%")) {
            // Only one trailing "%" is removed, so "150%%" does not parse and yields NaN.
            s = s.substring(0, s.length() - 1).trim();
        }
        try {
            // parseDouble also accepts "NaN", which leaves the scale unchanged, and "Infinity",
            // which is clamped to 2000.
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
