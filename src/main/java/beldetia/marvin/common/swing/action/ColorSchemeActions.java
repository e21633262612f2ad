/*
 * A radio group with one toggle per entry of COLOR_SCHEMES. When a toggle is chosen, its position,
 * not its value string, goes to doSetColorScheme. The order of COLOR_SCHEMES therefore decides
 * which scheme each index selects.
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
 * Radio actions choosing the color scheme, one per value of {@link DispOptConsts#COLOR_SCHEMES}; the label
 * of value v is resource key "colorScheme.v".
 */
public class ColorSchemeActions extends ToggleButtonActionGroup {

    public ColorSchemeActions(ResourceBundle res, final MolPanel molPanel) {
        super(createActions(res), DispOptConsts.COLOR_SCHEMES);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The index counts from 0 in COLOR_SCHEMES order, so choosing the third toggle
                // passes 2.
                int index = getSelectedIndex();
                molPanel.doSetColorScheme(index);
            }
        });
    }

    /**
     * Actions are created in the same order as the values, so toggle i stands for
     * COLOR_SCHEMES[i]. The group constructor receives both arrays together.
     */
    private static ToggleButtonAction[] createActions(ResourceBundle res) {
        String[] values = DispOptConsts.COLOR_SCHEMES;
        ToggleButtonAction[] actions = new ToggleButtonAction[values.length];
        for (int i = 0; i < values.length; i++) {
            actions[i] = new ToggleButtonAction("colorScheme." + values[i],
                    res.getString("colorScheme." + values[i]));
        }
        return actions;
    }
}
