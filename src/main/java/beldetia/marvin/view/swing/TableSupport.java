package beldetia.marvin.view.swing;

import java.awt.EventQueue;

/**
 * Table options of a {@link ViewPanel} set in the Preferences dialog
 * (layout type) and applied to the panel by {@link #enqueueUpdate()}.
 */
public class TableSupport {

    private final ViewPanel viewPanel;
    private final TableOptions options = new TableOptions();

    public TableSupport(ViewPanel viewPanel) {
        this.viewPanel = viewPanel;
        // The options start from the panel's current layout type.
        options.viewHandlerType = viewPanel.getViewHandlerType();
    }

    public TableOptions getTableOptions() {
        return options;
    }

    /** Applies the options to the panel on the event thread. */
    public void enqueueUpdate() {
        Runnable r = new Runnable() {
            public void run() {
                viewPanel.setViewHandlerType(options.getViewHandlerType());
            }
        };
        // On the event thread the change runs at once; from any other thread it is queued, because
        // Swing components must be changed on the event thread.
        if (EventQueue.isDispatchThread()) {
            r.run();
        } else {
            EventQueue.invokeLater(r);
        }
    }

    /** Options of the table: the layout (0 grid, 1 spreadsheet). */
    public static class TableOptions {
        private int viewHandlerType;

        public int getViewHandlerType() {
            return viewHandlerType;
        }

        public void setViewHandlerType(int t) {
            viewHandlerType = t;
        }
    }
}
