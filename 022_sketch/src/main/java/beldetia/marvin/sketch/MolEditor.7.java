package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.HourglassHandler;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.io.Serializable;
import java.util.List;

/**
 * Stuff related to handling the beldetia.struc.Molecule that underlies
 * the Marvin Sketch.
 */
public class MolEditor implements Serializable, StereoConstants {
    private transient PointedObject pntObject;

    public transient Sgroup[] pntSgroups;

    private int moveMode = 0;

    private MDocument document;
    private MSelectionDocument selectionDoc;

    private double stickdst;
    private double mergedst;

    boolean mouseInside;
    boolean dragged;

    private double ptrX, ptrY;
    private transient double ptrPhi;

    private MolPainter painter;

    private CallbackIface sketchCanvas;

    private MDocument curfrag;
    boolean curfragMoved; //Has the current fragment been moved?
    boolean canRotCurfrag, canMovCurfrag;
    private double curfragR;
    private DPoint3 rotO = new DPoint3();
    private double rotateZPhi;
    private double rotate3dPhiX, rotate3dPhiY;
    private double rotate3dPhi;

    Molecule atomBranchPiece;
    private Molecule piece;

    private Molecule showMolecule;
    private SketchMode sketchMode;

    MolAtom jointAtom = null;
    private boolean bondDraggedAlong = true;



    private int pointerDrag0(int i) {
        synchronized (document.getMainMoleculeGraph().getLock()) {
            boolean b = sketchMode.pointerDrag(i);
            // dragged is set even when the sketch mode reports no change.
            dragged = true;
            return b ? 1 : 0;
        }
    }
    
    /**
     * Copy-drag uses Ctrl everywhere except macOS, where it uses the Option (Alt) key.
     */
    public boolean isCopyDrag(int modifiers) {
    	return !Environment.MACOS && (modifiers & InputEvent.CTRL_MASK) != 0 ||
                Environment.MACOS && (modifiers & InputEvent.ALT_MASK) != 0;
                //option key on Macs
    }


    /**
     * Attempt to start a drag and drop operation.
     */
    public SketchMode ctrlOptDrag(HourglassHandler hgh, int pageX, int pageY) {
        PointedObject if0 = getPointedObject();
        SketchMode dndsm0 = null;
        // A selection that can be dragged takes priority over the pointed atom, bond or object;
        // with none of these the result is null.
        if ( (hasSelection() && maybeDnDDrag()) ||
            (if0 != null && if0 instanceof AtomPO) ||
            (if0 != null && if0 instanceof BondPO) ||
            (if0 != null && if0 instanceof MObjectPO)) {
            Molecule dndmol0 = null;
            if (hasSelection() && maybeDnDDrag()) {
                dndmol0 = getMolSelection();
                dndsm0 = createSM(dndmol0, true, hgh);
            } else if (if0 != null && if0 instanceof AtomPO) {
                // The atom is cloned and valence-checked so the dragged copy does not share the
                // document's atom.
                MolAtom dndat0 = (MolAtom)(((AtomPO)if0).getAtom().clone());
                dndat0.valenceCheck();
                dndmol0 = new Molecule(null, dndat0);
                dndsm0 = new MoleculeSM(this, dndmol0);
            } else if (if0 != null && if0 instanceof BondPO) {
                MolBond dndbo0 = ((BondPO)if0).getBond();
                MolAtom[] dndats0 = new MolAtom[] {
                    dndbo0.getAtom1(),
                    dndbo0.getAtom2()
                };
                // Unlike the atom branch, no clone is made here; the bond's own end atoms are
                // added.
                dndmol0 = new Molecule(null, dndbo0);
                dndmol0.add(dndats0[0]);
                dndmol0.add(dndats0[1]);
                dndsm0 = new MoleculeSM(this, dndmol0);
            } else if (if0 != null && if0 instanceof MObjectPO) {
                MObject fobj0 = ((MObjectPO)if0).getMObject();
                // Rectangle corners and line midpoints are replaced by their owning shape so the
                // whole shape is dragged.
                if(fobj0 instanceof MRectanglePoint)
                    fobj0 = ((MRectanglePoint)fobj0).getParentRect();
                else if(fobj0 instanceof MMidPoint)
                    fobj0 = ((MMidPoint)fobj0).getParentLine();
                else if(fobj0 instanceof MPoint) {
                    MObject parent = null;
                    List molsatts = document.getAllObjects();
                    // A bare point takes the first document object it is a child of; with none
                    // found the drag is abandoned.
                    for(int i = 0; i < molsatts.size() && parent == null; i++)
                        parent = fobj0.isChildOf((MObject)molsatts.get(i)) ?
                            (MObject)molsatts.get(i) : null;
                    if(parent == null)
                        return null; // parent not found, cannot do much
                    else fobj0 = parent; // use parent
                }
                // do not move extra groups
                if(getDocument().isExtraObject(fobj0))
                    return null;
                // Highlight, drag state and focus are cleared before the object is cloned, so the
                // clone carries none of them.
                getDocument().unhighlightAll();
                getDocument().setDraggedObject(null);
                getDocument().setFocus(null);
                MObject dndobj = (MObject)(fobj0.clone());
                dndmol0 = new Molecule();
                new MDocument(dndmol0).addObject(dndobj);
                dndsm0 = (SketchMode) sketchCanvas.callback("createMsm",dndmol0);
            }
            MDocument dnddoc0 = (dndmol0 != null) ? dndmol0.getDocument() : null;
            if (dndmol0 != null) {
                (new CTransform3D()).setIdentity();
                // Graphical objects are placed at the pointer converted to molecule coordinates;
                // molecules keep their own centre.
                DPoint3 loc =
                    (if0 instanceof MObjectPO) ? painter.calcMolP(pageX, pageY) : (
                    (dnddoc0 != null) ?
                        dnddoc0.calcCenter() : dndmol0.calcCenter());
                dndmol0.setLocation(loc);
            }
        }
        return dndsm0;
    }

    private int pointerEnterExit0(boolean b) {
        synchronized (document.getMainMoleculeGraph().getLock()) {
            mouseInside = b;
            setPointedObject(null);
            setPntbond(null);
            // An empty array rather than null, so later readers can index by length.
            pntSgroups = new Sgroup[0];
            if(piece!=null && (piece.isBond() || ChainSM.isChain(piece)))
                pntAB(false);
            return 1;
        }
    }

    private int buttonDown0(boolean b, int i) {
        // Each button press starts with the current fragment marked as not moved.
        curfragMoved = false; //value curfragment is not moved when we press the button
        return sketchMode.buttonDown(b, i);
    }

    public void rebuildReaction() {
        RxnMolecule rxn = RxnMolecule.getReaction(getMol());
        if (rxn != null) {
            rxn.rebuildStructures();
        }
    }
    /**
     * An atom can be branched always except if this atom is Sgroup atom and
     * it disallows more attached atoms
     */
    public boolean canHaveMoreBonds(MolAtom a) {
        if (a instanceof SgroupAtom) {
            Sgroup sgroup = ((SgroupAtom)a).getSgroup();
            // An Sgroup atom with no free legal attachment atoms cannot take another bond.
            if (sgroup.getFreeLegalAttachAtoms().length == 0) {
                return false;
            }
        }
        return true;
    }

    int branch(MolAtom a) {
        // Stays 0 when the AtomActions module cannot be loaded or returns null.
        int retval = 0;
        CallbackIface cbif = loadModule("AtomActions", null);
        if (cbif != null) {
            Integer v = (Integer)cbif.callback("branch", a);
            if (v != null) {
                retval = v.intValue();
            }
        }
        return retval;
    }
    
    public boolean isBranchable(MolAtom a) {
    	// Sgroup atoms are judged only by their free attachment points, so the hydrogen and
    	// distance tests never apply to them.
    	if(a instanceof SgroupAtom)
    		return canHaveMoreBonds(a);
    	
        if(a.getImplicitHcount()==0)
            return false;
        
        double x = a.getX(), y = a.getY(), z = a.getZ();
        // Distances are compared squared so no square root is needed; 0.0154 squared gives
        // 0.00023716, the bound used for each squared distance below.
        double mindst = 0.0154;
        mindst *= mindst;
        for(int i = 0; i < a.getBondCount(); i++) {
            MolAtom lig = a.getLigand(i);
            // A branch is refused when any neighbour, or any neighbour of a neighbour other than
            // this atom, lies within 0.0154 of it.
            double dx = lig.getX() - x, dy = lig.getY() - y, dz = lig.getZ() - z; // is the neighbour too close?
            if(dx*dx + dy*dy + dz*dz < mindst)
                return false;
            for(int j = 0; j < lig.getBondCount(); j++) { // if not, check the neighbours of the neighbour too
                MolAtom lig2 = lig.getLigand(j);
                if(lig2 != a) {
                    dx = lig2.getX() - x;
                    dy = lig2.getY() - y;
                    dz = lig2.getZ() - z;
                    if(dx*dx + dy*dy + dz*dz < mindst)
                        return false;
                }
            }
        }
        // The name text box is invalidated only on the success path, never when branching is
        // refused.
        invalidateNameTextBox();
        return true;
    }

    public Molecule getPiece() {
        return piece;
    }

    public AtomPO   getAtomPO()         {
        AtomPO   po = getAtomPOForMenu();
        if (po == null) {
            // The pointed object is only used when nothing is selected.
            PointedObject if0 = selectionDoc.isEmpty()?getPointedObject():null;

            po = if0 instanceof AtomPO ? (AtomPO)if0 : (AtomPO)null;
        }
        return po;
    }

    public BondPO   getBondPO()         {
        BondPO   po = getBondPOForMenu();
        if (po == null) {
            PointedObject if0 = selectionDoc.isEmpty()?getPointedObject():null;

            po = if0 instanceof BondPO ? (BondPO)if0 : (BondPO)null;
        }
        return po;
    }

    private SgroupPO getSgroupPOfor(MolAtom atom) {
        Sgroup sg = getMol().findSgroupOf(atom);
        if(sg != null)
            return new SgroupPO(sg);
        return null;
    }
    public SgroupPO getSgroupPOfor(BondPO bo) {
        MolBond bo0 = (MolBond)(bo.getBond());
        MolAtom[] ats = new MolAtom[]{bo0.getAtom1(), bo0.getAtom2()};
        // The first atom's Sgroup wins; the second atom is tried only when the first has none.
        SgroupPO po0 = getSgroupPOfor(ats[0]);
        if(po0==null)
            po0 = getSgroupPOfor(ats[1]);
        return po0;
    }
    public SgroupPO getSgroupPO() {
        SgroupPO   po = getSgroupPOForMenu();
        if (po == null) {
            PointedObject if0 =
                selectionDoc.isEmpty() ? getPointedObject() : null;

            po = if0 instanceof SgroupPO ? (SgroupPO)if0 : (SgroupPO)null;
            // special:
            if(po == null) {
                if(if0 instanceof AtomPO)
                    po = getSgroupPOfor(((AtomPO)if0).getAtom());
            }
            if(po == null) {
                if(if0 instanceof BondPO)
                    po = getSgroupPOfor((BondPO)if0);
            }
        }
        return po;
    }
    public AtomPO   getAtomPOForMenu()  {
        if (selectionDoc.isSimpleMolecule()) {
            MoleculeGraph mg = selectionDoc.getMainMoleculeGraph();

            if (mg.isAtom())
                return new AtomPO(mg.getAtom(0));
        }
        return null;
    }
    public BondPO   getBondPOForMenu()  {
        if (selectionDoc.isSimpleMolecule()) {
            MoleculeGraph mg = selectionDoc.getMainMoleculeGraph();

            // A selection counts as a bond only with exactly one bond and at most two atoms.
            if (mg.getAtomCount() <= 2 && mg.getBondCount() == 1) {
                return new BondPO(mg.getBond(0));
            }
        }
        return null;
    }
    public SgroupPO getSgroupPOForMenu()  {
        if (selectionDoc.isSimpleMolecule()) {
            MoleculeGraph mg = selectionDoc.getMainMoleculeGraph();
            getSgroupPO(mg); //not used below
        }
        return null;
    }
    public SgroupPO getSgroupPO(MoleculeGraph mg) {
        Sgroup ret = null;
        Molecule pn = getMol();
        // Every atom must share the same smallest Sgroup; any mismatch, or an empty graph, gives
        // null.
        for (int i=0;i<mg.getAtomCount();i++) {
            Sgroup sg = pn.findSmallestSgroupContaining(mg.getAtom(i));
            if(i==0)
                ret = sg;
            else if(ret != sg)
                return null;
        }
        if(ret != null)
            return new SgroupPO(ret);
        return null;
    }
    public PointedObject getObjectForMenu() {
        MDocument fragDoc = selectionDoc;

        if (fragDoc.isEmpty()) {
            MTextBox mt = getFocusedMTextBox();
            return mt == null ? null : (PointedObject)new MObjectPO(mt);
        } else if (fragDoc.isSimpleMolecule()) {
            PointedObject po = getAtomPOForMenu();
            if (po != null) return po;
            po = getBondPOForMenu();
            if (po != null) return po;
            po = getSgroupPOForMenu();
            if (po != null) return po;
        } else if ((fragDoc.getObjectCount() == 2) && (fragDoc.getMainMoleculeGraph().isEmpty())) {
            MObject obj0 = null;
            for(int i = 0; i<2 && obj0 == null; i++) {
                MObject obj = fragDoc.getObject(i);
                if(!(obj instanceof MChemicalStruct))
                    obj0 = obj;
            }
            if(obj0 != null) {
                return createMObjectPO(obj0);
            }
        }
        return null;
    }
    public PointedObject getObjectForPopup() {
        PointedObject ret = getObjectForMenu();
        if(ret != null) return ret;
        // Falls back to the pointed object only when nothing is selected.
        return selectionDoc.isEmpty() ? getPointedObject() : null;
    }
    public synchronized void paint(Graphics2D _g,Dimension _size,int _dispopts,boolean _forcebw,boolean _scale,double _scalef,Color _trancol, Component _tranparent) {
        MolPainterCommon common = painter.getCommon();
        ColorCollection cs = painter.getColors();

        if (_size.width>0&&_size.height>0) {
            synchronized (this) {
                Point corner = getCorner();
                double scl = painter.getScale();
                if (_scale) {
                    painter.setScale(scl*_scalef);
                    // The corner is rounded to the nearest pixel, e.g. 7 × 1.5 = 10.5 gives 11;
                    // scale and corner are put back after painting.
                    painter.setCorner(new Point((int)(corner.x*_scalef+.5),(int)(corner.y*_scalef+.5)));
                    common.setTransparentMode(_trancol, _tranparent);
                } else {
                    // Only the unscaled path fills the background; the scaled path paints in
                    // transparent mode over what is already there.
                    _g.setColor(cs.getBackground());
                    _g.fillRect(0,0,_size.width,_size.height);
                    common.setTransparentMode(null,null);
                }

                Molecule pn =getMol();
                // Local copies keep these values fixed for the rest of this pass even if the
                // fields are reassigned while painting.
                Molecule piece1 = piece;
                MDocument curfrag1 = curfrag;
                Molecule sm = showMolecule;
                // Both distances are scaled by 1.54 before joins are computed, e.g. a stickdst of
                // 0.5 becomes 0.77.
                double stickdst1 = stickdst*1.54, mergedst1 = mergedst*1.54;
                double ptrX1 = ptrX, ptrY1 = ptrY, ptrPhi1 = ptrPhi;
                boolean mouseInside1 = mouseInside, dragged1 = dragged;

                sketchMode.prepareMolPaint();

                int dispopts1 = common.getDispopts();
                common.setDispopts(_dispopts);

                MDocument molDoc = pn.getDocument();

                updateName(_g, molDoc);
                if (_g.getClip()==null) {
                    _g.setClip(0,0,_size.width,_size.height);
                }

                PointedObject pointed = getPointedObject();
                if (pointed!=null && pointed instanceof AtomPO && sm!=null) {
                    MolAtom atom = ((AtomPO)pointed).getAtom();
                    // The atom is only altered for painting when its implicit hydrogen count minus
                    // its bond count is below 2.
                    if (atom!=null && atom.getImplicitHcount()-atom.getBondCount()<2) {
                        if (atom instanceof SgroupAtom) {   //Sgroup representing atom,
                                                            //it should be replaced
                            Molecule molClone = pn.cloneMoleculeWithDocument();
                            MolAtom atomClone = molClone.findAtomClone(atom);
                            if(atomClone != null) {
                                atomClone.set(((Molecule)sm.clone()).getAtom(0));    //atom to be replaced
                                painter.paintDocument(_g,molClone.getDocument(),selectionDoc);
                            }
                            else
                                painter.paintDocument(_g,molDoc,selectionDoc);
                        } else if (sm.isSgroup()) {
                            int aamp = atom.getAtno();
                            // The atomic number is zeroed only for this paint and must be restored
                            // straight after, or the document keeps the changed atom.
                            atom.setAtno(0);
                            painter.paintDocument(_g,molDoc,selectionDoc);
                            atom.setAtno(aamp);
                        } else {
                            int iHCount = atom.getImplicitHcount();//storing H-counter
                            // The implicit hydrogen count is hidden only for this paint and
                            // restored straight after.
                            atom.setImplicitHcount(0);
                            painter.paintDocument(_g,molDoc,selectionDoc);
                            atom.setImplicitHcount(iHCount);
                        }
                    } else
                        painter.paintDocument(_g,molDoc,selectionDoc);
                } else
                    painter.paintDocument(_g,molDoc,selectionDoc);
                painter.paintMultipage(_g,molDoc);
                painter.paintMultipageHeader(_g,molDoc);

                if ((mouseInside1||dragged1)&&!_scale&&
                        (_dispopts&0x38)==0) {
                    // Error marks are hidden while the overlay is painted and shown again
                    // afterwards.
                    common.setErrorVisible(false);

                    // The current fragment takes precedence over the piece in hand; mgpiece is
                    // null when neither is present.
                    MoleculeGraph mgpiece = !curfrag1.isEmpty() ? curfrag1.getMainMoleculeGraph() : (piece1!=null?piece1:null);

                    MoleculeGraph curMolGraph = curfrag1.getMainMoleculeGraph();
                    MolJoin hjoin = null;
                    if (mgpiece!=null) {
                        // No join is computed when the current join is not highlighted, or when a
                        // bond piece meets a fragment that is neither a bond nor a chain.
                        if(!sketchMode.isCurrentJoinHighlighted()) ;
                        else if(piece1!=null && piece1.isBond() && !(curMolGraph.isBond() || ChainSM.isChain(curMolGraph)));    // chain -> chain, bond -> bond has highlight
                        else {
                            // The joint atom is passed only while rotating (moveMode 2 or rotation
                            // allowed); otherwise MolJoin gets null.
                            MolAtom bghperat = moveMode== 2||canRotCurfrag ? jointAtom : null;
                            // Atom corners are cleared before the join is built from these atoms.
                            MolAtom at0; for (int j=0;j<mgpiece.getAtomCount();j++) (at0 = mgpiece.getAtom(j)).setCorners(0,0,0,0);
                            hjoin = new MolJoin(pn,mgpiece,stickdst1,mergedst1,bghperat,painter.getRTransformRef());
                        }
                    }

                    if (pointed!=null && (pointed instanceof AtomPO&&
                            ((AtomPO)pointed).getAtom()!=null
                            || pointed instanceof BondPO&&
                            ((BondPO)pointed).getBond()!=null)
                            && sm!=null&&dragged1) {
                        paintShowMoleculeWhileDrawing(_g,sm);
                    } else {
                        if (curfrag1.isEmpty()) {
                            paintAnythingOverSomethingElse(_g, mgpiece, hjoin, _forcebw);
                        } else if (piece1!=null&&
                                   (piece1.isBond() && curMolGraph.isBond() ||
                                   ChainSM.isChain(piece1) &&
                                       ChainSM.isChain(curMolGraph) ||
                                   atomBranchPiece!=null)){
                           paintBondWhileDrawing(_g,mgpiece,hjoin,_forcebw);
                        } else {
                            if (hjoin!=null && !_forcebw) {
                                sketchMode.hilitJoins(hjoin,painter,pn,mgpiece,stickdst1,_g);
                            }
                        }
                    }
                    common.setErrorVisible(true);
                    if (sketchMode.isTemporaryObjectPaintingNeeded()) {
                        sketchMode.paintTemporaryObject(_g);
                    }
                }
                if ((mouseInside1||dragged1)&&!_scale&&
                        (_dispopts&0x38)==0) {

                    MObject mo = null;
                    if (pntObject!=null && pntObject instanceof MObjectPO) {
                        mo = ((MObjectPO)pntObject).getMObject();
                    }
                    // The move and rotate pictures are skipped while the pointed object is focused
                    // or internally selectable, since that is a selection, not a move.
                    if(mo == null || (mo != document.getFocus() && !mo.isInternalSelectable())) {
                        // moveMode 0 falls back to the capability flags, with rotation preferred
                        // over moving.
                        if (moveMode== 2||moveMode== 0&&canRotCurfrag)
                            painter.rot2dPic(rotO,curfragR,rotateZPhi,_g);
                        else if (moveMode==3)
                            painter.rot3dPic(rotO,curfragR,rotate3dPhiX,rotate3dPhiY,rotate3dPhi,_g);
                        else if (moveMode== 1||moveMode== 0&&canMovCurfrag)
                            painter.movPic(rotO,curfragR,_g);
                    } //when selecting we should not draw the movPic etc.

                    sketchMode.paintTemps1(_g);
                }
                // Restores the display options saved before they were overwritten.
                common.setDispopts(dispopts1);   // back to orig color mode
                if (_scale) {
                    painter.setScale(scl);
                    painter.setCorner(corner);
                    common.setTransparentMode(null,null);
                }
            }
        }
    }

    //This function paints the thing which can be drawn on an atom.
    public void paintAnythingOverSomethingElse(Graphics2D g, MoleculeGraph mgpiece, MolJoin hjoin, boolean forcebw) {
        Molecule mol = getMol();
        PointedObject pntob1 = pntObject;
        MolPainterCommon common = painter.getCommon();

        // Pointed graphical objects are not highlighted here; highlightMe may replace the join to
        // be painted.
        if(pntob1 != null && !(pntob1.getContainedObject() instanceof MObject))
            hjoin = pntob1.highlightMe(g, sketchMode, hjoin, piece, this);


            if(pntSgroups != null) {
                // Walking backwards, the last assignment wins, so sg ends up as the lowest-index
                // Sgroup with no children, or the first one if none qualifies.
                Sgroup sg = (pntSgroups.length > 0) ? pntSgroups[0] : null;
                for(int i = pntSgroups.length - 1; i >= 0; i--) {
                    if(pntSgroups[i].getChildSgroupCount() == 0)
                        sg = pntSgroups[i];
                }
                if(sg != null && sg.getType() != 14)
                    painter.hilitSgroup(mol, sg, g);
            }
        if(piece!=null && pntob1==null && !forcebw) {
            MolBond moldV = piece.isBond() ? piece.getBond(0) : null;
            if (bondDraggedAlong) {
                if(moldV!=null) {
                    // The bond in hand is laid out at length 1.54 pointing opposite the pointer
                    // angle.
                    regularize(piece.getAtom(0),piece.getAtom(1),1.54,ptrPhi+Math.PI);
                }else if (sketchMode instanceof ChainSM) {
                    if (ChainSM.isChainInHand(piece)) {
                        ((ChainSM)sketchMode).regularizeChainInHand(piece, ptrPhi);
                    }
                }
            }
            MolPainterCommon mpcommon = painter.getCommon();
            int dB = mpcommon.getDispopts();
            int dBopt = dB;
            // The 0x2a00 display bits are cleared only for single-atom or single-bond pieces; the
            // original options are restored after painting.
            if(piece.isAtom()||piece.isBond())
                dBopt&= ~0x2a00;
            if(sketchMode.isFloatingObjectPainted()) {
                mpcommon.setDispopts(dBopt);
                MDocument piecedoc = piece.getDocument();
                if(piecedoc != null)
                    painter.paintDocument(g,piecedoc, null);
                else {
                // Paint a molecule
                // Deal with lone pair setting.

                    boolean origOption = mpcommon.areLonePairsVisible();

                    // Lone pairs are drawn for the floating piece only when they are not
                    // auto-calculated; the original setting is restored after.
                    if(mpcommon.areLonePairsAutoCalc()) {
                        mpcommon.setLonePairsVisible(false);
                    } else {
                        mpcommon.setLonePairsVisible(true);
                    }
                    painter.paintMolecule(g, piece);
                    mpcommon.setLonePairsVisible(origOption);
                }
                mpcommon.setDispopts(dB);
            }
        }

        if(hjoin!=null && !forcebw) {
            double sd = stickdst*1.54;
            sketchMode.hilitJoins(hjoin,painter,mol,mgpiece,sd,g);
        }
    }

}
