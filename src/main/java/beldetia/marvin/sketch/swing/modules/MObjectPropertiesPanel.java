package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.modules.MObjectDoubleProp;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits the graphical properties of the selected graphical objects (lines, arrows,
 * rectangles, text boxes): colors, line thickness, arrow head size and the font scale of
 * text. A field shows the common value of the objects, or is empty if they differ; only
 * the values the user changed are applied, through the editor (so they can be undone).
 */
public class MObjectPropertiesPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Title of the dialog of the panel. */
    public static final String TITLE = "Object Properties";

    private final SketchPanel sketchPanel;
    private final JDialog dialog;
    private final MObject[] mObjects;

    private final List<MObjectDoubleProp> props = new ArrayList<MObjectDoubleProp>();
    private final List<JTextField> fields = new ArrayList<JTextField>();
    private final List<ColorChoice> colors = new ArrayList<ColorChoice>();

    /**
     * @param sketchPanel the panel of the editor
     * @param mObjects    the objects to edit, may be <code>null</code> (the panel is empty)
     * @param dialog      the dialog containing the panel (owner of the color choosers)
     */
    public MObjectPropertiesPanel(SketchPanel sketchPanel, MObject[] mObjects, JDialog dialog) {
	this.sketchPanel = sketchPanel;
	this.dialog = dialog;
	// Null becomes an empty array, so the loops run zero times and performChanges() returns at
	// once.
	this.mObjects = mObjects != null ? mObjects : new MObject[0];
	setLayout(new GridBagLayout());
	setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
	build();
    }

    private void build() {
	List<MPolyline> lines = new ArrayList<MPolyline>();
	List<MTextBox> texts = new ArrayList<MTextBox>();
	boolean color = false, lineColor = false, background = false, arrows = false;
	for (MObject o : mObjects) {
	    color |= o.hasColor();
	    lineColor |= o.hasLineColor();
	    background |= o.hasBackground();
	    if (o instanceof MTextBox) {
		texts.add((MTextBox) o);
	    } else if (o instanceof MPolyline) {
		MPolyline p = (MPolyline) o;
		lines.add(p);
		// Arrow fields appear if any line has a head or tail arrow, but common() reads only the
		// HEAD end.
		arrows |= p.getArrowWidth(MPolyline.HEAD) > 0 || p.getArrowWidth(MPolyline.TAIL) > 0;
	    }
	}
	if (color) {
	    addColor("Color", MolEditor.SET_OBJECT_COLOR);
	}
	if (lineColor) {
	    addColor("Line color", MolEditor.SET_OBJECT_LINE_COLOR);
	}
	if (background) {
	    addColor("Background", MolEditor.SET_OBJECT_BG);
	}
	if (!lines.isEmpty()) {
	    // t is null when the lines differ, which leaves the field empty.
	    Double t = common(lines, 0);
	    addDouble("Line thickness", new MObjectDoubleProp("thickness",
		    MolEditor.SET_OBJECT_LINE_THICKNESS, t, MPolyline.DEFAULT_THICKNESS,
		    0.0, MObjectDoubleProp.POSITIVE));
	}
	if (arrows) {
	    addDouble("Arrow head length", new MObjectDoubleProp("headLength",
		    MolEditor.SET_OBJECT_ARROW_HEAD_LENGTH, common(lines, 1),
		    MPolyline.DEFAULT_ARROW_HEAD_LENGTH, MPolyline.DEFAULT_ARROW_HEAD_LENGTH,
		    MObjectDoubleProp.POSITIVE));
	    addDouble("Arrow head width", new MObjectDoubleProp("headWidth",
		    MolEditor.SET_OBJECT_ARROW_HEAD_WIDTH, common(lines, 2),
		    MPolyline.DEFAULT_ARROW_HEAD_WIDTH, MPolyline.DEFAULT_ARROW_HEAD_WIDTH,
		    MObjectDoubleProp.POSITIVE));
	}
	if (!texts.isEmpty()) {
	    Double s = texts.get(0).getFontScale();
	    for (MTextBox t : texts) {
		// The comparison is exact, so 1.0 and 1.0000001 count as different and the field stays
		// empty.
		if (t.getFontScale() != s.doubleValue()) {
		    s = null;
		    break;
		}
	    }
	    addDouble("Font size", new MObjectDoubleProp("fontScale",
		    MolEditor.SET_OBJECT_FONT_SCALE, s, 10.0, 10.0, MObjectDoubleProp.POSITIVE));
	}
	if (colors.isEmpty() && props.isEmpty()) {
	    add(new JLabel("No graphical object is selected."), constraints(0, 0));
	}
    }

    /**
     * The common thickness (0), head length (1) or head width (2) of the lines, or
     * <code>null</code> if they differ.
     */
    private static Double common(List<MPolyline> lines, int what) {
	Double v = null;
	for (MPolyline p : lines) {
	    double d = what == 0 ? p.getThickness()
		: what == 1 ? p.getArrowLength(MPolyline.HEAD) : p.getArrowWidth(MPolyline.HEAD);
	    if (v == null) {
		v = d;
	    } else if (v.doubleValue() != d) {
		return null;
	    }
	}
	return v;
    }

    private GridBagConstraints constraints(int x, int y) {
	GridBagConstraints gc = new GridBagConstraints();
	gc.gridx = x;
	gc.gridy = y;
	gc.anchor = GridBagConstraints.WEST;
	gc.fill = GridBagConstraints.HORIZONTAL;
	gc.insets = new Insets(2, 4, 2, 4);
	return gc;
    }

    private int nextRow() {
	// Every added color or number takes the next row, in the order added; row 0 is free for the
	// placeholder label only when nothing was added.
	return colors.size() + props.size();
    }

    private void addColor(String label, final int command) {
	final ColorChoice c = new ColorChoice(command);
	// The row is taken before the add, so the first control goes on row 0.
	int row = nextRow();
	colors.add(c);
	add(new JLabel(label + ":"), constraints(0, row));
	add(c.button, constraints(1, row));
    }

    private void addDouble(String label, MObjectDoubleProp prop) {
	JTextField f = new JTextField(prop.getValue() == null ? ""
		: String.format(Locale.ENGLISH, "%.3f", prop.getValue()), 8);
	f.setName(prop.getActionCommand());
	int row = nextRow();
	props.add(prop);
	fields.add(f);
	add(new JLabel(label + ":"), constraints(0, row));
	add(f, constraints(1, row));
    }

    /**
     * Reads the typed values; a value that is not a number or out of its range is
     * reported to the user.
     *
     * @return <code>true</code> if a field holds a bad value
     */
    public boolean hasBadValue() {
	for (int i = 0; i < props.size(); i++) {
	    String text = fields.get(i).getText().trim();
	    // An empty field, such as one showing mixed values, leaves that property untouched unless
	    // the user types something.
	    if (text.length() == 0) {
		continue; // left as it is (or mixed)
	    }
	    try {
		// NumberFormatException is an IllegalArgumentException, so text that is not a number is
		// also caught here.
		props.get(i).setValue(text);
	    } catch (IllegalArgumentException e) {
		JOptionPane.showMessageDialog(dialog != null ? dialog : sketchPanel,
			e.getMessage(), TITLE, JOptionPane.ERROR_MESSAGE);
		// Checking stops at the first bad field, so fields after it are not read.
		fields.get(i).requestFocus();
		return true;
	    }
	}
	return false;
    }

    /**
     * Applies the changed values to the objects. {@link #hasBadValue()} must have been
     * called first to read the fields.
     */
    public void performChanges() {
	if (sketchPanel == null || mObjects.length == 0) {
	    return;
	}
	MolEditor editor = sketchPanel.getEditor();
	for (ColorChoice c : colors) {
	    if (!c.changed) {
		continue;
	    }
	    for (MObject o : mObjects) {
		// A changed color is sent for every selected object.
		editor.edit(c.command, o, c.color);
	    }
	}
	for (MObjectDoubleProp p : props) {
	    if (!p.isSet()) {
		continue;
	    }
	    // If the property is set but holds no value, getDefaultValueToSet() is used instead.
	    double v = p.getValue() != null ? p.getValue().doubleValue() : p.getDefaultValueToSet();
	    for (MObject o : mObjects) {
		boolean text = o instanceof MTextBox;
		// Font scale goes only to text boxes; every other value goes only to polylines, and text
		// boxes are left out even if they are polylines.
		if (p.getMolEditorCommand() == MolEditor.SET_OBJECT_FONT_SCALE ? text
			: (o instanceof MPolyline && !text)) {
		    editor.edit(p.getMolEditorCommand(), o, v);
		}
	    }
	}
    }

    /**
     * A color button; pressing it opens a color chooser.
     */
    private class ColorChoice implements ActionListener {
	final int command;
	final JButton button = new JButton("  ");
	Color color = null;
	/**
	 * Only the chooser sets this; performChanges() skips a color that is still unchanged.
	 */
	boolean changed = false;

	ColorChoice(int command) {
	    this.command = command;
	    Color c = null;
	    // The button starts with the first non-null color among the objects, not a shared value;
	    // if there is none, it is null.
	    for (MObject o : mObjects) {
		Color oc = command == MolEditor.SET_OBJECT_COLOR ? o.getColor()
		    : command == MolEditor.SET_OBJECT_LINE_COLOR ? o.getLineColor() : o.getBackground();
		if (oc != null) {
		    c = oc;
		    break;
		}
	    }
	    color = c;
	    button.setBackground(c);
	    button.addActionListener(this);
	}

	public void actionPerformed(ActionEvent e) {
	    Color c = JColorChooser.showDialog(dialog != null ? dialog : sketchPanel, TITLE, color);
	    // Null means the chooser was closed without a choice, so the color and changed stay as
	    // they were.
	    if (c != null) {
		color = c;
		changed = true;
		button.setBackground(c);
	    }
	}
    }
}
