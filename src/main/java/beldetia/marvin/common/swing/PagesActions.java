/*
 * Builds four page navigation actions, each forwarding to one method of the Listener given at
 * construction, and registers them in this collection. The getters hand the same instances to
 * menus or toolbars. Which page exists and what the current page is are left to the listener; the
 * actions call it unconditionally.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.Collaction;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

/**
 * Page navigation actions (first, previous, next, last page) of a multipage molecule panel.
 */
public class PagesActions extends Collaction {

    /**
     * Loaded once for the class by its name. ResourceBundle.getString throws
     * MissingResourceException if a label key such as "firstPage" is absent, and that would fail
     * the constructor.
     */
    private static final ResourceBundle RESOURCES =
            BasicActions.getResourceBundle(PagesActions.class.getName());

    /**
     * A panel whose document has pages.
     */
    public interface Listener {
        void doFirstPage();

        void doPreviousPage();

        void doNextPage();

        void doLastPage();
    }

    private final MAction firstPageAction;
    private final MAction previousPageAction;
    private final MAction nextPageAction;
    private final MAction lastPageAction;

    public PagesActions(final Listener listener) {
        // Assigning inside add both registers the action and keeps a reference for its getter.
        // First page is bound to Ctrl+Home.
        add(firstPageAction = new MAction("firstPage", RESOURCES.getString("firstPage"),
                KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_DOWN_MASK)) {
            protected void doAction(ActionEvent e) {
                listener.doFirstPage();
            }
        });
        // Previous page is Page Up with no modifier.
        add(previousPageAction = new MAction("previousPage", RESOURCES.getString("previousPage"),
                KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0)) {
            protected void doAction(ActionEvent e) {
                listener.doPreviousPage();
            }
        });
        // Next page is Page Down with no modifier.
        add(nextPageAction = new MAction("nextPage", RESOURCES.getString("nextPage"),
                KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0)) {
            protected void doAction(ActionEvent e) {
                listener.doNextPage();
            }
        });
        // Last page is Ctrl+End, the counterpart of the first page binding.
        add(lastPageAction = new MAction("lastPage", RESOURCES.getString("lastPage"),
                KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK)) {
            protected void doAction(ActionEvent e) {
                listener.doLastPage();
            }
        });
    }

    public MAction getFirstPageAction() {
        return firstPageAction;
    }

    public MAction getPreviousPageAction() {
        return previousPageAction;
    }

    public MAction getNextPageAction() {
        return nextPageAction;
    }

    public MAction getLastPageAction() {
        return lastPageAction;
    }
}
