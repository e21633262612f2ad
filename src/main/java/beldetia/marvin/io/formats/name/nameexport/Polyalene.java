/*
 * Recognizes exactly two fused rings of equal size and names them by that size plus "alene";
 * create returns null when the shape does not fit.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/*
 * two fused rings of equal size (other than two six-membered rings)
 */

public class Polyalene extends SpecialFusedRingSystem {
	int size; // size of the rim

	static SpecialFusedRingSystem create(Molecule mol, int[] ringAtoms, RingSystem rs) {
		int[][] rings = rs.getRings();
		if (rings.length != 2) {
			return null;
		}
		if (rings[0].length != rings[1].length) {
			return null;
		}
		int size = rings[0].length;
		if (size == 6) {
			return null;
		}
		// Five-membered pairs that contain hetero atoms are rejected here.
		if ((size == 5) && HeteroAnalyser.hasHeteroAtoms(mol)) {
			return null;
		}
		return new Polyalene(mol, ringAtoms, rs, size);
	}

	private Polyalene(Molecule mol, int[] ringAtoms, RingSystem rs, int size) {
		super(mol, ringAtoms, rs);
		this.size = size;
	}

	String nameDescriptor(int[] dls, int[] ids, boolean a, boolean b) {
		StringBuffer ret = new StringBuffer();
		ret.append(Chem.greek(size));
		Util.appendRemovingVowel("alene", ret);
		return ret.toString();
	}

	int[][][] recognize() {
		// The two rings are passed in the fixed order 0, 1. The resulting numberings fill at most
		// four slots, each with slot 0 null.
		int[][] perm = rs.linearFusedNumberings(new int[] { 0, 1 }, // presorted,
																	// so it
																	// can
																	// navigate
																	// properly
				originalMolecule.getAtomCount());
		final int[][][] ret = new int[4][][];
		for (int i = perm.length; --i >= 0;) {
			ret[i] = new int[][] { null, perm[i] };
		}
		return ret;
	}
}
