package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.PeriodicSystemDialogImpl;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * The periodic table tab: one toggle button per element in the usual 18-column layout,
 * the lanthanides and actinides in two rows below. The buttons are coloured by the
 * scheme chosen in the combo box (CPK, block, state of aggregation, metal type) with a
 * legend; the element under the mouse is described above the table.
 */
public class PeriodicSystemPanel extends JPanel implements PeriodicSystemDialogImpl.ToggleListener {

    private static final long serialVersionUID = 1L;

    private static final String[] COLOR_MODES = {
	"CPK colors", "Blocks", "State of aggregation", "Metals"
    };
    private static final int LEGEND_SIZE = 6;

    private final PeriodicSystemPM pm;
    private final ButtonGroup group = new ButtonGroup();
    /**
     * The array is indexed by atomic number. Slot 0 is never filled, so its length is LAST_ELEMENT
     * + 1.
     */
    private final JToggleButton[] buttons = new JToggleButton[PeriodicSystem.LAST_ELEMENT + 1];
    private final ElementColorizerHandler colorizer = new ElementColorizerHandler();
    private final AtomIconFactory iconFactory = new AtomIconFactory();
    private final Vector<JLabel> legend = new Vector<JLabel>();
    private final JLabel infoLabel = new JLabel(" ");
    private final JComboBox colorModeCombo = new JComboBox(COLOR_MODES);
    private PeriodicSystemDialogImpl.ToggleListener toggleListener = null;

    public PeriodicSystemPanel(SketchPanel sketchPanel) {
	pm = new PeriodicSystemPM(sketchPanel);
	setLayout(new GridBagLayout());
	setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
	GridBagConstraints gc = new GridBagConstraints();
	gc.insets = new Insets(1, 1, 1, 1);
	for (int z = 1; z <= PeriodicSystem.LAST_ELEMENT; z++) {
	    JToggleButton b = createButton(z);
	    buttons[z] = b;
	    group.add(b);
	    // Groups 1 to 18 go to grid columns 0 to 17.
	    gc.gridx = getColumn(z) - 1;
	    int row = getRow(z);
	    // Periods 1 to 7 go to grid rows 0 to 6. Rows 8 and 9 keep their number, which leaves grid
	    // row 7 for the gap label.
	    gc.gridy = row > 7 ? row : row - 1; // a gap row above the f-block
	    add(b, gc);
	}
	// The blank label keeps grid row 7 occupied. An empty row would take no height in
	// GridBagLayout, and the f-block would sit right under period 7.
	JLabel gap = new JLabel(" ");
	gc.gridx = 0;
	gc.gridy = 7;
	add(gap, gc);

	// The legend covers columns 2 to 11 and rows 0 to 2. No element button sits in that area,
	// because periods 1 to 3 fill only columns 0, 1 and 12 to 17.
	gc.gridx = 2;
	gc.gridy = 0;
	gc.gridwidth = 10;
	gc.gridheight = 3;
	gc.fill = GridBagConstraints.BOTH;
	add(createLegendPanel(), gc);
	// This runs last because it sets the icons on every button and colours the legend, so both
	// must exist first.
	setColorMode(ElementColorizerHandler.CPK_MODE);
    }

    private JToggleButton createButton(final int z) {
	JToggleButton b = new JToggleButton(new AtomAction(pm, z));
	// The text is cleared so the button shows only its icon.
	b.setText(null);
	b.setName(PeriodicSystem.getSymbol(z));
	b.setMargin(new Insets(0, 0, 0, 0));
	// A 28-pixel button with zero margin holds the 24-pixel icon.
	b.setPreferredSize(new Dimension(28, 28));
	b.setFocusPainted(false);
	b.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		if (toggleListener != null) {
		    toggleListener.toggleActionPerformed();
		}
	    }
	});
	b.addMouseListener(new MouseAdapter() {
	    @Override
	    public void mouseEntered(MouseEvent e) {
		// The info line changes on entering a button. It is not cleared when the mouse leaves.
		infoLabel.setText(describe(z));
	    }
	});
	return b;
    }

    private JPanel createLegendPanel() {
	JPanel p = new JPanel(new BorderLayout(4, 4));
	JPanel top = new JPanel(new BorderLayout(4, 0));
	top.add(new JLabel("Color:"), BorderLayout.WEST);
	top.add(colorModeCombo, BorderLayout.CENTER);
	colorModeCombo.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		setColorMode(colorModeCombo.getSelectedIndex());
	    }
	});
	p.add(top, BorderLayout.NORTH);
	JPanel labels = new JPanel(new GridLayout(2, 3, 2, 2));
	for (int i = 0; i < LEGEND_SIZE; i++) {
	    JLabel l = new JLabel();
	    l.setOpaque(true);
	    l.setHorizontalAlignment(JLabel.CENTER);
	    legend.add(l);
	    labels.add(l);
	}
	p.add(labels, BorderLayout.CENTER);
	infoLabel.setHorizontalAlignment(JLabel.CENTER);
	p.add(infoLabel, BorderLayout.SOUTH);
	return p;
    }

    /**
     * "26 Fe Iron 55.845" for the info line.
     */
    static String describe(int z) {
	// The fields are separated by two spaces and the mass has three decimals. describe(26) gives
	// "26  Fe  Iron  55.845" when the name is "Iron" and the mass is 55.845.
	return String.format(Locale.ENGLISH, "%d  %s  %s  %.3f", z, PeriodicSystem.getSymbol(z),
		PeriodicSystem.getName(z), PeriodicSystem.getMass(z));
    }

    /**
     * Colours the buttons and the legend by one of the schemes of
     * {@link ElementColorizerHandler}.
     */
    public void setColorMode(int mode) {
	// The colorizer is set up first, because getIcon and getSelectedIcon read their colours from
	// it.
	colorizer.colorize(legend, mode);
	for (int z = 1; z <= PeriodicSystem.LAST_ELEMENT; z++) {
	    buttons[z].setIcon(iconFactory.getIcon(z, colorizer));
	    buttons[z].setSelectedIcon(iconFactory.getSelectedIcon(z, colorizer));
	}
	// Selecting the combo entry fires its listener, which calls setColorMode again. On that call
	// the index already equals mode, so it stops there. A mode with no combo entry is applied
	// without changing the combo.
	if (colorModeCombo.getSelectedIndex() != mode && mode < COLOR_MODES.length) {
	    colorModeCombo.setSelectedIndex(mode);
	}
	repaint();
    }

    /**
     * Selects the button of the element of a one-atom molecule (the atom being drawn),
     * otherwise none.
     */
    public void setMolecule(Molecule mol) {
	// Anything other than a single atom with a number from 1 to LAST_ELEMENT clears the selection.
	// A special atom such as MolAtom.ANY does the same.
	if (mol != null && mol.getAtomCount() == 1) {
	    MolAtom a = mol.getAtom(0);
	    int z = a.getAtno();
	    if (z >= 1 && z <= PeriodicSystem.LAST_ELEMENT) {
		// The button is in the group, so selecting it deselects any other element.
		buttons[z].setSelected(true);
		return;
	    }
	}
	group.clearSelection();
    }

    /**
     * The other tab pressed one of its buttons: this tab's choice is released.
     */
    public void toggleActionPerformed() {
	group.clearSelection();
    }

    public void setToggleListener(PeriodicSystemDialogImpl.ToggleListener listener) {
	this.toggleListener = listener;
    }

    /**
     * The button of an element.
     */
    public JToggleButton getButton(int atno) {
	// atno must be from 1 to LAST_ELEMENT. Index 0 gives null, and a larger number throws
	// ArrayIndexOutOfBoundsException.
	return buttons[atno];
    }

    /**
     * Row of an element in the table: its period (1 to 7), 8 for the lanthanides (57-71)
     * and 9 for the actinides (89-103).
     */
    public static int getRow(int atno) {
	// The f-block is tested before the period ranges. Otherwise 57 to 71 would fall into period 6
	// and 89 to 103 into period 7.
	if (atno >= 57 && atno <= 71) {
	    return 8;
	}
	if (atno >= 89 && atno <= 103) {
	    return 9;
	}
	if (atno <= 2) {
	    return 1;
	} else if (atno <= 10) {
	    return 2;
	} else if (atno <= 18) {
	    return 3;
	} else if (atno <= 36) {
	    return 4;
	} else if (atno <= 54) {
	    return 5;
	} else if (atno <= 86) {
	    return 6;
	}
	return 7;
    }

    /**
     * Column of an element in the table: its group (1 to 18); in the lanthanide and
     * actinide rows the elements fill columns 3 to 17.
     */
    public static int getColumn(int atno) {
	if (atno >= 57 && atno <= 71) {
	    // La 57 goes to column 3, and Lu 71 to column 17. The actinides map the same way from 89.
	    return atno - 57 + 3;
	}
	if (atno >= 89 && atno <= 103) {
	    return atno - 89 + 3;
	}
	switch (getRow(atno)) {
	case 1:
	    return atno == 1 ? 1 : 18;
	case 2:
	case 3: {
	    // Columns 1 and 2 take the s-block, and the rest shift by 10 to columns 13 to 18. Li 3
	    // goes to 1, B 5 to 3 + 10 = 13, Ne 10 to 18, and Al 13 to 13.
	    int off = atno - (atno <= 10 ? 2 : 10);
	    return off <= 2 ? off : off + 10;
	}
	case 4:
	    // K 19 goes to column 1, and Kr 36 to column 18.
	    return atno - 18;
	case 5:
	    return atno - 36;
	default: {
	    // The f-block never reaches this point, so 14 is subtracted after the s-block. Cs 55 goes
	    // to 1, Hf 72 to 18 - 14 = 4, Rn 86 to 18, and Rf 104 to 4.
	    int off = atno - (atno <= 86 ? 54 : 86);
	    return off <= 2 ? off : off - 14;
	}
	}
    }
}
