package beldetia.alchemist.utils;

import beldetia.alchemist.AlchemistApplication;
import beldetia.license.LicenseHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The license manager shown as an inner dialog of an Alchemist application: the license state of
 * the products the Alchemist tools use, and a close button bound to the application's close
 * action.
 */
public class AlchemistApplicationLicenseHandlerInnerDialog extends JPanel {

	private static final long serialVersionUID = 1L;

	/** The products whose license state is listed. */
	static final String[] PRODUCTS = {"Standardizer", "Structure Checker", "Structure search"};

	private final AlchemistApplication application;

	private final DefaultTableModel model = new DefaultTableModel(new Object[] {"Product", "License"}, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			// Cells are read-only because the table only displays license state; editing a row
			// would change nothing.
			return false;
		}
	};

	/**
	 * @param application the application showing the dialog
	 * @param closeAction the action of the close button
	 */
	public AlchemistApplicationLicenseHandlerInnerDialog(AlchemistApplication application, AbstractAction closeAction) {
		super(new BorderLayout(4, 4));
		this.application = application;
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
				BorderFactory.createEmptyBorder(8, 8, 8, 8)));
		add(new JLabel("License manager"), BorderLayout.NORTH);
		add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton close = new JButton(closeAction);
		// This text replaces any name the close action carries.
		close.setText("Close");
		buttons.add(close);
		add(buttons, BorderLayout.SOUTH);
		// Filled once here so the table already has rows before the panel is first shown.
		refresh();
	}

	/**
	 * Reads the license state of the products again.
	 */
	public void refresh() {
		// Clears old rows first so that each refresh leaves exactly one row per product rather
		// than appending.
		model.setRowCount(0);
		LicenseHandler lh = LicenseHandler.getInstance();
		for (String p : PRODUCTS) {
			model.addRow(new Object[] {p, lh.isLicensed(p) ? "licensed" : "no license"});
		}
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Reads the licenses again on every show, so a change made while the panel was hidden
			// is listed.
			refresh();
		}
		super.setVisible(visible);
	}

	public AlchemistApplication getApplication() {
		return application;
	}
}
