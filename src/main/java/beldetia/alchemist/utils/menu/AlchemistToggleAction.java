package beldetia.alchemist.utils.menu;

import beldetia.alchemist.AlchemistApplication;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * A checkable action of an Alchemist application bound to a boolean application property:
 * performing it flips its selected state and reports the new state through
 * {@link #toggled(AlchemistApplication, boolean)}; changes of the property fired by the
 * application set the selected state back.
 */
public abstract class AlchemistToggleAction extends AbstractAction implements AlchemistAction {

	private static final long serialVersionUID = 1L;

	private boolean listening;

	private final PropertyChangeListener listener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			// Any new value other than Boolean.TRUE, null included, clears the selection.
			putValue(Action.SELECTED_KEY, Boolean.TRUE.equals(evt.getNewValue()));
		}
	};

	/**
	 * @return the application property this action follows
	 */
	protected abstract String getPropertyName();

	/**
	 * Called when the user toggles the action.
	 *
	 * @param app the application
	 * @param selected the new state
	 */
	protected abstract void toggled(AlchemistApplication app, boolean selected);

	/**
	 * Registers the action on its application (stored in it by the configurer) so that it
	 * follows the property. Called once by the configurer; later calls do nothing.
	 */
	public void initializeListener() {
		AlchemistApplication app = (AlchemistApplication) getValue(AlchemistApplication.PROPERTY_KEY_APP_INSTANCE);
		// Before the configurer stores the application nothing is registered, and a later call can
		// still register. The flag prevents a second registration.
		if (app != null && !listening) {
			app.addPropertyChangeListener(getPropertyName(), listener);
			listening = true;
		}
	}

	public boolean isSelected() {
		return Boolean.TRUE.equals(getValue(Action.SELECTED_KEY));
	}

	public void actionPerformed(ActionEvent e) {
		// a bound check box has already flipped the state; other sources flip it here
		boolean selected = e.getSource() instanceof AbstractButton
				? ((AbstractButton) e.getSource()).isSelected() : !isSelected();
		// Setting SELECTED_KEY updates the buttons bound to this action.
		putValue(Action.SELECTED_KEY, selected);
		// app is null if the configurer has not stored the application.
		toggled((AlchemistApplication) getValue(AlchemistApplication.PROPERTY_KEY_APP_INSTANCE), selected);
	}
}
