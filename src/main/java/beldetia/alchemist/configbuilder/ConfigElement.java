package beldetia.alchemist.configbuilder;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * One element of a configuration built in an Alchemist configuration builder (for example a
 * task of a Standardizer configuration). Elements report their changes as property change
 * events and can be copied with {@link #cloneElement()}.
 */
public abstract class ConfigElement implements Cloneable {

	private String tooltip;

	/**
	 * Not final, because cloneElement gives the copy its own support.
	 */
	private PropertyChangeSupport support = new PropertyChangeSupport(this);

	/**
	 * @param tooltip the short description of the element, shown as the title of its editor
	 */
	protected ConfigElement(String tooltip) {
		this.tooltip = tooltip;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		support.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		support.removePropertyChangeListener(l);
	}

	public void addPropertyChangeListener(String property, PropertyChangeListener l) {
		support.addPropertyChangeListener(property, l);
	}

	public void removePropertyChangeListener(String property, PropertyChangeListener l) {
		support.removePropertyChangeListener(property, l);
	}

	protected void firePropertyChange(String property, Object oldValue, Object newValue) {
		support.firePropertyChange(property, oldValue, newValue);
	}

	/**
	 * Copies the element. The copy has no listeners; subclasses copy their mutable values in
	 * {@link #copyValues(ConfigElement)}.
	 *
	 * @return the copy
	 */
	public ConfigElement cloneElement() {
		try {
			// super.clone copies the support reference. That support still names the original as
			// event source and holds the original's listeners, so it is replaced before the copy
			// is used.
			ConfigElement c = (ConfigElement) super.clone();
			c.support = new PropertyChangeSupport(c);
			// Until copyValues replaces them, mutable values are still shared with the original.
			copyValues(c);
			return c;
		} catch (CloneNotSupportedException e) {
			// Object.clone throws this only for classes that do not implement Cloneable, and this
			// class does.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Hook of {@link #cloneElement()}: gives the copy its own copies of mutable values. Does
	 * nothing by default.
	 *
	 * @param copy the shallow copy
	 */
	protected void copyValues(ConfigElement copy) {
	}
}
