package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The "recent files" menu items of the sketcher: one action per file of the user settings'
 * sketch recent file list (as many as the list size setting allows), each opening its file in
 * the panel.
 */
public class RecentFileActions {

    private final MolPanel panel;

    public RecentFileActions(MolPanel panel) {
        this.panel = panel;
    }

    /**
     * Returns the actions for the current list, newest file first. Labelled "1 name", "2 name",
     * ... with the full path as tool tip.
     */
    public Action[] getActions() {
        // Without a panel or settings the menu is empty instead of failing.
        UserSettings settings = panel != null ? panel.getUserSettings() : null;
        if (settings == null) {
            return new Action[0];
        }
        List<String> files = settings.getSketchRecentFileList();
        // The list may hold more entries than the size setting allows; only the first n are shown.
        int n = Math.min(files.size(), settings.getSketchRecentFileListSize());
        Action[] actions = new Action[n];
        for (int i = 0; i < n; ++i) {
            // Numbers start at 1, so the newest file is labelled "1 name".
            actions[i] = new OpenRecentAction(panel, i + 1, new File(files.get(i)));
        }
        return actions;
    }

    /** Opens one file of the list. */
    private static class OpenRecentAction extends AbstractAction {

        private final MolPanel panel;
        private final File file;

        OpenRecentAction(MolPanel panel, int number, File file) {
            super(number + " " + file.getName());
            this.panel = panel;
            this.file = file;
            putValue(SHORT_DESCRIPTION, file.getPath());
            // Only items 1 to 9 get a mnemonic. '0' + number is the key code of that digit key, so
            // 3 gives the key '3'.
            if (number < 10) {
                putValue(MNEMONIC_KEY, Integer.valueOf('0' + number));
            }
        }

        public void actionPerformed(ActionEvent e) {
            panel.openMolfile(file, null);
        }
    }
}
