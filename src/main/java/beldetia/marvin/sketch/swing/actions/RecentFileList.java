/*
 * Supplies the recent-file entries as a dynamic menu. The entries come from a RecentFileActions
 * built on first request, and the action itself does nothing when triggered.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.common.swing.action.RecentFileActions;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.DynamicMenuProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class RecentFileList extends AbstractSketchAction implements DynamicMenuProvider {

    /**
     * Created lazily and then reused, so it stays bound to the panel that was current at first
     * use.
     */
    private RecentFileActions actions;

    public RecentFileList(SketchPanel panel) {
        super(panel);
    }

    public RecentFileList() {
    }

    /**
     * Intentionally empty; only the generated menu items do anything.
     */
    public void actionPerformed(ActionEvent event) {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two RecentFileActions instances.
     */
    public synchronized Action[] getMenuItems() {
        if (actions == null) {
            actions = new RecentFileActions(getPanel());
        }
        return actions.getActions();
    }
}
