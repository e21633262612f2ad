/*
 * Computes per-atom invariants and symmetry ranks for a molecule graph. Each atom first gets a
 * packed long built from local properties: fragment size, neighbour count, bond order sum,
 * element, charge, H count, isotope, optional atom map, chirality and smallest ring size. genRanks
 * turns these values into dense ranks, and makeRanks refines the ranks by giving each atom a
 * product of primes indexed by its neighbours' ranks, repeating until no class splits. An optional
 * stereo pass folds parity and double-bond stereo into the values and ranks again. The modeFlag
 * bits set by modfunc, recalcCanInv or makeInitial stay on the instance between calls, while the
 * prime table is shared by all instances.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Gearch;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.ArrayTools;

import java.util.Arrays;

/**
 * Instances keep mutable per-call state in modeFlag, stereo and calculatedChirality without
 * locking; only cachedPrimes is shared, and it is guarded by the class lock.
 */
public final class GraphInvariants extends MarvinModule implements StereoConstants {
    /**
     * Indexed by atomic number 1 to 109. Index 0 holds 0 and is used for any larger atomic number,
     * so for those atoms the mass difference is the raw mass number.
     */
    private static final int[] MIN_MASSNO; //minimum known massno for each atom type
    /**
     * Bit 0x1 asks for unique (chirality-aware) invariants, 0x2 excludes plain hydrogens, and 0x4
     * includes atom maps, as read by isUniqueNeeded, isNoHydro and isMappingConsidered.
     */
    private int modeFlag;
    /**
     * Per-atom stereo flags built by findStereoAtoms and used only within one makeStereoRanks
     * call, which sets the field back to null when it finishes.
     */
    private int[] stereo;
    static final int NO_STEREO = 0;
    /**
     * Confirmed flags are the possible flags plus 10, so a value below 10 means "not yet usable"
     * and value % 10 gives the kind: 1 for parity, 2 for a double bond.
     */
    static final int STEREO_PAR = 11;
    private static final int STEREO_DBS = 12;
    static final int POSSIBLE_STEREO_PAR = 1;
    private static final int POSSIBLE_STEREO_DBS = 2;
    /**
     * Per-atom chirality cache for getChirality, reset on each modfunc call; 0 means not computed
     * yet.
     */
    private int[] calculatedChirality;
    public static final int MASK_UNIQUE_SMILES = 1;
    public static final int MASK_IGNORE_EXPLICIT_H = 2;
    public static final int MASK_INCLUDE_ATOM_MAPS = 4;
    /**
     * Grows only; readers take a snapshot of the reference under the class lock and never write
     * into it.
     */
    private static long[] cachedPrimes;
    private static final int MIN_RING_SIZE_FOR_TRANS_DB = 8;

    public GraphInvariants() {
        this.modeFlag = 0;
        this.stereo = null;
        this.calculatedChirality = null;
    }

    /**
     * Expects an Object[] of {graph, ranks to fill} with an optional third option: "s", an Integer
     * bit set, or a Boolean for uniqueness. Returns the number of distinct ranks as an Integer.
     * The string "clone" gives a fresh instance, and any other input gives null.
     */
    public Object modfunc(final Object o) {
        if (o instanceof Object[]) {
            Object[] args = (Object[]) o;
            final MoleculeGraph molgraph = (MoleculeGraph)args[0];
            final int[] ranks = (int[]) args[1];
            // Clears the no-hydrogen and atom-map bits before each call but leaves the unique bit
            // as it was, so a two-element call reuses the earlier uniqueness setting.
            this.modeFlag &= 0xFFFFFFFD;
            this.modeFlag &= 0xFFFFFFFB;
            this.calculatedChirality = null;
            long[] invariants;
            if (args.length == 2) {
                invariants = this.makeInitial(molgraph);
            }
            else {
                if (args[2] instanceof String && args[2].equals("s")) {
                    return this.makeStereoRanks(ranks, molgraph);
                }
                if (args[2] instanceof Integer) {
                    int options = (Integer)args[2];
                    // Option bits map to different mode bits: 0x1 to no-hydrogen (0x2), 0x4 to
                    // unique (0x1) and 0x20 to atom maps (0x4). For example, options 0x5 give mode
                    // 0x3. Bit 0x2 returns stereo ranks before 0x4 and 0x20 are read.
                    if ((options & 0x1) != 0x0) {
                        this.modeFlag |= 0x2;
                    }
                    if ((options & 0x2) != 0x0) {
                        return this.makeStereoRanks(ranks, molgraph);
                    }
                    if ((options & 0x4) != 0x0) {
                        this.modeFlag |= 0x1;
                    }
                    if ((options & 0x20) != 0x0) {
                        this.modeFlag |= 0x4;
                    }
                }
                else if (args[2] instanceof Boolean) {
                    if ((Boolean)args[2]) {
                        this.modeFlag |= 0x1;
                    }
                    else {
                        this.modeFlag &= 0xFFFFFFFE;
                    }
                }
                // Passing the current flags back into makeInitial leaves them unchanged, so this
                // amounts to makeInitial(molgraph) with the flags set above.
                invariants = this.makeInitial(molgraph, this.isUniqueNeeded(), this.isNoHydro());
            }
            // Fills the caller's ranks array and consumes the invariants array, which makeRanks
            // overwrites.
            final int rankCount = makeRanks(molgraph.getCtab(), invariants, ranks, this.isNoHydro());
            return new Integer(rankCount);
        }
        if (o.equals("clone")) {
            return new GraphInvariants();
        }
        return null;
    }

    /**
     * First ranks atoms on the plain invariants, then repeatedly adds stereo codes and ranks
     * again. The loop stops once the rank count stops growing or no two stereo candidates share a
     * rank.
     */
    private Integer makeStereoRanks(final int[] ranks, final MoleculeGraph molgraph) {
        final long[] invariants = this.makeInitial(molgraph);
        int previousRankCount = 0;
        int rankCount = makeRanks(molgraph.getCtab(), invariants, ranks, this.isNoHydro());
        if (this.stereo == null) {
            this.stereo = this.findStereoAtoms(molgraph.getAtomCount(), molgraph, ranks);
        }
        int iteration = 0;
        // previousRankCount starts at 0, so the loop body runs at least once whenever there are
        // ranks and the stereo check passes.
        while (previousRankCount != rankCount && consideringStereoMakesSense(molgraph, ranks, this.stereo)) {
            updateStereoWithNewGrinv(molgraph, ranks, this.stereo);
            for (int j = 0; j < molgraph.getAtomCount(); ++j) {
                if (ranks[j] != -1) {
                    // Multiplying by 100 keeps the previous order between classes, because the
                    // adjustment is at most 4. Only atoms that tie get split. For example, rank 3
                    // with adjustment 1 gives 301, and rank 3 with adjustment 2 gives 302.
                    // Excluded atoms still hold -1 from the last makeRanks, so they stay excluded.
                    invariants[j] = 100 * ranks[j] + this.stereoAdjustment(molgraph, j, iteration > 0);
                }
            }
            previousRankCount = rankCount;
            rankCount = makeRanks(molgraph.getCtab(), invariants, ranks, this.isNoHydro());
            ++iteration;
        }
        this.stereo = null;
        return new Integer(rankCount);
    }

    /**
     * Promotes a possible parity or double-bond flag to confirmed once all of the atom's
     * neighbours have pairwise different ranks.
     */
    static void updateStereoWithNewGrinv(final MoleculeGraph molgraph, final int[] ranks, final int[] stereoFlags) {
        for (int i = 0; i < stereoFlags.length; ++i) {
            if (stereoFlags[i] == POSSIBLE_STEREO_DBS) {
                if (hasDiffGrinvNeighbors(molgraph, i, ranks)) {
                    stereoFlags[i] = STEREO_DBS;
                }
            }
            else if (stereoFlags[i] == POSSIBLE_STEREO_PAR && hasDiffGrinvNeighbors(molgraph, i, ranks)) {
                stereoFlags[i] = STEREO_PAR;
            }
        }
    }

    /**
     * Returns a tie-breaking code from 0 to 4: 1 or 2 for parity chirality values 16 or 8, 3 or 4
     * for double-bond stereo values 64 or 128, and 0 otherwise. The code uses the first double
     * bond that settles the answer.
     */
    private int stereoAdjustment(final MoleculeGraph molgraph, final int atomIndex, final boolean notFirstPass) {
        if (this.stereo[atomIndex] < 10) {
            return 0;
        }
        if (this.stereo[atomIndex] == STEREO_PAR) {
            final int chirality = this.getChirality(molgraph, atomIndex, notFirstPass);
            if (chirality == 16) {
                return 1;
            }
            if (chirality == 8) {
                return 2;
            }
        }
        else if (this.stereo[atomIndex] == STEREO_DBS) {
            final int[] neighbors = molgraph.getCtab()[atomIndex];
            for (int i = 0; i < neighbors.length; ++i) {
                final int neighbor = neighbors[i];
                final int bondIndex = molgraph.getBtab()[atomIndex][neighbor];
                final MolBond bond = molgraph.getBond(bondIndex);
                if (bond.getType() == 2) {
                    if (molgraph.isRingBond(bondIndex)) {
                        // A ring double bond clears the atom's flag, so later passes and
                        // consideringStereoMakesSense ignore the atom.
                        this.stereo[atomIndex] = 0;
                        return 0;
                    }
                    final int stereo2 = molgraph.getStereo2(bond);
                    if (stereo2 == 64) {
                        return 3;
                    }
                    if (stereo2 == 128) {
                        return 4;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Results are cached per atom, and notFirstPass is passed through to getLocalChirality
     * together with the cache.
     */
    private int getChirality(final MoleculeGraph molgraph, final int atomIndex, final boolean notFirstPass) {
        if (this.calculatedChirality == null) {
            this.calculatedChirality = new int[molgraph.getAtomCount()];
        }
        if (this.calculatedChirality[atomIndex] != 0) {
            return this.calculatedChirality[atomIndex];
        }
        // A nitrogen that belongs to fewer than three SSSR rings gets 0, and this result is not
        // cached.
        if (molgraph.getAtom(atomIndex).getAtno() == 7 && molgraph.getSSSRIdxesForAtoms()[atomIndex].length < 3) {
            return 0;
        }
        final int localChirality = molgraph.getLocalChirality(atomIndex, this.calculatedChirality, notFirstPass);
        // A result of 3 is not stored, so the chirality is computed again on later passes.
        if (localChirality != 3) {
            this.calculatedChirality[atomIndex] = localChirality;
        }
        return localChirality;
    }

    /**
     * Returns true as soon as two flagged atoms share a rank, meaning stereo could still split
     * them. It also clears, in place, any double-bond flag on an atom whose double bond is in a
     * ring, then goes on searching.
     */
    static boolean consideringStereoMakesSense(final MoleculeGraph molgraph, final int[] ranks, final int[] stereoFlags) {
        final int atomCount = molgraph.getAtomCount();
        for (int i = 0; i < atomCount; ++i) {
            if (stereoFlags[i] > 0) {
                for (int j = i + 1; j < atomCount; ++j) {
                    if (stereoFlags[j] > 0 && ranks[i] == ranks[j]) {
                        // When atom i is the ring double-bond atom, clearing it and breaking moves
                        // on to the next i. When atom j is, only j is dropped and the scan of j
                        // continues.
                        if (stereoFlags[i] % 10 != 2 || !isRingDoubleAtom(molgraph, i)) {
                            if (stereoFlags[j] % 10 == 2 && isRingDoubleAtom(molgraph, j)) {
                                stereoFlags[j] = 0;
                                continue;
                            }
                            return true;
                        }
                        else {
                            stereoFlags[i] = 0;
                            break;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks only at the first double bond found around the atom and reports whether that bond is
     * in a ring.
     */
    private static boolean isRingDoubleAtom(final MoleculeGraph molgraph, final int atomIndex) {
        final int[][] btab = molgraph.getBtab();
        final int[] neighbors = molgraph.getCtab()[atomIndex];
        for (int i = 0; i < neighbors.length; ++i) {
            final int bondIndex = btab[neighbors[i]][atomIndex];
            if (molgraph.getBond(bondIndex).getType() == 2) {
                return molgraph.isRingBond(bondIndex);
            }
        }
        return false;
    }

    /**
     * Marks parity atoms (local parity 1 or 2) first and then both ends of each stereo double
     * bond. A double-bond flag therefore overwrites a parity flag on the same atom. A flag is
     * confirmed only when the neighbour ranks already differ.
     */
    private int[] findStereoAtoms(final int atomCount, final MoleculeGraph molgraph, final int[] ranks) {
        final int[] stereoFlags = new int[atomCount];
        for (int i = 0; i < atomCount; ++i) {
            if (ranks[i] != -1) {
                final int localParity = molgraph.getLocalParity(i);
                if (localParity == 2 || localParity == 1) {
                    if (hasDiffGrinvNeighbors(molgraph, i, ranks)) {
                        stereoFlags[i] = STEREO_PAR;
                    }
                    else {
                        stereoFlags[i] = POSSIBLE_STEREO_PAR;
                    }
                }
            }
        }
        for (int bondCount = molgraph.getBondCount(), j = 0; j < bondCount; ++j) {
            final MolBond bond = molgraph.getBond(j);
            if (bond.getType() == 2) {
                final int calcStereo2 = bond.calcStereo2();
                // Skips double bonds whose calculated stereo value is 0 or 192. The remaining
                // bonds are kept only if the stereo value for their CT atoms is 64 or 128.
                if (calcStereo2 != 192 && calcStereo2 != 0) {
                    final int stereo2 = molgraph.getStereo2(bond, bond.getCTAtom1(), bond.getCTAtom4());
                    if (stereo2 == 128 || stereo2 == 64) {
                        if (hasDiffGrinvNeighbors(molgraph, molgraph.indexOf(bond.getAtom1()), ranks) && hasDiffGrinvNeighbors(molgraph, molgraph.indexOf(bond.getAtom2()), ranks)) {
                            stereoFlags[molgraph.indexOf(bond.getAtom1())] = STEREO_DBS;
                            stereoFlags[molgraph.indexOf(bond.getAtom2())] = STEREO_DBS;
                        }
                        else {
                            stereoFlags[molgraph.indexOf(bond.getAtom1())] = POSSIBLE_STEREO_DBS;
                            stereoFlags[molgraph.indexOf(bond.getAtom2())] = POSSIBLE_STEREO_DBS;
                        }
                    }
                }
            }
        }
        return stereoFlags;
    }

    /**
     * Compares every pair of neighbours, so an atom with zero or one neighbour always passes. Two
     * excluded neighbours both have rank -1, so they count as equal.
     */
    static boolean hasDiffGrinvNeighbors(final MoleculeGraph molgraph, final int atomIndex, final int[] ranks) {
        final int[] neighbors = molgraph.getCtab()[atomIndex];
        for (int i = 0; i < neighbors.length; ++i) {
            final int first = neighbors[i];
            for (int j = i + 1; j < neighbors.length; ++j) {
                final int second = neighbors[j];
                if (ranks[first] == ranks[second]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The flags are stored on the instance and stay in effect for later calls.
     */
    public long[] makeInitial(final MoleculeGraph molgraph, final boolean unique, final boolean noHydro) {
        if (unique) {
            this.modeFlag |= 0x1;
        }
        else {
            this.modeFlag &= 0xFFFFFFFE;
        }
        if (noHydro) {
            this.modeFlag |= 0x2;
        }
        else {
            this.modeFlag &= 0xFFFFFFFD;
        }
        return this.makeInitial(molgraph);
    }

    public long[] makeInitial(final MoleculeGraph molgraph, final boolean noHydro) {
        return this.makeInitial(molgraph, false, noHydro);
    }

    /**
     * Works on the graph union. Chirality bits are added only when unique mode is on, getGrinvCC
     * is non-zero, the graph is not a SelectionMolecule and, after adjustMultiChiralFlag, the
     * graph is multi-chiral.
     */
    public long[] makeInitial(final MoleculeGraph molGraph) {
        final MoleculeGraph graphUnion = molGraph.getGraphUnion();
        long[] invariants = getInitialInvariants(graphUnion, this.isNoHydro(), this.isMappingConsidered());
        if (this.isUniqueNeeded() && graphUnion.getGrinvCC() != 0L && !(graphUnion instanceof SelectionMolecule)) {
            graphUnion.adjustMultiChiralFlag();
            if (graphUnion.isMultiChiral()) {
                invariants = this.addChiralityToGraphInvariants(invariants, graphUnion);
            }
        }
        return invariants;
    }

    /**
     * Reads the flags from the graph's stored options, using the same bit mapping as modfunc's
     * Integer options. Bits are only set here and never cleared, so earlier mode bits stay.
     */
    public long[] recalcCanInv(final MoleculeGraph molGraph) {
        final MoleculeGraph graphUnion = molGraph.getGraphUnion();
        final int grinvOptions = graphUnion.getGrinvOptions();
        if ((grinvOptions & 0x1) != 0x0) {
            this.modeFlag |= 0x2;
        }
        if ((grinvOptions & 0x4) != 0x0) {
            this.modeFlag |= 0x1;
        }
        if ((grinvOptions & 0x20) != 0x0) {
            this.modeFlag |= 0x4;
        }
        long[] invariants = getInitialInvariants(graphUnion, this.isNoHydro(), this.isMappingConsidered());
        if (this.isUniqueNeeded() && graphUnion.getGrinvCC() != 0L && !(graphUnion instanceof SelectionMolecule)) {
            graphUnion.adjustMultiChiralFlag();
            if (graphUnion.isMultiChiral()) {
                invariants = this.addChiralityToGraphInvariants(invariants, graphUnion);
            }
        }
        return invariants;
    }

    /**
     * Packs each atom into one long, with the most significant fields highest: fragment size from
     * bit 48, neighbour count from 45, bond order sum from 41, atomic number from 34, charge from
     * 30, H count from 26, mass difference from 20, chirality bits 18-19 added later, atom map
     * from 10 and ring size from 6.
     */
    private static long[] getInitialInvariants(final MoleculeGraph molGraph, final boolean noHydro, final boolean considerMapping) {
        final MoleculeGraph graphUnion = molGraph.getGraphUnion();
        final int[] fragIds = graphUnion.getFragIds();
        final int[] fragSizes = getFragSizes(fragIds);
        final int[] smallestRing = generateSmallestRingToIdx(graphUnion);
        final int[][] ctab = graphUnion.getCtab();
        final int[][] btab = graphUnion.getBtab();
        final int length = ctab.length;
        final long[] invariants = new long[length];
        for (int i = 0; i < length; ++i) {
            final int[] neighbors = ctab[i];
            final int[] bonds = btab[i];
            final MolAtom atom = graphUnion.getAtom(i);
            if (noHydro && isPlainH(atom)) {
                // -1 is the marker that genRanks and makeRanks treat as "no rank".
                invariants[i] = -1L;
            }
            else {
                invariants[i] |= (long)fragSizes[fragIds[i]] << 48;
                // The count is capped at 7 to fit three bits and is then reduced once for each
                // excluded hydrogen neighbour.
                int neighborCount = (neighbors.length < 7) ? neighbors.length : 7;
                int bondOrderSum = 0;
                for (int j = 0; j < neighbors.length; ++j) {
                    final MolAtom neighborAtom = graphUnion.getAtom(neighbors[j]);
                    if (neighborAtom.getAtno() != 1) {
                        final int type = graphUnion.getBond(bonds[neighbors[j]]).getType();
                        // A bond of type 4 counts 3 and a bond of type n up to 3 counts 2n. Bonds
                        // to hydrogen are skipped. For example, one double and two single bonds
                        // give 4 + 2 + 2 = 8.
                        bondOrderSum += ((type == 4) ? 3 : (type <= 3) ? (2 * type) : 0);
                    }
                    else if (noHydro && isPlainH(neighborAtom)) {
                        --neighborCount;
                    }
                }
                // Only the low four bits are kept, so a sum of 18 is stored as 2.
                invariants[i] |= (long)(bondOrderSum & 0xF) << 41;
                invariants[i] |= (long)neighborCount << 45;
                int atno = atom.getAtno();
                // Atomic number 134 is replaced by 127 plus the atom's R-group number.
                if (atno == 134) {
                    atno = 127 + atom.getRgroup();
                }
                invariants[i] |= (long)(atno & 0xFF) << 34;
                int charge = atom.getCharge();
                if (charge < -7) {
                    charge = -7;
                }
                else if (charge > 7) {
                    charge = 7;
                }
                // After clamping to -7..7, negative charges are stored as 8 minus the charge, so
                // -1 becomes 9 and -7 becomes 15, while 0..7 stay as they are.
                if (charge < 0) {
                    charge = 8 - charge;
                }
                invariants[i] |= (long)(charge & 0xF) << 30;
                int hCount = atom.getImplicitHcount() + atom.getExplicitHcount();
                if (hCount >= 15) {
                    hCount = 15;
                }
                invariants[i] |= (long)hCount << 26;
                final int massno = atom.getMassno();
                if (massno != 0) {
                    final int atno2 = atom.getAtno();
                    // The mass number is stored relative to the smallest mass number found for the
                    // element, masked to six bits. For example, a mass number two above that
                    // minimum stores 2.
                    final int massDiff = massno - GraphInvariants.MIN_MASSNO[(atno2 < GraphInvariants.MIN_MASSNO.length) ? atno2 : 0];
                    invariants[i] |= (long)(massDiff & 0x3F) << 20;
                }
                if (considerMapping) {
                    final int mappingNo = atom.getAtomMap();
                    if (mappingNo > 0) {
                        invariants[i] |= (long)(mappingNo & 0xFF) << 10;
                    }
                }
                // Ring size minus 2, capped at 7. For example, an atom whose smallest ring has 6
                // atoms stores 4, and an atom outside any ring stores 0.
                if (smallestRing[i] > 2) {
                    int ringSize = smallestRing[i] - 2;
                    if (ringSize > 7) {
                        ringSize = 7;
                    }
                    invariants[i] |= (long)ringSize << 6;
                }
            }
        }
        return invariants;
    }

    private boolean isNoHydro() {
        return (this.modeFlag & 0x2) == 0x2;
    }

    private boolean isMappingConsidered() {
        return (this.modeFlag & 0x4) == 0x4;
    }

    private boolean isUniqueNeeded() {
        return (this.modeFlag & 0x1) == 0x1;
    }

    private static boolean isPlainH(final MolAtom molAtom) {
        return molAtom.getAtno() == 1 && molAtom.getMassno() == 0;
    }

    /**
     * Ranks atoms by a Morgan-style refinement. The ranks array is both input and output, and the
     * invariants array is overwritten. Returns the number of distinct ranks.
     */
    public static int makeRanks(final int[][] ctab, final long[] invariants, final int[] ranks, final boolean noHydro) {
        final int length = ctab.length;
        final long[] primeNumbers = getPrimeNumbers(length);
        int rankCount = genRanks(invariants, ranks, noHydro, length);
        final int[] newRanks = new int[length];
        boolean changed = false;
        do {
            // A product of primes indexed by neighbour ranks is the same for two atoms only when
            // their neighbour-rank multisets match. For example, neighbour ranks {0,1} give 2*3=6
            // and {0,0} give 2*2=4.
            for (int i = 0; i < length; ++i) {
                if (ranks[i] != -1) {
                    final int[] neighbors = ctab[i];
                    long product = 1L;
                    for (int neighbor : neighbors) {
                        if (ranks[neighbor] != -1) {
                            product *= primeNumbers[ranks[neighbor]];
                        }
                    }
                    invariants[i] = product;
                }
            }
            int rank = 0;
            int nextRank = 0;
            for (int l = 0; l < length; ++l) {
                newRanks[l] = -1;
            }
            // Within each old rank, in increasing order, this repeatedly takes the smallest
            // product among unassigned atoms and gives all atoms with that product the next new
            // rank. Classes can split but their order never changes.
            while (rank < rankCount) {
                int count;
                do {
                    count = 0;
                    long min = Long.MAX_VALUE;
                    for (int j = 0; j < length; ++j) {
                        if (newRanks[j] == -1 && ranks[j] == rank) {
                            ++count;
                            if (invariants[j] < min) {
                                min = invariants[j];
                            }
                        }
                    }
                    if (count != 0) {
                        for (int j = 0; j < length; ++j) {
                            if (ranks[j] == rank && invariants[j] == min) {
                                newRanks[j] = nextRank;
                            }
                        }
                        ++nextRank;
                    }
                } while (count != 0);
                ++rank;
            }
            // If no class splits, the new numbering matches the old one exactly, so "changed"
            // detects when the refinement has stabilised.
            changed = false;
            int j = 0;
            while (j < length && !changed) {
                changed = (newRanks[j] != ranks[j]);
                ++j;
            }
            System.arraycopy(newRanks, 0, ranks, 0, length);
            rankCount = nextRank;
        } while (changed);
        return rankCount;
    }

    /**
     * Returns at least count primes. The array may be the shared cache itself and may be longer
     * than count.
     */
    public static long[] getPrimeNumbers(final int count) {
        long[] primes;
        synchronized (GraphInvariants.class) {
            primes = GraphInvariants.cachedPrimes;
        }
        final int length = primes.length;
        if (length < count) {
            long candidate = primes[length - 1];
            final long[] extended = new long[count];
            System.arraycopy(primes, 0, extended, 0, length);
            primes = extended;
            int found = length;
            nextCandidate:
            while (found < count) {
                ++candidate;
                // Trial division by the known primes stops once a divisor reaches half the
                // candidate. For example, 9 is rejected by 3, while 3 is accepted after testing 2.
                final long half = candidate / 2L;
                int j = 0;
                long divisor;
                do {
                    divisor = primes[j];
                    if (candidate % divisor == 0L) {
                        continue nextCandidate;
                    }
                    ++j;
                } while (divisor < half);
                primes[found++] = candidate;
            }
            // Only a longer table replaces the cache, so threads racing here never shrink it.
            synchronized (GraphInvariants.class) {
                if (count > GraphInvariants.cachedPrimes.length) {
                    GraphInvariants.cachedPrimes = primes;
                }
            }
        }
        return primes;
    }

    /**
     * Sorts values with their indices and gives equal neighbouring values the same dense rank. For
     * example, sorted values [-1, -1, 5, 5, 9] with noHydro give ranks -1, -1, 0, 0, 1 and return
     * 2. Every invariant is then reset to -1.
     */
    public static int genRanks(final long[] invariants, final int[] ranks, final boolean noHydro, final int count) {
        if (count == 0) {
            return 0;
        }
        final int[] order = new int[ranks.length];
        for (int i = 0; i < count; ++i) {
            order[i] = i;
        }
        ArrayTools.sort(invariants, order, 0, count);
        int rank = 0;
        int j = 0;
        long previous = -1L;
        int firstIndex = 0;
        while (j < count) {
            final long value = invariants[j];
            if (noHydro && value == -1L) {
                ranks[order[j]] = -1;
                // firstIndex moves past excluded entries so that the first ranked value starts at
                // rank 0 without a bump.
                firstIndex = j + 1;
            }
            else {
                if (j > firstIndex && previous != value) {
                    ++rank;
                }
                ranks[order[j]] = rank;
                previous = value;
            }
            ++j;
        }
        // The -1 fill lets makeRanks treat any atom whose value it does not overwrite as excluded.
        Arrays.fill(invariants, -1L);
        ++rank;
        return rank;
    }

    /**
     * Sets chirality code 3 as bit 18, code 8 as bit 19 and code 16 as both. Atoms already marked
     * -1 in no-hydrogen mode are skipped.
     */
    private long[] addChiralityToGraphInvariants(final long[] invariants, final MoleculeGraph molGraph) {
        final MoleculeGraph graphUnion = molGraph.getGraphUnion();
        for (int atomCount = graphUnion.getAtomCount(), i = 0; i < atomCount; ++i) {
            if (!this.isNoHydro() || invariants[i] != -1L) {
                switch (graphUnion.getChirality(i)) {
                    case 3: {
                        invariants[i] |= 0x40000L;
                        break;
                    }
                    case 8: {
                        invariants[i] |= 0x80000L;
                        break;
                    }
                    case 16: {
                        invariants[i] |= 0xC0000L;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        return invariants;
    }

    /**
     * Gives each atom the size of the smallest SSSR ring containing it, or 0 if it is in no ring.
     * For example, an atom shared by fused 5- and 6-rings gets 5.
     */
    public static int[] generateSmallestRingToIdx(final MoleculeGraph molgraph) {
        final int[] smallestRing = new int[molgraph.getAtomCount()];
        final Gearch gearch = molgraph.smol().gearch();
        for (int sssrCount = gearch.getSSSRCount(), i = 0; i < sssrCount; ++i) {
            for (int sssrAtomCount = gearch.getSSSRAtomCount(i), j = 0; j < sssrAtomCount; ++j) {
                final int sssrAtom = gearch.getSSSRAtom(i, j);
                if (smallestRing[sssrAtom] == 0 || smallestRing[sssrAtom] > sssrAtomCount) {
                    smallestRing[sssrAtom] = sssrAtomCount;
                }
            }
        }
        return smallestRing;
    }

    /**
     * Counts atoms per fragment id and trims the result to the highest id plus one. For example,
     * ids [0,0,1,0] give [3,1].
     */
    private static int[] getFragSizes(final int[] fragIds) {
        final int length = fragIds.length;
        final int[] counts = new int[length];
        int maxId = -1;
        for (int i = 0; i < length; ++i) {
            final int fragId = fragIds[i];
            ++counts[fragId];
            if (fragId > maxId) {
                maxId = fragId;
            }
        }
        ++maxId;
        final int[] sizes = new int[maxId];
        System.arraycopy(counts, 0, sizes, 0, maxId);
        return sizes;
    }

    static {
        // For each atomic number, searches upward from the atomic number itself for the first mass
        // number that MolAtom.isotopeType accepts.
        MIN_MASSNO = new int[110];
        GraphInvariants.MIN_MASSNO[0] = 0;
        for (int i = 1; i < GraphInvariants.MIN_MASSNO.length; ++i) {
            int massno = i;
            while (MolAtom.isotopeType(i, massno) == 0) {
                ++massno;
            }
            GraphInvariants.MIN_MASSNO[i] = massno;
        }
        // The prime cache starts with 2 alone, so getPrimeNumbers always has a last prime to
        // extend from.
        GraphInvariants.cachedPrimes = new long[] { 2L };
    }
}
