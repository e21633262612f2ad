/*
 * Colors periodic table icons and their legend labels by one of four schemes: CPK colors, s/p/d/f
 * block, state of aggregation, or metal class. A call to colorize picks a colorizer for the mode
 * and labels the legend. The colorizer is kept, so later getForegroundColor and getBackgroundColor
 * calls use the same scheme. Each colorizer reads a label's position in the vector as a legend
 * entry: known positions get text, a gray border and a sample color, and any other position is
 * blanked. Unknown modes fall back to the base colorizer, which blanks every label and draws black
 * symbols on a transparent background.
 */
package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.struc.PeriodicSystem;

import java.awt.Color;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

public class ElementColorizerHandler {
    /**
     * Mode values accepted by colorize; any other int falls through to the base colorizer.
     */
    public static final int CPK_MODE = 0;
    public static final int BLOCK_MODE = 1;
    public static final int AGGREGATION_MODE = 2;
    public static final int METAL_MODE = 3;

    /**
     * Stays null until colorize runs, so the color getters must not be called before the first
     * colorize.
     */
    private ElementColorizer ec;

    public ElementColorizerHandler() {
    }

    /**
     * Replaces the colorizer on every call, even for the same mode, then relabels all given
     * labels.
     */
    public void colorize(Vector<JLabel> labels, int mode) {
        switch (mode) {
            case CPK_MODE:
                ec = new CPKColorizer();
                break;
            case BLOCK_MODE:
                ec = new BlockColorizer();
                break;
            case AGGREGATION_MODE:
                ec = new AggregationColorizer();
                break;
            case METAL_MODE:
                ec = new MetalColorizer();
                break;
            default:
                ec = new ElementColorizer();                
                break;
        }        
        ec.colorizeLabels(labels);
    }

    /**
     * Delegates to whichever colorizer the last colorize call installed.
     */
    public Color getForegroundColor(int anum) {
        return ec.getForegroundColor(anum);
    }

    public Color getBackgroundColor(int anum) {
        return ec.getBackgroundColor(anum);
    }

    // Colorizers

    class ElementColorizer {
        /**
         * The palette shares this translucent alpha of 45 out of 255; subclasses use these colors
         * for legend labels and, in some schemes, rebuild them with their own alpha.
         */
        int alpha = 45;
        Color blue = new Color(0, 159, 200, alpha);
        Color orange = new Color(255, 126, 0, alpha);
        Color yellow = new Color(255, 190, 0, alpha);
        Color green = new Color(0, 164, 59, alpha);
        Color red = new Color(190, 0, 0, alpha);
        Color white = new Color(255, 255, 255, alpha);

        /**
         * Fully opaque, unlike the palette colors, so symbols stay readable on any background.
         */
        Color black = new Color(0, 0, 0, 255);

        public Color getForegroundColor(int anum) {
            return black;
        }

        /**
         * Alpha 0, so with this colorizer the icon fill leaves the shape unchanged.
         */
        public Color getBackgroundColor(int anum) {
            return new Color(255,255,255,0);
        }

        /**
         * The label's index in the vector is the legend position passed to colorizeLabel, so the
         * vector order must match each subclass's case numbers.
         */
        public void colorizeLabels(Vector<JLabel> labels) {

            for (int i = 0; i < labels.size(); i++) {
                colorizeLabel(labels.get(i), i);
            }
        }

        protected void colorizeLabel(JLabel l, int order) {
            emptyLabel(l);
        }

        /**
         * Restores the look-and-feel label background and removes border and text, so a label used
         * by an earlier scheme shows nothing.
         */
        protected void emptyLabel(JLabel l) {
            l.setBackground(UIManager.getColor("Label.background"));
            l.setBorder(null);
            l.setText(null);
        }

        protected void setBorder(JLabel l) {
            l.setBorder(LineBorder.createGrayLineBorder());
        }
    }

    ;

    // Colorizers

    class CPKColorizer extends ElementColorizer {
        private static final String NONE = "None";

        /**
         * Only the symbol color changes with the element; the inherited background stays
         * transparent.
         */
        public Color getForegroundColor(int number) {
            return ColorCollection.getColor(number, false);
        }

        /**
         * The border is set first and emptyLabel then removes it for every position except 0, so
         * only the "None" entry keeps a border.
         */
        protected void colorizeLabel(JLabel l, int order) {
            setBorder(l);
            switch (order) {
                case 0:
                    l.setText(NONE);
                    l.setBackground(null);
                    break;
                default:
                    emptyLabel(l);
            }
        }
    }

    ;

    class AggregationColorizer extends ElementColorizer {
        /**
         * These constants are the legend positions, not values returned by getBackgroundColor.
         */
        public static final int GAS = 0;
        public static final int LIQUID = 1;
        public static final int SOLID = 2;

        private static final String GAS_TEXT = "Gas";
        private static final String LIQUID_TEXT = "Liquid";
        private static final String SOLID_TEXT = "Solid";

        /**
         * Atomic numbers 1, 7, 8, 9, 17 and anything in column 18 are yellow, 35 and 80 red, and
         * the rest green. The palette alpha is dropped and replaced by row * 10 + 35 for rows up
         * to 7, so a row-2 element gets 55 and a row-7 element 105; rows past 7 get 45.
         */
        public Color getBackgroundColor(int number) {
            int row = PeriodicSystemPanel.getRow(number);
            Color color;
            if (number == 1 || number == 7 || number == 8 || number == 9 || number == 17) {//gases
                color = yellow;
            } else if (PeriodicSystemPanel.getColumn(number) == 18) {
                color = yellow;
            } else if (number == 35 || number == 80) {
                color = red;
            } else {
                color = green;
            }

            return new Color(color.getRed(), color.getGreen(), color.getBlue(), row <= 7 ? row * 10 + 35 : 45);

        }

        /**
         * Positions 0 to 2 get a legend entry with its palette color; any later label loses the
         * border just set.
         */
        protected void colorizeLabel(JLabel l, int order) {
            setBorder(l);
            switch (order) {
                case GAS:
                    l.setText(GAS_TEXT);
                    l.setBackground(yellow);
                    break;
                case LIQUID:
                    l.setText(LIQUID_TEXT);
                    l.setBackground(red);
                    break;
                case SOLID:
                    l.setText(SOLID_TEXT);
                    l.setBackground(green);
                    break;
                default:
                    emptyLabel(l);
            }
        }
    }

    ;

    class BlockColorizer extends ElementColorizer {

        private static final String S_BLOCK = "s Block";
        private static final String P_BLOCK = "p Block";
        private static final String D_BLOCK = "d Block";
        private static final String F_BLOCK = "f Block";

        /**
         * Any row past 7 is red; otherwise column 1 or 2 is blue, columns 3 to 12 are yellow, and
         * 13 and up are green. Alpha follows the same row rule as the aggregation scheme, e.g. a
         * row-4 element gets 75.
         */
        public Color getBackgroundColor(int number) {
            int column = PeriodicSystemPanel.getColumn(number);
            int row = PeriodicSystemPanel.getRow(number);
            Color color;
            if (row > 7) {
                color = red; // f-block
            } else {
                if (column < 3) {
                    color = blue; // s-block
                } else if (column < 13) {
                    color = yellow; // d-block
                } else {
                    color = green; //p-block
                }
            }

            return new Color(color.getRed(), color.getGreen(), color.getBlue(), row <= 7 ? row * 10 + 35 : 45);

        }

        /**
         * Legend positions 0 to 3 are s, p, d, f, in that order, with the same colors
         * getBackgroundColor uses.
         */
        protected void colorizeLabel(JLabel l, int order) {
            setBorder(l);
            switch (order) {
                case 0:
                    l.setText(S_BLOCK);
                    l.setBackground(blue);
                    break;
                case 1:
                    l.setText(P_BLOCK);
                    l.setBackground(green);
                    break;
                case 2:
                    l.setText(D_BLOCK);
                    l.setBackground(yellow);
                    break;
                case 3:
                    l.setText(F_BLOCK);
                    l.setBackground(red);
                    break;
                default:
                    emptyLabel(l);
            }
        }
    }

    ;

    class MetalColorizer extends ElementColorizer {

        private static final String ALKALI_METAL = "Alkali metal";
        private static final String ALKALINE_EARTH_METAL = "Alkaline earth metal";
        private static final String OTHER_METAL = "Other metal";
        private static final String METALLOID = "Metalloid";
        private static final String TRANSITION_METAL = "Transition metal";
        private static final String NONMETAL = "Nonmetal";

        /**
         * The tests run in this order and the first true one decides, so a number passing several
         * of them gets the earliest color; isMetal is reached only after the more specific tests
         * fail. The palette colors are returned as they are, so every element here has alpha 45
         * whatever its row.
         */
        public Color getBackgroundColor(int number) {
            if (PeriodicSystem.isAlkaliMetal(number)) {
                return white;
            }
            if (PeriodicSystem.isAlkalineEarthMetal(number)) {
                return blue;
            }
            if (PeriodicSystem.isMetalloid(number)) {
                return red;
            }
            if (PeriodicSystem.isTransitionMetal(number)) {
                return orange;
            }
            if (PeriodicSystem.isMetal(number)) {
                return green;
            }
            return yellow;
        }

        /**
         * Legend positions follow the order of the tests in getBackgroundColor, except that "Other
         * metal" and "Nonmetal" come last.
         */
        protected void colorizeLabel(JLabel l, int order) {
            setBorder(l);
            switch (order) {
                case 0:
                    l.setText(ALKALI_METAL);
                    l.setBackground(white);
                    break;
                case 1:
                    l.setText(ALKALINE_EARTH_METAL);
                    l.setBackground(blue);
                    break;
                case 2:
                    l.setText(METALLOID);
                    l.setBackground(red);
                    break;
                case 3:
                    l.setText(TRANSITION_METAL);
                    l.setBackground(orange);
                    break;
                case 4:
                    l.setText(OTHER_METAL);
                    l.setBackground(green);
                    break;
                case 5:
                    l.setText(NONMETAL);
                    l.setBackground(yellow);
                    break;
                default:
                    emptyLabel(l);
            }
        }
    }
    ;
}
