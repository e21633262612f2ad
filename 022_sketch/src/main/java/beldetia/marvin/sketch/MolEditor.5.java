package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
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
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.iterator.IteratorFactory;

import java.awt.Color;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MolEditor implements Serializable, StereoConstants {
	private transient PointedObject pntObject;
	private int moveMode = 0;
	private boolean persistentMoveMode = false;
	private int rotMethod = 0;
	private MDocument document;
	private MSelectionDocument selectionDoc;
	private double atomSize;
	private double bondSpacing;
	private double stickdst;
	private double mergedst;

	private History history;
	private MolPainter painter;
	private MDocument curfrag;
	private MolJoin curfragJoin = null;

	private transient DataOutputStream outputStream;

	private boolean documentEdited = false;

	private boolean booleanValue (String enable) {
		// True only for "true" in any letter case. Null or any other string gives false.
		return Boolean.valueOf(enable).booleanValue();
	}

	private void edit0(int op, double scale) {
		switch (op) {

		case 10:
			atomSize = scale;
			break;

		case 11:
			bondSpacing = scale;
			break;
			
		case 12:
		    mergedst = scale;
		    break;

		case 13:
		    stickdst = scale;
		    break;
		    
		default:
		}
	}

	public synchronized boolean edit(int op, Molecule mol) {
		MoleculeGraph thisMol = (document == null) ? null : document.getMainMoleculeGraph();
		switch (op) {

		case 0:
		case 1:
			if (mol == null) {
				mol = new RgMolecule();
			}
            // op 0 and op 1 both load the molecule and reset the history; op 0 also marks the
            // document unedited. A null molecule is replaced by an empty RgMolecule. The
            // molecule's own document is reused when it has one. The result is always false.
            int oldNoRg = (thisMol != null) ? thisMol.getDim() : 0;
            if (mol.getDocument() != null) {
                setDocument(mol.getDocument(), false);
            } else {
                setDocument(new MDocument(mol), false);
            }
			reset0();
   			historize();
            if (op == 0) {
                documentEdited = false;                   
            }
			return false;

		default:
		}
		return false;
	}

	public synchronized boolean edit(int op, SketchMode val) {
		switch (op) {

		case 0:
			return setSketchMode(val, false);

		case 1:
			return setSketchMode(val, true);

		default:
		}
		return false;
	}

	public synchronized boolean edit(int op, MObject object, int flags) {
		int index = document.indexOf(object);
		if (op != 1 && index < 0) {
			return false;
		}

		// record the edit on the output stream
		if (outputStream != null) {
			try {
				outputStream.writeByte(15);
				outputStream.writeByte(op);
				outputStream.writeInt(index);
				outputStream.writeInt(flags);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
            
		// Removal skips the index check above, so it still runs for an object the document does
		// not hold. The record is written before that, so its index field can be -1.
		if(1 == op) {
			removeObject(document, object);
			reset0();
			if(document.isEmpty()) {
				setIdentityTransform();
			}
  			historize();
			return true;
		} else {
			return edit0(op, index, flags);
		}
	}

	private synchronized boolean edit0(int op, int index, int flags) {
		MObject cobject = document.getObject(index);
		if (cobject != null) {
			switch (op) {
			case 0:
				document.moveObject(cobject, flags);
				break;
			case 2:
				((MPolyline)cobject).setArrowFlags(0, flags);
				break;
			case 3:
				((MPolyline)cobject).setArrowFlags(1, flags);
				break;
			case 4:
				((MPolyline)cobject).setFlags(flags);
				break;
			case 5:
				((MTextBox)cobject).setBaseFontStyle(flags);
				break;
			case 6:
				if (cobject instanceof MRectangle){
					((MRectangle)cobject).setTOption(flags);
				}
				break;
			case 7:
				if (cobject instanceof MRectangle){
					((MRectangle)cobject).setTCenter(flags);
				}
				break;		
			case 8:
				((MTextBox)cobject).setHorizontalAlignment(flags);
				break;
			case 9:
				((MTextBox)cobject).setVerticalAlignment(flags);
				break;
			}
	      	historize();
			return true;

		} else {
	        return false;
        }
	}

	public synchronized boolean edit(int op, MObject object, Color color) {
		int index = document.indexOf(object);
		if (index < 0) {
			return false;
		}
		if (outputStream != null) {
			try {
				outputStream.writeByte(17);
				outputStream.writeByte(op);
				outputStream.writeInt(index);
				// A null color is written as the byte 0 with no int after it. Otherwise the byte 1
				// is followed by the ARGB int from getRGB().
				if (color == null) {
					outputStream.writeByte(0);
				} else {
					outputStream.writeByte(1);
					outputStream.writeInt(color.getRGB());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return edit0(op, index, color);
	}
	
	private synchronized boolean edit0(int op, int index, Color color) {
		MObject object = document.getConnectedObject(index);
		if (object != null) {
			switch (op) {
			case 0:
				object.setColor(color);
				break;
			case 1:
				object.setLineColor(color);
				break;
			case 2:
				object.setBackground(color);
				break;
			}
	      	historize();
			return true;
		}
        return false;
	}

	public synchronized boolean edit(int op, MObject object, double value) {
		int index = document.indexOf(object);
		if (index < 0) {
			return false;
		}

		if (outputStream != null) {
			try {
				outputStream.writeByte(18);
				outputStream.writeByte(op);
				outputStream.writeInt(index);
				outputStream.writeDouble(value);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return edit0(op, index, value);
	}

	private synchronized boolean edit0(int op, int index, double value) {
		MObject object = document.getConnectedObject(index);
		if (object != null) {
			switch (op) {
			case 0:
				((MPolyline)object).setThickness(value);
				break;
			case 1:
				if (object instanceof MPolyline) {
					MPolyline pobj = (MPolyline)object;
					// An arc angle is set only on a two-point polyline. Other objects are left
					// unchanged, but history is still recorded.
					if (pobj.getPointCount() == 2) {
						pobj.setArcAngle(value);
					}
				}
				break;
			case 2:
			case 3:
				((MPolyline)object).setSkip(op - 2, value);
				break;
			case 4:
			case 5:
				((MPolyline)object).setArrowLength(op - 4,
						value);
				break;
			case 6:
			case 7:
				((MPolyline)object).setArrowWidth(op - 6,
						value);
				break;
			case 8:
				((MTextBox)object).setFontScale(value);
				break;
			}
	      	historize();
			return true;
		}
        return false;
	}
	
	void select() {
        synchronized (getMol().getLock()) {
            getDocument().selectAllObjects(false);
            selectionDoc.selectAllObjects(true);
            rationalizeSelection();
		}
	}

	public synchronized boolean edit(int op, MObject object, String value) {
		int index = document.indexOf(object);
		if (index < 0) {
			return false;
		}

		if (outputStream != null) {
			try {
				outputStream.writeByte(19);
				outputStream.writeByte(op);
				outputStream.writeInt(index);
				// writeChars writes two bytes per char with no length prefix, so the record does
				// not show where the string ends.
				outputStream.writeChars(value);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return editMObject0(op, index, value);
	}
	
	private synchronized boolean editMObject0(int op, int index, String value) {
		MObject object = document.getObject(index);
		if (object != null) {
			switch (op) {
			case 0:
				((MTextBox) object).setBaseFontFamily(value);
				break;
			}
			historize();
			return true;
		}
        return false;
	}
	
	/**
	 * Unselects all objects.
	 */
	public void unselect() {
        
        synchronized (getMol().getLock()) {
			MTextBox selected = getTheSelectedMTextBox();
			// Focus is dropped before the selection is cleared. Dropping it may delete the box if
			// its text is empty.
			if (selected != null 
					&& selected == document.getFocus()) {
                setFocus(null);
			}
			selectionDoc.selectAllObjects(false);
            selectionDoc.clear();
            document.setObjectContainingSelection(null);
		}
    }
    
    public void updateFocus() {
        setFocus(null);
    }
        
    public void setFocus(MObject mobj) {
        MDocument doc = this.document;
        MObject prev = doc.getFocus();
        // A text box left empty when focus moves to another object is deleted from both the
        // document and the selection.
        if (prev != null && prev != mobj && prev instanceof MTextBox &&
            prev.isEmpty()) {
            doc.removeObject(prev);
            selectionDoc.removeObject(prev);
            prev = null;
        }
        doc.setFocus(mobj);
        MTextBox mtb = (mobj != null) && (mobj instanceof MTextBox)
					   ? (MTextBox)mobj 
					   : null;
        doc.setObjectContainingSelection(
                  (mtb == null) || !mtb.hasSelection() 
                  ? null 
				  : mtb);
        // History is taken only when the text box that lost focus differs from its copy at the
        // same index in the previous history document. A focus change alone therefore adds no undo
        // step.
        if (prev != null && prev != mobj && prev instanceof MTextBox) {
            String text = ((MTextBox)prev).getText();
            int ndx = doc.indexOf(prev);
            doc = history.getPreviousDocument(1);
            if (doc == null || ndx >= doc.getObjectCount() ||
                !(doc.getObject(ndx) instanceof MTextBox) ||
                !((MTextBox)doc.getObject(ndx)).getText().equals(text)) {
                historize();
            }
        }
    }

	// Returns the only selected object if it is a text box, otherwise null.
	private MTextBox getTheSelectedMTextBox() {
		MTextBox mtextBox = null;
		MObject mobj = getTheSelectedMObject();
		if(mobj != null && mobj instanceof MTextBox) {
			mtextBox = (MTextBox)mobj;
		}
		return mtextBox;
	}
	
	/**
	 * Returns the selected object 
	 * if there is only one and if the Molecule contained in
	 * the MSelectionDocument is empty.
	 */
	MObject getTheSelectedMObject() {
		MObject mobj = null;
		int mchems = 0;
		// Returns null when any non-empty chemical structure is selected, when more than one other
		// object is selected, or when two or more empty chemical structures are present.
		for (int i = 0; i < selectionDoc.getObjectCount(); i++) {
			MObject obj = selectionDoc.getObject(i);
			if (obj instanceof MChemicalStruct) {
				if (!obj.isEmpty()) {
					// obj is not EMPTY MSelectionMolecule
					return null;
				}
				mchems++;
			} else {
				if (mobj != null) {
					// more than only one obj is selected
					return null;
				}
				mobj = obj;
			}
		}
		return (mchems < 2) ? mobj : null;
	}
	
	public MObject [] getSelectedMObjects() {
		return getMObjects(selectionDoc);	
	}

	public MObject [] getMObjects() {
		return getMObjects(document);
	}
	
	public static MObject [] getMObjects(MDocument document) {
		List objlist = new ArrayList();
		List alist = document.getAllObjects();
		// Walks the list from the end, so the result is in reverse document order. Chemical
		// structures and internally selectable objects are left out.
		for (int i = alist.size() - 1; i >= 0; --i) {
			MObject obj =  (MObject) alist.get(i);
			if (((obj instanceof MChemicalStruct) == false) && !obj.isInternalSelectable()) {
				objlist.add(obj);
			}
		}
		MObject [] res = new MObject [objlist.size()];
		objlist.toArray(res);
		return res;
	}


	public int getSelectedPointCount() {
		MDocument sdoc = getSelectionDocument();
		int res = 0;
		for (int i = 0; i < sdoc.getObjectCount(); i++) {
			res += sdoc.getObject(i).getPointCount();
		}
		return res;
	}
	
	/**
	 * Makes an MSelectionDocument from the specified MDocument doc.
	 * This method uses the specified MolJoin object and join option
	 * to build the new SelectionMolecule as the main molecule of the
	 * MSelectionDocument.
	 */
	public MDocument join(
	        MolJoin mjoin, 
	        MDocument doc, 
	        int joinOpt) {
		MoleculeGraph mol = doc == null 
		        ? null 
		        : doc.getMainMoleculeGraph();
		SelectionMolecule valOfMainMol = mjoin != null 
		        ? mjoin.join(mol, joinOpt) 
	            : null;
		// With no join result, a document with more than one object still gets an empty selection
		// molecule, so its graphics objects can be selected.
		if (valOfMainMol == null && doc.getObjectCount() > 1) {
			valOfMainMol = new SelectionMolecule();
		}
		if (valOfMainMol != null) {
			MDocument seldoc = new MSelectionDocument(valOfMainMol);
			for (int i = 0; i < doc.getObjectCount(); i++) {
				MObject obj = doc.getObject(i);
				if (!((obj instanceof MChemicalStruct) || obj.isInternalSelectable())) {
					seldoc.addObject(obj);
				}
			}
			// we remove the atoms of the MSelectionDocument that are not
			// contained in the current molecule
			MoleculeGraph selgraph = selectionDoc.getMainMoleculeGraph();
            Molecule mol2 = getMol();
			// Runs backwards so removing an atom does not shift the atoms still to be checked.
			for (int i = selgraph.getAtomCount() - 1; i >= 0; i--) {
				if (!mol2.contains(selgraph.getAtom(i))) {
					selgraph.removeAtom(i);
				}
			}
			return seldoc;
		}
		return null;
	}

	void rationalizeSelection() {
		MDocument doc = selectionDoc;
		MoleculeGraph mol = doc.getMainMoleculeGraph();
		// Once more than one object or any atom is selected, no single object holds the text
		// selection.
		if (doc.getObjectCount() > 1 || !mol.isEmpty()) {
			document.setObjectContainingSelection(null);
			selectionDoc.setObjectContainingSelection(null);
		}
        updateFocus();
	}

    public static void selectAtom(MolAtom atom, MoleculeGraph mol) {
    	if (!mol.contains(atom)) {
        	mol.add(atom);
        }
		// A bond is added only once both of its ends are in the graph. Selecting two neighbours
		// one after another adds their bond on the second call.
		for (int i = 0; i < atom.getBondCount(); i++) {
			MolBond bond = atom.getBond(i);
			MolAtom ai = bond.getOtherAtom(atom);
			if (mol.contains(ai)) {
				if (!mol.contains(bond)) {
					mol.add(bond);
				}
			}
		}
    }
    
  	void unselectAtom(MolAtom atom) {
		selectionDoc.removeAtomFromGraphs(atom);
		atom.setSelected(false);
	}

	/*
	 --------------------------------------
	 Obtaining position of molecule
	 --------------------------------------
	 */
	public DPoint3 getO()	{
		return document.getMainMoleculeGraph().getLocation();
	}

	public Object getObjectAtPointer() {
		PointedObject po = this.pntObject;
		return po != null ? po.getContainedObject() : null;
	}

	/**
	 * Get the position to insert a new object.
	 * @param big if true, the pointer position is not used as a fallback
	 * 
	 * @return the position of the pointed object, the pointer position,
	 *         or null
	 */
	public MPoint getMPointerPos(boolean big) {
		PointedObject po = this.pntObject;
		MPoint  res = po != null ? po.getContainedObjectMPointerPos() : null;
		if (res == null && !big) {
			res = new MPoint(this.getPointerPos());
		}
		return res;
	}
	
  	/**
	 * Return the rgroup id if the atom is a member of
	 * an R-group definition. Return -1 otherwise.
	 */
	public int rgroupIdOf(MolAtom a) {
		int id = -1;
		Molecule mol = getMol();
		if (mol instanceof RgMolecule && a != null) {
		        RgMolecule rgmol = (RgMolecule)mol;
                synchronized (mol.getLock()) {
                    id = rgmol.rgroupIdOf(a);
                }
		}
		return id;
	}
  
	/**
	 * Returns doc's main MoleculeGraph if the document is not null. If not,
	 * it returns null instead. If R-group definitions are not visible,
	 * the root structure is returned.
	 */
    public Molecule getMol() {
        Molecule retval = null;
        MDocument doc = this.document;
        if (doc != null) {
            retval = (Molecule)doc.getMainMoleculeGraph();
        }
        // With R-group definitions hidden, only the root structure is returned, so callers never
        // see the definitions.
        if (!painter.getCommon().isRgDefinitionVisible()
                && retval instanceof RgMoleculeGraphIface) {
            retval = (Molecule)((RgMoleculeGraphIface)retval).getRootG();
        }
        return retval;
    }

	/**
	 * Returns the document that provides a container for the
	 * visible sketch modification operations.
	 */
	public MDocument getDocument() {
		return document;
	}

	/**
	 * Sets the document of the editor
	 */
    private void setDocument(MDocument doc, boolean resetTransform) {
        // The transform resets to identity when resetTransform is false, or when the new document
        // is empty.
        if (!resetTransform || doc.isEmpty()) {
            setIdentityTransform();
        }
        if (document != doc) {
            MDocument oldsel = selectionDoc;
            document = doc;
            selectionDoc = createSelectionDoc(doc);
            // The old selection document is cleared only after the new one is in place.
            if (oldsel != null) {
                oldsel.clear();
            }
        }
    }

    private void addExtraObjects(MDocument doc, List<MObject> extraObjects) {
        // Walking the list backwards re-adds the objects in their original relative order. They
        // are appended at the end, not put back at their old positions.
        for (int i = extraObjects.size()-1; i >= 0; --i) {
            doc.addObject(extraObjects.get(i));
        }
    }

    /**
     * Collects reaction arrows and brackets that belong to an S-group, and removes them from the
     * document. The scan runs from the highest index down, so removal does not shift unvisited
     * objects. The list comes out in descending index order.
     */
    private List<MObject> removeExtraObjects(MDocument doc, Molecule mol) {
        List<MObject> out = new ArrayList<MObject>();
        for (int i = doc.getObjectCount()-1; i >= 0; --i) {
            MObject obj = doc.getObject(i);
            if (obj.isReactionArrow(mol) || (obj instanceof MBracket) &&
                findContainingSgroup(((MBracket)obj)) != null) { 
                doc.removeObject(i);
                out.add(obj);
            }
        }
        return out;
    }
    
    private void deselectReactionArrow(Molecule mol, List<MObject> extraObjects) {
        if (mol instanceof RxnMolecule) {
            for (MPolyline a : (List<MPolyline>) (List) ((RxnMolecule)mol).getReactionArrowList()) {
                if (a != null) {
                    a.setSelected(false);
                }
            }
        }
        for (MObject obj : extraObjects) {
            if (obj instanceof MPolyline) {
                MPolyline mobj = (MPolyline)obj;
                if (mobj != null) {
                    mobj.setSelected(false);
                }
            }
        }    
    }

	/**
	 * Returns an empty molecule if there is no selection. If there is any
	 * selection, a new molecule is constructed and returned from the
	 * selected atoms and bonds.
	 */
	public Molecule getMolSelection() {
		if (selectionDoc.isEmpty()) {
            return new Molecule();
		}
        Molecule mol = getMol();        
        // The extra objects are taken out of the selection document before it is copied below, and
        // are put back at the end of this method.
        List<MObject> extraObjects = removeExtraObjects(selectionDoc, mol);
        Molecule selmol = mol.cloneMolecule();
        removeUnselectedSgroup(selmol);
		MoleculeGraph graph = selmol.getGraphUnion();
		// Runs backwards because removing atoms shifts later indices. Kept atoms have their
		// selected flag cleared, so the returned molecule carries no selection.
		for (int i = graph.getAtomCount()-1; i >= 0; --i) {
			MolAtom atom = graph.getAtom(i);
			if (atom.isSelected()) {
				atom.setSelected(false);
			} else {
				selmol.removeAtom(atom);
			}
		}
		RgMolecule rgmol = null;
		RxnMolecule rxnmol = null;
		if (selmol instanceof RgMolecule) {
            rgmol = (RgMolecule)selmol;
            Molecule and = rgmol.getRoot();
            if (and instanceof RxnMolecule) {
                rxnmol = (RxnMolecule)and;
            }
        } else if (selmol instanceof RxnMolecule) {
            rxnmol = (RxnMolecule)selmol;
        }
        if (rxnmol != null) {
            rxnmol.removeEmptyComponents();
            // A single-step reaction whose arrow is not selected becomes a plain molecule. A
            // multi-step reaction is always simplified. A single-step reaction with a selected
            // arrow stays a reaction, with the arrow's selection cleared on the copy.
            if (rxnmol.isSingleStepReaction() &&
                rxnmol.getReactionArrow(false) != null &&
                !rxnmol.getReactionArrow(false).isSelected()) {
                Molecule newmol = new Molecule();
                rxnmol.simplifyToMolecule().clonelesscopy(newmol);
                if (rgmol != null) {
                    rgmol.setRoot(newmol);
                } else {
    			    selmol = newmol;
                }
            } else if (!rxnmol.isSingleStepReaction()) {
                Molecule simplifiedmol = rxnmol.simplifyToMolecule();
                if (selmol instanceof RgMolecule && 
                    ((RgMolecule)selmol).getRoot() instanceof RxnMolecule) {
                    ((RgMolecule)selmol).setRoot(simplifiedmol);
                } else if (selmol instanceof RxnMolecule) {
                    selmol = simplifiedmol;
                }
            } else if (rxnmol.isSingleStepReaction() &&
                rxnmol.getReactionArrow(false) != null && 
                rxnmol.getReactionArrow(false).isSelected()) {
                //maintain original reaction as selection molecule
                rxnmol.getReactionArrow(false).setSelected(false);
            }
        }
		MDocument doc = new MDocument(selectionDoc);
		ColorSetUtil.copySets(doc, document);
		doc.setMainMoleculeGraph(selmol);

		for (int i = 0; i < doc.getObjectCount(); i++) {
			doc.getObject(i).setSelected(false);
		}
        
        deselectReactionArrow(mol, extraObjects);
        addExtraObjects(selectionDoc, extraObjects);
		
		return selmol;
	}
	
	private void removeUnselectedSgroup(Molecule mol) {
	    if (mol instanceof RgMolecule) {
            removeSgroups(((RgMolecule)mol).getRoot());
            for (IteratorFactory.RgComponentIterator it = new IteratorFactory(mol).createRgComponentIterator();
                it.hasNext(); removeSgroups(it.nextComponent())) {}
        }else {
            removeSgroups(mol);
        }
	}
	
	private void removeSgroups(Molecule mol) {
		// Runs backwards because ungrouping removes the S-group from the list. S-groups of type 0
		// or 1 are always kept. Any other type is ungrouped unless all its atoms are selected.
		for (int j = mol.getSgroupCount()-1; j >= 0; --j) {
			Sgroup sgroup = mol.getSgroup(j);
			if ((sgroup.getType() != 1) && 
			    (sgroup.getType() != 0) && 
				!isSelectedSgroup(sgroup)) {
    			mol.ungroupSgroup(sgroup);
			}
		}
	}
	
	private boolean isSelectedSgroup(Sgroup sgroup) {
		for (int i = sgroup.getAtomCount()-1; i >= 0; --i) {
			if (!sgroup.getAtom(i).isSelected()) {
				return false;
			}
		}
		// A multicenter S-group also needs its central atom selected, when it has one.
		if (sgroup instanceof MulticenterSgroup) {
			MolAtom missingAtom = ((MulticenterSgroup)sgroup).getCentralAtom();
			if (missingAtom != null) {
				return missingAtom.isSelected();
			}
		}
		return true;
	}
	
	public MSelectionDocument getSelectionDocument() {
		return selectionDoc;
	}
	
	public boolean isAllSelected() {
		MDocument cdoc = document;
		MDocument sdoc = selectionDoc;
		// Both the object count and the atom count over the graph union must match. Bond selection
		// is not compared.
		int cobnum = cdoc.getConnectedObjectCount();
		if (cobnum != sdoc.getObjectCount()) {
			return false;
		}

		MoleculeGraph cmol = cdoc.getMainMoleculeGraph().getGraphUnion();
		MoleculeGraph smol = sdoc.getMainMoleculeGraph().getGraphUnion();
		return cmol.getAtomCount() == smol.getAtomCount();
	}
	
	public void setCurfrag(MDocument doc) {
		if (curfrag != doc) {
			MDocument old = curfrag;
			curfrag = doc;
			// The previous fragment document is cleared after it is replaced.
			old.clear();
		}
	}

	public MDocument getCurfrag() {
		return curfrag;
	}
	
	public MolJoin getCurfragJoin() {
		return curfragJoin;
	}
	
	public void setCurfragJoin(MolJoin join) {
		curfragJoin = join;
	}

	public int getMoveMode() {
		return moveMode;
	}
	
	public void setMoveMode(int moveMode, boolean hold) {
		this.moveMode = moveMode;
		this.persistentMoveMode = hold;
		// Any change of move mode resets the rotation method to 0.
		rotMethod = 0;
	}

	public boolean isMoveModePersistent() {
		return persistentMoveMode;	
	}

	public SelectionMolecule getSelectionMolecule() {
		MDocument sdoc = selectionDoc;
		return (SelectionMolecule)sdoc.getMainMoleculeGraph();
	}
	
	public Set<MolAtom> getSetOfAllOrSelectedAtoms() {
	    Set<MolAtom> ret = new HashSet<MolAtom>();
	    MoleculeGraph mol = hasSelection() ? getSelectionMolecule() : getMol().getGraphUnion();  
	    for(int i = 0; i < mol.getAtomCount(); i++){
	        ret.add(mol.getAtom(i));
	    }
	    return ret; 
	}
}
