package beldetia.marvin.swing.modules;

import beldetia.marvin.util.MarvinModule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Options of an export format chosen for "Save As Image" (loaded by module name, e.g.
 * "swing.SvgExportOptsDialog"). {@link #modfunc(Object)} with <code>{Component parent, Color
 * background}</code> shows the dialog (the format adds its panels in {@link #addPanels}) and
 * returns Boolean.TRUE on OK, FALSE on cancel; <code>"transparent"</code> returns whether a
 * transparent background was chosen. The chosen settings then serve the image export:
 * {@link #backgrounds(Dimension, int)} makes the drawing targets and {@link #exportModule()}
 * the format's export module.
 */
public abstract class ImageExportOptsDialog extends MarvinModule {

    /** Whether the export compresses its output (set by the compression check box). */
    protected boolean compressionEnabled = false;
    /**
     * This is the last choice confirmed with OK. isTransparent also requires alpha support, so
     * this can be true while isTransparent returns false.
     */
    private boolean transparent = false;
    /**
     * Stays white unless modfunc receives a Color as the second element.
     */
    private Color background = Color.white;
    private JCheckBox compressionBox;
    private JRadioButton transparentButton;

    protected abstract void addPanels(GridBagLayout gridbag, GridBagConstraints gridbagCons, JDialog dlg);

    protected abstract Object[] createBackgrounds(Dimension size, int bdepth);

    protected abstract boolean isAlphaSupported();

    /**
     * The export module of the format made with the chosen options, or null when the image
     * tool picks the module by format itself.
     */
    protected Object createExportModule() {
        return null;
    }

    public Object modfunc(Object arg) {
        if ("transparent".equals(arg)) {
            return Boolean.valueOf(isTransparent());
        }
        if (arg instanceof Object[]) {
            Object[] a = (Object[])arg;
            // An empty array gives a null parent and an ownerless dialog. A first element that is
            // not a Component throws ClassCastException.
            Component parent = a.length > 0 ? (Component)a[0] : null;
            if (a.length > 1 && a[1] instanceof Color) {
                background = (Color)a[1];
            }
            return Boolean.valueOf(showDialog(parent));
        }
        // Any other argument, including null, returns null.
        return null;
    }

    /** The background of the images (the panel's background). */
    protected Color getBackground() {
        return background;
    }

    public boolean isTransparent() {
        return transparent && isAlphaSupported();
    }

    public Object[] backgrounds(Dimension size, int bdepth) {
        return createBackgrounds(size, bdepth);
    }

    public Object exportModule() {
        return createExportModule();
    }

    /** Adds the "compress" check box to the dialog and returns it. */
    protected JComponent addCompressionCheckBox(JDialog dlg) {
        // The box starts from the last confirmed value, so reopening the dialog shows the previous
        // choice.
        compressionBox = new JCheckBox("Compress", compressionEnabled);
        dlg.getContentPane().add(compressionBox);
        return compressionBox;
    }

    /** Adds the background choice (opaque or transparent) to the dialog and returns it. */
    protected JComponent addAlphaPanel(JDialog dlg) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        JRadioButton opaque = new JRadioButton("Opaque background", !transparent);
        transparentButton = new JRadioButton("Transparent background", transparent);
        ButtonGroup g = new ButtonGroup();
        g.add(opaque);
        g.add(transparentButton);
        p.add(opaque);
        p.add(transparentButton);
        // For formats without alpha the transparent choice stays visible but cannot be picked.
        transparentButton.setEnabled(isAlphaSupported());
        dlg.getContentPane().add(p);
        return p;
    }

    private boolean showDialog(Component parent) {
        // The owner is the parent if it is a window, else the window holding it, else none.
        Window w = parent instanceof Window ? (Window)parent
                : parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
        // Casting null selects the Dialog constructor, which gives an ownerless dialog when no
        // Frame or Dialog owns the parent. Both dialogs are modal.
        final JDialog dlg = w instanceof Frame ? new JDialog((Frame)w, "Export Options", true)
                : new JDialog(w instanceof java.awt.Dialog ? (java.awt.Dialog)w : null, "Export Options", true);
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        // -1 is GridBagConstraints.RELATIVE. A panel added after gridy++ lands in row 0, the next
        // one in row 1.
        c.gridy = -1;
        c.insets = new java.awt.Insets(4, 8, 4, 8);
        dlg.getContentPane().setLayout(gridbag);
        addPanels(gridbag, c, dlg);
        // A one-element array lets the listeners report OK, since a captured local must be final.
        final boolean[] ok = {false};
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton okButton = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ok[0] = true;
                dlg.setVisible(false);
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dlg.setVisible(false);
            }
        });
        buttons.add(okButton);
        buttons.add(cancel);
        // The buttons go one row below the row c holds after addPanels.
        c.gridy++;
        c.anchor = GridBagConstraints.EAST;
        gridbag.setConstraints(buttons, c);
        dlg.getContentPane().add(buttons);
        dlg.getRootPane().setDefaultButton(okButton);
        dlg.pack();
        dlg.setLocationRelativeTo(parent);
        // This blocks because the dialog is modal. It returns once OK or Cancel hides the dialog
        // or the window is closed.
        dlg.setVisible(true);
        dlg.dispose();
        // Controls are read only on OK, so Cancel or closing the window keeps the earlier
        // settings. A control the format never added stays null and leaves its setting unchanged.
        if (ok[0]) {
            if (compressionBox != null) {
                compressionEnabled = compressionBox.isSelected();
            }
            if (transparentButton != null) {
                transparent = transparentButton.isSelected();
            }
        }
        return ok[0];
    }
}
