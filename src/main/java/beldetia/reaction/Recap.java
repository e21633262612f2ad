package beldetia.reaction;

import beldetia.struc.Molecule;

/**
 * To make our RECAP rules known to the beldetia.reaction package.
 */
public class Recap extends beldetia.fragmenter.Recap {
	/**
	 * Exposes the parent RECAP rule set under this package.
	 */
	public Recap() {
		super();
	}
	public Recap(Molecule[] notlist, int maxcutcount, int minatomcount, boolean cutRingCHetero) {
		super(notlist, maxcutcount, minatomcount, cutRingCHetero);
	}
}
