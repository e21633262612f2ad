package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.modules.ArrowSM;
import beldetia.marvin.util.MoleculeUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.MulticenterSgroup;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MolEditor implements Serializable, StereoConstants {
    public static int ARRANGE_FRONT = 0;
    public static int ARRANGE_BACK = 1;
    private transient PointedObject pntObject;
    public transient Sgroup[] pntSgroups;
    private int moveMode = 0;
    private MDocument document;
    private MSelectionDocument selectionDoc;
    private double stickdst;
    private double mergedst;
    boolean dragged;
    private double ptrX;
    private double ptrY;
    private double prevPtrX;
    private double prevPtrY;
    private transient int[] atomAtomMaps = null;
    private MolPainter painter;
    private MDocument curfrag;
    public MoleculeGraph flyingBondMol;
    boolean canRotCurfrag;
    boolean canMovCurfrag;
    private double curfragR;
    private DPoint3 rotO = new DPoint3();
    private double rotateZPhi;
    Molecule atomBranchPiece;
    private Molecule piece;
    private Molecule pieceOriginalObject;
    private SketchMode sketchMode;
    public boolean bondrawMode;
    private double thisBondlen;
    MolAtom jointAtom = null;
    private MolJoin curfragJoin = null;
    private boolean isDataSgroupLabelPointed = false;

    /**
     * Commits a drawn bond or chain into the molecule under its lock. It then always clears the
     * drawing state. Returns true only if something was joined.
     */
    public boolean endBondOrChainDrawing() {
        boolean h = false;

        Molecule m;
        MoleculeGraph e;
        m = this.getMol();
        synchronized (m.getLock()) {
            e = this.curfrag.getMainMoleculeGraph();
            CTransform3D trans = this.painter.getRTransformRef();
            // The join tolerances are scaled by 1.54, the same factor used for the bond length in
            // beginChainDrawing.
            MolJoin join2 = new MolJoin(m, e, this.stickdst * 1.54, this.mergedst * 1.54, this.jointAtom, trans, 0);
            MolJoin join22 = new MolJoin(m, this.flyingBondMol, this.stickdst * 1.54, this.mergedst * 1.54, this.jointAtom, trans, 0);
            MolAtom[] q = join2.getPrimary();
            MolAtom[] q2 = join22.getPrimary();
            MolAtom[] atoms = e.getAtomArray();
            MolAtom a1 = atoms[0];
            MolAtom a2 = atoms[1];
            // getPrimary yields atom pairs, and odd entries are checked against the fragment's
            // atoms. If the drawn fragment joins nothing, or its only join is at its first atom,
            // the separate flying-bond copy and its join are used instead.
            if (q == null || q.length == 2 && q[1] == a1) {
                this.setCurfrag(new MDocument(this.flyingBondMol));
                e = this.flyingBondMol;
                join2 = join22;
                q = q2;
            }

            // A second join pair whose entry q[2] cannot be bound cancels the whole drawing, and
            // nothing is committed.
            if (q != null && q.length > 2 && !MolJoin.canBeBound(q[2])) {
                return false;
            }

            atoms = e.getAtomArray();
            MolBond b = e.getBond(0);
            a1 = b.getAtom1();
            a2 = b.getAtom2();
            DPoint3 p1 = a1.getLocation();
            DPoint3 p2 = a2.getLocation();
            trans.transform(p1);
            trans.transform(p2);
            double blen = p1.distance(p2);
            double dx = this.ptrX - p1.x;
            double dy = this.ptrY - p1.y;
            double ddst = (dx * dx + dy * dy);
            int nq = q == null ? 0 : q.length / 2;
            boolean qa2Main = nq != 0 && (q[1] == a2 || nq == 2 && q[3] == a2);
            double bangle;
            // The bond is committed when the pointer moved far enough or the gesture was a click
            // without a drag.
            if (ddst > 0.25D * blen || !this.dragged) {
                if (nq == 0) {

                    // Atomic number 0 marks a placeholder end, which becomes carbon when it is not
                    // joined to an existing atom.
                    if (a1.getAtno() == 0) {
                        a1.setAtno(6);
                    }

                    if (a2.getAtno() == 0) {
                        a2.setAtno(6);
                        PointedObject po = this.pntObject;
                        if (ddst < (this.stickdst * 1.54) * (this.stickdst * 1.54) && (po == null || !(po instanceof AtomPO))) {
                            // Bends the new bond 30 degrees off its line. For example, with blen
                            // 1.54, x moves back by 1.54 - cos30*1.54 = 0.206 and y rises by
                            // sin30*1.54 = 0.77.
                            bangle = 0.5235987755982988D;
                            p2.x -= blen - Math.cos(bangle) * blen;
                            p2.y += Math.sin(bangle) * blen;
                            // p2 was moved into screen space above, so it must be mapped back to
                            // model space before it is stored.
                            this.painter.getInvRTransformRef().transform(p2);
                            a2.setLocation(p2);
                        }
                    }
                } else {

                    if (q[1] != a1 && (nq == 1 || q[3] != a1) && a1.getAtno() == 0) {
                        a1.setAtno(6);
                    }

                    if (!qa2Main && a2.getAtno() == 0) {
                        a2.setAtno(6);
                    }

                    // Attachment flags on partner atoms are reduced: 1 and 2 are cleared, and 3
                    // becomes 1.
                    for (int i = 0; i < q.length; ++i) {
                        MolAtom p = q[i];
                        if (p != a1 && p != a2) {
                            int attach = p.getAttach();
                            if (attach != 1 && attach != 2) {
                                if (attach == 3) {
                                    p.setAttach(1);
                                }
                            } else {
                                p.setAttach(0);
                            }
                        }
                    }
                }

                int i;
                if (atoms.length > 2) {

                    // Index 0 is left out. Only the chain's later atoms are turned into carbon
                    // here.
                    for (i = 1; i < atoms.length; ++i) {

                        if (atoms[i].getAtno() == 0) {
                            atoms[i].setAtno(6);
                        }
                    }
                }

                // If the drawn bond itself is reported as corrupt by the join, the bond is not
                // committed.
                MolBond[] bon = join2.getCorrupt();
                boolean okb = true;
                if (bon != null) {

                    for (i = 0; i < bon.length; ++i) {
                        if (bon[i] == b) {
                            okb = false;
                            break;
                        }
                    }
                }

                // A bond no longer than the stick distance counts as a click and is not joined
                // into the molecule.
                if (okb && blen > this.stickdst * 1.54) {
                    MDocument sv = this.join(join2, this.curfrag, 5);
                    if (sv != null) {
                        this.setCurfrag(sv);
                    }

                    this.restoreNonReactionIfPossible();

                    for (i = 0; i < atoms.length; ++i) {
                        atoms[i].valenceCheck();
                    }

                    // A free end with z of 0 takes the z of the joined end, so the bond stays in
                    // that plane.
                    if (!join2.isJoin(a1) && a1.getZ() == 0.0D && join2.isJoin(a2)) {
                        a1.setZ(a2.getZ());
                    }

                    if (q != null) {
                        for (i = 0; i < q.length; ++i) {
                            MolAtom p = q[i];
                            // Partner atoms from the molecule get their implicit hydrogens
                            // recounted after gaining the bond.
                            if (p != a1 && p != a2 && p.getParent() != e) {
                                p.setImplicitHcount(0);
                                p.valenceCheck();
                            }
                        }
                    }

                    this.ungroupSgroupOf(b);
                    h = true;
                }
            }

            // A 3D view transform lifts a 2D molecule to 3D.
            if (m.getDim() < 3 && this.isTransform3D()) {
                m.setDim(3);
            }
        }

        // History is recorded outside the lock.
        if (h) {
            this.historize();
        }

        this.pntAB(false);
        this.clearCurfrag();
        this.curfragJoin = null;
        this.setPntbond(null);
        this.bondrawMode = false;
        // A branch piece set aside during drawing is restored at the pointer.
        if (this.atomBranchPiece != null) {
            this.atomBranchPiece.moveTo(this.getPointerPos());
            this.setPiece0(this.atomBranchPiece, null);
            this.atomBranchPiece = null;
        }

        return h;
    }

    void beginChainDrawing(MolAtom oldatom) {
        PointedObject pntObject = this.pntObject;
        // The clone is taken before the move, so the second atom starts at the original position.
        MolAtom oa = (MolAtom) oldatom.clone();
        if ((pntObject != null) && (pntObject instanceof AtomPO)) {
            oldatom.setLocation(((AtomPO) pntObject).getAtom().getLocation());
        }
        this.thisBondlen = 1.54D;
        Molecule m = BondSM.createBondMol(1, oldatom, oa);
        this.setCurfrag(new MDocument(m));
        // A separate copy is kept for the fallback join in endBondOrChainDrawing.
        this.flyingBondMol = m.cloneMolecule();
        this.bondrawMode = true;
        this.doChainDrawing();
    }

    boolean doChainDrawing() {
        DPoint3 oldp = this.getPointerPos();
        DPoint3 point = oldp;

        Molecule  m= (Molecule) this.curfrag.getMainMoleculeGraph();
        int atomCount = m.getAtomCount();
        ChainSM.regenerateChain(m, point, painter.getRTransformRef(), painter.getInvRTransformRef());
        
        // Locations can be copied index by index only while both graphs have the same atoms.
        // Otherwise the copy is rebuilt.
        if (m.getAtomCount() != atomCount) {
            flyingBondMol = m.cloneMolecule();
        } else {
            for (int i = 0; i < atomCount; i++) {
                DPoint3 p = m.getAtom(i).getLocation();
                flyingBondMol.getAtom(i).setLocation(p);
            }
        }
        // Returns true if the pointer moved since the previous position.
        return (ptrX != prevPtrX) || (ptrY != prevPtrY);
    }

    /**
     * Turns the main graph into a reaction split by the arrow, or rebuilds an existing one. Always
     * returns 2.
     */
    public int endArrowDrawing(MRArrow me, DPoint3 p1, DPoint3 p2) {
        MoleculeGraph moleculeG = getDocument().getMainMoleculeGraph();

        RxnMolecule reaction;
        Object object = null;

        DPoint3[] points = {p1, p2};

        if (moleculeG instanceof RgMolecule) {
            RgMolecule rgMolecule = (RgMolecule) moleculeG;
            Molecule root = rgMolecule.getRoot();
            if (root instanceof RxnMolecule) {
                reaction = (RxnMolecule) root;
                reaction.rebuildStructures(points, reaction.getReactionArrowType());
            } else {
                if (moleculeG instanceof RgMolecule) {
                    moleculeG = ((RgMolecule) moleculeG).getRoot();
                }

                reaction = RxnMolecule.createReaction(moleculeG, points);
                reaction.setReactionArrow(me);
                rgMolecule.setRoot(reaction);
            }
        } else if (moleculeG instanceof RxnMolecule) {
            reaction = (RxnMolecule) moleculeG;
            // Here and in the plain-molecule branch, sketchMode must be an ArrowSM.
            reaction.rebuildStructures(points, ((ArrowSM) sketchMode).getType());

        } else {

            reaction = RxnMolecule.createReaction(moleculeG, points);
            reaction.setReactionArrow(me);
            reaction.setReactionArrowType(((ArrowSM) sketchMode).getType());

            document.setMainMoleculeGraph(reaction);
        }

        return 2;
    }

    /**
     * Only for 2D. Front looks at bonds after b in index order, and back at bonds before it. Any
     * other type returns false.
     */
    public boolean canArrangeCrossingBond(MolBond b, int type) {
        if (this.getMolDim() == 2) {
            MoleculeGraph mg = this.getMol().getGraphUnion();

            if (type == ARRANGE_FRONT) {
                return hasCrossing(b, mg, mg.indexOf(b) + 1, mg.getBondCount());
            }

            if (type == ARRANGE_BACK) {
                return hasCrossing(b, mg, 0, mg.indexOf(b));
            }
        }

        return false;
    }

    /**
     * from is inclusive and to is exclusive.
     */
    private static boolean hasCrossing(MolBond b, MoleculeGraph mg, int from, int to) {
        int atcount = mg.getBondCount();

        for (int i = from; i < to; ++i) {
            MolBond gb = mg.getBond(i);
            if (MolPainter.crossing(mg, b, gb) != null) {
                return true;
            }
        }

        return false;
    }

    public void arrangeCrossingBond(MolBond b, int type) {
        boolean frontFlag = type == ARRANGE_FRONT;

        MoleculeUtil.arrangeCrossingBonds(b, this.getMol(), frontFlag);

        this.historize();
    }

    boolean pntAB(boolean mouseDown) {
        Molecule m = this.getMol();
        double prec = 1.54D * this.stickdst;

        boolean h = false;

        synchronized (m.getLock()) {
            boolean oldcanrot = this.canRotCurfrag;
            boolean oldcanmov = this.canMovCurfrag;
            double oldphi = this.rotateZPhi;
            double oldrr = this.curfragR;
            double orox = this.rotO.x;
            double oroy = this.rotO.y;
            double oroz = this.rotO.z;
            PointedObject oldpntObj = this.pntObject;
            int oldpntSgroupsLength = this.pntSgroups.length;
            this.setPointedObject(null);
            this.document.unhighlightAll();
            MObject mobj = null;
            MObject rmobj = null;
            MolAtom atom = null;
            MolBond b = null;
            MolAtom[] pair = null;
            Sgroup sgroup = null;
            this.canMovCurfrag = false;
            this.canRotCurfrag = false;


            SelectUtil su = this.sketchMode.getSelectUtil();
            if (this.moveMode == 0 && (su == null || !su.isSelecting())) {
                CTransform3D toScreenTransf = this.painter.getRTransformRef();

                MolAtom ra = null;
                if (this.sketchMode.canPointToAtom()) {
                    MolAtom[] pointableAtoms = this.sketchMode.getPointableAtoms(m);

                    atom = MolJoin.findNearAtom(pointableAtoms, this.ptrX, this.ptrY, prec, true, toScreenTransf);

                    ra = MolJoin.findNearAtom(pointableAtoms, this.ptrX, this.ptrY, prec, false, toScreenTransf);
                }

                // An atom found with the last flag false blocks all bond and pair pointing.
                if (ra == null) {
                    if (atom == null && this.sketchMode.canPointToBond()) {
                        MolBond[] bonds = this.sketchMode.getPointableBonds(m);

                        b = MolJoin.findNearBond(bonds, this.ptrX, this.ptrY, prec, toScreenTransf);
                    }

                    if (b == null && this.sketchMode.canPointToAtomPair()) {
                        MolAtom[][] pointableAtomPairs = this.sketchMode.getPointableAtomPairs(m);

                        double pdr = this.sketchMode.getPointedAtomPairMinDstRatio2();
                        MolAtom[] apair = MolJoin.findNearAtomPair(pointableAtomPairs, this.ptrX, this.ptrY, prec, pdr, toScreenTransf);
                        // A found atom pair wins over a single atom. With no atom, pair takes
                        // whatever was found, including null.
                        if (atom == null || (atom != null) && (apair != null)) {
                            atom = null;
                            pair = apair;
                        }
                    }

                    // This runs on a plain mouse press away from atoms. The selection gives a
                    // center and a radius value q[1]. Within half of q[1] the selection moves, and
                    // within q[1] it rotates. For example, with q[1]=4, a distance of 1.5 moves, 3
                    // rotates and 5 does neither.
                    if (atom == null && mouseDown && !this.dragged) {
                        Object[] q = this.calcRotGeom(this.selectionDoc);
                        if (q != null && q.length == 2) {
                            this.rotateZPhi = 0.0D;
                            if (q[0] instanceof DPoint3) {
                                DPoint3 center = (DPoint3) q[0];
                                this.rotO.x = center.x;
                                this.rotO.y = center.y;
                                this.rotO.z = center.z;
                                this.jointAtom = null;
                            } else if (q[0] instanceof MolAtom) {
                                MolAtom a = (MolAtom) q[0];
                                this.rotO.x = a.getX();
                                this.rotO.y = a.getY();
                                this.rotO.z = a.getZ();
                                this.jointAtom = a;
                            }

                            double rxpx = this.ptrX - this.rotO.x;
                            double rypy = this.ptrY - this.rotO.y;
                            double rpstd = Math.sqrt(rxpx * rxpx + rypy * rypy);
                            double rstd = ((Double) q[1]).doubleValue();
                            this.curfragR = Math.sqrt(rstd);
                            MTextBox sel = this.getTheSelectedMTextBox();
                            if (sel == null) {
                                this.canMovCurfrag = rpstd < 0.5D * rstd;
                                this.canRotCurfrag = rpstd < rstd && !this.canMovCurfrag;
                            }

                            // Moving or rotating the selection takes over the pointer, so bond and
                            // pair pointing are dropped.
                            if (this.canRotCurfrag || this.canMovCurfrag) {
                                b = null;
                                pair = null;
                            }
                        }
                    }
                }

                MObject focus = this.document.getFocus();
                if (this.sketchMode.canPointToMObject()) {
                    if (focus == null || focus.isSelected()) {
                        double[] infodst = new double[1];
                        mobj = this.findObjectAt(this.ptrX, this.ptrY, infodst);
                        if (mobj != null) {
                            // A nonzero distance means the pointer is near the object but not
                            // exactly on it, so its handle point is tried first.
                            if (infodst[0] != 0.0D) {
                                MObject point = this.findPointAt(mobj, this.ptrX, this.ptrY);
                                if (point != null && point.isTransformable()) {
                                    rmobj = mobj;
                                    mobj = point;
                                }

                                h = true;
                            }
                        }

                        List objects = this.findRoundedRectanglesPointerIn(this.ptrX, this.ptrY);

                        // Goes from last to first and overwrites, so the earliest rectangle in the
                        // list that has a transformable point wins.
                        for (int i = objects.size() - 1; i >= 0; --i) {
                            MObject rr = (MObject) objects.get(i);
                            if (rr != null) {
                                MObject pt = this.findPointAt(rr, this.ptrX, this.ptrY);
                                if (pt != null && pt.isTransformable()) {
                                    rmobj = rr;
                                    mobj = pt;
                                }

                                h = true;
                            }
                        }
                    }
                }

                if (this.sketchMode.canPointToSgroup() && (!this.canRotCurfrag && !this.canMovCurfrag)) {
                    sgroup = this.findSgroupAt(this.ptrX, this.ptrY);
                }
            }

            // jointAtom is kept only while rotating or when moveMode is 2.
            if (!this.canRotCurfrag && this.moveMode != 2) {
                this.jointAtom = null;
            }

            // Near a bracket, the bracket is pointed rather than the bond or Sgroup under it.
            if (mobj != null && b != null && (mobj instanceof MBracket || rmobj instanceof MBracket)) {
                b = null;
                sgroup = null;
            }

            // Priority is atom, then bond, then atom pair, then Sgroup, then graphical object.
            PointedObject po = null;
            if (atom != null) {
                po = new AtomPO(atom);

            } else if (b != null) {
                po = new BondPO(b);

            } else if (pair != null) {
                po = new AtomPairPO(pair, this.sketchMode.getAtomPairLocationWeights());

            } else if (sgroup != null) {
                po = new SgroupPO(sgroup);
                if (this.isDataSgroupLabelPointed) {
                    ((SgroupPO) po).isDataLabelPointed = true;
                }
            } else if (mobj != null) {
                po = this.createMObjectPO(mobj);
                this.document.highlight(mobj);
                if (rmobj != null) {
                    // Pointing at a reaction arrow's middle point selects the whole arrow.
                    if (this.isReactionArrowMidPoint(mobj)) {
                        po = this.createMObjectPO(rmobj);
                    }
                    this.document.highlight(rmobj);
                }
            }

            // Any change in the pointed object, Sgroup count, rotate/move flags, rotation center
            // or radius returns true so the caller repaints.
            if (oldpntObj == null && po != null || oldpntObj != null && (po == null || oldpntObj.getContainedObject() != po.getContainedObject()) || oldpntSgroupsLength != this.pntSgroups.length || oldcanrot != this.canRotCurfrag || oldcanmov != this.canMovCurfrag || oldphi != this.rotateZPhi || orox != this.rotO.x || oroy != this.rotO.y || oroz != this.rotO.z || oldrr != this.curfragR) {
                h = true;
            }

            this.setPointedObject(po);
            this.setPntbond(po != null && po instanceof BondPO ? b : null);
        }

        return h;
    }

    private MObjectPO createMObjectPO(MObject mobj) {
        return new MObjectPO(mobj);
    }

    /**
     * The same map number goes to the piece, its original and the AtomSM atom. sketchMode must be
     * an AtomSM here.
     */
    public void setFreePieceMap() {
        int mapnum = this.findFreeAtomMap();
        this.piece.getAtom(0).setAtomMap(mapnum);
        this.pieceOriginalObject.getAtom(0).setAtomMap(mapnum);
        ((AtomSM) this.sketchMode).getAtom().setAtomMap(mapnum);
    }

    public int findFreeAtomMap() {
        MoleculeGraph mg = this.getMol().getGraphUnion();

        // atomAtomMaps must already be allocated and longer than every map number in use, or the
        // count loop overruns it.
        for (int i = 0; i < this.atomAtomMaps.length; ++i) {
            this.atomAtomMaps[i] = 0;
        }

        for (int i = 0; i < mg.getAtomCount(); ++i) {
            MolAtom a = mg.getAtom(i);
            ++this.atomAtomMaps[a.getAtomMap()];
        }

        // Index 0 means unmapped and is skipped. For example, maps 0, 1, 2 and 4 give 3. Returns 0
        // when every slot is taken.
        for (int i = 1; i < this.atomAtomMaps.length; ++i) {
            if (this.atomAtomMaps[i] == 0) {
                return i;
            }
        }

        return 0;
    }

    public MTextBox getFocusedMTextBox() {
        MObject focus = this.document.getFocus();
        if (focus != null) {
            if (focus instanceof MTextBox) {
                MTextBox tb = (MTextBox) focus;
                if (tb.isEditable()) {
                    return tb;
                }
            }
        }

        return null;
    }

    public MObject findObjectAt(double x, double y, double[] infodst) {
        MDocument doc = this.getDocument();
        MObject dragmo = doc.getDraggedObject();
        MObject reto = null;
        MObject reto2 = null;
        double mindist = Double.MAX_VALUE;
        double mindist2 = Double.MAX_VALUE;
        CTransform3D screenRotTrans = this.painter.getRTransformRef();
        List objects = doc.getAllObjects();

        // The scan runs from the end, and a strict less-than keeps the later object on ties. Only
        // objects within 1.54 times the stick distance count.
        for (int i = objects.size() - 1; i >= 0; --i) {
            MObject so = (MObject) objects.get(i);
            double dist = so.distanceFrom(x, y, screenRotTrans);
            if (dist < mindist && dist < this.stickdst * 1.54) {
                mindist = dist;
                reto = so;
                if (doc.getDraggedObject() != so) {
                    reto2 = so;
                }
            }

            // An object other than the dragged one, and not its parent, is preferred, so a drop
            // target can be found under the dragged object.
            if (dragmo != null && so != dragmo && !dragmo.isChildOf(so) && dist < mindist2 && dist < this.stickdst * 1.54) {
                mindist2 = dist;
                reto2 = so;
            }
        }

        if (infodst != null) {
            // This stays Double.MAX_VALUE when nothing is in range.
            infodst[0] = mindist;
        }

        return reto2 != null ? reto2 : reto;
    }

    public List<MObject> findRoundedRectanglesPointerIn(double x, double y) {
        MDocument doc = this.getDocument();
        CTransform3D transf = this.painter.getRTransformRef();
        List allObjects = doc.getAllObjects();
        List<MObject> ret = new ArrayList();

        for (int i = allObjects.size() - 1; i >= 0; --i) {
            MObject mo = (MObject) allObjects.get(i);
            if (mo instanceof MRoundedRectangle) {
                DPoint3 p = new DPoint3(x, y, 0.0D);
                if (mo.containsPoint(p, transf)) {
                    ret.add(mo);
                }
            }
        }

        return ret;
    }

    /**
     * Returns the first container in document order, or mo itself if there is none.
     */
    public MObject getContainerMObject(MObject mo) {
        MDocument doc = this.getDocument();

        List allObjects = doc.getAllObjects();

        Iterator iterator = allObjects.iterator();
        while (iterator.hasNext()) {
            MObject so = (MObject) iterator.next();
            if (mo.isChildOf(so)) {
                return so;
            }
        }

        return mo;
    }

    /**
     * Ungroups only when the smallest Sgroup containing the atom has type 1.
     */
    public boolean ungroupSgroupOfAPO(MolAtom atom, boolean ungroupFromMulticenter) {
        MoleculeGraph mg = atom.getParent();
        if (mg instanceof Molecule) {
            Molecule mol = (Molecule) mg;
            Sgroup sgroup = mol.findSmallestSgroupContaining(atom);
            if (sgroup != null && sgroup.getType() == 1) {
                return this.ungroupSgroupOf(atom, ungroupFromMulticenter);
            }
        }

        return false;
    }

    public boolean ungroupSgroupOf(MolAtom atom, boolean ungroupFromMulticenter) {
        Molecule mol = this.getMol();
        Sgroup[] osg = MolJoin.getRemovableSgroups(atom, mol);
        if (osg != null) {
            MolJoin.ungroupSgroupOf(mol, osg);
        }

        MulticenterSgroup mSgroup = mol.findContainingMulticenterSgroup(atom);
        if (mSgroup != null && ungroupFromMulticenter) {
            mol.ungroupSgroup(mSgroup);
        }

        this.removeUngroupedSgroups();
        // Ungrouping a multicenter Sgroup does not affect the result.
        return osg != null;
    }

    /**
     * Multicenter Sgroups are left in place for both ends.
     */
    public void ungroupSgroupOf(MolBond b) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        this.ungroupSgroupOf(a1, false);
        this.ungroupSgroupOf(a2, false);
    }
}
