/*
 * Builds a Swing submenu for an item group and keeps it in step with the group's contents. The
 * JMenu is created on the first fill call and bound through the provider. Its items are then
 * regenerated from the child controllers. A content change clears the menu and marks it dirty. In
 * lazy mode, which is the default, the rebuild waits until the menu is selected. At that point the
 * listener rebuilds it if it is dirty or a visible dynamic item exists. dispose detaches the
 * listener and releases the binding, so a later fill creates a fresh menu.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.support.AbstractGroupController;
import beldetia.marvin.uif.controller.support.ItemController;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;

import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class MenuController extends AbstractGroupController implements MenuItemController {
	
	private MenuFactory menuFactory;

	/** the menu component - can be null! */
	private JMenu menu;
	
	private final BindingProvider provider;
	
	private MenuHandler menuHandler;
	
	/**
	 * True while the menu's items no longer match the group; set on creation and on every content
	 * change, cleared only at the end of update.
	 */
	private boolean dirty;
	
	private boolean lazyUpdate;
	
	public MenuController(ItemGroup g, ItemControllerFactory factory, BindingProvider provider, MenuFactory menuFactory) {
		super(g, factory);
		this.lazyUpdate = true;
		this.provider = provider;
		this.menuFactory = menuFactory;
		this.menuHandler = new MenuHandler();
	}

	/**
	 * The first call creates and binds the menu and marks it dirty, so the first selection fills
	 * it; with lazy updating off it is filled at once instead.
	 */
	private JMenu getComponent() {
		if (menu == null) {
			menu = menuFactory.createMenu();
			this.provider.bind(menu);
			this.dirty = true;
			if (!isLazyUpdate()) {
				update();
			}
			menu.addMenuListener(menuHandler);
		}
		return menu;
	}
	
	private boolean hasComponent() {
		return menu != null;
	}

	/** Responsible to update the menu representation when the
	 * ActionGroup contents are changed.
	 */
	protected void contentChanged() {
		// The menu may not exist yet; it is marked dirty when first created.
		if (hasComponent()) {
			// Stale items are removed at once even in lazy mode, so an unrebuilt menu shows
			// nothing outdated.
			menu.removeAll();
		}
		dirty = true;
		if (isLazyUpdate()) {
			return;
		}
		update();
	}
	
	/** Regenerate the menu from ItemGroup contents. The presence of 
	 * the component is checked too.
	 *
	 */
	private void update() {
		if (!hasComponent()) {
			return;
		}
		menu.removeAll();
		// Each child controller appends its own items to this menu, in the order of the normalized
		// list.
		for (MenuItemController c : (List<MenuItemController>) getNormalizedControllerList()) {
			c.fill(menu);
		}
		updateSeparators(menu.getPopupMenu());
		menu.revalidate();
		menu.repaint();
		// Hides the whole submenu when none of its components is visible and no dynamic item is
		// visible, for example a group whose items are all hidden.
		menu.setVisible(hasVisibleMenuComponent() || hasVisibleDynamicItem());
		dirty = false;
	}

	private boolean hasVisibleMenuComponent() {
		for (int i = 0; i < menu.getMenuComponentCount(); i++) {
			if (menu.getMenuComponent(i).isVisible()) {
				return true;
			}
		}
		return false;
	}

	public void fill(JMenu menu) {
		menu.add(getComponent());
	}

	public void fill(JMenuBar b) {
		b.add(getComponent());
	}

	public void fill(JPopupMenu p) {
		p.add(getComponent());
	}

	public boolean isDynamic() {
		return false;
	}
	
	/**
	 * Dynamic items force a rebuild on every selection even when the group content has not
	 * changed.
	 */
	private boolean needUpdate() {
		return hasVisibleDynamicItem() || dirty;	
	}
	
	public void dispose() {
		super.dispose();
		if (hasComponent()) {
			menu.removeMenuListener(menuHandler);
			provider.release(menu);
			// Clearing the reference makes hasComponent false, so later content changes only set
			// dirty and the next fill builds a new menu.
			menu = null;
		}
	}
	
	void setMenuFactory(MenuFactory menuFactory) {
		this.menuFactory = menuFactory;
	}
	
	MenuFactory getMenuFactory() {
		return menuFactory;
	}

	@Override
	protected ItemController createController(Item i) {
		return createMenuController(i);
	}
	
	void setLazyUpdate(boolean lazy) {
		this.lazyUpdate = lazy;
	}

	boolean isLazyUpdate() {
		return lazyUpdate;
	}
	
	private class MenuHandler implements MenuListener {
		public void menuCanceled(MenuEvent e) {
		}
		public void menuDeselected(MenuEvent e) {
		}
		/**
		 * Runs when the menu is selected, so the items are current before its popup is shown.
		 */
		public void menuSelected(MenuEvent e) {
			if (needUpdate()) {
				update();
			}
		}
	}
}
