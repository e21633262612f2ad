package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * This class is an extension of the {@link DistanceRangeSet} that enables
 * to add a set of binary properties to the set for pharmacophore fingerprint
 * applications.
 */
public class DistanceRangeSetPH extends DistanceRangeSet {
	
	/** Hydrogen bond donor flag */
	private BitSet donor = new BitSet(); 
	
	/** Hydrogen bond acceptor flag */
	private BitSet acceptor = new BitSet(); 
	
	/** Aromatic ring flag */
	private BitSet aromatic = new BitSet(); 
	
	/** Hydrophobic group flag */
	private BitSet hydr = new BitSet(); 
	
	/** Positively charged group flag */
	private BitSet pos = new BitSet(); 
	
	/** Negatively charged group flag */
	private BitSet neg = new BitSet(); 
	
	/**
	 * @param m The molecule the rangeset is calculated on
	 * @param atomTypes Atom types definition
	 * @throws AlignmentException when the molecule is unaligneable
	 */
	public DistanceRangeSetPH(Molecule m, int[] atomTypes, boolean calcfull) throws AlignmentException {
		// The six flag sets start empty, so every is* query returns false until the matching set*
		// call; the super constructor fills none of them.
		super(m, atomTypes, calcfull);
	}
	public boolean isDonor(int k) {
		// BitSet.get returns false for any index never set, and throws IndexOutOfBoundsException
		// for a negative k.
		return donor.get(k);
	}
	public boolean isAcceptor(int k) {
		return acceptor.get(k);
	}
	public boolean isAromatic(int k) {
		return aromatic.get(k);
	}
	public boolean isHydrophobic(int k) {
		return hydr.get(k);
	}
	public boolean isPositive(int k) {
		return pos.get(k);
	}
	public boolean isNegative(int k) {
		return neg.get(k);
	}
	public void setDonor(int k) {
		// BitSet grows as needed, so any non-negative k is accepted; a negative k throws
		// IndexOutOfBoundsException.
		donor.set(k);
	}
	public void setAcceptor(int k) {
		acceptor.set(k);
	}
	public void setAromatic(int k) {
		aromatic.set(k);
	}
	public void setHydrophobic(int k) {
		hydr.set(k);
	}
	public void setPositive(int k) {
		pos.set(k);
	}
	public void setNegative(int k) {
		neg.set(k);
	}

}
