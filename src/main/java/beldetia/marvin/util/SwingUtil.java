/*
 * Builds Swing menu items, menus and actions whose labels come from a ResourceBundle. A label
 * written as 'X'Label sets the text to Label and uses X as the mnemonic; any other label is used
 * as the text unchanged. createMenuItem and createMenu both go through initButton, while
 * initAction applies the same parsing to an Action. The class also makes keystrokes with the
 * platform's menu shortcut modifier, titled sub-panels with padding, and top-left GridBag
 * constraints.
 */
package beldetia.marvin.util;

import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import java.io.Serializable;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Top-level class for OS-dependent initializations.
 */
public class SwingUtil implements Serializable {

	private static final long serialVersionUID = -1600625160321014724L;

	private transient JMenuItem menuItemToInitCtrlShortcutForMac;

	/**
	 * Does nothing.
	 */
	public static void initInApplet() {
	}

	/**
	 * @return command key (Apple) or Ctrl key (Windows)
	 */
	public static KeyStroke getCommandKeyStroke(int keyCode) {
		// The toolkit's menu shortcut mask is the platform's usual accelerator modifier, such as
		// Command on macOS or Ctrl on Windows.
		return KeyStroke.getKeyStroke(
			keyCode,
			Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
	}

	public static JMenuItem createMenuItem(ResourceBundle res,
									String key,
									Class miClass,
									boolean useDefaultMnemonic) {
		JMenuItem mi;
		try {
			// miClass needs a public no-argument constructor. Any exception here or in initButton,
			// such as a missing bundle key, makes the method return null, so createMenu can return
			// null too.
			mi = (JMenuItem) miClass.newInstance();
			initButton(mi, res, key, useDefaultMnemonic);
		} catch (Exception ex) {
			mi = null;
		}
		return mi;
	}

	public static JMenuItem createMenuItem(ResourceBundle res,
									String key,
									boolean useDefaultMnemonic) {
		return createMenuItem(res, key, JMenuItem.class, useDefaultMnemonic);
	}

	public static JMenuItem createMenuItem(ResourceBundle res, String key) {
		return createMenuItem(res, key, JMenuItem.class, true);
	}

	public static JMenu createMenu(ResourceBundle res, String key) {
		return (JMenu) createMenuItem(res, key, JMenu.class, true);
	}

	public static JMenu createMenu(ResourceBundle res,
									String key,
									boolean useDefaultMnemonic) {
		return (JMenu) createMenuItem(res, key, JMenu.class, useDefaultMnemonic);
	}

	public static void initButton(AbstractButton btn, ResourceBundle res, String key) {
		initButton(btn, res, key, true);
	}

	public static void initButton(AbstractButton btn, ResourceBundle res,
								String key, boolean useDefaultMnemonic) {
		String s = res.getString(key);
		// For example, "'F'File" has length 7 and a quote at index 2, so the text is "File" and
		// the mnemonic is 'F'. A bare "'F'" has length 3 and is shown literally.
		if (s.startsWith("'") && s.length()>3 && s.charAt(2)=='\'') {
			btn.setText(s.substring(3));
			if (useDefaultMnemonic) {
				btn.setMnemonic(s.charAt(1));
			}
		} else {
			btn.setText(s);
		}
	}

	public static void initAction(Action a, ResourceBundle res,
										String key, KeyStroke accel) {
		String s = res.getString(key);
		if (s.startsWith("'") && s.length()>3 && s.charAt(2)=='\'') {
			a.putValue(a.NAME, s.substring(3));
			// Unlike initButton, the mnemonic is upper-cased first, so "'f'file" stores the key
			// code 70 ('F').
			a.putValue(a.MNEMONIC_KEY,
						new Integer(Character.toUpperCase(s.charAt(1))));
		} else {
			a.putValue(a.NAME, s);
		}
		if (accel != null) {
			a.putValue(a.ACCELERATOR_KEY, accel);
		}
	}

	/** 
	 * Does nothing.
	 */
	public static void initCtrlShortcutForMac(JMenuItem mi) {
	}

	public static void decorateSubPanel(JPanel p, String title) {
		// The empty inner border adds 5 pixels of padding on the left, bottom and right, and none
		// at the top, under the title.
		p.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(title),
				BorderFactory.createEmptyBorder(0, 5, 5, 5)));
	}

	public static JPanel createSubPanel(String title) {
		JPanel p = new JPanel();
		decorateSubPanel(p, title);
		return p;
	}

	public static GridBagConstraints createTopLeftConstraints() {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.NONE;
		return c;
	}

}
