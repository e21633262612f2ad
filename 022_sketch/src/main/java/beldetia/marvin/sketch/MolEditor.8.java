package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.SgroupAtom;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.Serializable;

/**
 * Encapsulates a molecule and implements the editor functions.
 */
public class MolEditor implements Serializable, StereoConstants {
    private transient PointedObject pntObject;
    public transient Sgroup[] pntSgroups;
    private int moveMode = 0;

    private MDocument document;
    private MSelectionDocument selectionDoc;
    private double stickdst;     /* sticky atom/bond tolerance */
    private double mergedst;     /* find same atom tolerance */

    /* editor state
     */
    boolean dragged;
    private int modifiers;
    private double ptrX, ptrY;

    // history
    private History history;

    // Molecule painter
    private MolPainter painter;

    // callback target for fireMolPropertyChange and internalError
    private CallbackIface sketchCanvas;

    /**
     * curfrag stores a freely flying fragment for rotation to take place
     * before insertion to the target.
     */
    private MDocument curfrag;
    public MoleculeGraph flyingBondMol;
    boolean canRotCurfrag;
    boolean canMovCurfrag;
    Molecule atomBranchPiece;

    private Molecule piece;
    private Molecule pieceOriginalObject;
    private Molecule showMolecule;
    private boolean paintOnlyShowMolecule;

    private SketchMode sketchMode; /* plain or bond insertion editing mode */
    public boolean bondrawMode;

    // sketch mode persistence
    private int lastBondFlags;
    private String lastQueryBondString = null;
    /**
     * used to maintain if a bond's atom is grabbed to rotate about
     * then joined to any atom of the target or just
     * the atom the bond is attached to.
     */
    MolAtom jointAtom = null;

    /**
     * if true then the bondDraggedAlong sketch mode is set.
     */
    private boolean bondDraggedAlong = true;

    /**
     * if true historize() saves state to the history.
     */
    private boolean historizeEnabled = true;

    /**
     * signals if there were changes in the molecule since last call of
     * savePerformed().
     */
    private boolean documentEdited = false;

    /**
     * signals if the molecule is being deserialized; suppresses property
     * change events in historize().
     */
    private transient boolean deserializing = false;

    /**
     * Lazily loaded module that overwrites pointed atoms and bonds.
     */
    private transient CallbackIface objectOverwriter = null;

    // scrollbar values restored from the history on undo and redo
    private int[] scrollBarVals = new int[4];

    // the last selection's non-historized document, as a clone
    private MDocument lastSelectionDoc = null;
    // last selection's parameters
    private Point lastSelectionCorner = null;
    private double lastSelectionScale = 0;
    // indicates if a last selection state is stored
    private boolean selectionHistorized = false;

    // whether unselection should be historized
    private boolean historizeUnSelection = false;

    // ------------------------------------------------------------------
    private void paintBondWhileDrawing(Graphics2D g, MoleculeGraph mol,
            MolJoin mj, boolean paintJoin) {
        Molecule main = getMol();
        // Local copies shadow the fields, scaled by the 1.54 bond length: a stickdst of 0.5
        // becomes 0.77.
        double stickdst = this.stickdst * 1.54;
        double mergedst = this.mergedst * 1.54;

        if (sketchMode.isCurrentJoinHighlighted() &&
                flyingBondMol != null) {
            Object[] dummy = null;
            MolJoin alternativeMj =
                    new MolJoin(main, flyingBondMol, stickdst, mergedst,
                            jointAtom, painter.getRTransformRef());

            MolAtom[] matchMolAtoms = mj.getPrimary();
            MolAtom[] altMatchMolAtoms = alternativeMj.getPrimary();

            // use the alternative join if the current one has no primary atoms
            // or only joins the first atom of mol
            if (matchMolAtoms == null || (matchMolAtoms.length == 2 && matchMolAtoms[1] ==
                        mol.getAtom(0))) {
                mol = flyingBondMol;
                mj = alternativeMj;
            }
        }

        MolAtom firstAtom = mol.getAtom(0);
        DPoint3 atloc = firstAtom.getLocation();
        // The first atom is compared with the pointer in the painter's coordinates.
        painter.getRTransformRef().transform(atloc);
        double dx = ptrX - atloc.x;
        double dy = ptrY - atloc.y;

        // Squared distances avoid a square root: with stickdst 0.77 the pointer sticks when dx² +
        // dy² < 0.5929.
        if (dx * dx + dy * dy < stickdst * stickdst) {
            painter.hilitAtom(firstAtom, stickdst, g);

            // no join highlight
            mj = null;
        } else {
            MolPainterCommon mpc = painter.getCommon();
            int dispopts = mpc.getDispopts();
            // The 0xa00 display option bits are masked off only for this paint and restored
            // afterwards.
            mpc.setDispopts(dispopts & ~0xa00);
            painter.paintMolecule(g, mol);

            // The chain length label is drawn only for chains of more than two atoms.
            if (mol.getAtomCount() > 2 && ChainSM.isChain(mol)) {
                paintChainSize(g, mol);
            }

            mpc.setDispopts(dispopts);
        }

        // paints the join highlight (atoms/bonds)
        if (mj != null && !paintJoin) {
            sketchMode.hilitJoins(mj, painter, main, mol, stickdst, g);
        }
    }

    // chain size text
    private void paintChainSize(Graphics2D g, MoleculeGraph chainMol) {
        DPoint3 p = getPointerPos();
        painter.drawText(g, p, String.valueOf(chainMol.getAtomCount()));
    }

    private void paintShowMoleculeWhileDrawing(Graphics2D g, MoleculeGraph chainMol) {
        MolPainterCommon mpc = painter.getCommon();
        // Attachment points are hidden while the piece is painted and set visible again at the
        // end, whatever their earlier state.
        mpc.setAttachmentPointsVisible(false);

        final double stickdst = this.stickdst * 1.54;
        PointedObject pntObj = getPointedObject();

        if (pntObj != null) {
            if (pntObj instanceof AtomPO &&
                    ((AtomPO) pntObj).getAtom() != null) {

                MolAtom a = ((AtomPO) pntObj).getAtom();
                painter.hilitAtom(a, stickdst, g);
            } else if (pntObj instanceof BondPO &&
                    ((BondPO) pntObj).getBond() != null) {

                MolBond b = ((BondPO) pntObj).getBond();
                painter.hilitBond(chainMol, b, stickdst, g);
            }
        }

        if (paintOnlyShowMolecule) {
            final int dispopts = mpc.getDispopts();
            // The 0x40000000 display option bit is set only for this paint, then the previous
            // options are restored.
            mpc.setDispopts(dispopts | 0x40000000);
            painter.paintMolecule(g, chainMol);
            mpc.setDispopts(dispopts);
        } else {
            painter.paintMolecule(g, chainMol);
        }

        mpc.setAttachmentPointsVisible(true); // reset
    }

    // ------------------------------------------------------------------

    /**
     * Returns the molecule dimensionality.
     *
     * @return the dimension, at least 2
     */
    public int getMolDim() {
        Molecule mol = getMol();
        int dim = (mol != null) ? mol.getDim() : 0;

        // Never below 2: a missing molecule (0) or a 0D molecule gives 2, a 3D molecule gives 3.
        return (dim >= 2) ? dim : 2;
    }

    // --------------------- history functions ----------------------------

    /**
     * Gets back history capacity.
     *
     * @return the capacity
     */
    public int getUndo() {
        return history.getCapacity();
    }

    public void setUndo(int cap) {
        history.setCapacity(cap);
        // Stores the current state into the resized history, unless historizing is disabled.
        historize(); // store current state in new capacity
    }

    /**
     * Empties the history of recorded molecule and transformations.
     */
    public void clearHistory() {
        history.clear();
    }

    /**
     * Sets the history.
     *
     * @param history the new History instance
     */
    public void setHistory(History history) {
        this.history = history;
    }

    /**
     * Returns the history.
     *
     * @return the history
     */
    public History getHistory() {
        return history;
    }

    public boolean hasChanged() {
        return history.hasChanged();
    }

    /**
     * Signals if the MolEditor was edited (modified) after last save.
     */
    public boolean isModified() {
        return documentEdited;
    }

    /**
     * Marks the document as edited.
     */
    public void setDocumentEdited() {
        documentEdited = true;
    }

    public boolean isUndoEnabled() {
        return history.isUndoable();
    }

    public synchronized boolean isRedoEnabled() {
        return history.isRedoable();
    }

    /**
     * Sets the state of the MolEditor to one undo earlier if possible.
     */
    public synchronized boolean undo() {
        // update history item before undo
        MObject focus = document.getFocus();

        // A focused non-empty text box is stored first, so its typed text is kept in the history
        // before stepping back.
        if ((focus != null) && (focus instanceof MTextBox) && !focus.isEmpty()) {
            historize();
        }

        // Corner and scale of the current item are read before back() so they can be compared with
        // the restored ones.
        Point leftCorner = history.getCorner();
        double scaling = history.getScale();

        if (history.isUndoable()) {
            Molecule[] oldAndNewMol = new Molecule[2];
            oldAndNewMol[0] = history.getMolecule();

            MDocument undoItem = history.back();
            Point leftCornerUndo = history.getCorner();
            painter.setCorner(leftCornerUndo);

            double scalingUndo = history.getScale();
            painter.setScale(scalingUndo);
            setDocument(undoItem, true);
            edit(10);

            oldAndNewMol[1] = history.getMolecule(); // after undo
            fireMolPropertyChange(oldAndNewMol);
            // Unselection is historized when the restored document has a selection.
            setHistorizeUnSelection(!selectionDoc.isEmpty());
            scrollBarVals = history.getScrollBarHist();

            // restore the zoom if the transformation changed
            if (!leftCorner.equals(leftCornerUndo) ||
                    (scaling != scalingUndo)) {
                setPreviousTransfMatrForUndo();
            }

            return true;
        }

        return false;
    }

    /*
     * Restores the zoom of the current history item, or of the nearest
     * earlier one that has zoom information.
     */
    private void setPreviousTransfMatrForUndo() {
        MoleculeGraph[] molGraphsToZoom = history.getMolGraphToZoom();
        final boolean zoomedSel = history.getSelectionToZoom();

        if (zoomedSel || (molGraphsToZoom != null)) {
            MoleculeGraph[] toZoom = molGraphsToZoom;

            // A selection zoom takes precedence over the stored graphs.
            if (zoomedSel) {
                toZoom = new MoleculeGraph[1];
                toZoom[0] = getSelectionMolecule();
            }

            getPainter().setBoundsFor(toZoom);
        } else { // search for previous valid molGraph to zoom
            boolean ret = false;
            int steps = 0;
            molGraphsToZoom = null;
            MDocument tmpDoc;

            // Steps back one history item at a time, loading each document, until one records a
            // selection zoom or graphs to zoom, or nothing is left to undo.
            while (history.isUndoable() && !ret) {
                tmpDoc = history.back();
                setDocument(tmpDoc, true);
                molGraphsToZoom = history.getMolGraphToZoom();

                if (history.getSelectionToZoom()) {
                    molGraphsToZoom = new MoleculeGraph[1];
                    molGraphsToZoom[0] = getSelectionMolecule();
                }

                ret = (molGraphsToZoom != null);
                ++steps;
            }

            // did not find anything to zoom to
            if (!ret) {
                getPainter().setBoundsXYRR(0, 0, 0, 0);
                getPainter().setIdentityTransform();
            } else {
                getPainter().setBoundsFor(molGraphsToZoom);
            }

            // go forward as many steps as were taken back
            setDocument(history.forwardWith(steps),
                    true);
        }
    }

    /**
     * Stores the scrollbar values in the history.
     *
     * @param x      of ScrollBar
     * @param y      of ScrollBar
     * @param width  of ScrollBar
     * @param height of ScrollBar
     */
    public void setScrollBarValuesToHist(int x, int y, int width, int height) {
        // let's do this only if historize is enabled!
        if (historizeEnabled) {
            history.setScrollBarHist(x, y, width, height);
        }
    }

    /**
     * Returns the scrollbar values restored from the history.
     *
     * @return integer array of the values
     */
    public int[] getScrollBarVals() {
        return scrollBarVals;
    }


    /**
     * Returns an atom of an earlier document in the history.
     */
    public MolAtom getPreviousAtom(int idx, int seek) {
        return history.getPreviousDocument(seek).
                getMainMoleculeGraph().getGraphUnion().getAtom(idx);
    }

    /**
     * Sets the state of the MolEditor to one redo later if possible.
     */
    public synchronized boolean redo() {
        if (history.isRedoable()) {
            Point leftCorner = history.getCorner();
            double scaling = history.getScale();
            Molecule[] oldAndNewMol = new Molecule[2];
            oldAndNewMol[0] = history.getMolecule();

            MDocument redoItem = history.forward();
            Point leftCornerRedo = history.getCorner();
            painter.setCorner(leftCornerRedo);

            double scalingRedo = history.getScale();
            painter.setScale(scalingRedo);
            scrollBarVals = history.getScrollBarHist();
            setDocument(redoItem, true);
            edit(10);

            oldAndNewMol[1] = history.getMolecule(); // redo's molecule
            fireMolPropertyChange(oldAndNewMol);
            setHistorizeUnSelection(!selectionDoc.isEmpty());

            MoleculeGraph[] molToZoom = history.getMolGraphToZoom();
            // indicates if the selection was zoomed to
            final boolean toZoomStart = history.getSelectionToZoom();

            // restore the zoom if the transformation changed and zoom information exists
            if ((!leftCorner.equals(leftCornerRedo) ||
                    (scaling != scalingRedo)) &&
                    (toZoomStart || (molToZoom != null))) {
                MoleculeGraph[] toZoom = molToZoom;

                // set the location of the molecule zoomed to
                if (toZoomStart) {
                    toZoom = new MoleculeGraph[1];
                    toZoom[0] = getSelectionMolecule();
                }

                getPainter().setBoundsFor(toZoom);
            }

            return true;
        }

        return false;
    }

    private void fireMolPropertyChange(Molecule[] mols) {
        // Cached molecule bounds are cleared before the canvas is notified.
        clearCachedMolBounds();
        sketchCanvas.callback("fireMolPropertyChange", mols);
    }

    /**
     * Internal error occured during the sketcher operations, so the
     * document is restored from the history and the canvas is notified.
     */
    public void internalError(Throwable e) {
        // The editor works on a clone instead of the history's own document.
        setDocument(history.getDocument().cloneDocument(), true);
        sketchCanvas.callback("internalError", e);
    }

    /**
     * Sets a new value of the historizeEnabled state variable and
     * returns its original value.
     */
    public boolean setHistorizeEnabled(boolean enabled) {
        // Returning the old value lets callers disable historizing around a batch of changes and
        // then restore the earlier setting.
        final boolean ret = historizeEnabled;
        historizeEnabled = enabled;

        return ret;
    }

    /**
     * Saves the current state and records which graphs, or whether the
     * selection, were zoomed to.
     */
    public void historizeAfterZoom(boolean toZoomSize, MoleculeGraph[] toZoom) {
        if (!historizeEnabled) {
            return;
        }

        // historize() resets the zoom information of the new item to false and null, so the zoom
        // state must be recorded after it, not before.
        historize();

        // save state: which sub-mols to zoom to or if selection was zoomed to
        history.setSelectionToZoom(toZoomSize);
        history.setMolGraphToZoom(toZoom);
    }

    /**
     * Clears the last selection.
     */
    public void clearLastSelection() {
        lastSelectionDoc = null;
        lastSelectionCorner = null;
        lastSelectionScale = 0;
        selectionHistorized = false;
    }

    /**
     * Sets the last selection.
     */
    public void setLastSelection() {
        if (!historizeEnabled) {
            return;
        }

        lastSelectionDoc = document.cloneDocument();
        lastSelectionCorner = painter.getCorner();
        lastSelectionScale = painter.getScale();
        // Marks a snapshot as stored whenever the clone is not null.
        selectionHistorized = lastSelectionDoc != null;
    }

    /**
     * Sets the history unselection.
     *
     * @param b The value
     */
    public void setHistorizeUnSelection(boolean b) {
        historizeUnSelection = b;
    }

    /**
     * Gets the history unselection.
     *
     * @return boolean value
     */
    public boolean getHistorizeUnSelection() {
        return historizeUnSelection;
    }

    /**
     * Saves the current state to the history and updates the edited flag.
     */
    public void historize() {
        if (!historizeEnabled) {
            return;
        }

        // get the history molecule before we make any changes
        Molecule[] oldAndNewMol = new Molecule[2];
        oldAndNewMol[0] = history.getMolecule();

        // first historize the molecule before the selection
        MDocument doc = document;
        MoleculeGraph mol = doc.getMainMoleculeGraph();
        double scal = painter.getScale();

        // With a selection and a stored pre-selection snapshot, that snapshot is pushed first, so
        // undo can step back to the state before the selection was made; its zoom information is
        // cleared.
        if (hasSelection() && selectionHistorized) {
            history.historize(lastSelectionDoc, lastSelectionCorner, 0,
                    lastSelectionScale);

            // needed for undo
            history.setSelectionToZoom(false);
            history.setMolGraphToZoom(null);

            setHistorizeUnSelection(true);
        }

        // The snapshot is used at most once; the next historize() only pushes it again after
        // setLastSelection() stores a new one.
        clearLastSelection();

        // Holds the main molecule graph's lock while the document is stored and the stored
        // molecule is read back.
        synchronized (mol.getLock()) { // accessing mol and doc
            // historize
            history.historize(doc, painter.getCorner(), 0, scal);

            history.setSelectionToZoom(false);
            history.setMolGraphToZoom(null);

            // store historized mol
            oldAndNewMol[1] = history.getMolecule();
        }

        // No property change events while deserializing.
        if (!deserializing) {
            fireMolPropertyChange(oldAndNewMol);
        }

        // The edited flag follows the history: it is true whenever there is at least one undo or
        // redo step.
        documentEdited = history.isUndoable() || history.isRedoable();
    }

    /**
     * Calls unhistorize on the history.
     */
    public void unhistorize() {
        history.unhistorize();
    }

    /**
     * Marks the document as saved so that later it signals "no change".
     */
    public void savePerformed() {
        documentEdited = false;
    }

    // -------------------- history functions end-----------------------

    // ------------------ sketch (insert) mode stuff

    /**
     * Returns the bondDraggedAlong property.
     */
    public boolean isBondDraggedAlong() {
        return bondDraggedAlong;
    }

    /**
     * Sets the bondDraggedAlong property.
     */
    public void setBondDraggedAlong(boolean b) {
        bondDraggedAlong = b;
    }

    /**
     * Sets the dragged state flag.
     */
    public void setDragged(boolean b) {
        dragged = b;
    }

    /**
     * Returns the dragged state flag.
     */
    public boolean isDragged() {
        return dragged;
    }

    /**
     * Returns the stored event modifiers.
     */
    public int getModifiers() {
        return modifiers;
    }

    // ------------------------------------------------------------------

    /**
     * Returns true if the current fragment may be dragged in a Drag n Drop
     * operation, that is, in move mode and not rotating.
     */
    public boolean maybeDnDDrag() {
        // True in move mode 1, or in mode 0 with a movable fragment, and never while the fragment
        // can be rotated.
        return ((moveMode == 1) ||
                (canMovCurfrag && (moveMode == 0))) &&
                !canRotCurfrag;
    }

    // ------------------------------------------------------------------

    /**
     * Returns an initialised sketchmode for the Molecule given.
     */
    public SketchMode createSM(Molecule mol, boolean loadHighMods,
                               HourglassHandler uncci) {
        MDocument doc = mol.getDocument();
        // A molecule without a document counts as simple.
        boolean simple = (doc == null) || doc.isSimpleMolecule();
        SketchMode smach;

        if (mol.isAtom() && simple) {
            if (mol.isSgroup()) {
                // Cloned before contracting so the caller's molecule keeps its Sgroups.
                mol = mol.cloneMolecule();
                mol.contractSgroups();
            }

            smach = new AtomSM(this, mol.getAtom(0));
        } else if (mol.isBond() && simple) {
            smach = new BondSM(this, mol.getBond(0));
        } else {
            // Order of checks: atom, bond, chain, else a general molecule; non-simple documents
            // always get MoleculeSM.
            boolean doChain = ChainSM.isChain(mol);

            if (doChain && simple) { // chain
                smach = new ChainSM(this);
            } else { // any other pattern
                smach = new MoleculeSM(this, mol);
            }
        }

        return smach;
    }

    /**
     * Returns a freshly loaded sketchmode of type name or null.
     */
    public SketchMode loadSM(String name, HourglassHandler uncci) {
        boolean error = false;
        SketchMode smach = null;

        // Names starting with "beldetia." are loaded as full class names; others are prefixed with
        // "sketch.".
        if (name.startsWith("beldetia.")) {
            smach = (SketchMode) MarvinModule.loadClass(name, uncci);
        } else {
            smach = (SketchMode) MarvinModule.load("sketch." + name, uncci);
        }

        if (smach != null) {
            smach.initSketchMode(this);
        }

        return smach;
    }
    /**
     * Loads the named sketch mode and initializes it with the given object.
     */

    public MObjectSM loadSM(String name, MObject obj, HourglassHandler uncci) {
        // The cast throws ClassCastException if the loaded mode is not an MObjectSM.
        MObjectSM smach = (MObjectSM) loadSM(name, uncci);

        if (smach != null) {
            smach.initMObject(obj);
        }

        return smach;
    }

    private CallbackIface getObjectOverwriter() {
        CallbackIface ret = objectOverwriter;

        // Loaded on first use; a null load result is not stored, so loading is retried on the next
        // call.
        if (ret == null) {
            objectOverwriter =
                    ret = (CallbackIface) loadModule("ObjectOverwriter", null);
        }

        return ret;
    }

    private CallbackIface loadModule(String name, HourglassHandler uncci) {
        CallbackIface ret = (CallbackIface) MarvinModule.load("sketch." + name,
                uncci);

        if (ret != null) {
            // Every loaded module gets an "init" callback with this editor before use.
            ret.callback("init", this);
        }

        return ret;
    }

    private Object callMethod(String methodName, Object obj) {
        // loads the module and calls the named method on it
        final int classSeparator = methodName.lastIndexOf('.');
        CallbackIface module = this.loadModule(methodName.substring(0,
                classSeparator), null);
        Object ret = (module != null)
                ? module.callback(methodName.substring(classSeparator + 1),
                obj) : null;

        return ret;
    }

    /**
     * Calls the named module method with the argument obj and returns its
     * result as a boolean, false if it returned null.
     */
    public boolean callBoolean(String methodName, Object obj) {
        Boolean ret = (Boolean) this.callMethod(methodName, obj);

        // A null answer counts as false.
        return (ret != null) && ret.booleanValue();
    }

    public int callInteger(String methodName, Object obj) {
        Integer ret = (Integer) this.callMethod(methodName, obj);

        // A null answer counts as 0.
        return (ret != null) ? ret.intValue() : 0;
    }

    /**
     * Gets the current sketch mode object.
     */
    public SketchMode getSketchMode() {
        return sketchMode;
    }

    /**
     * Sets the current sketch mode for this editor.
     *
     * @return returns true if document was edited as a result of setting
     *         the sketch mode.
     */
    public boolean setSketchMode(SketchMode f, boolean lloseOldSel) {
        return setSketchMode(f, lloseOldSel, false);
    }

    /**
     * Sets the current sketch mode. The pointed object may be overwritten
     * with the new piece.
     *
     * @param f                    the new sketch mode
     * @param loseOldSel           whether the selection may be changed
     * @param shouldOverwriteEmpty whether a pointed atom is kept for an Sgroup atom piece
     * @return true if the document was edited
     * @see MoleculeSM
     */
    public boolean setSketchMode(
            SketchMode f, boolean loseOldSel, boolean shouldOverwriteEmpty) {
        Molecule piecemol = (f != null) ? f.getMol() : null;
        MDocument pieceDoc = (piecemol != null) ? piecemol.getDocument() : null;

        // whether the piece is empty
        final boolean pieceEmpty =
                (pieceDoc != null) ? pieceDoc.isEmpty()
                        : ((piecemol == null) || piecemol.isEmpty());
        boolean wasEdited = false;

        // The flying fragment, bond drawing, branch piece and shown molecule are cleared before
        // any mode switch.
        clearCurfrag();
        bondrawMode = false;
        atomBranchPiece = null;
        showMolecule = null;

        if (((piecemol == null) || piecemol.isEmpty()) &&
                !(f instanceof MoleculeSM)) {
            this.sketchMode = f;
            this.setPiece0(null, null);

            // Selection handling only runs when none of the 0x38 display option bits are set.
            if ((painter.getCommon().getDispopts() & 0x38) == 0) {
                if (f.isRubber()) {
                    // A rubber-band mode with a selection to lose returns early with true,
                    // skipping initAtNewPos(), historize() and setNotifiy() below.
                    if (loseOldSel && !selectionDoc.isEmpty()) {
                        bondrawMode = false;
                        clearCurfrag();
                        this.edit0(20);

                        return true;
                    }
                } else if (!f.isSelector()) {
                    // Modes that are neither rubber-band nor selectors drop the current selection.
                    unselect();
                }
            }

            document.unhighlightAll();
            setFocus(null);
        } else {
            boolean[] ret = pointToObjectAndChangeItsType(piecemol,
                    shouldOverwriteEmpty);
            wasEdited = wasEdited | ret[1];

            // ret[0] is true when an atom or bond piece was applied to the pointed object; the
            // sketch mode and piece then stay unchanged.
            if (!ret[0]) { // if the pointed object was not overwritten
                this.sketchMode = f;
                setPiece0(MoleculeSM.cloneMol(piecemol), piecemol);

                // single atom or bond pieces
                final MDocument pieceDocu = piecemol.getDocument();

                if ((pieceDocu == null) || pieceDocu.isSimpleMolecule()) {
                    Molecule pieceForSelChange = piece;

                    if (pieceForSelChange.isAtom() || pieceForSelChange.isBond()) {
                        // a single bond gets the standard 1.54 length
                        if (pieceForSelChange.isBond()) {
                            MolAtom a1 = piece.getAtom(0);
                            MolAtom a2 = piece.getAtom(1);
                            // The bond is laid along +x from the piece location with length 1.54:
                            // a location of (2, 3) puts the atoms at (2, 3) and (3.54, 3).
                            DPoint3 atloc = piece.getLocation();

                            a1.setXY(atloc.x, atloc.y);
                            a2.setXY(atloc.x + 1.54, atloc.y);

                            // remember the bond type
                            final int bondFlags = piece.getBond(0).getFlags();

                            if (piece.getBond(0) instanceof QueryBond) {
                                lastQueryBondString =
                                        piece.getBond(0).getQuerystr();
                            } else {
                                lastQueryBondString = null;
                                lastBondFlags = bondFlags;
                            }
                        }

                        // The selection is changed to the piece only when the caller allows losing
                        // it and a selection exists; the module's answer decides whether the
                        // document was edited.
                        if (loseOldSel && hasSelection()) {
                            wasEdited = callBoolean(
                                    "ChangeSelection.changeSelection",
                                    pieceForSelChange);
                        }
                    }
                }
            }
        }

        initAtNewPos();

        if (wasEdited) {
            historize();
        }

        if (sketchMode != null) {
            sketchMode.setNotifiy();
        }

        return wasEdited;
    }

    /**
     * Returns {forcedNewMol, fromPlugin}: whether the pointed atom or bond was handed to the
     * overwriter, and the overwriter's answer, false when it answers null.
     */
    private boolean[] pointToObjectAndChangeItsType(Molecule newMolToInsert,
                                                    boolean shouldOverwriteEmpty) {
        final MDocument pieceDoc = newMolToInsert.getDocument();
        boolean forcedNewMol = false;
        boolean fromPlugin = false;

        final PointedObject pntObj = this.pntObject;

        if (pntObj != null) {
            // only simple pieces overwrite the pointed object
            if ((pieceDoc == null) || pieceDoc.isSimpleMolecule()) {
                Boolean overrriden = null;

                // An Sgroup atom piece over a pointed atom with shouldOverwriteEmpty set leaves
                // the atom alone: forcedNewMol stays false, so the caller switches the sketch mode
                // as usual.
                if (newMolToInsert.isAtom() &&
                        (newMolToInsert.getAtom(0) instanceof SgroupAtom) &&
                        (pntObj instanceof AtomPO) && shouldOverwriteEmpty) {
                    overrriden = false;
                } else if (newMolToInsert.isAtom() && (pntObj instanceof AtomPO)) {
                    overrriden = (Boolean) getObjectOverwriter().callback(
                            "overwriteAtom",
                            new Object[]{pntObj, newMolToInsert.getAtom(0)});
                    // Set even when the overwriter answers false, so the caller keeps the old
                    // sketch mode either way.
                    forcedNewMol = true;
                } else if (newMolToInsert.isBond() && (pntObj instanceof BondPO)) {
                    overrriden =
                            (Boolean) getObjectOverwriter().callback("overwriteBond",
                                    new Object[]{pntObj, newMolToInsert.getBond(0)});
                    // For a bond, pntAB(false) is called after the overwrite callback.
                    pntAB(false);
                    forcedNewMol = true;
                }

                if (overrriden != null) {
                    fromPlugin = overrriden.booleanValue();
                }
            }
        }

        return new boolean[]{forcedNewMol, fromPlugin};
    }

    /**
     * Sets the piece of the sketch mode, transformed by the inverse of the
     * painter's transformation.
     *
     * @param mol            the piece, or null
     * @param originalObject the original object of the piece
     */
    void setPiece0(Molecule mol, Molecule originalObject) {
        if (mol != null) {
            // Transforms mol in place, so callers pass a clone; setSketchMode() keeps the
            // untouched original as pieceOriginalObject.
            mol.transform(painter.getInvRTransformRef());
        }

        piece = mol;
        pieceOriginalObject = originalObject;
    }

    // −−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−

    /**
     * Sets the pointed object to the given bond, or clears a pointed bond
     * if the bond is null.
     */
    public void setPntbond(MolBond nb) {
        // A null bond clears only a pointed bond; a new, different bond replaces any pointed
        // object, and the same bond keeps the existing one.
        PointedObject pntObj = this.pntObject;
        BondPO bondPO = (pntObj instanceof BondPO)
                ? (BondPO) pntObj : null;

        if ((nb == null) && (bondPO != null)) {
            setPointedObject(null);
        } else if ((nb != null) && ((bondPO == null) ||
                (bondPO.getBond() != nb))) {
            setPointedObject(new BondPO(nb));
        }
    }

    /**
     * Returns the pointed object.
     */
    public PointedObject getPointedObject() {
        return pntObject;
    }

    /**
     * Sets the pointed object.
     *
     * @param pntObj the pointed object
     */
    public void setPointedObject(PointedObject pntObj) {
        pntObject = pntObj;
    }

    /*
     * Resets the pointer and drag state.
     */
    private void reset0() {
        setPointedObject(null);
        setPntbond(null);
        // An empty array, not null, means no pointed Sgroups.
        pntSgroups = new Sgroup[0];

        if (sketchMode != null) {
            sketchMode.reset();
        }

        canMovCurfrag = false;
        canRotCurfrag = false;
        setMoveMode(0, false);

        jointAtom = null;
        dragged = false;
    }

    /**
     * Clears the flying fragment.
     */
    public void clearCurfrag() {
        // curfrag must not be null here.
        curfrag.clear();
        flyingBondMol = null;
        clearIndexesToRot();
    }

    // -----------------------------------------------------------------
    private void convertBoardMolecule() {
        // convert the document molecule to a reaction if the piece is a
        // reaction and the document molecule is not
        if ((RxnMolecule.getReaction(piece) != null) &&
                (RxnMolecule.getReaction(document.getMainMoleculeGraph()) ==
                        null)) {
            // the reaction arrow of the piece is preserved during the conversion
            RxnMolecule pieceReaction = RxnMolecule.getReaction(piece);
            MoleculeGraph docMolGraph = document.getMainMoleculeGraph();

            // the document molecule is an RgMolecule: convert its root
            if (docMolGraph instanceof RgMolecule) {
                RgMolecule docMol = (RgMolecule) docMolGraph;
                Molecule docRxnCore = docMol.getRoot();
                docRxnCore =
                        RxnMolecule.createReaction(docRxnCore,
                                pieceReaction.getReactionArrow(),
                                pieceReaction.getReactionArrowType());

                // createReaction() returns the reaction built from the core, so it is stored back
                // as the root.
                docMol.setRoot(docRxnCore);
            }

            // convert the molecule of the document to reaction with the given reaction arrow
            else if (docMolGraph instanceof Molecule) {
                Molecule docMol = (Molecule) docMolGraph;
                docMol =
                        RxnMolecule.createReaction(docMol,
                                pieceReaction.getReactionArrow(),
                                pieceReaction.getReactionArrowType());

                // The new reaction replaces the main molecule graph of the document.
                document.setMainMoleculeGraph(docMol);
            }
        }
    }
}
