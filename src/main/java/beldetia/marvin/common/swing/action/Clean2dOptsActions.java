package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * Radio actions choosing the 2D cleaning options and cleaning with them: "" the default, "e" makes
 * the double bonds of undefined cis/trans stereo either bonds; labels are resource keys
 * "clean2dOpts.0", "clean2dOpts.1".
 */
public class Clean2dOptsActions extends ToggleButtonActionGroup {

    /**
     * The order must match the "clean2dOpts.i" label keys, since labels are paired by index.
     */
    private static final String[] VALUES = {"", "e"};

    public Clean2dOptsActions(ResourceBundle res, final MolPanel molPanel) {
        super(createActions(res), VALUES);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The option string is passed unchanged, unlike the index-based groups.
                molPanel.doSetClean2dOpts(getValue());
            }
        });
    }

    /**
     * Entry i gets label key "clean2dOpts.i" and value VALUES[i]. Adding a value needs a new
     * indexed resource.
     */
    private static ToggleButtonAction[] createActions(ResourceBundle res) {
        ToggleButtonAction[] actions = new ToggleButtonAction[VALUES.length];
        for (int i = 0; i < VALUES.length; i++) {
            actions[i] = new ToggleButtonAction("clean2dOpts." + i, res.getString("clean2dOpts." + i));
        }
        return actions;
    }
}
