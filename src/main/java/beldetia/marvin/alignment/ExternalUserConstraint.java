package beldetia.marvin.alignment;

/**
 * <p>This class implements constraints that can be set up violently
 * from the user interface by the molecule to molecule align lab by
 * clicking on atoms of molecules that should be aligned to each other.
 * </p>
 * <p> There are two coordinating constraints that holds information on
 * the same atom-atom relations. One is stored on the original molecule
 * and stores constant target coordinates, while the other is modifiable
 * one, and belongs to the molecule that is transformed when align lab
 * under construction.
 * </p> 
 *
 */
class ExternalUserConstraint extends ExternalLikeConstraint implements Mappable {

	/**
	 * Identifier number that helps to unambiguously mark the right pair 
	 * of constraints.
	 */
	int id;

	/**
	 * Molecular sequence number of the electron that is assigned to
	 * this constraint. It may aquire various value as update goes on.
	 */
	int assignedAtom = -1;

	public ExternalUserConstraint(int molID, int id, double[] coords,
			double weight, double tolerance, PotentialType potential)
		throws AlignmentException {
		super(molID, weight, tolerance, potential);
		// Checked after the super call; a null coords throws NullPointerException here.
		if (coords.length != 3) {
			throw new AlignmentException(
					"There must be x,y,z coordinates in crd.");
		}
		// e holds the fixed target; d stays unset until tryToMap supplies the mapped electron.
		e = coords;
		this.id = id;
	}

	/**
	 * Returns the identifier number that unambiguously marks the right
	 * constraint in given set of constraints.
	 * @return	Identifier number.
	 */
	public int getId() {
		return id;
	}

	public int getAssignedAtomSeq() {
		return assignedAtom;
	}

	public void setAssignedAtomSeq(int i) {
		assignedAtom = i;
	}

	public String toString() {
		String res = "ExternalUserConstraint ID: " + id
		+ " tolerance: " + getTolerance()
		+ " Assigned to atom: " + (assignedAtom+1) +  " ";
		return res + super.toString();
	}

	/**
	 * Returns the assigned coordinate d or null.
	 * Note that there could be no assigned atom number (into other molecule)
	 * and return a valid vector -- this depends on the call of tryMapping.
	 * 
	 *  @param molID Molecular ID indicating whether mol1, or mol2. This may be
	 *  -1 referring to that the other molecule's electron is need.
	 *         molecular ID of the molecule we have assigned.
	 *    @return null or vector. Return null, if molID is not correspondant
	 *            to the molecular ID originally given in the constructor.
	 */
	public double[] assignedCrd(int molID){
		// d may still be null here if no mapping has been made yet, even when the molecule ID
		// matches.
		if(isAssignedToMolID(molID)){ return d;}
		return null;
	}

	/**
	 * Erases the atom number the constraint is assigned for.
	 * These electrons can be remapped/mapped later.
	 */
	public void resetMap(){
		// Clears the atom, the coordinates and the cached distance together, so no stale distance
		// is left behind.
		setAssignedAtomSeq(-1);
		d = null;
		resetDist();
	}

	/**
	 * Carries out this mapping between the electron E and Constraint
	 * with ID:id. 
	 * @param electronID Molecular number of electron on other mol.
	 * @param distE electron coordinates
	 * @param id Constraint ID number
	 */
	public boolean tryToMap(int electronID, double[] distE, int id){
		// Only a matching ID changes the state; otherwise the mapping stays as it was and false is
		// returned.
		if(this.id == id){
			this.assignedAtom = electronID;
			this.d = distE;
			return true;
		}else{return false;}
	}

	/**
	 * Checks whether the id-s are correspondant to constraint ID-s.
	 * @param id1 ID of Electron
	 * @param id2 ID of Electron
	 * @return true if id1==id or id2==id
	 */
	public boolean couldFind(int id1, int id2) {
		return (id1 == id) || (id2==id);
	}


	/**
	 * Returns the assigned atom regardless of the given molecular ID.
	 */
	public int getAssignedAtomSeq(int molID){
		// molID is ignored, unlike the other classes, because only one side can be mapped.
		return assignedAtom;
	}

	/**
	 * Returns the target coordinates e if molID is assigned to this
	 * constraint, or null.
	 */
	public double[] assignedCrdToOther(int molID) {
		if (isAssignedToMolID(molID)) {
			return e;
		}
		return null;
	}

	public boolean isAssignedToAtom() {
		return assignedAtom != -1;
	}
}
