/*
 * Offers a family of toggle actions that set an atom's substitution-count query property, each
 * instance holding one count value. createActions builds the menu set: "Off" with -1, "s*" with
 * -2, and the counts 0 to 6, each as a new instance. An instance shows as selected when the atom's
 * "s" query property equals its value. Acting passes that value to the editor's ATOM_MDL_SUBST
 * edit, together with the atom's index in the editor. createLocalInstance binds the action to the
 * atom found in a popup context.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.module.ActionFactory;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

public class SubstitutionCountAction extends AbstractSelectionToggleAction implements PopupActionProvider, ActionFactory {
    private static final Object ID_PREFIX = "atomSubst.";
    /**
     * Count written by this instance; the no-arg constructor leaves it at 0.
     */
    private int value;

    public SubstitutionCountAction(int value) {
        super(true);
        this.value = value;
    }

    public SubstitutionCountAction() {
        super(true);
    }

    @Override
    protected boolean isSelected(Object o) {
        // Exact match only, so an atom whose property is 3 checks just the "s3" instance.
        return ((MolAtom) o).getQPropAsInt("s") == value;
    }

    @Override
    protected void actionPerformed(Object o) {
        getEditor().abEdit(MolEditor.ATOM_MDL_SUBST, getEditor().indexOf((MolAtom) o), value);
    }

    @Override
    protected Object getSelection() {
        return getSelectedAtom();
    }

    @Override
    protected boolean isEnabledFor(Object o) {
        return o instanceof MolAtom && isNormalAtom((MolAtom) o);
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = lookupAtom(context);
        // Returns null when the context holds no atom, so no popup entry is made for this action.
        return atom != null ? filterAction(createLocalInstance(atom)) : null;
    }

    public Action[] createActions() {
        List<Object> actions = new ArrayList();
        actions.add(createAction(-1, "Off", "Substitution count off", "Removes the substitution count atomic property"));
        actions.add(createAction(-2, "s*", "Substitution count as drawn", "Set the number of non-hydrogen substituents to be as drawn"));
        // Builds counts 0 to 6; the plural is added from 2 on, giving "0 Substituent", "1
        // Substituent", "2 Substituents" and so on.
        for (int i = 0; i < 7; i++) {
            String name = i + " Substituent";
            if (i > 1) {
                name = name + "s";
            }
            actions.add(createAction(i, "s" + i, name, "Set the number of non-hydrogen substituents to " + i));
        }
        return actions.toArray(new Action[actions.size()]);
    }

    private static Action createAction(int index, String name, String sd, String ld) {
        Action action = new SubstitutionCountAction(index);
        // Command key is the prefix plus the lowercased name, for example "atomSubst.off" or
        // "atomSubst.s4".
        action.putValue("ActionCommandKey", ID_PREFIX + name.toLowerCase());
        action.putValue("Name", name);
        action.putValue("ShortDescription", sd);
        action.putValue("LongDescription", ld);
        return action;
    }
}
