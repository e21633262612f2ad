/*
 * Sketch modes for drawing arrows in the molecule editor, built on LineSM: Regular and TwoHeaded
 * add nothing but arrowhead settings, while Reaction and its four subclasses draw or restyle a
 * reaction arrow or, when a press starts on an atom, give two atoms the same atom map number. In
 * Reaction a gesture runs buttonDown, then pointerDrag, createLine and paintTemporaryObject while
 * the pointer moves, then buttonUp. buttonDown stores the start atom in beginMap, createLine
 * stores the start location in itsStart, and buttonUp reads both and clears beginMap. Copies go
 * through clone, which each concrete class routes to its own copy constructor.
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

public abstract class ArrowSM extends LineSM {
   private static final long serialVersionUID = 8529842567778601689L;

   /**
    * The base mode ignores the type, and getType below reports 0; Reaction overrides both to keep
    * the value in arrowType, which the subclass init methods rely on.
    */
   public void setType(int type) {
   }

   public int getType() {
      return 0;
   }

   public ArrowSM() {
      this(0);
   }

   public ArrowSM(String type) {
      super(type);
   }

   public ArrowSM(int type) {
      super(type);
   }

   public ArrowSM(ArrowSM m) {
      super(m);
   }

   public abstract ArrowSM cloneArrowSM();

   /**
    * Final, so every copy goes through cloneArrowSM and keeps the runtime class of the concrete
    * mode.
    */
   public final Object clone() {
      return this.cloneArrowSM();
   }

   /**
    * Writes a single version byte of 0 and nothing else for this class level.
    */
   private void writeObject(ObjectOutputStream s) throws IOException {
      s.writeByte(0);
   }

   /**
    * Reads the byte written by writeObject and rejects any value above 0 with an IOException, so a
    * newer stream format is not misread.
    */
   private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException {
      byte version = s.readByte();
      if (version > 0) {
         throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
      }
   }

   public static class TwoHeadedDoubleReaction extends ArrowSM.Reaction {
      public TwoHeadedDoubleReaction() {
         this.init();
      }

      public TwoHeadedDoubleReaction(int type) {
         super(type);
         this.init();
      }

      public TwoHeadedDoubleReaction(MolEditor e) {
         super(e);
         this.init();
      }

      public TwoHeadedDoubleReaction(ArrowSM.Reaction m) {
         super(m);
      }

      public TwoHeadedDoubleReaction(String type) {
         super(type);
         this.init();
      }

      /**
       * Runs after the Reaction constructors have created the MRArrow, so both arrowType and the
       * arrow itself end up with type 3. The copy constructor skips it and keeps the type copied
       * from the source mode.
       */
      private void init() {
         this.setType(3);
         if (this.polyline instanceof MRArrow) {
            ((MRArrow)this.polyline).setType(3);
         }

      }

      public ArrowSM cloneArrowSM() {
         return new ArrowSM.TwoHeadedDoubleReaction(this);
      }
   }

   public static class DoubleReaction extends ArrowSM.Reaction {
      public DoubleReaction() {
         this.init();
      }

      public DoubleReaction(int type) {
         super(type);
         this.init();
      }

      public DoubleReaction(MolEditor e) {
         super(e);
         this.init();
      }

      public DoubleReaction(ArrowSM.Reaction m) {
         super(m);
      }

      public DoubleReaction(String type) {
         super(type);
         this.init();
      }

      /**
       * Same as in the other subclasses, with type 2.
       */
      private void init() {
         this.setType(2);
         if (this.polyline instanceof MRArrow) {
            ((MRArrow)this.polyline).setType(2);
         }

      }

      public ArrowSM cloneArrowSM() {
         return new ArrowSM.DoubleReaction(this);
      }
   }

   public static class TwoHeadedReaction extends ArrowSM.Reaction {
      public TwoHeadedReaction() {
         this.init();
      }

      public TwoHeadedReaction(int type) {
         super(type);
         this.init();
      }

      public TwoHeadedReaction(MolEditor e) {
         super(e);
         this.init();
      }

      public TwoHeadedReaction(ArrowSM.Reaction m) {
         super(m);
      }

      public TwoHeadedReaction(String type) {
         super(type);
         this.init();
      }

      /**
       * Same as in the other subclasses, with type 1.
       */
      private void init() {
         this.setType(1);
         if (this.polyline instanceof MRArrow) {
            ((MRArrow)this.polyline).setType(1);
         }

      }

      public ArrowSM cloneArrowSM() {
         return new ArrowSM.TwoHeadedReaction(this);
      }
   }

   public static class RegularReaction extends ArrowSM.Reaction {
      public RegularReaction() {
         this.init();
      }

      public RegularReaction(int type) {
         super(type);
         this.init();
      }

      public RegularReaction(MolEditor e) {
         super(e);
         this.init();
      }

      public RegularReaction(ArrowSM.Reaction m) {
         super(m);
      }

      public RegularReaction(String type) {
         super(type);
         this.init();
      }

      /**
       * Same as in the other subclasses, with type 0.
       */
      private void init() {
         this.setType(0);
         if (this.polyline instanceof MRArrow) {
            ((MRArrow)this.polyline).setType(0);
         }

      }

      public ArrowSM cloneArrowSM() {
         return new ArrowSM.RegularReaction(this);
      }
   }

   public static class Reaction extends ArrowSM {
      /**
       * Start location of the arrow being drawn, taken in createLine. paintTemporaryObject falls
       * back to it when startPoint is null, and buttonUp uses it to find the matching multi-step
       * arrow.
       */
      private transient DPoint3 itsStart = null;
      /**
       * Atom pressed in buttonDown. While it is set, the gesture maps atoms instead of drawing an
       * arrow. buttonUp resets it to null.
       */
      private transient MolAtom beginMap = null;
      /**
       * Arrow type of this mode, held here because ArrowSM's own setType discards the value.
       */
      private transient int arrowType = 0;

      /**
       * The release point is accepted over empty space, or anywhere once a start atom was
       * captured.
       */
      protected boolean isValidEndPoint(MPoint p) {
         MolEditor e = this.getEditor();
         e.getMol();
         PointedObject po = e.getPointedObject();
         return po == null || this.beginMap != null;
      }

      /**
       * The press point is accepted over empty space, or on an atom while no start atom is held
       * yet.
       */
      protected boolean isValidStartPoint(MPoint p) {
         MolEditor e = this.getEditor();
         PointedObject po = e.getPointedObject();
         RxnMolecule.getReaction(e.getMol());
         boolean valid = po == null;
         if (!valid && po != null) {
            valid = po.getContainedObject() instanceof MolAtom && this.beginMap == null;
         }

         return valid;
      }

      public boolean isTemporaryObjectPaintingNeeded() {
         return this.startPoint != null;
      }

      /**
       * Builds a throwaway MRArrow or MPolyline carrying the current polyline's properties and
       * paints it in the foreground colour with the painter's transform. Nothing is added to the
       * molecule.
       */
      public void paintTemporaryObject(Graphics2D g) {
         MolEditor e = this.getEditor();
         MolPainter p = e.getPainter();
         DPoint3 start = this.startPoint == null ? this.itsStart : this.startPoint.getLocation();
         DPoint3 end = this.getEndPoint().getLocation();
         CTransform3D trf = p.getTransformMatrix();
         if (this.polyline instanceof MRArrow) {
            MRArrow tmp = new MRArrow(new MPoint(start), new MPoint(end));
            ((MRArrow)this.polyline).copyProperties(tmp);
            tmp.paint(g, trf, 0, p.getColors().getForeground(), null, null);
         } else {
            MPolyline tmp = new MPolyline(new MPoint(start), new MPoint(end));
            this.polyline.copyProperties(tmp);
            tmp.paint(g, trf, 0, p.getColors().getForeground(), null, null);
         }

      }

      public Reaction(MolEditor e) {
         this.initSketchMode(e);
         this.init();
      }

      /**
       * Sets the head size used by reaction arrows and resets an MRArrow polyline to type 0.
       */
      private void init() {
         MPolyline tline = this.getPolyline();
         tline.setArrowWidth(MPolyline.HEAD, 0.3D);
         tline.setArrowLength(MPolyline.HEAD, 0.5D);
         if (tline instanceof MRArrow) {
            ((MRArrow)tline).setType(0);
         }

      }

      /**
       * this(0) already creates an MRArrow and runs init; this constructor then assigns another
       * new MRArrow. Subclass no-argument constructors reach it implicitly before running their
       * own init.
       */
      public Reaction() {
         this(0);
         this.polyline = new MRArrow();
      }

      public Reaction(int type) {
         super(type);
         this.polyline = new MRArrow();
         this.init();
      }

      public Reaction(String type) {
         super(type);
         this.polyline = new MRArrow();
         this.init();
      }

      /**
       * Gives the copy its own new MRArrow and copies the arrow type from m.
       */
      public Reaction(ArrowSM.Reaction m) {
         super(m);
         this.polyline = new MRArrow();
         this.setType(m.getType());
      }

      public ArrowSM cloneArrowSM() {
         return new ArrowSM.Reaction(this);
      }

      /**
       * Returns null in atom-mapping mode and whenever the molecule is a reaction, so a line is
       * added only for a plain molecule. Before testing, an RgMolecule is unwrapped to its root.
       * The start location is saved in itsStart before endArrowDrawing is called.
       */
      protected MPolyline createLine(MPoint p1, MPoint p2) {
         MRArrow a = null;
         if (this.beginMap == null) {
            MolEditor e = this.getEditor();
            MPoint s = this.getStartPoint();
            Molecule mol = e.getMol();
            if (mol instanceof RgMolecule) {
               mol = ((RgMolecule)mol).getRoot();
            }

            if (mol instanceof RxnMolecule) {
               a = (MRArrow)((RxnMolecule)mol).getItsArrow();
               if (s != null) {
                  this.itsStart = s.getLocation();
               }

               if (a != null) {
                  // the existing reaction arrow is reused, so no new line is returned
                  e.endArrowDrawing(a, this.itsStart, e.getScreenPointerPos());
                  a = null;
               } else {
                  e.endArrowDrawing(null, this.itsStart, e.getScreenPointerPos());
               }
            } else {
               // A plain molecule gets a new arrow of this mode's type, set up by initLine.
               a = new MRArrow(p1, p2);
               a.setType(this.getType());
               this.initLine(a);
               if (s != null) {
                  this.itsStart = s.getLocation();
               }

               e.endArrowDrawing(a, this.itsStart, e.getScreenPointerPos());
            }
         }

         return a;
      }

      /**
       * History is switched off around super.buttonUp so that the whole gesture produces at most
       * one historize call at the end.
       */
      public int buttonUp(int x, boolean draggedInPlace) {
         MolEditor e = this.getEditor();
         boolean oldHist = e.setHistorizeEnabled(false);
         int histcodemod = super.buttonUp(x, draggedInPlace);
         PointedObject po = e.getPointedObject();
         if (histcodemod > 0) {
            if (this.beginMap != null) {
               if (po instanceof AtomPO) {
                  // If the start atom already has map 3, the end atom also gets 3. If it has 0, a
                  // free number from findFreeAtomMap is written to both atoms.
                  int atomMap = this.beginMap.getAtomMap();
                  if (atomMap == 0) {
                     atomMap = e.findFreeAtomMap();
                  }

                  this.beginMap.setAtomMap(atomMap);
                  MolAtom endatom = (MolAtom)po.getContainedObject();
                  endatom.setAtomMap(atomMap);
               } else {
                  // Released anywhere but on an atom: the code is set to 0, so no history entry is
                  // made.
                  histcodemod = 0;
               }
            } else {
               Molecule mol = e.getMol();
               if (mol instanceof RgMolecule) {
                  mol = ((RgMolecule)mol).getRoot();
               }

               if (mol instanceof RxnMolecule) {
                  RxnMolecule rxnm = (RxnMolecule)mol;
                  if (rxnm.isSingleStepReaction()) {
                     rxnm.setReactionArrowType(this.arrowType);
                  } else {
                     // Multi-step reactions map each arrow polyline to its step. The loop stops at
                     // the first arrow whose first point is at itsStart and whose second point
                     // equals the current end point, and only that step's arrow type changes.
                     Map pl = rxnm.getMSLogic();
                     MPolyline pll = null;

                     MPolyline p;
                     for(Iterator it = pl.keySet().iterator(); it.hasNext() && pll == null; p = null) {
                        p = (MPolyline)it.next();
                        MPoint[] plp = p.getPoints();
                        if (plp[0].getLocation().equals(this.itsStart) && plp[1].equals(this.getEndPoint())) {
                           pll = p;
                        }
                     }

                     if (pll != null) {
                        RxnMolecule mscur = (RxnMolecule)pl.get(pll);
                        mscur.setReactionArrowType(this.arrowType);
                     }
                  }
               }

               // Any completed arrow gesture outside atom mapping reports code 2, even if no step
               // matched.
               histcodemod = 2;
            }
         }

         // The previous history setting is restored before historize, so the single entry is
         // recorded under the caller's setting.
         e.setHistorizeEnabled(oldHist);
         if (histcodemod > 0) {
            e.historize();
         }

         // Cleared on every release so that the next gesture starts outside mapping mode.
         this.beginMap = null;
         return histcodemod;
      }

      /**
       * In persistent move mode the press only does what super.buttonDown did, and 0 is returned.
       * Otherwise the mode's own handling runs only when the current fragment is empty.
       */
      public int buttonDown(boolean shiftNotpressed, int button) {
         int histmod = super.buttonDown(shiftNotpressed, button);
         MolEditor e = this.getEditor();
         if (e.isMoveModePersistent()) {
            return 0;
         } else {
            Molecule mol = e.getMol();
            e.setMoveMode(0, false);
            if (e.getCurfrag().isEmpty()) {
               // Synchronizing on the molecule lock keeps the pointed-object checks and the
               // arrow-type change together under that lock.
               synchronized(mol.getLock()) {
                  e.edit0(14);
                  PointedObject po = e.getPointedObject();
                  if (po != null && po instanceof AtomPO) {
                     AtomPO apo = (AtomPO)po;
                     // Pressing on an atom starts atom mapping for this gesture.
                     this.beginMap = apo.getAtom();
                  } else {
                     RxnMolecule rxnm = RxnMolecule.getReaction(mol);
                     if (rxnm != null && rxnm.getReactionArrow(false) != null) {
                        MObject p = rxnm.getReactionArrow(false);
                        if (e.getPointedObject() != null && p == e.getPointedObject().getContainedObject()) {
                           // Clicking the existing reaction arrow restyles it to this mode's type.
                           // A history entry is made only if the type actually changed.
                           boolean hug = rxnm.getReactionArrowType() != this.getType();
                           rxnm.setReactionArrowType(this.getType());
                           if (hug) {
                              e.historize();
                           }
                        }
                     }
                  }
               }
            }

            return histmod;
         }
      }

      public void setType(int type) {
         this.arrowType = type;
      }

      public int getType() {
         return this.arrowType;
      }

      /**
       * While a line is being drawn, it only reports movement. Otherwise the first pointed MObject
       * is kept in draggedObject and shifted by the pointer's movement on each call. MMidPoint
       * objects are not moved, and false is returned when nothing moves.
       */
      public boolean pointerDrag(int modifiers) {
         this.cursorMoved = true;
         if (this.startPoint != null) {
            return true;
         } else {
            MolEditor w = this.getEditor();
            if (this.draggedObject == null) {
               PointedObject po = w.getPointedObject();
               if (po != null && po instanceof MObjectPO) {
                  this.draggedObject = ((MObjectPO)po).getMObject();
               }
            }

            if (this.draggedObject != null && !(this.draggedObject instanceof MMidPoint)) {
               DPoint3 dp = w.getPointerPosDiff();
               CTransform3D t = new CTransform3D();
               t.setTranslation(dp);
               this.draggedObject.transform(t, 1, w.getPainter().getRTransformRef());
               return true;
            } else {
               return false;
            }
         }
      }
   }

   public static class TwoHeaded extends ArrowSM {
      public TwoHeaded() {
         this(0);
      }

      public TwoHeaded(String s) {
         super(s);
         this.init();
      }

      public TwoHeaded(int d) {
         super(d);
         this.init();
      }

      /**
       * Does not call init; the arrowhead settings are expected to come from m through super(m).
       */
      public TwoHeaded(ArrowSM.TwoHeaded m) {
         super(m);
      }

      public ArrowSM cloneArrowSM() {
         return new ArrowSM.TwoHeaded(this);
      }

      /**
       * Gives both ends the same head size and flags the tail head with ARROW_BACK_FLAG.
       */
      private void init() {
         MPolyline tline = this.getPolyline();
         tline.setArrowWidth(MPolyline.HEAD, 0.5D);
         tline.setArrowLength(MPolyline.HEAD, 0.8D);
         tline.setArrowWidth(MPolyline.TAIL, 0.5D);
         tline.setArrowLength(MPolyline.TAIL, 0.8D);
         tline.setArrowFlags(MPolyline.TAIL, MPolyline.ARROW_BACK_FLAG);
      }
   }

   public static class Regular extends ArrowSM {
      public Regular() {
         this(0);
      }

      public Regular(String type) {
         super(type);
         this.init();
      }

      public Regular(int type) {
         super(type);
         this.init();
      }

      public Regular(ArrowSM.Regular m) {
         super(m);
      }

      public ArrowSM cloneArrowSM() {
         return new ArrowSM.Regular(this);
      }

      /**
       * Configures only the head end of the line.
       */
      private void init() {
         MPolyline tline = this.getPolyline();
         tline.setArrowWidth(MPolyline.HEAD, 0.5D);
         tline.setArrowLength(MPolyline.HEAD, 0.8D);
      }
   }
}
