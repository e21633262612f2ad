/*
 * Pharmacophoric atom score: 1 when both anchored atoms are acceptor, donor, aromatic, negative,
 * positive or hydrophobic together, or carry the same of two specific color codes; otherwise 0.
 */
package beldetia.marvin.alignment;

class AtmSimColorsOnlyPH extends AtmSim<DistanceRangeSetPH> {

	@Override
	public double calc() {
		final int atmIdx_0 = d0.getAnchoredAtom();
		final int atmIdx_1 = d1.getAnchoredAtom();
		// The first shared feature returns at once, so the score never exceeds 1.
		if (d0.isAcceptor(atmIdx_0) && d1.isAcceptor(atmIdx_1)) {
			return 1;
		}
		if (d0.isDonor(atmIdx_0) && d1.isDonor(atmIdx_1)) {
			return 1;
		}
		if (d0.isAromatic(atmIdx_0) && d1.isAromatic(atmIdx_1)) {
			return 1;
		}
		if (d0.isNegative(atmIdx_0) && d1.isNegative(atmIdx_1)) {
			return 1;
		}
		if (d0.isPositive(atmIdx_0) && d1.isPositive(atmIdx_1)) {
			return 1;
		}
		if (d0.isHydrophobic(atmIdx_0) && d1.isHydrophobic(atmIdx_1)) {
			return 1;
		}
		// both atoms carry the same one of the two special colors
		if (d0.getColorOfAnchoredAtom() == d1.getColorOfAnchoredAtom() &&
				 (d0.getColorOfAnchoredAtom() == 58 ||
				  d0.getColorOfAnchoredAtom() == 1)) {
			return 1;
		}
		return 0;
	}

}
