package beldetia.marvin.alignment;

abstract class OwnConstraint extends Constraint { 
    int atomE=-1;  //distanced and dihedral refer to them
    /**
     * Indexes are 0-based; toString prints them 1-based, e.g. atomD 0 shows as 1.
     */
    int atomD=-1;  //if both atomD and atomE are -1 no constraint added
    				
    public int getAtomD() {
		return atomD;
	}

	public int getAtomE() {
		return atomE;
	}
    
	public void setE(double[] e, int atomE) {
		this.e = e;
		this.atomE = atomE;
	}

	public void setD(double[] d, int atomD) {		
		this.d = d;
		this.atomD = atomD;
	}
	
	@Override
	public String toString() {
		int offset = 1;
		String s = "";
		s = "Constraint between atoms: " + (atomD+ offset) + " " + (atomE + offset) + "\t" + super.toString();
		return s;
	}
	
	/**
	 * Clears both atoms and their coordinate rows, returning to the no-constraint state.
	 */
	public void resetMap() {
		atomE = -1;
		atomD = -1;
		d = null;
		e = null;
	}    
}
