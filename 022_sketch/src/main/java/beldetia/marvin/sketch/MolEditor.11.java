package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Internal molecule editor and painter class.
 */
public class MolEditor implements Serializable,StereoConstants {
	private transient PointedObject pntObject;
	public transient Sgroup[] pntSgroups;
	private MDocument document;
	private double stickdst;
	private transient List<Sgroup> pntSgroupsV;
	private transient int ptrHistLen;
	private transient double[] ptrHist;
    private transient int[] atomAtomMaps = null;
	private MolPainter painter;
	private transient CTransform3D transformMatrix;
	private transient boolean deserializing = false;
	private boolean isDataSgroupLabelPointed = false;
    private boolean dataSgroupLabelMoving = false;
    private DataSgroup dataSgroupObject = null;

    /**
     * Drops everything in the pointer state that refers to Sgroups no longer in the molecule.
     * pntObject is cleared only when it is an SgroupPO whose Sgroup was removed.
     */
    private void removeUngroupedSgroups() {
        Molecule mol = getMol();
        if(pntObject != null && (pntObject instanceof SgroupPO) &&
                mol.indexOf(((SgroupPO)pntObject).getSgroup()) < 0)
            pntObject = null;
        List l = new ArrayList();
        for(int i=0;i<pntSgroups.length;i++)
            if(mol.indexOf(pntSgroups[i]) >= 0) l.add((Object)pntSgroups[i]);
        // Rebuilds pntSgroups with exactly the surviving entries. If none survive it becomes an
        // empty array, never null.
        l.toArray(pntSgroups = new Sgroup[l.size()]);
    }

    /**
     * Searches for the object point closest to the given coordinates and
     * returns the index of its object and the index of the point within it.
     */

    public int[] findClosestObjectTo(MDocument doc, double xx, double yy) {
        double diff = Double.MAX_VALUE;
        MObject object = null;
        int pointref = 0;
        int objectindex = 0;
        CTransform3D itransform = painter.getRTransformRef();
        // Scans from the last object to the first. Because the comparison below is strict, a tie
        // keeps the higher object index.
        for(int i=doc.getObjectCount()-1;i >= 0; i--) {
            object = doc.getObject(i);
            // A rounded rectangle is tested on its first 8 point refs only. Every other object is
            // tested on all of them.
            int mpc = 8;

            if(!(object instanceof MRoundedRectangle)) mpc = object.getPointRefCount();

            for(int j=0;j<mpc;j++) {
                MPoint mp = object.getPointRef(j, itransform);
                
                // Midpoints are never returned as a hit.
                if (mp instanceof MMidPoint) {
                    continue;
                }

                DPoint3 pp = mp.getLocation(itransform);
                double donxx = pp.x - xx;
                double donyy = pp.y - yy;
                // Squared distances are compared throughout, so no square root is needed.
                double d2 = donxx*donxx + donyy*donyy;
                if(d2 < diff) {
                    diff = d2;
                    pointref = j;
                    objectindex = i;
                }
            }
        }
        // With no objects, or only midpoints, this returns {0, 0}, the same as a hit on point 0 of
        // object 0.
        return new int[] {objectindex, pointref};
    }

    /**
     * Searches for the closest MPoint to a given object and returns
     * the MPoint object, or null if none was found
     */

    MPoint findPointAt(MObject object, double xx, double yy) {
        MPoint pointref = null;
        CTransform3D itransform = painter.getRTransformRef();
        // Hit radius is stickdst*1.54, compared as a square. For example, stickdst 10 gives radius
        // 15.4 and limit 237.16. A point exactly on the radius is not a hit, and null means
        // nothing was close enough.
        double ddd = stickdst*1.54;
        double diff = ddd * ddd;
        for(int j=0;j<object.getPointRefCount();j++) {
            MPoint mp = object.getPointRef(j, itransform);
            DPoint3 pp = mp.getLocation(itransform);
            double donxx = pp.x - xx;
            double donyy = pp.y - yy;
            double d2 = donxx*donxx + donyy*donyy;
            if(d2 < diff) {
                diff = d2;
                pointref = mp;
            }
        }
        return pointref;
    }

    private Sgroup findSgroupAt(double xx, double yy) {
        // The flag and the candidate list are reset on every call, so they describe only the
        // latest lookup.
        isDataSgroupLabelPointed = false;
        Molecule molecule = getMol();
        Sgroup sgroup = null;
        double minarea = Double.MAX_VALUE;
        pntSgroupsV.clear();
        
        // Holds the molecule lock so the Sgroup list cannot change during the scan.
        synchronized (molecule.getLock()) {
            DPoint3 pp = new DPoint3();

            CTransform3D itransform = painter.getRTransformRef();
            for(int i=0; i<molecule.getSgroupCount(); i++) {
                Sgroup sg = molecule.getSgroup(i);

                if(!sg.isVisible()) continue;

                // A superatom Sgroup is skipped while its superatom is in the molecule.
                if((sg instanceof SuperatomSgroup) && molecule.contains(
                        ((SuperatomSgroup)sg).getSuperAtom())) continue;
                if(sg instanceof DataSgroup) {
                    if(isInDataSgroupLabel((DataSgroup)sg, xx, yy)) {
                        // A label hit wins over any box found later, since every padded box has a
                        // positive area. A later label hit still replaces it. The same Sgroup can
                        // also be added again below if its box contains the point.
                        minarea = 0; //clear all other objects
                        sgroup = sg; //set this as the selected object
                        pntSgroupsV.add(sg);
                        isDataSgroupLabelPointed = true; 
                    }
                }

                // For an Sgroup with no atoms the bounds stay at these extremes, so its box can
                // never contain the point.
                double minx = Double.MAX_VALUE;
                double miny = Double.MAX_VALUE;
                double maxx = -Double.MAX_VALUE;
                double maxy = -Double.MAX_VALUE;
                for(int n=0; n<sg.getAtomCount(); n++) {
                    sg.getAtom(n).getLocation(pp);
                    itransform.transform(pp);

                    if(pp.x < minx) minx = pp.x;
                    if(pp.y < miny) miny = pp.y;
                    if(pp.x > maxx) maxx = pp.x;
                    if(pp.y > maxy) maxy = pp.y;
                }
                
                // Pads the atom box on each side by the same radius findPointAt uses.
                double ddd = stickdst * 1.54;
                minx -= ddd;
                miny -= ddd;
                maxx += ddd;
                maxy += ddd;

                // Edges are exclusive.
                if(xx > minx && xx < maxx &&
                        yy > miny && yy < maxy) {
                    pntSgroupsV.add(sg);
                    double area = (maxx-minx)*(maxy-miny);
                    // The smallest box wins, so an inner Sgroup is preferred over one enclosing
                    // it.
                    if(area < minarea) {
                        minarea = area;
                        sgroup = sg;
                    }
                }
            }

            pntSgroupsV.toArray(pntSgroups = new Sgroup[pntSgroupsV.size()]);
            // Every Sgroup under the pointer is kept here, not just the one returned.
            Sgroup.sort(pntSgroups, 2);
        }
        
        return sgroup;
    }

    
    /**
     * Returns true if the point with the specified coordinates
     * lies inside the parameter sgup's data label bounding box
     */
    public boolean isInDataSgroupLabel(DataSgroup sgup, double xx, double yy) {
    	DPoint3 dPoint3 = new DPoint3();
    	boolean isInfo = false;
        Rectangle rect = MolPainter.getDataLabelBounds(sgup, painter.getNormalFontMetrics());
        // A detached label is tested at its absolute position. An attached label is tested at each
        // atom, and one hit is enough.
        if(sgup.isDataDetached()) {
    		isInfo = isInThisDataSgroupLabel(sgup.getAbsoluteXY(), rect, xx, yy);
    	} else {
    		for(int j=0; j<sgup.getAtomCount(); j++) {
    			// dPoint3 is overwritten here on each pass, so the in-place transform in
    			// isInThisDataSgroupLabel does not accumulate.
    			sgup.getAtom(j).getLocation(dPoint3);
    			if(isInThisDataSgroupLabel(dPoint3, rect, xx, yy)) {
    				isInfo = true;
    			}
    		}    		
    	}
    	return isInfo;
    }
    
    
    /**
     * Returns true if the point with the specified coordinates
     * is contained by the passed rect placed at the given point.
     */
    private boolean isInThisDataSgroupLabel(DPoint3 dPoint3, Rectangle rect, double xx, double yy) {
    	// Transforms the passed point in place, so the caller's point is changed.
    	painter.getRTransformRef().transform(dPoint3);
    	// Divides pixel offsets of the label rectangle into coordinate units. For example, painter
    	// scale 30.8 gives 20, so rect.x = 10 becomes 0.5.
    	double scale = painter.getScale() / 1.54;
    	// rect y grows downward while coordinate y grows upward, so y offsets are subtracted and
    	// upperLeft.y is the larger value.
    	DPoint3 upperLeft 
    		= new DPoint3(dPoint3.x + rect.x / scale, dPoint3.y - rect.y / scale, 0);
    	DPoint3 bottomRight 
    		= new DPoint3(dPoint3.x + (rect.x + rect.width) / scale, 
    				dPoint3.y - (rect.y + rect.height) / scale, 0);
    	return (upperLeft.x < xx && xx < bottomRight.x &&
    			bottomRight.y < yy && yy < upperLeft.y);
    }
    
    
	/**
	 * Replaces bond0 with a new bond in both the molecule and the selection. bond0 is no longer in
	 * the molecule afterwards, so callers must use the returned bond.
	 */
	public MolBond setBondFlags(MolBond bond0, int flags) {
		MolAtom atom1 = bond0.getAtom1();
		MolAtom atom2 = bond0.getAtom2();
		MolBond bond = new MolBond(atom1, atom2, flags);
		Molecule mol = getMol();
		SelectionMolecule selMol = getSelectionMolecule();
		mol.replaceBond(bond0, bond);
		selMol.replaceBond(bond0, bond);
		return bond;
	}

     /**
      * Places matorig bondlength away from atomRef along newAngle. Both values are in transformed
      * space, so the result is mapped back through the inverse transform. The new point keeps
      * atomRef's z.
      */
     private void regularize(final MolAtom atomRef,MolAtom matorig,double bondlength,double newAngle) {
        DPoint3 entryPoint = atomRef.getLocation();
        painter.getRTransformRef().transform(entryPoint);

        double xNew=entryPoint.x + bondlength*Math.cos(newAngle);
        double yNew=entryPoint.y + bondlength*Math.sin(newAngle);

        DPoint3 p = new DPoint3(xNew, yNew, entryPoint.z);
        painter.getInvRTransformRef().transform(p);
        matorig.setLocation(p);
    }

    private static double getInitialRotationAngle(final MolAtom atomRef, MolAtom matRef) {
        // rotate the new ring until the bisector of the largest angle is
        // the extension of the bond of the neighbor atom

        double[] largestAngle2D = MolPainter.getLargestBondAngle2D(atomRef);
        // Index 0 plus half of index 1 gives the bisector. For example, atomRef bisector π/4 and
        // matRef bisector π give π + π/4 − π = π/4.
        double angleVal = largestAngle2D[0] + largestAngle2D[1] / 2;
        largestAngle2D = MolPainter.getLargestBondAngle2D(matRef);
        return Math.PI + angleVal - (largestAngle2D[0] + largestAngle2D[1] / 2);
    }

	public void restoreMolFromReaction() {
		Molecule rootMol = getMol();
		RxnMolecule rxnMol = null;
		RgMolecule rgMol = null;
		if(rootMol instanceof RxnMolecule) {
			rxnMol = (RxnMolecule)rootMol;
		} else if(rootMol instanceof RgMolecule) {
			rgMol = (RgMolecule)rootMol;
			Molecule mol = rgMol.getRoot();
			if(mol instanceof RxnMolecule) {
				rxnMol = (RxnMolecule)mol;
			}
		}
		// A single-step reaction is flattened to one molecule by fusing products, agents, then
		// reactants. The result replaces the R-group root or the document's main graph. Multi-step
		// reactions are only rebuilt.
		if(rxnMol != null) {
			if(rxnMol.isSingleStepReaction()) {
				Molecule mol = new Molecule();
				rxnMol.properties();
				for(int i=0; i<rxnMol.getProductCount(); i++) {
					mol.fuse(rxnMol.getProduct(i));
				}
				for(int i=0; i<rxnMol.getAgentCount(); i++) {
					mol.fuse(rxnMol.getAgent(i));
				}
				for(int i=0; i<rxnMol.getReactantCount(); i++) {
					mol.fuse(rxnMol.getReactant(i));
				}
				mol = mol.cloneMolecule();
				if(rgMol != null) {
					rgMol.setRoot(mol);
				} else {
					document.setMainMoleculeGraph(mol);
				}
			} else {
                rxnMol.rebuildStructures(); //build reaction steps
            }
		}
	}


    public void simplifyToMolecule() {
        Molecule rootMol = getMol();
        RxnMolecule rxnMol = null;
        RgMolecule rgMol = null;
        if(rootMol instanceof RxnMolecule) {
            rxnMol = (RxnMolecule)rootMol;
        } else if(rootMol instanceof RgMolecule) {
            rgMol = (RgMolecule)rootMol;
            Molecule mol = rgMol.getRoot();
            if(mol instanceof RxnMolecule) {
                rxnMol = (RxnMolecule)mol;
            }
        }
        // Only single-step reactions are simplified. Anything else is left unchanged.
        if(rxnMol != null && rxnMol.isSingleStepReaction()) {
            Molecule mol = rxnMol.simplifyToMolecule();
            if(rgMol != null) {
                rgMol.setRoot(mol);
            } else {
                document.setMainMoleculeGraph(mol);
            }
        }
    }

    public void restoreNonReactionIfPossible() {
        Molecule rootMol = getMol();
        RxnMolecule rxnMol = null;
        RgMolecule rgMol = null;

        if(rootMol instanceof RxnMolecule) {
            rxnMol = (RxnMolecule)rootMol;
        } else if(rootMol instanceof RgMolecule) {
            rgMol = (RgMolecule)rootMol;
            Molecule mol = rgMol.getRoot();
            if(mol instanceof RxnMolecule) {
                rxnMol = (RxnMolecule)mol;
            }
        }
        if(rxnMol != null) {
            if(rxnMol.isSingleStepReaction()) {
                // A single-step reaction is turned back into a molecule only when it has no
                // components and no arrow.
                if(rxnMol.getReactantCount() == 0 &&
                        rxnMol.getProductCount() == 0 &&
                        rxnMol.getAgentCount() == 0 &&
                        rxnMol.getReactionArrow(false) == null) {
                    Molecule mol = rxnMol.simplifyToMolecule();
                    if(rgMol != null) {
                        rgMol.setRoot(mol);
                    } else {
                        document.setMainMoleculeGraph(mol);
                    }
                }
            } else {
                // A multi-step reaction with exactly one step is flattened by fusing all its
                // fragments.
                if(rxnMol.getReactionSteps().size() == 1) {
                    Molecule mol = new Molecule();
                    List<MoleculeGraph> fragments = (List<MoleculeGraph>) (List) rxnMol.getAllFragments();
                    for(MoleculeGraph fragment : fragments) {
                        mol.fuse(fragment);
                    }
                    if(rgMol != null) {
                        rgMol.setRoot(mol);
                    } else {
                        document.setMainMoleculeGraph(mol);
                    }
                }
            }
        }
    }

    public void setIdentityTransform() {
        getPainter().setIdentityTransform();
        // Resets both the painter transform and the local matrix so they stay equal.
        transformMatrix.setIdentity();
    }

    static SelectionMolecule createSelectionMol(MoleculeGraph mol) {
        if (mol instanceof Molecule) {
            // For a Molecule, the graph union is scanned, so selected atoms from every part are
            // collected.
            mol = mol.getGraphUnion();
        }
        SelectionMolecule selMol = new SelectionMolecule();
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            if (atom.isSelected()) {
                selectAtom(atom, selMol);
            }
        }
        return selMol;
    }

    static MSelectionDocument createSelectionDoc(MDocument doc) {
        SelectionMolecule selMol = createSelectionMol(doc.getMainMoleculeGraph());
        return new MSelectionDocument(selMol);
    }

    public boolean isTransform3D() {
        CTransform3D t3d = getPainter().getRTransformRef();
        // Any nonzero z coupling term means the view is rotated out of the xy plane.
        return (t3d.m02 != 0 || t3d.m12 != 0 || t3d.m20 != 0 || t3d.m21 != 0);
    }

	private void initTransient() {
		ptrHistLen = 0;
		ptrHist = new double[200];
		atomAtomMaps = new int[1024];
		transformMatrix = new CTransform3D();
		pntSgroups = new Sgroup[0];
		pntSgroupsV = new ArrayList<Sgroup>();
	}

	private void readObject(ObjectInputStream s)
		throws ClassNotFoundException, IOException 
	{
		s.defaultReadObject();
		// Transient fields are null after default deserialization and must be rebuilt here. The
		// flag is true only while that happens.
		deserializing = true;
		initTransient();
		deserializing = false;
	}

    public void createLinkNode(int lncom, int selatomind, int n) {
        MolAtom matOuterOne = null;
        MoleculeGraph mol = getMol().getGraphUnion();
        int selatom = selatomind;
        int[] linkNodeOuters = new int[]{-1, -1};
        boolean atomExists = false;

        int minRepetitions = 1;
        int maxRepetitions = 1;


        // -1 means "use the selection". The middle atom becomes the link node, and up to two other
        // selected atoms give its outer ligand indices. Missing ones stay -1.
        if (selatomind == -1) {
            SelectionMolecule selectionMol = getSelectionMolecule();
            MolAtom matSelectedMiddle = getMiddleSelectionAtom();
            matOuterOne = matSelectedMiddle;
            selatom = mol.indexOf(matSelectedMiddle);

            for (int i = 0, found = 0; i < selectionMol.getAtomCount() && found < 2; i++) {
                MolAtom matTemp = selectionMol.getAtom(i);
                if (matTemp != matSelectedMiddle) {
                    linkNodeOuters[found] = matSelectedMiddle.getLigandIndex(matTemp);
                    found++;
                }
            }
        } else {
            atomExists = true;
            matOuterOne = mol.getAtom(selatomind);
        }

        // 27 sets the minimum to n and keeps the current maximum. 28 sets the maximum to n and
        // keeps the current minimum. Any other value leaves both at 1.
        switch (lncom) {
            case 27:
                minRepetitions = n;
                maxRepetitions = matOuterOne.getMaxRepetitions();
                break;
            case 28:
                minRepetitions = matOuterOne.getMinRepetitions();
                maxRepetitions = n;
        }
        boolean needToHistorize = false;
        // An existing atom with at least two bonds gets default outers. Otherwise the
        // configuration must validate, or an IllegalArgumentException is thrown.
        if (matOuterOne != null && atomExists && matOuterOne.getBondCount() >= 2) {
           mol.setLinkNodeDefaultOuters(matOuterOne);
           needToHistorize = true;
        } else if (mol.isValidLinkNode(selatom, linkNodeOuters[0], linkNodeOuters[1])) {
            if (matOuterOne != null && matOuterOne.getLinkNodeOuterAtom(0) != linkNodeOuters[0]) {
                matOuterOne.setLinkNodeOuterAtom(0, linkNodeOuters[0]);
                needToHistorize = true;
            }
            if (matOuterOne != null && matOuterOne.getLinkNodeOuterAtom(1) != linkNodeOuters[1]) {
                matOuterOne.setLinkNodeOuterAtom(1, linkNodeOuters[1]);
                needToHistorize = true;
            }
        } else {
            throw new IllegalArgumentException("Link node cannot be created from the" +
                    " specified configuration!");
        }

        if (matOuterOne != null && matOuterOne.getMaxRepetitions() != n) {
			matOuterOne.setMaxRepetitions(maxRepetitions);
            needToHistorize = true;
		}

		if (matOuterOne != null && matOuterOne.getMinRepetitions() != n) {
			matOuterOne.setMinRepetitions(minRepetitions);
            needToHistorize = true;
		}
        // A history entry is added only if something changed.
        if (needToHistorize) {
            historize();
        }
    }

    /**
     * Returns the first selected atom bonded to every other selected atom, or null if there is
     * none or the selection is empty. A lone selected atom qualifies.
     */
    public MolAtom getMiddleSelectionAtom() {
        MolAtom retatom = null;
        SelectionMolecule selectionMol = getSelectionMolecule();
        for (int i = 0; i < selectionMol.getAtomCount(); i++) {
            MolAtom matTest = selectionMol.getAtom(i);
            boolean hasBonds = true;
            for (int j = 0; j < selectionMol.getAtomCount(); j++) {
                MolAtom matTemp = selectionMol.getAtom(j);
                if (matTemp != matTest) {
                    if (!matTemp.isBoundTo(matTest)) {
                        hasBonds = false;
                        break;
                    }
                }
            }
            if (hasBonds) {
                retatom = matTest;
                break;
            }
        }
        return retatom;
    }

    public void setDataSgroupLabelMoving(boolean b) {
        dataSgroupLabelMoving = b;
    }

    public boolean isDataSgroupLabelMoving() {
        return dataSgroupLabelMoving;
    }

    /**
     * Moves the data Sgroup label that is selected with
     * the amount the pointer was moved from its saved position.
     *
     * @return true if the label was moved, false otherwise.
     */
    public boolean moveDataSgroupLabel() {
        DPoint3 diff = getPointerPosDiff();
        // dataSgroupObject must be set whenever the pointer has moved. The new position is written
        // back with setAbsoluteXY, so this does not rely on getAbsoluteXY returning a live
        // reference.
        if(diff.x == 0 && diff.y == 0) return false;
        DPoint3 dst = dataSgroupObject.getAbsoluteXY();
        dst.x += diff.x;
        dst.y += diff.y;
        dst.z += diff.z;
        dataSgroupObject.setAbsoluteXY(dst);
        return true;
    }

    public DataSgroup getDataSgroupObject() {
        return dataSgroupObject;
    }

    public void setDataSgroupObject(DataSgroup dataSgroup) {
        this.dataSgroupObject = dataSgroup;
    }

    public void updateMultipage(Dimension size) {
        if (isMultipageEnabled()) {
            painter.updateMultipage(document.getPageSettings(), size);
        }
    }

    public double getHeightFitScale(Dimension canvasDim) {
        // When multipage is off, 1.54 is returned.
        return isMultipageEnabled()
                ? painter.getHeightFitScale(canvasDim, document)
                : 1.54;
    }

    public DPoint3 getSelectedMultipageCell() {
        if(isMultipageEnabled()) {
            PageSettings pageSettings = document.getPageSettings();
            return painter.getSelectedMultipageCell(pageSettings);
        } else {
            // When multipage is off, the origin is returned.
            return new DPoint3(0, 0, 0);
        }
    }

    public double getWidthFitScale(Dimension canvasDim) {
        return isMultipageEnabled()
                ? painter.getWidthFitScale(canvasDim, document)
                : 1.54;
    }
    
    public Dimension getMultipageCellBounds() {
    	// When multipage is off, the result is 0×0.
    	Dimension retval = new Dimension(0, 0);
        if(isMultipageEnabled()) {
            PageSettings pageSettings = document.getPageSettings();
            retval = painter.getMultipageCellBounds(pageSettings);
        }
        return retval;
    }
    
    /**
     * Returns the rectangle bounding the draw problem with all its multipage grid
     * and molecule coordinates included
     * @return bounding rectangle for drawing problem
     */
    public Rectangle calcMultipageBoundingRectangle() {
    	PageSettings pageSettings = document.getPageSettings();
    	Rectangle rectMol = calcMolBoundingRectangle();
    	// With zero columns or rows there is no grid, so only the molecule bounds are used.
    	if(pageSettings.getColumnCount() == 0 || pageSettings.getRowCount() == 0) {
    		return rectMol;
    	}
        Point corner = getCorner();
        DPoint3 upLeft = new DPoint3(pageSettings.getUpperLeftPoint().x, 
        		pageSettings.getUpperLeftPoint().y, 0);
        DPoint3 bottomRight = new DPoint3(pageSettings.getUpperLeftPoint().x 
        		+ pageSettings.getColumnCount() * pageSettings.getWidth(), 
        		pageSettings.getUpperLeftPoint().y + pageSettings.getRowCount() * pageSettings.getHeight(), 0);
    	// Converts the grid corners to screen points. They are then shifted by the corner and
    	// merged with the molecule rectangle.
    	painter.calcGP(upLeft);
    	painter.calcGP(bottomRight);
    	int offsetX = (int)Math.round(upLeft.x + corner.x);
    	int offsetY = (int)Math.round(upLeft.y + corner.y);
    	int mpRectWidth = (int)Math.round(bottomRight.x - upLeft.x);
    	int mpRectHeight = (int)Math.round(bottomRight.y - upLeft.y);
    	int rectRight = Math.max(offsetX + mpRectWidth, rectMol.x + rectMol.width);
    	int rectBottom = Math.max(offsetY + mpRectHeight, rectMol.y + rectMol.height);
    	
       	int rectLeft = Math.min(offsetX, rectMol.x);
       	int rectTop = Math.min(offsetY, rectMol.y);
       	
       	return new Rectangle(rectLeft, rectTop, Math.abs(rectRight - rectLeft),
       			Math.abs(rectBottom - rectTop));
    }
    
    
    /**
     * Returns if multipage view is enabled for the 
     * current draw problem or not.
     * @return true if multipage mode enabled, false otherwise
     */
    public boolean isMultipageEnabled() {
    	// With no document, multipage counts as disabled.
    	if(document == null) {
    		return false;
    	}
    	return document.getPageSettings().isMultiPageEnabled();
    }
    
}
