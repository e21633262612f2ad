package beldetia.marvin.alignment;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Class for 3D option Ringcenter
 */

/* PACKAGE */ class RingCenter {
	/**
	 * Ring type codes stored as the color of the center atom in modifyDistanceRangeSet.
	 */
	public static final int AROMATIC_RING = 5000;
	public static final int ALIPHATIC_RING = 5001;
	
	/**
	 * Atoms which are common in the ring. (Indices of atoms)
	 */
	int[] memberAtoms;
	/**
	 * The ring center which is an atom in the molecule.
	 */
	MolAtom center;
	/**
	 * Sequence order of the center in the molecule.
	 */
	int atomSeqInMol;
	
	/**
	 * Written as the center atom's color in modifyDistanceRangeSet; the constructor accepts any
	 * value without checking it.
	 */
	int type;
	
	/**
	 * Constructor which calculates the center as an atom in the molecule and draws bonds
	 * between this and its atoms.
	 * @param atomSeq want to calculate the center from.
	 * @param mol The molecule which has the ring.
	 */
	public RingCenter(int[] atomSeq, Molecule mol, int type) {
		memberAtoms = atomSeq;
		this.type = type;
		
		/*
		 * Calculating ring center coordinates.
		 */
		double sumX = 0.0;
		double sumY = 0.0;
		double sumZ = 0.0;
		for(int i = 0; i < atomSeq.length; i++) {
			sumX += mol.getAtom(atomSeq[i]).getX();
			sumY += mol.getAtom(atomSeq[i]).getY();
			sumZ += mol.getAtom(atomSeq[i]).getZ();
		}
		// Center is the plain mean of the member coordinates, e.g. x = 0, 1, 2 gives 1.0. An empty
		// atomSeq gives 0/0 = NaN coordinates.
		double middleX = sumX / atomSeq.length;
		double middleY = sumY / atomSeq.length;
		double middleZ = sumZ / atomSeq.length;
		
		/*
		 * Creating new atom (center)
		 */
		center = new MolAtom(1, middleX, middleY, middleZ);
		mol.add(center);
		// The center is appended last, so its index is the old atom count; modifyDistanceRangeSet
		// depends on this.
		atomSeqInMol = mol.getAtomCount() - 1;
		
		for(int i = 0; i < atomSeq.length; i++) {
			MolAtom a = mol.getAtom(atomSeq[i]);
			mol.add(new MolBond(center, a));
		}
	}
	
	public void removeThis(Molecule mol) {
		mol.removeAtom(center);
	}
	
	public void modifyDistanceRangeSet(DistanceRangeSet drset) {
		// The color array must cover exactly the atoms that were present before the center was
		// added.
		if(drset.getColorOfAtoms().length != atomSeqInMol) {
			throw new UnsupportedOperationException("The ring center atom must be added to the end of the atomlist.");
		}
		if(drset.index != null) {
			throw new UnsupportedOperationException("Distance ranges will be ruined!!");
		}
		int[] coA = drset.getColorOfAtoms();
		int newA[] = new int[coA.length + 1];
		for(int i = 0; i < coA.length; i++) {
			 newA[i] = coA[i];
		}
		// Member atoms get color -1, and the new last slot holds the ring type.
		for(int i = 0; i < memberAtoms.length; i++) {
			newA[memberAtoms[i]] = -1;
		}
		newA[coA.length] = type;
		drset.colorOfAtom = newA;
		drset.coloredAtomCount++;
	}
}
