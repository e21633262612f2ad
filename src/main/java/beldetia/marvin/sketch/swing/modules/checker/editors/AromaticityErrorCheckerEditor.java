/*
 * Edits which aromaticity model the aromaticity error checker uses, with one radio button per
 * option value under the checker's name. The buttons sit in one group, so selecting one clears the
 * others, and a click stores its option in the last item loaded. getEditorComponent builds the
 * buttons before selecting the item's option, then lets the base class build or reuse its panel.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.modules.checker.items.AromaticityErrorCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.AromaticityErrorCheckerItem.AromaticityOption;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Editor of the aromaticity error checker: which aromaticity model the molecule is
 * checked against (general, basic or loose).
 */
public class AromaticityErrorCheckerEditor extends DefaultCheckerEditor {

    private AromaticityErrorCheckerItem item = null;
    private JPanel controlPanel = null;
    /**
     * Indexed by the option's ordinal, matching how buttons are stored and looked up.
     */
    private final JRadioButton[] buttons = new JRadioButton[AromaticityOption.values().length];

    @Override
    public JComponent getEditorComponent(CheckerConfigurationItem item) {
	if (item instanceof AromaticityErrorCheckerItem) {
	    this.item = (AromaticityErrorCheckerItem) item;
	    // Fills the button array first; on the first call every entry is still null and the next
	    // line would fail.
	    getCustomComponent();
	    buttons[this.item.getType().ordinal()].setSelected(true);
	}
	return super.getEditorComponent(item);
    }

    @Override
    protected Component getCustomComponent() {
	if (controlPanel == null) {
	    controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
	    controlPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
	    controlPanel.setBackground(Color.WHITE);
	    ButtonGroup group = new ButtonGroup();
	    for (final AromaticityOption o : AromaticityOption.values()) {
		// English lowercasing keeps labels the same in every locale; a constant named BASIC
		// becomes "basic", then "Basic".
		String name = o.name().toLowerCase(Locale.ENGLISH);
		JRadioButton b = new JRadioButton(Character.toUpperCase(name.charAt(0)) + name.substring(1));
		b.setOpaque(false);
		b.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			// Guards a click before any aromaticity item was loaded.
			if (item != null) {
			    item.setType(o);
			}
		    }
		});
		buttons[o.ordinal()] = b;
		group.add(b);
		controlPanel.add(b);
	    }
	}
	return controlPanel;
    }
}
