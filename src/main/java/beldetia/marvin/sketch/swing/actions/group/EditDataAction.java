/*
 * Opens the data editor for a data S-group. The action is enabled only when the selection is a
 * DataSgroup, which also excludes null, and the cast in actionPerformed relies on that check. In
 * popups an instance is built only when the context yields a data S-group; otherwise no item is
 * offered.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.sgroup.DataSgroup;

import javax.swing.Action;

public class EditDataAction extends AbstractSelectionAction
        implements PopupActionProvider
{
    public EditDataAction()
    {
    }

    public EditDataAction(SketchPanel panel)
    {
        super(panel);
        stateChanged();
    }

    protected void actionPerformed(Object selection)
    {
        getPanel().doEditData((DataSgroup)selection);
    }

    protected Object getSelection()
    {
        return getSelectedDataSGroup();
    }

    protected boolean isEnabledFor(Object selection)
    {
        return (selection instanceof DataSgroup);
    }

    public Action createLocalInstance(Context context)
    {
        DataSgroup dataSgroup = lookupDataSgroup(context);
        return (dataSgroup != null) ? createLocalInstance(dataSgroup) : null;
    }
}
