package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MTextBox;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class MolEditor implements Serializable, StereoConstants {

    private int moveMode = 0;
    private int rotMethod = 0;

    private MDocument document;

    private MSelectionDocument selectionDoc;

    private double atomSize;

    private double bondSpacing;

    private double stickdst;

    private double mergedst;

    private int modifiers;

    /**
	 * Current X coordinate in the view component's local coordinate system of the
	 * pointer position.
	 */
    private double ptrX;

    /**
	 * Current Y coordinate in the view component's local coordinate system of the
	 * pointer position.
	 */
    private double ptrY;

    private double ptrZ;

    /**
	 * Previous X coordinate in the view component's local coordinate system of the
	 * pointer position.
	 */
    private double prevPtrX;

    /**
	 * Previous Y coordinate in the view component's local coordinate system of the
	 * pointer position.
	 */
    private double prevPtrY;

    private double prevPtrZ;

    @SuppressWarnings("unused")
    private transient int ptrHistLen; // -- size of variable moves trajectory

    @SuppressWarnings("unused")
    private transient double[] ptrHist; // -- holds variable trajectory

    @SuppressWarnings("unused")
    private transient double ptrPhi;

    private MolPainter painter;

    private transient CTransform3D transformMatrix;

    /**
	 * Fragment belonging to the current pointer position.
	 */
    private MDocument curfrag;

    @SuppressWarnings("unused")
    public MoleculeGraph flyingBondMol;

    boolean curfragMoved;

    boolean canRotCurfrag;

    boolean canMovCurfrag;

    /**
	 * Rotation radius of the fragment.
	 */
    private double curfragR;

    /**
	 * Rotation center of the fragment.
	 */
    private DPoint3 rotO = new DPoint3();

    @SuppressWarnings("unused")
    private double rotateZPhi;

    @SuppressWarnings("unused")
    private double rotate3dPhiX;

    @SuppressWarnings("unused")
    private double rotate3dPhiY;

    @SuppressWarnings("unused")
    private double rotate3dPhi;

    private int indexToRot = -1;

    private int pointIndexToRot = -1;

    @SuppressWarnings("unused")
    Molecule atomBranchPiece;

    private Molecule piece;

    private Molecule showMolecule;

    private SketchMode sketchMode;

    public boolean bondrawMode;

    MolAtom jointAtom = null;

    private MolJoin curfragJoin = null;

    @SuppressWarnings("unused")
    private transient DataOutputStream outputStream;

    private transient double[] cachedMolBounds = null;

    private transient long cachedMolBoundsInvCC = -1;

    public double[] calcMolBoundsInMolCoords() {
        Molecule mol = getDocument().getPrimaryMolecule();
        synchronized (mol.getLock()) {
            mol.getGraphUnion();
            // Returns null for an empty document.
            if (getDocument().isEmpty()) {
                return null;
            }
            return painter.preCalcBounds(mol);
        }
    }

    private synchronized void clearCachedMolBounds() {
        cachedMolBounds = null;
        cachedMolBoundsInvCC = -1;
    }

    /**
     * Valid only while the molecule's grinvCC equals the stored one. Callers get a copy, so they
     * cannot alter the cache.
     */
    private synchronized double[] getCachedMolBounds() {
        return cachedMolBounds != null && getMol() != null && getMol().getGrinvCC() == cachedMolBoundsInvCC ? (double[]) cachedMolBounds.clone() : null;
    }

    private synchronized void setCachedMolBounds(long invCC, double[] bounds) {
        cachedMolBoundsInvCC = invCC;
        cachedMolBounds = bounds != null ? (double[]) bounds.clone() : null;
    }

    public Rectangle calcMolBoundingRectangle() {
        double[] bounds = getCachedMolBounds();
        if (bounds == null) {
            bounds = calcMolBoundsInMolCoords();
            setCachedMolBounds(getMol().getGrinvCC(), bounds);
        }
        // A null result is stored as no cache, so an empty document is recomputed on every call
        // and gives an empty rectangle.
        if (bounds == null) {
            return new Rectangle(0, 0, 0, 0);
        }
        Point corner = getCorner();
        // The first three values are one corner and the last three the opposite one. Example: p1.x
        // = 10.4 after calcGP with corner.x = 5 gives x = 15.
        DPoint3 p1 = new DPoint3(bounds[0], bounds[1], bounds[2]);
        DPoint3 p2 = new DPoint3(bounds[3], bounds[4], bounds[5]);
        painter.calcGP(p1);
        painter.calcGP(p2);
        int x = (int) Math.round(p1.x + corner.x);
        int w = (int) Math.round(p2.x - p1.x);
        int y = (int) Math.round(p1.y + corner.y);
        int h = (int) Math.round(p2.y - p1.y);
        return new Rectangle(x, y, w, h);
    }

    /**
     * Returns null when the document has no objects. Otherwise element 0 is the rotation center,
     * and element 1, present unless there is exactly one point, is the RMS distance of all points
     * from it. Each atom counts as one object and one point; any other object adds its center once
     * and all its points.
     */
    private Object[] calcRotGeom(MDocument doc) {
        double cx = 0;
        double cy = 0;
        double cz = 0;
        MolAtom singleAt = null;
        int numSingle = 0;
        int numO = 0;
        int numP = 0;
        for (int oi = 0; oi < doc.getObjectCount(); ++oi) {
            MObject o = doc.getObject(oi);
            if (o instanceof MChemicalStruct) {
                MoleculeGraph mg = ((MChemicalStruct) o).getMoleculeGraph().getGraphUnion();
                for (int ai = 0; ai < mg.getAtomCount(); ++ai) {
                    MolAtom atom = mg.getAtom(ai);
                    cx += atom.getX();
                    cy += atom.getY();
                    cz += atom.getZ();
                    // atom bonded to something outside the fragment
                    for (int bi = atom.getBondCount() - 1; bi >= 0; --bi) {
                        if (!mg.contains(atom.getLigand(bi))) {
                            singleAt = atom;
                            ++numSingle;
                            // Stops the bond loop so an atom with several outside ligands is
                            // counted only once.
                            bi = 0;
                        }
                    }
                    ++numO;
                    ++numP;
                }
                continue;
            }
            DPoint3 oc = new DPoint3();
            o.calcCenter(oc, null);
            cx += oc.x;
            cy += oc.y;
            cz += oc.z;
            ++numO;
            numP += o.getPointCount();
        }
        if (numO == 0) return null;
        cx /= numO;
        cy /= numO;
        cz /= numO;
        Object[] pc = new Object[numP == 1 ? 1 : 2];
        // With exactly one atom bonded outside the fragment, that atom is the pivot and element 0
        // holds the MolAtom, not a DPoint3.
        if (numSingle == 1) {
            cx = singleAt.getX();
            cy = singleAt.getY();
            cz = singleAt.getZ();
            pc[0] = singleAt;
        } else {
            pc[0] = new DPoint3(cx, cy, cz);
        }
        double r2x = 0;
        double r2y = 0;
        double r2z = 0;
        CTransform3D tr = painter.getRTransformRef();
        CTransform3D itr = painter.getInvRTransformRef();
        for (int oi = 0; oi < doc.getObjectCount(); ++oi) {
            MObject o = doc.getObject(oi);
            for (int pi = 0; pi < o.getPointCount(); ++pi) {
                DPoint3 loc = o.getPoint(pi).getLocation(tr);
                itr.transform(loc);
                double ox = loc.x - cx;
                double oy = loc.y - cy;
                double oz = loc.z - cz;
                r2x += ox * ox;
                r2y += oy * oy;
                r2z += oz * oz;
            }
        }
        // Example: two points at distance 1 and 3 from the center give sqrt((1 + 9) / 2) =
        // sqrt(5), about 2.24.
        if (numP != 1) {
            pc[1] = new Double(Math.sqrt((r2x + r2y + r2z) / numP));
        }
        return pc;
    }

    DPoint3 getScreenFromMolPos(DPoint3 point) {
        painter.getRTransformRef().transform(point);
        return point;
    }

    public boolean isEmpty() {
        // Requires also that every object is counted as connected.
        return document.isEmpty() && document.getObjectCount() == document.getConnectedObjectCount();
    }

    public boolean hasSelection() {
        return !selectionDoc.isEmpty();
    }

    public double getAtomSize() {
        return this.atomSize;
    }

    public double getBondSpacing() {
        return this.bondSpacing;
    }

    public double getMergedst() {
        return mergedst;
    }

    public double getStickdst() {
        return stickdst;
    }

    public DPoint3 getPointerPos() {
        DPoint3 point = getScreenPointerPos();
        painter.getInvRTransformRef().transform(point);
        return point;
    }

    public DPoint3 getScreenPointerPos() {
        return new DPoint3(ptrX, ptrY, ptrZ);
    }

    public DPoint3 getPrevPointerPos() {
        DPoint3 point = getPrevScreenPointerPos();
        painter.getInvRTransformRef().transform(point);
        return point;
    }

    private DPoint3 getPrevScreenPointerPos() {
        return new DPoint3(prevPtrX, prevPtrY, prevPtrZ);
    }

    public DPoint3 getPointerPosDiff() {
        DPoint3 point1 = getPointerPos();
        DPoint3 point2 = getPrevPointerPos();
        return new DPoint3(point1.x - point2.x, point1.y - point2.y, point1.z - point2.z);
    }

    /**
     * Screen-space angle swept around the rotation center between the previous and current
     * pointer. The result lies in (-2 pi, 2 pi) and is not normalized.
     */
    public double getPointerAngleDiff() {
        DPoint3 rr = new DPoint3(rotO);
        painter.getRTransformRef().transform(rr);
        double x1 = ptrX - rr.x;
        double y1 = ptrY - rr.y;
        double x2 = prevPtrX - rr.x;
        double y2 = prevPtrY - rr.y;
        return Math.atan2(y1, x1) - Math.atan2(y2, x2);
    }

    public double getPointerAngleDiffBy15Degrees(boolean atomMode) {
        DPoint3 usPos = getScreenPointerPos();
        MoleculeGraph mg = curfrag.getMainMoleculeGraph();
        DPoint3 ao;
        if (atomMode && !mg.isEmpty()) {
            MolAtom atomToMove = curfrag.getMainMoleculeGraph().getAtom(indexToRot);
            if (atomToMove != null) {
                ao = atomToMove.getLocation();
            } else {
                ao = new DPoint3(0, 0, 0);
            }
        } else if (atomMode) {
            ao = curfrag.getObject(indexToRot).getPointRef(pointIndexToRot, painter.getRTransform()).getLocation();
        } else {
            ao = curfrag.calcCenter();
        }
        double phi1 = usPos.angle2D(rotO.x, rotO.y);
        double phi2 = ao.angle2D(rotO.x, rotO.y);
        // 15 degrees in radians
        double s = 0.2617993877991494;
        // Example: 0.40 rad / 0.2618 = 1.53, which rounds to 2, giving 0.5236 rad (30 degrees).
        return Math.round((phi1 - phi2) / s) * s;
    }

    /**
     * Returns the rotation that puts the atom bonded to the joint atom on the nearest 15 degree
     * line. It is 0 unless the graph holds jointAtom and more than one atom.
     */
    public double getAngleDiffTo15Degrees() {
        DPoint3 rr = new DPoint3(rotO);
        MoleculeGraph mg = curfrag.getMainMoleculeGraph();
        MolBond jb = null;
        MolAtom mb = null;
        if (mg != null && mg.getAtomCount() > 1 && mg.contains(jointAtom)) {
            mb = mg.findAtomClone(jointAtom);
            if (mb != null) {
                jb = mb.getBond(0);
            }
        }
        if (jb != null) {
            MolAtom a = jb.getOtherAtom(mb);
            double phi1 = a.getLocation().angle2D(rr.x, rr.y);
            // IEEEremainder lies in [-7.5, 7.5] degrees. Example: phi1 = 0.30 rad gives 0.30 -
            // 0.2618 = 0.0382, so the result is -0.0382.
            return -1 * Math.IEEEremainder(phi1, 0.2617993877991494);
        }
        return 0;
    }

    /**
	 * Sets the actual position of the pointer to given coordinates.
	 * @param pos position in molecule coordinates
	 */
    public boolean setPointerPos(DPoint3 pos) {
        // getScreenFromMolPos overwrites the argument in place, so the caller's pos ends up in
        // screen coordinates. The cast to float drops precision.
        pos = getScreenFromMolPos(pos);
        return setScreenPointerPos((float) pos.x, (float) pos.y, (float) pos.z);
    }

    public synchronized boolean setScreenPointerPos(float x, float y, float z) {
        // Record layout is tag byte 0 followed by three floats; tag 0 is not among command codes 1
        // to 8. A failed write is printed and the event is still applied.
        if (outputStream != null) {
            try {
                outputStream.writeByte(0);
                outputStream.writeFloat(x);
                outputStream.writeFloat(y);
                outputStream.writeFloat(z);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return setScreenPointerPos0(x, y, z);
    }

    /**
     * Shifts the history by one x,y pair so the newest point sits at index 0; entries past
     * ptrHistLen are stale. The length is capped at ptrHist.length / 2 pairs.
     */
    public boolean setScreenPointerPos0(float x, float y, float z) {
        System.arraycopy(ptrHist, 0, ptrHist, 2, ptrHist.length - 2);
        if (ptrHistLen < ptrHist.length / 2) {
            ++ptrHistLen;
        }
        ptrHist[0] = x;
        ptrHist[1] = y;
        prevPtrX = ptrX;
        prevPtrY = ptrY;
        prevPtrZ = ptrZ;
        ptrX = x;
        ptrY = y;
        ptrZ = z;
        int i;
        // Direction comes from the newest older point more than one unit away (squared distance >
        // 1), so jitter under a unit does not change ptrPhi.
        for (i = 1; i < ptrHistLen; ++i) {
            double dx = ptrX - ptrHist[2 * i];
            double dy = ptrY - ptrHist[2 * i + 1];
            if (dx * dx + dy * dy > 1) {
                ptrPhi = Math.atan2(dy, dx);
                break;
            }
        }
        // If no older point is that far, the oldest point is used, and only when both of its
        // offsets are nonzero.
        if (i == ptrHistLen) {
            if (ptrHistLen > 1) {
                double dx = ptrHist[2 * ptrHistLen - 2] - ptrX;
                double dy = ptrHist[2 * ptrHistLen - 1] - ptrY;
                if (dx != 0. && dy != 0.) {
                    ptrPhi = Math.atan2(dy, dx);
                }
            }
        }
        // The main molecule graph lock is held while the fragment and join are rebuilt for the new
        // position.
        synchronized (document.getMainMoleculeGraph().getLock()) {
            return initAtNewPos();
        }
    }

    public boolean setPointerPos0(DPoint3 point) {
        point = getScreenFromMolPos(point);
        return setScreenPointerPos0((float) point.x, (float) point.y, (float) point.z);
    }

    private boolean initAtNewPos() {
        Molecule mol = getMol();
        MoleculeGraph emg = curfrag.getMainMoleculeGraph();
        CTransform3D tr = painter.getRTransformRef();
        // The join is null when the fragment is empty. Stick and merge distances are scaled by
        // 1.54.
        curfragJoin = curfrag.isEmpty() ? null : new MolJoin(mol, emg, stickdst * 1.54, mergedst * 1.54, jointAtom, tr);
        if (piece == null) {
            return pntAB(true);
        } else {
            MoleculeSM.moveTo(getPointerPos(), piece);
            canMovCurfrag = false;
            canRotCurfrag = false;
            if (bondrawMode) {
                // The first bond of the fragment and of the flying bond take the type of the
                // piece's bond. Returns true only when that type changed.
                if (piece != null && (piece.isBond() || ChainSM.isChain(piece) || atomBranchPiece != null && atomBranchPiece.isAtom())) {
                    int oldBondType = piece.getBond(0).getType();
                    MolBond b = curfrag.getMainMoleculeGraph().getBond(0);
                    if (b.getType() != oldBondType) {
                        flyingBondMol.getBond(0).setType(oldBondType);
                        b.setType(oldBondType);
                        return true;
                    }
                    return false;
                } else {
                    // Any other piece ends bond drawing and clears the fragment.
                    clearCurfrag();
                    bondrawMode = false;
                    return false;
                }
            }
            return false;
        }
    }

    /**
	 * Executes a command event, recording it to the output stream if one is set.
	 * @param commandCode the command
	 * @param xxx the command parameter, for example the modifiers
	 * @return the result of the command
	 */
    public synchronized int command(int commandCode, int xxx) {
        // Only the low 8 bits of xxx are recorded, so values above 255 are written truncated.
        if (outputStream != null) {
            try {
                outputStream.writeByte(commandCode);
                outputStream.writeByte((byte) (xxx & 0xff));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return command0(commandCode, xxx);
    }

    private int command0(int commandCode, int xxx) {
        int result = -1;
        // Codes outside 1 to 8 return -1.
        switch(commandCode) {
            case 1:
                result = pointerMove0(xxx);
                break;
            case 2:
                result = pointerDrag0(xxx);
                break;
            case 3:
                result = pointerEnterExit0(true);
                break;
            case 4:
                result = pointerEnterExit0(false);
                break;
            case 5:
                result = buttonDown0(false, xxx);
                break;
            case 6:
                result = buttonDown0(true, xxx);
                break;
            case 7:
                result = sketchMode.buttonUp(xxx, true);
                break;
            case 8:
                result = sketchMode.modkeyChange(xxx);
                // modkeyChange runs before modifiers is updated, so it still sees the old value.
                modifiers = xxx;
                break;
        }
        return result;
    }

    private int pointerMove0(int xxx) {
        synchronized (document.getMainMoleculeGraph().getLock()) {
            return sketchMode.pointerMove(xxx) ? 1 : 0;
        }
    }

    boolean moveOrRotateCurfrag(boolean fastRot, int xxx) {
        if (!curfrag.isEmpty()) {
            DPoint3 move = getPointerPosDiff();
            // Only x and y are checked; a pure z change moves nothing.
            if (move.x == 0 && move.y == 0) {
                return false;
            }
            CTransform3D tr = transformMatrix;
            tr.setIdentity();
            if (moveMode == 2) {
                prepareToRotateCurfrag(tr, xxx);
            } else if (moveMode == 3) {
                getPainter().getScale();
                // Free 3D rotation about the axis (dy, -dx) perpendicular to the drag, by half the
                // drag length. It is conjugated by the view transform as inverse * rotation *
                // forward, so it follows screen orientation; the mul order matters.
                double x = (ptrY - prevPtrY) / 2;
                double y = (ptrX - prevPtrX) / 2;
                double a = Math.sqrt(x * x + y * y);
                tr.setRotation(x, -y, 0, a);
                CTransform3D ttr = painter.getInvRTransform();
                ttr.mul(tr);
                ttr.mul(painter.getRTransformRef());
                ttr.setRotationCenter(rotO);
                tr = ttr;
                rotate3dPhiX = 0.95 * rotate3dPhiX + 0.05 * x;
                rotate3dPhiY = 0.95 * rotate3dPhiY + 0.05 * y;
                rotate3dPhi += a;
                Molecule mol = getMol();
                // A 3D rotation produces z coordinates, so the dimension is raised to 3.
                if (mol.getDim() < 3) {
                    mol.setDim(3);
                }
            } else if (moveMode == 1 || !fastRot) {
                prepareToMoveCurfrag(tr, move);
            } else {
                prepareToRotateCurfrag(tr, xxx);
            }
            int trFlags = 0;
            // Flag 1 is set only for a fragment of exactly two objects and no atoms.
            if (curfrag.getObjectCount() == 2 && curfrag.getMainMoleculeGraph().isEmpty()) {
                trFlags |= 1;
            }
            for (int i = 0; i < curfrag.getObjectCount(); i++) {
                if (curfrag.getObject(i) instanceof MRectanglePoint) {
                    if (((MRectanglePoint) curfrag.getObject(i)).getParentRect() instanceof MTextBox) {
                        ((MTextBox) ((MRectanglePoint) curfrag.getObject(i)).getParentRect()).setAutoSize(false);
                    }
                } else if (curfrag.getObject(i) instanceof MTextBox) {
                    ((MTextBox) curfrag.getObject(i)).setAutoSize(false);
                }
            }
            curfrag.transform(tr, trFlags, getPainter().getRTransformRef());
            curfragMoved = true;
            return true;
        }
        return false;
    }

    /**
     * rotO moves with the fragment (sc aliases it), so later rotations pivot on the moved
     * fragment.
     */
    private void prepareToMoveCurfrag(CTransform3D tr, DPoint3 move) {
        tr.setTranslation(move);
        DPoint3 sc = rotO;
        sc.x += move.x;
        sc.y += move.y;
        sc.z += move.z;
    }

    private void prepareToRotateCurfrag(CTransform3D tr, int xxx) {
        // The geometry is computed once and reused until rotMethod changes from 1. A MolAtom pivot
        // leaves rotO as it was.
        if (rotMethod != 1) {
            Object[] rotGeom = calcRotGeom(curfrag);
            if (rotGeom[0] instanceof DPoint3) {
                rotO = (DPoint3) rotGeom[0];
            }
            rotMethod = 1;
            if (rotGeom.length == 2) {
                curfragR = 1.5 * ((Double) rotGeom[1]).doubleValue();
            }
        }
        moveMode = 2;
        // An even xxx gives rotation snapped to 15 degrees. It is applied only when the pointer is
        // more than 1.54 / 1.5, about 1.03 units, from the pivot.
        if (0 == (xxx & 1)) {
            // rotation snapped to 15 degree steps
            double d1 = rotO.distance(getPointerPos()) * 3 / 2;
            if (d1 > 1.54) {
                setIndexesToRot();
                double phi = getPointerAngleDiffBy15Degrees(jointAtom == null);
                tr.setRotation(0, 0, 1, phi);
                tr.setRotationCenter(rotO);
                rotateZPhi += phi;
            }
        } else {
            double d1 = rotO.distance(getPointerPos()) / 1.54;
            double d2 = rotO.distance(getPrevPointerPos()) / 1.54;
            double phi = getPointerAngleDiff();
            // Damps rotation near the pivot. Example: both distances 0.77 give d1 = d2 = 0.5, so k
            // = 0.25. From 1.54 units outward k is 1.
            double k = Math.min(d1 * d2, 1);
            phi *= k;
            // ignore steps of 20 degrees or more
            if (Math.abs(phi) < 0.3490658503988659) {
                tr.setRotation(0, 0, 1, phi);
                tr.setRotationCenter(rotO);
                rotateZPhi += phi;
            }
        }
    }

    public void rotateCurrentMoleculeTo15DegreesLine() {
        CTransform3D tr = transformMatrix;
        tr.setIdentity();
        if (!curfrag.isEmpty()) {
            if (flyingBondMol != null) {
                MolAtom a1 = flyingBondMol.getAtom(1);
                MolAtom a0 = flyingBondMol.getAtom(0);
                if (a1 != null && a0 != null) {
                    DPoint3 o = a1.getLocation();
                    DPoint3 p = a0.getLocation();
                    tr.setRotation(0, 0, 1, -1 * Math.IEEEremainder(o.angle2D(p.x, p.y), 0.2617993877991494));
                    tr.setRotationCenter(p);
                    flyingBondMol.transform(tr);
                }
            } else {
                double phi = 0;
                // A joint atom aligns to its bond. Otherwise, only in rotate mode is the
                // accumulated rotateZPhi snapped; phi stays 0 in other cases.
                if (jointAtom != null) phi = getAngleDiffTo15Degrees(); else if (moveMode == 2) {
                    setIndexesToRot();
                    phi = -1 * Math.IEEEremainder(rotateZPhi, 0.2617993877991494);
                }
                tr.setRotation(0, 0, 1, phi);
                tr.setRotationCenter(rotO);
                rotateZPhi += phi;
                curfrag.transform(tr);
                curfragMoved = true;
            }
        } else {
            if (showMolecule != null) {
                DPoint3[] cp = getPointsForRotationAngle();
                tr.setRotation(0, 0, 1, -1 * Math.IEEEremainder(cp[1].angle2D(cp[0].x, cp[0].y), 0.2617993877991494));
                tr.setRotationCenter(cp[0]);
                showMolecule.transform(tr);
            }
        }
    }

    public void clearIndexesToRot() {
        indexToRot = -1;
        pointIndexToRot = -1;
    }

    /**
     * Picks the non-hydrogen atom nearest the pointer. minDOj stays at MAX_VALUE, so the else
     * branch runs whenever such an atom exists.
     */
    public void setIndexesToRot() {
        MoleculeGraph mg = curfrag.getMainMoleculeGraph();
        int tempIndexF = -1;
        double minDOj = Double.MAX_VALUE;
        double minDO = Double.MAX_VALUE;
        if (mg != null && !mg.isEmpty()) {
            MolAtom[] a = mg.getAtomArray();
            for (int i = 0; i < a.length; ++i) {
                MolAtom aa = a[i];
                if (aa.getAtno() != 1) {
                    DPoint3 ao = aa.getLocation();
                    double d = Math.hypot(ao.x - ptrX, ao.y - ptrY);
                    if (d < minDO) {
                        tempIndexF = i;
                        minDO = d;
                    }
                }
            }
            if (minDO >= minDOj) {
                minDO = Double.MAX_VALUE;
            } else {
                indexToRot = tempIndexF;
            }
        }
        // With no atom picked and more than one object, the nearest object and point are used.
        // Otherwise the previous indexes remain.
        if (minDO == Double.MAX_VALUE && curfrag.getObjectCount() > 1) {
            int[] index = findClosestObjectTo(curfrag, ptrX, ptrY);
            indexToRot = index[0];
            pointIndexToRot = index[1];
        }
    }
}
