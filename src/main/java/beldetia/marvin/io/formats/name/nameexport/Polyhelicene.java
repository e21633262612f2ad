/*
 * Recognizes helicenes: six or more six-membered rings fused in a row, whose inner-side fusion
 * atoms form a bonded chain. create walks that chain to find an inner atom in the first ring and
 * one in the last ring. From each of these it derives a start position and a direction, and
 * recognize produces one numbering starting from each terminal ring.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * ortho-fused six-membered rings forming a helix; numbered from either of the
 * two terminal rings
 */

class Polyhelicene extends SpecialFusedRingSystem {
	int[] ringOrder;
	int numberingStart1, numberingDir1;
	int numberingStart2, numberingDir2;

	static SpecialFusedRingSystem create(Molecule mol, int[] ringAtoms, RingSystem rs) {
		final int[] rsord = rs.getLinearFusedRings();
		if (rsord == null) {
			return null;
		}
		int n = rsord.length;
		if (n < 6) {
			return null;
		}
		for (int i = rsord.length; --i >= 0;) {
			if (rs.getRing(i).length != 6) {
				return null;
			}
		}
		int[] fus12 = rs.getFusion(rsord[0], rsord[1]);
		int[] fus23 = rs.getFusion(rsord[1], rsord[2]);
		// mid1 is whichever fusion atom between rings 0 and 1 bonds to a fusion atom between rings
		// 1 and 2; that partner becomes mid2. If neither atom has such a bond, the rings do not
		// wind as a helix.
		int mid1 = fus12[0], mid2 = hasBond(mol, mid1, fus23);
		if (mid2 == -1) {
			mid1 = fus12[1];
			mid2 = hasBond(mol, mid1, fus23);
		}
		if (mid2 == -1) {
			return null;
		}
		// Follows the inner chain through each later fusion. After the loop, mid2 lies in the last
		// fusion and fus23 holds the fusion of the last two rings, which the second getStartDir
		// call needs.
		for (int i = 2; i < rsord.length - 1; i++) {
			fus23 = rs.getFusion(rsord[i], rsord[i + 1]);
			mid2 = hasBond(mol, mid2, fus23);
			if (mid2 == -1) {
				return null;
			}
		}
		final int sd1 = getStartDir(rs.getRing(rsord[0]), mid1, fus12);
		final int sd2 = getStartDir(rs.getRing(rsord[n - 1]), mid2, fus23);
		final int ringsz = 6;
		// Looks up ring rsord[n - 1], the same ring that sd2 uses.
		final int mid1ph = Util.indexOf(mid2, rs.getRing(rsord[n - 1]));
		return new Polyhelicene(mol, ringAtoms, rs, rsord,
				(Util.indexOf(mid1, rs.getRing(rsord[0])) + sd1 + ringsz) % ringsz, sd1,
				(mid1ph + sd2 + ringsz) % ringsz, sd2);
	}

	/**
	 * Scans the candidates from the end and returns the first one bonded to atom a, or -1 if none
	 * is.
	 */
	static int hasBond(Molecule mol, int a, int[] bondCandi) {
		MolAtom ma = mol.getAtom(a);
		for (int i = bondCandi.length; --i >= 0;) {
			final int ca = bondCandi[i];
			if (ma.getBondTo(mol.getAtom(ca)) != null) {
				return ca;
			}
		}
		return -1;
	}

	static int getStartDir(int[] ring, int lastMid, int[] lastFus) {
		// The direction is the index difference, within the ring, between the inner fusion atom
		// and its fusion partner. The start index is then the inner atom's index shifted by this
		// difference modulo 6.
		final int secMid = (lastMid == lastFus[0]) ? lastFus[1] : lastFus[0];
		return Util.indexOf(lastMid, ring) - Util.indexOf(secMid, ring);
	}

	private Polyhelicene(Molecule mol, int[] ringAtoms, RingSystem rs, int[] rsord, int fus1,
			int dir1, int fus2, int dir2) {
		super(mol, ringAtoms, rs);
		ringOrder = rsord;
		numberingStart1 = fus1;
		numberingDir1 = dir1;
		numberingStart2 = fus2;
		numberingDir2 = dir2;
	}

	String nameDescriptor(int[] dls, int[] ids, boolean a, boolean b) {
		return Chem.greek(ringOrder.length) + "helicene";
	}

	int[][][] recognize() {
		final int[][][] ret = new int[2][2][originalMolecule.getAtomCount()];
		rs.fusedNumbering(ringOrder[0], numberingStart1, numberingDir1, ret[0][1]);
		rs.fusedNumbering(ringOrder[ringOrder.length - 1], numberingStart2, numberingDir2,
				ret[1][1]);
		return ret;
	}
}
