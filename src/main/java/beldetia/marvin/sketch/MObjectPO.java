package beldetia.marvin.sketch;

import beldetia.struc.MObject;

/**
 * A pointed graphical object (arrow, text box, bracket, ...). The document highlights it itself.
 */
public class MObjectPO extends PointedObject {
    private final MObject mobject;

    public MObjectPO(MObject o) {
        this.mobject = o;
    }

    public MObject getMObject() {
        return mobject;
    }

    @Override
    public Object getContainedObject() {
        return mobject;
    }
}
