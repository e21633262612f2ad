package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Help menu actions of a molecule panel; the type is passed to {@link MolPanel#doHelp(int)}:
 * 0 help contents, 1 quick help, 2 licenses, 4 information on the Java VM.
 */
public class HelpAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;
    private final int helpType;

    public HelpAction(ResourceBundle res, MolPanel molPanel, int helpType) {
        // key() runs before the object exists, so an unknown helpType makes construction fail
        // before any field is set.
        super(key(helpType), res.getString(key(helpType)));
        this.molPanel = molPanel;
        this.helpType = helpType;
    }

    /**
     * The same string serves as both the action name and the resource key.
     */
    private static String key(int helpType) {
        switch (helpType) {
        case MolPanel.HELP_CONTENTS: return "helpContents";
        case MolPanel.HELP_QUICKHELP: return "helpQuick";
        case MolPanel.HELP_LICENSES: return "licenses";
        case MolPanel.HELP_ABOUTJVM: return "aboutJVM";
        // Only the four MolPanel help constants are accepted.
        default: throw new IllegalArgumentException("Unknown help type: " + helpType);
        }
    }

    @Override
    protected void doAction(ActionEvent e) {
        molPanel.doHelp(helpType);
    }
}
