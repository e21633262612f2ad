/*
 * Labels an atom with its non-zero map number, unless the query label seems to carry it, and with
 * "Inv" for reaction stereo 1 or "Ret" for other non-zero values. Each part ends with a comma.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;

class AtomMapLabeller extends AtomLabelProp {
	public boolean isVisible(MolAtom atom) {
		return (atom.getAtomMap() != 0 && !isInQueryLabel(atom)) ||
            atom.getReactionStereo() != 0;
	}

	public void appendLabel(StringBuffer buf, MolAtom a, int labelFlags) {
		int atomMap = a.getAtomMap();
		if (atomMap != 0 && !isInQueryLabel(a)) {
			buf.append(atomMap);
			buf.append(",");
		}
		int reactionStereo = a.getReactionStereo();
		if (reactionStereo != 0) {
			buf.append(reactionStereo == 1 ? "Inv" : "Ret");
			buf.append(",");
		}
	}

	/**
	 * Needs a ':' and a digit as second-to-last character: "X:12" qualifies, "X:5" does not.
	 */
	private boolean isInQueryLabel(MolAtom atom) {
		String q = atom.getQueryLabel();
		return q != null && q.length() >= 2 &&
			Character.isDigit(q.charAt(q.length() - 2)) &&
			q.lastIndexOf(':') != -1;
	}
}
