/*
 * Shows a submenu whose entries come from a DynamicMenuProvider and are rebuilt every time the
 * submenu is opened. getMenuItem builds a JMenu backed by this action and attaches a MenuHandler,
 * which calls MenuUtil.fill with the provider's current actions and the row limit. For popups,
 * createLocalInstance asks the delegate for a context-specific action and, if that action can
 * itself supply items, wraps it in a new CustomMenuAction with the same panel and row limit.
 * setSketchPanel passes the panel on to the delegate when it accepts one.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.sketch.swing.actions.SketchPanelAware;
import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class CustomMenuAction extends AbstractSketchAction implements ComponentProvider.MenuItemProvider, PopupActionProvider {
	
	/**
	 * -1 means no row limit: MenuUtil.fill then lists the items in a single column instead of a
	 * grid.
	 */
	private int maxRowCount = -1;
	
	private DynamicMenuProvider delegate;
	
	public CustomMenuAction(DynamicMenuProvider prov) {
		this(prov,-1);
	}
	
	public CustomMenuAction(DynamicMenuProvider prov, int maxRow) {
		init(prov,maxRow);
	}
	
	public CustomMenuAction(SketchPanel panel,DynamicMenuProvider prov) {
		this(panel,prov,-1);
	}
	
	public CustomMenuAction(SketchPanel panel,DynamicMenuProvider prov, int maxRow) {
		super(panel);
		init(prov,maxRow);
	}
	
	private void init(DynamicMenuProvider prov,int maxRow) {
		this.delegate = prov;
		this.maxRowCount = maxRow;
	}
	
	/**
	 * The delegate builds the menu items, so it needs the same panel as this action.
	 */
	public void setSketchPanel(SketchPanel sketch) {
		super.setSketchPanel(sketch);
		if(delegate instanceof SketchPanelAware) {
			((SketchPanelAware)delegate).setSketchPanel(sketch);
		}
	}

	public JMenuItem getMenuItem() {
		// The JMenu takes its name and enabled state from this action.
		JMenu menu =  new JMenu(this);
		// Each JMenu gets its own handler, so menus built from the same action refill themselves
		// independently.
		menu.addMenuListener(new MenuHandler(maxRowCount,delegate));
		return menu;
	}
	
	/**
	 * If the delegate cannot make popup instances, this shared action is used as it is.
	 */
	public Action createLocalInstance(Context context) {
		if(delegate instanceof PopupActionProvider) {
			Action action = ((PopupActionProvider)delegate).createLocalInstance(context);
			if(action instanceof DynamicMenuProvider) {
				return new CustomMenuAction(getPanel(),(DynamicMenuProvider)action,maxRowCount);
			}
			return action;
		}
		return this;
	}
	
	/**
	 * Selecting the submenu only opens it; each item runs its own action.
	 */
	public void actionPerformed(ActionEvent e) {		
	}
	
	private static class MenuHandler implements MenuListener {

		private int maxRow;
		private DynamicMenuProvider provider;
		private Action[] currentActions;
		
		public MenuHandler(int maxRow,DynamicMenuProvider prov) {
			this.maxRow = maxRow;
			this.provider = prov;
		}

		public void menuCanceled(MenuEvent e) {
		}

		public void menuDeselected(MenuEvent e) {
		}

		/**
		 * Items are fetched again on every open, so they match the current state of the provider
		 * rather than the state when the menu was built.
		 */
		public void menuSelected(MenuEvent e) {
			JMenu menu = (JMenu) e.getSource();
			currentActions = provider.getMenuItems();
			MenuUtil.fill(menu,Arrays.asList(currentActions),maxRow);
		}
		
	}

}
