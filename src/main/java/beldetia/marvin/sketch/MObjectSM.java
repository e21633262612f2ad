package beldetia.marvin.sketch;

import beldetia.struc.MObject;

/**
 * Base of the modes that draw a graphical object (line, rectangle, arrow, ...). The object held
 * is the template of the objects drawn.
 */
public class MObjectSM extends SketchMode {
    private static final long serialVersionUID = 1L;

    private MObject mobject;

    /**
     * @param editor the editor, or null for a mode loaded by name
     * @param o the template object
     */
    public MObjectSM(MolEditor editor, MObject o) {
        super(editor);
        this.mobject = o;
    }

    /** Copy constructor; the template object is cloned. */
    public MObjectSM(MObjectSM sm) {
        super(sm);
        this.mobject = sm.mobject != null ? (MObject) sm.mobject.clone() : null;
    }

    public MObject getMObject() {
        return mobject;
    }

    /** Sets the template object. */
    public void initMObject(MObject o) {
        this.mobject = o;
    }

    /** Drawing a graphical object places no molecule piece. */
    @Override
    public boolean isFloatingObjectPainted() {
        return false;
    }

    @Override
    public boolean containedObjectEquals(SketchMode sm) {
        return sm instanceof MObjectSM && sm.getClass() == getClass()
                && ((MObjectSM) sm).mobject == mobject;
    }

    @Override
    public Object clone() {
        MObjectSM sm = (MObjectSM) super.clone();
        sm.mobject = mobject != null ? (MObject) mobject.clone() : null;
        return sm;
    }
}
