/*
 * Gives callers one static call that wraps a ViewPanel in a new TableSupport each time.
 */
package beldetia.marvin.view.swing;

public class TableSupportCreator {

    public static TableSupport create(ViewPanel panel) {
        return new TableSupport(panel);
    }

}
