package beldetia.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.StereoConstants;

/**
 * Utility class for converting enhanced stereo information to other formats.
 * 
 */
public class EnhStereoConverter implements StereoConstants {
	
	/**
	 * Converts enhanced stereo specifications to stereo group information.
	 * For an <code>RgMolecule</code>, the root structure and each R-group
	 * member are converted separately.
	 * 
	 * <p>Atoms with local parity but without a stereo group are assigned to an
	 * absolute stereo group if the molecule has no stereo groups yet and either
	 * <code>force</code> is <code>true</code> or the molecule is absolute
	 * stereo; otherwise they are put into a new stereo group of type 3.
	 * 
	 * @param m the molecule to be converted
	 * @param force if <code>true</code> the ungrouped stereo atoms of a molecule
	 * 		without stereo groups are set to absolute
	 */
	public static void convert(Molecule m, boolean force) {
		convert(m, force, 3);
	}
	
	/**
	 * Converts enhanced stereo specifications to stereo group information.
	 * For an <code>RgMolecule</code>, the root structure and each R-group
	 * member are converted separately.
	 * 
	 * <p>Atoms with local parity but without a stereo group are assigned to an
	 * absolute stereo group if the molecule has no stereo groups yet and either
	 * <code>force</code> is <code>true</code> or the molecule is absolute
	 * stereo; otherwise they are put into a new stereo group of type
	 * <code>asNewType</code>.
	 * 
	 * @param m the molecule to be converted
	 * @param force if <code>true</code> the ungrouped stereo atoms of a molecule
	 * 		without stereo groups are set to absolute
	 * @param asNewType the stereo group type used for the new stereo group
	 */
	public static void convert(Molecule m, boolean force, int asNewType) {
		if (m instanceof RgMolecule) {
			RgMolecule rg = (RgMolecule)m;
			// Tracks the highest new group number used so far, so each structure's new group is
			// numbered above earlier ones. A -1 result leaves it unchanged.
			int groupCount = 0;
			groupCount = Math.max(groupCount, 
						convert(rg.getRoot(), force, asNewType, groupCount));
			for (int i = 0; i < rg.getRgroupCount(); i++) {
				for (int k = 0; k < rg.getRgroupMemberCount(i); k++) {
					groupCount = Math.max(groupCount, 
							convert(rg.getRgroupMember(i, k), force, asNewType, groupCount));
				}
			}
		} else {
			convert(m, force, asNewType, 0);
		}
	}
	
	/**
	 * Converts one structure.
	 * @return the number of the new stereo group, or -1 if none was created
	 */
	private static int convert(Molecule m, boolean force, int asNewType, int groupCount) {
		boolean hasGroups = false;
		boolean hasEnhStereoPart = false;
		int groupCountInit = 0;
		groupCountInit = Math.max(groupCountInit, groupCount);
		
		for (int i = 0; i < m.getAtomCount(); i++) {
			MolAtom a = m.getAtom(i);
			int stgr = a.getStereoGroupType();
			int pt = m.getLocalParity(i);
			// Any grouped atom marks the structure as grouped, but only group numbers of the new
			// type raise the base number.
			if(stgr != 0) {
				hasGroups = true;
				int num = a.getStereoGroupNumber();
				if (stgr == asNewType && groupCountInit < num) {
					groupCountInit = num;
				}
			} else if(pt == PARITY_ODD || pt == PARITY_EVEN) {
				hasEnhStereoPart = true;
			}
		}
		// Without ungrouped atoms of local parity 1 or 2, nothing changes and -1 is returned.
		if(!hasEnhStereoPart) {
			return -1;
		}
		
		int stGType, stGNumber;
		// Type 1 with no number is used only when the structure has no groups and either force is
		// set or it is absolute stereo. Otherwise a new group gets number base+1.
		if(hasGroups || (!force && !m.isAbsStereo())) {
			stGType = asNewType;
			stGNumber = groupCountInit + 1;
		} else {
			stGType = 1;
			stGNumber = -1;
		}
		for (int i = 0; i < m.getAtomCount(); i++) {
			MolAtom a = m.getAtom(i);
			int stgr = a.getStereoGroupType();
			int pt = m.getLocalParity(i);
			if(stgr == 0 && 
			  (pt == PARITY_ODD || pt == PARITY_EVEN)) {
				a.setStereoGroupType(stGType);
				if(stGNumber != -1) {
					a.setStereoGroupNumber(stGNumber);
				}
			}
		}
		// -1 in the type 1 case, which the caller's max ignores.
		return stGNumber;
	}
}
