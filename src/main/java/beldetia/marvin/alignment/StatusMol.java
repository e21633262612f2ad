package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.io.Serializable;

/**
 * This class is about the result of the alignment process of a molecule.
 */

public class StatusMol implements Serializable {
	
	/**
	 * Each flag is a distinct power of two so that several can be ORed into one int. REOPTIMIZED
	 * has the same value as StatusOpt.REOPTIMIZED.
	 */
	public static final int BUG = 4;
	public static final int MOL_IS_NOT_3D = 8;
	public static final int RING_VIOLATION = 16;
	public static final int MOL_IS_NOT_ONE_FRAGMENT = 32;
	public static final int MOL_IS_RIGID = 64;
	public static final int PATH_IS_RIGID = 128;
	public static final int PROXIMITY_VIOLATION = 256;
	public static final int LINEAR_BONDANGLE = 512;
	public static final int REOPTIMIZED = 8192;
	public static final int FORCEDRIGID = 16384;
	public static final int TRIPLEBOND_PRESENT = 32768;
	
	/**
	 * Represents the whole stackTrace from the Opt exception.
	 * In case there is no exception the String is empty "".
	 */
	String stacktrace;
	/**
	 * Status integer, every bit is one of the flags above:<p>
	 * BUG: Can happen in the case of program error. <i>It should never happen!</i><br>
	 * MOL_IS_NOT_3D<br>
	 * RING_VIOLATION: when the aligned structure's atoms (which are on the same ring)
	 * are not in the same plane.<br>
	 * MOL_IS_NOT_ONE_FRAGMENT<br>
	 * MOL_IS_RIGID: Molecule is rigid. The path is not.<br>
	 * PATH_IS_RIGID: The path is rigid. The Molecule is not.<br>
	 * PROXIMITY_VIOLATION<br>
	 * LINEAR_BONDANGLE: a linear bond angle was found, dihedral cannot be calculated.<br>
	 * REOPTIMIZED<br>
	 * FORCEDRIGID: Molecule is rigid, aligning is forced.<br>
	 * TRIPLEBOND_PRESENT: triple bond present in molecule.</p>
	 */
	int status;
	
	/**
	 * Aligned crd.
	 */
	double[][] alignedCrd;
	/**
	 * The ID of the molecule which belongs to this statusMol
	 */
	int molID;
	
	int dihedralCount = 0;
		
	public StatusMol(int molID) {
		stacktrace = "";
		status = 0;
		this.molID = molID;
	}
	
	/**
	 * Clean status flags before finding the next structure for alignment.
	 * It removes the proximity and ring violations and resets the reopt status.
	 */
	public void resetForFindNext() {
		// OR followed by XOR clears exactly the masked bits. E.g. status 320
		// (MOL_IS_RIGID|PROXIMITY_VIOLATION) with mask 8464 gives 8528, then 64. Rigidity and
		// error flags survive.
		int mask = StatusMol.PROXIMITY_VIOLATION;
		mask = mask | StatusMol.RING_VIOLATION;
		mask = mask | StatusMol.REOPTIMIZED;
		status = status | mask; //Set every status-bit to 1
		status = status ^ mask; // XOR with status-bits which have to be set
	}
	
	public void cleanProxViolation() {
		int mask = StatusMol.PROXIMITY_VIOLATION;
		status = status | mask; //Set every status-bit to 1
		status = status ^ mask; // XOR with status-bits which have to be set
	}
	
	public void cleanRingViolation() {
		int mask = StatusMol.RING_VIOLATION;
		status = status | mask; //Set every status-bit to 1
		status = status ^ mask; // XOR with status-bits which have to be set
	}
	
	public void cleanRigidMol() {
		int mask = StatusMol.MOL_IS_RIGID;
		status = status | mask; //Set every status-bit to 1
		status = status ^ mask; // XOR with status-bits which have to be set
	}
	
	/**
	 * Clean status before finding the next match.
	 */
	public void resetForNewMap() {
		// Clears the find-next flags and also PATH_IS_RIGID. MOL_IS_RIGID, the error flags and the
		// stacktrace are kept.
		resetForFindNext();
		int mask = StatusMol.PATH_IS_RIGID;
		status = status | mask; //Set every status-bit to 1
		status = status ^ mask; // XOR with status-bits which have to be set
	}
	
	public boolean isRigidMol(){
		return (status & StatusMol.MOL_IS_RIGID) == StatusMol.MOL_IS_RIGID;
	}
	
	public boolean isProximityViolated() {
		return (status & StatusMol.PROXIMITY_VIOLATION) == StatusMol.PROXIMITY_VIOLATION;
	}
	
	boolean isReopt() {
		return (status & StatusMol.REOPTIMIZED) == StatusMol.REOPTIMIZED;
	}
	
	public boolean isTripleBondPresent() {
		return (status & StatusMol.TRIPLEBOND_PRESENT) == StatusMol.TRIPLEBOND_PRESENT;
	}
	
	public boolean isRigidPath() {
		return (status & StatusMol.PATH_IS_RIGID) == StatusMol.PATH_IS_RIGID;
	}
	
	public boolean isRingViolated() {
		return (status & StatusMol.RING_VIOLATION) == StatusMol.RING_VIOLATION;
	}
	
	
	/**
	 * Set one or more of the status flags to 1.
	 * @param status it is an integer which has 1 bit. e.g: 00000000000100000<p>
	 * This example will set 5th bit to 1, the same as this: StatusMol.MOL_IS_NOT_ONE_FRAGMENT.
	 */
	public void setStatus(int status) {
		// Only ORs bits in, so it never clears a flag. Use the clean or reset methods to drop
		// bits.
		this.status = this.status | status;
	}
	
	/**
	 * Cleans every status bit of the status-field.
	 */
	public void resetForNewMolecule() {
		// Unlike the other resets, this drops every flag. alignedCrd and dihedralCount are left
		// unchanged.
		stacktrace = "";
		status = 0;
	}
	
	private static void integerPrinter(int n) {
		int mask;
		for(int i = 0; i < 31; i++) {
			mask = 1 << i;
			if((n & mask) == mask) {
				System.out.print("1");
			}
			else {
				System.out.print("0");
			}
		}
		System.out.println("");
	}
	
	public void setStacktrace(String str) {
		stacktrace = str;
	}
	
	public boolean isError() {
		// Only fragment, non-3D and bug flags count as errors. Rigidity, violations and the other
		// flags do not.
		return 	(status & StatusMol.MOL_IS_NOT_ONE_FRAGMENT) == StatusMol.MOL_IS_NOT_ONE_FRAGMENT ||
				(status & StatusMol.MOL_IS_NOT_3D) == StatusMol.MOL_IS_NOT_3D || isBug();
	}
	
	/**
	 * This method returns whether status contains bugstatus
	 * or not.
	 * @return true if program bug has occured.
	 */
	public boolean isBug() {
		if((status & StatusMol.BUG) == StatusMol.BUG){
			return true;
		}
		return false;
	}
	
	public String toString() {
		return detailedInfo();
	}
	
	/**
	 * This method returns the detailed status of the alignment process.
	 * @return The informations of the status as a String.
	 */
	public String detailedInfo() {
		// Messages are tab-separated and appear in this fixed order, independent of the bit
		// values.
		String back = "MolID: " + molID + " DihedralCount: " + this.dihedralCount + "\t";
		
		if((status & StatusMol.MOL_IS_NOT_ONE_FRAGMENT) == StatusMol.MOL_IS_NOT_ONE_FRAGMENT) {
			back += "One fragment molecule is requested\t";
		}
		if((status & StatusMol.MOL_IS_NOT_3D) == StatusMol.MOL_IS_NOT_3D) {
			back += "3D molecule is requested\t";
		}
		if((status & StatusMol.MOL_IS_RIGID) == StatusMol.MOL_IS_RIGID) {
			back += "Molecule is rigid\t";
		}
		if((status & StatusMol.PATH_IS_RIGID) == StatusMol.PATH_IS_RIGID) {
			back += "Path is rigid\t";
		}
		if((status & StatusMol.BUG) == StatusMol.BUG) {
			back += "Program bug, please send bug report.\t";
		}
		if((status & StatusMol.REOPTIMIZED) == StatusMol.REOPTIMIZED) {
			back += " Reoptimization was performed\t";
		}
		if((status & StatusMol.PROXIMITY_VIOLATION) == StatusMol.PROXIMITY_VIOLATION) {
			back += " Proximiy violated\t";
		}
		if((status & StatusMol.RING_VIOLATION) == StatusMol.RING_VIOLATION) {
			back += " Flexible ring violated\t";
		}
		if((status & StatusMol.LINEAR_BONDANGLE) == StatusMol.LINEAR_BONDANGLE) {
			back += "Linear bondangle found, cannot calculate dihedral" + '\t';
		}
		if((status & StatusMol.FORCEDRIGID) == StatusMol.FORCEDRIGID) {
			back += "Forced rigid alignment" + '\t';
		}
		if((status & StatusMol.TRIPLEBOND_PRESENT) == StatusMol.TRIPLEBOND_PRESENT) {
			back += "Triple bond present" + '\t';
		}
		
		// stacktrace must not be null, or this call throws NullPointerException.
		if(!stacktrace.equals("")) {
			back = back + stacktrace +  "\n";
		}
		return back;
	}
	
	/**
	 * @return Returns the aligned coordinates.
	 */
	public double[][] getAlignedCrd() {
		return alignedCrd;
	}
	
	/**
	 * @param variables The aligned coordinates to set (copied).
	 */
	public void setAlignedCrd(double[][] variables) {
		this.alignedCrd = MolGeom.arrayCopy(variables);
	}
	
	public int getMolID(){
		return molID;
	}
	
	@Override
	protected StatusMol clone(){
		// The copy gets status, stacktrace, dihedral count and its own copy of the coordinates;
		// null coordinates stay null.
		StatusMol back = new StatusMol(molID);
		back.dihedralCount = this.dihedralCount;
		back.status = this.status;
		back.setStacktrace(stacktrace);
		if(alignedCrd != null){
			back.setAlignedCrd(alignedCrd);
		}
		return back;
	}

	public int getDihedralCount() {
		return dihedralCount;
	}

	public void setDihedralCount(int dihedralCount) {
		this.dihedralCount = dihedralCount;
	}
}
