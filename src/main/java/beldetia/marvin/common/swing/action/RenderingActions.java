/*
 * Creates one radio action per rendering style in the shared style array. It tells the panel which
 * style was picked by its position in that array.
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
 * Radio actions choosing the rendering style, one per value of {@link DispOptConsts#RENDERING_STYLES}; the label
 * of value v is resource key "rendering.v".
 */
public class RenderingActions extends ToggleButtonActionGroup {

    public RenderingActions(ResourceBundle res, final MolPanel molPanel) {
        // The style array feeds both the action list and the values, which keeps action i aligned
        // with value i.
        super(createActions(res), DispOptConsts.RENDERING_STYLES);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int index = getSelectedIndex();
                // An index, not a style name, goes to the panel; selecting the first entry sends
                // 0.
                molPanel.doSetRendering(index);
            }
        });
    }

    private static ToggleButtonAction[] createActions(ResourceBundle res) {
        String[] values = DispOptConsts.RENDERING_STYLES;
        ToggleButtonAction[] actions = new ToggleButtonAction[values.length];
        for (int i = 0; i < values.length; i++) {
            // "rendering." plus the style serves as both the command and the resource key. A key
            // missing from the bundle throws MissingResourceException while the group is
            // constructed.
            actions[i] = new ToggleButtonAction("rendering." + values[i],
                    res.getString("rendering." + values[i]));
        }
        return actions;
    }
}
