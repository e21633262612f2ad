package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.checker.editor.CheckerEditor;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows a checker as its icon and name; subclasses add their option controls below
 * through {@link #getCustomComponent()}. One component per editor instance is reused
 * for every item, as with cell renderers.
 */
public class DefaultCheckerEditor implements CheckerEditor {

	private JPanel panel = null;
	private JLabel label = null;

	/**
	 * Built on the first call only. Later calls change just the name and icon, so
	 * getCustomComponent is asked once per editor.
	 */
	public JComponent getEditorComponent(CheckerConfigurationItem item) {
		if (panel == null) {
			panel = new JPanel(new BorderLayout());
			panel.setOpaque(true);
			panel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
			label = new JLabel();
			label.setIconTextGap(6);
			panel.add(label, BorderLayout.NORTH);
			// Called during the first getEditorComponent, when the subclass is already fully made.
			Component custom = getCustomComponent();
			if (custom != null) {
				panel.add(custom, BorderLayout.CENTER);
			}
		}
		label.setText(item.getName());
		label.setIcon(item.getIcon());
		return panel;
	}

	/**
	 * The option controls shown under the name, <code>null</code> if the checker has
	 * none.
	 */
	protected Component getCustomComponent() {
		return null;
	}
}
