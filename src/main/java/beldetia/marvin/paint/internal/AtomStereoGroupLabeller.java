/*
 * Appends "or" or "and" plus the group number for types 2 and 3, or "abs" for other non-zero
 * types, then a comma. Type 0 adds nothing and is not visible.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;

class AtomStereoGroupLabeller extends AtomLabelProp {
	public boolean isVisible(MolAtom atom) {
		return atom.getStereoGroupType() != 0;
	}

	public void appendLabel(StringBuffer buf, MolAtom a, int labelFlags) {
		int groupType = a.getStereoGroupType();
		if (groupType != 0) {
			String groupLabel;
			if (groupType == 2) {
				groupLabel = "or" + a.getStereoGroupNumber();
			} else if (groupType == 3) {
				groupLabel = "and" + a.getStereoGroupNumber();
			} else { // Absolute stereochemistry
				groupLabel = "abs";
			}
			buf.append(groupLabel);
			buf.append(',');
		}
	}
}
