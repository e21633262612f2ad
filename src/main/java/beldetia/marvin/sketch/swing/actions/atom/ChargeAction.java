/*
 * Radio-style menu item that sets one fixed charge on the atom it is bound to. For the
 * Integer.MAX_VALUE sentinel it instead asks the user for an integer and sets that value.
 * AtomChargeListAction creates it with a panel and a charge, then setAtom binds the target atom
 * and update recomputes the enabled and selected states.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class ChargeAction extends AbstractStateAction
{
    private static final ResourceBundle bundle = ResourceBundle.getBundle(ChargeAction.class.getName());

    private SketchPanel panel;
    /**
     * Stays null until setAtom is called; update must cope with that null.
     */
    private MolAtom atom;
    private int charge;

    ChargeAction(final SketchPanel panel, final int charge) {
        super(createName(charge));
        this.panel = panel;
        this.charge = charge;
        setRadio(true);
        // Computes the initial state before any atom is bound.
        update();
    }

    private static String createName(final int charge) {
        // The sentinel entry takes its label from the bundle and falls back to a fixed text when
        // the key is missing.
        if (charge == Integer.MAX_VALUE) {
            try {
                return bundle.getString("custom.label");
            } catch (MissingResourceException ex) {
                return "Custom...";
            }
        }
        // Positive charges get an explicit plus sign, so 2 gives +2, while -1 gives -1 and 0 gives
        // 0.
        final String sign = charge > 0 ? "+" : "";
        return sign + Integer.toString(charge);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        int value = charge;
        if (charge == Integer.MAX_VALUE) {
            final Integer chg = MenuUtil.showIntegerInputDialog(
                    panel, bundle.getString("message"), bundle.getString("title"));
            // A null result from the dialog returns without touching the atom.
            if (chg == null) {
                return;
            }
            // The entered value applies to this call only; the sentinel stays, so the entry prompts
            // again next time.
            value = chg;
        }
        panel.getCanvas().setCharge(atom, value);
    }

    void setAtom(MolAtom atom) {
        this.atom = atom;
        update();
    }

    private void update() {
        setEnabled(AbstractSketchAction.isNormalAtom(atom));
        // Selection needs an exact charge match, so the custom entry shows as selected only for a
        // charge of Integer.MAX_VALUE.
        setSelected(isEnabled() && atom != null  && atom.getCharge() == charge);
    }
}
