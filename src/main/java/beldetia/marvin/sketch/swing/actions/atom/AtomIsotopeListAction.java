/*
 * Builds the isotope entries for the clicked atom's popup menu from the mass numbers known for its
 * element. The list is rebuilt on every update because its content depends on the element. The
 * first entry, labelled from the bundle, carries isotope 0. Each further entry is an IsotopeAction
 * carrying a mass number, possibly flagged as an alternative-symbol entry.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractDynamicAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;

/**
 * Popup menu action containing a list of isotopes for
 * the clicked atom.
 */
public class AtomIsotopeListAction extends AbstractDynamicAction implements PopupActionProvider
{
    /**
     * Shared label source; the noneLabel key must exist, or getString throws
     * MissingResourceException.
     */
    private static final ResourceBundle bundle =
        BundleUtil.getBundle(AtomIsotopeListAction.class.getName(), AtomIsotopeListAction.class);

    public AtomIsotopeListAction() {
    }

    public AtomIsotopeListAction(final SketchPanel panel) {
        super(panel);
    }

    protected Object getSelection() {
        return getSelectedAtom();
    }

    protected Action[] createActions(final Object obj) {
        final MolAtom atom = (MolAtom)obj;
        // With no atom the menu is empty rather than showing a lone none entry.
        if (atom == null) {
            return new Action[0];
        }
        final List<Action> actions = new ArrayList<Action>();
        actions.add(new IsotopeAction(getPanel(), atom, bundle.getString("noneLabel"), 0));

        final int atno = atom.getAtno();
        // Scans mass numbers 0..299 and keeps those for which isotopeType reports a positive value
        // for this element.
        for (int i = 0; i < 300; ++i) {
            final int isotopeType = MolAtom.isotopeType(atno, i);
            if (isotopeType > 0) {
                addIsotope(actions, atom, i, isotopeType, false);
                // alternative symbols
                if (atno == 1 && (i == 2 || i == 3)) {
                    // For element number 1 with masses 2 and 3, a second entry uses the
                    // mass-specific symbol from symbolOf, alongside the plain symbol-mass form.
                    addIsotope(actions, atom, i, isotopeType, true);
                }
            }
        }

        // If only the none entry was added, the element has no listed isotopes, so the menu stays
        // empty instead of offering a single choice.
        return actions.size() > 1 ? actions.toArray(new Action[actions.size()]) : new Action[0];
    }

    private void addIsotope(final List<Action> actions, final MolAtom atom,
                              final int isotope, final int isotopeType, final boolean alternative)
    {
        final int atno = atom.getAtno();
        final String symbol = MolAtom.symbolOf(atno);
        final String isotopeSymbol = MolAtom.symbolOf(atno, isotope);
        final StringBuffer label = new StringBuffer(alternative ? isotopeSymbol : symbol);
        // Plain entries always read symbol-mass, for example X-2 for symbol X and mass 2. An
        // alternative entry shows its own symbol and appends the mass only when that symbol equals
        // the plain one.
        if (!alternative || isotopeSymbol.equals(symbol)) {
            label.append('-').append(isotope);
        }
        // A type above 1 marks the entry with a trailing asterisk.
        if (isotopeType > 1) {
            label.append(" *");
        }
        // OR-ing in bit 0x1000 gives the two entries for the same mass different values, so mass 3
        // becomes 0x1003 (4099) on the alternative entry.
        final int iso = alternative ? (isotope | 0x1000) : isotope;
        actions.add(new IsotopeAction(getPanel(), atom, label.toString(), iso));
    }

    /**
     * Rebuilds instead of rebinding, since the set of entries depends on the element.
     */
    protected Action[] updateActions(final Action[] actions, final Object obj) {
        return createActions(obj);
    }

    public Action createLocalInstance(final Context ctx) {
        final MolAtom atom = lookupAtom(ctx);
        return atom != null ? createLocalInstance(atom) : null;
    }
}
