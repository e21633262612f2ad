/*
 * Recognizes a central ring of 2n atoms fused to n six-membered terminal rings, each fused only to
 * the centre; triphenylene, for example, has a six-membered centre and three outer rings. The name
 * is the multiplier of n plus "phenylene", and recognize yields two numberings for each terminal
 * ring, one in each direction.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/*
 * a central ring with a six-membered ring fused to every second bond of it
 */

public class Polyphenylene extends SpecialFusedRingSystem {
	int size; // number of rings fused to the central ring
	int center; // index of the central ring

	static SpecialFusedRingSystem create(Molecule mol, int[] ringAtoms, RingSystem rsys) {
		int[][] rfns = rsys.getRings();
		if (rfns.length < 3) {
			return null;
		}
		int c = 0;
		int[] ring = rfns[c];
		int[][] fseq = rsys.getFusions(c);
		// Ring 0 may itself be terminal; its single fusion then leads to the centre, so the tests
		// below run from there.
		if (fseq.length == 1) {
			c = fseq[0][0];
			ring = rfns[c];
			fseq = rsys.getFusions(c);
		}
		if (fseq.length != rfns.length - 1) {
			return null;
		}
		if (fseq.length * 2 != ring.length) {
			return null;
		}
		for (int i = rfns.length; --i >= 0;) { // test the terminal rings
			if (i == c) {
				continue;
			}
			if (rfns[i].length != 6) {
				return null;
			}
			if (rsys.getFusions(i).length != 1) {
				return null;
			}
		}
		return new Polyphenylene(mol, ringAtoms, rsys, fseq.length, c);
	}

	private Polyphenylene(Molecule m, int[] ra, RingSystem rs, int sz, int c) {
		super(m, ra, rs);
		size = sz;
		center = c;
	}

	String nameDescriptor(int[] dls, int[] ids, boolean a, boolean b) {
		StringBuffer ret = new StringBuffer();
		ret.append(Chem.multiplier(size));
		Util.appendRemovingVowel("phenylene", ret);
		return ret.toString();
	}

	int[][][] recognize() {
		final int[][][] ret = new int[size * 2][2][originalMolecule.getAtomCount()];
		int wh = 0;
		// Rings are indexed 0 to size, so this loop visits every terminal ring once and fills all
		// 2 * size slots.
		for (int i = size + 1; --i >= 0;) {
			if (i == center) {
				continue;
			}
			rs.fusedNumberingFromNextFusionNeighbourAtom(i, 0, 1, ret[wh++][1]);
			rs.fusedNumberingFromNextFusionNeighbourAtom(i, -1, -1, ret[wh++][1]);
		}
		return ret;
	}
}
