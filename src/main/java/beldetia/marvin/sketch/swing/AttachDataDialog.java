package beldetia.marvin.sketch.swing;

import beldetia.struc.sgroup.DataSgroup;

/**
 * The dialog that attaches data (a data S-group) to the selection or edits an existing data
 * S-group.
 */
public interface AttachDataDialog {

    /** The editor command the dialog sends on OK: attach (32) or edit (13) data. */
    void setEditorAction(int editorAction);

    /** The data S-group edited, or null when new data is attached. */
    DataSgroup getDataSgroup();

    /**
     * Sets the data S-group to edit. Null means new data will be attached.
     */
    void setDataSgroup(DataSgroup dsg);

    /** The object (atom, bond, S-group or selection) the data is attached to. */
    void setSelection(Object selection);
}
