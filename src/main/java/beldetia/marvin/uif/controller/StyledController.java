package beldetia.marvin.uif.controller;

import javax.swing.JComponent;

/**
 * Controller of a toolbar-like component whose buttons can show icons, texts or both
 * (button mode 0 = icons, 1 = texts, 2 = both) with small or large icons.
 */
public interface StyledController<E extends JComponent> extends TopLevelController<E> {

    public int getButtonMode();

    /**
     * Mode values follow the interface comment: 0 icons, 1 texts, 2 both.
     */
    public void setButtonMode(int mode);

    public boolean getUseLargeIcons();

    public void setUseLargeIcons(boolean useLargeIcons);
}
