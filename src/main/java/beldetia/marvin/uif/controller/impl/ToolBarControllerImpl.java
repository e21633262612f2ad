/*
 * Controller for a toolbar built from a ToolBarGroup. The button mode, large-icon and enabled
 * settings feed a ConfigurationContext, and each setter calls updateBindings. A listener on the
 * group reacts to "style" and "visible" property changes. Content changes made while the group is
 * hidden are deferred through a dirty flag and replayed when visibility changes. Disabling the
 * toolbar also turns off floating and keeps the previous floatable value in a client property
 * until it is enabled again.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.controller.StyledController;
import beldetia.marvin.uif.controller.impl.binding.Binding;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.impl.binding.Bindings;
import beldetia.marvin.uif.controller.impl.binding.ConfigurationContext;
import beldetia.marvin.uif.controller.support.ItemController;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.ToolBarItemController;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JToolBar;

class ToolBarControllerImpl extends AbstractTopLevelController<JToolBar> implements StyledController<JToolBar> {

	/**
	 * Private key object for the client property, so it cannot clash with any other client
	 * property key.
	 */
	private static final Object FLOATABLE_MEMENTO = new Object();
	/**
	 * Binds the bar's name and visibility to the group's display properties; released in dispose.
	 */
	private Binding binding;
	private boolean useLargeIcons = true;
	private boolean enabled = true;
	/**
	 * Set when a content change arrived while the group was hidden.
	 */
	private boolean dirty;
	
	private PropertyChangeListener listener;

	public ToolBarControllerImpl(ToolBarGroup group, BindingManager manager, ItemControllerFactory factory) {
		super(group, factory, manager);
		// Registered on the group here and removed in dispose.
		this.listener = new StyleChangeHandler(this, group);
		group.addPropertyChangeListener(listener);
		updateBindings();
	}

	@Override
	protected ItemController createController(Item i) {
		return getFactory().createToolBarController(i);
	}

	@Override
	protected void fillContainer(ItemController ic) {
		((ToolBarItemController)ic).fill(getComponent());
	}


	@Override
	protected JComponent createContainer() {
		JToolBar bar = getButtonFactory().createToolBar();
		binding = Bindings.bindNameAndVisibility(bar, getToolBarGroup().getDisplayProperties(), getContext());
		// Applies the current enabled state at creation, so a bar created while disabled starts
		// out not floatable.
		updateContainer(bar, isEnabled());
		return bar;
	}


	@Override
	protected ConfigurationContext getContext() {
		// button mode 1 hides the icons, button mode 0 hides the texts
		return new ConfigurationContext(getShowMenuIcons(), getShowMnemonic(), getButtonMode() != 1, getButtonMode() != 0, getUseLargeIcons(), isEnabled());
	}

	public JToolBar getComponent() {
		return (JToolBar) getContainer();
	}

	private ToolBarGroup getToolBarGroup() {
		return (ToolBarGroup) getGroup();
	}

	public int getButtonMode() {
		return getToolBarGroup().getButtonStyle();
	}

	public void setButtonMode(int mode) {
		getToolBarGroup().setButtonStyle(mode);
		updateBindings();
	}

	public boolean getUseLargeIcons() {
		return this.useLargeIcons;
	}

	public void setUseLargeIcons(boolean useLargeIcons) {
		this.useLargeIcons = useLargeIcons;
		updateBindings();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean b) {
		this.enabled = b;
		updateBindings();
		// Only an existing toolbar is touched; a toolbar created later gets the state from
		// createContainer.
		if (hasComponent()) {
			updateContainer(getComponent(), b);
		}
	}

	/**
	 * Responsible to update the toolbar representation when the
	 * ActionGroup contents are changed.
	 */
	@Override
	protected void contentChanged() {
		// Without a toolbar there is nothing to refresh.
		if (!hasComponent()) {
			return;
		}
		if (getGroup().isVisible()) {
			dirty = false;
			super.contentChanged();
		} else {
			// Deferred while the group is hidden; visibilityChanged replays it.
			dirty = true;
		}
	}

	protected void visibilityChanged() {
		if (!dirty) {
			return;
		}
		// contentChanged checks visibility again, so if the group is still hidden the flag simply
		// stays set.
		contentChanged();
	}

	/**
	 * Example: a floatable bar that is disabled stores TRUE and becomes not floatable; disabling
	 * it again keeps TRUE instead of storing false; enabling restores floatable true and clears
	 * the property.
	 */
	private void updateContainer(JToolBar toolbar, boolean b) {
		toolbar.setEnabled(b);
		if (b) {
			if (toolbar.getClientProperty(FLOATABLE_MEMENTO) != null) {
				Boolean floatable = (Boolean) toolbar.getClientProperty(FLOATABLE_MEMENTO);
				toolbar.putClientProperty(FLOATABLE_MEMENTO, null);
				toolbar.setFloatable(floatable);
			}
		} else {
			if (toolbar.getClientProperty(FLOATABLE_MEMENTO) == null) {
				toolbar.putClientProperty(FLOATABLE_MEMENTO, toolbar.isFloatable());
			}
			toolbar.setFloatable(false);
		}
	}

	/**
	 * Releases the binding and detaches the group listener before the base class disposes the
	 * rest.
	 */
	public void dispose() {
		if (binding != null) {
			binding.release();
		}
		if (getToolBarGroup() != null) {
			getToolBarGroup().removePropertyChangeListener(listener);
		}
		super.dispose();
	}

	private static class StyleChangeHandler extends WeakPropertyChangeListener {

		public StyleChangeHandler(ToolBarControllerImpl owner, ToolBarGroup g) {
			super(owner, g);
		}

		protected void propertyChanged(Object owner, Object source, PropertyChangeEvent evt) {
			// A null property name means several properties changed, so both the style and the
			// visibility handling run.
			if (evt.getPropertyName() == null || evt.getPropertyName().equals("style")) {
				((ToolBarControllerImpl) owner).updateBindings();
			}
			if (evt.getPropertyName() == null || evt.getPropertyName().equals("visible")) {
				((ToolBarControllerImpl) owner).visibilityChanged();
			}
		}
	}
}
