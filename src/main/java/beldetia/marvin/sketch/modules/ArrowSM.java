/*
 * Sketch modes that draw arrows on top of LineSM. ArrowSM routes clone through each subclass's
 * cloneArrowSM and serializes only a one-byte marker. Reaction draws reaction arrows: createLine
 * passes the arrow to the editor's endArrowDrawing, and buttonUp applies the mode's arrow type to
 * the reaction, or to the matching step of a multistep reaction. When a drag starts on an atom,
 * Reaction instead gives the start and end atoms a shared atom map number. The four Reaction
 * subclasses differ only in the type (0 to 3) they set on themselves and on their MRArrow;
 * TwoHeaded and Regular only size the heads of a plain polyline.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.Map;

public abstract class ArrowSM extends LineSM
{
    /**
     * Used for serialization.
     */
    private static final long serialVersionUID = 8529842567778601689L;

    /**
     * In ArrowSM, setType ignores its argument and getType always returns 0; Reaction overrides
     * both to keep a real value.
     */
    public void setType(int type)
    {
    }

    public int getType()
    {
        return 0;
    }

    public ArrowSM()
    {
        this(0);
    }

    public ArrowSM(String name)
    {
        super(name);
    }

    public ArrowSM(int newArrowType)
    {
        super(newArrowType);
    }

    public ArrowSM(ArrowSM sm)
    {
        super(sm);
    }

    /**
     * Each concrete subclass returns a new instance of its own class; clone is final, so every
     * copy goes through this method.
     */
    public abstract ArrowSM cloneArrowSM();

    public final Object clone()
    {
        return cloneArrowSM();
    }

    // --- serialization ---
    // ---------------------

    /**
     * Custom method, used in conjunction with {@link #readObject(ObjectInputStream)}.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Don't call the serialization of the base class.

        // Serialize that this instance was made by this implementation.
        out.writeByte(0);
    }

    /**
     * Custom method, used in conjunction with {@link #writeObject(ObjectOutputStream)}.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
    {
        // Instances written by a future version are rejected.

        final byte version = in.readByte();
        // Only a marker above 0 is rejected. The 0 that writeObject writes passes, and no other
        // state is read back.
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
    }

    /**
     * Reaction mode of type 3; init stores the type on both the mode and its MRArrow template.
     */
    public static class TwoHeadedDoubleReaction extends Reaction
    {
        public TwoHeadedDoubleReaction()
        {
            init();
        }

        public TwoHeadedDoubleReaction(int type)
        {
            super(type);
            init();
        }

        public TwoHeadedDoubleReaction(MolEditor editor)
        {
            super(editor);
            init();
        }

        /**
         * The copy runs no init; its type comes from the Reaction copy constructor, which copies
         * sm.getType().
         */
        public TwoHeadedDoubleReaction(Reaction sm)
        {
            super(sm);
        }

        public TwoHeadedDoubleReaction(String name)
        {
            super(name);
            init();
        }

        /**
         * The mode's type is what buttonUp and buttonDown apply to the reaction. The MRArrow's
         * type drives the preview drawn by paintTemporaryObject.
         */
        private void init()
        {
            setType(3);
            if (polyline instanceof MRArrow) {
                ((MRArrow)polyline).setType(3);
            }
        }

        public ArrowSM cloneArrowSM()
        {
            return new TwoHeadedDoubleReaction(this);
        }
    }

    /**
     * Reaction mode of type 2, set the same way as in TwoHeadedDoubleReaction.
     */
    public static class DoubleReaction extends Reaction
    {
        public DoubleReaction()
        {
            init();
        }

        public DoubleReaction(int type)
        {
            super(type);
            init();
        }

        public DoubleReaction(MolEditor editor)
        {
            super(editor);
            init();
        }

        public DoubleReaction(Reaction sm)
        {
            super(sm);
        }

        public DoubleReaction(String name)
        {
            super(name);
            init();
        }

        private void init()
        {
            setType(2);
            if (polyline instanceof MRArrow) {
                ((MRArrow)polyline).setType(2);
            }
        }

        public ArrowSM cloneArrowSM()
        {
            return new DoubleReaction(this);
        }
    }

    /**
     * Reaction mode of type 1, set on both the mode and its MRArrow.
     */
    public static class TwoHeadedReaction extends Reaction
    {
        public TwoHeadedReaction()
        {
            init();
        }

        public TwoHeadedReaction(int type)
        {
            super(type);
            init();
        }

        public TwoHeadedReaction(MolEditor editor)
        {
            super(editor);
            init();
        }

        public TwoHeadedReaction(Reaction sm)
        {
            super(sm);
        }

        public TwoHeadedReaction(String name)
        {
            super(name);
            init();
        }

        private void init()
        {
            setType(1);
            if (polyline instanceof MRArrow) {
                ((MRArrow)polyline).setType(1);
            }
        }

        public ArrowSM cloneArrowSM()
        {
            return new TwoHeadedReaction(this);
        }
    }

    /**
     * Reaction mode of type 0, matching the type that Reaction.init already sets on the MRArrow.
     */
    public static class RegularReaction extends Reaction
    {
        public RegularReaction()
        {
            init();
        }

        public RegularReaction(int type)
        {
            super(type);
            init();
        }

        public RegularReaction(MolEditor editor)
        {
            super(editor);
            init();
        }

        public RegularReaction(Reaction sm)
        {
            super(sm);
        }

        public RegularReaction(String name)
        {
            super(name);
            init();
        }

        private void init()
        {
            setType(0);
            if (polyline instanceof MRArrow) {
                ((MRArrow)polyline).setType(0);
            }
        }

        public ArrowSM cloneArrowSM()
        {
            return new RegularReaction(this);
        }
    }

    public static class Reaction extends ArrowSM
    {
        /**
         * The arrow start location saved by createLine. paintTemporaryObject uses it when
         * startPoint is null, and buttonUp uses it to find the matching multistep arrow.
         */
        private transient DPoint3 itsStart = null;
        /**
         * The atom under the pointer at buttonDown. While it is non-null the gesture maps atoms
         * instead of drawing an arrow; buttonUp always resets it to null.
         */
        private transient MolAtom beginMap = null;
        /**
         * The arrow type stored for this mode, which backs the setType and getType overrides.
         */
        private transient int arrowType = 0;

        protected boolean isValidEndPoint(MPoint mp)
        {
            MolEditor editor = getEditor();
            editor.getMol();
            PointedObject po = editor.getPointedObject();
            // An end point is accepted over empty space, or anywhere while the drag began on an
            // atom, because buttonUp then checks for an atom itself.
            return po == null || beginMap != null;
        }

        protected boolean isValidStartPoint(MPoint mp)
        {
            MolEditor editor = getEditor();
            PointedObject po = editor.getPointedObject();
            RxnMolecule mol = RxnMolecule.getReaction(editor.getMol());

            // A start point is accepted over empty space, or over an atom as long as no mapping
            // start atom is already recorded.
            boolean result = po == null;
            if (!result && po != null) {
                if (po.getContainedObject() instanceof MolAtom) {
                    result = beginMap == null;
                }
            }
            return result;
        }

        public boolean isTemporaryObjectPaintingNeeded()
        {
            return startPoint != null;
        }

        public void paintTemporaryObject(Graphics2D g)
        {
            MolPainter rtf = getEditor().getPainter();
            // The preview is a fresh arrow from start to pointer. It copies the template
            // polyline's properties, so it shows the same type and heads as the final arrow
            // without changing the molecule.
            DPoint3 s = (startPoint == null) ? itsStart : startPoint.getLocation();
            DPoint3 e = getEndPoint().getLocation();
            CTransform3D mat = rtf.getTransformMatrix();
            if (polyline instanceof MRArrow) {
                MRArrow line = new MRArrow(new MPoint(s), new MPoint(e));
                ((MRArrow)polyline).copyProperties(line);
                line.paint(g, mat, 0, rtf.getColors().getForeground(), null, null);
            } else {
                MPolyline line = new MPolyline(new MPoint(s), new MPoint(e));
                polyline.copyProperties(line);
                line.paint(g, mat, 0, rtf.getColors().getForeground(), null, null);
            }
        }

        public Reaction(MolEditor editor)
        {
            // initSketchMode binds this mode to the editor; init then sets head width 0.3 and
            // length 0.5 and resets the MRArrow type to 0.
            initSketchMode(editor);
            init();
        }

        private void init()
        {
            MPolyline poly = getPolyline();
            poly.setArrowWidth(MPolyline.HEAD, 0.3);
            poly.setArrowLength(MPolyline.HEAD, 0.5);

            if (poly instanceof MRArrow) {
                ((MRArrow)poly).setType(0);
            }
        }

        public Reaction()
        {
            this(0);
            polyline = new MRArrow();
        }

        public Reaction(int arrowType)
        {
            super(arrowType);
            polyline = new MRArrow();
            init();
        }

        public Reaction(String name)
        {
            super(name);
            polyline = new MRArrow();
            init();
        }

        public Reaction(Reaction sm)
        {
            super(sm);
            // The copy gets its own new MRArrow and takes its arrow type from sm.
            polyline = new MRArrow();
            setType(sm.getType());
        }

        //--Clonable--//
        public ArrowSM cloneArrowSM()
        {
            return new Reaction(this);
        }

        /**
         * This builds a line only in arrow mode; in mapping mode (beginMap set) it returns null.
         * An RgMolecule is first unwrapped to its root.
         */
        protected MPolyline createLine(MPoint s, MPoint e)
        {
            MPolyline mline = null;
            if (beginMap == null) {
                MRArrow arrow = null;
                MolEditor editor = getEditor();
                MPoint stPoint = getStartPoint();
                Molecule m = editor.getMol();
                if (m instanceof RgMolecule)
                    m = ((RgMolecule)m).getRoot();
                if (m instanceof RxnMolecule) {
                    RxnMolecule root = (RxnMolecule)m;
                    arrow = root.getItsArrow();
                    if (stPoint != null)
                        itsStart = stPoint.getLocation();
                    if (arrow != null) {
                        // For a reaction, the existing arrow, or null if there is none, goes to
                        // the editor together with the start and pointer position. Null is
                        // returned so that no separate line is created.
                        editor.endArrowDrawing(arrow, itsStart, editor.getScreenPointerPos());
                        arrow = null;
                    } else {
                        editor.endArrowDrawing(null, itsStart, editor.getScreenPointerPos());
                    }
                } else {
                    // For a molecule that is not a reaction, a new MRArrow with this mode's type
                    // is initialised, handed to the editor and returned.
                    arrow = new MRArrow(s, e);
                    arrow.setType(getType());
                    initLine((arrow));
                    if (stPoint != null)
                        itsStart = stPoint.getLocation();
                    editor.endArrowDrawing(arrow, itsStart,
                        editor.getScreenPointerPos());
                }
                mline = arrow;
            }
            return mline;
        }

        //--Pointer messages--//
        public int buttonUp(int button, boolean flag)
        {
            boolean historEnabled;
            MolEditor editor = getEditor();
            // Undo history is switched off around the base handling and the edits below. historize
            // then records them as one step, and only when the result is positive.
            historEnabled = editor.setHistorizeEnabled(false);
            int result = super.buttonUp(button, flag);
            PointedObject po = editor.getPointedObject();
            if (result > 0) {
                if (beginMap == null) {
                    Molecule root = editor.getMol();
                    if (root instanceof RgMolecule) {
                        root = ((RgMolecule)root).getRoot();
                    }
                    if (root instanceof RxnMolecule) {
                        RxnMolecule reaction = (RxnMolecule)root;

                        // A single-step reaction takes the type directly. For a multistep one, the
                        // step logic is searched for the arrow whose first point lies at itsStart
                        // and whose second point matches the end point, and that step's reaction
                        // gets the type.
                        if (reaction.isSingleStepReaction()) {
                            reaction.setReactionArrowType(this.arrowType);
                        } else {
                            Map logic = reaction.getMSLogic();
                            MPolyline line = null;
                            Iterator it = logic.keySet().iterator();
                            while (it.hasNext() && line == null) {
                                MPolyline arrow = (MPolyline)it.next();
                                MPoint[] points = arrow.getPoints();
                                if (points[0].getLocation().equals(itsStart) && points[1].equals(getEndPoint())) {
                                    line = arrow;
                                }
                            }
                            if (line != null) {
                                reaction = (RxnMolecule)logic.get(line);
                                reaction.setReactionArrowType(this.arrowType);
                            }
                        }
                    }
                    // A successful arrow gesture always reports 2.
                    result = 2;
                } else {
                    if (po instanceof AtomPO) {
                        // Both atoms share one map number: the start atom's existing map is
                        // reused, or a free one is taken from the editor if it is 0. For example,
                        // a start map of 2 gives the end atom 2 as well.
                        int map = beginMap.getAtomMap();
                        if (map == 0) {
                            map = editor.findFreeAtomMap();
                        }
                        beginMap.setAtomMap(map);
                        MolAtom endMap = (MolAtom)po.getContainedObject();
                        endMap.setAtomMap(map);
                    } else {
                        // Releasing anywhere other than an atom cancels the mapping gesture, and
                        // nothing is historized.
                        result = 0;
                    }
                }
            }
            editor.setHistorizeEnabled(historEnabled);
            if (result > 0) {
                editor.historize();
            }
            // Clearing the start atom makes the next gesture begin in arrow mode.
            beginMap = null;
            return result;
        }

        public int buttonDown(boolean isDown, int button)
        {
            int result = super.buttonDown(isDown, button);
            MolEditor editor = getEditor();
            // In persistent move mode the press is left to the base class and 0 is returned;
            // otherwise move mode is turned off for this gesture.
            if (editor.isMoveModePersistent())
                return 0;
            Molecule mol = editor.getMol();
            editor.setMoveMode(MolEditor.MOV_NONE, false);

            // While a current fragment is being built, the base result is returned and the mapping
            // and arrow checks are skipped.
            if (!editor.getCurfrag().isEmpty())
                return result;

            synchronized (mol.getLock()) {
                editor.edit0(MolEditor.UNSELECTALL);

                PointedObject po = editor.getPointedObject();
                // A press on an atom starts atom mapping. A press on the reaction's existing arrow
                // instead applies this mode's type to that arrow and historizes only if the type
                // changed.
                if (po != null && po instanceof AtomPO) {
                    beginMap = ((AtomPO)po).getAtom();
                } else {
                    RxnMolecule root = RxnMolecule.getReaction(mol);
                    if (root != null) {
                        if (root.getReactionArrow(false) != null) {

                            MObject gobj = root.getReactionArrow(false);
                            if (editor.getPointedObject() != null &&
                                gobj == editor.getPointedObject().getContainedObject()) {
                                boolean changes = (root.getReactionArrowType() != getType());

                                root.setReactionArrowType(getType());

                                // don't historize if the arrow type did not change
                                if (changes) {
                                    editor.historize();
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        public void setType(int type)
        {
            this.arrowType = type;
        }

        public int getType()
        {
            return this.arrowType;
        }

        public boolean pointerDrag(int button)
        {
            cursorMoved = true;
            // Once a start point exists, the drag draws the arrow and nothing is moved.
            if (startPoint != null)
                return true;
            MolEditor editor = getEditor();
            // The first drag event picks up the pointed graphical object. Each later event moves
            // it by the pointer offset; midpoints are never moved, and false means there was
            // nothing to drag.
            if (draggedObject == null) {
                PointedObject po = editor.getPointedObject();
                if (po != null && po instanceof MObjectPO) {
                    draggedObject = ((MObjectPO)po).getMObject();
                }
            }
            if (draggedObject != null && !(draggedObject instanceof MMidPoint)) {
                DPoint3 d = editor.getPointerPosDiff();
                CTransform3D mat = new CTransform3D();
                mat.setTranslation(d);
                draggedObject.transform(mat, 1,
                    editor.getPainter().getRTransformRef());
                return true;
            }
            return false;
        }
    } // END: Reaction extends Arrow

    /**
     * Arrow with heads at both the head and the tail end.
     */
    public static class TwoHeaded extends ArrowSM
    {
        public TwoHeaded()
        {
            this(0);
        }

        public TwoHeaded(int type)
        {
            super(type);
            init();
        }

        public TwoHeaded(String name)
        {
            super(name);
            init();
        }

        public TwoHeaded(TwoHeaded sm)
        {
            super(sm);
        }

        public ArrowSM cloneArrowSM()
        {
            return new TwoHeaded(this);
        }

        private void init()
        {
            MPolyline p = getPolyline();
            p.setArrowWidth(MPolyline.HEAD, 0.5);
            p.setArrowLength(MPolyline.HEAD, 0.8);
            p.setArrowWidth(MPolyline.TAIL, 0.5);
            p.setArrowLength(MPolyline.TAIL, 0.8);
            p.setArrowFlags(MPolyline.TAIL, MPolyline.ARROW_BACK_FLAG);
        }
    }

    /**
     * Plain arrow mode whose init gives only the head a width of 0.5 and a length of 0.8; the copy
     * constructor runs no init.
     */
    public static class Regular extends ArrowSM
    {
        public Regular()
        {
            this(0);
        }

        public Regular(String name)
        {
            super(name);
            init();
        }

        public Regular(int type)
        {
            super(type);
            init();
        }

        public Regular(Regular sm)
        {
            super(sm);
        }

        public ArrowSM cloneArrowSM()
        {
            return new Regular(this);
        }

        private void init()
        {
            MPolyline p = getPolyline();
            p.setArrowWidth(MPolyline.HEAD, 0.5);
            p.setArrowLength(MPolyline.HEAD, 0.8);
        }
    }
}
