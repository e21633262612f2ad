package beldetia.marvin.util;

import beldetia.marvin.paint.internal.DrawingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Miscellaneous helper methods for <tt>Molecule</tt>s.
 */

public class MoleculeUtil {

	/**
	* Arranges a <TT>MolBond</TT> to the end or into the beginning of the bond list of 
	* the given <TT>Molecule</TT>.
	* The bonds of the molecule are reordered according to the rearranged version 
	* of the array supplied by <tt>molecule.getBondArray()</tt>.
	* @param bond The bond which should be rearranged
	* @param mol The molecule to contain the bond
	* @param atEnd If set to <tt>true</tt> the bond will be moved to the end
					  of the bond list, otherwise into the beginning.
	* @throws IndexOutOfBoundsException If <tt>mol</tt> does not contain <tt>bond</tt>.
	*/
	public static void arrangeCrossingBonds(MolBond bond, Molecule mol, boolean atEnd) {
		int oldIdx;
		MolBond temp;
		MolBond[] allBonds;

		// find src
		allBonds = mol.getBondArray();
		oldIdx = -1;
		for (int i = 0; i < allBonds.length; i++) {
			if (allBonds[i] == bond) {
				oldIdx = i;
				break;
			}
		}

		// make the modification
		// oldIdx is the position of the bond in the molecule's bond array.
		// An index of -1 for a bond the molecule lacks throws ArrayIndexOutOfBoundsException here.
		temp = allBonds[oldIdx];
		if(atEnd) {
			// Shifts every bond after oldIdx one slot left. For example, with 5 bonds and oldIdx
			// 1, slots 2..4 move to 1..3 and the bond lands in slot 4.
			System.arraycopy(allBonds,oldIdx + 1, allBonds,oldIdx,allBonds.length - oldIdx - 1);
			allBonds[allBonds.length - 1] = temp;
		} else {
			// Shifts slots 0..oldIdx-1 one slot right. arraycopy copes with the overlapping ranges
			// as if it copied through a temporary array.
			System.arraycopy(allBonds,0,allBonds,1,oldIdx);
			allBonds[0] = temp;
		}

		mol.sortBondsAccordingTo(allBonds);
	}

	/**
	* Returns those <TT>MolBond</TT>s from the given array which are crossed
	* by the line segment given by <CODE>from</CODE> and <CODE>to</CODE>.
	* @return A <TT>MolBond</TT> array containing the crossed <TT>MolBond</TT>s.
	*/
	public static MolBond[] getCrossingBonds(MolBond[] allBonds, DPoint3 from, DPoint3 to) {
		return DrawingUtil.getCrossingBonds(allBonds, from, to, true);
	}

}
