package beldetia.marvin.uif.controller.support;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToolBar;

/**
 * All purposed controller for separators. In menus and popup menus it adds a
 * separator, in menu bars a glue, unless the last visible component is
 * already a separator or there is no visible component.
 */
public class SeparatorController
    implements ToolBarItemController, MenuItemController {
    public SeparatorController() {
    }

    public void fill(JToolBar parent) {
        // Toolbars always get a separator; the duplicate check is done only for menus.
        parent.addSeparator();
    }

    public void dispose() {
        // nothing to do ...
    }

    public boolean isDynamic() {
        return false;
    }

    public void fill(JMenu parent) {
        // The check uses the popup menu, because the items of a JMenu live there.
        if (isValidPosition(parent.getPopupMenu())) {
            parent.addSeparator();
        }
    }

    public void fill(JMenuBar parent) {
        if (isValidPosition(parent)) {
            // In a menu bar the glue pushes the following menus to the right edge.
            parent.add(Box.createGlue());
        }
    }

    public void fill(JPopupMenu parent) {
        if (isValidPosition(parent)) {
            parent.addSeparator();
        }
    }

    public void updateUI() {
        // nothing to do ...
    }

    /**
     * Tests is the last component or a separator is present. Explanation: if
     * there is already a separator, don't lay the down next to it. A separator
     * should be placed between/after "real" components.
     * @param container container to check
     * @return true is the last component is not a separator and is not null
     */
    private boolean isValidPosition(JComponent container) {
        // A separator is refused at the start of a container and right after another separator or
        // glue.
        return findLastVisibleComponent(container) != null &&
            !isLastComponentSeparator(container);
    }

    private boolean isLastComponentSeparator(JComponent container) {
        Component last = findLastVisibleComponent(container);
        // Box.Filler covers the glue added in menu bars, so two glues never follow each other.
        return last instanceof JSeparator || last instanceof Box.Filler;
    }

    private Component findLastVisibleComponent(JComponent container) {
        for (int i = container.getComponentCount() - 1; i >= 0; i--) {
            if (container.getComponent(i).isVisible()) {
                return container.getComponent(i);
            }
        }
        return null;
    }
}
