package beldetia.marvin.alignment;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

/**
 * This class IS an error status class for
 * Opt. It needs one integer field,
 * there every bit has a special meaning. There
 * is also a field called 'stacktrace' which represents
 * the whole stackTrace from the Opt exception.
 * In case there is no exception the String is empty ""
 * value.
 */

public class StatusOpt implements Serializable {
	
	/**
	 * Flag values are 1, 4, 8 and 1024 to 8192. REOPTIMIZED has the same value as
	 * StatusMol.REOPTIMIZED.
	 */
	public static final int MATCH = 1;
	public static final int BUG = 4;
	public static final int NO_CONSTRAINTS = 8;
	
	public static final int OPTIMIZATION_NOT_CONVERGED = 1024;
	public static final int STEPCOUNT_LIMIT_REACHED = 2048;
	public static final int RUNTIME_LIMIT_REACHED = 4096;
	
	public static final int REOPTIMIZED = 8192;

	/**
	 * Represents the whole stackTrace from the Opt exception.
	 * In case there is no exception the String is empty "".
	 */
	String stacktrace;
	/**
	 * Status integer, every bit is one of the flags above<ul>
	 * <li>MATCH: Don't set this it will be set automatically.
	 * When constraint violation is gone it will be reset.</li>
	 * <li>BUG: Can happen in the case of program error. It should never happen.</li>
	 * <li>NO_CONSTRAINTS: no constraints to align.</li>
	 * <li>OPTIMIZATION_NOT_CONVERGED</li>
	 * <li>STEPCOUNT_LIMIT_REACHED</li>
	 * <li>RUNTIME_LIMIT_REACHED</li>
	 * <li>REOPTIMIZED</li>
	 * </ul>
	 */
	int status;
	
	/**
	 * Number of bigsteps passed.
	 */
	int stepCount;
	/**
	 * Run time.
	 */
	int time;
	double score;
	
	/**
	 * Energy of the alignment process.
	 */
	private double energy;
	
	Vector<StatusMol> stmols;
	
	/**
	 * Count of used constraints
	 */
	int constraintCount;
		
	public StatusOpt() {
		stacktrace = "";
		time = 0;
		stepCount = 0;
		// -1 marks "no score yet"; matchInfo prints a score only when it is greater than -1.
		score = -1.0;
		
		status = 0;
		stmols = new Vector<StatusMol>();
		constraintCount = 0;
	}
	
	/**
	 * Returns the count of steps which are made during the alignment.
	 * @return the count of steps.
	 */
	public int getStepCount() {
		return stepCount;
	}
	
	/**
	 * Set how many steps are passed so far.
	 * @param stepCount	the count of steps so far.
	 */
	public void setStepCount(int stepCount) {
		this.stepCount = stepCount;
	}
	
	/**
	 * @return Returns the time.
	 */
	public int getTime() {
		return time;
	}
	/**
	 * @param time The time to set.
	 */
	public void setTime(int time) {
		this.time = time;
	}
	
	/**
	 * Clean match status.
	 */
	protected void cleanMatch() {
		int mask = 0;
		mask |= MATCH;
		status = status | mask; //Set the status-bit to 1
		// Clears only MATCH and leaves every other bit unchanged.
		status = status ^ mask; // XOR with status-bits which have to be cleaned
	}
	
	public boolean isMatch() {
		return (status & MATCH) == MATCH;
	}
	
	public double getScore() {
		return score;
	}
	
	public void setScore(double score) {
		this.score = score;
	}
	
	protected String matchInfo() {
		String result = "";
		if((status & MATCH) == MATCH) {
			result += "MATCH\t";
		}
		else {
			result += "mmtch\t"; 
		}
		// A score of exactly -1, the constructor default, is omitted from the output.
		if(score > -1) {
			NumberFormat df = new DecimalFormat("0.000");
			result += " Score: " + df.format(score) +  "\t";
		}
		result += "E= " + energy + "\t";
		return result;
	}
	
	/**
	 * Clean status before finding the next structure for alignment.
	 * It removes the match, convergence, limit and reopt flags.
	 */
	public void resetForFindNext() {
		// Keeps BUG and NO_CONSTRAINTS. E.g. status 8197 (MATCH|BUG|REOPTIMIZED) with mask 15361
		// gives 15365, then 4.
		int mask = 0;
		mask |= MATCH;
		mask |= StatusOpt.OPTIMIZATION_NOT_CONVERGED;
		mask |= StatusOpt.STEPCOUNT_LIMIT_REACHED;
		mask |= StatusOpt.RUNTIME_LIMIT_REACHED;
		mask |= StatusOpt.REOPTIMIZED;
		status = status | mask; //Set every status-bit to 1
		status = status ^ mask; // XOR with status-bits which have to be set
	}
	
	void cleanNotConv() {
		int mask = 0;
		mask |= StatusOpt.OPTIMIZATION_NOT_CONVERGED;
		status = status | mask; //Set every status-bit to 1
		status = status ^ mask; // XOR with status-bits which have to be set
	}
	
	/**
	 * Clean status before finding the next match.
	 */
	public void resetForNewMap() {
		// A new map clears exactly the same bits as finding the next structure.
		resetForFindNext();
	}
	boolean isReopt() {
		return (status & StatusOpt.REOPTIMIZED) == StatusOpt.REOPTIMIZED;
	}
	
	public void setStatus(int status) {
		this.status = this.status | status;
	}
	
	public void resetForNewMolecule() {
		// Only flags and stacktrace are cleared. Time, step count, score, energy, constraint count
		// and the molecule statuses are kept.
		stacktrace = "";
		status = 0;
	}
	
	public void setStacktrace(String str) {
		stacktrace = str;
	}
	
	/**
	 * This method returns whether status contains bugstatus
	 * or the optimization was not converged.
	 * @return true if program bug has occured or the optimization was not converged.
	 */
	public boolean isError() {
		// Non-convergence counts as an error. Step count or runtime limits alone do not.
		return isBug() || (status & StatusOpt.OPTIMIZATION_NOT_CONVERGED) == StatusOpt.OPTIMIZATION_NOT_CONVERGED;
	}
	
	/**
	 * This method returns whether status contains bugstatus
	 * or not.
	 * @return true if program bug has occured.
	 */
	public boolean isBug() {
		if((status & StatusOpt.BUG) == StatusOpt.BUG){
			return true;
		}
		return false;
	}
	
	public String toString() {
		// Each molecule status is appended on its own line after the optimizer summary.
		return " StepCount: " + stepCount + " Time: " + time + " " + detailedInfo() + " ConstraintCount: " + this.constraintCount  + "\n" + molInfo();
	}
	
	/**
	 * This method returns the detailed status of the alignment process.
	 * @return The informations of the status as a String.
	 */
	String detailedInfo() {
		String back = "";
		if((status & StatusOpt.NO_CONSTRAINTS) == StatusOpt.NO_CONSTRAINTS) {
			back += "No constraints to align.\t";
		}
		if((status & StatusOpt.BUG) == StatusOpt.BUG) {
			back += "Program bug, please send bug report.\t";
		}
		if((status & StatusOpt.OPTIMIZATION_NOT_CONVERGED) == StatusOpt.OPTIMIZATION_NOT_CONVERGED) {
			back += "Optimization was not converged.\t";
		}
		if((status & StatusOpt.STEPCOUNT_LIMIT_REACHED) == StatusOpt.STEPCOUNT_LIMIT_REACHED) {
			back += "optimization step count limit reached\t";
		}
		if((status & StatusOpt.RUNTIME_LIMIT_REACHED) == StatusOpt.RUNTIME_LIMIT_REACHED) {
			back += "optimization runtime limit reached\t";
		}
		if((status & StatusOpt.REOPTIMIZED) == StatusOpt.REOPTIMIZED) {
			back += " reopt\t";
		}
		if(!stacktrace.equals("")) {
			back = back + stacktrace +  "\n";
		}
		return back;
	}
	
	String molInfo() {
		String back = "";
		for(StatusMol stm : stmols) {
			back += "\t" + stm.toString() + "\n"; 
		}
		return back;
	}
	
	/**
	 * @return Returns the energy.
	 */
	public double getEnergy() {
		return energy;
	}
	/**
	 * @param energy The energy to set.
	 */
	public void setEnergy(double energy) {
		this.energy = energy;
	}
	
	public void addStMol(StatusMol stm) {
		this.stmols.add(stm);
	}
	
	public StatusMol getStatusMol(int molID){
		// molID is used as a position in stmols, not matched against StatusMol.molID. It agrees
		// only if statuses were added in molID order starting at 0.
		return this.stmols.get(molID);
	}

	public int getConstraintCount() {
		return constraintCount;
	}

	public void setConstraintCount(int constraintCount) {
		this.constraintCount = constraintCount;
	}

	public Vector<StatusMol> getStmols() {
		// Returns the live vector, and setStmols stores the caller's vector itself.
		return stmols;
	}

	public void setStmols(Vector<StatusMol> stmols) {
		this.stmols = stmols;
	}

	@Override
	protected StatusOpt clone(){
		// Molecule statuses are cloned one by one, so changing the copy's entries leaves the
		// original's untouched.
		StatusOpt back = new StatusOpt();
		back.setEnergy(this.energy);
		back.setScore(this.score);
		back.setTime(this.time);
		back.setStepCount(this.stepCount);
		back.status = this.status;
		back.setStacktrace(this.stacktrace);
		back.constraintCount = this.constraintCount;
		for(StatusMol stmol : this.stmols){
			back.addStMol(stmol.clone());
		}
		return back;
	}
}
