/*
 * Controller for a popup menu built from an item group. The popup is created through
 * createContainer with a visibility listener attached, and each child controller fills it as menu
 * items. Just before the popup shows, the content is rebuilt if any visible dynamic item exists.
 * When it hides and disposeOnClose is set, the controller disposes itself on a later event-queue
 * turn.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.support.ItemController;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupControllerImpl extends AbstractTopLevelController<JPopupMenu> {

	private PopupMenuListener listener;
	
	/**
	 * When true, the controller is disposed each time the popup closes, so it serves a single
	 * showing.
	 */
	private boolean disposeOnClose;

	public PopupControllerImpl(ItemGroup group, BindingManager bm, ItemControllerFactory factory, boolean disposeOnClose) {
		super(group, factory, bm);
		this.listener = new PopupHandler();
		this.disposeOnClose = disposeOnClose;
		updateBindings();
	}

	public JPopupMenu getComponent() {
		return (JPopupMenu) getContainer();
	}

	@Override
	protected JComponent createContainer() {
		JPopupMenu popup = getMenuFactory().createPopupMenu();
		// The listener is registered on each new popup and removed again in dispose.
		popup.addPopupMenuListener(listener);
		return popup;
	}

	@Override
	protected void fillContainer(ItemController ic) {
		((MenuItemController)ic).fill(getComponent());
	}

	@Override
	protected ItemController createController(Item i) {
		return createMenuController(i);
	}
	
	/**
	 * Unlike the submenu controller there is no dirty flag; only visible dynamic items trigger a
	 * refresh.
	 */
	private boolean needUpdate() {
		return hasVisibleDynamicItem();
	}
	
	private class PopupHandler implements PopupMenuListener {

		public PopupHandler() {
		}

		public void popupMenuCanceled(PopupMenuEvent e) {
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			if (disposeOnClose) {
				// wait until action performed if any before dispose is called
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						PopupControllerImpl.this.dispose();
					}
				});
			}
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			if (needUpdate()) {
				contentChanged();
			}
		}
	}
	
	@Override
	public void dispose() {
		// The listener is detached only if a popup was created.
		if (hasComponent()) {
			getComponent().removePopupMenuListener(listener);
		}
		super.dispose();
	}
}
