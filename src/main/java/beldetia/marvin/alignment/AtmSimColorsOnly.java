/*
 * Returns 1 when both anchored atoms share a color other than -1, else 0.
 */
package beldetia.marvin.alignment;

class AtmSimColorsOnly extends AtmSim<DistanceRangeSet> {

	@Override
	public double calc() {
		if (d0.getColorOfAnchoredAtom() == -1 || d1.getColorOfAnchoredAtom() == -1) {
			return 0;
		}
		if (d0.getColorOfAnchoredAtom() == d1.getColorOfAnchoredAtom()) {
			return 1;
		} else {
			return 0;
		}
	}

}
