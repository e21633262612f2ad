package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * Radio actions choosing the mouse navigation mode (translate, zoom, rotate...). The label of mode
 * m is resource key "navmode.m"; the action commands are prefixed by the group name.
 */
public class NavmodeActions extends ToggleButtonActionGroup {

    /**
     * @param grp   prefix of the action commands (e.g. the panel type), or null
     * @param modes indices into {@link DispOptConsts#MM_MODES} of the modes offered, null for all
     */
    public NavmodeActions(ResourceBundle res, final MolPanel molPanel, String grp, int[] modes) {
        // Both calls derive the names from the same modes, so the i-th action and the i-th group
        // value always name the same mode.
        super(createActions(res, grp, modes), modeNames(modes));
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                molPanel.doSetNavmode(e.getActionCommand());
            }
        });
    }

    private static String[] modeNames(int[] modes) {
        if (modes == null) {
            // Cloned so the group never holds the shared constant array itself.
            return DispOptConsts.MM_MODES.clone();
        }
        String[] names = new String[modes.length];
        for (int i = 0; i < modes.length; i++) {
            // An index outside MM_MODES throws ArrayIndexOutOfBoundsException. For example, modes
            // {2, 0} gives the names of modes 2 and 0, in that order.
            names[i] = DispOptConsts.MM_MODES[modes[i]];
        }
        return names;
    }

    private static ToggleButtonAction[] createActions(ResourceBundle res, String grp, int[] modes) {
        String[] names = modeNames(modes);
        String prefix = (grp == null || grp.length() == 0) ? "" : grp + ".";
        ToggleButtonAction[] actions = new ToggleButtonAction[names.length];
        for (int i = 0; i < names.length; i++) {
            // Only the command carries the group prefix. With grp "view" the command is
            // "view.navmode.x", but the label key is "navmode.x".
            actions[i] = new ToggleButtonAction(prefix + "navmode." + names[i],
                    res.getString("navmode." + names[i]));
        }
        return actions;
    }
}
