/*
 * Ungroups S-groups based on the selection document. When the editor finds a group for the
 * selection's main molecule graph, that group is ungrouped. Otherwise the selection's atoms are
 * selected in the selection molecule and the panel is called with null. Enabling accepts an empty
 * document if the editor has any ungroupable group, or a document for whose atom set the editor
 * reports an ungroupable group.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MoleculeGraph;

import java.util.HashSet;
import java.util.Set;

import javax.swing.Action;

public class UngroupSGroupAction extends AbstractSelectionAction
        implements PopupActionProvider
{
    public UngroupSGroupAction()
    {
    }
    
    public UngroupSGroupAction(SketchPanel panel)
    {
        super(panel);
        stateChanged();
    }

    protected void actionPerformed(Object selection)
    {
        MSelectionDocument doc = (MSelectionDocument)selection;
        SgroupPO sgroup = getEditor().getSgroupPO(doc.getMainMoleculeGraph());

        if (sgroup != null)
        {
            getPanel().doUngroupSgroup(sgroup);
        }
        else
        {
            // no single group for the selection: select its atoms before ungrouping
            if (! doc.isEmpty())
            {
                selectDocument(doc.getMainMoleculeGraph());
            }
            getPanel().doUngroupSgroup(null);
        }
    }

    protected Object getSelection()
    {
        return getSelectionDocument();
    }

    protected boolean isEnabledFor(Object selection)
    {
        return isEnabled( (MSelectionDocument)selection);
    }

    private boolean isEnabled(MSelectionDocument doc)
    {
        // A null document disables the action; the empty case and the atom-set case are
        // alternatives, so an empty document that fails the first test still reaches the second.
        return doc != null && (
            (doc.isEmpty() && getEditor().hasUngroupableGroup()) ||
            (getEditor().hasUngroupableGroup(collectAtoms(doc.getMainMoleculeGraph())))
        );
    }

    public Action createLocalInstance(Context context)
    {
        return filterAction(createLocalInstance(lookupSelectionDocument(context)));
    }

    private void selectDocument(MoleculeGraph mg)
    {
        // Each atom of the graph is marked selected in the editor's selection molecule, one at a
        // time.
        int atomCount = mg.getAtomCount();
        for (int i=0; i<atomCount; i++)
        {
            MolEditor.selectAtom(mg.getAtom(i), getSelectionMolecule());
        }
    }

    private Set collectAtoms(MoleculeGraph mg)
    {
        // The HashSet drops duplicate atom references, so each atom appears once in the set.
        Set atoms = new HashSet();
        for (int i=0; i<mg.getAtomCount(); i++)
        {
            atoms.add(mg.getAtom(i));
        }
        return atoms;
    }
}
