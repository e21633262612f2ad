/*
 * Builds a two-entry radio group for display quality and forwards each selection to the panel as a
 * position index rather than a name.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * Radio actions choosing the display quality: index 0 is low (no antialiasing), 1 is high
 * (resource keys "dispQuality.low", "dispQuality.high").
 */
public class DispQualityActions extends ToggleButtonActionGroup {

    /**
     * These values go to the group together with the actions, so their order must match. Index i
     * has to name the same choice in both arrays.
     */
    private static final String[] VALUES = {"low", "high"};

    public DispQualityActions(ResourceBundle res, final MolPanel molPanel) {
        super(new ToggleButtonAction[] {
                new ToggleButtonAction("dispQuality.low", res.getString("dispQuality.low")),
                new ToggleButtonAction("dispQuality.high", res.getString("dispQuality.high"))
            }, VALUES);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only the index reaches the panel, so the order of the entries decides which
                // quality the panel gets.
                molPanel.doSetDispQuality(getSelectedIndex());
            }
        });
    }
}
