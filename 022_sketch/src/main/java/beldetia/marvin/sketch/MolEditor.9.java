package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.io.Serializable;

/**
 * Places pasted pieces, preview molecules and drawn bonds onto the main molecule of the document;
 * placements take the main molecule's lock.
 */
public class MolEditor implements Serializable, StereoConstants {
    /**
     * The current pointed object. {@code null} if none.
     */
    private transient PointedObject pntObject;

    // 0: no move, 1: simple, 2: superposition
    private int moveMode = 0;

    private int rotMethod = 0;

    private MDocument document;
    private double stickdst;
    private double mergedst;

    boolean dragged;

    private double ptrX;
    private double ptrY;
    private double prevPtrX;
    private double prevPtrY;

    private MolPainter painter;
    private MDocument curfrag;
    public MoleculeGraph flyingBondMol;
    private double curfragR;
    private DPoint3 rotO = new DPoint3();
    private double rotateZPhi;

    Molecule atomBranchPiece;

    private Molecule piece;
    private Molecule pieceOriginalObject;

    private Molecule showMolecule;
    private boolean paintOnlyShowMolecule = false;

    /**
     * Whether a bond is being drawn.
     */
    public boolean bondrawMode;

    /**
     * The actual bond length to draw.
     */
    private double thisBondlen;

    /**
     * The main molecule will be joined to the {@link #curfrag} document
     * through this atom.
     */
    MolAtom jointAtom = null;

    /**
     * Join of the current fragment with the main molecule.
     */
    private MolJoin curfragJoin = null;

    /**
     * Sticks the piece to the main document and sets up the
     * rotation geometry of the joined fragment.
     */
    void putPiece() {
        // this is the main molecule
        convertBoardMolecule();
        Molecule mainMol = getMol();
        // The main molecule's lock is held for the whole placement, so the null check on the piece
        // and all changes to curfrag happen under it.
        synchronized (mainMol.getLock()) {
            if (piece == null) {
                return;
            }

            // The main graph is brought to the front only when there is something to paste.
            if (!piece.isEmpty()) {
                document.moveMainMoleculeGraphToFront();
            }

            // re-clone the piece from its original object if that has sgroup ligands
            if (pieceOriginalObject != null && pieceOriginalObject.getSgroupLigands() != null) {
                piece = (Molecule) MoleculeSM.cloneMol(pieceOriginalObject);
                MoleculeSM.moveTo(getPointerPos(), piece);

                ColorSetUtil.copyDefaultSetColor(getDocument(), piece);
            }

            // this is the pasted piece
            MoleculeGraph pieceCloned = MoleculeSM.cloneMol(piece);
            
            // The state is read from the clone. The value "expand" expands its sgroups, and any
            // other non-null value contracts them.
            String state = (String) ((Molecule) pieceCloned).getProperty("sgroupState");
            if (piece.isSgroup() && state != null) {
                if (state.equals("expand")) {
                    ((Molecule) pieceCloned).expandSgroups();
                } else {
                    ((Molecule) pieceCloned).contractSgroups();
                }
            }

            // A clone without a document is wrapped in a new one, so curfrag always has a
            // document.
            MDocument pieceDoc = pieceCloned.getDocument();
            if (pieceDoc == null) {
                pieceDoc = new MDocument(pieceCloned);
            }
            this.setCurfrag(pieceDoc); // fill up the curfrag, to show the
                                 // piece will be pasted

            // remove superfluous attachment points from the piece
            removeSuperfluousAttachmentPoints(pieceCloned);

            if (mainMol.getDocument() != null && pieceCloned.getDocument() != null) 
                ColorSetUtil.mergeSets(pieceCloned.getDocument(), mainMol.getDocument());
            
            // always create the join
            MolJoin join = new MolJoin(mainMol, pieceCloned, (double) stickdst * 1.54, (double) mergedst * 1.54, jointAtom, painter.getRTransformRef());
            curfragJoin = join;
            MolAtom[] primary = join != null ? join.getPrimary() : null;

            // is atom or R, N etc.
            boolean moveToMode = false;
            boolean isAtomMode = piece.isAtom();
            // A single-atom piece with atomic number 0, 209 or 210 is only moved onto the target.
            // If the join found no primary atoms, the drop is abandoned before any join is made.
            if (isAtomMode) {
                int atno = piece.getAtom(0).getAtno();
                if (atno == 0 || atno == 209 || atno == 210) {
                    moveToMode = true;
                    if (primary == null) {
                        bondrawMode = false;
                        clearCurfrag();
                        curfragJoin = null;
                        join = null;
                        return;
                    }
                }
            }

            MolAtom firstAtom = null;
            MolAtom primaryAtom = null;
            if (pieceCloned != null && isAtomMode) {
                firstAtom = (primary != null) ? primary[0] : pieceCloned.getAtom(0);
                primaryAtom = (primary != null) ? primary[1]
                        : pieceCloned.getAtom(0);
            }

            // from now join is performed
            int curfragEditFlag = 1;
            // A single-atom piece is joined with edit flag 9 instead of 1.
            if (piece.isAtom()) {
                curfragEditFlag = 9;
            }
            MDocument mergedFrag = join(join, curfrag, curfragEditFlag);
            if (mergedFrag != null) {
                mergedFrag.getMainMoleculeGraph();
                this.setCurfrag(mergedFrag);

                this.restoreNonReactionIfPossible();

                // The attachment is changed only when the primary atom has atomic number 134 and
                // its R-group id matches the one read from the first atom.
                if (primaryAtom != null && primaryAtom.getAtno() == 134 && rgroupIdOf(firstAtom) == primaryAtom.getRgroup()) {
                        changeAttach(mainMol.getGraphUnion().indexOf(firstAtom));
                }
                
            } else {
                // When nothing was merged, only the valence of the first atom is rechecked.
                if (firstAtom != null) {
                    firstAtom.valenceCheck();
                }
            }

            if (isAtomMode) {
                // The first atom may have left the main graph during the join; in that case the
                // primary atom is the one that is kept.
                MolAtom pf = (this.document.getMainMoleculeGraph().contains(firstAtom)) ? firstAtom
                        : primaryAtom;
                // Bond length is corrected only for real joins. One bond rescales the atom
                // position, and two bonds leave it as it is.
                if (pf != null && moveToMode == false) {
                    int bc = pf.getBondCount();
                    if (bc == 1) {
                        correctBondlen1(pf);
                    } else if (bc == 2) {
                        correctBondlen2(pf);
                    }
                }

                // moveTo special
                PointedObject pntObj = this.getPointedObject();
                if (pntObj != null && pntObj instanceof AtomPO) {
                    MolAtom a = ((AtomPO) pntObj).getAtom();
                    // If the pointed atom sits where pf now is, the pointer is moved to pf so that
                    // it targets the atom that was kept.
                    if (a != pf && a.getLocation().equals(pf.getLocation())) {
                        this.setPointedObject(new AtomPO(pf));
                    }
                }
            }

            // rotation, moving, etc..
            setMoveMode(0, false);
            if (primary == null)
                return;

            Object[] rgeom = calcRotGeom(curfrag);
            if (rgeom.length <= 1)
                return;

            // Two primary atoms mean superposition: the rotation centre is primary[1], which also
            // becomes the joint atom for later joins.
            setMoveMode(primary.length == 2 ? 2
                    : 1, false);
            if (moveMode == 2) {
                rotMethod = 0;
                MolAtom p1 = primary[1];
                rotO.x = p1.getX();
                rotO.y = p1.getY();
                rotO.z = p1.getZ();
                rotateZPhi = 0.0;
                jointAtom = p1;
            } else {
                // The rotation geometry may give either a point or an atom as centre; for any
                // other type rotO keeps its previous value.
                if (rgeom[0] instanceof DPoint3) {
                    DPoint3 op = (DPoint3) rgeom[0];
                    rotO.x = op.x;
                    rotO.y = op.y;
                    rotO.z = op.z;
                } else if (rgeom[0] instanceof MolAtom) {
                    MolAtom a = (MolAtom) rgeom[0];
                    rotO.x = a.getX();
                    rotO.y = a.getY();
                    rotO.z = a.getZ();
                }
            }
            // rgeom[1] must be a Double; it is the radius of the current fragment.
            curfragR = ((Double) rgeom[1]).doubleValue();
        }
    }

    private void removeSuperfluousAttachmentPoints(MoleculeGraph molecule) {
        MoleculeGraph molGraph = molecule.getGraphUnion();
        Molecule mol = (molecule instanceof Molecule) ? (Molecule) molecule : null;
        RgMolecule rgMol = (molecule instanceof RgMolecule) ? (RgMolecule)molecule : null;
        
        for (int i = 0; i < molGraph.getAtomCount(); i++) {
            MolAtom atom = molGraph.getAtom(i);
            
            // An attachment point is kept only on R-group root atoms or atoms inside an sgroup.
            // Any other is cleared and the valence is rechecked.
            if (atom.getAttach() != 0) {
                boolean rgroupRootAtom = (rgMol != null && rgMol.rgroupIndexOf(atom) >= 0);
                boolean sgroupRootAtomRoot = (mol != null && mol.findSgroupContaining(atom) != null);
                
                if (!rgroupRootAtom && !sgroupRootAtomRoot) {
                    atom.setAttach(0);
                    atom.valenceCheck();
                }
            }            
        }        
    }

    /**
     * correcting bond length after molecule bonds change to atom
     */
    private void correctBondlen1(MolAtom atom) {
        MolBond bond = atom.getBond(0);
        MolAtom ligand = bond.getOtherAtom(atom);
        if (ligand != null) {
            // The atom is moved along the bond while the ligand stays put. A current length of
            // 3.08 with a desired 1.54 gives ref 0.5, so an atom at (3.08,0,0) with the ligand at
            // the origin ends up at (1.54,0,0).
            double ref = getMol().getDesiredLength(bond) / bond.getLength();
            atom.setXYZ(
                    ligand.getX() + (atom.getX() - ligand.getX()) * ref,
                    ligand.getY() + (atom.getY() - ligand.getY()) * ref,
                    ligand.getZ() + (atom.getZ() - ligand.getZ()) * ref);
        }
    }

    /**
     * No bond length correction is done for atoms with two bonds.
     */
    private void correctBondlen2(MolAtom atom) {
    }

    public void setPaintOnlyShowMolecule(boolean paint) {
        this.paintOnlyShowMolecule = paint;
    }

    public void showPossibleMolecule(Molecule mol, boolean dragged) {
        showPossibleMolecule(mol, dragged, false);
    }

    public void showPossibleMolecule(Molecule mol, boolean dragged, boolean correctCenter) {
        // When an atom is pointed at, the molecule is first turned in the xy plane about its first
        // atom; correctCenter skips this.
        if (pntObject instanceof AtomPO && !correctCenter) {
            MolAtom atom = ((AtomPO) pntObject).getAtom();
            MolAtom pa = (MolAtom) mol.getAtom(0);
            DPoint3 center = pa.getLocation();

            double initialRotationAngle = MolEditor.getInitialRotationAngle(atom, pa);
            CTransform3D transform = new CTransform3D();
            transform.setRotation(0, 0, 1, initialRotationAngle);
            transform.setRotationCenter(center);
            mol.transform(transform);
        }
        this.dragged = dragged;
        // A dragged preview paints only the show molecule.
        paintOnlyShowMolecule = dragged;
        showMolecule = mol;
        atomBranchPiece = getPiece();
    }

    private void findBestPosition(Molecule showMolecule, MolAtom rootAtom,
            double initialRotationAngle) {
        Molecule mainMolecule = getMol();
        if (showMolecule.getAtomCount() > 1) {
            Molecule mol = (Molecule) showMolecule.cloneMolecule();
            MolAtom atom1 = mol.getAtom(0);
            // A two-atom molecule is built from the first atom and a new atom placed on the second
            // atom's position, and it alone is scored against the main molecule.
            MolAtom atom2 = new MolAtom(0, 0, 0, 0);
            Molecule mmm = BondSM.createMolFromBond(this
                    .getLastBond(atom1, atom2), atom1, atom2);
            MolAtom pa = mol.getAtom(1);
            atom2.setXYZ(pa.getX(), pa.getY(), pa.getZ());

            double rotStartA = initialRotationAngle;

            double[] largest2dBondAngle = MolPainter.getLargestBondAngle2D(rootAtom);
            double[] result = new double[1];

            result[0] = CleanUtil.calcBadness(mainMolecule, mmm, null, null);

            DPoint3 rc = rootAtom.getLocation();
            int freebonds = rootAtom.getBondCount();
            double sector = 2 * Math.PI / freebonds;
            double[] srcSavedCoords = CleanUtil.createSavedCoordsArray(showMolecule);
            CleanUtil.saveCoords(showMolecule, srcSavedCoords);
            // Rotations are tried only when the largest 2D bond angle at the root is within 10% of
            // an even sector; with three bonds the sector is 120 degrees, so the angle must lie
            // between 108 and 132 degrees.
            if (Math.abs(largest2dBondAngle[1] - sector) < 0.1
                    * sector) {
                tryRotations(result, showMolecule, mmm, rc, rotStartA,
                        sector, freebonds, srcSavedCoords);
            }
            tryMirror(result, showMolecule, mmm, rc);

        }
    }

    private boolean tryRotations(double[] result, Molecule showMolecule,
            Molecule mmm, DPoint3 rc, double rotStartA, double sector,
            int freebonds, double[] srcSavedCoords) {
        boolean rotated = false;
        CTransform3D transform = new CTransform3D();
        double phi = 0.0;
        double bady;
        Molecule mainMolecule = getMol();
        double[] mmmSavedCoords = CleanUtil.createSavedCoordsArray(mmm);
        CleanUtil.saveCoords(mmm, mmmSavedCoords);

        double minBady = result[0];
        double currentRotA = rotStartA;
        transform.setIdentity();
        // Each trial starts from the saved coordinates, so the candidate angles are rotStartA + q
        // * sector and do not accumulate; with three bonds and a start of 0 they are 0, 2π/3 and
        // 4π/3.
        for (int q = 0; q < freebonds; q++) {
            transform.setRotation(0, 0, 1, currentRotA);
            transform.setRotationCenter(rc);
            mmm.transform(transform);
            showMolecule.transform(transform);
            bady = CleanUtil.calcBadness(mainMolecule, mmm, null, null);
            if (bady < minBady) {
                phi = currentRotA;
                minBady = bady;
            }

            CleanUtil.restoreCoords(showMolecule, srcSavedCoords);
            CleanUtil.restoreCoords(mmm, mmmSavedCoords);
            currentRotA += sector;
        }

        // The best rotation is applied only if it is strictly better than the badness passed in
        // through result[0], which then holds the new minimum.
        if (minBady < result[0]) {
            rotated = true;
            transform.setRotation(0, 0, 1, phi);
            transform.setRotationCenter(rc);
            showMolecule.transform(transform);
            mmm.transform(transform);
            result[0] = minBady;
        }
        return rotated;
    }

    private boolean tryMirror(double[] result, Molecule showMolecule, Molecule mmm, DPoint3 rc) {
        boolean rotated = false;
        MolAtom pa = mmm.getAtom(1);
        DPoint3 loc = pa.getLocation();
        double alpha = rc.angle2D(loc.x, loc.y);
        Molecule mainMolecule = getMol();
        CTransform3D mirror = new CTransform3D();
        CTransform3D temptrans = new CTransform3D();
        mirror.setIdentity();
        mirror.setRotation(0, 0, 1, -alpha);
        temptrans.setIdentity();
        temptrans.m11 = -1.0;
        // The reflection is built about the line through rc at angle alpha: rotate by -alpha, flip
        // with m11 = -1, then rotate back by alpha, all centred on rc.
        temptrans.mul(mirror);
        mirror.setRotation(0, 0, 1, alpha);
        mirror.mul(temptrans);
        mirror.setRotationCenter(rc);
        // mmm is always left mirrored, but showMolecule is mirrored only when the badness drops by
        // more than 0.1%; result[0] is not updated here.
        mmm.transform(mirror);
        double bady = CleanUtil.calcBadness(mainMolecule, mmm, null, null);

        if (bady < 0.999 * result[0]) {
            rotated = true;
            showMolecule.transform(mirror);
        }
        return rotated;
    }

    /**
     * Starts the dragging of the show molecule.
     * 
     * @param modifiers mouse modifiers; if bit 1 is set, the rotation
     *        angle is not snapped to 15 degree steps
     * @return {@code true} if the dragging of the show molecule can start.
     * 
     */
    public boolean beginPossibleMoleculeDrawing(int modifiers) {
        DPoint3 ptr = getPointerPos();
        if (showMolecule != null) {
            dragged = true;
            paintOnlyShowMolecule = false;
            DPoint3[] rotationPointMoving = getPointsForRotationAngle();
            double angleBetweenAxisAndMouse = ptr.angle2D(
                    rotationPointMoving[0].x, rotationPointMoving[0].y);
            double angleBetweenAxisAndPasteBond = rotationPointMoving[1]
                    .angle2D(rotationPointMoving[0].x, rotationPointMoving[0].y);

            CTransform3D transform = new CTransform3D();
            // Bit 1 gives free rotation. Otherwise the angle is rounded to π/12: a difference of
            // 0.3 rad gives round(1.146) = 1, so the rotation is 0.2618 rad.
            if ((modifiers & 1) != 0) {
                transform.setRotation(0, 0, 1, angleBetweenAxisAndMouse
                        - angleBetweenAxisAndPasteBond);
            } else {
                double angle = Math.PI / 12.0;
                transform.setRotation(0, 0, 1, angle
                        * Math.round((angleBetweenAxisAndMouse - angleBetweenAxisAndPasteBond)
                                / angle));
            }
            transform.setRotationCenter(rotationPointMoving[0]);
            showMolecule.transform(transform);
            return true;
        }
        return false;
    }

    private DPoint3[] getPointsForRotationAngle() {
        DPoint3[] points = new DPoint3[2];

        Molecule mol = (Molecule) showMolecule.cloneMolecule();
        MolAtom axis = mol.getAtom(0);
        MolAtom ligand = mol.getAtom(1);
        // If the first sgroup covers every atom of its parent, that sgroup is treated as a
        // superatom: its first free legal attach atom is the axis and that atom's first ligand is
        // the second point.
        if (mol.getSgroupCount() > 0) {
            int atomCount = mol.getSgroup(0).getAtomCount();
            if (mol.getSgroup(0).getParentMolecule().getAtomCount() == atomCount) {
                axis = ((SuperatomSgroup) mol.getSgroup(0)).getFreeLegalAttachAtoms()[0];
                ligand = axis.getLigand(0);
            }
        }
        points[0] = axis.getLocation();
        points[1] = ligand.getLocation();
        return points;
    }

    public int endShowMoleculeDrawing() {
        int result;
        // Without a show molecule, only the saved branch piece is restored at the pointer, and 0
        // is returned; a performed join returns 2.
        if (showMolecule == null) {
            if (atomBranchPiece != null) {
                atomBranchPiece.moveTo(getPointerPos());
                setPiece0(atomBranchPiece, null);
                atomBranchPiece = null;
            }
            return 0;
        }
        double stickdst = (double) this.stickdst * 1.54;
        double mergedst = (double) this.mergedst * 1.54;

        Molecule mainMol = getMol();
        
        synchronized (mainMol.getLock()) {
            CTransform3D mainTransform = painter.getRTransformRef();
            // The first sgroup is treated as a superatom. An expanded one is contracted before the
            // join, and the last sgroup of the main molecule is then expanded again, on the
            // assumption that it is the one just joined.
            if (showMolecule.getSgroupCount() > 0) {
                if (((SuperatomSgroup) showMolecule.getSgroup(0)).isExpanded()) {
                    PointedObject pntObj = getPointedObject();
                    MolAtom atom = (pntObj instanceof AtomPO) ? ((AtomPO) pntObj).getAtom() : null;
                    if (atom != null && atom.getBondCount() == 1) {
                        if (!dragged) {
                            showMolecule.contractSgroups();
                            DPoint3 dp = new DPoint3();
                            showMolecule.calcCenter(dp);
                            showMolecule.setLocation(dp);
                            showMolecule.moveTo(atom.getLocation());

                            MolJoin join = new MolJoin(mainMol, showMolecule,
                                    stickdst, mergedst, null, mainTransform);
                            join.join(showMolecule, 5);
                            int size = mainMol.getSgroupCount();
                            ((SuperatomSgroup) mainMol.getSgroup(size - 1)).expand(0);
                            result = 2;
                        } else {
                            // While dragging, coordinates are saved before contraction and
                            // restored onto the new sgroup's graph, so the dragged layout survives
                            // the join.
                            double[] coords = CleanUtil.createSavedCoordsArray(showMolecule);
                            CleanUtil.saveCoords(showMolecule, coords);
                            showMolecule.contractSgroups();
                            DPoint3 dp = new DPoint3();
                            showMolecule.calcCenter(dp);
                            showMolecule.setLocation(dp);
                            showMolecule.moveTo(atom.getLocation());
                            MolJoin join = new MolJoin(mainMol, showMolecule,
                                    stickdst, mergedst, null, mainTransform);
                            join.join(showMolecule, 5);
                            int size = mainMol.getSgroupCount();
                            ((SuperatomSgroup) mainMol.getSgroup(size - 1)).expand(0);

                            CleanUtil.restoreCoords(mainMol.getSgroup(size - 1).getSgroupGraph(), coords);
                            result = 2;
                        }
                    } else {
                        showMolecule.contractSgroups();
                        MolJoin join = new MolJoin(mainMol, showMolecule, stickdst, mergedst, null, mainTransform);
                        join.join(showMolecule, 5);
                        int size = mainMol.getSgroupCount();
                        ((SuperatomSgroup) mainMol.getSgroup(size - 1)).expand(0);
                        result = 2;
                    }
                } else {
                    MolJoin join = new MolJoin(mainMol, showMolecule, stickdst, mergedst, null, mainTransform);
                    join.join(showMolecule, 5);
                    result = 2;
                }
            } else {
                MolJoin join = new MolJoin(mainMol, showMolecule, stickdst, mergedst, null, mainTransform);
                join.join(showMolecule, 5);
                result = 2;
            }
        }
        if (atomBranchPiece != null) {
            atomBranchPiece.moveTo(getPointerPos());
            setPiece0(atomBranchPiece, null);
            atomBranchPiece = null;
        }
        // The show state is cleared only after the join, once the branch piece has been restored.
        dragged = false;
        showMolecule = null;

        return result;
    }

    public void clearShowMolecule() {
        showMolecule = null;
    }

    public boolean isShowMoleculeSet() {
        return showMolecule == null ? false : true;
    }

    void beginBondDrawing(MolAtom tatom, MolAtom satom) {
        beginBondDrawing(tatom, satom, null);
    }

    void beginBondDrawing(Molecule mol) {
        beginBondDrawing(mol.getAtom(0), mol.getAtom(1), mol);
    }

    private void beginBondDrawing(MolAtom atomFrom, MolAtom atomTo, Molecule mol) {
        Molecule mainMol = getMol();
        MolBond bond = piece.getBond(0);
        int newBondToAtomNumber = atomTo.getAtno();
        // Atomic number 0 is looked up as 6 when the desired bond length is chosen.
        if (newBondToAtomNumber == 0) {
            newBondToAtomNumber = 6;
        }
        // With a pointed atom, the bond starts on it and its element sets the length.
        if (pntObject != null && pntObject instanceof AtomPO) {
            MolAtom toatom = ((AtomPO) pntObject).getAtom();
            atomFrom.setLocation(toatom.getLocation());
            thisBondlen = mainMol.getDesiredLength(toatom.getAtno(), newBondToAtomNumber,
                    bond.getType());
        } else {
            // no pointed atom: use a carbon atom as the start
            thisBondlen = mainMol.getDesiredLength(6, newBondToAtomNumber,
                    bond.getType());
        }

        if (mol == null) {
            mol = BondSM.createMolFromBond(bond, atomFrom, atomTo);
        }
        setCurfrag(new MDocument(mol));
        // The flying bond is a separate clone, so regularizing it does not move the curfrag atoms.
        flyingBondMol = mol.cloneMolecule();
        this.bondrawMode = true;
        doBondDrawing(0);
    }

    boolean doBondDrawing(int modifiers) {
        MolAtom p1 = curfrag.getMainMoleculeGraph().getAtom(1);
        p1.setLocation(getPointerPos());

        MolAtom a1 = flyingBondMol.getAtom(0);
        DPoint3 b = p1.getLocation();
        DPoint3 c = a1.getLocation();

        if (a1.isPseudo()) {
            p1.setAliasstr(a1.getAliasstr());
        }

        // The angle is measured in the rotated view coordinates, so snapping follows the screen
        // and not the model axes.
        CTransform3D transform = painter.getRTransformRef();
        transform.transform(b);
        transform.transform(c);

        double dx = b.x - c.x;
        double dy = b.y - c.y;
        // A zero-length vector gives angle 0 instead of relying on atan2(0, 0).
        double alpha = (dx == 0.0 && dy == 0.0) ? 0.0 : Math.atan2(dy, dx);
        // snap to 15 degree steps
        double astep = Math.PI / 12.0;
        double t = thisBondlen;
        if ((modifiers & 1) != 0) {
            regularize(a1, flyingBondMol.getAtom(1), t, alpha);
        } else {
            regularize(a1, flyingBondMol.getAtom(1), t, astep
                    * Math.round(alpha / astep));
        }
        // Reports whether the pointer moved since the previous position.
        return ptrX != prevPtrX || ptrY != prevPtrY;
    }

}
