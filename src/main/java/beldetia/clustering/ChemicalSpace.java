package beldetia.clustering;

import java.util.Iterator;
import java.util.Vector;

/**
 * A set of compounds described by binary fingerprints and weighted float descriptors.
 * The distance of two compounds is the Tanimoto dissimilarity of their fingerprints
 * plus the weighted Euclidean distance of their descriptors (sqrt of sum w_i*(x_i-y_i)^2);
 * either part is left out when the space has no fingerprint bits or no descriptors.
 */
public class ChemicalSpace {

	private final int fpSize;
	private final int dim;
	private final float[] weights;
	private final Vector<ACompoundInTheSpace> compounds = new Vector<ACompoundInTheSpace>();

	/**
	 * @param fpSize fingerprint size in bits
	 * @param dim number of float descriptors
	 * @param weights descriptor weights (dim values)
	 */
	public ChemicalSpace(int fpSize, int dim, float[] weights) {
		this.fpSize = fpSize;
		this.dim = dim;
		this.weights = weights;
	}

	/** Adds a compound at the next position; @return the compound */
	public ACompoundInTheSpace add(int id, int[] fp, float[] desc) {
		// The index is the size before adding, so indexes run from 0 to size()-1 and match
		// elementAt.
		ACompoundInTheSpace c = new ACompoundInTheSpace(id, compounds.size(), fp, desc);
		compounds.add(c);
		return c;
	}

	/** @return the number of float descriptors */
	public int getDim() {
		return dim;
	}

	public int getFpSize() {
		return fpSize;
	}

	public int size() {
		return compounds.size();
	}

	public ACompoundInTheSpace elementAt(int i) {
		return compounds.elementAt(i);
	}

	public Iterator<ACompoundInTheSpace> iterator() {
		return compounds.iterator();
	}

	/**
	 * The fingerprint part lies in [0,1], the descriptor part is unbounded. Example: dissimilarity
	 * 0.25, descriptors (1,2) and (4,6), weights 1 give 0.25+sqrt(9+16)=5.25. With fpSize and dim
	 * both 0 every distance is 0.
	 */
	public float distance(ACompoundInTheSpace a, ACompoundInTheSpace b) {
		float d = 0;
		if (fpSize > 0) {
			d += a.fingerprint().dissimilarity(b.fingerprint());
		}
		if (dim > 0) {
			float[] x = a.descriptors();
			float[] y = b.descriptors();
			double s = 0;
			for (int i = 0; i < dim; i++) {
				double di = x[i] - y[i];
				s += weights[i] * di * di;
			}
			d += (float) Math.sqrt(s);
		}
		return d;
	}
}
