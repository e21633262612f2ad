/*
 * Drives a FlexibleAlignmentOnMols to superpose molecules using quadratic constraints from the
 * caller or from orientations, plus automatic Gaussian constraints between similar unassigned
 * atoms. addMol prepares each molecule and its distance range set, addConstraint marks the tied
 * atoms assigned, and init checks constraints, resets molecules and creates the Gaussians, so it
 * must follow the additions and precede align. align runs one rigid step, then flexible steps that
 * turn near-coincident Gaussian pairs quadratic and disable competing ones, and finally restores
 * the Gaussians for an energy-only pass. Shared state lives in flexAlignment's molecules and
 * externals lists.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.util.Collections;
import java.util.Comparator;

/**
 * Alignment by structural similarity (MCS) + Gaussians or by Pharmacophoric similarity + Gaussians or by user given constraints
 */
class CXNPotAlignment {

	/**
	 * the underlying flexible alignment
	 */
	private FlexibleAlignmentOnMols<InternalLikeConstraint> flexAlignment;

	/**
	 * atom similarity that helps to find atoms to attach with
	 * gaussians
	 */
	private AtmSim atmSim;

	/**
	 * when to make gaussian potentials to quadratic at group of atoms
	 */
	private double exactMatchLimit;

	/**
	 * visualizer of the alignment steps, may be null
	 */
	private Visualizer vis;

	/**
	 * show the alignment step by step
	 */
	private boolean visDetailed = true;

	/**
	 * This part says what we do the alignment by
	 */
	private AlignmentType alignmentType;

	/**
	 * maximum number of quadratic iterations, -1 means no limit
	 */
	private int quadraticIterationCount;

	/**
	 * size of the gaussian potentials
	 */
	private double gaussianSize;

	/**
	 * Use to create and use Pharmacophore3D objects instead of Molecule if align
	 * by color
	 */
	private Pharmacophore3D p3d;

	// -------------- constr ----------------
	public CXNPotAlignment(AlignmentType alignmentType) {
		// 0.2 is the distance below which an enabled Gaussian becomes quadratic in
		// addQuadraticAndDisableGauss; 4 is the Gaussian size used when creating and restoring
		// Gaussians; -1 leaves the flexible loop in align uncapped.
		this.exactMatchLimit = 0.2;
		this.gaussianSize = 4;
		this.quadraticIterationCount = -1;
		this.alignmentType = alignmentType;
		flexAlignment = new FlexibleAlignmentOnMols<InternalLikeConstraint>();
		flexAlignment.setAlignmentScheme(AlignmentScheme.DIHEDRALS_WITH_6DF);
		flexAlignment.setWishCancel(false);
		flexAlignment.setupDistanceRangeSetByDreidingAtomTypes(
				1, true, true, true);
		flexAlignment.setRandomize(false);
		// Only the pharmacophoric type creates p3d, which addMol then uses in place of the plain
		// molecule, and it scores atoms by pharmacophore features rather than color equality.
		if (alignmentType == AlignmentType.PHARMACOPHORIC) {
			p3d = new Pharmacophore3D();
			atmSim = new AtmSimColorsOnlyPH();
		} else {
			atmSim = new AtmSimColorsOnly();
		}
	}

	// -------------- set -------------------
	public void setAllRigid(boolean b) {
		// align calls this with true for its first, rigid step, then with false for the flexible
		// steps.
		if (b) {
			flexAlignment.setAlignmentScheme(AlignmentScheme.DF6_ONLY);
		} else {
			flexAlignment.setAlignmentScheme(AlignmentScheme.DIHEDRALS_WITH_6DF);
		}
	}

	// quadratic constraints
	public void addConstraint(int molID1, int atomIdx1, int molID2, int atomIdx2,
			double scale, double size, int status) throws AlignmentException {
		flexAlignment.addConstraint(molID1, atomIdx1, molID2, atomIdx2, scale,
				size, PotentialType.QUADRATIC_POT);
		// Takes the last external as the constraint just added, so the caller's status is recorded
		// on it.
		flexAlignment.externals.get(flexAlignment.externals.size() - 1).
				setStatus(status);
		// addGaussianConstraints skips marked atoms, so a user pair is not also pulled by
		// Gaussians.
		flexAlignment.molecules.setAssigned(molID1, atomIdx1, true);
		flexAlignment.molecules.setAssigned(molID2, atomIdx2, true);
	}

	// -------------- add -------------------

	public AssignedConstraintList<ExternalMolecularConstraint> getExternalConstriant() {
		return flexAlignment.externals;
	}

	private void addGaussianConstraints() throws AlignmentException {
		// Visits each unordered molecule pair once: with 3 molecules, (0,1), (0,2) and (1,2).
		for (int mol1 = 0; mol1 < flexAlignment.molecules.size() - 1; ++mol1) {
			DistanceRangeSet d0 = flexAlignment.getDistanceRangeSet(mol1, true);
			int[] atmCol0 = d0.getColorOfAtoms();
			for (int mol2 = mol1 + 1; mol2 < flexAlignment.molecules.size(); ++mol2) {
				DistanceRangeSet d1 = flexAlignment.getDistanceRangeSet(
						mol2, true);
				int[] atmCol1 = d1.getColorOfAtoms();
				atmSim.setD0(d0);
				atmSim.setD1(d1);
				for (int a1 = 0; a1 < atmCol0.length; ++a1) {
					// Color -1 marks an atom with no color, which is skipped here and gets no
					// Gaussian.
					if (atmCol0[a1] == -1) {
						continue;
					}
					atmSim.setAtomSeq0(a1);
					for (int a2 = 0; a2 < atmCol1.length; ++a2) {
						if (atmCol1[a2] == -1) {
							continue;
						}
						atmSim.setAtomSeq1(a2);
						// Only pairs that atmSim scores above 0 and whose atoms are both
						// unassigned get a Gaussian of weight 1 and size gaussianSize.
						if (atmSim.calc() > 0) {
							if ((!flexAlignment.molecules.isAssigned(mol1, a1)) &&
									(!flexAlignment.molecules.isAssigned(mol2, a2))) {
								double w = 1;
								double s = gaussianSize;
								if (d0.getColorOfAtoms()[a1] == RingCenter.AROMATIC_RING ||
										d0.getColorOfAtoms()[a1] == RingCenter.ALIPHATIC_RING) {
									w = 1;
									s = gaussianSize;
								}

								flexAlignment.addConstraint(mol1, a1, mol2, a2, w, s,
										PotentialType.GAUSSIAN_D_POT);
							}
						}
					}
				}
			}
		}
	}

	public void addMol(Molecule m, boolean rigid, boolean assigned) throws
			AlignmentException {
		// Calls hydrogenize and aromatize on the caller's molecule itself before any distance data
		// is derived from it.
		m.hydrogenize(false);
		m.aromatize(1);
		DistanceRangeSet d = null;
		// The distance range set d comes from the molecule, or for the pharmacophoric type from
		// p3d after init, and is then stored on the newly added molecule via setForVolAlign.
		if (alignmentType != AlignmentType.PHARMACOPHORIC) {
			d = flexAlignment.factory.generate(m);
			flexAlignment.addMol(m, rigid, assigned);
		} else {
			p3d.init(m);
			flexAlignment.addMol(p3d.getPharmacophore(), rigid, assigned);

			d = p3d.getDist();
		}
		// The molecule just added is taken as the last one in the list.
		AlignmentMolecule am = flexAlignment.getMolecule(flexAlignment.
				molecules.size() - 1);
		am.setForVolAlign(d);
		am.initAssigned();
		// Proximity potentials are set only when neither the caller nor the molecule itself is
		// rigid.
		if (!rigid) {
			if (!am.isRigid()) {
				FlexibleMolecule fm = (FlexibleMolecule) am;
				fm.setProximity(ProximityScheme.PROXIMITY_FROM_THE_BEGINNING,
						PotentialType.PROX_POT_SIMPLE);
			}
		}
	}

	/**
	 * Appends the molecule as it is, without the hydrogenation, distance set, assignment and
	 * proximity setup of the other overload.
	 */
	public void addMol(AlignmentMolecule am) {
		flexAlignment.molecules.add(am);
	}
	// -------------- remove ----------------

	/**
	 * Removes all molecules from the alignment.
	 */
	void removeAllMolecules() {
		flexAlignment.removeAllMolecules();
	}

	public void setProgressMonitor(MProgressMonitor pm, int start) {
		flexAlignment.setProgressMonitor(pm);
		flexAlignment.setCounterStart(start);
	}

	public void setProgressMonitorStart(int start) {
		flexAlignment.setCounterStart(start);
	}

	public void setProgressMonitorFinalState() {
		if (flexAlignment.progressMonitor != null) {
			flexAlignment.progressMonitor.setProgressValue(flexAlignment.progressMonitor.
					getMaximum());
		}
	}

	public void setTimeLimit(int sec) {
		flexAlignment.setTimeLimit(sec);
	}

	Molecule[] getMols() {
		Molecule[] m = new Molecule[flexAlignment.molecules.size()];
		for (int i = 0; i < m.length; i++) {
			m[i] = flexAlignment.getMolecule(i).getM();
		}
		return m;
	}

	AlignmentMolecule getMolecule(int i) {
		return flexAlignment.getMolecule(i);
	}

	MoleculeList getMolecules() {
		return flexAlignment.molecules;
	}

	public int getMolCount() {
		return flexAlignment.molecules.size();
	}

	/**
	 * Removes the user constraints between the two molecules of the orientation.
	 * @param orientation the orientation whose constraints are removed
	 */
	public void removeConstraintsAddedByThisOrientation(Orientation orientation) {
		if (!orientation.areConstraintsAddable()) {
			return;
		}
		// i advances only when nothing matched; if removeThisConstraintOnly takes emc out of
		// externals, the next entry moves into slot i and is checked without skipping.
		for (int i = 0; i < flexAlignment.externals.size();) {
			ExternalMolecularConstraint emc = flexAlignment.externals.get(i);
			int molID1FromOr = orientation.getMolecule(0).getMolID();
			int molID2FromOr = orientation.getMolecule(1).getMolID();
			// Matches orientation-added constraints between the same two molecules in either
			// order.
			if (emc.getStatus() == ExternalMolecularConstraint.ADDED_BY_ORIENTATION &&
					((molID1FromOr == emc.getMolID() &&
					  molID2FromOr == emc.getMolID2())
					 ||
					 (molID2FromOr == emc.getMolID() &&
					  molID1FromOr == emc.getMolID2()))
			) {
				flexAlignment.removeThisConstraintOnly(emc);
			} else {
				++i;
			}
		}
	}

	public void addConstraintsOfThisOrientation(Orientation orientation) throws
			AlignmentException {
		if (!orientation.areConstraintsAddable()) {
			return;
		}
		// Pairs selectedAtoms1[i] with selectedAtoms2[i]; both arrays are read up to the length of
		// the first.
		for (int i = 0; i < orientation.getSelectedAtoms1().length; i++) {
			addConstraint(
					orientation.getMolecule(0).getMolID(),
					orientation.getSelectedAtoms1()[i],
					orientation.getMolecule(1).getMolID(),
					orientation.getSelectedAtoms2()[i],
					1, 1, ExternalMolecularConstraint.ADDED_BY_ORIENTATION);
			// Each new quadratic pair disables the enabled Gaussians of the same molecule pair
			// that share one of its atoms, scanning from index 0.
			disableGaussFor(flexAlignment.externals.
					get(flexAlignment.externals.size() - 1), 0);
		}
	}

	// -------------- do --------------------
	public void init(Visualizer info, boolean visDetailed) throws
			AlignmentException {
		vis = info;
		this.visDetailed = visDetailed;
		if (visDetailed) {
			flexAlignment.setVisualizer(info);
		}
		// A user-only alignment has nothing to optimize without externals, so it fails before any
		// work.
		if ((flexAlignment.externals.size() == 0) &&
				(alignmentType == AlignmentType.USER_ONLY)) {
			throw new AlignmentException(
					"Alignment only by user constratins desired but no user constraints are added.");
		}
		// Molecules are reset before Gaussians are added, and USER_ONLY adds none.
		flexAlignment.resetMolecules();

		if (alignmentType != AlignmentType.USER_ONLY) {
			addGaussianConstraints();
		}
		// Without detailed mode the visualizer gets the lists once, after the Gaussians exist, and
		// shows its steps only when align ends.
		if (!visDetailed && vis != null) {
			vis.init(flexAlignment.molecules, flexAlignment.internals,
					flexAlignment.externals);
		}
	}

	public void init() throws AlignmentException {
		init(null, false);
	}

	void printExternals() {
		try {
			// Throwing and catching prints the current call stack before each external is listed
			// to standard error.
			throw new Exception();
		} catch (Exception ex) {
			ex.printStackTrace();
			for (int i = 0; i < flexAlignment.externals.size(); i++) {
				ExternalMolecularConstraint emc = flexAlignment.externals.get(i);
				System.err.println(i + " " + emc);
			}
		}
	}

	/**
	 *
	 * @return true if changed something
	 */
	private boolean addQuadraticAndDisableGauss() throws AlignmentException {
		// Sorts the live vector of externals by ascending distance, which reorders
		// flexAlignment.externals itself.
		Collections.sort(flexAlignment.externals.getVector(),
				new ConstraintComparator());
		boolean changed = false;
		// The walk starts at the shortest distance and stops after the first entry at or beyond
		// exactMatchLimit; with distances 0.05, 0.1, 0.3 only the first two can convert.
		boolean leave = true;
		//catching every one exact
		//makeing them quadratic automatically
		for (int i = 0; (i < flexAlignment.externals.size()) && leave; ++i) {
			ExternalMolecularConstraint emc = flexAlignment.externals.get(i);
			if ((emc.getStatus() == ExternalMolecularConstraint.ENABLED_GAUSS) &&
					(emc.getDist() < exactMatchLimit)) {
				// Size 0 with the quadratic potential pins the pair; disabling starts at i+1, so
				// only later, longer Gaussians sharing an atom are switched off.
				emc.changePot(emc.getWeight(), 0, PotentialType.QUADRATIC_POT);
				emc.setStatus(ExternalMolecularConstraint.CHANGED_BY_PROXIMITY);
				changed = true;
				disableGaussFor(emc, i + 1);
			}
			if (emc.getDist() >= exactMatchLimit) {
				leave = false;
			}
		}
		return changed;
	}

	/**
	 * Disables the gaussian constraints of the same molecule pair that share an
	 * atom with the given constraint.
	 * @param emc the constraint already handled
	 * @param iBegin index of the first constraint to check
	 */
	public void disableGaussFor(ExternalMolecularConstraint emc, int iBegin) {
		for (int i = iBegin; i < flexAlignment.externals.size(); ++i) {
			ExternalMolecularConstraint e = flexAlignment.externals.get(i);
			// A candidate must be an enabled Gaussian between the same two molecules in either
			// order that shares the atom on at least one of them.
			if ((e.getStatus() ==
					ExternalMolecularConstraint.ENABLED_GAUSS) && //Am i gaussian
					 //are the two molecules the same?
					 (
							 (e.getMolID() == emc.getMolID() &&
								e.getMolID2() == emc.getMolID2())
							 || (e.getMolID2() == emc.getMolID() &&
								 e.getMolID() == emc.getMolID2())
					 )
					 &&
							 (
									 (
											 e.getAssignedAtomSeq(e.getMolID()) == emc.getAssignedAtomSeq(e.
											 getMolID())
									) ||
									(e.getAssignedAtomSeq(e.getMolID2()) == emc.getAssignedAtomSeq(e.
									getMolID2())
						 )
					 )
					) { //is one atom from two molecules the same?

				// Disabling a constraint that already uses a quadratic potential is refused with
				// an exception.
				if (e.isUseQuadraticPot()) {
					throw new UnsupportedOperationException(
							"dont disable quadratic");
				}
				e.setStatus(ExternalMolecularConstraint.DISABLED_GAUSS);

			}
		}
	}

	/**
	 * Runs one alignment step: the first search or, afterwards, the next one.
	 * @return the status of the alignment
	 * @throws AlignmentException
	 */
	public StatusOpt alignSimple() throws AlignmentException {
		// The first call runs findFirst; later calls feed orientation-added constraints to the
		// dihedrals and continue with findNextBase.
		if (flexAlignment.canFindFirstRun) {
			flexAlignment.findFirst();
		} else {
			for (int i = 0; i < flexAlignment.externals.size(); i++) {
				if (flexAlignment.externals.get(i).getStatus() ==
						ExternalMolecularConstraint.ADDED_BY_ORIENTATION) {
 					flexAlignment.molecules.addConstraintToDihedrals(
						flexAlignment.externals, i);
				}
			}
			flexAlignment.findNextBase(false);
		}
		// On an error or bug status each molecule's SMILES is printed to standard error; the
		// status is returned either way.
		if (flexAlignment.getStatusOpt().isError() ||
				flexAlignment.getStatusOpt().isBug()) {
			for (int i = 0; i < flexAlignment.molecules.size(); ++i) {
				Molecule m = flexAlignment.molecules.get(i).getM();
				System.err.println(m.toFormat("SMILES"));
			}
		}
		return flexAlignment.getStatusOpt();
	}

	public StatusOpt align() throws AlignmentException {
		try {
			// Runs one step with only the six rigid degrees of freedom before dihedrals are turned
			// on.
			setAllRigid(true);
			alignSimple();
			setAllRigid(false);
			int it = 0;
			boolean run = true;
			while (run) {
				alignSimple();
				++it;
				// With quadraticIterationCount 2, runs 1 and 2 may convert Gaussians and run 3
				// ends the loop, giving at most 3 flexible steps; otherwise the loop ends once
				// nothing converts.
				if (it > quadraticIterationCount && quadraticIterationCount != -1) {
					run = false;
				} else {
					run = addQuadraticAndDisableGauss();
				}
			}
			// it above 1 means at least one conversion happened; converted pairs return to
			// Gaussians of gaussianSize, disabled ones are re-enabled and cached distances are
			// cleared.
			if (it > 1) {
				for (int i = 0; i < flexAlignment.externals.size(); i++) {
					ExternalMolecularConstraint emc = flexAlignment.externals.get(i);
					if (emc.getStatus() ==
							ExternalMolecularConstraint.CHANGED_BY_PROXIMITY) {
						emc.changePot(emc.getWeight(), gaussianSize,
								PotentialType.GAUSSIAN_D_POT);
						emc.setStatus(ExternalMolecularConstraint.ENABLED_GAUSS);
					}
					if (emc.getStatus() ==
							ExternalMolecularConstraint.DISABLED_GAUSS) {
						emc.setStatus(ExternalMolecularConstraint.ENABLED_GAUSS);
					}
					emc.resetDist();
				}
				// The final findNext runs with energy-only mode on, which is switched off again
				// afterwards.
				flexAlignment.setEnergyOnly(true);
				flexAlignment.findNext();
				flexAlignment.setEnergyOnly(false);
			}
			if (!visDetailed && vis != null) {
				vis.showSteps();
				System.err.println("energy: " + flexAlignment.getStatusOpt().
						getEnergy());
			}
			return flexAlignment.getStatusOpt();
		} catch (NoConstraintException ex) {
			throw new TooDissimilarException();
		}
	}

	/**
	 * Copies the aligned coordinates of the status back to the molecules.
	 * @param opt
	 */
	void copyCoordinatesFrom(StatusOpt opt) {
		// opt must hold a status molecule for each index of the molecule list.
		for (int i = 0; i < flexAlignment.molecules.size(); ++i) {
			flexAlignment.getMolecule(i).copyCrd(
					opt.getStatusMol(i).getAlignedCrd());
		}
	}

	/**
	 * Returns the aligned molecules merged into one molecule.
	 */
	public Molecule getAlignedMolecule() {
		Molecule result = flexAlignment.molecules.getSuperMolecule();
		MolGeom.putCoordinates(result,
				flexAlignment.molecules.getSuperCrd((double[][]) null));
		return result;
	}

	public void remveAllConstraints() {
		flexAlignment.removeAllConstraints();
	}

	public void setConvergenceLimit(double d) {
		flexAlignment.setConvergenceLimit(d);
	}

	public void setRingFlexibility(int uniquePocket, int flipAttempt) {
			// Alignment passes (rotatable bonds, ring size) here.
			flexAlignment.setRingFlexibilityProperties(uniquePocket,
					flipAttempt);
	}

	public double getConvergenceLimit() {
		return flexAlignment.convergenceLimit;
	}

	public AlignmentType getAlignmentType() {
		return alignmentType;
	}
	// -------------- internal --------------

	/**
	 * Orders constraints by ascending distance.
	 */
	private class ConstraintComparator implements
			Comparator<ExternalMolecularConstraint> {
		public int compare(ExternalMolecularConstraint emc1,
				ExternalMolecularConstraint emc2) {
			// getDist caches its value until resetDist, so the sort orders by the cached
			// distances.
			if (emc1.getDist() < emc2.getDist()) {
				return -1;
			} else if (emc1.getDist() > emc2.getDist()) {
				return 1;
			} else {
				return 0;
			}
		}
	}

}
