package beldetia.marvin.alignment;

import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Applies flexible alignment where an atom-pair is used as the anchor of the molecules. Flexibility happens only
 * along non ring bonds. By setting different distance for the atom-pair and calculating for a best alignment it allows
 * to determine the min and max distance of two atoms. Solution is not guaranteed to be the optimal one. But for most
 * case the solution is reasonably good.
 *
 *
 */

public class MinMaxDistance {

    FlexibleAlignmentBase alignment;

    /**
     * Weight of the potential to make forces on the molecule to move as expected by the distance restraint on two atoms.
     */
    public final static double WEIGHT = 0.5;
    /**
     * Minimal distance among the two designated atoms.
     */
    double minDist = -1;
    /**
     * Maximal distance among the two designated atoms.
     */
    double maxDist = -1;

    /**
     * Handles the constraints on the atoms introduced by the user for min and max distance calculations.
     */
    MinMaxConstraint span;

    /**
     * Creates an instance of class
     */
    public MinMaxDistance() {
        // The single span constraint, index 0, is added once and is kept across setMolecule calls;
        // resetMap clears only its mapping.
        alignment = new FlexibleAlignmentBase();
        alignment.setProximity(ProximityScheme.PROXIMITY_FORCED_AFTER, PotentialType.PROX_POT_SIMPLE);
        alignment.setAlignmentScheme(AlignmentScheme.DIHEDRALS_ONLY);
        span = new MinMaxConstraint(0, WEIGHT);
        alignment.internals.add(span);

    }

    /**
     * Sets the default molecule for the class.
     * It has to be called before calcMinDist() or calcMaxDist().
     */
    public StatusMol setMolecule(Molecule mol) throws AlignmentException {
        // Earlier molecules are removed so that index 0 is always this molecule; every other
        // method reads get(0).
        alignment.molecules.removeAllElements();
        resetMap();
        return alignment.addMol(mol,false);
    }

    /**
     * Returns the index of the first atom the distances are calculated to.
     */
    public int getAtom1() {
        return span.getAtomD();
    }

    /**
     * Designating the first atom the distances are calculated to.
     */
    public void setAtom1(int i1) {
        // setMolecule must be called first, and i1 must index the coordinate array of molecule 0.
        // The constraint holds the row array itself, so it sees later writes to that row.
        double[][] coords = alignment.molecules.get(0).getCrd();
        span.mapOnD(i1, coords[i1]);

    }

    /**
     * Returns the index of the second atom the distances are calculated to.
     */
    public int getAtom2() {
        return span.getAtomE();
    }

    /**
     * Designating the second atom the distances are calculated to.
     */
    public void setAtom2(int i2) {
        double[][] coords = alignment.molecules.get(0).getCrd();
        span.mapOnE(i2, coords[i2]);

    }


    /**
     * Calculates the minimal distance of the two atoms designated. Quite accurate, but it's algorithm is not bulletproof.
     *
     * @return Minimal distance.
     */
    public double calcMinDist() throws AlignmentException {
        return calcMinDist(0);
    }


    /**
     * Calculates the minimal distance of the two atoms designated. Quite accurate, but it's algorithm is not bulletproof.
     *
     * @param stochasticRuns For greater accuracy stochastic runs could still be needed to fully survey the ring rotatable bonds. But it is
     *  rarely is needed. It is recommended to set this parameter to zero unless calcMinDist() throws an exception.
     */
    public double calcMinDist(int stochasticRuns) throws AlignmentException {

        // -1 means not yet computed; setMolecule and resetMap bring it back to -1.
        if (minDist != -1) return minDist;
        // The target is the sum of the two van der Waals radii scaled below 1, which pulls the
        // atoms closer than plain contact.
        final double GUESS_FACTOR=0.8088235294117647;
        Molecule mol = alignment.molecules.get(0).getM();
        double distCalc = PeriodicSystem.getVanDerWaalsRadius(mol.getAtom(span.getAtomD()).getAtno())+PeriodicSystem.getVanDerWaalsRadius(mol.getAtom(span.getAtomE()).getAtno());
        distCalc*=GUESS_FACTOR;
        span.setDist0(distCalc);

        // findFirst is used while it is still allowed; later calls continue from the current
        // state.
        if (alignment.canFindFirstRun) alignment.findFirst();
        else  alignment.findNextBase(false);

        AlignmentMolecule aMol=alignment.molecules.get(0);

        StatusMol stat = aMol.getStatus();
        // The optimizer status is checked before the molecule status, so its error is the one
        // reported.
        if (getStatusOpt().isError()) throw new AlignmentException(getStatusOpt().toString());
        if (stat.isError()) throw new AlignmentException(stat.toString());

        // This records the distance actually reached, not the target set above.
        minDist = span.getDist();
        if (!aMol.isRigid()) {
            FlexibleMolecule fAMol=(FlexibleMolecule)aMol;
            for (int i = 0; i < stochasticRuns; ++i) {
                // 180-degree randomization is turned off for the minimum search; calcMaxDist turns
                // it back on.
                fAMol.setUse180atRandomize(false);
                alignment.findNextBase(true);
                if (getStatusOpt().isError()) throw new AlignmentException(getStatusOpt().toString());
                // The smallest distance seen over all runs is kept.
                if (minDist > span.getDist()) minDist = span.getDist();
            }
        }
        else maxDist = minDist;

        return minDist;

    }

    /**
     * Calculates the maximal distance of the two atoms designated. Quite accurate, but it's algorithm is not bulletproof.
     *
     * @return Maximal distance of two atoms.
     */
    public double calcMaxDist() throws AlignmentException {

        if (maxDist != -1) return maxDist;

        AlignmentMolecule aMol=alignment.molecules.get(0);
        // This must be set before the run below starts.
        if (!aMol.isRigid()) ((FlexibleMolecule)aMol).setUse180atRandomize(true);


        // -1 switches span to the expanding potential, so the run pushes the atoms apart.
        span.setDist0(-1);
        if (alignment.canFindFirstRun) alignment.findFirst();
        else alignment.findNextBase(false);
        if (getStatusOpt().isError()) throw new AlignmentException(getStatusOpt().toString());

        StatusMol stat = alignment.molecules.get(0).getStatus();
        if (stat.isError()) throw new AlignmentException(stat.toString());

        maxDist = span.getDist();

        // With a rigid path or a rigid molecule no other distance is reachable, so the minimum is
        // cached too.
        if (stat.isRigidPath()||stat.isRigidMol()) minDist=maxDist;

        return maxDist;

    }

    /**
     * Resets the condition of the class to be ready to start over with it. This command need to be called whenever
     * useres mean to start a new minimaization from scretch.
     */
    public void resetMap () {
        // This also keeps get(0) from being called when no molecule has been set yet.
        if (alignment.molecules.size()==1) {        //Optimisation
            alignment.molecules.get(0).resetToOriginalCoordinates();
        }
        alignment.resetMap();

        // Both caches are cleared so that the next calc call runs the optimization again.
        minDist=-1;
        maxDist=-1;
        span.resetMap();
    }


    /**
     * Returns the status of the molecule.
     */
    public StatusMol getStatusMol() {
        return alignment.molecules.get(0).getStatus();
    }

    /**
     * Returns the state of the alignment.
     */
    StatusOpt getStatusOpt(){
      return alignment.getStatusOpt();
    }

     void setVisualizer(Visualizer vis){
      alignment.setVisualizer(vis);
    }

    /**
     * Allow for setting the different ring flexibility assumptions. SAVE_ARO_RINGS indicates that
     * arometic rings should not change conformation during the mathing procedure and different ring
     * configurations of nonaromatic rings should not be converted
     *to each other. LIGHT_MED - RINGS means one conformation is used for all small (<=7 atom) rings,
     * but conversion of different conformations of larger rings is enabled. FULL_FREE_ROT will give several
     * different conformations for every rings in the structure. This option gives high accuracy, but
     * the matching procedure lasts longer than other options.
     */
    public void setRingFlexibility(int ringFlex, int aroRingFlex) {
        // The aromatic setting goes first in setRingFlexibilityProperties, the reverse of this
        // method's order.
        alignment.setRingFlexibilityProperties(aroRingFlex, ringFlex);
    }


}
