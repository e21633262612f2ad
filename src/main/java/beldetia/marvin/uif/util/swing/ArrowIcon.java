/*
 * Paints a 7 by 7 pixel filled triangle in the look-and-feel's label foreground color, using the
 * disabled foreground when the component is disabled and black when the color is missing;
 * direction 1 points right, any other value points down.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Small filled triangle: direction 0 points down (horizontal toolbars' "more" arrow and
 * drop-down buttons), 1 points right.
 */
public class ArrowIcon implements Icon, java.io.Serializable {

    private static final int SIZE = 7;
    private final int direction;

    public ArrowIcon() {
        this(0);
    }

    public ArrowIcon(int direction) {
        this.direction = direction;
    }

    public int getIconWidth() {
        return SIZE;
    }

    public int getIconHeight() {
        return SIZE;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        Color color = (c != null && !c.isEnabled()) ? UIManager.getColor("Label.disabledForeground")
                                                    : UIManager.getColor("Label.foreground");
        g.setColor(color != null ? color : Color.black);
        Polygon p = new Polygon();
        int h = SIZE / 2;
        if (direction == 1) {
            // Right arrow: a vertical edge at x+2 from y to y+6, with the tip at (x+6, y+3).
            p.addPoint(x + 2, y);
            p.addPoint(x + 2 + h + 1, y + h);
            p.addPoint(x + 2, y + SIZE - 1);
        } else {
            // Down arrow: a top edge from (x, y+2) to (x+6, y+2), with the tip at (x+3, y+5), so
            // it sits low in the box.
            p.addPoint(x, y + 2);
            p.addPoint(x + SIZE - 1, y + 2);
            p.addPoint(x + h, y + 2 + h);
        }
        g.fillPolygon(p);
    }
}
