/*
 * Builds one radio action per implicit-H level from the shared level array. It reports the chosen
 * level to the panel by its position in that array.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * Radio actions choosing the implicit hydrogen display level, one per value of {@link DispOptConsts#IMPLICITH_LEVELS}; the label
 * of value v is resource key "implicitH.v".
 */
public class ImplicitHActions extends ToggleButtonActionGroup {

    public ImplicitHActions(ResourceBundle res, final MolPanel molPanel) {
        // One array supplies both the actions and the values, so action i and value i correspond.
        super(createActions(res), DispOptConsts.IMPLICITH_LEVELS);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int index = getSelectedIndex();
                // The panel gets an index, not a level name; choosing the third action sends 2.
                molPanel.doSetImplicitH(index);
            }
        });
    }

    private static ToggleButtonAction[] createActions(ResourceBundle res) {
        String[] values = DispOptConsts.IMPLICITH_LEVELS;
        ToggleButtonAction[] actions = new ToggleButtonAction[values.length];
        for (int i = 0; i < values.length; i++) {
            // The command and the resource key are the same string, "implicitH." plus the level. A
            // missing key throws MissingResourceException while the group is being built.
            actions[i] = new ToggleButtonAction("implicitH." + values[i],
                    res.getString("implicitH." + values[i]));
        }
        return actions;
    }
}
