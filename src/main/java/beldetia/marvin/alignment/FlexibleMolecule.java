/*
 * Builds, for one molecule of an alignment, the rotatable dihedrals along shortest bond paths
 * between constrained atom pairs, and attaches each constraint to the dihedrals whose rotation
 * changes it. Large rings with enough single bonds can be made flexible. Ring objects receive
 * copies of the bond and neighbour tables, change them and give ring-closure constraints, after
 * which shortest paths are recomputed on the changed table. Proximity (clash) constraints for
 * distant non-bonded pairs are collected lazily, filtered against ring constraints and attached
 * the same way. The usual order is the constructor, then setUpFindFirst, then setUpFindNext for
 * each further ring choice, with checkConformationAndBuildProx or rebuildProximities adding
 * proximities. The methods share the path buffers, btabMod, ctab, spmod and btabForRotD, so these
 * calls must not interleave.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.ShortestPath;

import java.util.BitSet;
import java.util.Random;
import java.util.Vector;

 /**
  * Type parameters are the internal-like and external-like constraint kinds handled; the dihedral
  * search and the constraint bookkeeping all happen in this class.
  */
 class FlexibleMolecule<INT extends InternalLikeConstraint, EXT extends ExternalLikeConstraint> extends AlignmentMolecule
 {
    /**
     * Factor on the summed van der Waals radii that sets each proximity constraint's target
     * distance in createProximityStore.
     */
    public static final double VDW_SCALE = 0.8088235294117647;
    /**
     * Multiplier applied to a ring constraint's weight each time areRingsViolated finds it
     * unmatched; restoreRingWeights sets weights back to weightRing.
     */
    public static final double WEIGHT_INCREASE_AT_RING_CONSTRAINT_VIOLATION = 10.0;


    /**
     * the Dihedrals built for the rotatable bonds; their indices are stored in btabForRotD
     * (the swapped atom order is stored as -index - OFFSET)
     */
    Vector<Dihedral> rotatableDiheds;
    /**
     * Scratch list filled by getAtomsToRotate and traverseOnBonds; after a fill, the first
     * visitedCount+1 entries are valid, and copyAtomsToRotate copies them out before the next
     * fill.
     */
    private int[] atomsToRotate;
    /**
     * Separate path buffer for getAtomsToRotate, so working out a rotation side does not overwrite
     * path while addConstraintToDihedrals is still walking it.
     */
    private int[] pathForRot;
    /**
     * Neighbour lists per atom. When rings are flexible this is a private copy the ring objects
     * change, and traverseOnBonds does not follow entries equal to -2.
     */
    private int[][] ctab;
    private int[][] btab;
    /**
     * Atom-pair to bond-index table used for the dihedral search. It is the same array as btab
     * unless rings are flexible; in that case it is a copy the rings modify.
     */
    private int[][] btabMod;
    /**
     * Shortest paths on the full bond table. The constructor later makes spmod refer to this same
     * object.
     */
    private ShortestPath sp;
    private ShortestPath spmod;
    private int[] path;
    private int pathLen;
    private RotatableBondCollector rota;
    /**
     * Atoms of linear triple bonds found by the constructor. getNeigh steps over them, so they are
     * never the b, c or d atom of a dihedral, except when d falls back to the last path atom.
     */
    private BitSet sp1;
    /**
     * Bond indices the collector reports as rotatable. Other bonds are accepted only through an
     * existing dihedral or a flexible ring.
     */
    private BitSet rotBond;
    /**
     * Dihedral lookup per atom pair: -1 means none, a value >= 0 is the index in rotatableDiheds
     * for that orientation, and the reverse pair holds -index - OFFSET.
     */
    private int[][] btabForRotD;
    private boolean treatRingAsFlexible;
    /**
     * Adjacency lists of twRings: twrCtab[i] holds the indices of flexible rings that share at
     * least two atoms with ring i.
     */
    private int[][] twrCtab;
    /**
     * A large ring must have more rotatable bonds than this to become flexible. A value of -1
     * switches ring flexibility off.
     */
    private int rotatableBondsInRings = 4;
    /**
     * Only SSSR rings with more atoms than this are considered for flexibility.
     */
    private int rotatableRingSize = 8;
    private double weightProx = 1;
    private double weightRing = 20;
    private FlexibleRing[] twRings;
    /**
     * Atoms already reached during one getAtomsToRotate call; visitedCount counts the entries
     * written to atomsToRotate.
     */
    private BitSet visited;
    private ConstraintList<RingConstraint> ringConstraints;
    private ConstraintList<ProximityConstraint> proximityConstraints;
    /**
     * True once rebuildProximities has made constraints for every flexible ring, not only those on
     * constraint paths. It makes traverseOnRingsBonds step through all rings and resetRings
     * recompute paths.
     */
    private boolean useAllRings = false;
    private int visitedCount;
    private int pathLenForRot;
    private double[][] tmp;
    /**
     * With 2, index 0 is stored as -2, so a reversed entry can never equal the empty value -1.
     */
    private int OFFSET = 2;
    /**
     * Set by collectActiveRings when a flexible ring lies on a constraint path, or is fused to
     * one, and has received ring constraints.
     */
    private boolean areThereUserConstraintAffectedRings = false;
    private Random rand;
    private boolean use180atRandomize = false;
    /**
     * Candidate proximity constraints, built once by createProximityStore and reused by later
     * rebuilds.
     */
    private Vector<ProximityConstraint> proximityStore;
    /**
     * Bit j disables proximityStore entry j because a ring constraint already acts on the same
     * atom pair.
     */
    private BitSet disableProximityByRingConstraints;
    private PotentialType proximityPotType;

    boolean allDihedralsMode = false;
    private ProximityScheme proximityScheme = ProximityScheme.PROXIMITY_IF_NEEDED;
    double tmpVec1[] = new double[3];
    double tmpVec2[] = new double[3];

    /**
     * Uses ring limits 4 and 8, so flexible rings are on.
     */
    FlexibleMolecule(int aln, Molecule mol, boolean withoutCenters)
    {
        this(aln, mol, 4, 8, withoutCenters);
    }

    FlexibleMolecule(int aln, Molecule mol, int _rotatableBondsInRings, 
    		int _rotatableRingSize, boolean withoutCenters)
    {
        super(aln, mol, withoutCenters);
        proximityPotType = PotentialType.PROX_POT_SIMPLE;
        status.cleanRigidMol();
        disableProximityByRingConstraints = null;
        proximityStore = null;
        // Returning here leaves sp, btabForRotD, rotatableDiheds, the constraint lists and twRings
        // null. removeAllDihedrals, areRingsViolated and resetRings test for that.
        if (m.getFragCount() > 1)
        {
            this.status.setStatus(StatusMol.MOL_IS_NOT_ONE_FRAGMENT);
            // no align for multifragment molecule!
            return;
        }

        this.sp = new ShortestPath();
        this.spmod = new ShortestPath();
        
        rotatableBondsInRings = _rotatableBondsInRings;
        rotatableRingSize = _rotatableRingSize;
        tmp = new double[5][3];
        proximityConstraints = new ConstraintList<ProximityConstraint>();
        ringConstraints = new ConstraintList<RingConstraint>();
        rotatableDiheds = new Vector<Dihedral>();
        treatRingAsFlexible = (rotatableBondsInRings != -1);
        // The seed comes from the alignment index, so a given aln always repeats the same sequence
        // of random dihedrals.
        rand = new Random(aln * 50);

        atomsToRotate = new int[m.getAtomCount()];
        pathForRot = new int[m.getAtomCount()];
        ctab = m.getCtab();
        btab = m.getBtab();
        btabMod = btab;      


        sp.setNNodes(m.getAtomCount());
        sp.calculate(btab);
        // From here on spmod and sp are one object, so every later spmod.calculate(btabMod) also
        // changes the paths that sp returns.
        spmod = sp;
        // The copies are what the ring objects change. btab itself keeps the full bond graph used
        // by checkConformation and createProximityStore.
        if (treatRingAsFlexible)
        {
            btabMod = MolGeom.arrayCopy(btab);
            ctab = MolGeom.arrayCopy(ctab);
        }
        path = new int[m.getAtomCount() + 1];

        pathLen = 0;
        visited = new BitSet();

        sp1 = new BitSet(m.getAtomCount());
        rotBond = new BitSet(m.getBondCount());
        // Without centers, bonds are scanned in the table of molWithoutCenters, and the collector
        // is built on that molecule too.
        int btb[][] = btabMod; 
        if(!withoutCenters)
        {
        	rota = new RotatableBondCollector(m);
        }
        else
        {
        	rota = new RotatableBondCollector(molWithoutCenters);
        	btb = molWithoutCenters.getBtab();
        }
        
        // Only the upper triangle i < j is visited, so each bond is examined once.
        for (int i = 0; i < btb.length - 1; i++)
        {
            for (int j = i + 1; j < btb[i].length; j++)
            {
                if (btb[i][j] != -1)
                {
                    if (isLinearAcetylene(i, j))
                    {
                        sp1.set(i);
                        sp1.set(j);
                    }
                    if (rota.isRotatableBond(btb[i][j]))
                    {                       
                        rotBond.set(btb[i][j]);
                    }
                }
            }
        }
        if (sp1.cardinality() > 0)
            status.setStatus(StatusMol.TRIPLEBOND_PRESENT);
        // Filled with -1 in both halves; addConstraintToDihedrals writes both orientations of each
        // new dihedral.
        btabForRotD = new int[m.getAtomCount()][m.getAtomCount()];
        for (int i = 0; i < btabForRotD.length; i++)
        {
            for (int j = i; j < btabForRotD.length; j++)
            {
                btabForRotD[i][j] = -1;
                btabForRotD[j][i] = -1;
            }
        }
        
        // A molecule with flexible rings is not rigid even when no ordinary bond is rotatable.
        boolean tweronly = false;
        if (treatRingAsFlexible)
        {
            setUpTweakableRings();
            if (twRings.length > 0)
                tweronly = true;
        }

        if ((!tweronly) && (rota.rotatableBondCount() == 0))
            status.setStatus(StatusMol.MOL_IS_RIGID);
    }

    /**
     * Counts the bonds marked rotatable during the constructor scan.
     */
    int getRotatableBondCount() {
        return rotBond.cardinality();
    }

    public void setProximity(ProximityScheme proximityScheme, PotentialType proximityPotType)
    {
        this.proximityScheme = proximityScheme;
        this.proximityPotType = proximityPotType;
    }
    /**
     * @return the proximity mode
     */
    public ProximityScheme getProximityScheme()
    {
        return proximityScheme;
    }
    
    /**
     * Checks all the rings in this molecule to see if they have changed
     */
    boolean areRingsViolated()
    {
        // The violation flag is cleared first, so the result reflects only this check.
        status.cleanRingViolation();
        if (ringConstraints == null)
            return false;
        for (RingConstraint constr : ringConstraints) {   
            if (!constr.isMatch())
            {
                // Each call multiplies the weight by 10, so a weight of 20 becomes 200 after one
                // violation and 2000 after two, until restoreRingWeights.
                constr.setWeight(constr.getWeight() * WEIGHT_INCREASE_AT_RING_CONSTRAINT_VIOLATION);
                status.setStatus(StatusMol.RING_VIOLATION);
            }
        }
        if(status.isRingViolated())
        	return true;
        return false;
    }

    /**
     * Randomizes the dihedral angles for each Dihedral data structure.
     */
    void randomizeDihedrals()
    {
        // Dihedrals flagged by a ring constraint keep their angle so the opened ring is not torn
        // further apart.
        for (Dihedral dihed : rotatableDiheds)
        {
            if (!dihed.isDisableForRandomize())
            {
                double rad;
                if (use180atRandomize)
                    rad = 3.1101767270538954;
                else
                    rad = (rand.nextDouble() - 0.5) * 2 * Math.PI;

                dihed.rotateBy(rad);

            }
        }
        // Atoms have moved, so the cached distances of ring and proximity constraints are reset.
        resetMyDist();
    }

    /**
     * Picks the SSSR rings that may be opened. It then repeatedly takes the rotatable flag off
     * bonds shared with rings that are not flexible, and drops rings left with too few such bonds,
     * until nothing changes. Finally it builds the adjacency of the remaining rings.
     */
    private void setUpTweakableRings()
    {
        int[][] sssr;
        sssr = m.getSSSR();
        int[][] sssrIdxsOfAtoms = m.getSSSRIdxesForAtoms();

        // freezedRings is indexed by position in v, while storage is indexed by SSSR ring number;
        // both start with the candidate rings set.
        BitSet freezedRings = new BitSet(sssr.length);
        BitSet storage = new BitSet(sssr.length);
        BitSet b1 = new BitSet(sssr.length);
        BitSet b2 = new BitSet(sssr.length);

        Vector v = new Vector();

        for (int i = 0; i < sssr.length; i++)
        {
            if (sssr[i].length > rotatableRingSize)
            {
                int len = sssr[i].length;
                BitSet rotatableBonds = new BitSet(len);
                BitSet fixedBonds = new BitSet(len);
                // Bond j joins atoms j and j+1 of the ring, and the last bond wraps to atom 0.
                for (int j = 0; j < len; j++)  //for each bond in rings
                {
                    int a1 = sssr[i][j];
                    int j2 = j + 1;
                    if (j2 == len)
                        j2 = 0;
                    int a2 = sssr[i][j2];
                    // A bond is fixed when both atoms are barred, when it is not a single bond, or
                    // when both atoms are aromatic.
                    if ((rota.isBarredAtom(a1) && rota.isBarredAtom(a2))
                            || ((m.getBond(btabMod[a1][a2]).getType() != 1)) || aromaticBond(a1, a2))
                        fixedBonds.set(j, true);
                    else
                    {
                        rotatableBonds.set(j, true);
                        // Also fixed when both atoms share two or more SSSR rings, i.e. the bond
                        // lies on a fusion between rings.
                        if (!deletable(sssrIdxsOfAtoms[a1], sssrIdxsOfAtoms[a2]))
                            fixedBonds.set(j, true);
                    }
                }
                // For example, with the limit 4, a ring with 5 rotatable bonds and at least one
                // bond not fixed is kept.
                if ((rotatableBonds.cardinality() > rotatableBondsInRings) && (fixedBonds.cardinality() < sssr[i].length))
                {
                    freezedRings.set(v.size(), true);
                    storage.set(i, true);
                    v.add(new FlexibleRing(i, sssr[i], rotatableBonds, fixedBonds, weightRing, crd));
                }
            }
        }
        boolean run = true;
      
        // Dropping one ring can make bonds of other rings shared with a ring that is not flexible,
        // so the scan restarts until a full pass drops nothing.
        while (run)
        {
            run = false;
            for (int i = 0; i < v.size(); i++)
            {
                FlexibleRing fr1 = (FlexibleRing) v.get(i);
                if (freezedRings.get(i))
                {
                    if (fr1.numberOfRotBondInRing() <= rotatableBondsInRings)
                    {
                        throw new UnsupportedOperationException("ERROR:  Rotatable ring has " +
                                "a few rotatableBonds");
                    }
                    for (int j = 0; j < fr1.getAtoms().length; j++)
                    {//for rotatable atoms in ring
                        if (fr1.isRotatable(j))
                        {
                            int a1 = fr1.getAtoms()[j];
                            int a2 = fr1.getAtoms()[fr1.getNextAtomIndex(j)];
                            intArrayToBitSet(sssrIdxsOfAtoms[a1], b1);
                            intArrayToBitSet(sssrIdxsOfAtoms[a2], b2);
                            b1.and(b2);
                            // b1 first holds the rings containing both atoms. After the AND with
                            // storage, a smaller count means one of those rings is not flexible.
                            int before = b1.cardinality();
                            b1.and(storage);
                            int after = b1.cardinality();

                            if (after < before) //the bond is shared with a ring that is not flexible
                            {
                                fr1.removeRotatableFlag(j);
                                if (fr1.numberOfRotBondInRing() <= rotatableBondsInRings)  //too few remain: drop the ring
                                {
                                    storage.set(fr1.getRingID(), false);
                                    freezedRings.set(i, false);
                                    run = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } //end_while

        //=== init tweak rings====

        twRings = new FlexibleRing[freezedRings.cardinality()];
        if (twRings.length == 0)
            return;
        int actring = 0;
        for (int i = 0; i < v.size(); i++)
        {
            if (freezedRings.get(i))
            {
                twRings[actring] = (FlexibleRing) v.get(i);
                actring++;
            }
        }
        twrCtab = new int[twRings.length][];
        int[] twCtabCnt = new int[twRings.length];
        // First pass counts neighbours per ring to size the arrays; the second pass resets the
        // counters and uses them as write positions.
        for (int i = 0; i < twRings.length; i++)
        {
            for (int j = i + 1; j < twRings.length; j++)
            {
                if (hasMinimumOneCommonBond(twRings[i], twRings[j]))
                {
                    twCtabCnt[j]++;
                    twCtabCnt[i]++;
                }
            }
        }

        for (int i = 0; i < twRings.length; i++)
        {
            twrCtab[i] = new int[twCtabCnt[i]];
            twCtabCnt[i] = 0;
        }
        for (int i = 0; i < twRings.length; i++)
        {
            for (int j = i + 1; j < twRings.length; j++)
            {
                if (hasMinimumOneCommonBond(twRings[j], twRings[i]))
                {
                    twrCtab[j][twCtabCnt[j]++] = i;
                    twrCtab[i][twCtabCnt[i]++] = j;
                }
            }
        }
    }

    /**
     * Returns true once two atoms of r1 also occur in r2. For example, rings sharing atoms 3 and 4
     * are neighbours, while rings sharing only atom 3 are not.
     */
    private boolean hasMinimumOneCommonBond(FlexibleRing r1, FlexibleRing r2)
    {
        int cnt = 0;
        int[] r1as = r1.getAtoms();
        int[] r2as = r2.getAtoms();

        for (int i = 0; i < r1as.length; i++)
        {
            for (int j = 0; j < r2as.length; j++)
            {
                if (r1as[i] == r2as[j])
                    cnt++;
                if (cnt == 2)
                    return true;
            }
        }
        return false;
    }

    /**
     * Clears out first, so a reused BitSet holds only the given indices.
     */
    private static void intArrayToBitSet(int[] in, BitSet out)
    {
        out.clear();
        for (int i = 0; i < in.length; i++)
            out.set(in[i], true);
    }

    /**
     * True when both atoms are aromatic according to the collector.
     */
    private boolean aromaticBond(int index, int index1)
    {
        if (rota.isAromaticAtom(index) && rota.isAromaticAtom(index1))
            return true;
        else
            return false;
    }

    /**
     * ras and ras1 are the SSSR ring numbers of two atoms. The result is false as soon as two
     * entries match, meaning the atoms share two rings.
     */
    private boolean deletable(int[] ras, int[] ras1)
    {
        int cnt = 0;
        for (int i = 0; i < ras.length; i++)
        {
            for (int j = 0; j < ras1.length; j++)
            {
                if (ras[i] == ras1[j])
                    if (++cnt == 2)
                        return false;
            }
        }
        return true;
    }

    /**
     * An existing dihedral on the pair also makes the bond acceptable. Otherwise the first
     * flexible ring answering 1 rejects the bond, the first answering 2 accepts it, and any other
     * answer defers to the next ring.
     */
    private boolean isAcceptablebond(int a, int b)
    {
        if (rotBond.get(btabMod[a][b]) || btabForRotD[a][b] != -1)
            return true;
        else
        {
            if (treatRingAsFlexible)
            {
                for (int i = 0; i < twRings.length; i++)
                {
                    int accept = twRings[i].isAcceptableBond(a, b);
                    if (accept == 1)
                        return false;
                    if (accept == 2)
                        return true;
                }
            }
            return false;
        }
    }

    /**
     * Internal constraints use the path from D to E. External constraints are taken in every pair
     * of atoms assigned in this molecule, and both constraints of a pair go on the same path.
     */
    private void fillDihedralsWithAssignedConstraints(AssignedConstraintList<INT> intConstraints,
                                                      AssignedConstraintList<EXT> extConstraints)
    {
        boolean ok = false;
        boolean b;
        for (INT ic : intConstraints)
        {
            b = addConstraintToDihedrals(ic.getAtomD(), ic.getAtomE(), ic);
            if (!ok)
                ok = b;
        }
        // Constraints with no atom assigned in this molecule (seq == -1) are skipped.
        for (int i = 0; i < extConstraints.size() - 1; i++)
        {
            EXT ec1 = extConstraints.get(i);
            int seq1 = ec1.getAssignedAtomSeq(molID);
            if (seq1 == -1)
                continue;
            for (int j = i + 1; j < extConstraints.size(); j++)
            {
                EXT ec2 = extConstraints.get(j);
                int seq2 = ec2.getAssignedAtomSeq(molID);
                if (seq2 == -1)
                    continue;
                b = addConstraintToDihedrals(seq2, seq1, ec1); // the order the atoms are important!
                if (!ok)
                    ok = b;
                b = addConstraintToDihedrals(seq2, seq1, ec2);
                if (!ok)
                    ok = b;
            }
        }
        // When no constraint could reach a rotatable dihedral, the path is marked rigid, and the
        // ring changes and all dihedrals are discarded.
        if (!ok)
        {
            status.setStatus(StatusMol.PATH_IS_RIGID);
            resetRings();
            ringConstraints.removeAllElements();
            rotatableDiheds.removeAllElements();
        }
    }

    /**
     * Stores the ring's constraints and disables any internal constraint on the same atom pair, in
     * either order, so that pair is driven only by the ring. Returns false when the ring gives
     * none.
     */
    private boolean createConstraintsForThisRing(FlexibleRing actRing,AssignedConstraintList<INT> intConstraints)
    {
        RingConstraint[] rc = actRing.createConstraintsForThisRing(btabMod, ctab);
        if (rc != null)
        {
            for (int j = 0; j < rc.length; j++)
            {
                if (rc[j] != null)
                {
                    ringConstraints.add(rc[j]);
                    for (INT ic : intConstraints)
                    {
                        if ((ic.getAtomD() == rc[j].getAtomD() && ic.getAtomE() == rc[j].getAtomE()) ||
                                (ic.getAtomE() == rc[j].getAtomD() && ic.getAtomD() == rc[j].getAtomE()))
                            ic.setDisabledByRing(true);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Marks the flexible rings crossed by a constraint path, spreads the mark to all rings fused
     * to them, and creates ring constraints for each marked ring. It then recomputes paths on the
     * changed table and attaches the ring constraints to dihedrals.
     */
    private void collectActiveRings(AssignedConstraintList<INT> intConstraints, AssignedConstraintList<EXT> extConstraints)
    {
        resetRings();
        for (int i = 0; i < twRings.length; i++)
            twRings[i].setCurrentlyAffected(false);
        for (INT ic : intConstraints)
        {
            setActiveRingsOnPath(ic.getAtomD(), ic.getAtomE());
        }
        for (int i = 0; i < extConstraints.size() - 1; i++)
        {
            EXT ec1 = extConstraints.get(i);
            int seq1 = ec1.getAssignedAtomSeq(molID);
            if (seq1 == -1)
                continue;
            for (int j = i + 1; j < extConstraints.size(); j++)
            {
                EXT ec2 = extConstraints.get(j);
                int seq2 = ec2.getAssignedAtomSeq(molID);
                if (seq2 == -1)
                    continue;
                setActiveRingsOnPath(seq1, seq2);
            }
        }

        for (int i = 0; i < twRings.length; i++)
        {
            if (twRings[i].isCurrentlyAffected())
                traverseOnActiveRings(i);
        }
        areThereUserConstraintAffectedRings = false;
        for (int i = 0; i < twRings.length; i++)
        {
            if (twRings[i].isCurrentlyAffected())
            {
                // A marked ring must give constraints here; if it does not, the setup cannot
                // continue.
                if (!createConstraintsForThisRing(twRings[i],intConstraints))
                    throw new UnsupportedOperationException("ring init error");
                areThereUserConstraintAffectedRings = true;
            }
        }

        if (areThereUserConstraintAffectedRings)
        {
            // The rings have changed btabMod, so paths are recomputed before the ring constraints
            // are attached.
            spmod.setNNodes(m.getAtomCount());
            spmod.calculate(btabMod);

            fillMyRingConstraints();
        }
    }

    /**
     * Restores every ring, then checks that no negative entry, such as a -2 marker, is left in
     * ctab.
     */
    private void restoreRings()
    {
        if (twRings == null)
            return;
        for (int i = 0; i < twRings.length; i++)
        {
            twRings[i].restore(btabMod, ctab);
        }
        for (int i = 0; i < ctab.length; i++)
            for (int j = 0; j < ctab[i].length; j++)
                if (ctab[i][j] < 0)
                    throw new UnsupportedOperationException("ctab");
    }

    /**
     * Returns true only when proximity constraints were newly built and the candidate store is not
     * empty, which marks the molecule for re-optimisation. NO_PROXIMITY and
     * PROXIMITY_FROM_THE_BEGINNING never build here.
     */
    boolean checkConformationAndBuildProx(AssignedConstraintList<INT> intConstraints, AssignedConstraintList<EXT> extConstraints)
    {
        boolean conformation = false;
        if ((proximityScheme == ProximityScheme.NO_PROXIMITY) ||
                (proximityScheme == ProximityScheme.PROXIMITY_FROM_THE_BEGINNING))
            return false;
        if (proximityScheme == ProximityScheme.PROXIMITY_IF_NEEDED)
            conformation = checkConformation();
        // With PROXIMITY_IF_NEEDED a good geometry ends the check. Under any scheme, proximities
        // that are already built also stop a second build.
        if (conformation || (proximityConstraints.size() != 0))
            return false;
        rebuildProximities(intConstraints, extConstraints);
        if (getProximityStoreSize() != 0)
        {
            status.setStatus(StatusMol.REOPTIMIZED);
            return true;
        }
        return false;
    }

    /**
     * Geometry check over all atom pairs on the unmodified bond table. Bonded pairs must lie
     * between 0.05 and 1.05 times the summed covalent radii; a sum of 1.5 allows 0.075 to 1.575.
     * Non-bonded pairs fail below 0.7 times the summed atomic radii when minDist is under 4, or
     * the summed van der Waals radii otherwise; a target of 3.0 fails below 2.1.
     */
    boolean checkConformation()
    {
        double errMin = .05;
        double errMax = .05;
        double vdwScaler = .3;
        // A new local ShortestPath on btab, hiding the sp1 field, so ring changes in btabMod do
        // not affect this check.
        ShortestPath sp1 = new ShortestPath();
        sp1.setNNodes(btab.length);
        sp1.calculate(btab);
        for (int i = 0; i < btab.length - 1; i++)
        {
            for (int j = i + 1; j < btab[i].length; j++)
            {
                double dist = MolGeom.getLength(crd[i], crd[j]);
                if (btab[i][j] != -1)
                {
                    double tmp1 = PeriodicSystem.getCovalentRadius(m.getAtom(j).getAtno());
                    double tmp2 = PeriodicSystem.getCovalentRadius(m.getAtom(i).getAtno());
                    double targ = tmp1 + tmp2;
                    if ((dist > (1.0 + errMax) * targ) || (dist < errMin * targ))
                    {
                        return false;
                    }
                }
                else
                {
                    int mindist = sp1.minDist(i, j);
                    double target;
                    if (mindist < 4)
                    {
                        double tmp1 = PeriodicSystem.getAtomicRadius(m.getAtom(j).getAtno());
                        double tmp2 = PeriodicSystem.getAtomicRadius(m.getAtom(i).getAtno());
                        target = tmp1 + tmp2;
                    }
                    else
                    {
                        double tmp1 = PeriodicSystem.getVanDerWaalsRadius(m.getAtom(j).getAtno());
                        double tmp2 = PeriodicSystem.getVanDerWaalsRadius(m.getAtom(i).getAtno());
                        target = tmp1 + tmp2;
                    }
                    if (dist < (1 - vdwScaler) * target)
                    {
                        double percent = ((1 - (dist / target)));
                        status.setStatus(StatusMol.PROXIMITY_VIOLATION);
                        return false;
                    }
                }
            }
        }
        // The proximity-violation flag is cleared only when every pair passes.
        status.cleanProxViolation();
        return true;
    }

    /**
     * Depth-first spread over twrCtab: every ring reachable from ringNodeID through shared atoms
     * becomes affected. Marking before recursing stops cycles.
     */
    private void traverseOnActiveRings(int ringNodeID)
    {
        for (int i = 0; i < twrCtab[ringNodeID].length; i++)
        {
            if (!twRings[twrCtab[ringNodeID][i]].isCurrentlyAffected())
            {
                twRings[twrCtab[ringNodeID][i]].setCurrentlyAffected(true);
                traverseOnActiveRings(twrCtab[ringNodeID][i]);
            }
        }
    }

    /**
     * A ring becomes affected when at least two of its atoms lie on the shortest path from a1 to
     * a2; the count runs over all atoms of the ring.
     */
    private void setActiveRingsOnPath(int a1, int a2)
    {
        pathLen = sp.getPath(a1, a2, path);
        for (int i = 0; i < twRings.length; i++)
        {
            FlexibleRing actRing = twRings[i];
            if (!actRing.isCurrentlyAffected())
            {
                int cnt = 0;
                for (int j = 0; (j < actRing.getAtoms().length) && !actRing.isCurrentlyAffected(); j++)
                {
                    int as = actRing.getAtoms()[j];
                    for (int k = 0; k < pathLen; k++)
                    {
                        if (as == path[k])
                            cnt++;
                        if (cnt == 2)
                        {
                            actRing.setCurrentlyAffected(true);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects one proximity candidate for each non-bonded pair with minDist above 4 on the full
     * graph. The target is the summed van der Waals radii times VDW_SCALE. A pair is kept only if
     * some acceptable dihedral lies on its path; the length-only call checks this without creating
     * dihedrals.
     */
    private void createProximityStore()
    {
        disableProximityByRingConstraints = new BitSet();
        proximityStore = new Vector<ProximityConstraint>(m.getAtomCount() * m.getAtomCount());
        for (int i = 0; i < btab.length - 1; i++)
        {
            for (int j = i + 1; j < btab[i].length; j++)
            {
                if (btab[i][j] != -1)
                    continue;
                if ((sp.minDist(i, j) <= 4))
                {
                    continue;
                }
                double targ = (PeriodicSystem.getVanDerWaalsRadius(m.getAtom(i).getAtno()) +
                        PeriodicSystem.getVanDerWaalsRadius(m.getAtom(j).getAtno()))
                        * VDW_SCALE;

                ProximityConstraint pc = new ProximityConstraint(weightProx, targ, proximityPotType);
                pc.setD(crd[i], i);
                pc.setE(crd[j], j);
                boolean added = addConstraintToDihedrals(i, j, pc, true);
                if (added)
                    proximityStore.add(pc);
            }
        }
    }

    /**
     * Builds the store on first use.
     */
    private int getProximityStoreSize()
    {       
        if (proximityStore == null)
            createProximityStore();
        return proximityStore.size();
    }

    /**
     * Rebuilds the active proximity list. When rings are flexible, constraints are first made for
     * every ring not yet affected, the new ones are attached after a path recompute, and
     * proximities on ring-constrained pairs are switched off. The remaining candidates are then
     * attached.
     */
    void rebuildProximities(AssignedConstraintList<INT> intConstraints, AssignedConstraintList<EXT> extConstraints)
    {
        if (isRigid())
            return;
        proximityConstraints.removeAllElements();

        // A store from an earlier call is reused with its disable bits cleared.
        if (proximityStore == null)
            createProximityStore();
        else
            disableProximityByRingConstraints.clear();
        if (treatRingAsFlexible)
        {
            useAllRings = true;
            int actRingConstraintCount = ringConstraints.size();
            for (int i = 0; i < twRings.length; i++)
            {
                if (!twRings[i].isCurrentlyAffected())
                {
                    createConstraintsForThisRing(twRings[i],intConstraints);
                    
                    // Each ring that was not affected must add at least one constraint.
                    if (actRingConstraintCount == ringConstraints.size()) 
                        throw new UnsupportedOperationException("[BUG] ");
                        
                    
                }
            }
            if ((ringConstraints.size() - actRingConstraintCount) > 0)
            {
                spmod.calculate(btabMod);
                // Only constraints appended by this call, from actRingConstraintCount on, are
                // attached, because the earlier ones already are.
                for (int i = actRingConstraintCount; i < ringConstraints.size(); i++)
                {
                    RingConstraint rc = ringConstraints.get(i);

                    addConstraintToDihedrals(rc.getAtomD(), rc.getAtomE(), rc);
                }
            }
            disableRing(ringConstraints);
        }

        try
        {
            int storeSize = proximityStore.size();           
            for (int i = 0; i < storeSize; i++)
            {
                ProximityConstraint pc = proximityStore.get(i);
                if (!disableProximityByRingConstraints.get(i))
                {
                    proximityConstraints.add(pc);
                    addConstraintToDihedrals(pc.getAtomD(), pc.getAtomE(), pc);
                }
            }
        }
        catch (UnsupportedOperationException uo)
        {
            uo.getMessage();
            uo.printStackTrace();
            for (int i = 0; i < twRings.length; i++)
            {
                System.err.println(twRings[i].toString());
            }
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Sets the disable bit of every stored proximity whose atom pair, in either order, matches a
     * ring constraint.
     */
    private void disableRing(ConstraintList<RingConstraint> ringConstraints)
    {
        for (int i = 0; i < ringConstraints.size(); i++)
            {
                RingConstraint rc = ringConstraints.get(i);
                for (int j = 0; j < proximityStore.size(); j++)
                {
                    ProximityConstraint pc = proximityStore.get(j);
                    if ((pc.getAtomD() == rc.getAtomD() && pc.getAtomE() == rc.getAtomE()) ||
                            (pc.getAtomE() == rc.getAtomD() && pc.getAtomD() == rc.getAtomE()))
                    {
                        disableProximityByRingConstraints.set(j, true);
                    }
                }
            }
    }

    void removeAllDihedrals()
    {
        // btabForRotD is null only after the multi-fragment early return in the constructor, and
        // so is rotatableDiheds.
        if (btabForRotD != null)
        {
            rotatableDiheds.removeAllElements();
            for (int i = 0; i < btabForRotD.length; i++)
            {
                for (int j = i; j < btabForRotD.length; j++)
                {
                    btabForRotD[i][j] = -1;
                    btabForRotD[j][i] = -1;
                }
            }
        }
    }

    /**
     * Undoes the growth applied by areRingsViolated.
     */
    void restoreRingWeights()
    {
        if (ringConstraints == null)
            return;
        for (RingConstraint constr : ringConstraints)
            constr.setWeight(weightRing);
    }

    /**
     * Restores and resets every flexible ring. Paths are recomputed only when rings had changed
     * btabMod, either through affected rings or through all-rings mode.
     */
    void resetRings()
    {
        // The flags are read and cleared before the null check, so they are reset even without
        // rings.
        boolean wasAffected = areThereUserConstraintAffectedRings;
        boolean wasAllRings = useAllRings;
        useAllRings = false;
        areThereUserConstraintAffectedRings = false;
        if (twRings == null)
            return;

        for (int i = 0; i < twRings.length; i++)
        {
            twRings[i].restore(btabMod, ctab);
            twRings[i].reset();
        }
        if (((twRings.length > 0) && wasAffected) || wasAllRings)
            spmod.calculate(btabMod);
    }

    /**
     * Moves the affected rings to their next bond choice, then recomputes paths on the changed
     * table.
     */
    private void traverseOnRingsBonds(AssignedConstraintList<INT> intConstraints)
    {
        traverseOnRingsBonds(0,intConstraints);
        spmod.calculate(btabMod);
    }

    /**
     * Steps the first affected ring from pos, or the ring at pos in all-rings mode, to its next
     * constraints. When that ring gives none it is reset, rebuilt and the step carries on to the
     * next ring, like the carry of a counter. Returns false once the carry passes the last ring.
     */
    private boolean traverseOnRingsBonds(int pos, AssignedConstraintList<INT> intConstraints)
    {
        boolean retval = true;
        if (useAllRings == false)
        {
            while (pos < twRings.length)
            {
                if (twRings[pos].isCurrentlyAffected())
                    break;
                pos++;
            }
        }
        if (pos == twRings.length)
            return false;
        twRings[pos].restore(btabMod, ctab);
        deleteConstraintsOfThisRing(twRings[pos]);

        if (!createConstraintsForThisRing(twRings[pos],intConstraints))
        {
            twRings[pos].reset();
            createConstraintsForThisRing(twRings[pos],intConstraints);
            if (twRings.length - 1 == pos)
                return false;
            pos++;
            retval = traverseOnRingsBonds(pos,intConstraints);
        }
        return retval;
    }

    private void deleteConstraintsOfThisRing(FlexibleRing flexibleRing)
    {
        int index = 0;
        // The index is not advanced after a removal, because the next element shifts into the same
        // position.
        while (index < ringConstraints.size())
        {
            if (ringConstraints.get(index).getRingId() == flexibleRing.getRingID())
                ringConstraints.remove(index);
            else
                index++;
        }
    }

    /**
     * After getAtomsToRotate the list holds visitedCount+1 atoms. Dropping the one equal to
     * disableAtom leaves exactly visitedCount; for example [4, 7, c] with visitedCount 2 gives [4,
     * 7]. The result fits only if disableAtom occurs once.
     */
    private int[] copyAtomsToRotate(int disableAtom)
    {
        int[] rot = new int[visitedCount];
        int cnt = 0;
        for (int i = 0; i < visitedCount + 1; i++)
        {
            if (atomsToRotate[i] != disableAtom)
                rot[cnt++] = atomsToRotate[i];

        }
        return rot;
    }

    /**
     * Recursive flood from startingPoint over ctab neighbours, skipping -2 entries. It appends
     * each newly reached atom to atomsToRotate, so recursion depth can reach the atom count.
     */
    private void traverseOnBonds(int startingPoint)
    {
        for (int i = 0; i < ctab[startingPoint].length; i++)
        {
            if (ctab[startingPoint][i] != -2) //only the not rotatable bonds
            {
                int act = ctab[startingPoint][i];
                if (visited.get(act))
                    continue;
                atomsToRotate[visitedCount++] = act;
                visited.set(act, true);
                traverseOnBonds(act);

            }
        }
        return;
    }

    /**
     * @param a    start atom of the path
     * @param skip path atoms from this one on are not collected
     * @param b    end atom of the path, the traversal continues from here
     */
    private void getAtomsToRotate(int a, int skip, int b)
    {
        // Inner path atoms are marked visited so the flood from b cannot cross back toward a. Only
        // those before skip are listed. The final decrement makes visitedCount exclude the entry
        // that copyAtomsToRotate removes.
        visitedCount = 0;
        visited.clear();
        pathLenForRot = spmod.getPath(a, b, pathForRot);
        boolean add = true;
        // getPath counts the atoms of the path; its end atom b is left unvisited, so the flood
        // from b adds it to the list (the entry copyAtomsToRotate drops).
        for (int i = 1; i < pathLenForRot - 1; i++)
        {
            visited.set(pathForRot[i], true);
            if (pathForRot[i] == skip)
                add = false;

            if (add)
            {
                atomsToRotate[visitedCount++] = pathForRot[i];
            }
        }
        traverseOnBonds(b);
        visitedCount--;
    }

    /**
     * Returns the next position after pos in path whose atom is not in sp1, or -1 at the end of
     * the path. It reads the shared path and pathLen fields.
     */
    private int getNeigh(int pos)
    {
        do
        {
            pos++;
            if (pos == pathLen)
                return -1;
        }
        while (sp1.get(path[pos]));
        return pos;
    }

    /**
     * Only for a molecule with flexible rings switched on but none found. Every atom pair is run
     * through the dihedral search without a constraint, which registers each acceptable dihedral
     * on its path. Returns whether any exist.
     */
    public boolean activateAllDihedrals()
    {
        if (twRings != null && (twRings.length == 0))
        {
            allDihedralsMode = true;
            for (int i = 0; i < crd.length - 1; i++)
                for (int j = i + 1; j < crd.length; j++)
                {
                    addConstraintToDihedrals(i, j, null);
                }
            return (rotatableDiheds.size() > 0);
        }
        else
            return false;
    }

    private boolean addConstraintToDihedrals(int startAtom, int endAtom, Constraint co)
    {
        return addConstraintToDihedrals(startAtom, endAtom, co, false);
    }

    /**
     * Walks the shortest path from startAtom to endAtom and treats each acceptable b-c bond as a
     * dihedral a-b-c-d. It creates the dihedral on first use and attaches co to every one found.
     * With onlyGetLength it uses sp and returns true at the first usable bond without creating
     * anything. Otherwise it returns the result of the last attach.
     */
    private boolean addConstraintToDihedrals(
            int startAtom, int endAtom, Constraint co,
            boolean onlyGetLength)
    {
        ShortestPath spmod = this.spmod;
        if (onlyGetLength)
            spmod = sp;
        pathLen = spmod.getPath(startAtom, endAtom, path);
        boolean retval = false;

        int a = -1, b = -1, c = -1, d = -1;
        // A path needs at least 4 atoms for a dihedral. Setting i to bPos - 1 lets the loop's
        // increment move a onto the current b.
        for (int i = 0; i < pathLen - 3; i++)
        {
            a = path[i];
            int bPos = getNeigh(i);

            if (bPos == -1)
                break;
            i = bPos - 1;
            b = path[bPos]; // b-c is the examined bond

            int cPos = getNeigh(bPos);
            if (cPos == -1)
                break;
            c = path[cPos];

            int bond1 = btabMod[b][c];
            // A b-c pair with no direct bond means linear triple-bond atoms were skipped between
            // them, and it is always tried.
            if ((bond1 != -1 && isAcceptablebond(b, c)) || (bond1 == -1))
            {

                int dPos = getNeigh(cPos);
                if (dPos == -1)
                {
                    // only skipped atoms remain: use the last atom of the path
                    dPos = pathLen - 1;
                    if (path[dPos] == c)
                        break;
                }
                d = path[dPos];

                if (onlyGetLength)
                    return true;
                Dihedral act;
                Object retObj = null;
                boolean rotateAroundBCDihedral = true;

                // First use of this bond: the atoms on c's side are collected.
                if (btabForRotD[b][c] == -1)
                {
                    getAtomsToRotate(a, b, c);
                    int[] rotAtoms = copyAtomsToRotate(c);
                    int bondAtomsCount = spmod.minDist(b, c);

                    // Estimated atom count on b's side: the atoms not on c's side, not counting b
                    // and c, plus the atoms between them. For 20 atoms with 5 on c's side the
                    // first term is 13, so the smaller c side is rotated about b-c.
                    int possibleCount = (m.getAtomCount() - 2 - visitedCount) + (bondAtomsCount - 1);
                    int oldVisitedCount = visitedCount;

                    // c's side is no larger, so it is rotated in the order a, b, c, d, and b's
                    // side is stored as the other set.
                    if (possibleCount >= visitedCount)  //TO around bc
                    {
                        act = new Dihedral(molID, new int[]{a, b, c, d}, rotAtoms, crd, tmp);
                        getAtomsToRotate(d, c, b);
                        act.setAtomsToRotateB(copyAtomsToRotate(b));
                        btabForRotD[b][c] = rotatableDiheds.size();
                        btabForRotD[c][b] = -1 * rotatableDiheds.size() - OFFSET;
                    }
                    else  //Too around cb
                    {
                        // Otherwise b's side is rotated, with the atoms given in reverse order.
                        rotateAroundBCDihedral = false;
                        getAtomsToRotate(d, c, b);
                        act = new Dihedral(molID, new int[]{d, c, b, a}, copyAtomsToRotate(b), crd, tmp);
                        btabForRotD[c][b] = rotatableDiheds.size();
                        btabForRotD[b][c] = -1 * rotatableDiheds.size() - OFFSET;
                        // The counted b side must equal the estimate. A mismatch prints the path
                        // and both atom lists to stderr and throws.
                        if (possibleCount != visitedCount)
                        {
                            System.err.println("");
                            System.err.println("Between atoms: " + startAtom + " " + endAtom);
                            MolGeom.wr(path);
                            System.err.println("PathLen: " + pathLen);
                            System.err.println("");
                            System.err.println("VisitedCount new: " + visitedCount + " Old: " +
                                    oldVisitedCount + " otherPossible " + possibleCount);
                            System.err.println("getAtomCount "
                                    + m.getAtomCount() + " bondAtomsCount " + bondAtomsCount);
                            System.err.println("Dihedral atoms: " + a + " " + b + " " + c + " " + d);
                            System.err.println("AtomsTo rotate");
                            MolGeom.wr(copyAtomsToRotate(b));
                            System.err.println("other side to rotate");
                            MolGeom.wr(rotAtoms);
                            System.err.println("ERROR");
                            throw new UnsupportedOperationException("BUG: atoms to rotate mismatch");
                        }
                        act.setAtomsToRotateB(rotAtoms);
                    }
                    rotatableDiheds.add(act);
                }
                else
                {
                    // Values below -1 mark the reversed orientation. For example -5 decodes to (-5
                    // + 2) * -1 = 3.
                    int pos = btabForRotD[b][c];
                    if (pos < -1)
                    {
                        rotateAroundBCDihedral = false;
                        pos = (pos + OFFSET) * -1;
                    }
                    act = rotatableDiheds.get(pos);
                }
                // In all-dihedrals mode a null constraint only registers the dihedral and attaches
                // nothing.
                if ((allDihedralsMode == false) || (co != null))
                {
                    // The sign is set when the D atom of the constraint (this molecule's atom of an
                    // external one) is on the rotated side: for a path from D to E that is the
                    // C-B orientation.
                    if (co instanceof ExternalLikeConstraint)
                        rotateAroundBCDihedral = getSign(act, (ExternalLikeConstraint) co);
                    else
                        rotateAroundBCDihedral = !rotateAroundBCDihedral;
                    // Dihedrals carrying a ring constraint are kept out of randomizeDihedrals.
                    if (co instanceof RingConstraint)
                        act.setDisableForRandomize(true);

                    retval = act.addConstraint(co, rotateAroundBCDihedral);   //associates the actual constraint with the given Dihedral
                }
            }
        }
        return retval;
    }

    /**
     * When some external constraint is assigned here, every dihedral without an external
     * constraint is set to one-side rotation. Its rotating side is set from each assigned atom
     * other than its b and c atoms, and all those atoms must yield the same first atom to rotate.
     */
    void prepareDihedralsWithInternalOnly(AssignedConstraintList<EXT> extConstraints)
    {
        BitSet externalAssignedAtoms = new BitSet();
        for (EXT ec : extConstraints)
        {
            int seq = ec.getAssignedAtomSeq(molID);
            if (seq != -1)
                externalAssignedAtoms.set(seq);
        }
        if (externalAssignedAtoms.cardinality() == 0)
            return;
        for (Dihedral act : rotatableDiheds)
        {
            boolean hasExtConstraint = false;
            for (Constraint c : act.constraints)
            {
                if (c instanceof ExternalLikeConstraint)
                {
                    hasExtConstraint = true;
                    break;
                }
            }
            if (!hasExtConstraint)
            {
                act.setOneSideRotation(true);
                int pos = -1;
                // BitSet.size() is the capacity, at least one past the highest set bit, so every
                // assigned atom is reached.
                for (int i = 0; i < externalAssignedAtoms.size(); i++)
                {
                    boolean disableAtom = (act.atomsOfDihedral[1] == i) ||
                            (act.atomsOfDihedral[2] == i);
                    if (externalAssignedAtoms.get(i) && !disableAtom)
                    {
                        act.setAtomsToRotate(i);
                        if (pos == -1)
                            pos = act.getAtomsToRotate()[0];
                        else if (pos != act.getAtomsToRotate()[0])
                        {
                            System.err.println("pos :" + pos);
                            System.err.println(act.getAtomsToRotate()[0]);
                            throw new UnsupportedOperationException();
                        }
                    }
                }
            }
        }
    }

    /**
     * A constraint and a Dihedral data structure is given on input, this method is
     * to determine if the movable part of the dihedral is the same as the perturbed atom
     * in the assigned constraint
     *
     * @param dihed      a Dihedral data structure
     * @param constraint a External-like constraint
     * @return true if the movable part of the dihedral is the same as the perturbed atom in the assigned constraint
     */
    private boolean getSign(Dihedral dihed, ExternalLikeConstraint constraint)
    {
        // Returns true when the constraint's atom in this molecule is on the rotated side and
        // false when it is on the fixed side. An atom on neither side throws.
        int seq = constraint.getAssignedAtomSeq(molID);
        int[] atomsToRotate = dihed.getAtomsToRotate();
        for (int i = 0; i < atomsToRotate.length; i++)
        {
            if (atomsToRotate[i] == seq)
            {
                return true;
            }
        }
        int[] atomsToKeep = dihed.getAtomsToKeepFixed();
        for (int i = 0; i < atomsToKeep.length; i++)
        {
            if (atomsToKeep[i] == seq)
                return false;
        }
        throw new UnsupportedOperationException("[BUG] ");
    }

    /**
     * Rings come first so that ring constraints exist and paths reflect the changed table before
     * the assigned constraints are attached. The dihedral count is then stored in the status.
     */
    void setUpFindFirst(AssignedConstraintList<INT> intConstraints, AssignedConstraintList<EXT> extConstraints)
    {
        if (treatRingAsFlexible)
            collectActiveRings(intConstraints, extConstraints);
        fillDihedralsWithAssignedConstraints(intConstraints, extConstraints);
        if (proximityScheme == ProximityScheme.PROXIMITY_FROM_THE_BEGINNING)
            rebuildProximities(intConstraints, extConstraints);
        status.setDihedralCount(rotatableDiheds.size());
    }


    /**
     * Prepares the next search round: it clears proximity state and ring constraints not on paths
     * where needed, then steps the affected rings to their next choice and re-attaches everything.
     * Nothing changes for a rigid molecule or path.
     */
    void setUpFindNext(boolean treatRingAsFlexible_init,AssignedConstraintList<INT> intConstraints, 
    		AssignedConstraintList<EXT> extConstraints)
    {
        status.resetForFindNext();
        if (status.isRigidMol() || status.isRigidPath())
            return;

        boolean removeAndBuild = false;
        // && binds tighter than ||: existing proximities are cleared under any scheme other than
        // PROXIMITY_FROM_THE_BEGINNING, and under that scheme only when affected rings exist and
        // ring flexibility was on at start.
        if ((proximityConstraints.size() > 0) &&
                ((proximityScheme != ProximityScheme.PROXIMITY_FROM_THE_BEGINNING) ||
                        (proximityScheme == ProximityScheme.PROXIMITY_FROM_THE_BEGINNING) &&
                                areThereUserConstraintAffectedRings && treatRingAsFlexible_init))
        {
            removeAllDihedrals();
            proximityConstraints.removeAllElements();
            removeProximityAffectedRingConstraints();

            removeAndBuild = true;
        }
        // Dihedrals are dropped before the ring step because the changed btabMod gives different
        // paths.
        if (areThereUserConstraintAffectedRings && treatRingAsFlexible_init)
        {
            removeAndBuild = true;
            removeAllDihedrals();
            traverseOnRingsBonds(intConstraints);
            fillMyRingConstraints();
            if (proximityScheme == ProximityScheme.PROXIMITY_FROM_THE_BEGINNING)
                rebuildProximities(intConstraints, extConstraints);
        }
        if (removeAndBuild)
            fillDihedralsWithAssignedConstraints(intConstraints, extConstraints);

        status.setDihedralCount(rotatableDiheds.size());
    }

    /**
     * Reverses the all-rings step of rebuildProximities: rings not on a constraint path are
     * restored and reset and lose their constraints, then paths are recomputed.
     */
    private void removeProximityAffectedRingConstraints()
    {
        if (treatRingAsFlexible)
        {
            useAllRings = false;

            for (int i = 0; i < twRings.length; i++)
            {
                if (!twRings[i].isCurrentlyAffected())
                {
                    twRings[i].restore(btabMod, ctab);
                    twRings[i].reset();
                    deleteConstraintsOfThisRing(twRings[i]);
                }
            }

            spmod.calculate(btabMod);
        }
    }

    Vector<Dihedral> getRotatableDiheds()
    {
        return rotatableDiheds;
    }

    ConstraintList<ProximityConstraint> getProximityConstraints()
    {
        return proximityConstraints;
    }

    ConstraintList<RingConstraint> getRingConstraints() 
    {
        return ringConstraints;
    }

    void setTreatRingAsFlexible(boolean state)
    {
        treatRingAsFlexible = state;
    }

    boolean isTreatRingAsFlexible()
    {
        return treatRingAsFlexible;
    }

    /**
     * Attaches each ring constraint on the current spmod path from D to E.
     */
    private void fillMyRingConstraints()
    {
        for (RingConstraint  rc : ringConstraints) 
        {
            addConstraintToDihedrals(rc.getAtomD(), rc.getAtomE(), rc);
        }
    }

    void setOneSideRot(boolean value)
    {
        for (Dihedral act : rotatableDiheds)
        {
            act.setOneSideRotation(value);
        }
    }

    /**
     * Detaches the constraint from every dihedral, which stay in the list.
     */
    void removeThisConstraintOnly(Constraint constraint)
    {
        for (int i = 0; i < rotatableDiheds.size(); i++)
        {
            Dihedral dihed = rotatableDiheds.elementAt(i);
            dihed.removeThisConstraintOnly(constraint);
        }
    }

    /**
     * Pairs the external constraint at pos with every other assigned one. The path runs from the
     * other atom to this one, the same order fillDihedralsWithAssignedConstraints uses.
     */
    void addThisConstraintToDihedrals(AssignedConstraintList<EXT> extConstraints, int pos)
    {
        EXT constraint = extConstraints.get(pos);
        int seq1 = constraint.getAssignedAtomSeq(molID);
        if (seq1 == -1)
            return;
        for (int i = 0; i < extConstraints.size(); i++)
        {
            if (i == pos)
                continue;
            int seq2 = extConstraints.get(i).getAssignedAtomSeq(molID);
            if (seq2 == -1)
                continue;
            addConstraintToDihedrals(seq2, seq1, constraint);
        }
    }

    /**
     * removes all the assigned constraint from this molecule
     */
    void removeMyConstraints()
    {
        // Rings are reset before the rigid test, because the rigid status can be set while ring
        // state exists.
        resetRings();
        if (isRigidMol())
            return;
        ringConstraints.removeAllElements();
        proximityConstraints.removeAllElements();
    }

    /**
     * Marks the cached distances of all ring and proximity constraints for recalculation.
     */
    void resetMyDist()
    {
        if (isRigidMol())
            return;
        ringConstraints.resetDist();
        proximityConstraints.resetDist();
    }

    double getWeightProx()
    {
        return weightProx;
    }

    void setWeightProx(double weightProx)
    {
        this.weightProx = weightProx;
    }

    double getWeightRing()
    {
        return weightRing;
    }

    void setWeightRing(double weightRing)
    {
        this.weightRing = weightRing;
    }

    boolean isUse180atRandomize()
    {
        return use180atRandomize;
    }

    void setUse180atRandomize(boolean use180atRandomize)
    {
        this.use180atRandomize = use180atRandomize;
    }

    /**
     * True for a triple bond whose two atoms each have exactly two neighbours and whose two bond
     * angles both exceed 170 degrees.
     */
    private boolean isLinearAcetylene(int a1, int a2)
    {
        if (m.getBond(btabMod[a1][a2]).getType() == 3 &&
                ctab[a1].length == 2 &&
                ctab[a2].length == 2)
        {
            int others1 = ctab[a1][0];
            if (others1 == a2)
                others1 = ctab[a1][1];
            int others2 = ctab[a2][0];
            if (others2 == a1)
                others2 = ctab[a2][1];

            if (Math.toDegrees(MolGeom.getAngle(others1, a1, a2, crd)) > 170)
                if (Math.toDegrees(MolGeom.getAngle(a1, a2, others2, crd)) > 170)
                    return true;
        }
        return false;
    }

    /**
     * Lists molID and then each dihedral with its index in rotatableDiheds.
     */
    public String toString()
    {
        String ret = "molID: " + molID + "\n";
        for (int i = 0; i < rotatableDiheds.size(); i++)
        {
            Dihedral dihed = rotatableDiheds.elementAt(i);
            ret += i + ". " + dihed.toString() + "\n";
        }
        return ret;
    }


}
