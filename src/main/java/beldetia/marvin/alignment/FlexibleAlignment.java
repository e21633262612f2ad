package beldetia.marvin.alignment;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

/**
 * <p>A simple front-end interface for the {@link FlexibleAlignmentOnMols}
 * class. This class should be used if user wants to define some equivalent
 * atom pairs and calculates the optimal alignent the two molecules. Assignments
 * of DBE points could be determined using special method defined for that
 * purpose (within package). The alignment will be calculated only using
 * molecular mechanical methods, no molecular free fields for docking will be
 * calculated, and speed of the alignment can not be specified. 
 * </p>
 *
 *
 */
public class FlexibleAlignment implements PairedAlign {

	/** Underlying flexible alignment object */
	FlexibleAlignmentOnMols<InternalLikeConstraint> f;
	
	/** RMS limit for quality of matching, defaults to 0.001 */
	double limit = 0.001;

	/** How many times does the method tried to minimize the energy, before
	 * it interrupts the calculation. Set to 3 as default
	 */
	int tryCount = 3;
	
	/** RMS deviation from the target position of the fit */
	double rmsdMin = 0;
	
	/** Result coordinates when started from the first point */ 
	double[][] crd;

	/** License environment used for the license checks */ 
	private String licenseEnvironment = "";  

	/** 
	 * Creates new interface class for the alignment. The molecule parameter
	 * has to have 3D coordinate. When the Boolean parameter flag is set the
	 * alignment will try to align the two molecules automatically on the
	 * alignable group of their atoms. Otherwise only the given atom pairs
	 * by the user will be paired. 
	 * WARNING: this method does not imports aromatity, because it is assumed
	 * that already one was done by the MolecularAlignLab. Please consider this
	 * when not throughout Marvin
	 * 
	 * @param target target coordinates
	 * @param autoAlign true if alignment can be performed on alignable fragments
	 * @throws AlignmentException when the alignment cannot be set up
	 */
	public FlexibleAlignment(Molecule target, boolean autoAlign) throws AlignmentException {
		// A null visualizer means nothing is displayed while the alignment runs.
		this(target, autoAlign,null);
	}
	
	/**
	 * Constructor for package purposes.
	 * @param target Type of model structure (only {@link Molecule} is valid here)
	 * @param autoAlign true when the alignment is determined automatically for
	 * 	molecule. False when user have to specify alignment pairs.
	 * @param vis Visualizer in which the input conformations are shown, and 
	 * updated because of a thread. In crd interface this is null. 
	 * @throws AlignmentException when problem occurs
	 */
	FlexibleAlignment(Molecule target, boolean autoAlign,
			Visualizer vis) throws AlignmentException {
		// Checked before any state is built, so an unlicensed call fails without allocating
		// anything.
		checkLicense();
		f = new FlexibleAlignmentOnMols<InternalLikeConstraint>();
		f.setVisualizer(vis);
		f.setRandomize(true);
		f.setProximity(ProximityScheme.PROXIMITY_IF_NEEDED,
				PotentialType.PROX_POT_SIMPLE);
		f.setAlignmentScheme(AlignmentScheme.DIHEDRALS_WITH_QUATFIT);
		// Two empty slots are made first: index 0 is the molecule to align and index 1 the target
		// that setMolTo fills.
		f.molecules.add(null);
		f.molecules.add(null);
		// The target goes into slot 1; slot 0 stays null until setMoleculeToAlign.
		f.setMolTo(target, autoAlign, 1, false);
	}

	/**
	 * Sets the molecule that will be aligned (or transformed to the other).
	 * The matchings of the atoms what was set to the first object are removed
	 * @param mol The molecule to deform
	 */
	public void setMoleculeToAlign(Molecule mol) throws AlignmentException {
		// Constraints refer to the old slot-0 molecule, so they are removed before it is replaced;
		// on the first call there are none to remove.
		if (f.molecules.get(0) != null) {
			f.removeAllConstraints();
		}
		f.setMolTo(mol, false, 0, false);
	}
	
	/**
	 * Adds an pair to assignable constraints with given weight. The squared 
	 * difference between the target positions of these paired atoms is
	 * matched in the alignment with the given weight.
	 * 
	 * @param molAtom atom involved
	 * @param moldAtom corresponding target atom
	 * @param weight weight affected on this pair
	 * @throws AlignmentException when something goes wrong
	 */
	public void addPair(int molAtom, int moldAtom, double weight)
			throws AlignmentException {
		// Molecule 0 atom against molecule 1 atom, with zero tolerance on a quadratic potential,
		// so any deviation costs energy.
		f.addConstraint(0, molAtom, 1, moldAtom, weight, 0.0,
				PotentialType.QUADRATIC_POT);
	}

	/**
	 * Adds an pair to assignable constraints. The squared 
	 * difference between the target positions of these paired atoms is
	 * matched in the alignment with weight 1.
	 * @param molAtom atom involved
	 * @param moldAtom corresponding target atom
	 * @throws AlignmentException when something goes wrong
	 */
	public void addPair(int molAtom, int moldAtom)
			throws AlignmentException {
		addPair(molAtom, moldAtom, 1);
	}
	
	/**
	 * Initiates the flexible alignment process, and ensures a maximum of
	 * <i>tryCount</i> restarts, until <i>limit</i> rmsd is obtained.
	 * @throws AlignmentException when something goes wrong
	 */
	public void align() throws AlignmentException {

		// The 6-DOF scheme is used while molecules with a triple bond are aligned; it is reset to
		// quaternion fitting at the end.
		if (f.molecules.isTripleBondPresent()) {
			f.setAlignmentScheme(AlignmentScheme.DIHEDRALS_WITH_6DF);
		}
		
		f.findFirst();
		int i = 0;
		// The score is taken as a squared deviation, so the square root gives the RMSD that is
		// compared with limit.
		rmsdMin = Math.sqrt(f.statusOpt.getScore());
		//Save coordinates after first minimization.
		crd = MolGeom.arrayCopy(f.molecules.get(0).getCrd());
		// At most tryCount restarts; it stops early once the RMSD reaches limit. With tryCount 0
		// only the first run is made.
		while ((rmsdMin > limit) && i < tryCount) {
			f.findNext();
			double v = Math.sqrt(f.statusOpt.getScore());
			if (rmsdMin > v ) {
				rmsdMin = v;
				// Copies into the existing array, so a reference returned earlier by
				// getAlignedCoordinates sees the update.
				MolGeom.arrayCopy(f.molecules.get(0).getCrd(), crd);
			}
			i++;
		}
		// The default scheme is restored, so the triple-bond setting does not carry over into the
		// next call.
		f.setAlignmentScheme(AlignmentScheme.DIHEDRALS_WITH_QUATFIT);
	}
	
	/** Sets the number of attempts to minimize with a random start 
	 * @param tryCount How many times does the method try to minimize with
	 * 				different start conformers 
	 */
	public void setTryCount(int tryCount) {
		this.tryCount = tryCount;		
	}
	
	/** Sets the (RMS) limit until the methods searches for different starting
	 * conformers to achieve to minimum value
	 * @param limit the (RMS) limit 
	 */
	public void setLimit(double limit) {
		this.limit = limit;		
	}
	
	/** The rms deviation from the target positions of the paired atoms
	 * 
	 * @return The rms deviation from the target positions of the paired atoms
	 */
	public double getRmsd() {
		return rmsdMin;
	}

	/**
	 * @return Coordinates starting from the first point.
	 */
	public double[][] getAlignedCoordinates() {
		// This is null until align has run.
		return crd;
	}

	/**
	 * @return Molecule with geometrically adapted coordinates.
	 */
	public Molecule getAlignedMolecule() {
		Molecule m = f.molecules.get(0).getM();
		// The best coordinates are written into the molecule held by the aligner, which then
		// carries the aligned geometry. This needs align to have run first.
		MolGeom.putCoordinates(m, getAlignedCoordinates());
		return m;
	}

	/**
	 * @see beldetia.license.LicenseHandler#isLicensed(java.lang.String, java.lang.String)  
	 * @see #setLicenseEnvironment(String)
	 * @return true if license is granted to run the method.
	 */
	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed("Conformation Plugin Group", licenseEnvironment);
	}

	/**
	 * @see beldetia.license.LicenseHandler#isLicensed(java.lang.String, java.lang.String)
	 * @see #isLicensed()
	 * @param licenseEnvironment license environment
	 */
	public void setLicenseEnvironment(String licenseEnvironment) {
		this.licenseEnvironment = licenseEnvironment;
	}

	/**
	 * Check license
	 * @see beldetia.license.LicenseHandler#isLicensed(java.lang.String, java.lang.String)
	 * @see #isLicensed()
	 * @throws LicenseException when cannot run method, because wrong
	 * 			license or expired
	 */
	private void checkLicense() throws LicenseException {
		LicenseHandler.getInstance().checkLicense("Conformation Plugin Group", licenseEnvironment); 
	}
	
	void setVisualizer(Visualizer vis) {
		f.setVisualizer(vis);
	}
	
	public StatusOpt getStatus() {
		return this.f.getStatusOpt();
	}
	
}
