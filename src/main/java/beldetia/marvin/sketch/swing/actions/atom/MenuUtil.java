/*
 * Provides shared menu helpers for the atom actions: an integer input dialog and a routine that
 * rebuilds a submenu's popup from a list of actions. fill first removes the old items and stored
 * width properties, then shows a disabled placeholder if the list is empty, a single column when
 * maxRow is -1, or otherwise a GridBag grid filled column by column. Every non-null action becomes
 * a radio menu item bound through ToggleButtonBinding.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.uif.action.support.ToggleButtonBinding;
import beldetia.marvin.uif.resource.BundleUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

class MenuUtil {

	
	private static ResourceBundle bundle = BundleUtil.getBundle(MenuUtil.class.getName(), MenuUtil.class);
	
	private static final String MAX_ARROW_ICON_WIDTH  = "maxArrowIconWidth";
	private static final String MAX_CHECK_ICON_WIDTH  = "maxCheckIconWidth";
	private static final String MAX_ICON_WIDTH        = "maxIconWidth";
	private static final String MAX_TEXT_WIDTH        = "maxTextWidth";
	private static final String MAX_ACC_WIDTH         = "maxAccWidth";
	private static final StringBuffer MAX_ICON_OFFSET = new StringBuffer("maxIconOffset");
	private static final StringBuffer MAX_TEXT_OFFSET = new StringBuffer("maxTextOffset");
	
	private MenuUtil() {
		
	}
	
	public static Integer showIntegerInputDialog(Component parent,String message,String title) {
		return showIntegerInputDialog(parent,message,title,null);
	}
	
	/**
	 * Returns null when the dialog is cancelled or the text is not an integer, so callers treat
	 * both as cancel. The prefix is matched case-insensitively after trimming, e.g. "m 12" with
	 * prefix "M" becomes "12" and returns 12.
	 */
	static Integer showIntegerInputDialog(Component parent,String message,String title, String expectedPrefix) {
		String strVal  = JOptionPane.showInputDialog(parent,message,title,JOptionPane.QUESTION_MESSAGE);
		if(strVal == null) {
			return null;
		}
		strVal = strVal.trim();
		if(expectedPrefix != null && strVal.toUpperCase().startsWith(expectedPrefix.toUpperCase())) {
			strVal = strVal.substring(expectedPrefix.length()).trim();
		}
		try {
			return Integer.parseInt(strVal);
		} catch(NumberFormatException e) {
			return null;
		}
	}
	

	
	public static void fill(JMenu parent,List actions, int maxRow) {
		JPopupMenu menu = parent.getPopupMenu();
		removeAll(menu);
		removeMenuProperties(menu);
		// The empty case returns early with only the placeholder item.
		if(actions.size() == 0) {
			fillEmpty(parent);
			return;
		}
		if(maxRow != -1) {
			fillSpecial(actions,maxRow,menu);
		} else {
			fill(actions,menu);
		}
		// Revalidating and repainting makes the popup show the new items and layout while it is
		// open.
		menu.revalidate();
		menu.repaint();
	}
	
	private static void removeAll(JPopupMenu menu) {
		for(int i = 0; i < menu.getComponentCount(); ++i) {
			//detach the actions from the menu items before removing them
			Component cmp = menu.getComponent(i);
			// setAction(null) removes the listener the item registered on its action, so removed
			// items are no longer tied to shared actions.
			if(cmp instanceof JMenuItem) {
				((JMenuItem)cmp).setAction(null);
			}
		}
		menu.removeAll();
	}
	
	private static void fillSpecial(List actions, int maxRow, JPopupMenu menu) {
		GridBagLayout layout = new GridBagLayout();
		menu.setLayout(layout);
		// The column count is n/maxRow rounded up, and the row count is then spread evenly: for 10
		// actions and maxRow 4, colCount = 13/4 = 3 and rowCount = 12/3 = 4.
		int colCount = (actions.size() + maxRow - 1)/maxRow;
		int rowCount = (actions.size() + colCount - 1)/colCount;
		GridBagConstraints cnst = new GridBagConstraints();
		cnst.weightx = 0.0;
		cnst.fill    = GridBagConstraints.NONE;
		cnst.gridx   = 0;
		cnst.gridy   = 0;
		for(int i = 0; i < actions.size(); ++i) {
			Action act = (Action) actions.get(i);
			if(act != null) {
				JMenuItem item = createItem(act);
				// Constraints are registered on the layout before add, because add itself passes
				// no constraints.
				layout.addLayoutComponent(item,cnst);
				menu.add(item);
			} else {
				// A null action still takes a grid cell through an invisible item, so later items
				// stay in their column.
				JMenuItem item = new JMenuItem();
				item.setVisible(false);
				menu.add(item);
			}
			// Cells fill top to bottom, then continue in the next column.
			if(cnst.gridy < rowCount - 1) {
				++cnst.gridy;
			} else {
				cnst.gridy = 0;
				++cnst.gridx;
			}
		}		
	}
	
	private static void fill(List actions, JPopupMenu menu) {
		// In the single-column form null actions are skipped and take no space.
		for(Iterator it = actions.iterator(); it.hasNext();) {
			Action act = (Action) it.next();
			if(act != null) {
				menu.add(createItem(act));	
			}			
		}		
	}
	
	private static JMenuItem createItem(Action act) {		
		JRadioButtonMenuItem item = new JRadioButtonMenuItem(act);
		ToggleButtonBinding.bind(item, act);
		return item;
	}
	
	private static void fillEmpty(JMenu parent) {
		JMenuItem i = new JMenuItem(bundle.getString("emptyLabel"));
		i.setEnabled(false);
		parent.getPopupMenu().add(i);
	}

	/**
	 * Sets each width and offset key to null on the popup, so no value stored for the old items
	 * remains when the new items are added.
	 */
	private static void removeMenuProperties(JPopupMenu menu) {
		menu.putClientProperty(MAX_ARROW_ICON_WIDTH, null);
		menu.putClientProperty(MAX_CHECK_ICON_WIDTH, null);
		menu.putClientProperty(MAX_ICON_WIDTH, null);
		menu.putClientProperty(MAX_TEXT_WIDTH, null);
		menu.putClientProperty(MAX_ACC_WIDTH, null);
		menu.putClientProperty(MAX_ICON_OFFSET, null);
		menu.putClientProperty(MAX_TEXT_OFFSET, null);
	}
	
}
