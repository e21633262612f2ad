/*
 * Atom similarity that returns 0 whenever either distance range set has no anchored atom, marked
 * by -1.
 */
package beldetia.marvin.alignment;

class AtmSimDistRngs extends AtmSim {

	public AtmSimDistRngs() {
	}

	@Override
	public double calc() {
		if ((d0.anchoredAtom == -1) || (d1.anchoredAtom == -1)) {
			return 0;
		} else {
			d0.getAtomSeqIndex();
			d1.getAtomSeqIndex();
			final Object rngs0 = null;
			final Object rngs1 = null;
			double sum = 0;
			throw new UnsupportedOperationException("todo");
		}
	}

}
