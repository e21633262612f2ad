/*
 * Runs the sketch mode in which a template molecule follows the pointer and is merged into the
 * editor's molecule. Pointer moves rebuild a preview of where the template would attach: spiro on
 * an atom, a new bond ending in the template, fusion onto a bond for symmetric rings, or
 * attachment of a superatom. Button presses and releases commit the preview through joins and
 * return to the parent mode. Shift changes toggle sgroup contraction in a child mode or hand
 * control back. The methods share the `molecule` field and the editor's piece, pointed object and
 * `atomBranchPiece`, all of which buttonUp and pointerMove read and reset.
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
	 * Template placed by this mode; it is transient because writeObject and readObject store it
	 * themselves.
	 */
	protected transient Molecule molecule;
	/**
	 * Mode to return to when the button or Shift is released; only the package-private constructor
	 * sets it, so it is null otherwise.
	 */
	private SketchMode parentSketchMode = null;

	public MoleculeSM(MolEditor editor, Molecule molecule) {
		super(editor);
		this.molecule = molecule;
	}

 	/**
 	 * Used by modkeyChange to create a temporary mode holding a toggled copy of the template that
 	 * hands control back to parentMode.
 	 */
 	MoleculeSM(SketchMode parentMode, Molecule molecule) {
 		this(parentMode.getEditor(), molecule);
 		parentSketchMode = parentMode;
 	}

	/**
	 * Deep-clone copy constructor.
	 */
	public MoleculeSM(MoleculeSM mol) {
		super(mol);
		// cloneMol copies the owning document when there is one, so the copy keeps its document
		// context instead of being a bare molecule.
		this.molecule = cloneMol(mol.molecule);
	}

	protected MoleculeSM(MolEditor editor) {
		super(editor);
	}

	/**
	 * Compares molecule identity rather than structure, so two modes holding equal but distinct
	 * clones are not treated as equal.
	 */
	public boolean containedObjectEquals(SketchMode mode) {
		return mode != null && mode instanceof MoleculeSM && ((MoleculeSM)mode).molecule == molecule;
	}

	public Object clone() {
		return new MoleculeSM(this);
	}

	/**
	 * Returns a variant for the editor's dimension that is cached in the template's properties. On
	 * a cache miss, a "mol3dcmd" or "mol2dcmd" property builds the variant from a clone and stores
	 * it. Without either property the template itself is returned.
	 */
	public Molecule getMol() {
		Molecule mol = molecule;
		int dim = getEditor().getMolDim();
		MPropertyContainer props = mol.properties();
		// Example: with editor dimension 3 the lookup key is "mol3d", and with any other dimension
		// it is "mol2d".
		Molecule ret = (Molecule)props.getObject(dim == 3? "mol3d": "mol2d");
		if (ret != null)
			return ret;

		String cmd = props.getString(dim == 3? "mol3dcmd": "mol2dcmd");
		if (cmd != null) {
			cmd = cmd.trim();
			ret = mol.cloneMolecule();
			if (dim == 3) {
				if (cmd.equals("clean"))
					ret.clean(3, null);
				// The clone is cached even when the command is not "clean", so an unknown 3D
				// command yields an unmodified copy that later calls reuse.
				props.setObject("mol3d", ret);
			} else {
				// "z=0" flattens every atom onto the plane and marks the copy two-dimensional,
				// while "clean" recomputes 2D coordinates instead.
				if (cmd.equals("z=0")) {
					for (int i = 0; i < ret.getAtomCount(); ++i)
						ret.getAtom(i).setZ(0);
					ret.setDim(2);
				} else if (cmd.equals("clean"))
					ret.clean(2, null);
				props.setObject("mol2d", ret);
			}
		}
		return ret == null? molecule: ret;
	}

	public void setMol(Molecule mol) {
		molecule = mol;
	}

	public void moveTo(DPoint3 p) {
		moveTo(p, molecule);
	}

	public static Molecule cloneMol(Molecule m) {
		MDocument d = m.getDocument();
		return d != null ? (Molecule)((MDocument)d.clone()).getMainMoleculeGraph() : (Molecule)m.clone();
	}

	/**
	 * Translates by the target minus the current location, for example location (1,2,0) and target
	 * (4,6,0) give (3,4,0). The whole document is moved when present so its other objects stay
	 * aligned. Atom corners are then shifted in x and y only.
	 */
	public static void moveTo(DPoint3 p, Molecule mol) {
		MDocument doc = mol.getDocument();
		CTransform3D tr3d = new CTransform3D();
		DPoint3 l = mol.getLocation();
		tr3d.setTranslation(p.x - l.x, p.y - l.y, p.z - l.z);
		if(doc == null) mol.transform(tr3d);
		else doc.transform(tr3d);
		for (int i = 0; i < mol.getAtomCount(); ++i)
			mol.getAtom(i).moveCorners(p.x - l.x, p.y - l.y);
	}

	/**
	 * Decides whether the template floats freely or snaps to the structure. A single bond floats
	 * only while bonds are dragged along. Superatoms with one free legal attach atom, and
	 * symmetric rings, float only when no atom or bond is near the pointer. All other templates
	 * always float.
	 */
	public boolean isFloatingObjectPainted() {
		MolBond b = molecule.isBond()? molecule.getBond(0): null;
		if (!super.isFloatingObjectPainted() || b != null && !getEditor().isBondDraggedAlong())
			return false;
		boolean ret = molecule.isSgroup() ?
			        (molecule.getSgroup(0) instanceof SuperatomSgroup
			                &&
			        ((SuperatomSgroup)molecule.getSgroup(0)).getFreeLegalAttachAtoms().length != 1)
			        : !( molecule.isRing() && molecule.isSymmetric() );
		return ret || !isAtomOrBondPointed(getEditor().getPiece());
	}
	
	/**
	 * Pointing is disabled while the template floats, because the atom and bond previews only make
	 * sense when it snaps.
	 */
	public boolean canPointToAtom() {
		return !isFloatingObjectPainted();
	}
	
	public boolean canPointToBond() {
		return !isFloatingObjectPainted();
	}

	public void hilitJoins(MolJoin mJoin, MolPainter blowPainter, MoleculeGraph curfragPrint, MoleculeGraph mTmp, double scale, Graphics2D g) {
		if (isFloatingObjectPainted())
			mJoin.hilitJoins(blowPainter, curfragPrint, mTmp, scale, g);
	}

	/**
	 * A floating template is dropped with putPiece. Otherwise a symmetric ring over a plain atom
	 * gets a spiro or bond-plus-ring preview. A ring over a bond only enables full painting,
	 * because buttonUp performs the fusion. A sgroup over a non-branchable atom with several bonds
	 * gets a sprout preview. The method returns 1 on every path.
	 */
	public int buttonDown(boolean potentialTripleClick, int modifiers) {
		MolEditor ed = getEditor();
		ed.edit0(14);
		if (isFloatingObjectPainted()) {
			ed.putPiece();
		}
		else {
		    ed.pntAB(false);
		    Molecule curfrag = ed.getPiece().cloneMolecule();
		    PointedObject cp = ed.getPointedObject();
		    if( cp != null && (cp instanceof AtomPO) && molecule.isRing() && molecule.isSymmetric() && curfrag.isRing() ) {
		        MolAtom a = ((AtomPO)cp).getAtom();
                if ( a != null && !(a instanceof SgroupAtom) ) {
                    boolean branchable = true;
                    if ( !ed.isBranchable(a) )
                        branchable = false;
                    // The editor molecule's lock is held while atom positions are read and the
                    // preview is built from them.
                    synchronized (ed.getMol().getLock()) {
                    	// Spiro is chosen when Shift is held or the atom is terminal, since a
                    	// terminal atom has room for a ring sharing that atom.
                    	if ((modifiers & InputEvent.SHIFT_MASK) != 0 || a.getBondCount() == 1) {
                    		prepareSpiroDrawingOfSymmetricRing(curfrag, a, branchable);
                    	} else {
                    		// Atom 0 of the result copies the pointed atom, and atom 1 is a new
                    		// atom one bond length away where the ring is attached.
                    		Molecule delta = createBondmolFromAtoms(a, null);
                    		CTransform3D tr3d = ed.getPainter().getRTransformRef();
                    		mergeRingWithAtom(delta, curfrag, delta.getAtom(1), tr3d);
                    		ed.showPossibleMolecule(delta, branchable);
	 	    	        }
                    	ed.setPaintOnlyShowMolecule(false);
                    }
                }
		    } else if( cp != null && ( (cp instanceof BondPO) && (( molecule.isRing() && molecule.isSymmetric() ) ) ) ) {
		        ed.setPaintOnlyShowMolecule(false);
		    } else if( cp != null && (cp instanceof AtomPO) && molecule.isSgroup() ) {
	    	    MolAtom a = ((AtomPO)cp).getAtom();
                if ( a.getBondCount() > 1 && !ed.isBranchable(a)) {
                	Molecule delta = prepareSproutDrawingOfSgroup(a);
        			if(delta != null) {
                        ed.showPossibleMolecule(delta, false);
        			}
		        }
                ed.setPaintOnlyShowMolecule(false);

		    }
		}
		return 1;
	}

	public int buttonUp(int modifiers, boolean historize) {
		MolEditor ed = getEditor();
		// Historizing stays off until the end, so the merge and the return to the parent mode are
		// recorded as one step. The early return for persistent move mode switches it back on.
		boolean historizeEnabled = ed.setHistorizeEnabled(false);

		// In persistent move mode the release changes nothing and returns 0, while every other
		// path returns 2.
		if (ed.isMoveModePersistent()) {
			ed.setHistorizeEnabled(historizeEnabled);
			return 0;
		}
		synchronized (ed.getMol().getLock()) {
			PointedObject pob = ed.getPointedObject(); 
			// A symmetric ring released on a bond is fused onto that bond in the editor molecule.
			// A pending atomBranchPiece is then moved to the pointer and restored as the piece.
			if( pob != null && ( (pob instanceof BondPO) && (( molecule.isRing() && molecule.isSymmetric() ) ) ) ) {
			    Molecule m = ed.getMol();
			    Molecule ring = molecule.cloneMolecule();
			    CTransform3D tr3d = ed.getPainter().getRTransformRef();
                mergeRingWithBond(m, ring, ((BondPO)pob).getBond(), tr3d);
                if ( ed.atomBranchPiece != null) {
		            ed.atomBranchPiece.moveTo(ed.getPointerPos());
			        ed.setPiece0(ed.atomBranchPiece, null);
			        ed.atomBranchPiece = null;
				}
                ed.clearShowMolecule();
            } else if ( ed.atomBranchPiece != null && (pob = ed.getPointedObject()) != null
            	            && (pob instanceof AtomPO) ) {
                ed.endShowMoleculeDrawing();
                pointerMove(modifiers);
            }else if (ed.isDragged() && !ed.getCurfrag().isEmpty()) {
				// A dragged, non-empty fragment is joined at its computed join point using join
				// mode 1.
				ed.join(ed.getCurfragJoin(), ed.getCurfrag(), 1);
				ed.restoreNonReactionIfPossible();
			}
			// This cleanup runs after whichever branch applied, including when none did, so the
			// next gesture starts from a clear state.
			ed.clearCurfrag();
			ed.setMoveMode(0, false);
			ed.jointAtom = null;
		}
		// Without Shift the parent mode is resumed at the template's current location; with Shift
		// held this mode stays active.
		if ((modifiers & InputEvent.SHIFT_MASK) == 0) {
			if (parentSketchMode != null) {
				parentSketchMode.moveTo(molecule.getLocation());
				ed.setSketchMode(parentSketchMode, false, true);
				ed.command(1, modifiers);
			}
		}
		ed.setHistorizeEnabled(historizeEnabled);
		// The single historize call runs after the flag is restored, so the whole release is
		// recorded as one undo step.
		if(historize)ed.historize();
		return 2;
	}

	/**
	 * Rebuilds the attachment preview for the current pointer position and returns true on every
	 * path. When the template floats, pointing is cleared and a pending branch piece is restored
	 * as the piece.
	 */
	public boolean pointerMove(int modifiers) {
		MolEditor ed = getEditor();
		PointedObject cp;
		ed.pntAB(false);
		if (isFloatingObjectPainted()) {
            ed.setPointedObject(null);
			if ( ed.atomBranchPiece != null) {
			    ed.atomBranchPiece.moveTo(ed.getPointerPos());
                ed.setPiece0(ed.atomBranchPiece, null);
                ed.atomBranchPiece = null;
                ed.clearShowMolecule();
			}
		} else {
		    cp = ed.getPointedObject();
		    Molecule curfrag = ed.getPiece().cloneMolecule();
		    if( cp != null && ( (cp instanceof AtomPO)
		    	 && ( ( molecule.isRing() && molecule.isSymmetric() )
		    	 || molecule.isSgroup() ) ) ) {
    		    MolAtom a = ((AtomPO)cp).getAtom();
    		    // Atoms that cannot branch and sgroup atoms get no preview; the preview shown
    		    // before is cleared.
    		    if ( ( molecule.isRing() && molecule.isSymmetric() ) && curfrag.isRing() ) {
        		    if ( !ed.isBranchable(a) || a instanceof SgroupAtom )
        		        ed.clearShowMolecule();
        		    else {
        		        if ( (modifiers & InputEvent.SHIFT_MASK) != 0 || a.getBondCount() == 1 ) {
							prepareSpiroDrawingOfSymmetricRing(curfrag, a, true);
        		        } else {
        		            Molecule delta = createBondmolFromAtoms(a, null);
        	                CTransform3D tr3d = ed.getPainter().getRTransformRef();
                		    mergeRingWithAtom(delta, curfrag, delta.getAtom(1), tr3d);
        		            ed.showPossibleMolecule(delta, true);
        	            }
        		    }
    		    } else if( molecule.isSgroup() ) {
    		    	if(!ed.isBranchable(a)) {
    					return true;
    				}
    				Molecule ring = molecule.cloneMolecule();
    				Sgroup s = ring.getSgroup(0);
    				if(s instanceof SuperatomSgroup) {
    					SuperatomSgroup ss = (SuperatomSgroup)s;
    					if(ss.getFreeLegalAttachAtoms().length != 1) {
    						return true;
    					}
	    				if(a.getBondCount() > 1) {
							if(prepareSproutDrawingOfSgroup(a) == null) {
								return true;
							}
	    				} else if(a.getBondCount() == 1) {
							prepareSpiroDrawingOfSgroup(a);
	    				}
    				}
    		    }
            } else if ( cp != null && ( (cp instanceof BondPO) && (( molecule.isRing() && molecule.isSymmetric() ) ) ) ) {
                // A bondra csak akkor lehet, ha gyuru vagy !!
                MolBond bond = ((BondPO)cp).getBond();
                CTransform3D tr3d = ed.getPainter().getRTransformRef();
                Molecule m = ed.getMol();

                MolAtom[] ringAtoms = sortRingAtoms(curfrag);
                MolBond[] ringBonds = sortRingBonds(curfrag, ringAtoms);
                MolBond b2 = ringBonds[0];
                // The ring's first sorted bond is replaced by a reversed copy when its direction
                // opposes the pointed bond, so BondMerger overlays matching ends.
                if (BondMerger.areInOppositeDirection(bond, b2, tr3d))
                    b2 = new MolBond(b2.getAtom2(), b2.getAtom1(), b2.getFlags());
                BondMerger bm = new BondMerger(bond, b2, tr3d);
                CTransform3D tr = bm.getTransform();
                curfrag.transform(tr);

                // The badness sits in a one-element array so tryMirror can lower it, and the saved
                // coordinates let tryMirror undo a flip that does not help.
                double badness[] = new double[1];
                badness[0] = CleanUtil.calcBadness(m, curfrag, null, null);
                double savedCoords[] = CleanUtil.createSavedCoordsArray(curfrag);
                CleanUtil.saveCoords(curfrag, savedCoords);
                tryMirror(badness, m, curfrag, bond, savedCoords);
                ed.showPossibleMolecule(curfrag, true);

            }else if(cp != null && cp instanceof BondPO) {
                ed.clearShowMolecule();
            }
		}
		return true;
	}

	public boolean pointerDrag(int modifiers) {
		MolEditor ed = getEditor();

		// Dragging from an atom starts possible-molecule drawing; otherwise the fragment is moved
		// or rotated, and false is returned if that does nothing.
		if(ed.getPointedObject() instanceof AtomPO) { 
	        return ed.beginPossibleMoleculeDrawing(modifiers);
		} else
		if (ed.moveOrRotateCurfrag(true, modifiers)) {
			return true;
		}
		return false;
	}

	public boolean pointerCopyDrag(int modifiers) {
		return true;
	}

	/**
	 * On Shift release, the parent mode resumes or the preview refreshes, or the molecule is
	 * rotated to a 15-degree line when bit 0x10 is set. On Shift press, a template with sgroups is
	 * replaced by a child mode holding a toggled copy. Returns 1 when the change was handled and 0
	 * otherwise.
	 */
	public int modkeyChange(int newModifiers) {
		MolEditor ed = getEditor();
		int oldModifiers = ed.getModifiers();
		if ((newModifiers & InputEvent.SHIFT_MASK) == 0 && (oldModifiers & InputEvent.SHIFT_MASK) != 0) {
		    if ( (newModifiers & 0x10) == 0 ) {
		        if (parentSketchMode != null) {
		            parentSketchMode.moveTo(molecule.getLocation());
		            ed.setSketchMode(parentSketchMode, false, true);
		            ed.command(1, newModifiers);
		            return 1;
		        } else {
		            pointerMove(newModifiers);
		            return 1;
		        }
		    } else {
                ed.rotateCurrentMoleculeTo15DegreesLine();
                return 1;
		    }
		} else if ((newModifiers & InputEvent.SHIFT_MASK) != 0 && (oldModifiers & InputEvent.SHIFT_MASK) == 0) {
		    ed.clearIndexesToRot();
			if (molecule.getSgroupCount() > 0) {
				if ((newModifiers & 0x10) != 0)
				    return 0;
				Molecule mol2 = molecule.cloneMolecule();
				// The copy is contracted when possible and expanded otherwise, and "sgroupstate"
				// records which was done.
				if (mol2.contractSgroups()) {
					mol2.setProperty("sgroupstate", "contract");
				} else {
					mol2.expandSgroups();
					mol2.setProperty("sgroupstate", "expand");
				}
				// The location is first set to the copy's own center, so moveTo puts that center
				// where the original template sat.
				DPoint3 pp = new DPoint3();
				mol2.calcCenter(pp);
				mol2.setLocation(pp);
				mol2.moveTo(molecule.getLocation());
				// This mode becomes the child's parent, so releasing Shift in the child returns
				// here.
				ed.setSketchMode(new MoleculeSM(this, mol2), false, true);
				return 1;
			} else if ((newModifiers & 0x10) == 0) {
			    pointerMove(newModifiers);
			    return 1;
			} else {
			    return 0;
			}
		}
		return 0;
	}
	
    /**
     * Ring atom 0 is given atomic number 0 and translated onto the pointed atom, so the ring
     * shares that atom. The ring is only translated, never rotated.
     */
    private void prepareSpiroDrawingOfSymmetricRing(Molecule curfrag, MolAtom atom, boolean branchable) {
        MolEditor ed = getEditor();
        DPoint3 p = atom.getLocation();
        CTransform3D tr3d = new CTransform3D();
        MolAtom a = curfrag.getAtom(0);
        a.setAtno(0);
        DPoint3 p2 = a.getLocation();
        tr3d.setTranslation(p.x - p2.x, p.y - p2.y, p.z - p2.z);
        curfrag.transform(tr3d);
        ed.showPossibleMolecule(curfrag, branchable);
    }

    /**
     * Builds a one-bond molecule from a clone of a1 with atomic number 0 to a2, placing a2 at a1's
     * position plus the desired bond length along x. A supplied a2 is moved by this call, and a
     * new atom at the origin is used when a2 is null.
     */
    private Molecule createBondmolFromAtoms(MolAtom a1, MolAtom a2) {
        MolAtom newA1 = (MolAtom)a1.clone();
        newA1.setAtno(0);
	    if( a2 == null )
	        a2 = new MolAtom(0, 0,0 , 0);
	    Molecule delta = BondSM.createBondMol(1, newA1, a2);

	    // The desired length is taken from the template's first bond, so the template must contain
	    // at least one bond.
	    double length = molecule.getDesiredLength(molecule.getBond(0));
	    double x = newA1.getX();
	    double y = newA1.getY();
	    double z = newA1.getZ();
	    a2.setXYZ(x + length, y, z);
	    return delta;
    }
    
	/**
	 * Works on a clone of the template: its superatom is contracted and becomes the far end of a
	 * new bond from a1, and the result is shown as a preview. Returns null when the first sgroup
	 * is not a superatom.
	 */
	private Molecule prepareSproutDrawingOfSgroup(MolAtom a1) {
        MolEditor ed = getEditor();
		Molecule fragBackup = molecule.cloneMolecule();
		Sgroup s = fragBackup.getSgroup(0);
		if(s instanceof SuperatomSgroup) {
			SuperatomSgroup ss = (SuperatomSgroup)s;
			ss.contract(0);

			Molecule delta = createBondmolFromAtoms(a1, ss.getSuperAtom());
			ed.showPossibleMolecule(delta, true);

            Molecule mol = ed.getMol().cloneMolecule();
			Molecule curfrag = delta.cloneMolecule();
			SuperatomSgroup ssFragment = (SuperatomSgroup)curfrag.getSgroup(0);
			
            CTransform3D tr3d = ed.getPainter().getRTransformRef();
            // The join runs on copies of the editor molecule and the fragment, leaving the
            // editor's structure unchanged. Only its effect on the fragment's attach atoms decides
            // how the preview is expanded.
            new MolJoin(mol, curfrag, ed.getStickdst(), ed.getMergedst(), null, tr3d).join(curfrag, 4);
			if(ssFragment.getAttachAtoms().length != 1) {
				delta.expandSgroups();
				return delta;
			}
			ssFragment.expandOther(0, delta);
			return delta;
		}
		return null;
	}

	private void prepareSpiroDrawingOfSgroup(MolAtom a) {
        MolEditor ed = getEditor();
		Molecule fragBackup = molecule.cloneMolecule();
		Sgroup s = fragBackup.getSgroup(0); 
		if(s instanceof SuperatomSgroup) {
			SuperatomSgroup ss = (SuperatomSgroup)s;
			ss.contract(0);

			// The contracted superatom is placed on the pointed atom, and the same trial join on
			// copies is followed by expandOther on the previewed molecule.
			ss.getSuperAtom().setLocation(a.getLocation());
			ed.showPossibleMolecule(fragBackup, true, true);

            Molecule mol = ed.getMol().cloneMolecule();
			Molecule curfrag = fragBackup.cloneMolecule();
			SuperatomSgroup ssFragment = (SuperatomSgroup)curfrag.getSgroup(0);
			
            CTransform3D tr3d = ed.getPainter().getRTransformRef();
            new MolJoin(mol, curfrag, ed.getStickdst(), ed.getMergedst(), null, tr3d).join(curfrag, 4);
			ssFragment.expandOther(0, fragBackup);
			
    	}
	}
	
	private boolean isAtomOrBondPointed(MoleculeGraph delta) {
		MolEditor ed = getEditor();
		Molecule mol = ed.getMol();
		// The search radius is 1.54 stick distances, for example 15.4 for a stick distance of 10.
		// Atoms are searched with both flag values, then bonds, in screen coordinates under the
		// painter transform.
		double range = ed.getStickdst() * 1.54;
		MolAtom[] atoms = mol.getAtomArray();
		CTransform3D tr3d = ed.getPainter().getRTransformRef();
		DPoint3 sp = ed.getScreenPointerPos();
		double pX = sp.x;
		double pY = sp.y; 
		if (MolJoin.findNearAtom(atoms, pX, pY, range, true, tr3d) != null)
			return true;
		if (MolJoin.findNearAtom(atoms, pX, pY, range, false, tr3d) != null)
			return true;
		if (MolJoin.findNearBond(mol.getBondArray(), pX, pY, range, tr3d) != null)
			return true;
		return false;
	}

    /**
     * Ring atom 0 is translated onto a, then the ring is rotated about z around a's position. That
     * position is where atom 0 lands, so the pair acts as one placement. The ring is then joined
     * into mol with join mode 5.
     */
    private void mergeRingWithAtom(Molecule mol, MoleculeGraph ring, MolAtom a, CTransform3D tr3d) {
        MolAtom na = ring.getAtom(0);
        DPoint3 p = na.getLocation();
        DPoint3 p2 = a.getLocation();
        CTransform3D t = new CTransform3D();
        CTransform3D t2 = new CTransform3D();
        t.setTranslation(p2.x - p.x, p2.y - p.y, p2.z - p.z);
        t2.setRotation(0, 0, 1, getInitialRotationAngle(a, na));
        t2.setRotationCenter(p2);
        t2.mul(t);
        ring.transform(t2);
        MolEditor mEd = getEditor();
        new MolJoin(mol, ring, mEd.getStickdst(), mEd.getMergedst(), null, tr3d).join(ring, 5);
    }
    
    /**
     * Tries rotations about z through h by 2πi/numpoints for i from 1 to numpoints−1, for example
     * 60° steps up to 300° for 6. Coordinates are restored after each trial. The best angle is
     * applied at the end only if it lowered opt1[0]; otherwise the method returns false and leaves
     * the coordinates unchanged.
     */
    private static boolean tryRotations(double[] opt1, MoleculeGraph mol, MoleculeGraph mTmp, DPoint3 h, int numpoints, double[] orig) {
        CTransform3D tr3d = new CTransform3D();
        double optangle = 0;
        for(int i = 1; i < numpoints; i++) {
            double angle = 2*Math.PI*i/numpoints;
            tr3d.setRotation(0, 0, 1, angle);
            tr3d.setRotationCenter(h);
            mTmp.transform(tr3d);
            double newopt = CleanUtil.calcBadness(mol, mTmp, null, null);
            if(newopt < opt1[0]) {
                opt1[0] = newopt;
                optangle = angle;
            }
            CleanUtil.restoreCoords(mTmp, orig);
        }
        if(optangle != 0) {
            tr3d.setRotation(0, 0, 1, optangle);
            tr3d.setRotationCenter(h);
            mTmp.transform(tr3d);
            return true;
        }
        return false;
    }
    
    /**
     * Takes the first value plus half the second from each atom's largest 2D bond-angle result as
     * a direction. Rotating by π + a1 − a2 turns b's direction to point opposite a's. Example: a1
     * = 0 and a2 = π/2 give π/2, so b's direction becomes π.
     */
    private static double getInitialRotationAngle(MolAtom a, MolAtom b) {
	    double[] angS = MolPainter.getLargestBondAngle2D(a);
	    double a1 = angS[0] + angS[1]/2;
	    angS = MolPainter.getLargestBondAngle2D(b);
	    double a2 = angS[0] + angS[1]/2;
	    double angle = Math.PI + a1 - a2;
	    return angle;
    }

    /**
     * Aligns the ring's first sorted bond with the target bond and keeps the mirrored orientation
     * if it scores better. The ring is then joined into mol with join mode 5.
     */
    private void mergeRingWithBond(Molecule mol, MoleculeGraph delta, MolBond bond, CTransform3D tr3d) {
	    MolAtom[] ringAtoms = sortRingAtoms(delta);
	    MolBond[] ringBonds = sortRingBonds(delta, ringAtoms);
	    double ringScale = bond.getLength() / ringBonds[0].getLength();

        MolBond b2 = ringBonds[0];
	    if (BondMerger.areInOppositeDirection(bond, b2, tr3d))
	        b2 = new MolBond(b2.getAtom2(), b2.getAtom1(), b2.getFlags());
	    BondMerger bm = new BondMerger(bond, b2, tr3d);
	    CTransform3D tr = bm.getTransform();
	    delta.transform(tr);

	    double[] opt = new double[1];
	    opt[0] = CleanUtil.calcBadness(mol, delta, null, null);
	    double[] orig = CleanUtil.createSavedCoordsArray(delta);
	    CleanUtil.saveCoords(delta, orig);
	    tryMirror(opt, mol, delta, bond, orig);

        MolEditor mEd = getEditor();
	    new MolJoin(mol, delta, mEd.getStickdst(), mEd.getMergedst(), null, tr3d).join(delta, 5);
    }
    
	/**
	 * Mirror the molecule about the axis of molBond
	 * if results in better badness. returns true if better.
	 */
	private static boolean tryMirror(double[] opt1, MoleculeGraph mol, MoleculeGraph mTmp, MolBond molBond, double[] orig) {
		// A rotation of π about the bond swaps which side of it the fragment lies on; ties keep
		// the original side.
		mTmp.transform(CleanUtil.createRotationAboutBond(molBond, Math.PI));
		double newopt = CleanUtil.calcBadness(mol, mTmp, null, null);
		if(newopt < opt1[0]) {
			opt1[0] = newopt;
			return true;
		}
		CleanUtil.restoreCoords(mTmp, orig);
		return false;
	}
	
	/**
	 * The backward scan counts non-hydrogen atoms and ends with the lowest-index one as the start
	 * atom. Each outer step then adds the first unvisited non-hydrogen neighbour from the
	 * connection table. Example: six ring carbons at indices 0–5 give five steps and six atoms in
	 * ring order. A count mismatch throws a RuntimeException.
	 */
	private static MolAtom[] sortRingAtoms(MoleculeGraph delta){
		int natoms = delta.getAtomCount();
		int cnt = 0;
		MolAtom lastAtom = null;
		int lastI = -1;
		for(int i = natoms-1; i >= 0; i--){
			MolAtom atom = delta.getAtom(i);
			if(atom.getAtno() != 1) {
				cnt++;
				lastAtom = atom;
				lastI = i;
			}
		}
		boolean[] flags = new boolean[natoms];
		int i = 0, j = lastI+1;
		int[][] ctab = delta.getCtab();
		MolAtom[] sorted = new MolAtom[cnt];
		int index = 0;
		sorted[index++] = lastAtom;
		flags[lastI] = true;
		for(; j < natoms; j++){
			for(int k = 0; k < ctab[i].length; k++){
				int nb = ctab[i][k];
				if(!flags[nb]){
					MolAtom a = delta.getAtom(nb);
					if(a.getAtno() != 1) {
						i = nb;
						flags[nb] = true;
						sorted[index++] = a;
						break;
					}
				}
			}
		}
		if(index != cnt) {
			throw new RuntimeException("sortRingAtoms called for non-ring");
		}
		return sorted;
	}

	/**
	 * Bond i joins sorted atoms i and i+1, with the last entry wrapping to close the ring, and is
	 * looked up in the bond table.
	 */
	private static MolBond[] sortRingBonds(MoleculeGraph delta, MolAtom[] sortedAtoms){
		int natoms = sortedAtoms.length;
		MolBond[] sorted = new MolBond[natoms];
		int[][] btab = delta.getBtab();
		for(int i = 0; i < natoms; i++) {
			int i1 = delta.indexOf(sortedAtoms[i]);
			int i2 = delta.indexOf(sortedAtoms[(i + 1) % natoms]);
			int k = btab[i1][i2];
			if(k < 0) {
				System.err.println("sortedRingBonds: i1=" + i1 + " i2=" + i2 + " k=" + k);
			}
			sorted[i] = delta.getBond(k);
		}
		return sorted;
	}

	// Serialization
	private void writeObject(ObjectOutputStream stream) throws IOException {
		// A format byte of 0 precedes the molecule, and readObject rejects any byte above 0.
		stream.writeByte(0);
		stream.writeObject(molecule);
	}
	
	private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException {
		byte version = stream.readByte();
		if (version > 0)
			throw new IOException("Cannot deserialize sketcher object with future version ("+version+")");
		molecule = (Molecule)stream.readObject();
	}
}
