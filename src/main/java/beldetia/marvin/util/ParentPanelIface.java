package beldetia.marvin.util;

import java.awt.Dialog;
import java.awt.Frame;

/**
 * A panel that can tell the window it lives in, so that modules can open
 * dialogs owned by that window.
 */
public interface ParentPanelIface {

    /**
     * @return <code>true</code> if the parent window is a dialog
     */
    boolean isParentWindowDialog();

    /**
     * @return the parent dialog, or <code>null</code> if the parent is not a dialog
     */
    Dialog getParentDialog();

    /**
     * @return the parent frame, or <code>null</code> if the parent is not a frame
     */
    Frame getParentFrame();
}
