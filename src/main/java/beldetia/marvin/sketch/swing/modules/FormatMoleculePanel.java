package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.FontAttrPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The molecule page of the format dialogs: atom label font and color, bond thickness and
 * color. The fonts and the thickness are display settings of the panel; the colors are
 * given to the atoms and bonds of the target (the fragment of the pointed atom or bond,
 * else the selection, else the whole structure) through color sets of the document.
 * Journal styles fill the fields through the callback "loadAttrPanels".
 */
public class FormatMoleculePanel extends JPanel implements CallbackIface {

    private static final long serialVersionUID = 1L;

    /** Points of font size per Angstrom of atom label size. */
    static final double PT_PER_ANGSTROM = 25.0;

    private final SketchPanel sketchPanel;
    private final Object molecule;
    private final JDialog dialog;
    private final ResourceBundle resources;

    private final FontAttrPanel fontPanel;
    private final JCheckBox defaultAtomColor;
    private final JSpinner bondThickness;
    private final JButton bondColorButton;
    private final JCheckBox defaultBondColor;
    private Color bondColor;

    /**
     * @param sketchPanel the panel of the editor
     * @param molecule    the object the dialog was opened on (an atom, a bond or a
     *                    molecule), or <code>null</code> for the selection or the whole
     *                    structure
     * @param dialog      the dialog containing the panel
     */
    public FormatMoleculePanel(SketchPanel sketchPanel, Object molecule, JDialog dialog) {
	this.sketchPanel = sketchPanel;
	this.molecule = molecule;
	this.dialog = dialog;
	this.resources = MolPanel.getResourceBundle(FormatMoleculePanel.class.getName());
	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

	UserSettings us = sketchPanel != null ? sketchPanel.getUserSettings() : null;
	Font font = us != null ? us.getAtomFont() : new Font("SansSerif", Font.PLAIN, 12);
	double atomSize = us != null ? us.getAtomSize() : 0.4;
	double thickness = us != null ? us.getWireThickness() : 0.064;
	Color atomColor = null;
	int[] sets = targetSets();
	MDocument doc = document();
	// In this class -1 means the set has no color, and set 0 is the default set, so only sets
	// above 0 give a starting color.
	if (doc != null && sets[0] > 0 && doc.getAtomSetRGB(sets[0]) != -1) {
	    atomColor = new Color(doc.getAtomSetRGB(sets[0]));
	}
	bondColor = (doc != null && sets[1] > 0 && doc.getBondSetRGB(sets[1]) != -1)
	    ? new Color(doc.getBondSetRGB(sets[1])) : null;

	fontPanel = new FontAttrPanel(resources.getString("atomLabels"),
		FontAttrPanel.FAMILY | FontAttrPanel.STYLE | FontAttrPanel.SIZE | FontAttrPanel.COLOR,
		font.getFamily(), font.getStyle(), atomSize * PT_PER_ANGSTROM, atomColor, 2, 72, null);
	defaultAtomColor = new JCheckBox(resources.getString("defaultColor"), atomColor == null);
	JPanel atoms = new JPanel(new BorderLayout());
	atoms.add(fontPanel, BorderLayout.CENTER);
	atoms.add(defaultAtomColor, BorderLayout.SOUTH);
	add(atoms);

	JPanel bonds = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
	bonds.setBorder(BorderFactory.createTitledBorder(resources.getString("bonds")));
	bonds.add(new JLabel(resources.getString("thickness")));
	// The stored thickness must lie between 0.005 and 1.0, or SpinnerNumberModel throws
	// IllegalArgumentException.
	bondThickness = new JSpinner(new SpinnerNumberModel(thickness, 0.005, 1.0, 0.005));
	bonds.add(bondThickness);
	bondColorButton = new JButton(resources.getString("color"));
	bondColorButton.setForeground(bondColor);
	bondColorButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		Color c = JColorChooser.showDialog(FormatMoleculePanel.this,
			resources.getString("bonds"), bondColor);
		if (c != null) {
		    setBondColor(c);
		}
	    }
	});
	bonds.add(bondColorButton);
	defaultBondColor = new JCheckBox(resources.getString("defaultColor"), bondColor == null);
	bonds.add(defaultBondColor);
	add(bonds);

	JPanel style = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	JButton styleButton = new JButton(resources.getString("loadStyle"));
	styleButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		showJournalStyles();
	    }
	});
	style.add(styleButton);
	add(style);
    }

    /**
     * This keeps the checkbox in step with the color: a null color means the default color.
     */
    private void setBondColor(Color c) {
	bondColor = c;
	bondColorButton.setForeground(c);
	defaultBondColor.setSelected(c == null);
    }

    private void showJournalStyles() {
	CallbackIface d = (CallbackIface) MarvinModule.load("sketch.swing.LoadJournalStyleDialog",
		sketchPanel);
	if (d != null) {
	    d.callback("setSketchPanel", sketchPanel);
	    d.callback("setFormatMoleculePanel", this);
	    d.callback("show", null);
	}
    }

    /**
     * "loadAttrPanels": fills the fields from a journal style, an array of font name,
     * font style ("plain", "bold", "italic", "bold italic"), font size (Double, points),
     * font color, bond thickness (Double, Angstrom) and bond color; a color is
     * <code>null</code> (default), an Integer RGB or a color name / "#rrggbb".
     */
    public Object callback(String cmd, Object obj) {
	if ("loadAttrPanels".equals(cmd) && obj instanceof Object[]) {
	    Object[] a = (Object[]) obj;
	    // The array must hold six entries of the documented types, or a cast fails with
	    // ClassCastException.
	    fontPanel.setSelectedFontFamily((String) a[0]);
	    fontPanel.setSelectedSize(((Number) a[2]).doubleValue());
	    Color fc = toColor(a[3]);
	    fontPanel.setSelectedColor(fc);
	    defaultAtomColor.setSelected(fc == null);
	    bondThickness.setValue(((Number) a[4]).doubleValue());
	    setBondColor(toColor(a[5]));
	    // the style is set last, the combo box of FontAttrPanel has no setter
	    String st = String.valueOf(a[1]).toLowerCase(Locale.ENGLISH);
	    setFontStyle((st.contains("bold") ? Font.BOLD : 0) | (st.contains("italic") ? Font.ITALIC : 0));
	}
	return null;
    }

    private void setFontStyle(int style) {
	for (java.awt.Component c : fontPanel.getComponents()) {
	    if (c instanceof javax.swing.JComboBox
		    && ((javax.swing.JComboBox) c).getItemCount() == 4) {
		((javax.swing.JComboBox) c).setSelectedIndex(style & 3);
	    }
	}
    }

    static Color toColor(Object o) {
	if (o == null) {
	    return null;
	}
	// An Integer is taken as RGB, and any alpha bits are ignored.
	if (o instanceof Integer) {
	    return new Color(((Integer) o).intValue());
	}
	String s = o.toString().trim();
	try {
	    // This accepts "#rrggbb", "0x..." and decimal forms. Otherwise a lowercase java.awt.Color
	    // field name such as "red" is tried, and an unknown name gives null, the default color.
	    return Color.decode(s);
	} catch (NumberFormatException e) {
	    try {
		return (Color) Color.class.getField(s.toLowerCase(Locale.ENGLISH)).get(null);
	    } catch (Exception e2) {
		return null;
	    }
	}
    }

    /**
     * Applies the settings: the label font, size and bond thickness to the panel, the
     * colors to the target atoms and bonds.
     */
    public void applyChanges() {
	if (sketchPanel == null) {
	    return;
	}
	// The font, size and thickness are applied even when there is no document, but the colors need
	// one.
	sketchPanel.setAtomFont(fontPanel.getSelectedFont());
	// This converts points back to Angstrom: 10 pt becomes 0.4.
	sketchPanel.setAtomsize(fontPanel.getSelectedSize() / PT_PER_ANGSTROM);
	sketchPanel.setWireThickness(((Number) bondThickness.getValue()).doubleValue());
	MDocument doc = document();
	if (doc == null) {
	    return;
	}
	Color ac = defaultAtomColor.isSelected() ? null : fontPanel.getSelectedColor();
	Color bc = defaultBondColor.isSelected() ? null : bondColor;
	// The mask drops alpha. Without it, opaque white's getRGB() would be -1, the "no color"
	// marker, and would never match a stored value.
	int aset = ac == null ? 0 : findSet(doc, ac.getRGB() & 0xffffff, true);
	int bset = bc == null ? 0 : findSet(doc, bc.getRGB() & 0xffffff, false);
	if (ac != null) {
	    doc.setAtomSetRGB(aset, ac.getRGB() & 0xffffff);
	}
	if (bc != null) {
	    doc.setBondSetRGB(bset, bc.getRGB() & 0xffffff);
	}
	// Every target atom is moved to the set, including atoms in other color sets. With the default
	// color the set is 0, so atoms return to the default set.
	for (MolAtom a : targetAtoms()) {
	    a.setSetSeq(aset);
	}
	for (MolBond b : targetBonds()) {
	    b.setSetSeq(bset);
	}
	sketchPanel.repaint();
    }

    /**
     * The set (above 0, the default set) with the given color, else the first unused one.
     */
    static int findSet(MDocument doc, int rgb, boolean atom) {
	// Set 0 is the default set and is never chosen. If every set from 1 up is used by another
	// color, the index n past the end is returned, and at least 1. For example, with n = 3, set 1
	// red and set 2 unset, blue gets 2, and it gets 3 if set 2 is also used.
	int n = atom ? doc.getAtomSetSize() : doc.getBondSetSize();
	int free = -1;
	for (int i = 1; i < n; i++) {
	    int c = atom ? doc.getAtomSetRGB(i) : doc.getBondSetRGB(i);
	    if (c == rgb) {
		return i;
	    }
	    if (c == -1 && free < 0) {
		free = i;
	    }
	}
	return free > 0 ? free : Math.max(1, n);
    }

    private MDocument document() {
	return sketchPanel != null && sketchPanel.getEditor() != null
	    ? sketchPanel.getEditor().getDocument() : null;
    }

    /**
     * The structure the dialog formats: the given molecule, or the editor's structure
     * (when the dialog was opened on an atom or bond, its fragment is taken from this).
     */
    private MoleculeGraph targetGraph() {
	if (molecule instanceof MolAtom) {
	    return ((MolAtom) molecule).getParent();
	} else if (molecule instanceof MolBond) {
	    return ((MolBond) molecule).getParent();
	} else if (molecule instanceof MoleculeGraph) {
	    return (MoleculeGraph) molecule;
	}
	return sketchPanel != null && sketchPanel.getEditor() != null
	    ? sketchPanel.getEditor().getMol() : null;
    }

    /**
     * The atoms formatted: the fragment of the pointed atom or bond, else the selected
     * atoms, else all atoms of the structure.
     */
    List<MolAtom> targetAtoms() {
	List<MolAtom> list = new ArrayList<MolAtom>();
	MoleculeGraph g = targetGraph();
	if (g == null) {
	    return list;
	}
	MolAtom start = molecule instanceof MolAtom ? (MolAtom) molecule
	    : molecule instanceof MolBond ? ((MolBond) molecule).getAtom1() : null;
	if (start != null) {
	    list.add(start);
	    // The list is both the queue and the visited set. It grows while the index walks it, so
	    // the whole connected fragment is reached.
	    for (int i = 0; i < list.size(); i++) {
		MolAtom a = list.get(i);
		for (int j = 0; j < a.getBondCount(); j++) {
		    MolAtom b = a.getBond(j).getOtherAtom(a);
		    if (!list.contains(b)) {
			list.add(b);
		    }
		}
	    }
	    return list;
	}
	boolean sel = false;
	// Only the selected atoms are taken when at least one atom is selected. Otherwise all atoms
	// are taken, and an empty structure gives an empty list.
	for (int i = 0; i < g.getAtomCount() && !sel; i++) {
	    sel = g.getAtom(i).isSelected();
	}
	for (int i = 0; i < g.getAtomCount(); i++) {
	    if (!sel || g.getAtom(i).isSelected()) {
		list.add(g.getAtom(i));
	    }
	}
	return list;
    }

    /**
     * The bonds between the formatted atoms.
     */
    List<MolBond> targetBonds() {
	List<MolBond> list = new ArrayList<MolBond>();
	MoleculeGraph g = targetGraph();
	if (g == null) {
	    return list;
	}
	List<MolAtom> atoms = targetAtoms();
	// When every atom is a target, all bonds are taken without the membership checks.
	boolean all = atoms.size() == g.getAtomCount();
	for (int i = 0; i < g.getBondCount(); i++) {
	    MolBond b = g.getBond(i);
	    if (all || (atoms.contains(b.getAtom1()) && atoms.contains(b.getAtom2()))) {
		list.add(b);
	    }
	}
	return list;
    }

    /**
     * The atom and bond sets of the first target atom and bond.
     */
    private int[] targetSets() {
	List<MolAtom> atoms = targetAtoms();
	List<MolBond> bonds = targetBonds();
	// Only the first atom and the first bond decide the colors shown, so mixed sets show the first
	// one's color. Empty lists give 0.
	return new int[] { atoms.isEmpty() ? 0 : atoms.get(0).getSetSeq(),
			   bonds.isEmpty() ? 0 : bonds.get(0).getSetSeq() };
    }
}
