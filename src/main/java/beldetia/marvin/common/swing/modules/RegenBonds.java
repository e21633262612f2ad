package beldetia.marvin.common.swing.modules;

import beldetia.marvin.util.CallbackIface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * Modal "Regenerate Bonds" dialog (module "common.swing.RegenBonds"). "show" takes
 * {parent Component, Integer reactant, Double bond fudge factor, Boolean guess bond types,
 * int[] maximal bond counts by atomic number}; after it returns, "getBondFudge",
 * "getGuessBonds" and "getMaxBonds" give the values (the old ones if the dialog was canceled).
 * The dialog edits the fudge factor (atoms are bonded when closer than the sum of their covalent
 * radii times the factor), bond type guessing and the bond limit for carbon.
 */
public class RegenBonds implements CallbackIface {

    private double bondFudge;
    private boolean guessBonds;
    private int[] maxBonds;

    public Object callback(String op, Object arg) {
        if ("show".equals(op)) {
            Object[] a = (Object[])arg;
            bondFudge = ((Double)a[2]).doubleValue();
            guessBonds = ((Boolean)a[3]).booleanValue();
            // A copy, so the caller's array is never changed; a canceled dialog leaves the copy
            // equal to the input, and "getMaxBonds" returns this copy.
            maxBonds = ((int[])a[4]).clone();
            show((Component)a[0]);
        } else if ("getBondFudge".equals(op)) {
            return Double.valueOf(bondFudge);
        } else if ("getGuessBonds".equals(op)) {
            return Boolean.valueOf(guessBonds);
        } else if ("getMaxBonds".equals(op)) {
            return maxBonds;
        }
        return null;
    }

    private void show(Component parent) {
        // A null parent gives a dialog with no owner, centered on the screen.
        Window w = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
        final JDialog d = new JDialog(w, "Regenerate Bonds", JDialog.DEFAULT_MODALITY_TYPE);
        // SpinnerNumberModel rejects a start value outside 0.5 to 3.0 with
        // IllegalArgumentException, so "show" fails for such a fudge factor.
        final JSpinner fudge = new JSpinner(new SpinnerNumberModel(bondFudge, 0.5, 3.0, 0.05));
        final JCheckBox guess = new JCheckBox("Guess bond types", guessBonds);
        // Index 6 is carbon's atomic number. A shorter array counts as unlimited, and OK then
        // leaves it unchanged.
        int c = maxBonds.length > 6 ? maxBonds[6] : Integer.MAX_VALUE;
        // Any limit of 4 or less shows as checked, so a limit of 3 becomes 4 when OK is pressed
        // with the box still checked.
        final JCheckBox limitC = new JCheckBox("At most 4 bonds on carbon", c <= 4);
        JPanel p = new JPanel(new GridLayout(0, 2, 6, 6));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        p.add(new JLabel("Bond length tolerance factor:"));
        p.add(fudge);
        p.add(guess);
        p.add(limitC);
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bondFudge = ((Number)fudge.getValue()).doubleValue();
                guessBonds = guess.isSelected();
                if (maxBonds.length > 6) {
                    maxBonds[6] = limitC.isSelected() ? 4 : Integer.MAX_VALUE;
                }
                // Disposing ends the modal setVisible call in show, so callback returns only after
                // OK, Cancel or closing the window.
                d.dispose();
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cancel and closing the window both keep the values set from the "show"
                // arguments.
                d.dispose();
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        d.getContentPane().add(p, BorderLayout.CENTER);
        d.getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter presses OK.
        d.getRootPane().setDefaultButton(ok);
        d.pack();
        d.setLocationRelativeTo(parent);
        d.setVisible(true);
    }
}
