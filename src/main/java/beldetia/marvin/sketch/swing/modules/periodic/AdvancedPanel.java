package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.PeriodicSystemDialogImpl;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * The advanced tab of the periodic table dialog: the query atoms (any atom, hetero atom)
 * and atoms given by text (an alias, an R-group number, a SMARTS atom or a value), made by
 * the {@link CustomPropertyBuilder}s.
 */
public class AdvancedPanel extends JPanel implements PeriodicSystemDialogImpl.ToggleListener {

    private static final long serialVersionUID = 1L;

    /**
     * CUSTOM_TYPES and BUILDERS are parallel arrays. The combo index picks the builder at the same
     * position, so both must keep the same order and length.
     */
    private static final String[] CUSTOM_TYPES = { "Alias", "R-group", "SMARTS", "Value" };
    private static final CustomPropertyBuilder[] BUILDERS = {
	new AliasBuilder(), new RGroupBuilder(), new SmartsBuilder(), new ValueBuilder()
    };

    private final PeriodicSystemPM pm;
    private final ButtonGroup group = new ButtonGroup();
    private final JComboBox typeCombo = new JComboBox(CUSTOM_TYPES);
    private final JTextField textField = new JTextField(12);
    private final JToggleButton setButton = new JToggleButton("Set");
    private final JLabel messageLabel = new JLabel(" ");
    private PeriodicSystemDialogImpl.ToggleListener toggleListener = null;

    public AdvancedPanel(SketchPanel sketchPanel) {
	pm = new PeriodicSystemPM(sketchPanel);
	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

	JPanel query = new JPanel(new GridLayout(1, 2, 4, 4));
	query.setBorder(BorderFactory.createTitledBorder("Query atoms"));
	query.add(createAtomButton(MolAtom.ANY, "A", "Any atom"));
	query.add(createAtomButton(MolAtom.HETERO, "Q", "Hetero atom (not C or H)"));
	add(query);

	JPanel custom = new JPanel(new BorderLayout(4, 4));
	custom.setBorder(BorderFactory.createTitledBorder("Custom atom"));
	JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
	row.add(typeCombo);
	row.add(textField);
	row.add(setButton);
	custom.add(row, BorderLayout.CENTER);
	messageLabel.setForeground(Color.RED);
	custom.add(messageLabel, BorderLayout.SOUTH);
	// The Set button shares one group with the query atom buttons, so at most one of them is
	// selected at a time.
	group.add(setButton);
	ActionListener apply = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		applyCustom();
	    }
	};
	setButton.addActionListener(apply);
	// Pressing Enter in the text field does the same as clicking Set.
	textField.addActionListener(apply);
	add(custom);
    }

    private JToggleButton createAtomButton(int type, String label, String tooltip) {
	AtomAction action = new AtomAction(pm, type);
	action.putValue(AtomAction.NAME, label);
	action.putValue(AtomAction.SHORT_DESCRIPTION, tooltip);
	JToggleButton b = new JToggleButton(action);
	// The component name is the button label, "A" or "Q".
	b.setName(label);
	b.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// Picking a query atom clears any earlier error message and releases the periodic table
		// tab's selection.
		messageLabel.setText(" ");
		releaseOther();
	    }
	});
	group.add(b);
	return b;
    }

    /**
     * Builds the atom of the text with the chosen builder and gives it to the editor;
     * an invalid text is reported and nothing is selected.
     */
    void applyCustom() {
	CustomPropertyBuilder builder = BUILDERS[typeCombo.getSelectedIndex()];
	// The text is trimmed before building. 2 is the coordinate dimension used for a multi-atom
	// result.
	Molecule mol = builder.buildMolecule(textField.getText().trim(), 2);
	// A null result (invalid text) and an empty molecule (empty text) are rejected the same way.
	// The message shows the untrimmed text.
	if (mol == null || mol.getAtomCount() == 0) {
	    group.clearSelection();
	    messageLabel.setText("Invalid " + typeCombo.getSelectedItem() + ": '"
		    + textField.getText() + "'");
	    Toolkit.getDefaultToolkit().beep();
	    return;
	}
	messageLabel.setText(" ");
	// The button is selected explicitly because applyCustom also runs from Enter in the text
	// field, where the toggle was never clicked.
	setButton.setSelected(true);
	releaseOther();
	// The editor gets the molecule only after the other tab's selection is released.
	pm.moleculeSelected(mol);
    }

    private void releaseOther() {
	if (toggleListener != null) {
	    toggleListener.toggleActionPerformed();
	}
    }

    /**
     * The periodic table tab pressed an element: this tab's choice is released.
     */
    public void toggleActionPerformed() {
	// This only clears this tab's buttons. It does not notify back, so the two tabs cannot call
	// each other in a loop.
	group.clearSelection();
    }

    public void setToggleListener(PeriodicSystemDialogImpl.ToggleListener listener) {
	this.toggleListener = listener;
    }

    /**
     * The type chooser of the custom atom (for tests and keyboard use).
     */
    public JComboBox getTypeCombo() {
	return typeCombo;
    }

    public JTextField getTextField() {
	return textField;
    }

    public PeriodicSystemPM getPresentationModel() {
	return pm;
    }
}
