/*
 * Drives the alignment of two or more 3D molecules. Molecules and atom-pair constraints go into a
 * CXNPotAlignment engine. Orientation objects then propose starting constraints between molecule
 * pairs, and every combination of them is optimized. Results are compared by energy, and the
 * lowest one, with copies of its coordinates, is kept in best. That result is finally written back
 * into the engine and into each working Molecule. best also acts as a cache: each call that
 * changes molecules or constraints clears it, and getVolumeTanimoto reruns the search when it is
 * empty.
 */
package beldetia.marvin.alignment;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * Calculates the aligning of Molecule objects and provides some parameters of the algorithm.
 */
public class Alignment implements Licensable {


    /**
     * Optional visualizer handed to the engine on init and to each orientation object created
     * afterwards.
     */
    private Visualizer vis = null;
    private String licenseEnvironment = "";

    /**
     * Engine that owns the molecule list, the constraints and the optimization itself; setters
     * such as setConvergenceLimit and setTimeLimit forward to it.
     */
    private CXNPotAlignment v;

    /**
     * Read only when an OrientationByMCS is created, so a change affects only orientations
     * generated afterwards.
     */
    private int minimumCommonSize = 6;

    /**
     * Lowest-energy result found so far, or null when no alignment has run since the inputs last
     * changed.
     */
    private  StatusOpt best = null;

    /**
     * Upper bound on randomization rounds; rounds stop earlier once no orientation can randomize
     * further.
     */
    private int randomizationMax = 3;


    private OrientationType orientationType;

    /**
     * Cursor for next(): the slot currently being advanced, like the active digit of a counter.
     */
    private int pos = 0;

    /**
     * Builds each molecule's pre-alignment distance range set for the non-MCS types. It is created
     * only for USER_ONLY, CXN and PHARMACOPHORIC, and addMolecule relies on it for every type
     * other than MCS.
     */
    DistanceRangeSetFactory factoryForPre = null;
    private AlignmentType at;


    /**
     * MCS uses the substructure-based orientation and reuses each molecule's volume distance
     * ranges for pre-alignment. USER_ONLY, CXN and PHARMACOPHORIC use the simple orientation with
     * a range factory. Any other type leaves both orientationType and factoryForPre null.
     */
    public Alignment(AlignmentType at)
    {
    	v = new CXNPotAlignment(at);
    	if (at == AlignmentType.MCS)
    		orientationType = OrientationType.MCS;
    	if (at == AlignmentType.USER_ONLY ||
    		at == AlignmentType.CXN ||
            at == AlignmentType.PHARMACOPHORIC)
    	{
    		orientationType = OrientationType.SIMPLE;
    		factoryForPre = new DistanceRangeSetFactory();
    		factoryForPre.setAts(DistanceRangeSetFactory.AtomSelection.MAX_DISTANCE_ON_GRAPH);
    		factoryForPre.setCol(DistanceRangeSetFactory.ColorSelection.SAME);
    		factoryForPre.setStoreColorsOnly(true);
    	}
		this.at = at;

    }

    /**
     * Defaults to the CXN type.
     */
    public Alignment() {
		this(AlignmentType.CXN);
	}


    public void addMolecule(Molecule molecule, boolean createCenters) throws AlignmentException
    {
    	this.v.addMol(molecule, createCenters,false);
    	// The engine appends, so the new molecule sits at the last index.
    	int i = this.v.getMolCount() -1;
    	if ( this.orientationType == OrientationType.MCS )
    	{
    		this.v.getMolecule(i).setForPreAlign(this.v.getMolecule(i).getDrsForVolAlign());
    	}
    	else
    	{
    		this.v.getMolecule(i).setForPreAlign(this.factoryForPre.generate(this.v.getMolecule(i).getM()));
    	}
    	// The cached coordinates no longer match the molecule set, so the previous result is
    	// dropped.
    	best = null;
    }

    public void addConstraint(int molA, int atomA, int molB, int atomB) throws AlignmentException
    {
    	this.v.addConstraint(molA, atomA, molB, atomB, 1,1,2);
    	// A new constraint changes the energy landscape, so the cached result is cleared as well.
    	best = null;
    }

    public void removeAllConstraints()
    {
    	this.v.remveAllConstraints();
    	best = null;
    }

    public void removeAllMolecules()
    {
    	this.v.removeAllMolecules();
    	best = null;
    }




    /**
     * Runs the full search, then returns the engine's aligned molecule built from the winning
     * coordinates.
     */
    public Molecule align() throws AlignmentException
    {
        this.alignWithoutFusingMols();
        return this.v.getAlignedMolecule();
    }



    /**
     * Creates the orientation enumerator for one ordered molecule pair according to
     * orientationType; BACKTRACK_ON_DISTANCE_RANGE is rejected with an AlignmentException.
     */
    private Orientation orientationGenerator(AlignmentMolecule m1, AlignmentMolecule m2) throws AlignmentException {
        Orientation orientation=null;

        if(this.orientationType == OrientationType.BACKTRACK_ON_DISTANCE_RANGE)
        {
            throw new AlignmentException("This is not implemented yet.");
        }

        if(this.orientationType == OrientationType.MCS)
        {
            orientation = new OrientationByMCS(m1, m2, minimumCommonSize);
        }
        if(this.orientationType == OrientationType.VARIATON_BASED)
        {
            orientation = new OrientationByVariations(m1, m2);
        }
        if(this.orientationType == OrientationType.SIMPLE)
        {
        	orientation = new OrientationSimple(m1,m2);
        }
        orientation.setVisualizer(this.vis);

	    return orientation;

    }



    /**
     * Initializes the engine and runs one plain alignment, skipping the license check, the
     * orientation search and best tracking.
     */
    void alignDebug() throws AlignmentException
    {
    	this.v.init(this.vis,true);
    	this.v.alignSimple();
    }


    /**
     * Runs one optimization under the constraints currently in the engine and keeps it if it beats
     * best. The first result is cloned and receives each molecule's coordinates. Later results
     * replace only the energy and the coordinates, copied into arrays best already holds, and only
     * when strictly lower. Example: energies 5.0, 3.2, 4.1 leave best at 3.2 with the second run's
     * coordinates.
     */
    private void alignAndSaveTheBest() throws AlignmentException {

    	StatusOpt act = this.v.align();

    	if((this.best == null)) {
            this.best = act.clone();

	        for(int i = 0 ; i < this.v.getMolCount() ; i++) {
                AlignmentMolecule am = this.v.getMolecule(i);
                this.best.getStatusMol(i).setAlignedCrd(am.getCrd());
            }
        } else if(best.getEnergy() > act.getEnergy())
        {
	        best.setEnergy(act.getEnergy());
            for (int i = 0; i < this.v.getMolCount(); i++) {
                MolGeom.arrayCopy(this.v.getMolecule(i).getCrd(), best.getStatusMol(i).getAlignedCrd());
            }
        }


    }


	//@todo Modify (recursive) with iterative approach
	private boolean next(Orientation[] orientations) throws AlignmentException {

        // Advances the slots like an odometer. Slot pos is stepped; if it has another orientation,
        // its constraints are swapped in, pos returns to 0 and true is returned. If the slot is
        // exhausted, it is reset to its first orientation and the carry moves to pos+1. Exhausting
        // the last slot returns false. Three slots of two orientations each walk all 2*2*2 = 8
        // combinations. Recursion depth is at most the slot count.
        this.v.removeConstraintsAddedByThisOrientation(orientations[pos]);
        if(orientations[pos].nextOrientation()) {
            this.v.addConstraintsOfThisOrientation(orientations[pos]);
            pos = 0;
            return true;
        }
        else {
            if(pos == orientations.length-1) return false;
            else {
                orientations[pos].reset();
                if(!orientations[pos].nextOrientation())
                    throw new AlignmentException("bug");
                this.v.addConstraintsOfThisOrientation(orientations[pos]);
                pos++;
                return this.next(orientations);
            }

        }
    }


	public void alignWithoutFusingMols() throws AlignmentException
	{
        // The license check comes first, so nothing is initialized when it fails.
        this.checkLicense();

    	this.v.init(this.vis,true);

        if(this.v.getMolCount()<2) throw new AlignmentException("Minimum two molecules are requested to align.");


        // Two molecules need a single orientation object and no combination search.
        if(this.v.getMolCount() == 2)
        {

            Orientation orientation = this.orientationGenerator(this.v.getMolecule(0), this.v.getMolecule(1));

            // Each round saves conformations and tries each orientation by adding its constraints,
            // optimizing, then removing them. It then resets and randomizes; a false from
            // randomize ends the rounds early.
            for (int randomization = 0; randomization < this.randomizationMax; randomization++) {

                orientation.saveConformations();

                while (orientation.nextOrientation()) {
                	this.v.addConstraintsOfThisOrientation(orientation);

                    this.alignAndSaveTheBest();

                    this.v.removeConstraintsAddedByThisOrientation(orientation);
                }

                orientation.reset();

                if (!orientation.randomize()) break;
            }
        }
        else
        {

            //Store orientations.
            Orientation[] orientations = new Orientation[this.v.getMolCount()-1];

            //From every molecule -> do the alignment of every other molecule.
            for (int i = 0; i < this.v.getMolCount(); i++) {

                //Initializes orientations for this molecule
                int actNumOfOrientation = 0;

                //Generate the orientations from this molecule to the others
                for (int other = 0; other < this.v.getMolCount(); other++) {
                    // Slots hold the orientations from molecule i to each other molecule in index
                    // order. With four molecules and i = 1, slots 0, 1 and 2 point to molecules 0,
                    // 2 and 3.
                    if (i == other) continue;
                    orientations[actNumOfOrientation++] = this.orientationGenerator(this.v.getMolecule(i), this.v.getMolecule(other));
                }


                // best is shared across all reference molecules i, so the final result is the
                // lowest energy over every starting molecule.
                for (int z = 0; z < this.randomizationMax; z++) {

                    //Initialize orientations for this randomization step
                    for (int o = 0; o < orientations.length; o++) {

                        // Each slot starts at its first orientation with its constraints applied,
                        // so next() begins from a complete set. The error message reports the slot
                        // index o, not a molecule index.
                        orientations[o].saveConformations();

                        if (!orientations[o].nextOrientation()) {
                            throw new AlignmentException("Could not generate the initial orientation between molecules: " + i + " " + o);
                        }
                        //Add the constraints of the first orientations.
                        this.v.addConstraintsOfThisOrientation(orientations[o]);
                    }

                    //Start from the first orientation.
                    this.pos = 0;
                    while (true) {


                        // One optimization per combination; next() swaps constraints between calls
                        // and returns false once all combinations are done.
                        this.alignAndSaveTheBest();


                        if (!this.next(orientations)) {

                            break;
                        }

                    }

                    // After every orientation's constraints are removed, another round runs only
                    // if at least one orientation could still randomize.
                    boolean endAllDirections = true;

                    for (int q = 0; q < orientations.length; q++) {
                    	this.v.removeConstraintsAddedByThisOrientation(orientations[q]);
                        orientations[q].reset();
                        if (orientations[q].randomize()) endAllDirections = false;
                    }

                    if (endAllDirections) break;
                }
            }

        }

        // best stays null only when no orientation ever reached alignAndSaveTheBest, for example
        // when the two-molecule orientation yields none.
        if(this.best == null)
			throw new TooDissimilarException();
		else
		{
			// Winning coordinates go back into the engine and into each working Molecule. getM is
			// the caller's own Molecule when it was added without ring centers, so that object is
			// overwritten; with centers it is an internal clone.
			this.v.copyCoordinatesFrom(this.best);
			for (int i = 0; i < this.v.getMolCount(); i++) {

					double[][] tmpCrd = this.best.getStatusMol(i).getAlignedCrd();
					MolGeom.putCoordinates(this.v.getMolecule(i).getM(), tmpCrd);

			}
			this.v.setProgressMonitorFinalState();
			return;
		}


    }



	/**
	 * Aligns lazily when nothing is cached, then scores the aligned coordinates of all molecules
	 * as a volume Tanimoto, storing the score in best as well as returning it.
	 */
	public double getVolumeTanimoto() throws AlignmentException
	{
		if(best == null)
			this.alignWithoutFusingMols();

		MolecularVolumesSection mvs = new MolecularVolumesSection();
		for(int i=0; i<this.v.getMols().length; i++)
			mvs.addMol(this.v.getMolecule(i).getM(), this.best.getStatusMol(i).getAlignedCrd());
		this.best.setScore(mvs.tanimoto());

		return this.best.getScore();
	}



	/**
	 * Adds constraints to the <code>Alignment</code> instance from the user defined atom mapping values.
	 */
	public void addConstraintsFromUserMappedAtoms() throws AlignmentException
	{
		// Atom map 0 means unmapped. The first pass rejects a nonzero map number used twice inside
		// one molecule. The second pass adds a constraint for each pair of molecules sharing a map
		// number: three molecules all carrying map 5 yield pairs 0-1, 0-2 and 1-2.
		BitSet assigned = new BitSet();
		for(int i=0; i<this.v.getMolCount(); i++)
		{
			Molecule mol = this.v.getMolecule(i).getM();
			for(int actAtom=0; actAtom<mol.getAtomCount(); actAtom++)
			{
				int atomMap = mol.getAtom(actAtom).getAtomMap();
				if(atomMap == 0) continue;
				for(int atom2=actAtom+1; atom2<mol.getAtomCount(); atom2++)
				{
					if(atomMap == mol.getAtom(atom2).getAtomMap())
						throw new AlignmentException("There are more same atom mapping within the same molecule : " + atomMap);
				}
			}
		}

		for (int i = 0; i < this.v.getMolCount() - 1; i++) {

			Molecule molecule1 = this.v.getMolecule(i).getM();

			for (int atom1 = 0; atom1 < molecule1.getAtomCount(); atom1++) {
				int atomMap = molecule1.getAtom(atom1).getAtomMap();
				if(atomMap == 0) continue;
                for (int other = i + 1; other < this.v.getMolCount(); other++) {
                    Molecule molecule2 = this.v.getMolecule(other).getM();

                    for (int atom2 = 0; atom2 < molecule2.getAtomCount(); atom2++) {
                        if (atomMap == molecule2.getAtom(atom2).getAtomMap()) {


                        	assigned.set(atomMap,true);
							this.addConstraint(i,atom1, other, atom2);

                        }
                    }
                }
				// assigned is shared across molecules, so a number paired earlier passes this
				// check. Map 5 in molecules 0 and 1 only is paired when i = 0 and not rejected
				// when i = 1. A number present only in the last molecule is never checked, since i
				// stops one short.
				if(!assigned.get(atomMap)) throw new AlignmentException("Cannot find pair for map id: " + atomMap);
            }
        }

	}



	/**
	 * No-op; the argument is ignored, as in the other deprecated setters below.
	 */
	@Deprecated
	public void setDisableAuto(boolean disableAuto) {
	}


	/**
	 * Sets the convergence limit of the optimization algorithm.
	 * @param convLimit the new limit value
	 */
	public void setConvergenceLimit(double convLimit)
	{
		this.v.setConvergenceLimit(convLimit);
	}


	@Deprecated
     public void setRingSize(int RingSize)
    {
    }


	public void setRingFlexibility(int ringSize, int constant)
    {
        // The engine takes the constant first and the ring size second, so the order is swapped
        // here.
        this.v.setRingFlexibility(constant,ringSize);
    }


    @Deprecated
	public void setRigidPreAlignOnly(boolean noAlign) {

    }



    @Deprecated
    public void setTryFlexiblePreAlignment(boolean tryFlexible) {

    }

    /**
     * Sets the minimum size of a common sub-structure to be considered in case of AlignmentType.MCS
     * @param ming The minimum fragment size. The default value is 6.
     */
    public void setMinimumCommonSize(int ming) {
        this.minimumCommonSize = ming;
    }



    /**
     * Queries the same feature and environment that checkLicense uses, returning a flag instead of
     * throwing.
     */
    public boolean isLicensed()
    {
        return LicenseHandler.getInstance().isLicensed("Conformation Plugin Group", this.licenseEnvironment);
    }

    /**
     * Read by checkLicense at the start of alignWithoutFusingMols, so it must be set before
     * aligning.
     */
    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment=env;
    }

    public void setProgressMonitor(MProgressMonitor pm, int count) {
    	this.v.setProgressMonitor(pm,count);
    }

    private void checkLicense() throws LicenseException {
		LicenseHandler.getInstance().checkLicense("Conformation Plugin Group", this.licenseEnvironment);
	}

	void setVisualizer(Visualizer vis) {
		this.vis = vis;
	}

	/**
	 * Sets the Time Limit of the Alignment procedure
	 * @param time The new Time Limit
	 */
	public void setTimeLimit(int time) {
		this.v.setTimeLimit(time);
	}

	/**
	 * @return the type of the alignment
	 */
	public AlignmentType getAlignmentType() {
		return at;
	}
}
