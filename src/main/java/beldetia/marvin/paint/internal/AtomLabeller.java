/*
 * Builds subscript label text and visibility bits for atoms. The constructor picks labellers from
 * the painter's display options, and the two referred to by name are loaded as modules. getLabels
 * joins the query label, each labeller's text, the repetition range and the extra label inside
 * "_{...}". getLabelVisibility ORs together H, symbol and label bits.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.modules.LonePairPainter;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Helper class to calculate atom labels/atom label visibility (like query
 * labels, stereo group numbers and reaction map numbers).
 */
public class AtomLabeller {
	/**
	 * Bits OR-ed into the result of getLabelVisibility.
	 */
	public static final int SYMBOL_VISIBLE = 0x1;
	public static final int LABEL_VISIBLE = 0x2;
	public static final int H_VISIBLE = 0x4;

    /**
     * The constructor sizes the array to exactly the labellers it adds, so this count matches the
     * array length used by getLabels and isLabelVisible.
     */
    private int atomLabellerCount;
	private AtomLabelProp[] atomLabellers;
	private MolPainterCommon painterCommon;

	public AtomLabeller(MolPainterCommon painterCommon) {
		this.painterCommon = painterCommon;
		int dispopts = painterCommon.getDispopts();
		// Labellers are added in the order index, stereo group, map, then the module named
		// "AtomGrinvLabeller". This is the order their text appears in getLabels.
		int nLab = 1; // stereo group
		if ((dispopts & DispOptConsts.ATNUM_FLAG) != 0) {
			++nLab;
		}
		if ((dispopts & DispOptConsts.GRINV_FLAG) != 0) {
			++nLab;
		}
		if (painterCommon.isAtomMappingVisible()) {
			++nLab;
		}
		atomLabellers = new AtomLabelProp[nLab];
		if ((dispopts & DispOptConsts.ATNUM_FLAG) != 0) {
			addLabeller("AtomIndexLabeller");
		}
		addLabeller(new AtomStereoGroupLabeller());
		if (painterCommon.isAtomMappingVisible()) {
			addLabeller(new AtomMapLabeller());
		}
		if ((dispopts & DispOptConsts.GRINV_FLAG) != 0) {
			addLabeller("AtomGrinvLabeller");
		}
    }

	public void setMol(MoleculeGraph mol) {
		for (int i = 0; i < atomLabellerCount; ++i) {
			atomLabellers[i].setMol(mol);
		}
	}

	private void addLabeller(String labeller) {
		// A null result from MarvinModule.load becomes a RuntimeException, so the constructor
		// fails.
		AtomLabelProp albl = (AtomLabelProp)MarvinModule.load(labeller, null);
		if (albl != null) {
			addLabeller(albl);
		} else {
			throw new RuntimeException("cannot load atom labeller module " +
				labeller);
		}
	}

	private void addLabeller(AtomLabelProp albl) {
		// Grows by one slot only if the constructor's count and its additions disagree. The
		// warning prints the count before the new labeller is stored.
		if (atomLabellerCount >= atomLabellers.length) {
			AtomLabelProp[] n = new AtomLabelProp[atomLabellerCount + 1];
			System.arraycopy(atomLabellers, 0, n, 0, atomLabellerCount);
			atomLabellers = n;
			System.err.println("WARNING: atom labeller array size " +
				"increased to " + atomLabellerCount + " by " + albl);
		}
		atomLabellers[atomLabellerCount++] = albl;
	}

	/**
	 * Calculate the label of the specified atom.
	 * @param A the atom whose label is needed
	 * @param labelFlags flags passed to the individual labellers
	 * @return the label of the atom or an empty string
     * if the atom has no label
	 */
	public String getLabels(MolAtom A, int labelFlags) {
		// The prefix is two characters, so a length above 2 later means something was appended.
		StringBuffer entireLabel = new StringBuffer();
		entireLabel.append("_{");
		String label;
		label = A.getQueryLabel();
		if (label != null) {
			entireLabel.append(label);
		}
		// Every part ends with a comma, and the last trailing comma is removed below.
		if (entireLabel.length() > 2) {
			entireLabel.append(',');
		}

		for (int i = 0; i < atomLabellers.length; ++i) {
			atomLabellers[i].appendLabel(entireLabel, A, labelFlags);
		}

        /* L1, L2... labels to indicate minimum and maximum counts */
        if (A.getMaxRepetitions() > 1) {
            entireLabel.append("(L");
            entireLabel.append(A.getMinRepetitions());
            entireLabel.append('-');
            entireLabel.append(A.getMaxRepetitions());
		    entireLabel.append("),");
		}
		
		if (A.getExtraLabel()!=null && !A.getExtraLabel().equals("")) {
			entireLabel.append(A.getExtraLabel());
			entireLabel.append(",");
		}
		
		// Example: no query label, stereo group type 2 number 1 and atom map 3 give "_{or1,3,",
		// which becomes "_{or1,3}". An atom with nothing appended keeps length 2 and yields "".
		int entlen = entireLabel.length();
		if (entlen > 2) {
			if (entireLabel.charAt(entlen - 1) == ',') {
				entireLabel = new StringBuffer(entireLabel.toString().
					substring(0, entlen - 1));
			}
            entireLabel.append("}");
			return entireLabel.toString();
		}
		return "";
	}

	public int getLabelVisibility(MolAtom atom, int labelFlags, int renderMode) {
		int visibility = 0;
		// H counts can only be shown for styles up to STICKS, relying on the ordered style values
		// in DispOptConsts.
		int renderStyle = painterCommon.getRenderingStyle();
		int hCount = atom.getImplicitHcount() + atom.getExplicitHcount();
		boolean hVisible;
        if (renderStyle <= DispOptConsts.STICKS) {
            hVisible = isHvisible(atom) && hCount != 0;
            if (hVisible) {
                visibility |= AtomLabeller.H_VISIBLE;
            }
        } else {
            hVisible = false;
        }

		int atno = atom.getAtno();
		int dispopt = painterCommon.getDispopts();
		// Valence errors show the symbol when enabled together with errors in general, or when
		// enabled for this view.
		boolean foundValerr = (painterCommon.isValenceErrorVisible() &&
			painterCommon.isErrorVisible() ||
			painterCommon.isValenceErrorVisibleInView()) && atom.hasValenceError();
		// render mode 3 is 3D; label flag 0 forces the symbol to be shown
		if ((renderMode != 3 || painterCommon.isAtomSymbolsVisible3D()) &&
			((atno != 6 && atno != 0) || labelFlags == 0 ||
            (atom.getCharge() != 0 && LonePairPainter.isChargeVisible(atom)) || (hVisible &&
			((dispopt & DispOptConsts.EXPLICITH_FLAG) == 0 ||
			atom.getImplicitHcount() != 0)) || atom.isSelected() || foundValerr ||
				atom.getAliasstr() != null || atom.getMassno() != 0) ||
                atom.getRadical() != 0) {
			// Reached when the 3D test passes and any listed reason holds, or whenever the atom
			// has a radical, since that test sits outside the 3D check. A neutral, unselected
			// carbon with no H shown, alias or mass number gets no symbol when labelFlags is
			// non-zero.
			visibility |= AtomLabeller.SYMBOL_VISIBLE;
		}

		if (isLabelVisible(atom)) {
			visibility |= AtomLabeller.LABEL_VISIBLE;
		}

		return visibility;
	}

	/**
	 * An extra label counts here even when empty, although getLabels appends only a non-empty one.
	 */
	private boolean isLabelVisible(MolAtom atom) {
		for (int i = 0; i < atomLabellers.length; ++i) {
			if (atomLabellers[i].isVisible(atom)) {
				return true;
			}
		}
		String q = atom.getQueryLabel();
		return (q != null && !q.equals("")) ||
			atom.getExtraLabel()!=null || atom.getMaxRepetitions() > 1;
	}

	/**
	 * Levels are cumulative. ALL shows H on every atom; HETERO and HETEROTERM show it on
	 * non-carbon atoms and on carbon with charge, radical or mass number. HETEROTERM also covers
	 * atoms with at most one bond once explicit H are subtracted, so a methyl carbon with one bond
	 * qualifies.
	 */
	private boolean isHvisible(MolAtom atom) {
		int atno = atom.getAtno();
		int connections = atom.getBondCount() - atom.getExplicitHcount();
		int hMode = painterCommon.getDispopts() & DispOptConsts.IMPLICITH_MASK;
		return hMode == DispOptConsts.IMPLICITH_ALL ||
			(hMode >= DispOptConsts.IMPLICITH_HETERO && (atno != 6 ||
			atom.getCharge() != 0 || atom.getRadical() != 0 || atom.getMassno() != 0)) ||
			(hMode == DispOptConsts.IMPLICITH_HETEROTERM && connections <= 1);
	}
}
