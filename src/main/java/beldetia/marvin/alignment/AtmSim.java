/*
 * Scores atom pairs from two distance range sets; d0 and d1 must be set before setAtomSeq0/1 and
 * calc.
 */
package beldetia.marvin.alignment;

public abstract class AtmSim<T extends DistanceRangeSet> {
	T d0, d1;

	public void setD0(T d0) {
		this.d0 = d0;
	}

	public void setD1(T d1) {
		this.d1 = d1;
	}

	abstract public double calc();

	public void setAtomSeq0(int seq) {
		d0.setAnchoredAtom(seq);
	}

	public void setAtomSeq1(int seq) {
		d1.setAnchoredAtom(seq);
	}
}
