/*
 * Holds one molecule prepared for alignment. Alongside its working Molecule it keeps a coordinate
 * array that the optimizer moves, a StatusMol, distance range sets for pre-alignment and volume
 * alignment, and an optional MolecularVolume. When ring centers are requested, the working
 * Molecule is a clone. RingCenter objects built from its small rings then adjust each distance
 * range set passed to setForPreAlign or setForVolAlign.
 */
package beldetia.marvin.alignment;

import beldetia.calculations.TopologyAnalyser;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Vector;

/**
 * Stores information about a optimized molecule.
 */
class AlignmentMolecule {

	StatusMol status;

	/**
	 * The molecule of the <code> AlignmentMolecule</code> class.
	 */
	Molecule m;
    /**
     * The molecule as passed in, in both constructor branches; m is this same object only when no
     * centers are created.
     */
    Molecule molWithoutCenters = null;


    /**
     * Working coordinates, first read from m; null for a molecule that is not 3D.
     */
    double[][] crd;

    int molID;

	DistanceRangeSet drsForPreAlign;

	DistanceRangeSet drsForVolAlign;

	MolecularVolume mv;



    BitSet assigned;
    /**
     * Rings with fewer atoms than this get a RingCenter: a 6-membered ring qualifies, an
     * 8-membered one does not.
     */
    int ringSizeToFuse = 8;


    /**
     * Null when no centers were requested or both ring queries returned null.
     */
    RingCenter[] centers;


	AlignmentMolecule(int molID, Molecule molecule, boolean createCenters) {


		// Ring centers are built on a clone, leaving the caller's Molecule as molWithoutCenters.
		if (createCenters) {
			this.molWithoutCenters = molecule;

			Molecule clone = molecule.cloneMolecule();
            this.createRingCenters(clone);
			this.m = clone;
		} else {
			this.m = molecule;
			this.molWithoutCenters = molecule;
		}

		this.status = new StatusMol(molID);
		//The molecule is expected to be 3D
		if (m.getDim() != 3) {
			// A non-3D molecule returns here, leaving molID at 0 and crd null; only the status
			// reports it.
			status.setStatus(StatusMol.MOL_IS_NOT_3D);
			return;
		}
		this.molID = molID;
		//使用原始的坐标点
		crd = MolGeom.getCoordniates(m);
		// A 3D molecule always starts marked rigid.
		status.setStatus(StatusMol.MOL_IS_RIGID);
	}

	private void createRingCenters(Molecule mol) {

		TopologyAnalyser ta = new TopologyAnalyser();
		ta.setMolecule(mol);

		int[][] rings = ta.aliphaticRings();

        Vector<RingCenter> vringCenters = null;

		if (rings != null) {

            vringCenters = new Vector<RingCenter>();
            for (int i = 0; i < rings.length; i++) {
                if (rings[i].length < this.ringSizeToFuse)
                    vringCenters.add(new RingCenter(rings[i], mol, RingCenter.ALIPHATIC_RING));
            }
		}



		rings = ta.aromaticRings();


		if (rings != null) {
            if (vringCenters == null)
                vringCenters = new Vector<RingCenter>();
            for (int i = 0; i < rings.length; i++) {
                if (rings[i].length < this.ringSizeToFuse)
                    vringCenters.add(new RingCenter(rings[i], mol, RingCenter.AROMATIC_RING));
            }

        }

        if (vringCenters != null) {
            this.centers = new RingCenter[vringCenters.size()];
            for (int i = 0; i < vringCenters.size(); i++) {

                this.centers[i] = vringCenters.elementAt(i);
            }
        }

	}

	int getMolID() {
		return molID;
	}

	/**
	 * Returns a clone carrying the current working coordinates; m itself is left as it is.
	 */
	Molecule getAlignedMolecule() {
        Molecule clone = (Molecule)(this.m.clone());
		MolGeom.putCoordinates(clone , crd );
        return clone;
	}


	boolean isRigidMol() {
		return this.status.isRigidMol();
	}

	boolean isRigidPath() {
		return this.status.isRigidPath();
	}

	/**
	 * True when either the whole molecule or its path is rigid; AlignmentFunction uses isRigidMol
	 * alone when collecting dihedrals.
	 */
	boolean isRigid() { return (isRigidMol() || isRigidPath()); }

	/**
	 * Resets all the atom coordinates to the original values.
	 */
	void resetToOriginalCoordinates() {
		// Reloads crd from m, so it restores whatever coordinates m holds now, including any
		// written back by Alignment after a run.
		MolGeom.getCoordniates(this.m, this.crd);
	}

	/**
	 * Returns the status of the molecules.
	 */
	StatusMol getStatus() {
		return this.status;
	}

	double[][] getCrd() {
		return crd;
	}

    void copyCrd(double[][] crdA)
    {
        MolGeom.arrayCopy(crdA,this.crd );
    }

	Molecule getM() {
		return m;
	}

	public DistanceRangeSet getDrsForPreAlign() {
		return drsForPreAlign;
	}

	public DistanceRangeSet getDrsForVolAlign() {
		return drsForVolAlign;
	}

	/**
	 * The given set is passed to each ring center's modifyDistanceRangeSet, then that same object
	 * is stored.
	 */
	public void setForPreAlign(DistanceRangeSet drsForPreAlign) {
        if (this.centers != null) {
            for (int z = 0; z < centers.length; z++) {
                centers[z].modifyDistanceRangeSet(drsForPreAlign);
            }
        }
        this.drsForPreAlign = drsForPreAlign;
	}

	public void setForVolAlign(DistanceRangeSet drsForVolAlign) {
        if (this.centers != null) {
            for (int z = 0; z < centers.length; z++) {
                centers[z].modifyDistanceRangeSet(drsForVolAlign);
            }
        }
        this.drsForVolAlign = drsForVolAlign;
	}

	/**
	 * initAssigned must run first, since assigned starts null.
	 */
	public void setAssigned(int atom, boolean data) {
		assigned.set(atom, data);
	}

	public boolean isAssigned(int atom) {
		return assigned.get(atom);
	}

	public void clearAssigned() {
		assigned.clear();
	}

	public void initAssigned() {
		this.assigned = new BitSet();
	}

	public MolecularVolume getVolume() {
		return mv;
	}

	public void setVolume(MolecularVolume ms) {
		this.mv = ms;
	}

    public String toString() {
        return "molID: " + molID + "rigid mol ";
    }
}
