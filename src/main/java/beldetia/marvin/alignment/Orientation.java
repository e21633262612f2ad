package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

/**
 * The pair is held twice: r keeps mol0 as index 0 and mol1 as index 1, while ml keeps them in
 * reverse order.
 */
abstract class Orientation {
	int[] selectedBaseAtoms, selectedOtherAtoms; //to be set when calcNextAtomPairs is called!
	boolean switch12 = false;
	MoleculeList ml;
	double[][] crd1, crd2;
	private RigidMolMolQ r;

	public Orientation(AlignmentMolecule mol0, AlignmentMolecule mol1) throws AlignmentException {
		r = new RigidMolMolQ();
		r.addMol(mol0);
		r.addMol(mol1);
		ml = new MoleculeList();
		ml.add(mol1);
		ml.add(mol0);
	}	
	
	public void setVisualizer(Visualizer vis) {
		r.setVis(vis);
	}
	
	public abstract boolean calcNextAtomPairs();  //calculates the next atom pairs to be matched for given orientation
	
	/**
	 * putConformations needs saveConformations to have run first, so that every orientation starts
	 * from the same saved coordinates.
	 */
	public boolean nextOrientation() throws AlignmentException {
		if (!calcNextAtomPairs()) {
			return false;
		}
		putConformations();
		r.removeAllConstraints();
		for (int i = 0; i < selectedBaseAtoms.length; i++){
			// Each selected pair gets a quadratic constraint with min and max distance both 1.
			r.addConstraint(0, getSelectedAtoms1()[i], 1, getSelectedAtoms2()[i],1 ,1, PotentialType.QUADRATIC_POT);
		}
		r.align();
		return true;
	}
	
	public abstract void reset(); //resets the internal counters to start counting orientations anew.
	
	/**
	 * When switch12 is set, the base atoms belong to mol1, so the two arrays are swapped back to
	 * mol0 and mol1 order.
	 */
	public int[] getSelectedAtoms1() {
		return switch12 ? selectedOtherAtoms : selectedBaseAtoms;
	}
	
	public int[] getSelectedAtoms2() {
		return switch12 ? selectedBaseAtoms : selectedOtherAtoms;		
	}
	
	public AlignmentMolecule getMolecule(int i) {
		return r.getMolecule(i);
	}
	
	public abstract boolean areConstraintsAddable();
	
	public boolean randomize() { //randomizes dihedral angles. returns true if there is at least one dihedral in one of the molecules
		ml.resetToOriginalCoordinates();
		return ml.randomizeDihedrals();
	}
	
	void saveConformations() {
		crd1 = MolGeom.arrayCopy(r.getMolecule(0).getCrd());
		crd2 = MolGeom.arrayCopy(r.getMolecule(1).getCrd());
	}
	
	void putConformations() {
		MolGeom.arrayCopy(crd1, r.getMolecule(0).getCrd());
		MolGeom.arrayCopy(crd2, r.getMolecule(1).getCrd());
	}

}
