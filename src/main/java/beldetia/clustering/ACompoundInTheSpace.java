package beldetia.clustering;

import beldetia.descriptors.Metrics;

import java.util.ArrayList;

/**
 * A compound of a {@link ChemicalSpace}: its id, position, binary fingerprint, float
 * descriptors and the list of its neighbours. Compounds are ordered by position.
 */
public class ACompoundInTheSpace implements Comparable<ACompoundInTheSpace> {

	private final int id;
	private final int index;
	private final Fingerprint fp;
	private final float[] desc;
	/**
	 * Starts empty and is handed out directly by neighbours(), so the neighbour search fills it in
	 * place.
	 */
	private final ArrayList<ACompoundInTheSpace> neighbours = new ArrayList<ACompoundInTheSpace>();

	/**
	 * @param id the compound id
	 * @param index the 0-based position in the space
	 * @param fp fingerprint words (32 bits each)
	 * @param desc float descriptors
	 */
	public ACompoundInTheSpace(int id, int index, int[] fp, float[] desc) {
		this.id = id;
		this.index = index;
		this.fp = new Fingerprint(fp);
		this.desc = desc;
	}

	public int getId() {
		return id;
	}

	/** @return the 0-based position in the space */
	public int getIndex() {
		return index;
	}

	public Fingerprint fingerprint() {
		return fp;
	}

	public float[] descriptors() {
		return desc;
	}

	/** @return the neighbour list (filled by the neighbour search) */
	public ArrayList<ACompoundInTheSpace> neighbours() {
		return neighbours;
	}

	@Override
	public int compareTo(ACompoundInTheSpace o) {
		// Ordering uses the position only, so sorted neighbour lists follow input order and ids
		// play no part.
		return Integer.compare(index, o.index);
	}

	/**
	 * Binary fingerprint with its number of set bits (brightness).
	 */
	public static class Fingerprint {

		private final int[] bits;
		private final int brightness;

		public Fingerprint(int[] bits) {
			// The array is kept, not copied, and brightness is counted once below; changing the
			// array later leaves brightness stale.
			this.bits = bits;
			int b = 0;
			for (int w : bits) {
				b += Metrics.calcBitCount(w);
			}
			brightness = b;
		}

		public int[] getBits() {
			return bits;
		}

		/** @return the number of set bits */
		public int brightness() {
			return brightness;
		}

		/**
		 * @return 1 - Tanimoto similarity (common bits / bits in either); 0 for two empty
		 * fingerprints
		 */
		public float dissimilarity(Fingerprint o) {
			int common = 0;
			// The loop runs over this fingerprint's word count and indexes o.bits with it, so o
			// needs at least as many words. Example: 3 common bits with brightness 5 and 4 gives
			// union 6 and 1-3/6=0.5.
			for (int i = 0; i < bits.length; i++) {
				common += Metrics.calcBitCount(bits[i] & o.bits[i]);
			}
			int union = brightness + o.brightness - common;
			return union == 0 ? 0f : 1f - (float) common / union;
		}
	}
}
