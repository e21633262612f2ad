package beldetia.marvin.sketch;

import beldetia.marvin.util.CallbackIface;

import java.lang.reflect.Method;

/**
 * Selection mode that creates an S-group of the given kind from what the user selects: when a
 * selection gesture ends with a non-empty selection, the editor panel's
 * {@code doCreateGroup(code)} is called.
 */
public class GroupSelectSM extends AbstractSelectSM {
    private static final long serialVersionUID = 1L;

    private final int groupCode;

    /**
     * @param editor the editor
     * @param code the S-group kind as taken by the panel's doCreateGroup
     */
    public GroupSelectSM(MolEditor editor, int code) {
        super(editor);
        this.groupCode = code;
    }

    public GroupSelectSM(GroupSelectSM sm) {
        super(sm);
        this.groupCode = sm.groupCode;
    }

    /** The S-group kind created. */
    public int getGroupCode() {
        return groupCode;
    }

    @Override
    protected int endSelection(int button) {
        // The superclass finishes the selection first, so the group is made from the final
        // selection.
        int r = super.endSelection(button);
        createGroup();
        return r;
    }

    @Override
    protected void handleButtonRelease(int button) {
        // A release also tries to create the group; with nothing selected createGroup returns at
        // once.
        createGroup();
    }

    /**
     * Asks the panel (reached through the canvas callback "getPanel") to create the group of the
     * selection.
     */
    private void createGroup() {
        MolEditor mdt = getEditor();
        if (!mdt.hasSelection()) {
            return;
        }
        CallbackIface canvas = mdt.getCanvas();
        // Without a canvas or a panel nothing is created.
        Object panel = canvas != null ? canvas.callback("getPanel", null) : null;
        if (panel == null) {
            return;
        }
        try {
            // the panel class belongs to the swing layer above this package
            Method m = panel.getClass().getMethod("doCreateGroup", int.class);
            m.invoke(panel, Integer.valueOf(groupCode));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create group " + groupCode, e);
        }
    }

    @Override
    public Object clone() {
        return new GroupSelectSM(this);
    }
}
