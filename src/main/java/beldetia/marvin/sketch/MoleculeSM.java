/*
 * A sketch mode that holds a template molecule and lets the user drop it onto the editor's
 * drawing, either placed freely, fused onto a pointed bond, joined onto a pointed atom, or
 * sprouted from an atom through a superatom S-group. The pointer callbacks ask the editor what is
 * pointed, build a preview with showPossibleMolecule, and buttonUp commits the join under the
 * sketched molecule's lock. State is shared through the molecule field and editor fields such as
 * atomBranchPiece, the current fragment and the shown molecule. Pressing Shift on a template with
 * S-groups pushes a new MoleculeSM with the toggled template and this mode as parent, and
 * releasing Shift or the button hands control back to that parent. The template is serialized by
 * hand after a version byte because the field is transient.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MoleculeSM extends SketchMode {

    private static final long serialVersionUID = 879978814934682047L;
    /**
     * Transient, so default serialization skips it; writeObject and readObject carry it instead.
     */
    protected transient Molecule molecule;
    /**
     * When non-null, releasing the button without Shift, or lifting Shift with no button held,
     * moves this mode to the template's location and makes it the editor's sketch mode again.
     */
    private SketchMode parentSketchMode = null;

    public MoleculeSM(MolEditor mdt, Molecule m) {
        super(mdt);
        // Stores m itself without copying, which is what containedObjectEquals compares by
        // identity.
        molecule = m;
    }

    /**
     * Creates a mode that switches back to {@code parentSketchMode} when it ends.
     */
    MoleculeSM(SketchMode parentSketchMode, Molecule m) {
        this(parentSketchMode.getEditor(), m);
        this.parentSketchMode = parentSketchMode;
    }

    public MoleculeSM(MoleculeSM msm) {
        super(msm);
        // The copy gets its own cloned template, so containedObjectEquals between the original and
        // its clone is false.
        molecule = cloneMol(msm.molecule);
    }

    protected MoleculeSM(MolEditor mdt) {
        // Leaves molecule null; it must be set with setMol before getMol or any pointer callback
        // dereferences it.
        super(mdt);
    }

    @Override
    public boolean containedObjectEquals(SketchMode sm) {
        // Compares template references, not structure: two modes holding equal but distinct
        // molecules are not equal.
        return sm != null && sm instanceof MoleculeSM && ((MoleculeSM)sm).molecule == molecule;
    }

    @Override
    public Object clone() {
        return new MoleculeSM(this);
    }

    @Override
    public Molecule getMol() {
        // Returns a dimension-specific variant cached in the template's properties, built once
        // from a command string. Example: editor dimension 2, "mol2d" absent and "mol2dcmd" is "
        // z=0 ": the trimmed command clones the template, sets every z to 0, marks it 2D and
        // caches it under "mol2d", so later calls return that clone directly.
        Molecule m = molecule;
        int dim = getEditor().getMolDim();
        MPropertyContainer mpc = m.properties();
        // Dimension 3 selects the 3D keys; any other dimension uses the 2D keys.
        Molecule mol = (Molecule)mpc.getObject(dim == 3 ? "mol3d" : "mol2d");
        if (mol != null) {
            return mol;
        }
        String cmd = mpc.getString(dim == 3 ? "mol3dcmd" : "mol2dcmd");
        // An unrecognised command still caches an unchanged clone; the 3D branch recognises only
        // "clean".
        if (cmd != null) {
            cmd = cmd.trim();
            mol = m.cloneMolecule();
            if (dim == 3) {
                if (cmd.equals("clean")) {
                    mol.clean(3, null);
                }
                mpc.setObject("mol3d", mol);
            } else {
                if (cmd.equals("z=0")) {
                    for (int i = 0; i < mol.getAtomCount(); ++i) {
                        mol.getAtom(i).setZ(0.);
                    }
                    mol.setDim(2);
                } else if (cmd.equals("clean")) {
                    mol.clean(2, null);
                }
                mpc.setObject("mol2d", mol);
            }
        }
        // With no cached variant and no command, the template itself is returned.
        return mol != null ? mol : m;
    }

    @Override
    public void setMol(Molecule m) {
        molecule = m;
    }

    @Override
    public void moveTo(DPoint3 p) {
        moveTo(p, molecule);
    }

    public static Molecule cloneMol(Molecule m) {
        // A molecule inside a document is copied by cloning the whole document and taking its main
        // graph, cast to Molecule; a standalone molecule is cloned alone.
        MDocument md = m.getDocument();
        if (md != null) {
            return (Molecule)((MDocument)md.clone()).getMainMoleculeGraph();
        } else {
            return (Molecule)m.clone();
        }
    }

    public static void moveTo(DPoint3 p, Molecule m) {
        MDocument md = m.getDocument();
        // Translates by the difference between p and the molecule's current location. Example:
        // location (1,2,0) and p (4,6,0) give a translation of (3,4,0).
        CTransform3D ct = new CTransform3D();
        DPoint3 m_rc = m.getLocation();
        ct.setTranslation(p.x - m_rc.x, p.y - m_rc.y, p.z - m_rc.z);
        // A molecule in a document moves by transforming the document; otherwise only the molecule
        // is transformed.
        if (md == null) {
            m.transform(ct);
        } else {
            md.transform(ct);
        }
        // Each atom's corners are shifted by the same x and y offsets; the z offset is not passed.
        for (int i = 0; i < m.getAtomCount(); ++i) {
            m.getAtom(i).moveCorners(p.x - m_rc.x, p.y - m_rc.y);
        }
    }

    @Override
    public boolean isFloatingObjectPainted() {
        // mb is only used to test whether the template is a bond.
        MolBond mb = molecule.isBond() ? molecule.getBond(0) : null;
        // Floating requires the base mode to allow it, and a bond template only floats when the
        // editor drags bonds along.
        if (super.isFloatingObjectPainted() && (mb == null || getEditor().isBondDraggedAlong())) {
            if (molecule.isSgroup()) {
                // A superatom template floats whenever it lacks exactly one free legal attach
                // atom; with exactly one, or for another S-group kind, the result depends on the
                // pointer.
                if (molecule.getSgroup(0) instanceof SuperatomSgroup &&
                        ((SuperatomSgroup)molecule.getSgroup(0)).getFreeLegalAttachAtoms().length != 1) {
                    return true;
                }
            } else if (molecule.isRing() && molecule.isSymmetric()) {
                /* symmetric rings depend on what is under the pointer */
            } else {
                // Any template that is neither an S-group nor a symmetric ring always floats.
                return true;
            }

            // S-group and symmetric-ring templates float only when no atom or bond of the sketched
            // molecule is near the pointer.
            return !isAtomOrBondPointed(getEditor().getPiece());

        }
        return false;
    }

    @Override
    public boolean canPointToAtom() {
        // Pointing at atoms and bonds is allowed exactly when the template does not float, keeping
        // these checks in step with isFloatingObjectPainted.
        return !isFloatingObjectPainted();
    }

    @Override
    public boolean canPointToBond() {
        return !isFloatingObjectPainted();
    }

    @Override
    public void hilitJoins(MolJoin molJoin, MolPainter painter, MoleculeGraph fixedpiece, MoleculeGraph piece, double stickdst, Graphics2D g) {
        // Join highlights are drawn only for a floating template; snapped templates show their
        // preview instead.
        if (isFloatingObjectPainted()) {
            molJoin.hilitJoins(painter, fixedpiece, piece, stickdst, g);
        }
    }

    @Override
    public int buttonDown(boolean upKind, int modifiers) {
        MolEditor mdt = getEditor();
        // Deselects everything first, so the placement never acts on a selection.
        mdt.edit0(MolEditor.UNSELECTALL);
        if (isFloatingObjectPainted()) {
            mdt.putPiece();
        } else {
            mdt.pntAB(false);
            // A clone of the editor's current piece is used so preview transforms leave the
            // editor's piece untouched.
            Molecule piece = mdt.getPiece().cloneMolecule();

            // a molecule was dragged into the Marvin Sketch and released
            // here (eg. benzene)
            PointedObject po = mdt.getPointedObject();
            // A symmetric ring dropped on a plain atom (not an S-group atom) is previewed either
            // as a spiro ring sharing that atom or as a ring attached by a new bond.
            if (po != null && po instanceof AtomPO && molecule.isRing() && molecule.isSymmetric() && piece.isRing()) {
                MolAtom hittedAtom = ((AtomPO)po).getAtom();
                if (hittedAtom != null && !(hittedAtom instanceof SgroupAtom)) {
                    boolean branchable = mdt.isBranchable(hittedAtom);
                    // The preview is built while holding the sketched molecule's lock, the same
                    // lock buttonUp takes while committing.
                    synchronized (mdt.getMol().getLock()) {
                        // Shift, or an atom with exactly one bond, gives the spiro preview;
                        // otherwise a two-atom bond molecule is built from the atom and the ring
                        // is merged onto its new far atom.
                        if ((modifiers & InputEvent.SHIFT_MASK) != 0 || hittedAtom.getBondCount() == 1) {
                            prepareSpiroDrawingOfSymmetricRing(piece, hittedAtom, branchable);
                        } else {
                            Molecule bondmol = createBondmolFromAtoms(hittedAtom, null);
                            CTransform3D m = mdt.getPainter().getRTransformRef();
                            mergeRingWithAtom(bondmol, piece, bondmol.getAtom(1), m);
                            mdt.showPossibleMolecule(bondmol, branchable);
                        }
                        mdt.setPaintOnlyShowMolecule(false);
                    }
                }
            } else if (po instanceof BondPO && molecule.isRing() && molecule.isSymmetric()) {
                // Over a bond only paint-only mode is turned off; the ring fusion itself happens
                // in buttonUp.
                mdt.setPaintOnlyShowMolecule(false);
            } else if (po != null && po instanceof AtomPO && molecule.isSgroup()) {
                MolAtom hittedAtom = ((AtomPO)po).getAtom();
                // An S-group template sprouts from an atom only when that atom has more than one
                // bond and is not branchable.
                if (hittedAtom.getBondCount() > 1 && !mdt.isBranchable(hittedAtom)) {
                    Molecule sproutedMol = prepareSproutDrawingOfSgroup(hittedAtom);
                    if (sproutedMol != null) {
                        mdt.showPossibleMolecule(sproutedMol, false);
                    }
                }
                mdt.setPaintOnlyShowMolecule(false);
            }
        }
        // Reports 1 on every path.
        return 1;
    }

    @Override
    public int buttonUp(int modifiers, boolean bDrag) {
        boolean oldHistorizeEnabled;
        MolEditor mdt = getEditor();
        // The historize setting is switched off before the persistent-move check, and that early
        // return switches it back on.
        oldHistorizeEnabled = mdt.setHistorizeEnabled(false);
        if (mdt.isMoveModePersistent()) {
            mdt.setHistorizeEnabled(oldHistorizeEnabled);
            return 0;
        }
        // All commit steps run under the sketched molecule's lock so the preview and the join see
        // the same structure.
        synchronized (mdt.getMol().getLock()) {
            PointedObject po = null;
            // A symmetric ring released over a bond is fused onto it; a clone is merged so the
            // template stays reusable.
            if ((po = mdt.getPointedObject()) != null && po instanceof BondPO && molecule.isRing() && molecule.isSymmetric()) {
                Molecule m = mdt.getMol();
                Molecule ringmol = molecule.cloneMolecule();
                CTransform3D cTransform = mdt.getPainter().getRTransformRef();
                // a molecule was dragged into the Marvin Sketch
                // releasing on top of a bond (eg. benzene)
                mergeRingWithBond(m, ringmol, ((BondPO)po).getBond(), cTransform);
                // A pending branch piece becomes the editor's piece at the pointer and is then
                // cleared, so it is used once.
                if (mdt.atomBranchPiece != null) {
                    mdt.atomBranchPiece.moveTo(mdt.getPointerPos());
                    mdt.setPiece0(mdt.atomBranchPiece, null);
                    mdt.atomBranchPiece = null;
                }
                mdt.clearShowMolecule();
            } else if (mdt.atomBranchPiece != null && (po = mdt.getPointedObject()) != null && po instanceof AtomPO) {
                mdt.endShowMoleculeDrawing();
                pointerMove(modifiers);

            } else if (mdt.isDragged() && !mdt.getCurfrag().isEmpty()) {
                // just normally drop the fragment
                mdt.join(mdt.getCurfragJoin(), mdt.getCurfrag(), 1);
                mdt.restoreNonReactionIfPossible();
            }
            // These resets run after every branch, so the next gesture starts with no fragment, no
            // move mode and no joint atom.
            mdt.clearCurfrag();
            mdt.setMoveMode(MolEditor.MOV_NONE, false);
            mdt.jointAtom = null;
        }
        // With Shift held the mode stays active for another drop; otherwise a parent mode takes
        // over at the template's current location and gets a pointer move to refresh.
        if ((modifiers & InputEvent.SHIFT_MASK) == 0 && parentSketchMode != null) {
            parentSketchMode.moveTo(molecule.getLocation());
            mdt.setSketchMode(parentSketchMode, false, true);
            mdt.command(MolEditor.POINTERMOVE, modifiers);
        }
        // History is re-enabled before historize is called, and a history step is taken only when
        // the release ended a drag.
        mdt.setHistorizeEnabled(oldHistorizeEnabled);
        if (bDrag) {
            mdt.historize();
        }
        // Returns 2, or 0 from the persistent-move early return.
        return 2;

    }

    @Override
    public boolean pointerMove(int modifiers) {
        MolEditor mdt = getEditor();
        mdt.pntAB(false);
        if (isFloatingObjectPainted()) {
            // A floating template snaps to nothing, so the pointed object is cleared.
            mdt.setPointedObject(null);
            if (mdt.atomBranchPiece != null) {
                mdt.atomBranchPiece.moveTo(mdt.getPointerPos());
                mdt.setPiece0(mdt.atomBranchPiece, null);
                mdt.atomBranchPiece = null;
                mdt.clearShowMolecule();
            }
        } else {
            PointedObject po = mdt.getPointedObject();
            // Cloned so preview transforms do not move the editor's piece.
            Molecule piece = mdt.getPiece().cloneMolecule();
            if (po != null && po instanceof AtomPO) {
                MolAtom hittedAtom = ((AtomPO)po).getAtom();/* hittedAtom with just droped piece */
                if (molecule.isRing() && molecule.isSymmetric() && piece.isRing()) {
                    // Only branchable, non-S-group atoms get a ring preview; otherwise any
                    // previous preview is cleared.
                    if (mdt.isBranchable(hittedAtom) && !(hittedAtom instanceof SgroupAtom)) {
                        // Same choice as buttonDown: Shift or a one-bond atom gives the spiro
                        // preview, any other atom gives a ring attached by a new bond.
                        if ((modifiers & InputEvent.SHIFT_MASK) != 0 || hittedAtom.getBondCount() == 1) {
                            prepareSpiroDrawingOfSymmetricRing(piece, hittedAtom, true);
                        } else {
                            Molecule bondmol = createBondmolFromAtoms(hittedAtom, null);
                            CTransform3D m = mdt.getPainter().getRTransformRef();
                            mergeRingWithAtom(bondmol, piece, bondmol.getAtom(1), m);
                            mdt.showPossibleMolecule(bondmol, true);
                        }
                    } else {
                        mdt.clearShowMolecule();
                    }
                } else if (molecule.isSgroup() && mdt.isBranchable(hittedAtom)) {
                    Sgroup s = molecule.cloneMolecule().getSgroup(0);
                    if (s instanceof SuperatomSgroup) {
                        SuperatomSgroup sg = ((SuperatomSgroup)s);
                        // The S-group preview needs a superatom with exactly one free legal attach
                        // atom; otherwise this returns early and leaves any earlier preview shown.
                        if (sg.getFreeLegalAttachAtoms().length != 1) {
                            return true;
                        }
                        // An atom with several bonds gets a sprout preview, an atom with one bond
                        // a spiro preview, and an atom with no bonds gets none.
                        if (hittedAtom.getBondCount() > 1) {
                            Molecule bondmol = prepareSproutDrawingOfSgroup(hittedAtom);
                            if (bondmol == null) {
                                return true;
                            }
                        } else if (hittedAtom.getBondCount() == 1) {
                            prepareSpiroDrawingOfSgroup(hittedAtom);
                        }
                    }
                }
            } else if (po != null && po instanceof BondPO && molecule.isRing() && molecule.isSymmetric()) {

                MolBond hittedBond = ((BondPO)po).getBond();
                CTransform3D cTransform = mdt.getPainter().getRTransformRef();

                // The ring's atoms and bonds are put in ring order so bonds[0] is a real ring bond
                // to align with the hit bond.
                MolAtom atoms[] = sortRingAtoms(piece);
                MolBond bonds[] = sortRingBonds(piece, atoms);

                MolBond molb = bonds[0];
                if (BondMerger.areInOppositeDirection(hittedBond, molb, cTransform)) {
                    // A new bond with swapped atoms reverses only the direction BondMerger aligns
                    // to; the ring's own bond is unchanged.
                    molb = (new MolBond(molb.getAtom2(), molb.getAtom1(), molb.getFlags()));
                }
                piece.transform(new BondMerger(hittedBond, molb, cTransform).getTransform());

                Molecule sketchedMol = mdt.getMol();

                // A one-element array lets tryMirror lower the best badness in place.
                double originalBadness[] = new double[1];
                originalBadness[0] = CleanUtil.calcBadness(sketchedMol, piece, null, null);
                // Coordinates are saved before tryMirror so it can undo the flip when it does not
                // help.
                double savedCoords[] = CleanUtil.createSavedCoordsArray(piece);
                CleanUtil.saveCoords(piece, savedCoords);

                // Flips the aligned ring to the other side of the hit bond only when that lowers
                // the clash score against the sketched molecule.
                tryMirror(originalBadness, sketchedMol, piece, hittedBond, savedCoords);
                mdt.showPossibleMolecule(piece, true);

            }
            else if (po != null && po instanceof BondPO) {
                // Any other bond clears the preview, since only symmetric rings fuse onto bonds.
                mdt.clearShowMolecule();
            }

        }
        // Every path reports the move as handled.
        return true;
    }

    @Override
    public boolean pointerDrag(int modifiers) {
        MolEditor mdt = getEditor();
        if (mdt.getPointedObject() instanceof AtomPO) {
            // Dragging from an atom starts a possible-molecule drawing; any other drag moves or
            // rotates the current fragment.
            return mdt.beginPossibleMoleculeDrawing(modifiers);
        } else {
            // a molecule was dragged into the Marvin Sketch
            if (mdt.moveOrRotateCurfrag(true, modifiers)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean pointerCopyDrag(int modifiers) {
        // Copy-drags are reported as handled but do nothing.
        return true;
    }

    @Override
    public int modkeyChange(int modifiers) {
        MolEditor mdt = getEditor();
        int prevmod = mdt.getModifiers();
        // Reacts only to a change of the Shift state; if Shift is unchanged this returns 0.
        if ((modifiers & InputEvent.SHIFT_MASK) == 0 && (prevmod & InputEvent.SHIFT_MASK) != 0) {
            // Shift lifted
            if ((modifiers & InputEvent.BUTTON1_MASK) == 0) {
                // With no button held the parent takes over at the template's location, or, with
                // no parent, the preview is refreshed.
                if (parentSketchMode != null) {
                    parentSketchMode.moveTo(molecule.getLocation());
                    mdt.setSketchMode(parentSketchMode, false, true);
                    mdt.command(MolEditor.POINTERMOVE, modifiers);
                    return 1;
                } else {
                    pointerMove(modifiers);
                    return 1;
                }
            } else {
                // With the button held, lifting Shift rotates the current molecule onto a
                // 15-degree line instead of leaving the mode.
                mdt.rotateCurrentMoleculeTo15DegreesLine();
                return 1;
            }
        } else if ((modifiers & InputEvent.SHIFT_MASK) != 0 && (prevmod & InputEvent.SHIFT_MASK) == 0) {
            // Shift pressed: rotation indexes are cleared first, whatever happens next.
            mdt.clearIndexesToRot();

            if (molecule.getSgroupCount() > 0) {
                // While the button is held the S-group toggle is skipped.
                if ((modifiers & InputEvent.BUTTON1_MASK) != 0) {
                    return 0;
                }
                SketchMode curModeToPush = this;

                Molecule m = molecule.cloneMolecule();
                // Contraction is tried first; only when it changes nothing are the S-groups
                // expanded, and the property records which state resulted.
                if (m.contractSgroups()) {
                    m.setProperty("sgroupstate", "contract");
                } else {
                    m.expandSgroups();
                    m.setProperty("sgroupstate", "expand");
                }
                // The clone's location is reset to its own centre and then moved to the template's
                // location, so the toggled template appears where the old one was.
                DPoint3 oldloc = new DPoint3();
                m.calcCenter(oldloc);
                m.setLocation(oldloc);
                m.moveTo(molecule.getLocation());
                // The new mode's parent is this mode, so releasing Shift returns to the untoggled
                // template.
                mdt.setSketchMode(new MoleculeSM(curModeToPush, m), false, true);

                return 1;
            }

            else if ((modifiers & InputEvent.BUTTON1_MASK) == 0) {
                // A template without S-groups only refreshes the preview, and only with no button
                // held.
                pointerMove(modifiers);
                return 1;
            }
        }
        return 0;
    }

    private void prepareSpiroDrawingOfSymmetricRing(Molecule piece, MolAtom hittedAtom, boolean branchable) {
        MolEditor mdt = getEditor();
        // Translates the ring so its atom 0 sits on the hit atom. Example: hit atom at (2,1,0) and
        // atom 0 at (0,0,0) give a translation of (2,1,0).
        DPoint3 hloc = hittedAtom.getLocation();
        CTransform3D moveTransform = new CTransform3D();
        MolAtom a = piece.getAtom(0);
        // Atom 0's atomic number is set to 0 before the piece is shown.
        a.setAtno(0);
        DPoint3 rloc = a.getLocation();
        moveTransform.setTranslation(hloc.x - rloc.x, hloc.y - rloc.y, hloc.z - rloc.z);
        piece.transform(moveTransform);
        mdt.showPossibleMolecule(piece, branchable);
    }

    private Molecule createBondmolFromAtoms(MolAtom a1, MolAtom a2) {
        // a1 is cloned so the sketched atom is not changed; the clone gets atomic number 0.
        a1 = (MolAtom)a1.clone();
        a1.setAtno(0);

        if (a2 == null) {
            // With no second atom a new one is made at the origin.
            a2 = new MolAtom(0, 0, 0, 0);
        }
        Molecule molc = BondSM.createBondMol(
                1, a1, a2);

        // shifts the bondmol
        double bl = molecule.getDesiredLength(molecule.getBond(0));

        // a2 is placed one desired bond length along +x from a1. Example: a1 at (1,1,0) and a
        // desired length of 1.5 put a2 at (2.5,1,0). The length comes from the template's bond 0,
        // so the template needs at least one bond.
        a2.setXYZ(a1.getX() + bl, a1.getY(), a1.getZ());

        return molc;
    }

    private Molecule prepareSproutDrawingOfSgroup(MolAtom hittedAtom) {
        MolEditor mdt = getEditor();
        // sgroup atomjara rajzolunk egy molekulat
        Sgroup orig = molecule.cloneMolecule().getSgroup(0);
        Molecule bondmol;
        if (orig instanceof SuperatomSgroup) {
            SuperatomSgroup g = (SuperatomSgroup)orig;
            // Contracting makes the superatom the end of the new bond from the hit atom.
            g.contract(0);/* egy superatom lesz */
            bondmol = createBondmolFromAtoms(hittedAtom, g.getSuperAtom());

            mdt.showPossibleMolecule(bondmol, true);
            // The join below runs on clones of both the sketched molecule and the bond molecule,
            // so only the clone's superatom attach atoms are affected.
            Molecule m = mdt.getMol().cloneMolecule();
            Molecule piece1 = bondmol.cloneMolecule();
            SuperatomSgroup sg = (SuperatomSgroup)piece1.getSgroup(0);
            CTransform3D m2 = mdt.getPainter().getRTransformRef();
            MolJoin joiner = new MolJoin(m, piece1, mdt.getStickdst(), mdt.getMergedst(), null, m2);
            joiner.join(piece1, 4);
            // The attach-atom count of the joined copy decides whether the preview expands all its
            // S-groups or expands through expandOther.
            if (sg.getAttachAtoms().length != 1) {
                bondmol.expandSgroups();
            } else {
                sg.expandOther(0, bondmol);
            }
            return bondmol;
        }
        // Non-superatom S-groups produce no sprout and return null, which callers check before
        // showing anything.
        return null;
    }

    private void prepareSpiroDrawingOfSgroup(MolAtom hittedAtom) {
        MolEditor mdt = getEditor();
        Molecule m = molecule.cloneMolecule();
        Sgroup orig = m.getSgroup(0);
        if (orig instanceof SuperatomSgroup) {
            SuperatomSgroup g = (SuperatomSgroup)orig;
            g.contract(0);/* egy superatom lesz */
            // The contracted superatom is put exactly on the hit atom, so the preview shares that
            // atom's position.
            g.getSuperAtom().setLocation(hittedAtom.getLocation());
            mdt.showPossibleMolecule(m, true, true);

            // As in the sprout case, the join runs on clones; the result only decides how the
            // previewed molecule m is expanded.
            Molecule m1 = mdt.getMol().cloneMolecule();
            Molecule piece1 = m.cloneMolecule();
            SuperatomSgroup sg = (SuperatomSgroup)piece1.getSgroup(0);
            CTransform3D m2 = mdt.getPainter().getRTransformRef();
            MolJoin joiner = new MolJoin(m1, piece1, mdt.getStickdst(), mdt.getMergedst(), null, m2);
            joiner.join(piece1, 4);
            sg.expandOther(0, m);
        }
    }

    private boolean isAtomOrBondPointed(MoleculeGraph piece) {
        MolEditor mdt = getEditor();
        Molecule sketchedMol = mdt.getMol();
        MolAtom atoms[] = sketchedMol.getAtomArray();
        // The search radius is 1.54 times the editor's stick distance, in screen coordinates
        // through the painter's transform.
        double stickSquareDistance = 1.54 * mdt.getStickdst();
        CTransform3D m = mdt.getPainter().getRTransformRef();
        DPoint3 loc = mdt.getScreenPointerPos();
        double x = loc.x;
        double y = loc.y;
        // Atoms are searched twice, with the flag true and then false, and bonds last; the first
        // hit ends the search with true.
        MolAtom nearest = MolJoin.findNearAtom(atoms, x, y, stickSquareDistance, true, m);
        if (nearest != null) {
            return true;
        }
        nearest = MolJoin.findNearAtom(atoms, x, y, stickSquareDistance, false, m);
        if (nearest != null) {
            return true;
        }
        MolBond bonds[] = sketchedMol.getBondArray();
        MolBond nearestBond = MolJoin.findNearBond(bonds, x, y, stickSquareDistance, m);
        if (nearestBond != null) {
            return true;
        }
        return false;
    }

    /**
     * Translates the piece so its atom 0 lands on hittedAtom, then rotates it about hittedAtom.
     * Because of the mul, the move is applied first, then the rotation. hittedAtom (a placeholder)
     * takes the properties of atom 0, and the piece is then joined into sketchedMol, with join kind 5.
     */
    private void mergeRingWithAtom(Molecule sketchedMol, MoleculeGraph piece, MolAtom hittedAtom, CTransform3D m) {
        MolAtom a = piece.getAtom(0);
        DPoint3 rloc = a.getLocation();
        DPoint3 hloc = hittedAtom.getLocation();
        CTransform3D moveTransform = new CTransform3D();
        CTransform3D scaleTransform = new CTransform3D();
        moveTransform.setTranslation(hloc.x - rloc.x, hloc.y - rloc.y, hloc.z - rloc.z);
        // Rotates about the z axis through the hit atom by the angle from getInitialRotationAngle,
        // after the translation composed below.
        scaleTransform.setRotation(0.0, 0.0, 1.0, getInitialRotationAngle(hittedAtom, a));
        scaleTransform.setRotationCenter(hloc);
        scaleTransform.mul(moveTransform);
        piece.transform(scaleTransform);
        hittedAtom.set(a);

        MolEditor mdt = getEditor();
        // Joins with the editor's stick and merge distances and the painter transform, using join
        // kind 5 as the bond fusion does.
        MolJoin joiner = new MolJoin(sketchedMol, piece, mdt.getStickdst(), mdt.getMergedst(), null, m);
        joiner.join(piece, 5);
    }

    private static boolean tryRotations(double originalBadness[], MoleculeGraph sketchedMol, MoleculeGraph piece, DPoint3 a1loc,
            int rotfrom, double savedCoords[]) {
        // Tries every rotation of k/rotfrom of a full turn about a1loc for k from 1 to rotfrom-1,
        // restoring the saved coordinates after each. Example: rotfrom 6 tries 60, 120, 180, 240
        // and 300 degrees. The best strictly lower badness is then applied and stored in
        // originalBadness; rotfrom of 1 or less tries nothing and returns false.
        int increment = 1;
        boolean found = false;
        CTransform3D cTransform = new CTransform3D();
        double bestrot = 0;
        for (int ri = 1; ri < rotfrom; ri += increment) {
            double rot = (2 * Math.PI) * ri / rotfrom;
            cTransform.setRotation(0.0, 0.0, 1.0, rot);
            cTransform.setRotationCenter(a1loc);
            piece.transform(cTransform);
            double badness = CleanUtil.calcBadness(sketchedMol, piece, null, null);
            if (badness < originalBadness[0]) {
                originalBadness[0] = badness;
                found = true;
                bestrot = rot;
            }
            CleanUtil.restoreCoords(piece, savedCoords);
        }
        if (found) {
            cTransform.setRotation(0.0, 0.0, 1.0, bestrot);
            cTransform.setRotationCenter(a1loc);
            piece.transform(cTransform);
            return true;
        }
        return false;
    }

    private static double getInitialRotationAngle(MolAtom a1, MolAtom a2) {
        // Each angle is the first value returned for an atom plus half the second value.
        double largestBondATarget[] = MolPainter.getLargestBondAngle2D(a1);
        double tBondATarget[] = new double[2];
        tBondATarget[0] = largestBondATarget[0] + (largestBondATarget[1] / 2);
        double largestBondBTarget[] = MolPainter.getLargestBondAngle2D(a2);
        double tBondBTarget[] = new double[2];
        tBondBTarget[0] = largestBondBTarget[0] + (largestBondBTarget[1] / 2);
        // Rotating the piece by pi plus the difference turns its direction into the opposite of
        // the hit atom's. Example: hit-atom angle 0 and piece angle pi/2 give pi/2, which turns
        // pi/2 into pi.
        return Math.PI + tBondATarget[0] - tBondBTarget[0];
    }

    private void mergeRingWithBond(Molecule m, MoleculeGraph ringmol, MolBond mppb, CTransform3D cTransform) {
        // Atoms and bonds are put in ring order so bonds[0] is a ring bond to align with the
        // sketched bond mppb.
        MolAtom atoms[] = sortRingAtoms(ringmol);
        MolBond bonds[] = sortRingBonds(ringmol, atoms);

        double scale = mppb.getLength() / bonds[0].getLength();
        MolBond molb = bonds[0];
        // The ring bond is reversed when it points against mppb under the painter transform, so
        // the ring lands on mppb with matching direction.
        if (BondMerger.areInOppositeDirection(mppb, molb, cTransform)) {
            molb = (new MolBond(molb.getAtom2(), molb.getAtom1(), molb.getFlags()));
        }
        BondMerger merger = new BondMerger(mppb, molb, cTransform);
        ringmol.transform(merger.getTransform());

        // Mirroring improves the position if possible
        double originalBadness[] = new double[1];
        originalBadness[0] = CleanUtil.calcBadness(m, ringmol, null, null);
        double savedCoords[] = CleanUtil.createSavedCoordsArray(ringmol);
        CleanUtil.saveCoords(ringmol, savedCoords);
        tryMirror(originalBadness, m, ringmol, mppb, savedCoords);

        // Unlike the preview in pointerMove, this joins into m itself, which in buttonUp is the
        // editor's molecule.
        MolEditor mdt = getEditor();
        MolJoin joiner = new MolJoin(m, ringmol, mdt.getStickdst(), mdt.getMergedst(), null, cTransform);
        joiner.join(ringmol, 5);
    }

    private static boolean tryMirror(double originalBadness[], MoleculeGraph sketchedMol, MoleculeGraph piece, MolBond mppb, double savedCoords[]) {
        double originalRotationAngle = Math.PI;
        // Rotates the piece by pi about the bond, flipping it to the other side of mppb.
        CTransform3D rotation = CleanUtil.createRotationAboutBond(mppb, originalRotationAngle);
        piece.transform(rotation);
        double badness = CleanUtil.calcBadness(sketchedMol, piece, null, null);
        // Only a strictly lower badness keeps the flip; an equal or higher one restores the saved
        // coordinates.
        if (badness < originalBadness[0]) {
            originalBadness[0] = badness;
            return true;
        } else {
            CleanUtil.restoreCoords(piece, savedCoords);
        }
        return false;
    }

    private static MolAtom[] sortRingAtoms(MoleculeGraph mol) {
        int numAtoms = mol.getAtomCount();
        int ringrange = 0;
        int lastatom = 0;
        int startatom = -1;
        // Counts non-hydrogen atoms; scanning from the end leaves startatom at the lowest-index
        // non-hydrogen atom. Example: six carbons plus six hydrogens give ringrange 6.
        for (int i = numAtoms - 1; i >= 0; i--) {
            MolAtom a = mol.getAtom(i);
            if (a.getAtno() == 1) {
                continue;
            }
            ringrange++;
            startatom = i;
        }
        boolean[] usedAtom = new boolean[numAtoms];
        // The walk starts from the neighbours of atom index 0, since lastatom is 0.
        int prev_i = lastatom;
        int[][] ctab = mol.getCtab();

        MolAtom atoms[] = new MolAtom[ringrange];
        int atomcnt = 0;
        atoms[atomcnt++] = mol.getAtom(startatom);
        usedAtom[startatom] = true;
        // The outer loop only bounds the number of steps. The inner loop scans the neighbours of
        // prev_i.
        for (int i = startatom + 1; i < numAtoms; i++) {
            // Each step takes the first unused non-hydrogen neighbour in ctab order and continues
            // from it; a step with no such neighbour adds nothing.
            for (int j = 0; j < ctab[prev_i].length; j++) {

                int nextatom = ctab[prev_i][j];

                if (usedAtom[nextatom]) {
                    continue;
                }
                MolAtom a = mol.getAtom(nextatom);
                if (a.getAtno() == 1) {
                    continue;
                }
                prev_i = nextatom;
                usedAtom[nextatom] = true;

                atoms[atomcnt++] = a;
                break;
            }
        }
        // A walk that collects fewer atoms than the non-hydrogen count means the atoms do not form
        // one chain, and this throws.
        if (atomcnt != ringrange) {
            throw new RuntimeException("sortRingAtoms called for non-ring");
        }
        return atoms;
    }

    private static MolBond[] sortRingBonds(MoleculeGraph mol, MolAtom[] atoms) {
        int numBonds = atoms.length;
        MolBond bonds[] = new MolBond[numBonds];
        int[][] btab = mol.getBtab();
        for (int i = 0; i < numBonds; i++) {
            int i1 = mol.indexOf(atoms[i]);
            // The modulo pairs the last atom with the first, so a six-atom ring yields six bonds
            // including the closing one.
            int i2 = mol.indexOf(atoms[(i + 1) % numBonds]);
            int k = btab[i1][i2];
            // A negative btab entry means the two atoms are not bonded; it is printed to standard
            // error and the lookup then still proceeds.
            if (k < 0) {
                System.err.println("sortedRingBonds: i1=" + i1 + " i2=" + i2 + " k=" + k);
            }
            bonds[i] = mol.getBond(k);
        }
        return bonds;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Only the version byte and the template are written by this method; readObject must read
        // them in the same order.
        out.writeByte(0); // our custom version token
        out.writeObject(molecule);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        byte internalSMClassVersion = in.readByte();
        // Any version byte above 0 is refused; 0 or a negative byte is read as the current format.
        if (internalSMClassVersion > 0) {
            // input was written by a newer version than ours
            throw new IOException("Cannot deserialize sketcher object with future version (" + internalSMClassVersion + ")");
        }

        molecule = (Molecule)in.readObject();
    }
}
