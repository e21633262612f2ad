/*
 * Enumerates pairings between the two molecules' pre-align atom sets by walking every permutation
 * of the smaller set for each combination drawn from the larger one. Each calcNextAtomPairs call
 * fills the selected atom arrays with the next pairing, which Orientation then aligns.
 */
package beldetia.marvin.alignment;

class OrientationByVariations extends Orientation {
	private CombinationGenerator cg;
	private PermutationGenerator pg;
	int[] baseAtoms, otherAtoms;
	boolean first;

	
	public OrientationByVariations(AlignmentMolecule mol0, AlignmentMolecule mol1) throws AlignmentException {
		super(mol0, mol1);
		baseAtoms = mol0.getDrsForPreAlign().getAtomSeqIndex();
		otherAtoms = mol1.getDrsForPreAlign().getAtomSeqIndex();
		// The larger set becomes the base; switch12 records the swap so getSelectedAtoms1 still
		// returns mol0's atoms. Equal sizes keep the original order.
		if (baseAtoms.length < otherAtoms.length) {
			baseAtoms = mol1.getDrsForPreAlign().getAtomSeqIndex();
			otherAtoms = mol0.getDrsForPreAlign().getAtomSeqIndex();
			switch12 = true;
		}
		cg = new CombinationGenerator(baseAtoms.length, otherAtoms.length);
		pg = new PermutationGenerator(otherAtoms.length);
		first = true;
		selectedBaseAtoms = new int[otherAtoms.length];
		selectedOtherAtoms = new int[otherAtoms.length];
	}

	@Override
	public boolean calcNextAtomPairs() { 
		// The first pairing needs both generators; after it, permutations are exhausted before the
		// next combination is taken and the permutations restart.
		if (first) {
			if (cg.hasNext() && pg.hasNext()) {
				int[] comb = cg.next();
				int[] perm = pg.next();
				first = false;
				for (int i=0; i < perm.length; i++) {
					selectedOtherAtoms[i] = otherAtoms[perm[i]];					
					selectedBaseAtoms[i] = baseAtoms[comb[i]];
				}									
			} else {
				return false;				
			}					
		} else {
			if (pg.hasNext()) {
				int[] perm = pg.next();
					for (int i=0; i < perm.length; i++) {
						selectedOtherAtoms[i] = otherAtoms[perm[i]];					
				}									
			} else if (cg.hasNext()){
				int[] comb = cg.next();
				pg.reset();
				int[] perm = pg.next();
				for (int i=0; i < perm.length; i++) {
					selectedOtherAtoms[i] = otherAtoms[perm[i]];					
					selectedBaseAtoms[i] = baseAtoms[comb[i]];
				}													
			} else {
				return false;				
			}					
		}
		return true;				
	}
	
	@Override
	public void reset() {
		pg.reset();
		cg.reset();
		first = true;
	}

	@Override
	public boolean areConstraintsAddable() {
		return false;
	}

}
