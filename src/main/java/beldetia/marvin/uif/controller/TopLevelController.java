package beldetia.marvin.uif.controller;

import javax.swing.JComponent;

/**
 * This interface represents a top level controller for building UIF menubar,
 * popupmenu and toolbar components.
 *
 * @param <E> The component that is managed by this controller implementation.
 */
public interface TopLevelController<E extends JComponent> {

    /**
     * Returns the component that collects the components managed by this controller.
     *
     * @return The component that collects the components managed by this controller.
     */
    public E getComponent();

    /**
     * Returns true if the menu icons are shown.
     *
     * @return true if the menu icons are shown.
     */
    public boolean getShowMenuIcons();

    /**
     * Sets whether the menu icons are shown.
     *
     * @param showMenuIcons Whether the menu icons are shown.
     */
    public void setShowMenuIcons(boolean showMenuIcons);

    /**
     * Returns true if the mnemonics should be shown.
     *
     * @return true if the mnemonics should be shown.
     */
    public boolean getShowMnemonic();

    /**
     * Sets whether the mnemonics should be shown.
     *
     * @param showMnemonic Whether the mnemonics should be shown.
     */
    public void setShowMnemonic(boolean showMnemonic);

    /**
     * Disposes the component.
     *
     * After having this method called this instance cannot be used any more.
     */
    public void dispose();

    /**
     * Sets the enabled state of the component.
     *
     * @param enabled The enabled state of the component
     */
    public void setEnabled(boolean enabled);

    /**
     * Returns the enabled state of the component.
     *
     * @return The enabled state of the component
     */
    public boolean isEnabled();
}
