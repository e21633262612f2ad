/*
 * Recognizes ring systems of four or more six-membered rings fused in a row, with at most one bend
 * at the middle, and names them by ring count plus "acene" or "aphene". create returns null on any
 * failed test, so it either rejects the system or fixes the ring order; recognize then builds
 * candidate numberings along that stored order.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * linearly fused six-membered ring systems (acenes), or ones with a single
 * bend at the middle (aphenes)
 */
public class Polyacene extends SpecialFusedRingSystem {
	int[] ringOrder;
	boolean polyaphene;

	static SpecialFusedRingSystem create(Molecule mol, int[] ringAtoms,
			RingSystem rs) {
		int[][] rings = rs.getRings();
		int rfnsz = rings.length;
		if (rfnsz < 4) {
			return null;
		}
		for (int i = rfnsz; --i >= 0;) {
			if (rings[i].length != 6) {
				return null;
			}
		}
		int[] rsord = rs.getLinearFusedRings();
		if (rsord == null) {
			return null;
		}
		boolean poly = false;
		// Checks each consecutive triple of rings in fused order. A bend is allowed once, and only
		// where its middle ring is central: 5 rings allow it only at i = 3, and 4 rings at i = 2
		// or 3. A second bend rejects the system.
		for (int i = rings.length; --i >= 2;) {
			if (!rs.straight(rsord[i - 2], rsord[i - 1], rsord[i])) {
				if (!poly && ((i == 1 + (rfnsz / 2)) || (i == 1 + ((rfnsz - 1) / 2)))) {
					poly = true;
				} else {
					return null;
				}
			}
		}
		return new Polyacene(mol, ringAtoms, rs, rsord, poly);
	}

	private Polyacene(Molecule mol, int[] ringAtoms, RingSystem rs, int[] rsord, boolean poly) {
		super(mol, ringAtoms, rs);
		ringOrder = rsord;
		polyaphene = poly;
	}

	String nameDescriptor(int[] dls, int[] ids, boolean a, boolean b) {
		StringBuffer ret = new StringBuffer();
		ret.append(Chem.greek(originalMolecule.getSSSR().length));
		Util.appendRemovingVowel(polyaphene ? "aphene" : "acene", ret);
		return ret.toString();
	}

	int[][][] recognize() {
		int[][] perm = rs.linearFusedNumberings(ringOrder, // presorted, so it
															// can navigate
				// properly
				originalMolecule.getAtomCount());
		// Holds up to four numberings, each as a pair whose slot 0 stays null.
		final int[][][] ret = new int[4][][];
		for (int i = perm.length; --i >= 0;) {
			ret[i] = new int[][] { null, perm[i] };
		}
		return ret;
	}
}
