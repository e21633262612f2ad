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
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MolEditor implements Serializable, StereoConstants {
	private MDocument document;
	private MSelectionDocument selectionDoc;
	private MolPainter painter;
	private SketchMode sketchMode;
	public boolean bondrawMode;
	private transient DataOutputStream outputStream;
	
	/**
	 * Applies atom or bond edit code ec, where p1 is the index and p2 the new value. A p1 of -1
	 * edits index 0 of the piece instead of the current fragment. Returns whether anything
	 * changed, and only a change is historized.
	 */
	private boolean abEdit0(int ec, int p1, int p2) {
		Molecule workmol = getMol();
		Molecule curfrag = workmol;
		if (p1 == -1) { // not the current fragment: edit the piece
			curfrag = getPiece();
			p1 = 0;
		}
		boolean changed = false;
		synchronized (workmol.getLock()) {
			MoleculeGraph gunion = curfrag.getGraphUnion();
			MolAtom workatom = null;
			// The same p1 indexes both an atom and a bond. An index past either count leaves that
			// reference null, so the guarded cases do nothing.
			if (p1 < gunion.getAtomCount()) {
				workatom = gunion.getAtom(p1);
			}
			MolBond workbond = null;
			if (p1 < gunion.getBondCount()) {
				workbond = gunion.getBond(p1);
			}
			switch (ec) {
			case 20: // element
				if (workatom != null) {
					workatom.set(new MolAtom(p2));
					ungroupSgroupOf(workatom, true);
					changed = true;
					workatom.valenceCheck();
				}
				break;
			case 21: // isotope; bit 0x1000 marks the special isotope symbol
				if (workatom != null) {
					// The flag bit is stripped before setMassno so it never ends up in the mass
					// number. For example, p2 = 0x100D gives mass number 13 with the special
					// symbol preferred.
					boolean isSpecial = (p2 & 0x1000) != 0;
					p2 &= ~0x1000;
					workatom.setMassno(p2);
					workatom.setSpecIsotopeSymbolPreferred(isSpecial);
					ungroupSgroupOf(workatom, true);
					changed = true;
				}
				break;
			case 22: // charge
				if (workatom != null) {
					workatom.setCharge(p2);
					workatom.valenceCheck();
					ungroupSgroupOf(workatom, false);
					changed = true;
				}
				break;
			case 23: // radical
				if (workatom != null) {
					workatom.setRadical(p2);
					workatom.valenceCheck();
					ungroupSgroupOf(workatom, true);
					changed = true;
				}
				break;
			case 24: // R-group atom
				if (workatom != null) {
					// clear() wipes the repetition limits, so they are saved here and restored
					// afterwards.
					int min = workatom.getMinRepetitions();
					int max = workatom.getMaxRepetitions();
					workatom.clear();
					workatom.setMinRepetitions(min);
					workatom.setMaxRepetitions(max);
					workatom.setAtno(134);
					workatom.setMassno(0);
					workatom.setRgroup(p2);
					workatom.valenceCheck();
					ungroupSgroupOf(workatom, true);
					changed = true;
				}
				break;
			case 25: // chirality
				if (workatom != null && p2 != 0) {
					ungroupSgroupOf(workatom, true);
					// Whether the edit counts as a change depends on setChirality's result. A p2
					// of 0 is skipped entirely.
					changed = gunion.setChirality(p1, p2);
				}
				break;
			case 26: // atom map
				if (workatom != null && workatom.getAtomMap() != p2) {
					workatom.setAtomMap(p2);
					changed = true;
				}
				break;
			case 27:
				createLinkNode(ec, p1, p2);
				// Link node creation is not historized from here.
				changed = false;
				break;
			case 28:
				createLinkNode(ec, p1, p2);
				changed = false;
				break;
			case 29: // reaction stereo
				if (workatom != null && workatom.getReactionStereo() != p2) {
					ungroupSgroupOf(workatom, true);
					workatom.setReactionStereo(p2);
					changed = true;
				}
				break;
			// Only types 2 and 3 carry a group number. Type 2 in group 5 is encoded as 0x00050002,
			// and any other type keeps the high half 0 so it compares equal to a bare p2.
			case 30: // stereo group: type in the low 16 bits, number in the high 16 bits
				if (workatom != null) {
					int fsg = workatom.getStereoGroupType() & 0x0000FFFF;
					if (fsg == 2
							|| fsg == 3) {
						fsg |= workatom.getStereoGroupNumber() << 16 & 0xFFFF0000;
					}
					// An unchanged value skips the ungroup and the history step.
					if (fsg != p2) {
						ungroupSgroupOf(workatom, true);
						fsg = p2 & 0x0000FFFF;
						workatom.setStereoGroupType(fsg);
						if (fsg == 2
								|| fsg == 3) {
							workatom.setStereoGroupNumber(p2 >> 16);
						}
						changed = true;
					}
					// Runs whether or not the stereo group changed.
					invalidateNameTextBox();
				}
				break;
			case 31: // valence
				workatom.setValenceProp(p2);
				workatom.valenceCheck();
				changed = true;
				break;
			case 32:
				workatom.setQProp("X", p2);
				workatom.valenceCheck();
				changed = true;
				break;
			case 33:
				workatom.setQProp("D", p2);
				workatom.valenceCheck();
				changed = true;
				break;
			case 34:
				workatom.setQProp("H", p2);
				workatom.valenceCheck();
				changed = true;
				break;
			case 35:
				workatom.setQProp("h", p2);
				workatom.valenceCheck();
				changed = true;
				break;
			case 36:
				workatom.setQProp("R", p2);
				workatom.valenceCheck();
				changed = true;
				break;
			case 37:
				workatom.setQProp("r", p2);
				workatom.valenceCheck();
				changed = true;
				break;
			case 38:
				workatom.setQProp("a", p2);
				workatom.valenceCheck();
				changed = true;
				break;
			case 39:
				workatom.setQProp("s", p2);
				workatom.valenceCheck();
				changed = true;
				break;
			case 40:
				workatom.setQProp("rb", p2);
				workatom.valenceCheck();
				changed = true;
				break;
			case 41:
				workatom.setQProp("u", p2);
				workatom.valenceCheck();
				changed = true;
				break;
			case 42: // bond type
				if (workbond != null && workbond.getFlags() != p2) {
					ungroupSgroupOf(workbond);
					// setBondFlags may return another bond object, so its atoms are read from the
					// returned one.
					workbond = setBondFlags(workbond, p2);
					MolAtom a1 = workbond.getAtom1();
					MolAtom a2 = workbond.getAtom2();
					a1.valenceCheck();
					a2.valenceCheck();
					changed = true;
				}
			}
		}
		if (changed) {
			historize();
		}
		return changed;
	}
	
	/**
	 * When recording, opcode 10 and the edit code are written before the edit is applied.
	 * writeByte keeps only the low 8 bits of ec. A write failure is printed and the edit still
	 * runs.
	 */
	public synchronized boolean edit(int ec) {
		if (outputStream != null) {
			try {
				outputStream.writeByte(10);
				outputStream.writeByte(ec);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return edit0(ec);
	}
	
	/**
	 * Cases 10 to 15 return directly and are never historized. The other cases historize only when
	 * changed is true.
	 */
	public boolean edit0(int ec) {
		MDocument workdoc = document;
		Molecule workmol = getMol();
		boolean changed = false;
		synchronized (workmol.getLock()) {
			switch (ec) {
			case 10:
				reset0();
				return true;
			case 11:
				clearCurfrag();
				bondrawMode = false;
				return true;
			case 12:
				clearCurfrag();
				bondrawMode = false;
				// Recursive call for "select none". The molecule lock is reentrant, so holding it
				// here does not block.
				edit0(14);
				reset0();
				invokeSelectionChangedEvent();
				return true;
			case 13: // select all
				selectionDoc.clear();
				sketchMode.reset();
				MoleculeGraph gunion = workmol.getGraphUnion();
				selectionDoc.getMainMoleculeGraph().fuse(gunion);
				List objs = workdoc.getAllObjects();
				for (int i = objs.size() - 1; i >= 0; i--) {
					MObject obj = (MObject) objs.get(i);
					if (obj instanceof MChemicalStruct) {
						// The structure holding workmol is skipped because its atoms were already
						// fused into the main selection graph.
						if (((MChemicalStruct) obj).getMoleculeGraph() != workmol) {
							selectionDoc.addObject(obj);
						}
					} else {
						selectionDoc.addObject(obj);
					}
				}
				select();
				invokeSelectionChangedEvent();
				return true;
			case 14: // select none
				unselect();
				select();
				invokeSelectionChangedEvent();
				return true;
			case 15:
				MTextBox tb = getTheSelectedMTextBox();
				selectionDoc.clear();
				selectionDoc.setObjectContainingSelection(getDocument()
						.getObjectContainingSelection());
				if (tb != null) {
					selectionDoc.addObject(tb);
				}
				getDocument().selectAllObjects(false);
				selectionDoc.selectAllObjects(true);
				return true;
			case 16:
			case 17:
			case 18:
			case 19: // flips
				
				// Flips act on the selection when one exists, otherwise on the whole document.
				if (!selectionDoc.isEmpty()) {
					workdoc = selectionDoc;
				}

				if (!workdoc.isEmpty()) {
					CTransform3D t0 = new CTransform3D();
					DPoint3 center = workdoc.calcCenter(null);
					t0.setTranslation(-center.x, -center.y, -center.z);

					CTransform3D t = new CTransform3D();
					// Code 16 negates x and z, 17 negates y and z, 18 negates x only and 19
					// negates y only.
					if (ec != 16 && ec != 18) {
						t.m11 = -1; // negates y
					} else {
						t.m00 = -1; // negates x
					}
					if (ec == 16 || ec == 17) {
						t.m22 = -1; // negates z
					}
					// Translates to the center, mirrors, then translates back, so the center stays
					// in place.
					t.setTranslation(center);
					t.mul(t0);

					// The flip is wrapped between the painter's rotation and its inverse, so the
					// mirror axes follow the displayed orientation.
					t.mul(painter.getRTransformRef());
					painter.getInvRTransform(t0);
					t0.mul(t);
					workdoc.transform(t0);
					changed = true;
				}
				break;
			case 20: // delete selection
				if (!selectionDoc.isEmpty()) {
					deleteSelection();
					changed = true;
				}
				invokeSelectionChangedEvent();
				break;
			case 21: // clear all
				document.clear();
				selectionDoc.clear();
				restoreNonReactionIfPossible();
				reset0();
				// An empty document starts again from an unrotated view.
				setIdentityTransform(); 
				changed = true;
				invokeSelectionChangedEvent();
				break;
			case 22:
				changed = callBoolean("SgroupUtil.contractAll", null);
				break;
			case 23:
			case 24:
				changed = callBoolean("SgroupUtil.expandOrUngroupAll", new Integer(ec));
				break;
			case 25:
			case 26:
				changed = callBoolean("AtomMapper.mapAtoms", new Integer(ec));
				break;
			case 27:
			case 28:
			case 29:
				changed = callBoolean("AtomMapper.atomMappingMethod", new Integer(ec));
				break;
			case 30:
				changed = flipSelection();
				break;
			default:
				;
			}
		}
		if (changed) {
			historize();
		}
		return changed;
	}
	
	/**
	 * Deletes the selected objects and atoms.
	 * <p>In case of reactions, the components that lost atoms are split
	 * into their disconnected parts and the reaction is rebuilt.
	 */
	private void deleteSelection() {
		MDocument document = this.document;
		RxnMolecule mol = RxnMolecule.getReaction(getMol());

		List deleteboundAtoms = new ArrayList();
		List partiallyDeletedComponents = new ArrayList();
		// Deleting all the chemical objects and collect 
		// the boundary atoms and the partially deleted components.
		for (int i = selectionDoc.getObjectCount() - 1; i >= 0; i--) {
			MObject obj = selectionDoc.getObject(i);
			if (obj instanceof MChemicalStruct) {
				MoleculeGraph workgraph = ((MChemicalStruct) obj).getMoleculeGraph();
				for (int j = workgraph.getAtomCount() - 1; j >= 0; j--) {
					MolAtom atom = workgraph.getAtom(j);
					// Atoms are collected before removeAll empties the selection graph. Their
					// reaction components are looked up now, while the IDs can still be resolved.
					deleteboundAtoms.add(atom);
					if (mol != null) {
						long componentId = mol.getComponentID(atom);
						if (componentId != -1) {
							Molecule component = mol.getComponent(componentId);
							if (!partiallyDeletedComponents.contains(component)) {
								partiallyDeletedComponents.add(component);
							}
						}
					}
				}
				workgraph.removeAll();
			} else if (mol != null && obj instanceof MRArrow) {
				document.removeObject(obj); 
				// Removing the arrow turns the reaction back into a plain molecule where possible.
				simplifyToMolecule();
				restoreNonReactionIfPossible();
				rebuildReaction();
				selectionDoc.removeObject(obj);
			} else {
				removeObject(document, obj);
			}
		}
		// Deleting the atoms
		List originalAtoms = Arrays.asList(getMol().getAtomArray());
		List newAtoms = null;
		// ungrouping an sgroup may add new atoms to the molecule, these are deleted too
		for (int i = 0; i < deleteboundAtoms.size(); i++) { 
			MolAtom atom = (MolAtom) deleteboundAtoms.get(i);
			removeBrokenSgroup(atom);
			if (ungroupSgroupOf(atom, true)) {
				newAtoms = Arrays.asList(getMol().getAtomArray());
				for (int j = 0; j < newAtoms.size(); j++) {
					MolAtom newAtom = (MolAtom) newAtoms.get(j);
					if (!originalAtoms.contains(newAtom) && !deleteboundAtoms.contains(newAtom)) {
						deleteboundAtoms.add(newAtom);
					}
				}
				// Only atoms created by the latest ungroup are appended the next time.
				originalAtoms = newAtoms;
			}
			document.removeAtom(atom);
		}

		// Split the partially deleted components
		for (int i = partiallyDeletedComponents.size() - 1; i >= 0 && mol != null; i--) {
			Molecule component = (Molecule) partiallyDeletedComponents.get(i);
			long componentId = mol.getComponentID(component);
			if (componentId != -1) {
				mol.splitDisconnectedComponent(componentId);
			}
		}
		
		restoreNonReactionIfPossible();
		rebuildReaction();

		// Once the document is empty, the view transform is reset.
		if (document.isEmpty()) {
			setIdentityTransform();
		}
		reset0();
	}
	
	public void removeObject(MDocument doc, MObject obj) { 
		MObject objToRemove = obj;
		// an internally selected part is removed with its container, except for non-arrow polylines
		if (obj.isInternalSelectable()) {
			objToRemove = getContainerMObject(obj);
			if (objToRemove.getClass().getName().indexOf("MPolyline") != -1 && !((MPolyline) objToRemove).isArrow()) {
				objToRemove = obj;
			}
		}
		Sgroup sgroup = null;
		if (objToRemove instanceof MBracket) {
			// The bracket's sgroup is found before the bracket leaves the document.
			sgroup = findContainingSgroup((MBracket) objToRemove);
		}
		doc.removeObject(objToRemove);
		selectionDoc.removeObject(objToRemove);
		if (sgroup != null) {
			if (sgroup.getType() == 2) {
				((RepeatingUnitSgroup) sgroup).removeStarAtoms();
			}
			// Empty child sgroups of type 10 are ungrouped before their parent.
			for (int i = 0; i < sgroup.getChildSgroupCount(); i++) {
				if (sgroup.getChildSgroup(i).getType() == 10) {
					if (sgroup.getChildSgroup(i).isEmpty()) {
						getMol().ungroupSgroup(sgroup.getChildSgroup(i), 0);
					}
				}
			}
			getMol().ungroupSgroup(sgroup, 0);
		}
		if (RxnMolecule.getReaction(getMol()) != null && objToRemove instanceof MRArrow) {
			restoreNonReactionIfPossible();
			rebuildReaction();
			simplifyToMolecule();
		}
	}
	
	/**
	 * Removes the multicenter sgroup that is broken by deleting the given atom.
	 */
	public void removeBrokenSgroup(MolAtom fromAtom) {
		MoleculeGraph mol = fromAtom.getParent();
		if (mol != null && mol instanceof Molecule) {
			Molecule umol = (Molecule) mol;
			// Atom number 137 is the multicenter atom itself. Deleting it dissolves its whole
			// multicenter sgroup.
			if (fromAtom.getAtno() == 137) { // multicenter atom
				umol.ungroupSgroup(umol.findContainingMulticenterSgroup(fromAtom));
			} else {
				Sgroup sgroup = umol.findSmallestSgroupContaining(fromAtom);
				// A multicenter sgroup left with only one atom is dissolved.
				if (sgroup instanceof MulticenterSgroup && sgroup.getAtomCount() == 1) {
					umol.ungroupSgroup(sgroup);
				}
			}
		}
	}
	
	public boolean hasMappedAtom() {
		boolean result = false;

		// Checks the selection when it has atoms, otherwise the whole molecule. Only a map number
		// above 0 counts.
		MoleculeGraph mgraph = selectionDoc.getMainMoleculeGraph();
		if (mgraph == null || mgraph.isEmpty()) {
			mgraph = getMol();
		}

		for (int i = 0; !result && i < mgraph.getAtomCount(); i++) {
			if (mgraph.getAtom(i).getAtomMap() > 0) {
				result = true;
			}
		}

		return result;
	}
	
	public boolean hasContractableOrExpandableSgroup(boolean isContract) {
		boolean result = false;

		Molecule workmol = getMol();
		MoleculeGraph mgraph = selectionDoc.getMainMoleculeGraph();
		if (workmol.getSgroupCount() != 0) {
			// With no selected atoms, any expandable or contractable sgroup in the molecule
			// qualifies. Otherwise only sgroups of selected atoms count, and a selected SgroupAtom
			// counts as expandable.
			if (mgraph.isEmpty()) {
				Sgroup sgroup = workmol.findExpandableSgroup();
				boolean expandableSgroup = sgroup != null;
				sgroup = workmol.findContractableSgroup();
				boolean contractableSgroup = sgroup != null;
				result = (expandableSgroup && !isContract)
						|| (contractableSgroup && isContract);
			} else {
				boolean expandableSgroupAtom = false;
				boolean contractableSgroupAtom = false;
				for (int i = 0; i < mgraph.getAtomCount(); i++) {
					MolAtom ma = mgraph.getAtom(i);
					if (ma instanceof SgroupAtom) {
						expandableSgroupAtom = true;
						continue;
					}
					Sgroup sgroup = workmol.findSgroupContaining(ma);
					if (sgroup == null) {
						continue;
					}
					if (sgroup instanceof Expandable) {
						expandableSgroupAtom |= !((Expandable) sgroup).isExpanded();
					}
					if (sgroup instanceof Expandable) {
						contractableSgroupAtom |= ((Expandable) sgroup).isExpanded();
					}
				}
				result = (expandableSgroupAtom && !isContract)
						|| (contractableSgroupAtom && isContract);
			}
		}

		return result;
	}

	public boolean hasUngroupableGroup() {
		return hasUngroupableGroup(getSetOfAllOrSelectedAtoms());
	}

	public boolean hasUngroupableGroup(Set atoms) {
		Molecule mol = getMol();
		if (mol instanceof RgMolecule && ((RgMolecule) mol).hasRgroupContainedBy(atoms)) {
			return true;
		}
		Iterator iter = atoms.iterator();
		while (iter.hasNext()) {
			MolAtom atom = (MolAtom) iter.next();
			if (atom instanceof SgroupAtom) {
				return true;
			}
			Sgroup sgroup = mol.findSgroupContaining(atom);
			// Data and multicenter sgroups cannot be ungrouped this way. An R-group contained in
			// the atoms already counts.
			if (sgroup != null && !(sgroup instanceof DataSgroup) // exclude
																			// data sgroups
					&& !(sgroup instanceof MulticenterSgroup)) {// exclude multicenter
																// sgroups also
				return true;
			}
		}
		return false;
	}
	
	private ArrayList<MBracket> getBrackets() {
		List objectList = selectionDoc.getAllObjects();

		ArrayList<MBracket> brackets = new ArrayList<>();
		if (objectList.size() == 0) { // empty arrayList
			return brackets;
		}

		for (int i = 0; i < objectList.size(); i++) {
			if (objectList.get(i) instanceof MBracket) {
				MBracket mb = (MBracket) objectList.get(i);
				// Only brackets with orientation 4 are collected.
				if (mb.getBracketOrientation() == 4) {
					brackets.add((MBracket) objectList.get(i));
				}
			}
		}
		return brackets;
	}

	public boolean isBracketMergePossible() {
		ArrayList brackets = getBrackets();
		if (brackets.size() != 2) {
			return false;
		}
		Sgroup sgroup1 = findContainingSgroup((MBracket) brackets.get(0));
		Sgroup sgroup2 = findContainingSgroup((MBracket) brackets.get(1));
		if (sgroup1 != sgroup2) {
			return false;
		}
		// A merge needs exactly two such brackets belonging to the same sgroup of type 2.
		return sgroup1 != null && sgroup1.getType() == 2;
	}

	public Sgroup findContainingSgroup(MBracket bracket) {
		// Brackets and sgroups live in the document molecule, so the search never looks at the
		// selection copy. The first sgroup that owns an equal bracket wins.
		Molecule mol = getMol(); // not selectionmol !!
		for (int i = 0; i < mol.getSgroupCount(); i++) {
			Sgroup sg = mol.getSgroup(i);
			ArrayList brackets = sg.getBrackets();
			if (brackets != null) {
				for (int j = 0; j < brackets.size(); j++) {
					if (((MBracket) brackets.get(j)).equals(bracket)) {
						return sg;
					}
				}
			}
		}
		return null;
	}

	public Sgroup findContainingSgroup(MolAtom[] atoms) {
		Molecule mol = getMol(); // not selectionmol !!
		for (int i = 0; i < mol.getSgroupCount(); i++) {
			Sgroup sg = mol.getSgroup(i);
			// Matches only an sgroup whose atom count equals the array length and that contains
			// every given atom.
			if (sg.getAtomCount() == atoms.length) {
				boolean allcontained = true;
				for (int j = 0; j < atoms.length && allcontained; j++) {
					allcontained &= sg.indexOf(atoms[j]) >= 0;
				}
				if (allcontained) {
					return sg;
				}
			}
		}
		return null;
	}
	
	public boolean isSgroupCreationPossible() {
		MoleculeGraph mol = selectionDoc.getMainMoleculeGraph();
		int atomCount = mol.getAtomCount();
		// An empty selection is refused. Otherwise all selected atoms must share one parent graph.
		boolean result = atomCount != 0;
		MoleculeGraph molgraph0 = null;
		for (int i = 0; i < atomCount && result; i++) {
			MoleculeGraph molgraph1 = mol.getAtom(i).getParent();
			if (molgraph0 == null) { // 1st atom
				molgraph0 = molgraph1;
			}
			if (molgraph0 != molgraph1) {
				// two or more atoms belong to different molecules
				result = false;
			}
		}
		return result;
	}
	
	public Object getDataSgroupObject(Object whereFrom) {
		Object sgroupObj = null;

		MSelectionDocument mdoc = whereFrom instanceof MSelectionDocument ? (MSelectionDocument) whereFrom : null;

		// With two objects, the second one decides: a bracket of an existing sgroup when no atoms
		// are selected, or a rectangle point, which yields its parent rectangle. With one object,
		// a single atom is preferred over a single bond.
		if (mdoc.getObjectCount() == 2) {
			if (mdoc.getObject(1) instanceof MBracket
					&& mdoc.getMainMoleculeGraph().getAtomCount() == 0
					&& findContainingSgroup((MBracket) mdoc.getObject(1)) != null) {
				sgroupObj = mdoc.getObject(1);
			} else if (mdoc.getObject(1) instanceof MRectanglePoint) {
				sgroupObj = ((MRectanglePoint) mdoc.getObject(1)).getParentRect();
			}
		} else if (mdoc.getObjectCount() == 1) {
			if (mdoc.getMainMoleculeGraph().getAtomCount() == 1) {
				sgroupObj = mdoc.getMainMoleculeGraph().getAtom(0);
			} else if (mdoc.getMainMoleculeGraph().getBondCount() == 1) {
				sgroupObj = mdoc.getMainMoleculeGraph().getBond(0);
			}
		}
		return sgroupObj;
	}
	
	public boolean isDataSgroupCreationPossible(MSelectionDocument mdoc) {
		Object sgroupObj = getDataSgroupObject(mdoc);

		int numberOfItems = 0; // unused
		boolean singleBracketOrPolyline = false;
		boolean singleAtomOrBond = false;
		// The editor's own selection with no single target still allows creation.
		if (mdoc == getSelectionDocument()
				&& sgroupObj == null) {
			singleAtomOrBond = true;
		} else if (sgroupObj != null
				&& (sgroupObj instanceof MBracket || sgroupObj instanceof MRectanglePoint)) {
			singleBracketOrPolyline = true;
		} else {
			singleAtomOrBond = sgroupObj instanceof MolAtom || sgroupObj instanceof MolBond;
		}

		return singleAtomOrBond || singleBracketOrPolyline;
	}

	public boolean isAutoAtomMappingPossible() {
		return true;
	}

	public boolean hasDataSgroup() { // has selected or pointed dataGroup
		return (getCurrentDataSgroup() != null);
	}

	public DataSgroup getCurrentDataSgroup() {// possible to have selection and
												// pointedGroup, return with: S
												// then P
		DataSgroup sgroup = getSelectedDataSgroup();
		if (sgroup == null) {
			sgroup = getPointedDataSgroup();
		}
		return sgroup;
	}
}
