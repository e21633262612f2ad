/*
 * Holds the molecules of one alignment in a Vector whose index is the molecule number used by
 * createConstraint and by the fused outputs. Most methods loop over the list and forward a call
 * only to molecules whose isRigid() is false, casting them to FlexibleMolecule, so rigid ones are
 * left untouched. The two status queries instead stop at the first molecule that reports the
 * condition. getSuperMolecule and getSuperCrd join all molecules in list order.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.util.Iterator;
import java.util.Vector;

class MoleculeList implements Iterable<AlignmentMolecule>{
	Vector<AlignmentMolecule> m;
	
	public MoleculeList(){
		m = new Vector<AlignmentMolecule>();
	}
	
	public void add(AlignmentMolecule mol){
		m.add(mol);
	}
	
	public void setElementAt(AlignmentMolecule o, int n){
		m.setElementAt(o, n);
	}
	
	public int size(){
		return m.size();
	}
	
	public AlignmentMolecule get(int n){
		return m.get(n);
	}
	
	/**
	 * Writes the size before and after the removal to standard error; molecules after n shift down
	 * one index, which changes their molecule numbers.
	 */
	public void remove(int n){
		System.err.println("Molecules size: " + m.size());
		System.err.println("remove: " + n);
		m.removeElementAt(n);
		System.err.println("Molecules size: " + m.size());
	}

	@Override
	public Iterator<AlignmentMolecule> iterator() {
		return m.iterator();
	}
	
	void setAssigned(int molIndex, int atomIndex, boolean b){
		m.get(molIndex).setAssigned(atomIndex, b);				
	}
	
	boolean isAssigned(int molIndex, int atomIndex){
		return m.get(molIndex).isAssigned(atomIndex);
	}

	void setUpFindFirst(AssignedConstraintList<? extends InternalLikeConstraint> internalConstraints,
			AssignedConstraintList<? extends ExternalLikeConstraint> externalConstraints) {
		for (AlignmentMolecule mol : this) {
			// The cast assumes every non-rigid molecule is a FlexibleMolecule; any other non-rigid
			// type would raise ClassCastException, here and in every forwarding loop below.
			if (!mol.isRigid()) {
				((FlexibleMolecule) mol).setUpFindFirst(internalConstraints, externalConstraints);
			}
		}
	}

	public void resetToOriginalCoordinates() {
		for (AlignmentMolecule mol : this) {
			mol.resetToOriginalCoordinates();
		}
	}

	public void setOneSideRotation(boolean b,
			AssignedConstraintList<? extends ExternalLikeConstraint> externalConstraints) {
		for (AlignmentMolecule mol : this) {
			if (!mol.isRigid()) {
				FlexibleMolecule fmol = ((FlexibleMolecule) mol);
				fmol.setOneSideRot(b);
				// Dihedrals are rebuilt from internal constraints only when one-side rotation is
				// switched off.
				if (!b) {
					fmol.prepareDihedralsWithInternalOnly(externalConstraints);
				}
			}
		}		
	}

	boolean isTripleBondPresent() {
		for (AlignmentMolecule mol : this) {
			if (mol.getStatus().isTripleBondPresent()) {
				return true;
			}
		}
		return false;
	}

	boolean isError() {
		for (AlignmentMolecule mol : this) {
			if (mol.getStatus().isError()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gives true once any non-rigid molecule exists, whether or not it has dihedrals; an empty or
	 * all-rigid list gives false.
	 */
	boolean randomizeDihedrals() {
		boolean res = false;
		for (AlignmentMolecule mol : this) {
			if (!mol.isRigid()) {
				((FlexibleMolecule) mol).randomizeDihedrals();
				res = true;
			}
		}
		return res;
	}
	
	boolean rebuildProximities(AssignedConstraintList<? extends InternalLikeConstraint> internalConstraints,
			AssignedConstraintList<? extends ExternalLikeConstraint> externalConstraints) {
		boolean res = false;
		for (AlignmentMolecule mol : this) {
			if (!mol.isRigid()) {
				// No early exit, so every flexible molecule is rebuilt even after one has returned
				// true.
				if (((FlexibleMolecule) mol).checkConformationAndBuildProx(internalConstraints, externalConstraints))
					res= true;
			}
		}
		return res;		
	}

	boolean checkConf() {
		// Starts true, so an empty or all-rigid list passes; every flexible molecule is still
		// checked after a failure.
		boolean res = true;
		for (AlignmentMolecule mol : this) {
			if (!mol.isRigid()) {
				if (!((FlexibleMolecule) mol).checkConformation()) {
					res = false;
				}
			}
		}
		return res;
	}

	void removeAllElements() {
		m.removeAllElements();
	}

	void removeAllDihedrals() {
		for (AlignmentMolecule mol : this) {
			if (!mol.isRigid()) {
				((FlexibleMolecule) mol).removeAllDihedrals();
			}
		}
	}

	void removeMyConstraints() {
		for (AlignmentMolecule mol : this) {
			if (!mol.isRigid()) {
				((FlexibleMolecule) mol).removeMyConstraints();
			}
		}
	}

	void removeThisConstraintOnly(Constraint c) {
		for (AlignmentMolecule mol : this) {
			if (!mol.isRigid()) {
				((FlexibleMolecule) mol).removeThisConstraintOnly(c);
			}
		}		
	}

	void addConstraintToDihedrals(AssignedConstraintList<? extends ExternalLikeConstraint> externalConstraints, int strongConstraintCount) {
		for (AlignmentMolecule mol : this) {
			if (!mol.isRigid()) {
				((FlexibleMolecule) mol).addThisConstraintToDihedrals(externalConstraints, strongConstraintCount);
			}
		}
	}

	void resetForNewMap() {
		for (AlignmentMolecule mol : this) {
			mol.getStatus().resetForNewMap();
		}
	}

	void resetMyDist() {
		for (AlignmentMolecule mol : this) {
			if (!mol.isRigid()) {
				((FlexibleMolecule) mol).resetMyDist();
			}
		}
	}

	boolean isRingViolation() {
		boolean res = false;
		for (AlignmentMolecule mol : this) {
			if (!mol.isRigid()) {
				if (((FlexibleMolecule) mol).areRingsViolated()) {
					res = true;
				}
			}
		}
		return res;
	}

	void restoreRingWeights() {
		for (AlignmentMolecule mol: this) {
			if (!mol.isRigid()) {
				((FlexibleMolecule) mol).restoreRingWeights();
			}
		}
	}

	void setUpFindNext(boolean ringViolated,
			AssignedConstraintList<? extends InternalLikeConstraint> internalConstraints,
			AssignedConstraintList<? extends ExternalLikeConstraint> externalConstraints) {
		for (AlignmentMolecule mol: this) {
			if (!mol.isRigid()) {
				((FlexibleMolecule) mol).setUpFindNext(ringViolated, internalConstraints, externalConstraints);
			}
		}		
	}

	/**
	 * Molecule indices are not range-checked and go straight to Vector.get, which throws
	 * ArrayIndexOutOfBoundsException when out of range. Atom indices must lie in 0..length-1, so
	 * for a 5-atom molecule at0 = 5 is rejected.
	 */
	public ExternalMolecularConstraint createConstraint(int mol0, int at0, int mol1, int at1, double minDist, double maxDist, PotentialType potentialType) throws AlignmentException {
		if (m.size() == 0) {
			throw new AlignmentException("No molecule is added.");
		}
		double[][] crd0 = m.get(mol0).getCrd();
		double[][] crd1 = m.get(mol1).getCrd();
		if (at0 < 0 || at0 >= crd0.length) {
			System.err.println("mol0 " + mol0 + " at: " + at0 + " " + crd0.length);
			throw new AlignmentException("Atom sequence number is not valid for this molecule.");					
		}
		if (at1 < 0 || at1 >= crd1.length) {
			System.err.println("mol1 " + mol1 + " at: " + at1 + " " + crd1.length);
			throw new AlignmentException("Atom sequence number is not valid for this molecule.");					
		}
		ExternalMolecularConstraint mol_con = new ExternalMolecularConstraint(mol0, mol1, minDist, maxDist, potentialType);
		// Passes the row array crd0[at0] itself, not a copy of its values.
		mol_con.setD(mol0, at0, crd0[at0]);
		mol_con.setE(mol1, at1, crd1[at1]);
		return mol_con;
	}

	public Molecule getSuperMolecule() {
		// The first molecule is cloned and set to 3 dimensions, then clones of the rest are fused
		// in list order; an empty list makes get(0) throw.
		Molecule mol = m.get(0).getM().cloneMolecule();
		mol.setDim(3);
		for (int i=1; i < m.size(); i++) {
			mol.fuse(m.elementAt(i).getM().cloneMolecule());
		}
		return mol;
	}
	
	public double[][] getSuperCrd(double[][] crd) {
		// A null array is replaced by one sized to the total atom count: molecules of 10 and 7
		// atoms give 17 rows, 0-9 from the first and 10-16 from the second. A supplied array needs
		// at least that many rows.
		if (crd == null) {
			int len = 0;
			for (AlignmentMolecule mol : this) {
				len += mol.getCrd().length;
			}
			crd = new double[len][];
		}
		int idx = 0;
		for (AlignmentMolecule mol : this) {
			for (int i=0; i < mol.getCrd().length; i++) {
				// Stores the row references that getCrd returns, without copying their values.
				crd[idx++] = mol.getCrd()[i];
			}
		}
		return crd;
	}
}
