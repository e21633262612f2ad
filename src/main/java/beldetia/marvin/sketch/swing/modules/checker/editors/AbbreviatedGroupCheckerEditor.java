/*
 * Edits the abbreviated group checker's two options, whether contracted and whether expanded
 * groups are reported, with two checkboxes under the checker's name. getEditorComponent loads the
 * checkboxes from the item and then lets the base class build or reuse its panel. The checkboxes
 * write each user click straight into the last item loaded, so one editor serves many items in
 * turn.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.modules.checker.items.AbbreviatedGroupCheckerItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Editor of the abbreviated group checker: whether contracted and/or expanded groups are
 * reported.
 */
public class AbbreviatedGroupCheckerEditor extends DefaultCheckerEditor {

    /**
     * The item the checkboxes write into; it is replaced on each getEditorComponent call with a
     * matching item and kept otherwise.
     */
    private AbbreviatedGroupCheckerItem item = null;
    private JPanel controlPanel = null;
    private final JCheckBox contracted = new JCheckBox("Contracted");
    private final JCheckBox expanded = new JCheckBox("Expanded");

    @Override
    public JComponent getEditorComponent(CheckerConfigurationItem item) {
	if (item instanceof AbbreviatedGroupCheckerItem) {
	    this.item = (AbbreviatedGroupCheckerItem) item;
	    // setSelected fires no action event, so loading the item's values does not write them back
	    // through the listeners.
	    contracted.setSelected(this.item.isContracted());
	    expanded.setSelected(this.item.isExpanded());
	}
	return super.getEditorComponent(item);
    }

    @Override
    protected Component getCustomComponent() {
	// Built once, on the base class's first call, and reused for every later item.
	if (controlPanel == null) {
	    controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
	    controlPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
	    controlPanel.setBackground(Color.WHITE);
	    contracted.setOpaque(false);
	    expanded.setOpaque(false);
	    contracted.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    // Guards a click before any abbreviated group item was loaded.
		    if (item != null) {
			item.setContracted(contracted.isSelected());
		    }
		}
	    });
	    expanded.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    if (item != null) {
			item.setExpanded(expanded.isSelected());
		    }
		}
	    });
	    controlPanel.add(contracted);
	    controlPanel.add(expanded);
	}
	return controlPanel;
    }
}
