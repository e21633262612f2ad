package beldetia.enumeration;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.IntRange;
import beldetia.util.RandomUtil;

import java.util.Arrays;

/**
 * <p>
 * Enumerates the expansions of one marked repeating unit. The number of the enumerated expansions and the
 * expansions themselves depend on the subscript of a marked repeating unit. The other interior repeating units
 * are not enumerated here.
 * 
 */

public class RepeatingUnitEnumerator extends MolEnumerator {
    /**
     * Shared by every random draw; it is primed with the homology setting and the source molecule
     * only when the weights are first built.
     */
    private ExpansionCounter ec = new ExpansionCounter();
    private Molecule mol = null;

    /**
     * The chosen repeating part
     */
    private int repeatingUnitIndex = -1;

    /**
     * Holds the labels for the different repetition variations
     */
    private IntRange range = null;
    /**
     * The next repeating unit repetition label in sequence
     */
    private int nextRepetition = -1;
    /**
     * The possible repetition variations: values are the labels taken from range
     */
    private int[] randomValues = null;

    private int unitIndex = 0;

    /**
     * This static method marks the atoms of all marked top level repeating unit S-groups in the specified molecule.
     * 
     * @param markedAtoms output array, the entries at the indexes of the marked atoms are set to 1
     * @param mol the source molecule
     * @return <code>true</code> if there are marked atoms in the specified molecule, <code>false</code> otherwise
     */
    public static boolean getDependentAtomsFromRepeatingUnits(int[] markedAtoms, Molecule mol) {
        boolean ret = false;
        Molecule parentMolecule;
        if (mol instanceof RgMolecule) {
            parentMolecule = ((RgMolecule) mol).getRoot();
        } else {
            parentMolecule = mol;
        }
        // markedAtoms is indexed by atom position in mol, so it must be at least
        // mol.getAtomCount() long. Only S-groups owned by the root structure count; ones inside
        // R-group members are skipped.
        for (int sgi = mol.getSgroupCount() - 1; sgi >= 0; sgi--) {
            Sgroup s = mol.getSgroup(sgi);
            if (s instanceof RepeatingUnitSgroup && s.getParentMolecule() == parentMolecule && ExpansionUtil.isMarkedSgroup(s)) {
                for (int ai = s.getAtomCount() - 1; ai >= 0; ai--) {
                    markedAtoms[mol.indexOf(s.getAtom(ai))] = 1;
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * This static method finds the marked, non-polymer <code>RepeatingUnitSgroup</code> with the greatest number of
     * atoms among those which have at most four crossing bonds.
     * 
     * @param mol the molecule to search in.
     * @return -1 if there is no marked <code>RepeatingUnitSgroup</code> with the specified number of crossing bonds in
     *         the <code>mol</code>, the S-group index of the largest such <code>RepeatingUnitSgroup</code> otherwise.
     */
    public static int findRepeatingUnit(Molecule mol) {
        int reprIndex = -1;
        Molecule parentMolecule;
        if (mol instanceof RgMolecule) {
            parentMolecule = ((RgMolecule) mol).getRoot();
        } else {
            parentMolecule = mol;
        }
        for (int sgi = mol.getSgroupCount() - 1; sgi >= 0; sgi--) {
            Sgroup s = mol.getSgroup(sgi);
            if (s instanceof RepeatingUnitSgroup && !PolymerUtil.isPolymerSgroup(s) && s.getParentMolecule() == parentMolecule) {
                if (ExpansionUtil.isMarkedSgroup(s) && s.findCrossingBonds().length <= 4) {
                    // Ties keep the S-group met first in this descending scan, i.e. the one with
                    // the higher index.
                    if (reprIndex == -1 || mol.getSgroup(reprIndex).getAtomCount() < s.getAtomCount()) {
                        reprIndex = sgi;
                    }
                }
            }
        }
        return reprIndex;
    }

    /**
     * Constructor.
     */
    public RepeatingUnitEnumerator() {
    }

    /**
     * Constructor giving the enumerator the molecule to be enumerated.
     */
    public RepeatingUnitEnumerator(Molecule mol) {
        setMol(mol);
    }

    /**
     * Sets the molecule to be enumerated.
     */
    public void setMol(Molecule mol) {
        this.mol = mol;
        init();
    }

    /**
     * initializes the enumerator.
     */
    private void init() {
        repeatingUnitIndex = findRepeatingUnit(mol);
        if (repeatingUnitIndex != -1) {
            range = new IntRange(mol.getSgroup(repeatingUnitIndex).getSubscript());
            range.setMaxCount(ExpansionUtil.MAX_ENUM_COUNT);
            // The first label is taken from range here, so range no longer yields it;
            // getRandomRepetition restores it from nextRepetition.
            nextRepetition = getNextRepetition();
        } else {
            range = null;
            nextRepetition = -1;
        }
    }

    /**
     * returns the next repetition label.
     */
    private int getNextRepetition() {
        // -1 means no labels are left, so a subscript range that yields -1 would end the
        // enumeration early.
        return (range != null && range.hasNext()) ? range.next() : -1;
    }

    /**
     * Returns if there are more expansions available.
     * 
     * @return <code>true</code> if there are more expansions available, <code>false</code> if there are not.
     */
    protected boolean hasMoreElements0() {
        // Random mode never advances nextRepetition and stops only when the requested number of
        // enumerates has been produced.
        boolean hasMore = nextRepetition != -1;
        if (random && numOfEnums - numOfGeneratedEnumerates <= 0) {
            hasMore = false;
        }
        return hasMore;
    }

    /**
     * Returns the next expansion if there is one, does nothing if there is not, and returns <code>null</code>.
     * 
     * @return the next expansion if there is one, <code>null</code> if there is not.
     * @see #nextElement()
     */
    protected Molecule nextElement0(boolean random) {
        Molecule ret = null;
        if (hasMoreElements0()) {
            ret = generateOutMol(random);
            // The label advances only after the copy is built, so generateOutMol reads the label
            // of the current expansion.
            if (!random) {
                nextRepetition = getNextRepetition();
            }
        }
        return ret;
    }

    /**
     * Generates the outcome molecule.
     * 
     * @return the molecule containing the selected repetition of the selected repeating unit.
     * @throws IllegalArgumentException if the RepeatingUnitSgroup is illegal
     */
    private Molecule generateOutMol(boolean random) throws IllegalArgumentException {
        int repetition = random ? getRandomRepetition() : nextRepetition;
        Molecule mCopy = (Molecule) mol.clone();
        preventValenceCheck(mCopy);

        boolean setSet = (coloring & 1) != 0 && mCopy.getSgroup(repeatingUnitIndex).getAtom(0).getSetSeq() != 0;
        RepeatingUnitSgroup ru = (RepeatingUnitSgroup) mCopy.getSgroup(repeatingUnitIndex);
        ExpansionUtil.insertRepeatingPart(mCopy, ru, repetition);
        if (repetition == 0) {
            /**
             * remove artificial R-atom, assign them as members of REPEAT SGroup
             */
            if (mCopy instanceof RgMolecule) {
                mCopy = ExpansionUtil.fixRgroupDefs((RgMolecule) mCopy);
            }
        }

        if (getEnumCodeNeeded()) {
            // Code format "RU<S-group index>:<repetition>", e.g. "RU2:3" for S-group 2 repeated 3
            // times.
            addMarkushCodeToMolecule(mCopy, "RU" + this.repeatingUnitIndex + ":" + repetition);
        }
        return mCopy;
    }

    /**
     * @return the index of the actual expansion.
     */
    protected int getBranchIndex() {
        return unitIndex;
    }

    /**
     * @return the number of all expansions for this enumerator.
     */
    protected int getBranchCount() {
        return range.size();
    }

    /**
     * @return the selected index randomly.
     */
    protected int getRandomBranchIndex() {
        return RandomUtil.random(randomPossibilities);
    }

    protected int incrementAndGetBranchIndex() {
        return ++unitIndex;
    }

    /**
     * gets a random repetition label
     */
    private int getRandomRepetition() {
        if (randomPossibilities == null) {
            // Slot 0 holds the label already consumed in init, and the loop drains the rest of
            // range. Clones hold their own range object, so this does not affect their
            // sequential iteration.
            randomValues = new int[range.size()];
            randomValues[0] = nextRepetition;
            int i = 0;
            while (range.hasNext()) {
                randomValues[++i] = range.next();
            }
            randomPossibilities = new double[randomValues.length];
            double numOfAllOfNodes;
            try {
                ec.setEnumerateHomology(isHomologyEnumerated());
                ec.setMolecule(mol);
                numOfAllOfNodes = ec.countRepUnitChildrenExpansionsLarge(repeatingUnitIndex).doubleValue();
            } catch (ExpansionException ee) {
                ee.printStackTrace();
                numOfAllOfNodes = 1;
            }
            // Each repetition multiplies the inner expansions, so a label is weighted by
            // count^label. With 3 inner expansions, labels 1, 2 and 3 get 3, 9 and 27. A count
            // below 1.5 (i.e. 1) would make all powers equal, so uniform weights are used.
            if (numOfAllOfNodes < 1.5) {
                Arrays.fill(randomPossibilities, 1);
            } else {
                for (int i2 = 0; i2 < randomPossibilities.length; i2++) {
                    randomPossibilities[i2] = Math.pow(numOfAllOfNodes, randomValues[i2]);
                }
            }
        }
        if (numOfEnumsFromBranch == null) {
            initNumOfEnumsFromBranch();
        }
        int i2 = getIndexOfBranchToEnumerateFrom();
        return randomValues[i2];
    }

    /**
     * Returns a copy of this object.
     */
    public Object clone() {
        RepeatingUnitEnumerator ret = (RepeatingUnitEnumerator) super.clone();
        ret.mol = mol;
        ret.repeatingUnitIndex = repeatingUnitIndex;
        ret.nextRepetition = nextRepetition;
        ret.range = range;
        if (range != null) {
            ret.range = new IntRange(mol.getSgroup(repeatingUnitIndex).getSubscript());
            ret.range.setMaxCount(ExpansionUtil.MAX_ENUM_COUNT);
            // Advance the copy past the label already held in nextRepetition.
            while (ret.range.hasNext() && ret.range.next() != nextRepetition) {
            }
        }
        return ret;
    }
}
