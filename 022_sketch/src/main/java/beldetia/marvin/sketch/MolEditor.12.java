package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.DrawingUtil;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CleanUtil;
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
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.awt.Graphics2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MolEditor implements Serializable, StereoConstants {
    private MSelectionDocument selectionDoc;
    private MolPainter painter;
    private CallbackIface sketchCanvas;
	private boolean hadSelection = true;
    private transient boolean nameTextBoxValid = true;

   
     public void mergeBrackets() {
        ArrayList brackets = this.getBrackets();
        // Merges only with exactly two brackets, each crossing exactly one of the polymer's
        // crossing bonds; otherwise it still unselects and records history.
        if (brackets.size() == 2) {
            // The cast assumes the first bracket belongs to a repeating unit group.
            RepeatingUnitSgroup polymer = (RepeatingUnitSgroup)this.findContainingSgroup((MBracket)brackets.get(0));
            MolBond[] originalCrossBonds = polymer.findCrossingBonds();
            MBracket bra1 = (MBracket)brackets.get(0);
            MBracket bra2 = (MBracket)brackets.get(1);
            MolBond[] cross1Bonds = DrawingUtil.getCrossingBonds(originalCrossBonds, bra1.getPoint(0).getLocation(), bra1.getPoint(3).getLocation(), true);
            MolBond[] cross2Bonds = DrawingUtil.getCrossingBonds(originalCrossBonds, bra2.getPoint(0).getLocation(), bra2.getPoint(3).getLocation(), true);
            if (cross1Bonds.length == 1 && cross2Bonds.length == 1) {
                polymer.mergeBrackets(cross1Bonds[0], cross2Bonds[0]);
                polymer.removeObject(bra1);
                polymer.removeObject(bra2);
                // The new ladder brackets take the type of the first removed bracket.
                DrawingUtil.generateLadderBrackets(polymer, cross1Bonds[0], cross2Bonds[0], bra1.getType());
            }
        }
        this.unselect();
        this.historize();
    }

    public void createMulticenter() {
        // Needs at least one selected atom, as the molecule is read from the first one before the
        // check.
        MoleculeGraph selGraph = this.selectionDoc.getMainMoleculeGraph();
        Molecule mol = (Molecule)selGraph.getAtom(0).getParent();
        if (this.isSgroupCreationPossible()) {
            MulticenterSgroup group = new MulticenterSgroup(mol);
            this.addToSgroupHierarchy(mol, group);
            for (int i = 0; i < selGraph.getAtomCount(); ++i) {
                MolAtom a = selGraph.getAtom(i);
                // Atoms with atomic number 137 are never made members of the group.
                if (a.getAtno() == 137) continue;
                mol.setSgroupParent(a, group, true);
            }
            // Added only after all member atoms are set.
            group.addCentralAtom();
        }
        this.unselect();
        this.historize();
    }

    public void addMarkushBond() {
        MoleculeGraph selGraph = this.selectionDoc.getMainMoleculeGraph();
        Molecule mol = (Molecule)selGraph.getAtom(0).getParent();
        if (this.isSgroupCreationPossible()) {
            MulticenterSgroup group = new MulticenterSgroup(mol);
            this.addToSgroupHierarchy(mol, group);
            for (int i = 0; i < selGraph.getAtomCount(); ++i) {
                MolAtom a = selGraph.getAtom(i);
                if (a.getAtno() == 137) continue;
                mol.setSgroupParent(a, group, true);
            }
            GroupUtil.addMarkushBond(group);
        }

        this.historize();
    }
    
    private void updateName(Graphics2D g, MDocument doc) {
        if(doc == null) {
        	return;
        }
        MoleculeGraph main = doc.getMainMoleculeGraph();
        if ((main != null) && (main instanceof Molecule)) {
            Molecule mol = (Molecule)main;
            for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
                if (doc.getObject(i) instanceof MNameTextBox) {
                    MNameTextBox nameTB = (MNameTextBox)doc.getObject(i);
                    // Rebuilds the name when it was invalidated or the molecule's counter is ahead
                    // of the one stored in the box, and stores the new counter first.
                    if (!nameTextBoxValid || mol.getGrinvCC() > nameTB.getGrinv()) {
                        nameTextBoxValid = true;
                        nameTB.setGrinv(mol.getGrinvCC());
                        String text;
                        try {
                            text = mol.toFormat("name");
                        } catch(IllegalArgumentException e) {
                            // Structures the name format cannot handle get a fixed message instead
                            // of an exception.
                            text = "A name cannot be generated for this structure";
                        }
                        nameTB.setText(text);
                        painter.alignNameBox(g, mol, nameTB);
                    }
                }
            }
        }
    }
    
    /**
     * Returns the only bond with exactly one end in the selection; null for an empty selection, no
     * crossing bond, or more than one.
     */
    private MolBond findOutgoingBond() {
        if (getMolSelection().isEmpty()) {
            return null;
        }

        MolBond out = null;
        // Set used for the membership checks on both bond ends.
        Set selectedAtoms = new HashSet(Arrays.asList(getSelectionDocument().getMainMoleculeGraph().getAtomArray()));

        for (Iterator i = selectedAtoms.iterator(); i.hasNext();) {
            MolAtom atom = (MolAtom)i.next();
            for (int j = 0; j < atom.getBondCount(); ++j) {
                MolBond bond = atom.getBond(j);
                if (!selectedAtoms.contains(bond.getAtom1()) || !selectedAtoms.contains(bond.getAtom2())) {
                    // Each crossing bond is reached only from its selected end, since bonds inside
                    // the selection are skipped, so a second hit means a second crossing bond and
                    // no single axis exists.
                    if (out != null) { // more than one outgoing bond
                        return null;
                    }
                    out = bond;
                }
            }
        }

        return out;
    }

    public void invokeSelectionChangedEvent() {
        final boolean hasSelectionNow = !selectionDoc.isEmpty();
        // "selected" fires on every change while something is selected; "unselected" fires only on
        // the step from selected to empty.
        if (hasChanged() && (hasSelectionNow || hadSelection != hasSelectionNow)) {
            final String eventName = hasSelectionNow ? "selected" : "unselected";
            hadSelection = hasSelectionNow;
            if (hasSelectionNow) {
                selectionDoc.selectAllObjects(true);   
            }
            sketchCanvas.callback("fireSelectionPropertyChange", eventName);
        }
    }
    
   public boolean isReactionArrowMidPoint(MObject clicked){
       boolean isReactionArrowMidPoint = false;
       if(clicked instanceof MMidPoint){
            MMidPoint mpoint1 = (MMidPoint)clicked;
             MPolyline p = mpoint1.getParentLine();
            if (p != null){
                MoleculeGraph mg = getDocument().getMainMoleculeGraph();
                if (mg instanceof RgMolecule) {
                    Object obj = ((RgMolecule)mg).getRoot();                
                }
               if (p instanceof MRArrow)
                   isReactionArrowMidPoint = true;
            }
    }
   return isReactionArrowMidPoint;
}

    public boolean canFlipSelection() {
        if (!hasSelection()) {
            return false;
        }
        MolBond out = findOutgoingBond();
        boolean ret = out != null;
        return ret;
    }

    private boolean flipSelection() {
        MolBond axis = findOutgoingBond();
        if (axis == null) {
            return false;
        }
        MoleculeGraph mg = getDocument().getMainMoleculeGraph();

        // A half turn about the single crossing bond keeps that bond's atoms in place and turns
        // the selected part over onto the other side.
        CTransform3D trans = CleanUtil.createRotationAboutBond(axis, Math.PI);
        // The transform is applied to a selection holding only the selected atoms and bonds, so
        // the rest of the structure does not move.
        SelectionMolecule selection = new SelectionMolecule();
        for (int i = 0; i < getSelectionMolecule().getAtomCount(); ++i) {
            selection.add(getSelectionMolecule().getAtom(i));
        }
        for (int i = 0; i < getSelectionMolecule().getBondCount(); ++i) {
            selection.add(getSelectionMolecule().getBond(i));
        }
        selection.transform(trans);
        mg.setDim(mg.getDim());
        return true;
    }
    
    /**
     * Returns the enclosing superatom group when the atom's smallest group lies within it, or the
     * multicenter group for atomic number 137; otherwise null.
     */
    public Sgroup getExtraSgroup(MolAtom atom) {
         Molecule mol = getMol();
         Sgroup extraSgroup = null;
        if (atom.getAtno() == 137) {
            extraSgroup = mol.findContainingMulticenterSgroup(atom);
        } else {
            Sgroup previousSgroup = mol.findSmallestSgroupContaining(atom);
            if (previousSgroup != null) {
                Sgroup parent = previousSgroup.getParentSgroup();
                if (parent instanceof SuperatomSgroup) {
                    if (previousSgroup.getType() == 14) {
                        // For type 14 the parent must hold every atom of the group and its central
                        // atom.
                        if (parent.containsAllAtomsOf(previousSgroup) && parent.indexOf(((MulticenterSgroup)previousSgroup).getCentralAtom()) > -1) {
                            extraSgroup = previousSgroup.getParentSgroup();
                        }
                    } else if (!(previousSgroup instanceof Expandable)&& previousSgroup.containsAllAtomsOf(parent)){
                        extraSgroup = previousSgroup.getParentSgroup();
                    }
                }
            }
        }
        return extraSgroup;
    }
    
    public void updateMolecule() {
        Molecule mol = getMol();
        Sgroup group;
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            group = mol.getSgroup(i);
            // Only groups with exactly one bracket are refitted.
            if (group.getBracketCount() == 1){
                updateGroup(group.getParentMolecule(), (MBracket)group.getBrackets().get(0), group);
            } 
        } 
    }
    
    private void updateGroup(Molecule mol, MBracket bracket, Sgroup group) {
        MolAtom atom;
        DPoint3 location;
        boolean bracketUpdated;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            bracketUpdated = false;
            atom = mol.getAtom(i);
            location = atom.getLocation();
            // Membership follows whether the bracket encloses the atom's x and y; z is ignored.
            if (bracket.enclosesPoint(location.x, location.y) && !group.hasAtom(atom)) {
                mol.setSgroupParent(atom, group, true);
                bracketUpdated = true;
            } else if (!bracket.enclosesPoint(location.x, location.y) && group.hasAtom(atom)){
                mol.setSgroupParent(atom, group, false);
                bracketUpdated = true;
            }
            // Polymer crossing bonds are recomputed after each single membership change.
            if (bracketUpdated && (group.getType() == 2)) {
                updatePolymer(bracket, (RepeatingUnitSgroup)group);
            }
        }
    }
    
    private void updatePolymer(MBracket bra, RepeatingUnitSgroup polymer) {
        MolBond[] bra1Cross = DrawingUtil.getCrossingBonds(polymer.findCrossingBonds(), 
                                                        bra.getPoint(0).getLocation(), bra.getPoint(1).getLocation(), true);
        MolBond[] bra2Cross = DrawingUtil.getCrossingBonds(polymer.findCrossingBonds(), 
                                                        bra.getPoint(2).getLocation(), bra.getPoint(3).getLocation(), true);
        // Points 0 to 1 and 2 to 3 are the two bracket sides; each needs exactly two crossing
        // bonds to be merged.
        if (bra1Cross.length == 2 && bra2Cross.length == 2 && !polymer.containsLadderTypePolymer()) {
            polymer.mergeBrackets(bra1Cross[0], bra1Cross[1]);
            polymer.mergeBrackets(bra2Cross[0], bra2Cross[1]);
        } else if (polymer.containsLadderTypePolymer() && (bra1Cross.length != 2 || bra2Cross.length != 2)) { //ladder type polymer
            polymer.setHeadCrossingBonds(null);
            polymer.setTailCrossingBonds(null);
        }
    }
        
    /**
     * Forces the next name update even when the molecule's counter has not moved.
     */
    private void invalidateNameTextBox() {
        this.nameTextBoxValid = false;
    }
    
    public CallbackIface getCanvas() {
        return sketchCanvas;
    }

}
