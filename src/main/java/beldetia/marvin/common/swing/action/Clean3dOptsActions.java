package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * Radio actions choosing the 3D cleaning options and cleaning with them: S{fine} finds a low energy
 * conformer, S{fast} cleans fast and falls back to fine, S{nofaulty} is fast but leaves failed
 * fragments intact; labels are resource keys "clean3dOpts.0" .. "clean3dOpts.2".
 */
public class Clean3dOptsActions extends ToggleButtonActionGroup {

    /**
     * These strings go unchanged to the panel. Labels are keyed by index, so "clean3dOpts.0"
     * labels "S{fine}" and reordering the array needs matching resource changes.
     */
    private static final String[] VALUES = {"S{fine}", "S{fast}", "S{nofaulty}"};

    public Clean3dOptsActions(ResourceBundle res, final MolPanel molPanel) {
        super(createActions(res), VALUES);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The value string is passed, not the index.
                molPanel.doSetClean3dOpts(getValue());
            }
        });
    }

    /**
     * Entry i is paired with VALUES[i], so the array length follows VALUES.
     */
    private static ToggleButtonAction[] createActions(ResourceBundle res) {
        ToggleButtonAction[] actions = new ToggleButtonAction[VALUES.length];
        for (int i = 0; i < VALUES.length; i++) {
            actions[i] = new ToggleButtonAction("clean3dOpts." + i, res.getString("clean3dOpts." + i));
        }
        return actions;
    }
}
