package beldetia.marvin.sketch;

import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.paint.internal.DrawingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Molecule editor which creates/removes objects
 */
public class MolEditor implements Serializable, StereoConstants {

    /**
     * Selection document.
     */
    private MSelectionDocument selectionDoc;

    /**
     * Current sketch mode.
     */
    private SketchMode sketchMode;

    /**
     * Data sgroup to which objects will be attached.
     */
    private DataSgroup dataSgroupObject = null;

    /**
     * Creates and initializes a superatom sgroup for the currently selected atoms and bonds.
     *
     * @param label superatom name.
     */
    private void createSuperatomSgroup(final String label) {
        final MoleculeGraph mg = selectionDoc.getMainMoleculeGraph();
        // Requires at least one selected atom, since an empty selection throws here. The parent of
        // the first atom is taken as the molecule for all of them.
        final Molecule mol = (Molecule) mg.getAtom(0).getParent();
        final SuperatomSgroup newSgroup = new SuperatomSgroup(mol);

        // The sgroup is placed in the hierarchy before any atom is assigned to it, so the
        // placement follows the current selection.
        addToSgroupHierarchy(mol, newSgroup);
        newSgroup.setSubscript(label);


        for (int i = 0; i < mg.getAtomCount(); i++) {
            mol.setSgroupParent(mg.getAtom(i), newSgroup, true);
        }
        setAttachmentPoints(newSgroup);
        unselect();
        historize();
    }

    /**
     * Finds "crossing bonds" of a superatom to set attachment points (if
     * they are not specified by the user yet).
     *
     * @param sgroup  a superatom
     */
    private void setAttachmentPoints(final SuperatomSgroup sgroup) {
        final ArrayList lst = new ArrayList();
        for (int i = 0; i < sgroup.getAtomCount(); i++) {
            if (sgroup.getAtom(i).getAttach() != 0) {
                lst.add(sgroup.getAtom(i));
            }
        }
        // User-set attachment points are kept. Crossing bonds are examined only when no atom has
        // one.
        if (lst.size() == 0) {
            final MolBond[] bonds = sgroup.findCrossingBonds();
            final MolAtom[] firstAtoms = sgroup.getCrossingAtoms(bonds);
            // Attachment points are assigned only when exactly two bonds cross the boundary. Any
            // other count leaves the atoms without them.
            if (bonds.length == 2 && firstAtoms.length == 2) {
                // Both crossing bonds leave the same atom, so that atom alone gets value 3 instead
                // of 1 and 2.
                if (firstAtoms[0] == firstAtoms[1]) {
                    firstAtoms[0].setAttach(3, sgroup);
                } else {
                    firstAtoms[0].setAttach(1, sgroup);
                    firstAtoms[1].setAttach(2, sgroup);
                    sgroup.sortXBonds();
                }
            }
        }
    }

    /**
     * Creates and initializes a Multiple Group sgroup for the currently
     * selected atoms and bonds.
     *
     * @param repCount multiplier (e.g. '12')
     * @param v bracket generation option
     */
    private void createMultipleSgroup(final String repCount, final int v) {
        final MoleculeGraph mg = selectionDoc.getMainMoleculeGraph();
        final Molecule mol = (Molecule) mg.getAtom(0).getParent();
        final MultipleSgroup newSgroup = new MultipleSgroup(mol, false);

        addToSgroupHierarchy(mol, newSgroup);
        newSgroup.setSubscript(repCount);

        // assigning atoms to newSgroup
        for (int i = 0; i < mg.getAtomCount(); i++) {
            mol.setSgroupParent(mg.getAtom(i), newSgroup, true);
        }
        // setting it as repeating unit for each atom
        for (int i = 0; i < mg.getAtomCount(); i++) {
            newSgroup.setRepeatingUnitAtom(mg.getAtom(i), true);
        }
        // auto-generating bracket coordinates
        DrawingUtil.generateBracketCoords(newSgroup, v, !getPainter().getCommon().getImplicitH().equals("off"));
        unselect();
        historize();
    }

    /**
     * Creates and initializes a simple sgroup with a charge location for the
     * currently selected atoms and bonds.
     *
     * @param chargeSpec specification whose last character is the charge location
     * @param sgroupType editor group type code
     * @param v bracket generation option
     */
    private void createSimpleSgroup(final String chargeSpec, final int sgroupType, final int v) {
        final MoleculeGraph mg = selectionDoc.getMainMoleculeGraph();
        final Molecule mol = (Molecule) mg.getAtom(0).getParent();
        final Sgroup newSgroup = new Sgroup(mol, getSgroupType(sgroupType));

        addToSgroupHierarchy(mol, newSgroup);

        for (int i = 0; i < mg.getAtomCount(); i++) {
            mol.setSgroupParent(mg.getAtom(i), newSgroup, true);
        }
        DrawingUtil.generateBracketCoords(newSgroup, v, !getPainter().getCommon().getImplicitH().equals("off"));

        // Only the last character is parsed, so the charge location is a single digit: "ab3" gives
        // 3. An empty chargeSpec throws StringIndexOutOfBoundsException, and a non-digit throws
        // NumberFormatException.
        newSgroup.setChargeLocation(Integer.valueOf(chargeSpec.substring(chargeSpec.length() - 1, chargeSpec.length())));
        unselect();
        historize();
    }

    /**
     * Creates and initializes a Polymer sgroup for the currently selected atoms
     * and bonds.
     *
     * @param prop polymer property (connectivity, subscript)
     * @param code editor group type code
     * @param v bracket generation option
     */
    private void createPolymerSgroup(final String prop, final int code, final int v) {
        final int n = prop.length();
        final MoleculeGraph mg = selectionDoc.getMainMoleculeGraph();
        final Molecule mol = (Molecule) mg.getAtom(0).getParent();
        // prop layout is three connectivity characters, then the subscript, and for codes 28 and
        // 30 a final charge-location digit. For example, "abcn2" with code 28 gives connectivity
        // "abc", subscript "n" and charge location 2. prop needs at least 3 characters, or 4 for
        // those codes.
        final String connString = prop.substring(0, 3);
        final RepeatingUnitSgroup newSgroup = new RepeatingUnitSgroup(mol, connString, getSgroupType(code));

        addToSgroupHierarchy(mol, newSgroup);
        // for these codes the last character is the charge location
        if (code == 28 || code == 30) {
            newSgroup.setSubscript(prop.substring(3, n - 1));
        } else {
            newSgroup.setSubscript(prop.substring(3));
        }
        // making selected atoms children of the sgroup - needed for proper bracket generating
        for (int i = 0; i < mg.getAtomCount(); i++) {
            mol.setSgroupParent(mg.getAtom(i), newSgroup, true);
        }
        // Star atoms are added only after the atoms have been assigned to the sgroup.
        newSgroup.addStarAtoms();
        // setting repeating unit subtype
        newSgroup.setSubType(getSgroupSubType(code));
        // merging brackets if two bonds cross each side of the selection rectangle
        if (code == 31 || code == 19) {
            // rect is read as {x, y, width, height}. The left edge runs from (x, y) to (x, y +
            // height) and the right edge from (x + width, y) to (x + width, y + height). Brackets
            // are merged only when exactly two bonds cross each edge.
            double[] rect = sketchMode.getSelectUtil().getMolSelRect();
            if (rect != null) {
                MolBond[] leftAttach = DrawingUtil.getCrossingBonds(newSgroup.findCrossingBonds(), new DPoint3(rect[0], rect[1], 0.0), new DPoint3(rect[0], rect[1] + rect[3], 0.0), true);
                MolBond[] rightAttach = DrawingUtil.getCrossingBonds(newSgroup.findCrossingBonds(), new DPoint3(rect[0] + rect[2], rect[1], 0.0), new DPoint3(rect[0] + rect[2], rect[1] + rect[3], 0.0), true);
                if (leftAttach.length == 2 && rightAttach.length == 2) {
                    newSgroup.mergeBrackets(leftAttach[0], leftAttach[1]);
                    newSgroup.mergeBrackets(rightAttach[0], rightAttach[1]);
                }
            }
        }
        // auto-generating bracket coordinates
        DrawingUtil.generateBracketCoords(newSgroup, v, !getPainter().getCommon().getImplicitH().equals("off"));
        // Only for these codes was the last character left out of the subscript, so only they read
        // it as the charge location.
        if (code == 28 || code == 30) {
            newSgroup.setChargeLocation(Integer.valueOf(prop.substring(n - 1, n)));
        }
        unselect();
        historize();
    }
    
    /**
     * Associates a data S-group with the currently selected atoms and bonds.
     *
     * @param dataS data in the Marvin block format
     */
    private void createDataSgroup(String dataS) {
        final MoleculeGraph mg = selectionDoc.getMainMoleculeGraph();
        // With nothing selected, the data sgroup covers the whole molecule, which still needs at
        // least one atom.
        MoleculeGraph mol = mg.getAtomCount() == 0 ? (MoleculeGraph) getMol() : mg;
        
        final Molecule parentMol = (Molecule) mol.getAtom(0).getParent();
        final DataSgroup newSgroup = new DataSgroup(parentMol);
        fillDataSgroupFromString(newSgroup, dataS);

        addToSgroupHierarchy((Molecule) mol.getAtom(0).getParent(), newSgroup);

        for (int i = 0; i < mol.getAtomCount(); i++) {
            parentMol.setSgroupParent(mol.getAtom(i), newSgroup, true);
        }

        // Detached data starts offset by +1 in x and y from the middle of its objects; for
        // example, a middle of (2, 3) gives (3, 4).
        if (newSgroup.isDataDetached()) {
        	DPoint3 p = new DPoint3();
        	newSgroup.getObjectsMiddle(p);
        	p.x += 1;
        	p.y += 1;
        	newSgroup.setAbsoluteXY(p);
        }
        unselect();
        historize();
    }

    /**
     * Attaches data to the data sgroup <code>dataSgroupObject</code>
     * 
     * @param data data in the Marvin block format
     * @return true if the sgroup was modified
     */
    private boolean attachData(String data, int modeInd) {
        // dataSgroupObject must be set before this is called.
        final DataSgroup sgroup = dataSgroupObject;
        DPoint3 p = null;
        boolean modified = fillDataSgroupFromString(sgroup, data);
        // An existing absolute position is kept. A new one is computed only when none is set yet.
        if (sgroup.isDataDetached()) {
            p = sgroup.getAbsoluteXY();
        }
        if (modified && sgroup.isDataDetached()) {
            if (p == null) {
                p = new DPoint3();
                sgroup.getObjectsMiddle(p);
                p.x += 0.77;
                p.y += 0.77;
            }
            // An atomless data sgroup under a parent sgroup, with absolute placement and modeInd
            // 32, is placed relative to the parent's graph instead. It is shifted from the center
            // by -0.77 in x and by -(height/2 + 1.54) in y, so center (5, 5) with height 2 gives
            // (4.23, 2.46). This overrides any position kept above.
            if (sgroup.getAtomCount() == 0 && sgroup.getParentSgroup() != null && sgroup.isAbsolutePlacement() && modeInd == 32) {
                SelectionMolecule mol = sgroup.getParentSgroup().getSgroupGraph();
                p = mol.calcCenter();
                p.x -= 0.77;
                p.y -= mol.calcHeight() / 2 + 1.54;
            }
            sgroup.setAbsoluteXY(p);
        }
        unselect();
        // The selection is cleared either way, but a history entry is added only when something
        // changed.
        if (modified) {
            historize();
        }
        return modified;
    }

    /**
     * Returns S-group subtype by code.
     *
     * @param code editor group type code
     */
    private int getSgroupSubType(final int code) {
        // Codes without a case map to subtype 0.
        switch (code) {
            case 22:
                return 1;
            case 23:
                return 3;
            case 24:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Converts an editor group type code to an S-group type.
     *
     * @param sgroupType editor group type code
     * @return the S-group type
     */
    private int getSgroupType(final int sgroupType) {
        // Unrecognized codes map to type 0.
        int code = 0;
        switch (sgroupType) {
            case 18:
            case 19:
            case 31:
                code = 2;
                break;
            case 20:
                code = 11;
                break;
            case 21:
            case 22:
            case 23:
            case 24:
                code = 5;
                break;
            case 25:
                code = 6;
                break;
            case 26:
                code = 12;
                break;
            case 27:
                code = 15;
                break;
            case 28:
                code = 4;
                break;
            case 29:
                code = 7;
                break;
            case 30:
                code = 3;
                break;
        }
        return code;
    }   

    /**
     * Converts the expanded selection into a component group.
     * 
     * @param sgroupType a Sgroup type
     * @param prop component annotation
     * @param hasChargeLocation if true, the last character of <code>prop</code> is the charge location
     * @param v bracket generation option
     */
    private void createComponentSgroup(final int sgroupType, final String prop, final boolean hasChargeLocation, final int v) {
        final int n = prop.length();
        // Uses the expanded selection rather than the plain selection.
        final MoleculeGraph mg = expandSelectionMol();
        final Molecule mol = (Molecule) mg.getAtom(0).getParent();
        final Sgroup newSgroup = new Sgroup(mol, sgroupType);
        addToSgroupHierarchy(mol, newSgroup);
        // The last character of prop is never part of the subscript, whether or not it is a charge
        // location: "abc3" gives subscript "abc" and charge location 3. An empty prop with
        // hasChargeLocation throws.
        if (n > 0) {
            newSgroup.setSubscript(prop.substring(0, n - 1));
        }
        if (hasChargeLocation) {
            newSgroup.setChargeLocation(Integer.valueOf(prop.substring(n - 1, n)));
        }
        // making selected atoms children of the sgroup
        for (int i = 0; i < mg.getAtomCount(); i++) {
            mol.setSgroupParent(mg.getAtom(i), newSgroup, true);
        }
        DrawingUtil.generateBracketCoords(newSgroup, v, !getPainter().getCommon().getImplicitH().equals("off"));
        unselect();
        historize();
    }

    /**
     * Ungroups superatom and expanded multiple sgroups among <code>ancestors</code>
     * and its ancestors up to the root.
     *
     * @param ancestors first Sgroup.
     * @param mol mol will be ungrouped
     * @return  <code>ancestors</code>, or its parent if <code>ancestors</code> itself was ungrouped
     */
    private Sgroup ungroupAncestors(Sgroup ancestors, final Molecule mol) {
        Sgroup toRet = ancestors;
        Sgroup sgr = ancestors;
        boolean modif = false;
        while (sgr != null) {
            // Read before ungrouping so the walk still continues upward after sgr is removed.
            final Sgroup parentSgroup = sgr.getParentSgroup();
            if (sgr.getType() == 0 || (sgr.getType() == 1 && ((MultipleSgroup) sgr).isExpanded())) {
                // When the starting sgroup itself is ungrouped, its parent is returned in its
                // place.
                if (ancestors == sgr) {
                    toRet = parentSgroup;
                }
                mol.ungroupSgroup(sgr, 0);
                modif = true;
            }
            sgr = parentSgroup;
        }
        // Cleanup runs once, after the whole chain has been walked.
        if (modif) {
            removeUngroupedSgroups();
        }
        return toRet;
    }

    /**
     * Adds <code>newSgroup</code> to the hierarchy of sgroups defined in 
     * <code>mol</code> in according to the actual selection set.
     * Existing sgroups, which are completely selected, will be children
     * of <code>newSgroup</code>, the others will be its ancestors.
     * 
     * @param mol molecule contains all atoms/bonds of the selection
     * @param newSgroup sgroup will be added to the hierarchy
     */
    public void addToSgroupHierarchy(final Molecule mol, final Sgroup newSgroup) {
        final MoleculeGraph mg = selectionDoc.getMainMoleculeGraph();
        int n = mol.getSgroupCount();
        Sgroup ancestors = null;
        // Finds the deepest partly selected sgroup. A later sgroup replaces the candidate only if
        // it is a descendant of it, so the result depends on the order of the sgroup list.
        for (int i = 0; i < n; i++) {
            final Sgroup sgr = mol.getSgroup(i);
            if (sgr.isPartSelected(mg) && (ancestors == null || sgr.isDescendantOf(ancestors))) {
                ancestors = sgr;
            }
        }
        // A structure-changing new sgroup makes superatom and expanded multiple ancestors be
        // ungrouped first. After that, ancestors is the nearest surviving one, or null.
        if (ancestors != null && Sgroup.isStructureChanging(newSgroup.getType())) {
            ancestors = ungroupAncestors(ancestors, mol);
        }
        // Re-read because ungrouping can remove sgroups from mol.
        n = mol.getSgroupCount();
        if (ancestors != null) {
            for (int i = 0; i < ancestors.getChildSgroupCount(); i++) {
                final Sgroup child = ancestors.getChildSgroup(i);
                if (child.isTotalSelected(mg) && (!(newSgroup.getType() == 14 && child.getType() == 14))) {
                    ancestors.removeChildSgroup(child);
                    newSgroup.addChildSgroup(child);
                }
            }
            // Type 14 groups are not nested in each other. A new one under a type 14 ancestor goes
            // to that ancestor's parent, and gets no parent if there is none.
            if (newSgroup.getType() == 14 && ancestors.getType() == 14) {
                final Sgroup parent = ancestors.getParentSgroup();
                if (parent != null) {
                    parent.addChildSgroup(newSgroup);
                }
            } else {
                ancestors.addChildSgroup(newSgroup);
            }
        } else {
            // With no partly selected ancestor, only the outermost totally selected sgroups become
            // children. Deeper ones keep their own parents, so the existing nesting is preserved.
            for (int i = 0; i < n; i++) {
                final Sgroup child = mol.getSgroup(i);
                if (child.isTotalSelected(mg)) {
                    // new sgroup level must be above the existing sgroups
                    final Sgroup parent = child.getParentSgroup();
                    if ((parent == null || !parent.isTotalSelected(mg)) && !(newSgroup.getType() == 14 && child.getType() == 14)) {
                        newSgroup.addChildSgroup(child);
                    }
                }
            }
        }
    }

    /**
     * Tests if a sgroup contained by a molecule.
     * 
     * @param sgroup tested sgroup
     * @param mol molecule contains sgroup
     * @param wholly if <b>true</b>, <code>sgroup</code> must be wholly contained by <code>mol</code>;
     *   if <b>false</b>, <code>mol</code> must lie within <code>sgroup</code> without containing all of it.
     * @return sgroup is contained by <code>mol</code>?
     */
    private boolean isSelectedSgroup(final Sgroup sgroup, final MoleculeGraph mol, final boolean wholly) {
        if (sgroup instanceof SuperatomSgroup) {
            final SuperatomSgroup supersgroup = (SuperatomSgroup) sgroup;
            // A collapsed superatom counts as wholly selected exactly when its superatom is in
            // mol. Its member atoms are not checked.
            if (wholly && !supersgroup.isExpanded()) {
                return mol.indexOf(supersgroup.getSuperAtom()) != -1;
            }
        }
        int count = 0;
        int outCount = 0;
        for (int j = sgroup.getAtomCount() - 1; j >= 0; j--) {
            if (mol.indexOf(sgroup.getAtom(j)) == -1) {
                outCount++;
            } else {
                count++;
            }
        }
        // An sgroup with no atoms is always wholly contained. In the partial case, every atom of
        // mol must belong to the sgroup and at least one sgroup atom must lie outside mol.
        if (wholly) {
            return outCount == 0;
        } else {
            return count == mol.getAtomCount() && outCount > 0;
        }
    }

    /**
     * Returns true if newSgroup can have the same bracket/annotation as currSgroup.
     * 
     * @param currSgroup  an Sgroup
     * @param newSgroup  an Sgroup
     * @return newSgroup can have the same bracket/annotation as currSgroup?
     */
    private boolean canHaveSameBrackets(final Sgroup currSgroup, final Sgroup newSgroup) {
        // Type 0 groups never share brackets. A repeating unit takes brackets only from another
        // repeating unit. Any other group takes them from a repeating unit only if that unit has
        // exactly one bracket.
        if (newSgroup.getType() != 0 &&
                currSgroup.getType() != 0) {
            if (!(newSgroup instanceof RepeatingUnitSgroup) && (currSgroup instanceof RepeatingUnitSgroup) && currSgroup.getBracketCount() != 1) {
                return false;
            }
            if (newSgroup instanceof RepeatingUnitSgroup && !(currSgroup instanceof RepeatingUnitSgroup)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * If newType differs from the rin.getType(), a new Sgroup is created.
     * 
     * @param rin repeating unit or input selection
     * @param newType the new group type
     * @param newSubType the new group subtype
     * @param newAnnotation the new annotation
     * @param polymerProp polymer superscript property
     * @param newInd the new charge location
     * @param newSuperInd the new bracket type
     * @return new sgroup or rin sgroup
     */
    public Sgroup replaceGroup(Sgroup rin, final int newType, final int newSubType, String newAnnotation, final String polymerProp, final int newInd, final int newSuperInd) {
        Sgroup sgr = rin;
        final Molecule mol = rin.getParentMolecule();
        boolean modif = false;
        // A type change needs ungrouping if either type is structure-changing. A subtype change
        // needs it only if the current type is.
        if (rin.getType() != newType) {
            modif = Sgroup.isStructureChanging(newType) || Sgroup.isStructureChanging(rin.getType());
        } else if (rin.getSubType() != newSubType) {
            modif = Sgroup.isStructureChanging(rin.getType());
        }
        // Star atoms are removed before the graph can be handed to a replacement and are re-added
        // after any replacement.
        if (rin instanceof RepeatingUnitSgroup) {
            ((RepeatingUnitSgroup) rin).removeStarAtoms();
        }

        if (rin.getType() != newType || rin.getSubType() != newSubType) {
            Sgroup currSgr = null;
            switch (newType) {
                case 0:
                    currSgr = new SuperatomSgroup(mol);
                    break;
                case 1:
                    currSgr = new MultipleSgroup(mol, false);
                    break;
                case 2:
                case 5:
                case 6:
                case 7:
                case 11:
                case 15:
                    currSgr = new RepeatingUnitSgroup(mol, newType);
                    currSgr.setSubType(newSubType);
                    break;
                default:
                    currSgr = new Sgroup(mol, newType);
                    break;
            }
            currSgr.setSgroupGraph(rin.getSgroupGraph());
            if (currSgr.getType() == 1) {
                for (int j = 0; j < currSgr.getAtomCount(); j++) {
                    final MolAtom atom = currSgr.getAtom(j);
                    ((MultipleSgroup) currSgr).setRepeatingUnitAtom(atom, true);
                }
            }
            if (currSgr.getType() == 0) {
                setAttachmentPoints((SuperatomSgroup) currSgr);
            }
            if (canHaveSameBrackets(rin, currSgr)) {
                final ArrayList brackets = rin.getBrackets();
                for (int j = 0; j < rin.getBracketCount(); j++) {
                    currSgr.addBracket((MBracket) (brackets.get(j)));
                }
            } else {
                if (currSgr instanceof RepeatingUnitSgroup) {
                    final MolBond[] bonds = currSgr.findCrossingBonds();
                    DPoint3[] area = rin.getSgroupGraph().getEnclosingCube();
                    DPoint3 p1 = area[0];
                    DPoint3 p2 = area[1];
                    // The enclosing cube's corners give the left edge p1-p4 and the right edge
                    // p3-p2. For example, p1 (0, 0) and p2 (4, 2) give left (0, 0)-(0, 2) and
                    // right (4, 0)-(4, 2).
                    final DPoint3 p3 = new DPoint3(p2.x, p1.y, 0);
                    DPoint3 p4 = new DPoint3(p1.x, p2.y, 0);
                    MolBond[] leftAttach = DrawingUtil.getCrossingBonds(bonds, p1, p4, true);
                    MolBond[] rightAttach = DrawingUtil.getCrossingBonds(bonds, p3, p2, true);
                    if (leftAttach.length == 2 && rightAttach.length == 2) {
                        ((RepeatingUnitSgroup) currSgr).mergeBrackets(leftAttach[0], leftAttach[1]);
                        ((RepeatingUnitSgroup) currSgr).mergeBrackets(rightAttach[0], rightAttach[1]);
                    }
                }
                DrawingUtil.generateBracketCoords(currSgr, 1);
            }
            mol.replaceSgroup(rin, currSgr);
            sgr = currSgr;
        }
        if (sgr.getChargeLocation() != newInd) {
            sgr.setChargeLocation(newInd);
            modif = true;
        }
        final int type = sgr.getType();
        if (type == 13) {
            // Type 13 annotations always start with "c": "none" becomes "c", and "2" becomes "c2".
            newAnnotation = "c" + (newAnnotation.equals("none") ? "" : newAnnotation);
        }
        if (Sgroup.canHaveSubScript(type)) {
            if (!sgr.getSubscript().equals(newAnnotation)) {
                sgr.setSubscript(newAnnotation);
                modif = true;
            }
        }
        if (sgr instanceof RepeatingUnitSgroup) {
            ((RepeatingUnitSgroup) sgr).addStarAtoms();
        }
        // setting brackets to same type
        int bType = newSuperInd;
        final ArrayList brackets = sgr.getBrackets();
        for (int j = 0; j < sgr.getBracketCount(); j++) {
            ((MBracket) (brackets.get(j))).setType(bType);
        }

        // setting polymer superscript
        if (Sgroup.canHavePolymerSuperScript(sgr.getType())) {
            final String connString = polymerProp;
            final RepeatingUnitSgroup polSgr = (RepeatingUnitSgroup) sgr;
            // Connectivity follows the prefix: "ht" gives 2, "hh" 1 and "eu" 0, and any other
            // prefix keeps the current value. A trailing "f" sets flipped, "n" clears it, and
            // anything else leaves it as it is.
            int conn = polSgr.getConnectivity();
            if (connString.startsWith("ht")) {
                conn = 2;
            } else if (connString.startsWith("hh")) {
                conn = 1;
            } else if (connString.startsWith("eu")) {
                conn = 0;
            }
            if (polSgr.getConnectivity() != conn) {
                polSgr.setConnectivity(conn);
                modif = true;
            }

            if (connString.endsWith("f")) {
                if (!polSgr.isFlipped()) {
                    polSgr.setFlipped(true);
                    modif = true;
                }
            }
            if (connString.endsWith("n")) {
                if (polSgr.isFlipped()) {
                    polSgr.setFlipped(false);
                    modif = true;
                }
            }

        }
        // Ancestors are ungrouped only when something changed, starting from the parent rather
        // than from the group itself.
        if (modif) {
            ungroupAncestors(sgr.getParentSgroup(), mol);
        }
        return sgr;
    }
    
    /**
     * Fills a data sgroup from a delimited string.
     *
     * @return true if the sgroup was modified
     */
    private boolean fillDataSgroupFromString(final DataSgroup sgroup, final String s) {
        boolean modif = false;
        // The string holds eleven fields in fixed order, split on the delimiter character:
        // absolute placement, data, detached flag, displayed chars, displayed lines, field name,
        // field code, query operator, tag, unit-displayed flag and units. StringTokenizer skips
        // empty fields between adjacent delimiters, so every field must be non-empty. A short
        // string throws NoSuchElementException partway through, after the earlier fields have
        // already been applied.
        StringTokenizer st = new StringTokenizer(s, "\u9999", false);
        boolean absolutePlacement = booleanValue(st.nextToken());
        if (sgroup.isAbsolutePlacement() != absolutePlacement) {
            sgroup.setAbsolutePlacement(absolutePlacement);
            modif = true;
        }

        String data = st.nextToken();
        if (sgroup.getData() == null || !sgroup.getData().equals(data)) {
            sgroup.setData(data);
            modif = true;
            // Field type 4 is set only when the data changes and is a URL. It is never reset for
            // non-URL data.
            if (TextUtils.isURL(data)) {
                sgroup.setFieldType(4);
            }
        }
        boolean dataDetached = booleanValue(st.nextToken());
        if (sgroup.isDataDetached() != dataDetached) {
            sgroup.setDataDetached(dataDetached);
            modif = true;
        }

        // A non-numeric count throws NumberFormatException.
        int displayedChar = Integer.parseInt(st.nextToken());
        if (sgroup.getDisplayedChars() != displayedChar) {
            sgroup.setDisplayedChars(displayedChar);
            modif = true;
        }

        int displayedLines = Integer.parseInt(st.nextToken());
        if (sgroup.getDisplayedLines() != displayedLines) {
            sgroup.setDisplayedLines(displayedLines);
            modif = true;
        }

        String fieldName = st.nextToken();
        if (sgroup.getFieldName() == null || !sgroup.getFieldName().equals(fieldName)) {
            sgroup.setFieldName(fieldName);
            modif = true;
        }

        String fieldCode = st.nextToken();
        // "none" leaves the existing query code unchanged, whereas "none" for the operator below
        // clears it to null.
        if (!fieldCode.equals("none")) {
            if (sgroup.getQueryCode() == null || !sgroup.getQueryCode().equals(fieldCode)) {
                sgroup.setQueryCode(fieldCode);
                modif = true;
            }
        }

        String fieldOp = st.nextToken();
        if (fieldOp.equals("none")) {
            fieldOp = null;
        }
        if (sgroup.getQueryOp() == null || !sgroup.getQueryOp().equals(fieldOp)) {
            sgroup.setQueryOp(fieldOp);
            modif = true;
        }

        String str = st.nextToken();
        // Only the first character of the tag field is used.
        if (sgroup.getTag() != str.charAt(0)) {
            sgroup.setTag(str.charAt(0));
            modif = true;
        }

        boolean unitDisplayed = booleanValue(st.nextToken());
        if (sgroup.isUnitDisplayed() != unitDisplayed) {
            sgroup.setUnitDisplayed(unitDisplayed);
            modif = true;
        }

        String units = st.nextToken();
        // This token stands for empty units, because an empty field would not survive tokenizing.
        if (units.equals("\u9998")) {
            units = "";
        }
        if (sgroup.getUnits() == null || !sgroup.getUnits().equals(units)) {
            sgroup.setUnits(units);
            modif = true;
        }
        return modif;
    }

}
