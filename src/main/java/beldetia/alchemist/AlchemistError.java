package beldetia.alchemist;

import java.awt.Component;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows an error of an Alchemist application: the short message, the exception's message and,
 * in a scrollable area, its stack trace.
 */
public final class AlchemistError {

	private AlchemistError() {
	}

	/**
	 * Shows the error dialog.
	 *
	 * @param parent the parent component of the dialog
	 * @param shortMessage what the application was doing
	 * @param e the error, may be null
	 */
	public static void showError(Component parent, String shortMessage, Exception e) {
		String text = shortMessage;
		Object message = text;
		// With a null exception only the short message is shown. The stack trace area appears only
		// when an exception is given.
		if (e != null) {
			if (e.getMessage() != null) {
				// A null exception message is left out, so the dialog never shows the text "null"
				// after the colon.
				text = text + ":\n" + e.getMessage();
			}
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			JTextArea area = new JTextArea(trace.toString(), 8, 50);
			area.setEditable(false);
			// JOptionPane shows the array elements one below the other: the text first, then the
			// scrollable trace.
			message = new Object[] {text, new JScrollPane(area)};
		}
		JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
	}
}
