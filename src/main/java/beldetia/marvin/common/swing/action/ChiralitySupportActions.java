package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * Radio actions choosing for which atoms the R/S labels are shown, one per value of {@link DispOptConsts#RS_OPTIONS}; the label
 * of value v is resource key "chirality.v".
 */
public class ChiralitySupportActions extends ToggleButtonActionGroup {

    /**
     * The panel gets the position in RS_OPTIONS, not the option string. Reordering that array
     * changes which setting each index means.
     */
    public ChiralitySupportActions(ResourceBundle res, final MolPanel molPanel) {
        super(createActions(res), DispOptConsts.RS_OPTIONS);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int index = getSelectedIndex();
                molPanel.doSetChiralitySupport(index);
            }
        });
    }

    private static ToggleButtonAction[] createActions(ResourceBundle res) {
        String[] values = DispOptConsts.RS_OPTIONS;
        ToggleButtonAction[] actions = new ToggleButtonAction[values.length];
        for (int i = 0; i < values.length; i++) {
            // Label keys use the value string itself, not the index. Every entry of RS_OPTIONS
            // needs a "chirality.<value>" resource.
            actions[i] = new ToggleButtonAction("chirality." + values[i],
                    res.getString("chirality." + values[i]));
        }
        return actions;
    }
}
