package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Base of the enumerators that give the molecules a generic (Markush) structure stands for, one
 * by one. An enumerator expands one feature of its molecule (an R-atom, a list atom, a link node,
 * ...); {@link CombinationEnumerator} chains them.
 * <p>
 * Random enumeration: the enumerator is asked for a number of enumerates
 * ({@link #setNumberOfRandomEnumeratesToGenerate(int)}); they are shared out among its branches
 * (the choices of its feature) by {@link #getRandomBranchIndex()}, and each branch is taken once,
 * handing its share on to the enumerators of the next features.
 */
public abstract class MolEnumerator implements Enumeration<Object>, Cloneable {
    /** The licence environment the enumeration runs in. */
    protected String licenseEnvironment = "";

    /** Number of random enumerates to generate. */
    protected int numOfEnums = 1;
    /** Number of random enumerates to take from each branch. */
    protected int[] numOfEnumsFromBranch = null;
    /** Number of random enumerates generated (handed on) so far. */
    protected int numOfGeneratedEnumerates = 0;
    /** Random enumeration. */
    protected boolean random = false;
    /** Weights of the branches in random enumeration (null: uniform). */
    protected double[] randomPossibilities = null;
    /** Coloring bits: 1 scaffold, 2 R-groups. */
    protected int coloring = 0;
    /** Put the non-enumerated molecule in the "nonEnumeratedMol" property of the enumerates. */
    protected boolean origNeeded = false;
    /** Branch weights shared by the enumerators of the same label. */
    protected double[][] rp = null;
    /** The scaffold the enumerates are aligned to and colored by. */
    protected Molecule scaffoldSkeleton = null;
    /** Enumerate homology groups (built-in generic groups) too. */
    protected boolean enumHomology = false;
    /** First free random label after the R-groups. */
    protected int nextLinkNode = 0;

    private boolean alignScaffold = false;
    private boolean enumCodeNeeded = false;
    /** Share of the branch taken last. */
    private int lastBranchShare = 0;

    /** Sets the licence environment the enumeration runs in. */
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    /** Tells whether there are more molecules. */
    protected abstract boolean hasMoreElements0();

    /**
     * Gives the next molecule, or null if there are no more.
     * @param random pick from the random shares instead of the next one in order
     */
    protected abstract Molecule nextElement0(boolean random);

    /** Sets the molecule to enumerate. */
    public abstract void setMol(Molecule mol);

    public boolean hasMoreElements() {
        return hasMoreElements0();
    }

    /**
     * Gives the next molecule.
     * @throws NoSuchElementException if there are no more
     */
    public Object nextElement() {
        if (!hasMoreElements0()) {
            throw new NoSuchElementException();
        }
        return nextElement0(random);
    }

    public Object clone() {
        try {
            // A copy keeps the settings and the requested number but draws its own shares and
            // weights. Without this reset, the shallow copy would share these arrays with this
            // enumerator and find its shares already spent.
            MolEnumerator e = (MolEnumerator) super.clone();
            e.numOfEnumsFromBranch = null;
            e.numOfGeneratedEnumerates = 0;
            e.randomPossibilities = null;
            e.lastBranchShare = 0;
            return e;
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
    }

    /** Index of the current branch. */
    protected int getBranchIndex() {
        return 0;
    }

    /** Number of branches. */
    protected int getBranchCount() {
        return 1;
    }

    /** A branch index drawn at random. */
    protected int getRandomBranchIndex() {
        return 0;
    }

    /** Steps to the next branch and gives its index. */
    protected int incrementAndGetBranchIndex() {
        // The default never moves. With one branch it returns 1, which ends the skipping loop of
        // getIndexOfBranchToEnumerateFrom at the end of the one-slot array.
        return getBranchIndex() + 1;
    }

    /** Label of the feature, shared by enumerators of the same generic group; -1 if none. */
    protected int getEnumeratorLabel() {
        return -1;
    }

    /** Sets the number of random enumerates to generate. */
    public void setNumberOfRandomEnumeratesToGenerate(int numEnums) {
        // Resetting the counters makes the next random pass draw fresh shares.
        if (numEnums < 1) {
            throw new IllegalArgumentException("The number of enumerates should be at least one");
        }
        numOfEnums = numEnums;
        numOfGeneratedEnumerates = 0;
        numOfEnumsFromBranch = null;
    }

    /** Shares the random enumerates out among the branches. */
    protected void initNumOfEnumsFromBranch() {
        // There is at least one slot, so the draws have a place even when the branch count is
        // zero.
        int n = Math.max(1, getBranchCount());
        numOfEnumsFromBranch = new int[n];
        // Every requested enumerate is drawn to one branch, so the shares always sum to
        // numOfEnums; 5 draws over 3 branches may give [2, 0, 3]. An index out of range goes to
        // branch 0.
        for (int i = 0; i < numOfEnums; i++) {
            int b = getRandomBranchIndex();
            numOfEnumsFromBranch[(b < 0 || b >= n) ? 0 : b]++;
        }
    }

    /**
     * Gives the index of the next branch with a share, takes that share and counts it as
     * generated. The share less one is then given by {@link #getNumOfEnumsFromBranch()}.
     */
    protected int getIndexOfBranchToEnumerateFrom() {
        if (numOfEnumsFromBranch == null) {
            initNumOfEnumsFromBranch();
        }
        int b = getBranchIndex();
        // Branches without a share are skipped through the subclass's own index, so this also
        // moves its sequential position.
        while (b < numOfEnumsFromBranch.length && numOfEnumsFromBranch[b] == 0) {
            b = incrementAndGetBranchIndex();
        }
        if (b >= numOfEnumsFromBranch.length) {
            // every share was taken: count the rest as generated so that the enumeration stops
            numOfGeneratedEnumerates = numOfEnums;
            lastBranchShare = 0;
            // The last index keeps the caller's array lookup in range when no branch is left.
            return numOfEnumsFromBranch.length - 1;
        }
        lastBranchShare = numOfEnumsFromBranch[b];
        numOfEnumsFromBranch[b] = 0;
        // The whole share is counted at once. With a share of 3 the count grows by 3, and
        // getNumOfEnumsFromBranch gives 2 for the next features.
        numOfGeneratedEnumerates += lastBranchShare;
        return b;
    }

    /** Random enumerates still to make from the molecule of the branch taken last, less one. */
    public int getNumOfEnumsFromBranch() {
        return Math.max(0, lastBranchShare - 1);
    }

    /** Moves on to the next branch that still has a random share. */
    public void switchToTheNextBranch() {
        if (numOfEnumsFromBranch == null) {
            return;
        }
        int b = getBranchIndex();
        // Steps only once the current branch's share is spent, that is, zeroed when it was taken.
        if (b < numOfEnumsFromBranch.length && numOfEnumsFromBranch[b] == 0) {
            incrementAndGetBranchIndex();
        }
    }

    /**
     * Adds a Markush code to the "Markush code" property of a molecule, after the codes already
     * there (separated by ", ").
     */
    protected void addMarkushCodeToMolecule(Molecule mol, String code) {
        String s = mol.getProperty("Markush code");
        // Codes from earlier features come first: "R1(1):2" followed by "L1:3" gives "R1(1):2,
        // L1:3".
        mol.setProperty("Markush code", (s == null || s.length() == 0) ? code : s + ", " + code);
    }

    /** @see #addMarkushCodeToMolecule(Molecule, String) */
    protected void addMarkushCodeToMolecule(RgMolecule mol, String code) {
        // The cast selects the Molecule overload; without it this method would call itself.
        addMarkushCodeToMolecule((Molecule) mol, code);
    }

    /** Tells whether an atom may be expanded (not excluded by marking). */
    protected static boolean isMarkedAtom(MolAtom atom) {
        return ExpansionUtil.isMarkedAtom(atom);
    }

    /** Clears the marks of the atoms (every atom may be expanded again). */
    protected static void unmarkUnionAtoms(Molecule mol) {
        ExpansionUtil.unmarkUnionAtoms(mol);
    }

    /**
     * Keeps the valences of a partly expanded molecule unchecked. The model checks valences only
     * on request ({@code valenceCheck()}), which the combination enumerator makes on the finished
     * enumerates, so nothing is to be switched off here.
     */
    protected void preventValenceCheck(Molecule mol) {
    }

    /** Tells whether the enumerates get their Markush code. */
    public boolean getEnumCodeNeeded() {
        return enumCodeNeeded;
    }

    /** Asks for the Markush code of the enumerates (property "Markush code"). */
    public void setEnumCodeNeeded(boolean b) {
        enumCodeNeeded = b;
    }

    /** Tells whether the non-enumerated molecule is stored in the enumerates. */
    public boolean isOrigNeeded() {
        return origNeeded;
    }

    /** Asks for the non-enumerated molecule in the "nonEnumeratedMol" property. */
    public void setOrigNeeded(boolean b) {
        origNeeded = b;
    }

    /** Coloring bits: 1 scaffold, 2 R-groups. */
    protected void setColoring(int colBits) {
        coloring = colBits;
    }

    public boolean isScaffoldColoring() {
        return (coloring & 1) != 0;
    }

    public boolean isRgroupColoring() {
        return (coloring & 2) != 0;
    }

    public boolean getAlignScaffold() {
        return alignScaffold;
    }

    public void setAlignScaffold(boolean b) {
        alignScaffold = b;
    }

    public boolean isRandom() {
        return random;
    }

    public void setRandom(boolean b) {
        random = b;
    }

    public boolean isHomologyEnumerated() {
        return enumHomology;
    }

    public void setEnumerateHomology(boolean b) {
        enumHomology = b;
    }
}
