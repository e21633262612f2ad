package beldetia.marvin.common.swing.modules;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Font chooser row: font family, style, size and color, each shown only when its bit is in the
 * field mask ({@link #FAMILY}, {@link #STYLE}, {@link #SIZE}, {@link #COLOR}).
 */
public class FontAttrPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Bits of the field mask. For example, FAMILY | SIZE (5) shows only the family box and the
     * size spinner.
     */
    public static final int FAMILY = 1;
    public static final int STYLE = 2;
    public static final int SIZE = 4;
    public static final int COLOR = 8;

    /**
     * Index order matches the Font style values: PLAIN 0, BOLD 1, ITALIC 2, BOLD|ITALIC 3. This
     * lets an index serve directly as a style.
     */
    private static final String[] STYLE_NAMES = {"Plain", "Bold", "Italic", "Bold Italic"};

    private final JComboBox familyBox;
    private final JComboBox styleBox;
    private final JSpinner sizeSpinner;
    private final JButton colorButton;
    private Color color;
    private final ChangeListener listener;

    /**
     * @param title    border title, or null for none
     * @param fields   mask of the fields shown
     * @param family   the selected font family
     * @param style    the selected style (Font.PLAIN, BOLD, ITALIC or BOLD|ITALIC)
     * @param size     the selected size in points
     * @param color    the selected color, or null
     * @param minSize  smallest size offered, 0 for 1
     * @param maxSize  largest size offered, 0 for 200
     * @param listener told of every change, or null
     */
    public FontAttrPanel(String title, int fields, String family, int style, double size,
            Color color, int minSize, int maxSize, ChangeListener listener) {
        super(new FlowLayout(FlowLayout.LEFT, 4, 2));
        this.listener = listener;
        this.color = color;
        if (title != null) {
            setBorder(BorderFactory.createTitledBorder(title));
        }
        String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames();
        familyBox = new JComboBox(families);
        // Editable, so a family name not in the installed list can still be typed and kept.
        familyBox.setEditable(true);
        // Runs before any listener is added, so the initial selection fires no change.
        setSelectedFontFamily(family);
        styleBox = new JComboBox(STYLE_NAMES);
        // Only the two style bits are kept, so any int maps to an index from 0 to 3.
        styleBox.setSelectedIndex(style & 3);
        // Zero or negative bounds fall back to 1 and 200.
        double min = minSize > 0 ? minSize : 1;
        double max = maxSize > 0 ? maxSize : 200;
        // The initial size is clamped because the model rejects a value outside its bounds. With
        // default bounds, 250 becomes 200 and 0 becomes 1.
        sizeSpinner = new JSpinner(new SpinnerNumberModel(
                Math.max(min, Math.min(max, size)), min, max, 1.0));
        colorButton = new JButton("Color...");
        colorButton.setForeground(color);

        // Every control is built and wired even when the mask hides it, so all getters work for
        // any mask.
        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fireChange();
            }
        };
        familyBox.addActionListener(al);
        styleBox.addActionListener(al);
        sizeSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                fireChange();
            }
        });
        colorButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Color c = JColorChooser.showDialog(FontAttrPanel.this, "Font Color",
                        FontAttrPanel.this.color);
                // A cancelled chooser returns null and leaves the color unchanged, with no change
                // fired.
                if (c != null) {
                    setSelectedColor(c);
                    fireChange();
                }
            }
        });
        if ((fields & FAMILY) != 0) {
            add(familyBox);
        }
        if ((fields & STYLE) != 0) {
            add(styleBox);
        }
        if ((fields & SIZE) != 0) {
            add(sizeSpinner);
        }
        if ((fields & COLOR) != 0) {
            add(colorButton);
        }
    }

    /**
     * With no listener, changes can only be read through the getters.
     */
    private void fireChange() {
        if (listener != null) {
            listener.stateChanged(new ChangeEvent(this));
        }
    }

    public String getSelectedFontFamily() {
        Object o = familyBox.getSelectedItem();
        return o != null ? o.toString() : null;
    }

    public void setSelectedFontFamily(String family) {
        familyBox.setSelectedItem(family);
    }

    public int getSelectedStyle() {
        return styleBox.getSelectedIndex();
    }

    public double getSelectedSize() {
        return ((Number)sizeSpinner.getValue()).doubleValue();
    }

    public void setSelectedSize(double size) {
        sizeSpinner.setValue(Double.valueOf(size));
    }

    public Color getSelectedColor() {
        return color;
    }

    public void setSelectedColor(Color c) {
        color = c;
        colorButton.setForeground(c);
    }

    /** The selected font (family, style, size rounded to whole points). */
    public Font getSelectedFont() {
        // The size is rounded to whole points, so 10.5 gives 11.
        return new Font(getSelectedFontFamily(), getSelectedStyle(), (int)Math.round(getSelectedSize()));
    }
}
