package beldetia.marvin.alignment;

/**
 * This handler object maintains two potentials for the MinMaxDistance calculations. Holds a QuadraticPotential which
 * makes forces to the alignment to keep the distance of the atoms as preferred. Whether the distance is changing or not
 * is indicated by the second Potential the ExpendingPotential.
 *
 *
 */
class MinMaxConstraint extends InternalLikeConstraint {
    QuadraticPotential quadraticPotential;
    ExpandingPotential expandingPotential;

    /**
     * Creates a new object constructed from an index and a weight.
     *
     * @param index
     * @param weight
     */
    public MinMaxConstraint(int index, double weight) {
        // The expanding potential is active at first. The quadratic one waits with tolerance 0.01
        // and r0 0 until setDist0 gives it a target.
        super(index);
        quadraticPotential = new QuadraticPotential(weight, 0.01, 0);
        expandingPotential = new ExpandingPotential(weight);
        pot=expandingPotential;

    }


    /**
     * Sets the dist0 unless dist0 is -1. For -1 the extending potential is turned for use to get the maximal distance
     * for the two atom indicated.
     *
     * @param dist0 distance to set for the two indicated atoms
     */
    public void setDist0(double dist0) {
        // Only exactly -1 selects expansion; any other value, including 0, becomes the quadratic
        // target.
        if (dist0 == -1) pot=expandingPotential;
        else {
            quadraticPotential.setR0(dist0);
            pot=quadraticPotential;
        }

    }

    public boolean isExtend() {
        return pot instanceof ExpandingPotential;
    }

    @Override
    public String toString() {
        return "minmax constraint: " +quadraticPotential.toString()+" | "+expandingPotential.toString();
    }

    /**
     * Both potentials get the weight, so switching between them through setDist0 keeps the same
     * strength.
     */
    public void setWeight(double weight) {
        quadraticPotential.setWeight(weight);
        expandingPotential.setWeight(weight);
    }

    @Override
    public double getMSDComponent() {
        // In extend mode this adds nothing. Otherwise it adds the squared distance itself rather
        // than a deviation from a target.
        if (isExtend()) return 0;
        else return getDistSQ();
    }

  /**
   * Indicates to which atom should the distance measured for the one between the two atoms this constraint is applied to.
   * For this call atom needs to be in the E position
   * @param atomIndex The index of the atom.
   * @param coords The coordinates of the atom.
   */
    public void mapOnE(int atomIndex, double[] coords){
        // Unlike tryToMap, this fills the slot directly without any ID check.
        e=coords;
        atomE=atomIndex;
    }
    /**
     * Indicates to which atom should the distance measured for the one between the two atoms this constraint is applied to.
     * For this call atom needs to be in the D position
     * @param atomIndex The index of the atom.
     * @param coords The coordinates of the atom.
     */
    public void mapOnD(int atomIndex, double[] coords){
        d=coords;
        atomD=atomIndex;
    }
}
