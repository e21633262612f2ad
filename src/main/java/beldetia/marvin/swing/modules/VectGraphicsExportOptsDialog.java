/*
 * Vector-graphics version of the export options dialog. It builds one ExportGraphics background
 * per layer, and shows the alpha panel only while alpha is supported. A "noalpha" argument to
 * modfunc turns alpha support off for good; any other argument goes to the superclass.
 */
package beldetia.marvin.swing.modules;

import beldetia.marvin.swing.ExportGraphics;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JDialog;

public class VectGraphicsExportOptsDialog
   extends ImageExportOptsDialog {
    /**
     * Starts true, and only modfunc("noalpha") sets it false; nothing here sets it back.
     */
    boolean supportedAlpha = true;

    /**
     *  Supports key(s) "noalpha".
     */
    public Object modfunc(Object arg) {
        // The "noalpha" key is handled here and returns null; any other argument is passed on to
        // the superclass.
        if (arg instanceof String && ("noalpha".equals(arg))) {
            supportedAlpha = false;
            return null;
        }
        return super.modfunc(arg);
    }

    /**
     *  Creates background objects.
     */
    protected Object[] createBackgrounds(Dimension size, int bdepth) {
        Object bt[] = new Object[bdepth];
        for (int i = 0; i < bt.length; i++) {
            bt[i] = new ExportGraphics(size, getBackground());
        }
        return bt;
    }

    /**
     *  Reports alpha support.
     */
    protected boolean isAlphaSupported() {
        return supportedAlpha;
    }

    /**
     *  Adds alpha panel.
     */
    protected void addPanels(GridBagLayout gridbag,
                             GridBagConstraints gridbagCons,
                             JDialog dlg) {
        // Without alpha support no panel or grid row is added.
        if(!isAlphaSupported()) {
            return; 
        }
        gridbagCons.gridy++;
        gridbagCons.anchor = GridBagConstraints.NORTHWEST;
        gridbagCons.gridwidth = 1;
        gridbag.setConstraints(addAlphaPanel(dlg), gridbagCons);
    }
}
