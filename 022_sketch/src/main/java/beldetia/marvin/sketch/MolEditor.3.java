package beldetia.marvin.sketch;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies numbered editing commands to the current molecule and selection. When outputStream is
 * set, each public edit overload first appends its command there, so the same sequence can be
 * replayed. The transient fields are not serialized.
 */
public class MolEditor implements Serializable, StereoConstants {
    private SketchMode sketchMode;
    private Molecule piece;
    private MSelectionDocument selectionDoc;
    boolean mouseInside;
    private History history;
    boolean dragged;
    private transient CTransform3D transformMatrix;
    private transient DataOutputStream outputStream;

    /**
     * Lookup order matters. A data Sgroup under the pointer coordinates wins, then one holding the
     * pointed atom, then a pointed Sgroup if it is a data Sgroup, then one holding either end of a
     * pointed bond, atom1 before atom2. Returns null when nothing matches.
     */
    public DataSgroup getPointedDataSgroup() {
        final Molecule mol = this.getMol();
        final DPoint3 pointerPos = this.getPointerPos();
        final Sgroup sgroupAt = this.findSgroupAt(pointerPos.x, pointerPos.y);
        if (sgroupAt instanceof DataSgroup) {
            return (DataSgroup) sgroupAt;
        }
        final PointedObject pointedObject = this.getPointedObject();
        if (pointedObject instanceof AtomPO) {
            final DataSgroup dataSgroupOfAtom = this.getDataSgroupOfAtom(((AtomPO) pointedObject).getAtom(), mol);
            if (dataSgroupOfAtom != null) {
                return dataSgroupOfAtom;
            }
        } else if (pointedObject instanceof SgroupPO) {
            final SgroupPO sgroupPO = (SgroupPO) pointedObject;
            if (sgroupPO.getSgroup() instanceof DataSgroup) {
                return (DataSgroup) sgroupPO.getSgroup();
            }
        } else if (pointedObject instanceof BondPO) {
            final BondPO bondPO = (BondPO) pointedObject;
            final DataSgroup dataSgroupOfAtom2 = this.getDataSgroupOfAtom(bondPO.getBond().getAtom1(), mol);
            if (dataSgroupOfAtom2 != null) {
                return dataSgroupOfAtom2;
            }
            final DataSgroup dataSgroupOfAtom3 = this.getDataSgroupOfAtom(bondPO.getBond().getAtom2(), mol);
            if (dataSgroupOfAtom3 != null) {
                return dataSgroupOfAtom3;
            }
        }
        return null;
    }

    /**
     * Returns the data Sgroup of the first selected atom, in selection order, that belongs to one.
     * Null for an empty selection or when no selected atom is in a data Sgroup.
     */
    public DataSgroup getSelectedDataSgroup() {
        final Molecule mol = this.getMol();
        final MoleculeGraph mainMoleculeGraph = this.selectionDoc.getMainMoleculeGraph();
        for (int i = 0; i < mainMoleculeGraph.getAtomCount(); ++i) {
            final DataSgroup dataSgroupOfAtom = this.getDataSgroupOfAtom(mainMoleculeGraph.getAtom(i), mol);
            if (dataSgroupOfAtom != null) {
                return dataSgroupOfAtom;
            }
        }
        return null;
    }

    /**
     * Sgroup atoms are never matched. Otherwise the first data Sgroup in the molecule's Sgroup
     * order that contains the atom is returned, so with overlapping data Sgroups the lower index
     * wins.
     */
    private DataSgroup getDataSgroupOfAtom(final MolAtom molAtom, final Molecule molecule) {
        if (!(molAtom instanceof SgroupAtom)) {
            for (int i = 0; i < molecule.getSgroupCount(); ++i) {
                final Sgroup sgroup = molecule.getSgroup(i);
                if (sgroup instanceof DataSgroup && sgroup.indexOf(molAtom) != -1) {
                    return (DataSgroup) sgroup;
                }
            }
        }
        return null;
    }

    public boolean isLinkNodeCreationPossible() {
        this.getMol();
        final MoleculeGraph mainMoleculeGraph = this.selectionDoc.getMainMoleculeGraph();
        final int atomCount = mainMoleculeGraph.getAtomCount();
        // True only for exactly one or three selected atoms lying in a single fragment. Two
        // selected atoms, or three spread over two fragments, give false.
        return (atomCount == 1 || atomCount == 3) && mainMoleculeGraph.getFragCount() == 1;
    }

    /**
     * Record layout: tag byte 11, the command byte, then the flag. writeByte keeps only the low 8
     * bits of n. A write failure is printed and the edit is still applied.
     */
    public synchronized boolean edit(final int n, final boolean b) {
        if (this.outputStream != null) {
            try {
                this.outputStream.writeByte(11);
                this.outputStream.writeByte(n);
                this.outputStream.writeBoolean(b);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return this.edit0(n, b);
    }

    private boolean edit0(final int n, final boolean b) {
        boolean b2 = false;
        final Molecule mol = this.getMol();
        switch (n) {
            case 10: {
                b2 = true;
                this.sketchMode.buttonUp(0, b);
                this.dragged = false;
                this.mouseInside = true;
                if (!b) {
                    // Releasing with false discards the drag. The document is restored from a
                    // clone of the history copy, so later edits cannot alter the stored entry.
                    this.setDocument(this.history.getDocument().cloneDocument(), false);
                    this.sketchMode.reset();
                    break;
                }
                break;
            }
            case 11: {
                try {
                    // Runs under the molecule lock. Any Throwable goes to internalError and
                    // nothing is historized. History is written only when hydrogenize reports a
                    // change.
                    synchronized (mol.getLock()) {
                        b2 = this.hydrogenize(b);
                    }
                } catch (Throwable t) {
                    this.internalError(t);
                    break;
                }
                if (b2) {
                    this.historize();
                    break;
                }
                break;
            }
            case 12: {
                try {
                    synchronized (mol.getLock()) {
                        MoleculeGraph selectionMolecule = mol;
                        if (this.hasSelection()) {
                            selectionMolecule = this.getSelectionMolecule();
                        }
                        final int atomCount = selectionMolecule.getAtomCount();
                        if (b) {
                            selectionMolecule.addExplicitLonePairs();
                        } else {
                            selectionMolecule.removeExplicitLonePairs();
                        }
                        // Lone pairs count as atoms here, so a changed atom count signals that
                        // something was added or removed. A no-op leaves the history untouched.
                        b2 = (selectionMolecule.getAtomCount() != atomCount);
                    }
                } catch (Throwable t2) {
                    this.internalError(t2);
                    break;
                }
                if (b2) {
                    this.historize();
                    break;
                }
                break;
            }
            case 13: {
                synchronized (mol.getLock()) {
                    this.getSelectionMolecule();
                    this.setAbsStereo(mol, b);
                    this.invalidateNameTextBox();
                }
                // Unlike the other cases this one is always historized and returns true, even when
                // the flag already had the requested value.
                this.historize();
                b2 = true;
                break;
            }
        }
        return b2;
    }

    /**
     * With an empty selection the flag goes on the whole molecule; otherwise only on the graphs
     * the selection contains.
     */
    private void setAbsStereo(final Molecule molecule, final boolean b) {
        final SelectionMolecule selectionMolecule = this.getSelectionMolecule();
        if (selectionMolecule.isEmpty()) {
            molecule.setAbsStereo(b);
        } else {
            this.setAbsStereoInSelection(molecule, selectionMolecule, b);
        }
    }

    /**
     * An empty selection is passed on as null, which the checker treats as every graph being
     * targeted. True when at least one targeted graph would change.
     */
    public boolean canSetAbsStereo(final boolean b) {
        final Molecule mol = this.getMol();
        final SelectionMolecule selectionMolecule = this.getSelectionMolecule();
        return this.canSetAbsStereoInSelection(mol, selectionMolecule.isEmpty() ? null : selectionMolecule, b);
    }

    /**
     * With R-groups, the root (or, in a reaction, each selected component) and every selected
     * R-group member get the flag separately. A graph not contained in the selection is left
     * alone.
     */
    private void setAbsStereoInSelection(final Molecule molecule, final SelectionMolecule selectionMolecule, final boolean b) {
        final RxnMolecule reaction = RxnMolecule.getReaction(molecule);
        final RgMoleculeGraphIface rgMoleculeGraphIface = (molecule instanceof RgMoleculeGraphIface) ? ((RgMoleculeGraphIface) molecule) : null;
        if (rgMoleculeGraphIface != null && rgMoleculeGraphIface.getRgroupCount() > 0) {
            final MoleculeGraph rootG = rgMoleculeGraphIface.getRootG();
            if (reaction != null) {
                this.setAbsStereoForReactionComponent(reaction, selectionMolecule, b);
            } else if (selectionMolecule.contains(rootG)) {
                rootG.setAbsStereo(b);
            }
            for (int rgroupCount = rgMoleculeGraphIface.getRgroupCount(), i = 0; i < rgroupCount; ++i) {
                for (int rgroupMemberCount = rgMoleculeGraphIface.getRgroupMemberCount(i), j = 0; j < rgroupMemberCount; ++j) {
                    final MoleculeGraph rgroupMemberG = rgMoleculeGraphIface.getRgroupMemberG(i, j);
                    if (selectionMolecule.contains(rgroupMemberG)) {
                        rgroupMemberG.setAbsStereo(b);
                    }
                }
            }
        } else if (reaction != null) {
            this.setAbsStereoForReactionComponent(reaction, selectionMolecule, b);
        } else if (selectionMolecule.contains(molecule)) {
            molecule.setAbsStereo(b);
        }
    }

    /**
     * Mirrors setAbsStereoInSelection but only reports whether any targeted graph's flag differs
     * from b. A null selection targets everything.
     */
    private boolean canSetAbsStereoInSelection(final Molecule molecule, final SelectionMolecule selectionMolecule, final boolean b) {
        final RxnMolecule reaction = RxnMolecule.getReaction(molecule);
        final RgMoleculeGraphIface rgMoleculeGraphIface = (molecule instanceof RgMoleculeGraphIface) ? ((RgMoleculeGraphIface) molecule) : null;
        if (rgMoleculeGraphIface != null && rgMoleculeGraphIface.getRgroupCount() > 0) {
            final MoleculeGraph rootG = rgMoleculeGraphIface.getRootG();
            if (reaction != null) {
                if (this.canSetAbsStereoForReactionComponent(reaction, selectionMolecule, b)) {
                    return true;
                }
            } else if ((selectionMolecule == null || selectionMolecule.contains(rootG)) && rootG.isAbsStereo() != b) {
                return true;
            }
            for (int rgroupCount = rgMoleculeGraphIface.getRgroupCount(), i = 0; i < rgroupCount; ++i) {
                for (int rgroupMemberCount = rgMoleculeGraphIface.getRgroupMemberCount(i), j = 0; j < rgroupMemberCount; ++j) {
                    final MoleculeGraph rgroupMemberG = rgMoleculeGraphIface.getRgroupMemberG(i, j);
                    if ((selectionMolecule == null || selectionMolecule.contains(rgroupMemberG)) && rgroupMemberG.isAbsStereo() != b) {
                        return true;
                    }
                }
            }
        } else {
            if (reaction != null) {
                return this.canSetAbsStereoForReactionComponent(reaction, selectionMolecule, b);
            }
            if (selectionMolecule != null && !selectionMolecule.contains(molecule)) {
                return false;
            }
            if (molecule.isAbsStereo() != b) {
                return true;
            }
        }
        return false;
    }

    private void setAbsStereoForReactionComponent(final RxnMolecule rxnMolecule, final SelectionMolecule selectionMolecule, final boolean b) {
        // Walks the reaction component type indices 0 to 2.
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < rxnMolecule.getComponentCount(i); ++j) {
                final Molecule component = rxnMolecule.getComponent(i, j);
                if (selectionMolecule.contains(component)) {
                    component.setAbsStereo(b);
                }
            }
        }
    }

    private boolean canSetAbsStereoForReactionComponent(final RxnMolecule rxnMolecule, final SelectionMolecule selectionMolecule, final boolean b) {
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < rxnMolecule.getComponentCount(i); ++j) {
                final Molecule component = rxnMolecule.getComponent(i, j);
                if ((selectionMolecule == null || selectionMolecule.contains(component)) && component.isAbsStereo() != b) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Without a selection the whole molecule is processed, and piece, if present, gets the same
     * change. The returned flag is the target graph's result, taken before its valence check.
     */
    private boolean hydrogenize(final boolean b) {
        MoleculeGraph selectionMolecule = this.getMol();
        if (this.hasSelection()) {
            selectionMolecule = this.getSelectionMolecule();
        } else if (this.piece != null) {
            this.piece.hydrogenize(b);
        }
        final boolean hydrogenize = selectionMolecule.hydrogenize(b);
        selectionMolecule.valenceCheck();
        return hydrogenize;
    }

    /**
     * Record layout: tag byte 12, the command byte, then a 4-byte int. Write failures are printed
     * and the edit still runs.
     */
    public synchronized boolean edit(final int n, final int n2) {
        if (this.outputStream != null) {
            try {
                this.outputStream.writeByte(12);
                this.outputStream.writeByte(n);
                this.outputStream.writeInt(n2);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return this.edit0(n, n2);
    }

    /**
     * index is an atom or bond index into the graph union, depending on the command. Every command
     * that yields true is historized at the end.
     */
    private boolean edit0(final int n, final int index) {
        final Molecule mol = this.getMol();
        final MoleculeGraph graphUnion = mol.getGraphUnion();
        final Object lock = mol.getLock();
        boolean b = false;
        switch (n) {
            case 10: {
                final MolAtom atom = graphUnion.getAtom(index);
                this.ungroupSgroupOf(atom, true);
                b = this.callBoolean("AtomActions.remove", atom);
                break;
            }
            case 11: {
                synchronized (lock) {
                    this.removeBond(graphUnion, index);
                }
                b = true;
                break;
            }
            case 12: {
                this.ungroupSgroupOfAPO(graphUnion.getAtom(index), true);
                this.changeAttach(index);
                b = true;
                break;
            }
            case 13: {
                this.alignToBond(index, false);
                b = true;
                break;
            }
            case 14: {
                this.alignToBond(index, true);
                b = true;
                break;
            }
            case 15: {
                this.rxnGroupFrags(index, true);
                b = true;
                break;
            }
            case 16: {
                // branching is not recorded in the history
                return (this.branch(graphUnion.getAtom(index)) != 0);
            }
            case 17:
            case 18:
            case 19:
            case 20: {
                // Commands 17 to 20 are passed on with their index as one int pair.
                b = this.callBoolean("SgroupUtil.editSgroup", new int[]{n, index});
                break;
            }
            case 21:
            case 22: {
                try {
                    synchronized (mol.getLock()) {
                        MoleculeGraph selectionMolecule = mol;
                        if (this.hasSelection()) {
                            selectionMolecule = this.getSelectionMolecule();
                        }
                        // Command 21 aromatizes with index as the method argument; 22
                        // dearomatizes.
                        if (n == 21) {
                            selectionMolecule.aromatize(index);
                        } else {
                            selectionMolecule.aromatize(false);
                        }
                        b = true;
                    }
                } catch (Throwable t) {
                    this.internalError(t);
                    break;
                }
                break;
            }
            case 23: {
                this.rxnGroupFrags(index, false);
                b = true;
                break;
            }
        }
        if (b) {
            this.historize();
        }
        return b;
    }

    /**
     * The reaction component ID is read while the bond still belongs to a component. The bond
     * leaves the selection before the molecule. The component is split afterwards because the
     * removal may have disconnected it.
     */
    private void removeBond(final MoleculeGraph moleculeGraph, final int n) {
        final Molecule mol = this.getMol();
        this.getDocument();
        final MoleculeGraph mainMoleculeGraph = this.selectionDoc.getMainMoleculeGraph();
        final MolBond bond = moleculeGraph.getBond(n);
        final RxnMolecule reaction = RxnMolecule.getReaction(mol);
        long componentID = -1L;
        if (reaction != null) {
            componentID = reaction.getComponentID(bond);
        }
        this.ungroupSgroupOf(bond);
        mainMoleculeGraph.removeBond(bond);
        mol.removeBond(bond);
        if (componentID != -1L) {
            reaction.splitDisconnectedComponent(componentID);
        }
    }

    /**
     * Does nothing outside a reaction. With b true the selection is copied into piece and added as
     * one merged component of type n. With b false the selected component is split into fragments.
     * Either way the selection is cleared and an R-group molecule gets the reaction as root.
     */
    private void rxnGroupFrags(final int n, final boolean b) {
        final Molecule mol = this.getMol();
        synchronized (mol.getLock()) {
            final RxnMolecule reaction = RxnMolecule.getReaction(mol);
            if (reaction != null) {
                final MoleculeGraph mainMoleculeGraph = this.selectionDoc.getMainMoleculeGraph();
                final Molecule piece = new Molecule();
                mainMoleculeGraph.clonelesscopy(piece);
                if (b) {
                    reaction.addMergedComponent(piece, n);
                } else if (mainMoleculeGraph.getAtomCount() != 0) {
                    final long componentID = reaction.getComponentID(mainMoleculeGraph.getAtom(0));
                    final MoleculeGraph[] frags = piece.findFrags(Molecule.class);
                    if (!reaction.getComponent(componentID).isEmpty()) {
                        // the fragment closest to the component center stays in the component
                        final DPoint3 calcCenter = reaction.getComponent(componentID).calcCenter();
                        double distance = ((Molecule) frags[0]).calcCenter().distance(calcCenter);
                        int n2 = 0;
                        Molecule molecule;
                        for (int i = 1; i < frags.length; ++i) {
                            molecule = (Molecule) frags[i];
                            final double distance2;
                            // Ties keep the earlier fragment, since only a strictly smaller
                            // distance replaces the best one.
                            if ((distance2 = molecule.calcCenter().distance(calcCenter)) < distance) {
                                distance = distance2;
                                n2 = i;
                            }
                        }
                        for (int j = 0; j < frags.length; ++j) {
                            if (j != n2) {
                                molecule = (Molecule) frags[j];
                                // Every fragment except the closest becomes a new component of
                                // type n.
                                reaction.addComponent(molecule, n, true);
                            }
                        }
                        reaction.getComponent(componentID).fuse(frags[n2]);
                    }
                }
                if (mol instanceof RgMolecule) {
                    ((RgMolecule) mol).setRoot(reaction);
                }
                mainMoleculeGraph.removeAll();
            }
        }
    }

    /**
     * Toggles the attachment value of atom n; values handled here are 0 to 3. Only atoms in the
     * same fragment, by fragIds indexed like the graph union, are adjusted with it. Every atom
     * whose value changes is valence-checked at the end.
     */
    private void changeAttach(final int n) {
        final Molecule mol = this.getMol();
        final MoleculeGraph graphUnion = mol.getGraphUnion();
        final int[] fragIds = graphUnion.getFragIds();
        final int n2 = fragIds[n];
        final MolAtom atom = graphUnion.getAtom(n);
        final Sgroup sgroupContaining = mol.findSgroupContaining(atom);
        final int attach = atom.getAttach();
        final List<MolAtom> list = new ArrayList<MolAtom>();
        list.add(atom);
        if (attach != 0) {
            // An atom at 1 moves to 3; one at 2 or 3 is cleared to 0.
            final int n3 = (attach == 1) ? 3 : 0;
            atom.setAttach(n3, sgroupContaining);
            Sgroup sgroupContaining2;
            MolAtom atom2;
            int attach2;
            for (int k = fragIds.length - 1; k >= 0; --k) {
                if (fragIds[k] == n2 && k != n) {
                    sgroupContaining2 = mol.findSgroupContaining(atom);
                    atom2 = graphUnion.getAtom(k);
                    attach2 = atom2.getAttach();
                    if (attach2 > 0) {
                        // Clearing renumbers another atom's 2 to 1. Moving to 3 clears all other
                        // attachment values in the fragment.
                        if (n3 == 0) {
                            if (attach2 == 2) {
                                attach2 = 1;
                            }
                        } else {
                            attach2 = 0;
                        }
                        atom2.setAttach(attach2, sgroupContaining2);
                        list.add(atom2);
                    }
                }
            }
        } else {
            // Finds the highest attachment value among the other atoms of the fragment; atom3 is
            // the atom holding it.
            int n4 = 0;
            MolAtom atom3 = null;
            MolAtom atom4;
            int attach3;
            for (int l = fragIds.length - 1; l >= 0; --l) {
                if (fragIds[l] == n2 && l != n) {
                    atom4 = graphUnion.getAtom(l);
                    if ((attach3 = atom4.getAttach()) > n4) {
                        n4 = attach3;
                        atom3 = atom4;
                    }
                }
            }
            // With no implicit hydrogens, one explicit hydrogen ligand that could be implicit is
            // removed.
            if (atom.getImplicitHcount() == 0) {
                final MolAtom hLigand = getHLigand(atom);
                if (hLigand != null) {
                    mol.removeAtom(hLigand);
                }
            }
            // If the others' highest is 0, this atom gets 1; if 1, it gets 2. If another atom
            // holds 2, that atom is cleared and this one takes 2. If another holds 3, it is
            // cleared and this one gets 1.
            if (n4 < 2) {
                atom.setAttach(n4 + 1, sgroupContaining);
            } else {
                atom3.setAttach(0);
                atom.setAttach((n4 == 2) ? 2 : 1, sgroupContaining);
                list.add(atom3);
            }
        }
        atom.setImplicitHcount(0);
        for (int n5 = 0; n5 < list.size(); ++n5) {
            list.get(n5).valenceCheck();
        }
    }

    /**
     * Scans ligands from the last bond backwards. Returns the first one that could be an implicit
     * hydrogen, or null.
     */
    private static MolAtom getHLigand(final MolAtom molAtom) {
        MolAtom ligand = null;
        for (int i = molAtom.getBondCount() - 1; i >= 0; --i) {
            ligand = molAtom.getLigand(i);
            if (ligand.isImplicitizableH(0)) {
                break;
            }
            ligand = null;
        }
        return ligand;
    }

    /**
     * Rotates the bond's fragment, plus every fragment containing a selected atom, about the bond
     * midpoint. The bond ends up horizontal when b is false and vertical when b is true.
     */
    private void alignToBond(final int index, final boolean b) {
        final MoleculeGraph graphUnion = this.getMol().getGraphUnion();
        synchronized (graphUnion.getLock()) {
            final MoleculeGraph mainMoleculeGraph = this.selectionDoc.getMainMoleculeGraph();
            final MolBond bond = graphUnion.getBond(index);
            final MolAtom atom1 = bond.getAtom1();
            final MolAtom atom2 = bond.getAtom2();
            final SelectionMolecule selectionMolecule = new SelectionMolecule();
            graphUnion.findFrag(graphUnion.indexOf(atom1), selectionMolecule);
            for (int i = mainMoleculeGraph.getAtomCount() - 1; i >= 0; --i) {
                graphUnion.findFrag(graphUnion.indexOf(mainMoleculeGraph.getAtom(i)), selectionMolecule);
            }
            bond.getLength();
            final double n;
            final double n2;
            // Signs are normalized so the rotation stays within ±90° and the bond direction is not
            // reversed. With atoms at (0,0) and (1,1) and b false, atan2(-1, 1) = -45°, turning
            // direction (1,1) into (1.414, 0). With b true it is atan2(1, 1) = +45°, giving (0,
            // 1.414).
            if (b) {
                if (atom2.getY() - atom1.getY() > 0.0) {
                    n = atom2.getY() - atom1.getY();
                    n2 = atom2.getX() - atom1.getX();
                } else {
                    n = -(atom2.getY() - atom1.getY());
                    n2 = -(atom2.getX() - atom1.getX());
                }
            } else if (atom2.getX() - atom1.getX() > 0.0) {
                n = atom2.getX() - atom1.getX();
                n2 = -(atom2.getY() - atom1.getY());
            } else {
                n = -(atom2.getX() - atom1.getX());
                n2 = atom2.getY() - atom1.getY();
            }
            final double atan2 = Math.atan2(n2, n);
            final DPoint3 rotCenter = new DPoint3((atom1.getX() + atom2.getX()) / 2.0, (atom1.getY() + atom2.getY()) / 2.0, 0.0);
            // The shared matrix is overwritten on each call.
            final CTransform3D transformMatrix = this.transformMatrix;
            transformMatrix.setRotation(0.0, 0.0, 1.0, atan2);
            transformMatrix.setRotationCenter(rotCenter);
            selectionMolecule.transform(transformMatrix);
        }
    }

    /**
     * Record layout: tag byte 13, the command byte, then an 8-byte double.
     */
    public synchronized void edit(final int n, final double n2) {
        if (this.outputStream != null) {
            try {
                this.outputStream.writeByte(13);
                this.outputStream.writeByte(n);
                this.outputStream.writeDouble(n2);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.edit0(n, n2);
    }

    /**
     * Grows the selection in place to the whole fragments of its atoms and returns that same
     * graph. Needs at least one selected atom, since the molecule is taken from atom 0. The atom
     * count is re-read on each pass, so atoms added by findFrag are visited too.
     */
    private MoleculeGraph expandSelectionMol() {
        final MoleculeGraph mainMoleculeGraph = this.selectionDoc.getMainMoleculeGraph();
        final Molecule molecule = (Molecule) mainMoleculeGraph.getAtom(0).getParent();
        final MoleculeGraph graphUnion = molecule.getGraphUnion();
        for (int i = 0; i < mainMoleculeGraph.getAtomCount(); ++i) {
            graphUnion.findFrag(graphUnion.indexOf(mainMoleculeGraph.getAtom(i)), mainMoleculeGraph);
        }
        return mainMoleculeGraph;
    }

    /**
     * Record layout: tag byte 14, the command byte, the string length as an int, then two bytes
     * per char.
     */
    public synchronized boolean edit(final int n, final String s) {
        if (this.outputStream != null) {
            try {
                this.outputStream.writeByte(14);
                this.outputStream.writeByte(n);
                this.outputStream.writeInt(s.length());
                this.outputStream.writeChars(s);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return this.edit0(n, s);
    }

    private boolean edit0(final int n, String s) {
        final Object lock = this.getMol().getLock();
        int intValue = -1;
        // for these edit types the first character of the argument is a numeric parameter
        if (n == 11 || (n >= 15 && n <= 31)) {
            // For command 11, "3abc" gives intValue 3 and s "abc". Only one digit is read, so the
            // parameter is 0 to 9. A non-digit first character throws NumberFormatException and an
            // empty argument throws an index exception.
            intValue = Integer.valueOf(s.substring(0, 1));
            s = s.substring(1);
        }
        // Handled commands return true unless their case sets b; unknown ones return false.
        boolean b = true;
        switch (n) {
            case 10: {
                synchronized (lock) {
                    this.createSuperatomSgroup(s);
                }
                this.invalidateNameTextBox();
                break;
            }
            case 11: {
                synchronized (lock) {
                    this.createMultipleSgroup(s, intValue);
                }
                break;
            }
            case 32:
            case 13: {
                synchronized (lock) {
                    b = this.attachData(s, n);
                    // This break leaves the switch, not just the synchronized block, so commands
                    // 13 and 32 do not fall into 12.
                    break;
                }
            }
            case 12: {
                synchronized (lock) {
                    this.createDataSgroup(s);
                }
                break;
            }
            case 15: {
                synchronized (lock) {
                    this.createComponentSgroup(13, s, true, intValue);
                }
                break;
            }
            case 16: {
                synchronized (lock) {
                    this.createComponentSgroup(8, s, false, intValue);
                }
                break;
            }
            case 17: {
                synchronized (lock) {
                    this.createComponentSgroup(9, s, false, intValue);
                }
                break;
            }
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 27:
            case 29:
            case 31: {
                synchronized (lock) {
                    this.createPolymerSgroup(s, n, intValue);
                }
                break;
            }
            case 26:
            case 28:
            case 30: {
                synchronized (lock) {
                    this.createSimpleSgroup(s, n, intValue);
                }
                break;
            }
            case 14: {
                synchronized (lock) {
                    b = this.createRgroup(s);
                    break;
                }
            }
            default: {
                return false;
            }
        }
        return b;
    }

    /**
     * Expands the selection to whole fragments and replaces it with one new atom carrying the
     * R-group number. "R" gives 0; "R5" and "5" both give 5; other text throws
     * NumberFormatException. Only a successful replacement clears the selection and is historized.
     */
    private boolean createRgroup(final String s) {
        this.expandSelectionMol();
        final MolAtom molAtom = new MolAtom(134);
        molAtom.setRgroup(s.equals("R") ? 0 : Integer.parseInt(s.startsWith("R") ? s.substring(1) : s));
        final boolean callBoolean = this.callBoolean("ChangeSelection.changeSelection", new Molecule(null, molAtom));
        if (callBoolean) {
            this.unselect();
            this.historize();
        }
        return callBoolean;
    }
}
