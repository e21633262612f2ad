package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * Radio actions choosing the aromatization method and aromatizing with it: the values are the
 * MoleculeGraph method constants basic (1), general (2) and loose (3); labels are resource keys
 * "aromatizeMethod.0" .. "aromatizeMethod.2".
 */
public class AromatizeMethodActions extends ToggleButtonActionGroup {

    /**
     * These must stay integer strings because the listener parses the group value. Labels are
     * keyed by index, so "aromatizeMethod.1" labels value "2".
     */
    private static final String[] VALUES = {"1", "2", "3"};

    public AromatizeMethodActions(ResourceBundle res, final MolPanel molPanel) {
        super(createActions(res), VALUES);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The panel gets the parsed number, not the index. Selecting "aromatizeMethod.0"
                // passes 1.
                molPanel.doAromatizeMethod(Integer.parseInt(getValue()));
            }
        });
    }

    /**
     * The array order must follow VALUES, since entry i is paired with VALUES[i].
     */
    private static ToggleButtonAction[] createActions(ResourceBundle res) {
        ToggleButtonAction[] actions = new ToggleButtonAction[VALUES.length];
        for (int i = 0; i < VALUES.length; i++) {
            actions[i] = new ToggleButtonAction("aromatizeMethod." + i, res.getString("aromatizeMethod." + i));
        }
        return actions;
    }
}
