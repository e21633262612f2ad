/*
 * Computes stereo parity and chirality of tetrahedral centres and E/Z values of double bonds, and
 * rewrites bond wedges or atom flags so that requested parities hold. initMolecule builds the
 * working graph (an S-group-expanded copy when applicable), its ring data and graph invariants,
 * decides which atoms can have parity, and caches per-atom 0D flags or coordinate-based parities;
 * the getters read these caches and the setters edit the working graph, then copy wedges or flags
 * back to the original through the index maps. Parity from coordinates is the sign of a triple
 * product of ligand vectors, with wedges supplying z in 2D. Chirality ranks ligands with a
 * level-by-level digraph comparison (orderCIPRules). The int[] functions of modfunc need a prior
 * modfunc call with a MoleculeGraph.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Gearch;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.ArrayTools;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class represents molecule stereo parity and chirality calculation.
 * There is a static function to get the asymmetric and chiral atom positions.
 */
public final class Parity extends MarvinModule implements StereoConstants {
    /**
     * Used only for FINE, FINER and FINEST traces of the facing-node search in initMolecule,
     * stepBranch and checkSymmetricSpiro.
     */
    private static final Logger logger = Logger.getLogger(Parity.class.getName());
    /**
     * Gates those traces together with the logger level, so enabling the logger alone is not
     * enough when this is false.
     */
    private static boolean DEBUG_FACINGNODES = true;
    private static boolean DEBUG_INITMOLECULE = true;

    /**
     * Atomic-number codes of query atoms; checkLigandAndBonds and hasNoQuery reject ligands
     * carrying any of them.
     */
    static final int ATOM_LIST = 0x080;
    static final int ATOM_NOTLIST = 0x081;
    static final int ATOM_ANY = 0x083;
    static final int ATOM_HETERO = 0x084;
    static final int ATOM_RGROUP = 0x086;

    /**
     * Values of the two stereo bits selected by STEREO1_MASK; BOND_EITHER is both bits (0x10 |
     * 0x20), so xoring a bond's bits with the mask turns UP into DOWN and back while leaving
     * EITHER as 0 only if it was ANY.
     */
    static final int BOND_UP = 0x010;
    static final int BOND_DOWN = 0x020;
    static final int BOND_EITHER = 0x030;
    static final int BOND_ANY = 0x000;

    /**
     * Bits of the bond flags that hold the wedge state; every setFlags call here passes it as mask
     * so other flag bits are untouched.
     */
    static final int STEREO1_MASK = 0x30;

    static final int STEP_LIMIT = 1000000;

    /**
     * Atomic number used for lone pairs.
     */
    static final int LP = 130;

    /**
     * Order value given to hydrogen ligands.
     */
    static final int H_ORDER = Integer.MAX_VALUE;

    /**
     * Order value given to lone pair ligands.
     */
    static final int LP_ORDER = Integer.MAX_VALUE - 1;

    /**
     * sort key base for bonds that are put to the end when bonds are rearranged
     */
    static final int UPPERMASK = 0x7fff0000;
    /**
     * the minimum required square value of the volume of the chiral atom
     */
    static final double DET2_THRESHOLD = 1E-16;

    /**
     * In ezCalculation a double bond qualifies only if at least one of its atoms is in no ring or
     * in a smallest ring of at least this size.
     */
    static final int MIN_RING_SIZE_FOR_TRANS_DB = 8;

    /**
     * mol is the graph all calculations and wedge edits run on; origmol is the graph passed in,
     * and it differs from mol only after expandSgroup made a copy.
     */
    private MoleculeGraph mol        = null;
    private MoleculeGraph origmol    = null;

    /**
     * Map an index in origmol to the matching index in the expanded working graph; filled by
     * createConversionIndexes and only read by copyInfoToOriginal when mol and origmol differ.
     */
    private int[] bondIndexToExpanded = null;
    private int[] atomIndexToExpanded = null;

    /**
     * Change count of the original graph recorded by initMolecule and returned by function 10;
     * lastGrinvCCEZ is the count for which the cached ez array is valid, and 0 means nothing is
     * cached.
     */
    private long lastGrinvCC   = 0;
    private long lastGrinvCCEZ = 0;

    private int step = 0;

    /**
     * ctab[i] lists the neighbour indexes of atom i in the same order as its bonds, so ctab[i][k]
     * is the ligand of bond k; btab[i][j] is the index of the bond between atoms i and j.
     */
    private int[][]   ctab       = null;
    private int[][]   btab       = null;
    /**
     * Per-atom results of initMolecule: canhaveparity marks atoms that may carry parity,
     * asymmetric and chiralcenter additionally require distinguishable ligands, eqGrinv marks
     * non-ring atoms rejected for equal ligand invariants; isRingBond is per bond.
     */
    private boolean[] asymmetric = null;
    private boolean[] chiralcenter  = null;
    private boolean[] canhaveparity = null;
    private boolean[] isRingBond = null;
    private boolean[] eqGrinv    = null;

    /**
     * stereoGrinv holds graph invariants used to compare ligands; xyz packs coordinates as x, y, z
     * at offset 3*i; parity0D and parity3D hold the cached parity per atom, 0 when parity is
     * impossible and 3 when unspecified.
     */
    private int[]     stereoGrinv   = null;
    private int[]     parity0D      = null;
    private boolean[] hasWedge      = null;
    private double[]  xyz           = null;
    private boolean[] isHydrogen    = null;
    private boolean[] isLP          = null;
    private int[]     parity3D      = null;
    private MoleculeGraph arommol       = null;


    /**
     * chirality is filled lazily by chiralityCalculation and stays valid until a setter clears
     * chiralityCalculated.
     */
    private boolean chiralityCalculated = false;
    private int[]   chirality           = null;

    private boolean ezCalculated = false;
    private int[]   ez           = null;

    /**
     * ringCount[i] is the number of listed rings containing atom i; atomInSmallestRing[i] is the
     * size of the first listed ring that contains it.
     */
    private int[]     ringCount        = null;
    private int[]     atomInSmallestRing = null;

    /**
     * Set by openSgroups and read by closeSgroups, so the two must be called in pairs on the same
     * molecule with no nested pair in between.
     */
    private boolean  hasContractedGroup = false;
    /**
     * When true, a wedge counts for an atom only if the bond starts at that atom.
     */
    private boolean  useOnlyFirstAtom   = true;

    static {
        // Loads the digraph element class eagerly; a failure is only reported on standard error
        // and the module stays usable until orderCIPRules needs the class.
        try {
            Class.forName("beldetia.marvin.modules.DiGraphElement");
        } catch (Exception e) {
            System.err.println("could not load module from " + "Parity" + ": " + e.getMessage());
        }
    }

    /**
     * Function interface of the module.
     *
     * @param structure an integer array that decides which function is called and
     * provides parameters for it. The first element of the
     * array identifies the function:
     * <ul>
     * <li>0 - nop, always returns null
     * <li>1 - {@link #getParity(int)}
     * <li>2 - {@link #setParity(int, int)}
     * <li>3 - {@link #getChirality(int)}
     * <li>4 - {@link #setChirality(int, int)}
     * <li>5 - {@link #canHaveParity(int)}
     * <li>6 - {@link #setParity(int[], boolean)} without actual wedges
     * <li>7 - {@link #resetParity()}
     * <li>8 - {@link #setParity(int[], boolean)} using actual wedges
     * <li>10 - returns the last graph invariant change count
     * </ul>
     * A molecule graph initializes the module, an Object array calls the local
     * parity, E/Z, chirality or parity setting functions, a Boolean sets
     * {@link #useOnlyFirstAtom(boolean)}.
     * @return the result of the called function or <code>null</code>
     */
    public Object modfunc(Object structure) {

        // An int[] holds a function code at index 0 and its arguments after it, as listed in the
        // Javadoc above.
        if (structure instanceof int[]) {
            int[] args = (int[]) structure;
            if (args[0] == 0) {
                //nop
            } else if (args[0] == 1) {
                int parity = getParity(args[1]);
                return new Integer(parity);
            } else if (args[0] == 2) {
                boolean success = setParity(args[1], args[2]);
                return new Boolean(success);
            } else if (args[0] == 3) {
                int chirality = getChirality(args[1]);

                return new Integer(chirality);
            } else if (args[0] == 4) {
                boolean success = setChirality(args[1], args[2]);

                return new Boolean(success);
            } else if (args[0] == 5) {
                boolean rv = canHaveParity(args[1]);

                return new Boolean(rv);
            } else if (args[0] == 6) {
                // Functions 6 and 8 pass the rest of the array as a per-atom parity array, so its
                // length must equal the working graph's atom count plus one.
                int[] newarr = new int[args.length - 1];
                System.arraycopy(args, 1, newarr, 0, newarr.length);
                boolean success = setParity(newarr, false);
                return new Boolean(success);
            } else if (args[0] == 8) {
                int[] newarr = new int[args.length - 1];
                System.arraycopy(args, 1, newarr, 0, newarr.length);
                boolean success = setParity(newarr, true);
                return new Boolean(success);
            } else if (args[0] == 7) {
                boolean success = resetParity();
                return new Boolean(success);
            } else if (args[0] == 10) {
                // Lets callers detect whether the cached results still belong to the current state
                // of the molecule.
                return new Long(lastGrinvCC);
            }
        } else if (structure instanceof MoleculeGraph) {
            // Discards every cached array and recomputes all parity data for the new molecule.
            initMolecule((MoleculeGraph) structure);
        } else if (structure instanceof Object[]) {
            // Object arrays are {graph, MolAtom} for a local parity, {graph, Integer} for the E/Z
            // value of a bond, {graph, Integer, int[], Boolean} for a local chirality, and {graph,
            // Boolean, int[], int[]} for setting local parities; none of them uses the cached
            // state except the E/Z cache.
            Object[] arr = (Object[]) structure;
            MoleculeGraph mol = (MoleculeGraph) arr[0];
            if (arr[1] instanceof MolAtom) {
                int dim = mol.getDim();
                int[] ringCount = new int[mol.getAtomCount()];
                calculateRingCount(mol, ringCount, null, null);
                MolAtom atom = (MolAtom) arr[1];
                // In dimension 0 or 1 the parity is the low three flag bits of the atom; otherwise
                // it comes from coordinates and wedges.
                int parity = (dim < 2) ? atom.getFlags() & 0x7 :
                    parity3D(mol, atom, ringCount, useOnlyFirstAtom);
                return new Integer(parity);
            }
            // The length check separates the E/Z request from the four-element chirality request,
            // which also has an Integer at index 1.
            if (arr.length == 2 && arr[1] instanceof Integer) {
                int bondIdx = ((Integer) arr[1]).intValue();
                long cc = mol.getGrinvCC();
                // The E/Z cache holds values for every bond and is keyed only by the graph change
                // count, so a count of 0 never counts as a hit.
                ezCalculated = (lastGrinvCCEZ != 0 && lastGrinvCCEZ == cc);
                if (ezCalculated) {
                    return new Integer(ez[bondIdx]);
                }

                // Contracted groups are opened before the calculation clones the graph and closed
                // in finally, so the molecule is restored even if the calculation throws.
                openSgroups(mol);
                int result;
                try {
                    ez = new int[mol.getBondCount()];
                    // The whole ez array is recomputed for all bonds and then cached, so later
                    // queries for other bonds of the same graph state are answered from it.
                    result = ezCalculation(bondIdx, mol, ez);
                    lastGrinvCCEZ = cc;
                } finally {
                    closeSgroups(mol);
                }
                return new Integer(result);
            }
            if (arr[1] instanceof Integer) {
                int[] ringCount = new int[mol.getAtomCount()];
                calculateRingCount(mol, ringCount, null, null);
                int atomIdx = ((Integer) arr[1]).intValue();
                if (arr[2] instanceof int[] && arr[3] instanceof Boolean) {
                    int[] ligandOrder = (int[]) arr[2];
                    boolean useLigandOrder = ((Boolean) arr[3]).booleanValue();
                    int chirality = getLocalChirality(mol, atomIdx, ligandOrder, ringCount, useOnlyFirstAtom, useLigandOrder);
                    return new Integer(chirality);
                }
                // A chirality request without an int[] ligand order and a Boolean flag gives null.
                return null;
            }
            if (arr[1] instanceof Boolean) {
                boolean useWedges = ((Boolean) arr[1]).booleanValue();
                int[] atoms = (int[]) arr[2];
                int[] parities = (int[]) arr[3];
                boolean success = setLocalParity(mol, atoms, parities, useWedges);
                return new Boolean(success);
            }
        } else if (structure instanceof Boolean) {
            // A Boolean toggles the first-atom-only wedge rule and bumps the change counter when
            // the value actually changes.
            useOnlyFirstAtom(((Boolean) structure).booleanValue());
        }
        return null;
    }

    /**
     * Function returns a boolean array where the asymmetric atoms are marked.
     *
     * @param mol the molecule graph to analyze
     * @return a boolean array of the asymmetric atoms
     */
    public static boolean[] asymmetricAtoms(MoleculeGraph mol) {
        // A throwaway instance does the full initialisation; the returned array is indexed by the
        // working graph's atoms and is null when the working graph has fewer than four atoms.
        Parity p = new Parity();
        p.initMolecule(mol);
        return p.asymmetric;
    }

    /**
     * Function returns a boolean array where the chiral atom positions are marked.
     *
     * @param mol the molecule graph to analyze
     * @return a boolean array of the chiral atoms
     */
    public static boolean[] chiralAtoms(MoleculeGraph mol) {
        // Returns the instance's own chiralcenter array when no extension is needed, and a copy
        // otherwise.
        Parity p = new Parity();
        p.initMolecule(mol);
        boolean[] canhaveparity = p.canhaveparity;
        // Fewer than four atoms leaves canhaveparity unallocated, so an all-false array of the
        // input's size is returned instead.
        if (canhaveparity == null) {
            return new boolean[mol.getAtomCount()];
        } else {
            boolean[] eqgrinv = p.eqGrinv;
            int atomCnt = canhaveparity.length;
            boolean noCHP = true,
                    noEQ = true;
            for (int i = 0; i < atomCnt && noCHP; i++)
                if (canhaveparity[i])
                    noCHP = false;
            for (int i = 0; i < atomCnt && noEQ; i++)
                if (eqgrinv[i])
                    noEQ = false;
            // Without any parity-capable atom or any equal-invariant atom, no further atom can be
            // added, so chiralcenter is returned unchanged.
            if (noCHP || noEQ) {
                return p.chiralcenter;
            } else {
                boolean[] isChiral = new boolean[atomCnt];
                System.arraycopy(p.chiralcenter, 0, isChiral, 0, atomCnt);

                int[]     grinv = p.stereoGrinv;
                int[][]   ctab  = p.ctab;

                // An atom rejected for equal ligands is still marked chiral when every ligand of
                // each equal-invariant group leads, through the graph, to some atom that can have
                // parity.
                for (int i = 0; i < atomCnt; i++) { //equal grinv atoms can make chiral atom
                    if (eqgrinv[i] && equalGrinvHasChp(i, grinv, canhaveparity, ctab))
                        isChiral[i] = true;
                }
                return isChiral;
            }
        }
    }

    /**
     * Each equal-invariant ligand is searched with a fresh visited array in which the centre is
     * pre-marked, so a search cannot run back through the centre; an atom with no equal ligands
     * passes trivially.
     */
    private static boolean equalGrinvHasChp(int atom, int[] grinv, boolean[] canhaveparity, int[][] ctab) {
        int[] eq = getEqualLigandIdxes(grinv, ctab[atom]);

        for (int i = 0; i < eq.length; i++) {
            boolean[] visited = new boolean[ctab.length];
            visited[atom] = true;
            if (!hasChp(eq[i], ctab, canhaveparity, visited))
                return false;
        }
        return true;
    }

    /**
     * Collects, each once, the ligands whose invariant matches another ligand's, grouped by
     * invariant in first-appearance order; for ligands 5, 7, 9, 11 with invariants 3, 4, 3, 4 the
     * loop yields 5, 9, 7, 11.
     */
    private static int[] getEqualLigandIdxes(int[] grinv, int[] idx) {
        int[] ret = new int[idx.length];
        boolean[] added = new boolean[idx.length];
        int cnt = 0;
        for (int i = 0; i < idx.length; i++) {
            if (!added[i]) {
                int curgr = grinv[idx[i]];
                for (int j = i + 1; j < idx.length; j++) {
                    if (!added[j]) {
                        if (curgr == grinv[idx[j]]) {
                            if (!added[i]) {
                                added[i] = true;
                                ret[cnt++] = idx[i];
                            }
                            added[j] = true;
                            ret[cnt++] = idx[j];
                        }
                    }
                }
            }
        }
        // Trims the result to the number of ligands actually found; unique ligands leave an empty
        // array.
        int[] tmp = new int[cnt];
        System.arraycopy(ret, 0, tmp, 0, tmp.length);
        return tmp;
    }

    /**
     * Depth-first search that stops at the first reachable atom able to have parity, including the
     * start atom; visited is shared across the recursion, so each atom is expanded at most once
     * per call.
     */
    private static boolean hasChp(int atom, int[][] ctab, boolean[] canhaveparity, boolean[] visited) {
        if (canhaveparity[atom]) {
            return true;
        } else {
            int[] idx = ctab[atom];
            for (int i = 0; i < idx.length; i++) {
                int lig = idx[i];
                if (!visited[lig]) {
                    visited[lig] = true;
                    if (hasChp(lig, ctab, canhaveparity, visited))
                        return true;
                }
            }
            return false;
        }
    }

    /**
     * Sets whether only the wedges starting at the stereo atom are considered
     * in the stereo calculation.
     */
    public void useOnlyFirstAtom(boolean yes) {
        // Bumping the counter only on a real change makes function 10 report that previously
        // computed results may now differ.
        if (yes != useOnlyFirstAtom) {
            useOnlyFirstAtom = yes;
            lastGrinvCC += 1L;
        }
    }

    /*
     * Function returns true if obj can significantly have chiral parity. Here only local
     * structural conditions are checked. If the molecular graph has symmetry it may
     * lead to atoms which are not chiral even if they fulfill the conditions.
     */
    public static final boolean isTHParityLocalConditionFulfilled(MolAtom obj) {
        // Only the atom and its direct bonds are inspected; graph symmetry is not considered, so
        // passing this test does not make an atom chiral.
        int objatno = obj.getAtno();
        if (objatno == 1)
            return false; //hydrogen can't have parity

        int bondcount       = obj.getBondCount();

        // A stereo centre needs three or four explicit bonds.
        if (bondcount < 3 || bondcount > 4)
            return false;

        int objh = obj.getImplicitHcount();

        if (objh > 1)
            return false;

        // Three bonds without implicit hydrogen are allowed only for sulfur (16) or for nitrogen
        // (7) whose twicesumbonds(true, false) result is 6.
        if (bondcount == 3 && objh == 0 && objatno != 16 && (objatno != 7 || obj.twicesumbonds(true, false) != 6))
            return false;

        int hcount      = 0;
        //diffDBonds is for S or P: only these atoms can have parity with a double bond
        boolean diffDBonds = objatno == 16 || objatno == 15;
        // Explicit hydrogens with mass number 0 are counted; isotope-labelled hydrogens count as
        // ordinary distinct ligands.
        int dblbcount   = 0;
        for (int i = bondcount - 1; i >= 0; i--) {
            MolAtom second      = obj.getLigand(i);
            int atno            = second.getAtno();
            if (atno == 1 && second.getMassno() == 0)
                hcount++;

            int type = obj.getBond(i).getType();
            if (type == 2) {
                dblbcount++;
                // For S or P a double bond is accepted only if it is the first one and its partner
                // has a single bond or carries a charge; any double bond on another element is not
                // rejected by this test.
                if (diffDBonds && (dblbcount > 1 || second.getBondCount() != 1 && second.getCharge() == 0))
                    return false;
            } else if (type > 2) { // no triple bond is allowed
                return false;
            }
        }

        // Explicit and implicit hydrogens together may not exceed one, since two hydrogens make
        // two identical ligands.
        if (hcount + objh > 1)
            return false;

        return true;
    }


    /**
     * Function returns true if the atom can have parity in the molecule
     * given to the module.
     *
     * @param atomIdx the index of the atom
     * @return <code>true</code> if the atom can have parity
     */
    boolean canHaveParity(int atomIdx) {
        // Below four atoms the per-atom arrays are never allocated, so this guard prevents a null
        // dereference; the index refers to the working graph.
        if (mol.getAtomCount() < 4)
            return false;
        return canhaveparity[atomIdx];
    }

    /**
     * Function returns the parity of the atom with index <code>atomIdx</code>
     * calculated during the initialization of the module.
     *
     * @param atomIdx the index of the atom in the molecule
     * @return the parity value of the atom
     */
    int getParity(int atomIdx) {
        // Dimension 0 reads the flags cached at init; every other dimension reads the coordinate-
        // or wedge-based parity3D cache.
        if (mol.getAtomCount() < 4)
            return 0;
        if (mol.getDim() == 0)
            return parity0D[atomIdx];
        return parity3D[atomIdx];
    }

    /**
     * checks if the atom has local stereo parity setup (atom flags in 0D,
     * wedges in 2D).
     */
    static boolean hasLocalParity(MoleculeGraph mol, int atomidx) {
        // In dimensions other than 0 and 2 every atom is reported as having local parity.
        int dim = mol.getDim();
        int flags;
        if (dim == 0) {
            flags = mol.getAtom(atomidx).getFlags() & 0x7;
            return flags == 1 || flags == 2;
        } else if (dim == 2) {
            return mol.getAtom(atomidx).hasWedgedBond();
        }
        return true;
    }

    /**
     * Reapplies the cached parities of all atoms, which in 2D rebuilds the wedges of every cluster
     * from scratch; only the dimensions handled below do anything and the rest return false.
     */
    boolean resetParity() {
        int[] parities = new int[mol.getAtomCount()];
        for (int j = 0; j < mol.getAtomCount(); j++)
            parities[j] = getParity(j);

        int dim = mol.getDim();
        if (dim == 2)
            return setParity2D(parities);
        if (dim == 1)
            return setParity0D(parities);

        return false;
    }

    /**
     * Function sets the parity of an atom. In 2D the wedges of the chiral
     * cluster containing the atom are rebuilt.
     *
     * @param atomId the index of the atom in the molecule
     * @param newParity the new parity value
     * @return <code>true</code> if parity is successfully set or
     * it already has this parity value
     */
    boolean setParity(int atomId, int newParity) {
        // Fewer than four atoms leave the caches unallocated, so nothing can be set.
        if (mol.getAtomCount() < 4)
            return false;
        // Any parity change can alter chirality, so the lazily filled chirality cache must be
        // recomputed on the next request.
        chiralityCalculated = false;
        if (mol.getDim() == 0) {
            // In 0D parity lives in the low three flag bits; incGrinvCCOnly bumps the working
            // graph's change counter so results keyed by it are refreshed.
            mol.getAtom(atomId).setFlags(newParity, 7);
            mol.incGrinvCCOnly();
            copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
            return true;
        }

        if (mol.getDim() == 2) {
            int oldParity = getParity(atomId);
            if (oldParity == newParity)
                return true;
            // The whole parity vector is rebuilt because wedges of adjacent stereo centres
            // influence each other and must be solved together for the whole cluster.
            int[] parities = new int[mol.getAtomCount()];
            for (int j = 0; j < mol.getAtomCount(); j++)
                parities[j] = getParity(j);
            parities[atomId] = newParity;
            // The cluster holds atomId and every atom with parity 1 or 2 connected to it through
            // such atoms.
            int[] atomIdx = findChiralClusters(parities, atomId, mol, ctab);

            // Up and down wedges on all bonds of the cluster atoms are removed first; wavy
            // (EITHER) bonds are kept as they are.
            for (int i = 0; i < atomIdx.length; i++) {
                MolAtom atom = mol.getAtom(atomIdx[i]);
                for (int j = 0; j < atom.getBondCount(); j++) {
                    MolBond bond = atom.getBond(j);
                    if ((bond.getFlags() & STEREO1_MASK) != BOND_EITHER)
                        bond.setFlags(BOND_ANY, STEREO1_MASK); //wedges of the cluster are removed first
                }
                hasWedge[atomIdx[i]] = mol.getAtom(atomIdx[i]).hasWedgedBond();
            }

            // Bridge atoms have at least two neighbours with requested parity above 0; bonds to
            // them are preferred third when choosing wedge bonds.
            boolean[] bridgeatoms = setBridgeAtoms(parities, mol);
            boolean[] bondReversed = new boolean[mol.getBondCount()];
            // Backup of the stereo bits so a failed search can restore the drawing exactly,
            // together with the reversals recorded in bondReversed.
            int[] backupFlags = getBondFlags(mol);
            boolean[] zerochps = new boolean[atomIdx.length];
            // Each cluster atom gets an ordered list of candidate bonds, each turned so the
            // cluster atom is its first atom; zerochps marks atoms that should receive a second
            // wedge afterwards.
            MolBond[][] stereobonds = setupStereoBonds(atomIdx, bridgeatoms, canhaveparity, ringCount, atomInSmallestRing, parities, bondReversed, zerochps, mol, ctab, btab, useOnlyFirstAtom);

            // Backtracking over the cluster atoms in order until every one of them shows its
            // requested local parity.
            boolean success = setStereoAtoms(stereobonds, atomIdx, 0, parities, mol, hasWedge);
            if (!success) {
                // On failure the original wedges and bond directions come back, and the restored
                // flags are copied to the original graph too.
                restoreWedges(mol, backupFlags, bondReversed);
                copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
                return false;
            }
            // The second wedge is added only after the whole cluster is solved so that it cannot
            // break an already satisfied atom.
            setupSecondWedge(zerochps, stereobonds, atomIdx, parities, bondReversed, mol);
            copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, bondReversed);
        }
        return true;
    }

    /**
     * Function sets the parities of the selected atoms.
     * @param atomsIdxs indexes of the atoms or null for all atoms
     * @param parities the new parities
     * @param useWedges whether the existing wedges are modified
     * @return <code>true</code> if the parities are successfully set
     */
    static boolean setLocalParity(MoleculeGraph mol, int[] atomsIdxs, int[] parities, boolean useWedges) {
        // Works directly on the given graph without the module's cached state, recomputing ring
        // data and neighbour tables itself.
        int maxAtomCount = mol.getAtomCount();
        // A null index array means every atom, in which case parities is indexed by atom directly.
        int len = atomsIdxs == null ? maxAtomCount : atomsIdxs.length;

        if (len != parities.length)
            return false;

        int dim = mol.getDim();
        // In 0D the parities are simply written as the low three flag bits of each atom.
        if (dim == 0) {
            for (int i = len - 1; i >= 0; i--) {
                mol.getAtom(atomsIdxs == null ? i : atomsIdxs[i]).setFlags(parities[i], 0x7);
            }
            return true;
        } else if (dim == 2) {
            // Requesting 0 everywhere only clears the up and down wedges starting at the selected
            // atoms.
            if (allValueEquals(parities, 0)) {
                resetUpDownFlags(atomsIdxs, mol);
                return true;
            }

            boolean success = true;
            int[] oldParities = new int[maxAtomCount];
            boolean[] oldUseful = new boolean[maxAtomCount];
            int[] resParities = new int[maxAtomCount];

            // oldUseful marks atoms whose parity is defined (1 or 2); it is passed as hasParity to
            // the bond locators, which avoid bonds towards such atoms.
            for (int i = maxAtomCount - 1; i >= 0; i--) {
                resParities[i] = oldParities[i] = mol.getLocalParity(i);
                oldUseful[i] = (oldParities[i] > 0) && (oldParities[i] != 3);
            }

            if (atomsIdxs != null) {
                // Requested values override the current ones, and the defined-parity marks follow
                // the new requests.
                for (int i = 0; i < len; i++) {
                    int atomindex = atomsIdxs[i];
                    resParities[atomindex] = parities[i];
                    oldUseful[atomindex] = (resParities[atomindex] > 0) && (resParities[atomindex] != 3);
                }
            } else {
                // With a null index array the caller's parities array itself becomes the result
                // array, so later writes go into it.
                resParities = parities;
            }

            boolean[] ringBonds = new boolean[mol.getBondCount()];
            int[] smallestRing = new int[maxAtomCount];
            int[] ringCount = new int[maxAtomCount];

            calculateRingCount(mol, ringCount, ringBonds, smallestRing);
            boolean[] bridgeatoms = setBridgeAtoms(resParities, mol);

            int[][] ctab = mol.getCtab();

            MolAtom atom;
            // With useWedges the existing wedges are kept where possible and only atoms whose
            // parity changes get new or altered wedges.
            if (useWedges) {
                for (int i = len - 1; i >= 0; i--) {
                    int atomindex = atomsIdxs == null ? i : atomsIdxs[i];
                    MolBond bond = null;
                    atom = mol.getAtom(atomindex);

                    int oldParity = oldParities[atomindex];
                    int newParity = resParities[atomindex];

                    if (newParity != oldParity) {
                        // An atom without previous parity needs a fresh wedge bond; no suitable
                        // bond ends the per-atom attempt and triggers the cluster search below.
                        if (oldParity == 0) {
                            bond = locateFirstBondForParitySettings(mol, atomindex, ctab, oldUseful, ringBonds, bridgeatoms, smallestRing, resParities, useWedges);
                            if (bond == null) {
                                success = false;
                                break;
                            }

                            success = setWedgeLocal(bond, newParity, oldParity, atom, ringCount, mol);
                        } else {
                            // An atom that already had parity gets its existing wedge changed
                            // instead.
                            bond = changeOneWedge(atom, newParity, mol, ringCount);
                            success = bond != null;
                        }
                        if ((bond != null)) {
                            MolBond bond2 = null;
                            // A four-bond atom with a defined new parity also gets a second wedge
                            // on another bond, stepped until it agrees with the parity.
                            if ((atom.getBondCount() == 4) && (newParity != 0) && (newParity != 3)) {
                                bond2 = locateNextBondForParitySettings(mol, bond, atomindex, ctab,
                                                                        oldUseful, ringBonds, bridgeatoms, smallestRing, null);
                            }
                            if (bond2 != null) {
                                setWedgeLocal(bond2, newParity, oldParity, atom, ringCount, mol);
                            }
                        }
                    } else if (newParity > 0 && newParity != 3 && numberOfWedgeSet(atom, true) == 1) {
                        bond = getWedge(atom);
                        if (bond != null) {
                            MolBond bond2 = null;
                            if (atom.getBondCount() == 4) {
                                bond2 = locateNextBondForParitySettings(mol, bond, atomindex, ctab, oldUseful, ringBonds, bridgeatoms, smallestRing, null);
                            }
                            if (bond2 != null) {
                                setWedgeLocal(bond2, newParity, oldParity, atom, ringCount, mol);
                            }
                        }
                    }
                    if (!success)
                        break;
                }
            } else {

                // Without useWedges the selected atoms lose their up and down wedges and each gets
                // a wedge chosen from scratch by bond priority.
                resetUpDownFlags(atomsIdxs, mol);
                MolBond bond = null;
                MolBond bond2 = null;
                int oldParity = 0;
                for (int i = len - 1; i >= 0; i--) {
                    int atomindex = atomsIdxs == null ? i : atomsIdxs[i];
                    atom = mol.getAtom(atomindex);
                    oldParity = 0;
                    int newParity = resParities[atomindex];
                    bond = locateBondAccordingToPriority(mol, null, atom, atomindex, ctab,
                        oldUseful, ringBonds, bridgeatoms, smallestRing, null);
                    if (bond == null) {
                        success = false;
                        break;
                    }
                    success = setWedgeLocal(bond, newParity, oldParity, atom, ringCount, mol);
                    if ((bond != null)) {
                        bond2 = null;
                        if ((atom.getBondCount() == 4) && (newParity != 0) && (newParity != 3)) {
                            bond2 = locateNextBondForParitySettings(mol, bond, atomindex, ctab,
                                                                    oldUseful, ringBonds, bridgeatoms, smallestRing, null);
                        }
                        if (bond2 != null) {
                            setWedgeLocal(bond2, newParity, oldParity, atom, ringCount, mol);
                        }
                    }
                    if (!success)
                        break;
                }
            }
            // If any per-atom step failed, the whole molecule is redone cluster by cluster with
            // backtracking.
            if (!success) {
                success = recursive2DLocalParitySet(mol, resParities, oldUseful, bridgeatoms, ringCount);
            }
            return success;
        }

        return false;
    }

    /**
     * Per-atom update that reuses wedges already drawn; 3 and 0 are treated as the same state on
     * both sides, so changing between unspecified and none does nothing here.
     */
    static boolean setParityUsingActualWedges(int atomIdx, MoleculeGraph mol, int[] parities, boolean[] canhaveparity,
                                              boolean[] bugne, boolean[] bridgeAtom, int[] ringCount2, boolean[] bondReversed, int[] ringCount,
                                              boolean useOnlyFirstAtom) {
        MolAtom atom = mol.getAtom(atomIdx);
        int[][] ctab = mol.getCtab();

        int newParity = (parities[atomIdx] == 3) ? 0 : parities[atomIdx];
        int oldParity = mol.getLocalParity(atomIdx);
        oldParity     = (oldParity == 3) ? 0 : oldParity;
        if (newParity != oldParity) {
            // With the first-atom rule the existing wedges of the atom are cleared and re-stepped
            // towards the new parity first.
            if (useOnlyFirstAtom && flipWedges(atomIdx, newParity, mol))
                    return true;

            MolBond bond = locateFirstBondForParitySettings(mol, atomIdx, ctab, canhaveparity, bugne, bridgeAtom, ringCount2, parities, useOnlyFirstAtom);
            // Without the first-atom rule the per-atom route gives up, so setParity(int[],
            // boolean) falls back to rebuilding clusters.
            if (bond == null || !useOnlyFirstAtom)
                return false;
            MolBond bond2 = null;
            // The second bond is located before the first wedge is written so it can be chosen
            // among the bonds still free.
            if (atom.getBondCount() == 4 && newParity != 0) {
                bond2 = locateNextBondForParitySettings(mol, bond, atomIdx, ctab, canhaveparity, bugne, bridgeAtom, ringCount2, parities);
            }
            if (!setWedge(atomIdx, bond, newParity, mol, bondReversed))
                return false;
            if (bond2 != null) {
                if (!setWedge(atomIdx, bond2, newParity, mol, bondReversed, true))
                    return false;
            }
        } else if (newParity > 0 && numberOfWedgeSet(atom, useOnlyFirstAtom) == 1) {
            MolBond bond = getWedge(atom);
            if (bond != null && useOnlyFirstAtom) {
                MolBond bond2 = null;
                if (atom.getBondCount() == 4) {
                    bond2 = locateNextBondForParitySettings(mol, bond, atomIdx, ctab, canhaveparity, bugne, bridgeAtom, ringCount2, parities);
                }
                if (bond2 != null) {
                    setWedgeLocal(bond2, newParity, oldParity, atom, ringCount, mol);
                }
            }
        }
        return true;
    }

    /**
     * Clears every up or down wedge starting at the atom and steps each of those bonds again,
     * starting with one step, until the atom's local parity matches or the bond has no further
     * state.
     */
    static boolean flipWedges(int atomIdx, int parity, MoleculeGraph mol) {
        MolAtom atom = mol.getAtom(atomIdx);
        int cnt = 0;
        int bcnt = atom.getBondCount();
        int[] wedgeIdx = new int[bcnt];
        for (int i = 0; i < bcnt; i++) {
            MolBond b = atom.getBond(i);
            if (isUpDownBond(b, atom)) {
                wedgeIdx[cnt++] = i;
                b.setFlags(BOND_ANY, STEREO1_MASK);
            }
        }
        int[] realwedges = new int[cnt];
        System.arraycopy(wedgeIdx, 0, realwedges, 0, cnt);
        for (int i = 0; i < cnt; i++) {
            MolBond b = atom.getBond(realwedges[i]);
            setWedge(atomIdx, b, parity, mol, null, true);
        }
        return false;
    }

    /**
     * Clears all up and down wedges of the molecule and then solves each cluster of atoms with
     * requested parity 1 or 2 by backtracking; the first failing cluster ends the run, leaving the
     * wedges of earlier clusters in place.
     */
    static boolean recursive2DLocalParitySet(MoleculeGraph mol, int[] parities, boolean[] canhaveparity, boolean[] bridgeatoms, int[] ringCounts) {
        resetUpDownFlags(mol);
        int[][] ctab = mol.getCtab();
        int[][] btab = mol.getBtab();
        int len = parities.length;
        // Scratch array that only receives the wedge marks of setStereoAtoms; nothing reads it
        // afterwards.
        boolean[] bugne = new boolean[len];

        boolean[] visited = new boolean[len];
        boolean[] zerochps = null;
        int[] cl;
        for (int i = 0; i < len; i++) {
            int newParity = parities[i];
            if (visited[i] || newParity == 0 || newParity == 3)
                continue;

            // visited keeps atoms of an already solved cluster from seeding another search.
            cl = findChiralClusters(parities, i, mol, ctab);

            for (int j = 0; j < cl.length; j++) {
                visited[cl[j]] = true;
            }
            zerochps = new boolean[cl.length];
            MolBond[][] stereobonds = setupStereoBonds(cl, bridgeatoms, canhaveparity, ringCounts, ringCounts, parities, null, zerochps, mol, ctab, btab, true);
            boolean success = setStereoAtoms(stereobonds, cl, 0, parities, mol, bugne);
            if (success) {
                setupSecondWedge(zerochps, stereobonds, cl, parities, null, mol);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts bonds with any stereo bits, wavy bonds included; with the first-atom rule only bonds
     * starting at the atom count.
     */
    static int numberOfWedgeSet(MolAtom o, boolean useOnlyFirstAtom) {
        int cnt = 0;
        for (int i = o.getBondCount() - 1; i >= 0; i--) {
            MolBond b = o.getBond(i);
            if ((b.getFlags() & STEREO1_MASK) != BOND_ANY) {
                if (useOnlyFirstAtom) {
                    if (b.getAtom1() == o)
                        cnt++;
                } else
                    cnt++;
            }
        }
        return cnt;
    }

    /**
     * Changes the one wedge starting at the atom and verifies the result with parity3D; returns
     * the bond on success and null when no wedge exists or the parity does not match afterwards.
     */
    static MolBond changeOneWedge(MolAtom o, int parity, MoleculeGraph m, int[] ringCounts) {
        MolBond b = getWedge(o);

        if (b == null)
            return null;
        int flags = b.getFlags() & STEREO1_MASK;
        // A wavy bond is tried as UP first and, if that gives the wrong parity, as DOWN.
        if (flags == BOND_EITHER) {
            b.setFlags(BOND_UP, STEREO1_MASK);
            if (parity3D(m, o, ringCounts, true) == parity)
                return b;
            b.setFlags(BOND_DOWN, STEREO1_MASK);
        } else if (parity == 0) {
            b.setFlags(BOND_ANY, STEREO1_MASK);
        } else if (parity == 3) {
            b.setFlags(BOND_EITHER, STEREO1_MASK);
            return b;
        } else {
            // Xor with the mask swaps the direction: 0x10 ^ 0x30 is 0x20 and 0x20 ^ 0x30 is 0x10.
            b.setFlags(flags ^ STEREO1_MASK, STEREO1_MASK); //use xor to change up or down direction
        }
        if (parity3D(m, o, ringCounts, true) == parity)
            return b;
        return null;
    }

    /**
     * Scanning from the last bond, returns the highest-indexed bond that starts at the atom and
     * has stereo bits, or null.
     */
    static MolBond getWedge(MolAtom o) {
        for (int i = o.getBondCount() - 1; i >= 0; i--) {
            MolBond b = o.getBond(i);
            //here we suppose that we have only one wedge set on the atom
            if ((b.getAtom1() == o) && ((b.getFlags() & STEREO1_MASK) != BOND_ANY))
                return b;
        }

        return null;
    }

    /**
     * Rewrites the wedge on one bond for one atom; oldParity is not read, and a false result
     * leaves the bond in the last state stepped to.
     */
    static boolean setWedgeLocal(MolBond bond, int newParity, int oldParity, MolAtom atom, int[] ringCounts, MoleculeGraph mol) {
        MolBond b = bond;
        b.setFlags(BOND_ANY, STEREO1_MASK);
        if (newParity == 0)
            return true; //stereo of bond is left ANY
        else if (newParity == 3) {
            b.setFlags(BOND_EITHER, STEREO1_MASK);
            return true;
        }
        // The wedge must start at the stereo atom, so the bond is turned; its flags were cleared
        // above, so no direction needs flipping.
        if (b.getAtom1() != atom) {
            b.swap();
        }

        int actualParity;
        boolean stepped;
        boolean mismatch;
        // stepWedge advances the bond to its next wedge state and reports false once no further
        // state exists, which ends the loop.
        do {
            stepped = b.stepWedge();
            actualParity = parity3D(mol, atom, ringCounts, true);
            actualParity = (actualParity == 3) ? 0 : actualParity;
            mismatch = newParity != actualParity;
        } while (mismatch && stepped);
        if (mismatch) {
            return false;
        }

        return true;
    }

    /**
     * Compares requested and current local parities of the listed atoms, with 3 counted as 0 on
     * both sides.
     */
    static boolean isParityEqual(int[] atom, int[] parities, MoleculeGraph mol) {
        for (int j = 0; j < atom.length; j++) {
            int parity = parities[atom[j]];
            parity = (parity == 3) ? 0 : parity;
            int mp = mol.getLocalParity(atom[j]);
            mp = (mp == 3) ? 0 : mp;
            if (parity != mp)
                return false;
        }
        return true;
    }

    /**
     * Unlike resetUpDownFlags this also clears wavy bonds, and it touches every bond of the listed
     * atoms whichever end they start from.
     */
    static void clearWedges(MoleculeGraph mol, int[] atoms) {
        for (int j = 0; j < atoms.length; j++) {
            MolAtom atom = mol.getAtom(atoms[j]);
            for (int k = 0; k < atom.getBondCount(); k++) {
                MolBond bond = atom.getBond(k);
                bond.setFlags(BOND_ANY, STEREO1_MASK);
            }
        }
    }

    /**
     * Writes each atom's parity into its low three flag bits; the array must cover every atom of
     * the working graph.
     */
    boolean setParity0D(int[] parities) {
        if (parities.length != mol.getAtomCount())
            return false;
        for (int j = 0; j < mol.getAtomCount(); j++) {
            MolAtom atom = mol.getAtom(j);
            atom.setFlags(parities[j], 0x7);
        }
        copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
        return true;
    }

    /**
     * Rebuilds all 2D wedges from the given parities, cluster by cluster; any failing cluster
     * restores every bond and ends with false.
     */
    boolean setParity2D(int[] parities) {
        if (parities.length == mol.getAtomCount() && mol.getAtomCount() >= 4) {
            // Atoms given a nonzero parity become parity-capable, so the bond locators treat them
            // as stereo neighbours.
            correctCanhaveparity(canhaveparity, parities);
            // All up and down wedges of the whole molecule are cleared before any cluster is
            // solved; wavy bonds survive.
            resetUpDownFlags(mol);

            for (int i = 0; i < mol.getAtomCount(); i++) {
                hasWedge[i] = mol.getAtom(i).hasWedgedBond();
            }

            // Each cluster is an int array of atom indexes, seeded at the atom with the most
            // stereo neighbours.
            Vector cl = findChiralClusters(parities); //clusters find
            boolean[] bridgeatoms = setBridgeAtoms(parities, mol); //bridge atoms find
            boolean[] bondReversed = new boolean[mol.getBondCount()];
            int[] backupFlags = getBondFlags(mol);

            for (int i = 0; i < cl.size(); i++) {
                int[] atomIdx = (int[]) cl.elementAt(i);

                boolean[] zerochps = new boolean[atomIdx.length];
                MolBond[][] stereobonds = setupStereoBonds(atomIdx,
                    bridgeatoms, canhaveparity, ringCount, atomInSmallestRing, parities, bondReversed,
                    zerochps, mol, ctab, btab, useOnlyFirstAtom);
                boolean success = setStereoAtoms(stereobonds, atomIdx, 0, parities,
                    mol, hasWedge);
                if (success) {
                    setupSecondWedge(zerochps, stereobonds, atomIdx, parities,
                        bondReversed, mol);
                } else {
                    restoreWedges(mol, backupFlags, bondReversed);
                    copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
                    return false;
                }
            }
            copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, bondReversed);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Clears up and down wedges on every bond while keeping wavy bonds.
     */
    static void resetUpDownFlags(MoleculeGraph mol) {
        for (int i = mol.getBondCount() - 1; i >= 0; i--) {
            MolBond b = mol.getBond(i);
            int dir = b.getFlags() & STEREO1_MASK;
            if (dir != BOND_EITHER)
                b.setFlags(BOND_ANY, STEREO1_MASK);
        }
    }

    /**
     *
     * @param atoms array of indexes of atoms (that are being selected) or null for whole molecule reset
     */
    static void resetUpDownFlags(int[] atoms, MoleculeGraph mol) {
        if (atoms == null) {
            resetUpDownFlags(mol);
            return;
        }

        // Only bonds whose first atom is selected are cleared, because a wedge belongs to the atom
        // it starts at.
        BitSet checker = new BitSet();
        for (int i = 0; i < atoms.length; i++)
            checker.set(atoms[i]);
        MolBond b;
        int dir;
        int bcount = mol.getBondCount();
        for (int i = bcount - 1; i >= 0; i--) {
            b = mol.getBond(i);
            if (checker.get(mol.indexOf(b.getAtom1()))) {
                dir = b.getFlags() & STEREO1_MASK;
                if (dir != BOND_EITHER)
                    b.setFlags(BOND_ANY, STEREO1_MASK);
            }
        }
    }

    /**
     * Function sets the parities of all atoms of the molecule.
     *
     * @param parities an array with parity info of each atom
     * @param useActualWedges whether the existing wedges are modified first
     * @return <code>true</code> if the parities are successfully set
     */
    boolean setParity(int[] parities, boolean useActualWedges) {
        // Tries the cheap per-atom route first when asked to keep existing wedges, and otherwise
        // rebuilds all clusters through setParity2D.
        correctCanhaveparity(canhaveparity, parities);
        if (parities.length != mol.getAtomCount())
            return false;
        chiralityCalculated = false;

        if (mol.getDim() == 0) {
            return setParity0D(parities);
        }

        if (mol.getDim() == 2) {

            boolean[] bondReversed = new boolean[mol.getBondCount()];
            int[] backupFlags = getBondFlags(mol);

            boolean[] bridgeatoms = setBridgeAtoms(parities, mol); //bridge atoms find

            if (useActualWedges) {
                boolean success = true;
                // Atoms are handled in index order and the loop stops at the first failure,
                // leaving the changes made so far in place for the cluster pass.
                for (int i = 0; i < parities.length && success; i++)
                    success = setParityUsingActualWedges(i, mol, parities, canhaveparity, isRingBond, bridgeatoms, atomInSmallestRing, bondReversed, ringCount, useOnlyFirstAtom);
                if (success) {
                    copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, bondReversed);
                    return true;
                }
                Vector cl = findChiralClusters(parities); //clusters find
                for (int i = 0; i < cl.size(); i++) {
                    int[] atomIdx = (int[]) cl.elementAt(i);
                    // Clusters that already show their requested parities keep their wedges; only
                    // the others are cleared and solved.
                    if (isParityEqual(atomIdx, parities, mol))
                        continue;
                    clearWedges(mol, atomIdx);
                    boolean[] zerochps = new boolean[atomIdx.length];
                    MolBond[][] stereobonds = setupStereoBonds(atomIdx, bridgeatoms, canhaveparity, ringCount, atomInSmallestRing, parities, bondReversed, zerochps, mol, ctab, btab, useOnlyFirstAtom);
                    success = setStereoAtoms(stereobonds, atomIdx, 0, parities, mol, hasWedge);
                    if (!success) {
                        restoreWedges(mol, backupFlags, bondReversed);
                        copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);

                        return false;
                    }

                    setupSecondWedge(zerochps, stereobonds, atomIdx, parities, bondReversed, mol);
                }
                copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, bondReversed);
                return true;
            }
            return setParity2D(parities);
        }
        return false;
    }

    /*
     * Finds the cluster of atoms having parity that are connected to the
     * atom idx through neighbors having parity.
     */
    static int[] findChiralClusters(int[] parities, int idx, MoleculeGraph mol, int[][] ctab) {
        // dg[i] is the number of neighbours with parity above 0 (3 included) for atoms with parity
        // 1 or 2, and -1 otherwise; -1 also marks atoms already taken.
        int[] dg = new int[mol.getAtomCount()];
        //dg value will be the number of neighbors having parity (or -1)

        for (int i = 0; i < dg.length; i++) {
            if (parities[i] > 0 && parities[i] != 3) {

                int cnt = 0;
                for (int j = 0; j < ctab[i].length; j++) {
                    if (parities[ctab[i][j]] > 0)
                        ++cnt;
                }
                dg[i] = cnt;
            } else {
                dg[i] = -1;
            }
        }

        // The seed is marked taken even if its own parity is 0 or 3, and it is always the first
        // element of the result.
        dg[idx] = -1;
        int[] retval  = new int[1];
        retval[0] = idx;
        // Breadth-first growth: the loop bound is reread after each call because findChiralAtoms
        // returns a longer array; for a chain a-b-c where a and b have parity 1 and c has 0,
        // starting at a gives {a, b}.
        for (int i = 0; i < retval.length; i++)
            retval = findChiralAtoms(i, dg, retval, ctab);
        return retval;
    }

    /*
     * Returns a vector with int arrays, each has indexes of a chain of
     * atoms having parity connected by their neighbor atoms having parity.
     */
    Vector findChiralClusters(int[] parities) {
        // Partitions all atoms with parity 1 or 2 into connected clusters, each grown
        // breadth-first as in the static version.
        Vector retval = new Vector();
        int[] dg = new int[mol.getAtomCount()];
        //dg value will be the number of neighbors having parity (or -1)
        for (int i = 0; i < dg.length; i++) {
            if (parities[i] > 0 && parities[i] != 3) {

                int cnt = 0;
                for (int j = 0; j < ctab[i].length; j++)
                    if (parities[ctab[i][j]] > 0) cnt++;
                dg[i] = cnt;
            } else {
                dg[i] = -1;
            }
        }

        int idx;
        // findMaxNu picks the untaken atom with the most stereo neighbours, lowest index on ties,
        // and returns -1 once every atom is taken.
        while ((idx = findMaxNu(dg)) > -1) {
            dg[idx] = -1;

            int[] txt  = new int[1];
            txt[0] = idx;
            for (int j = 0; j < txt.length; j++) {
                txt = findChiralAtoms(j, dg, txt, ctab);
            }

            retval.addElement(txt);
        }
        return retval;
    }

    /**
     * Appends the untaken neighbours of retval[j] and marks them taken; the first pass only counts
     * them so the new array can be sized exactly.
     */
    static int[] findChiralAtoms(int j, int[] dg, int[] retval, int[][] ctab) {
        int atomIdx = retval[j];

        int cnt = 0;
        for (int k = 0; k < ctab[atomIdx].length; k++) {
            if (dg[ctab[atomIdx][k]] > -1)
                ++cnt;
        }
        int[] temp = new int[retval.length + cnt];
        System.arraycopy(retval, 0, temp, 0, retval.length);
        int off   = retval.length;

        int index = 0;
        for (int k = 0; k < ctab[atomIdx].length; k++) {
            int idx = ctab[atomIdx][k];
            if (dg[idx] > -1) {
                dg[idx] = -1;
                temp[off + index] = idx;
                ++index;
            }
        }
        retval = temp;
        return retval;
    }

    /**
     * An atom of any parity is a bridge atom when at least two of its neighbours have parity above
     * 0, e.g. the carbon between two stereo centres.
     */
    static boolean[] setBridgeAtoms(int[] parities, MoleculeGraph mol) {
        boolean[] bridgeatom = new boolean[mol.getAtomCount()];
        int[][] ctab = mol.getCtab();

        for (int j = 0; j < mol.getAtomCount(); j++) {
            int cnt = 0;
            for (int k = 0; k < ctab[j].length; k++) {
                if (parities[ctab[j][k]] > 0)
                    cnt++;
            }
            if (cnt > 1)
                bridgeatom[j] = true;
        }
        return bridgeatom;
    }

    /**
     * Builds, for each cluster atom, its candidate wedge bonds in order of preference and turns
     * each so the cluster atom is its first atom.
     */
    static MolBond[][] setupStereoBonds(int[] atom, boolean[] bridge, boolean[] canhaveparity, int[] ringCounts, int[] atomInSmallestRing, int[] parities, boolean[] bondReversed, boolean[] zerochps, MoleculeGraph mol, int[][] ctab, int[][] btab, boolean useOnlyFirstAtom) {
        MolBond[][] stbonds = new MolBond[atom.length][]; //return value

        // Shared across the cluster so a bond joining two cluster atoms is claimed only by the
        // first of them.
        boolean[] ok = new boolean[mol.getBondCount()]; //helper array
        for (int j = 0; j < atom.length; j++) {
            MolAtom atomj    = mol.getAtom(atom[j]);
            int[] l          = ctab[atom[j]];

            int ocnt         = 0;
            int[] selected   = new int[atomj.getBondCount()];
            int transientcnt = 0;
            // Candidates are single bonds not yet claimed and, without the first-atom rule, not
            // leading to an atom with requested parity 3; transientcnt counts neighbours outside
            // rings.
            for (int k = 0; k < l.length; k++) { //for all bonds
                int bond = btab[atom[j]][l[k]];
                if (atomj.getBond(k).getType() == 1 && !ok[bond]
                    && (useOnlyFirstAtom || parities[l[k]] != 3)) {
                    selected[ocnt++] = k;
                    ok[bond] = true;
                }
                if (ringCounts[l[k]] == 0)
                    transientcnt++;
            }

            // Trims the candidate list to the bonds actually selected.
            int[] stereobond = new int[ocnt];
            System.arraycopy(selected, 0, stereobond, 0, stereobond.length);

            // bonds are ordered by preference for holding the wedge
            int newo = rearrangeBondToTerminal(mol, stereobond, 0, atomj, l, canhaveparity);
            // Each rearrange step sorts only the bonds from the returned start onwards and returns
            // the end of its preferred group: terminal ligands, non-ring ligands by atomic number,
            // bridge ligands, smallest-ring ligands, then the rest by atomic number.
            newo = rearrangeBondBasedOnAtno(mol, stereobond, newo, atomj, l, canhaveparity, ringCounts, true, useOnlyFirstAtom);
            newo = rearrangeBridgeBond(mol, stereobond, newo, atomj, l, canhaveparity, bridge);
            newo = rearrangeSmallestRingBond(mol, stereobond, newo, atomj, l, canhaveparity, atomInSmallestRing);
            rearrangeBondBasedOnAtno(mol, stereobond, newo, atomj, l, canhaveparity, ringCounts, false, useOnlyFirstAtom);

            // Making the cluster atom the first atom lets the wedge count for it; swapBond flips
            // up and down so the drawing keeps its meaning and records the reversal.
            for (int k = 0; k < stereobond.length; k++) { //add stereobonds to the stereoatom
                int bidx     = stereobond[k]; //index of bond inside the atom
                MolBond b    = atomj.getBond(bidx);
                int bond     = l[bidx];
                swapBond(atomj, b, btab[atom[j]][bond], bondReversed);
            }

            MolBond[] stbond = new MolBond[stereobond.length];

            for (int k = 0; k < stereobond.length; k++) {
                stbond[k] = atomj.getBond(stereobond[k]);
            }
            stbonds[j] = stbond;
            // A second wedge is wanted for a four-ligand atom whose requested parity is not 3 and
            // that has at least two neighbours outside rings.
            zerochps[j] = (parities[atom[j]] != 3) && (l.length == 4) && (transientcnt > 1);
        }

        return stbonds;
    }

    /**
     * Recursive backtracking: the wedges of atom atomindex are stepped until atoms 0 to atomindex
     * all match, then the next atom is solved; if that fails, this atom steps on and the deeper
     * atoms are tried again.
     */
    static boolean setStereoAtoms(MolBond[][] stbonds, int[] atom, int atomindex, int[] parities, MoleculeGraph mol, boolean[] hasWedge) {
        MolBond[] stbond = stbonds[atomindex];
        boolean success = true;
        while (true) {
            if (!parityCheck(atomindex, atom, parities, mol)) {
                // MolBond.stepWedge on the array advances the combined wedge state of the atom's
                // candidate bonds and reports false once all states are used.
                if (!MolBond.stepWedge(stbond)) {
                    hasWedge[atom[atomindex]] = false;
                    return false;
                }
                hasWedge[atom[atomindex]] = true;
                continue;
            }
            // The last atom of the cluster ends the recursion with success.
            if (atomindex + 1 < atom.length) {
                success = setStereoAtoms(stbonds, atom, atomindex + 1, parities, mol, hasWedge);
                if (!success) {
                    if (!MolBond.stepWedge(stbond)) {
                        hasWedge[atom[atomindex]] = false;
                        return false;
                    }
                    hasWedge[atom[atomindex]] = true;
                }
            }
            if (success) {
                return true;
            }
        }
    }

    /**
     * For each atom marked in zerochps whose first candidate bond has a wedge and second has none,
     * steps the second bond until the atoms up to it still match; the result is the conjunction of
     * all such attempts.
     */
    static boolean setupSecondWedge(boolean[] zerochps, MolBond[][] stbonds, int[] atoms, int[] parities, boolean[] bondReversed, MoleculeGraph mol) {

        boolean success = true;
        for (int i = atoms.length - 1; i >= 0; i--) {
            if (zerochps[i]) {
                MolBond[] bond = stbonds[i];
                if (bond.length > 1) {
                    MolBond bond1 = bond[0];
                    MolBond bond2 = bond[1];
                    if (((bond1.getFlags() & STEREO1_MASK) != 0) && ((bond2.getFlags() & STEREO1_MASK) == 0)) {
                        // The bond index is taken from the graph so swapBond records the reversal
                        // at the right position.
                        int bond2idx = mol.indexOf(bond2);
                        swapBond(mol.getAtom(atoms[i]), bond2, bond2idx, bondReversed);
                        boolean stepped;
                        boolean car;
                        do {
                            stepped = bond2.stepWedge();
                            car = parityCheck(i, atoms, parities, mol);
                        } while (stepped && !car);
                        success &= car;
                    }
                }
            }
        }

        return success;
    }


    /**
     * Function returns the chirality of the atom with index <code>atomIdx</code>.
     *
     * @param atomIdx the index of the atom in the molecule
     * @return the chirality value, 0 if the atom is not a chiral center
     */
    int getChirality(int atomIdx) {
        // Below four atoms nothing is cached, so 0 is reported.
        if (mol.getAtomCount() < 4)
            return 0;
        if (mol.getDim() != 2) {
            return chiralcenter[atomIdx] ? chiralityCalculation(atomIdx) : 0;
        } else { //2D
            // A 2D chiral centre without wedges is unspecified, so 3 is reported without computing
            // anything.
            return chiralcenter[atomIdx] ? (hasWedge[atomIdx] ? chiralityCalculation(atomIdx)
                                            : 3) : 0;
        }
    }

    /**
     * Function sets the chirality of an atom by setting the corresponding parity.
     */
    boolean setChirality(int atomIdx, int newChirality) {

        // Maps a chirality request onto parity requests, checking the resulting chirality after
        // each attempt.
        int oldChirality = getChirality(atomIdx);

        if (mol.getDim() <= 2) {
            if (oldChirality == newChirality)
                return true;

            // Requests with exactly one of the bits 8 and 16 set go through parity; 24 and
            // requests without those bits are passed directly as a parity value.
            if ((newChirality & 0x18) != 0 && newChirality != 24) {
                int parity = getParity(atomIdx);
                boolean success;
                // Switching between the two specified chiralities flips the parity, 1 to 2 or 2 to
                // 1, via xor with 3.
                if ((oldChirality & 0x18) != 0) {
                    success = setParity(atomIdx, parity ^ 3);
                } else {
                    // From an unspecified state parity 1 is tried first and parity 2 if the
                    // chirality still differs.
                    success = setParity(atomIdx, 1);
                    if (getChirality(atomIdx) != newChirality) {
                        success = setParity(atomIdx, 2);
                    }
                }
                // A chirality that could not be reached leaves the atom with parity 0 and reports
                // failure.
                if (getChirality(atomIdx) != newChirality) {
                    setParity(atomIdx, 0);
                    success = false;
                }
                return success;
            } else {
                return setParity(atomIdx, newChirality);
            }
        } else {
            return false;
        }
    }

    /**
     * Calculates the chirality of an atom of the given molecule.
     *
     * @param mol the molecule
     * @param atomIdx the index of the atom
     * @param ligandOrder order values used in the CIP ordering
     * @param ringCounts number of rings of each atom
     * @param useWedges whether only the wedges starting at the atom are considered
     * @param useLigandOrder whether <code>ligandOrder</code> is used
     * @return the chirality value
     */
    static int getLocalChirality(MoleculeGraph mol, int atomIdx, int[] ligandOrder, int[] ringCounts, boolean useWedges, boolean useLigandOrder) {
        // Static counterpart of chiralityCalculation for one atom, without the invariant
        // refinement used for atoms with equal ligands.
        MolAtom atom = mol.getAtom(atomIdx);
        int dim = mol.getDim();
        int[] idx = mol.getCtab()[atomIdx];
        int[] order = null;
        // In 2D without a wedge the order stays null, which calculateChiralirtyFromOrder turns
        // into 0.
        if ((dim == 2 && atom.hasWedgedBond()) || (dim != 2)) {
            if (useLigandOrder) {
                order = orderCIPRules(idx, atomIdx, mol, ligandOrder, null);
            } else {
                order = orderCIPRules(idx, atomIdx, mol, null, null);
            }
        }
        return calculateChiralirtyFromOrder(order, dim, mol, atomIdx, idx, ringCounts, useWedges);
    }

    /**
     * Fills the whole chirality array on first use after each invalidation, then answers from it.
     */
    private int chiralityCalculation(int atomIdx) {
        if (!chiralityCalculated) {
            // Contracted groups are opened before cloning so the aromatized clone sees the
            // expanded structure; they are closed again at the end.
            if (arommol == null) {
                openSgroups(mol);
                arommol = (MoleculeGraph) mol.clone();
                arommol.aromatize();
            }

            int maxatomcnt = mol.getAtomCount();
            int[] gr    = new int[maxatomcnt];
            // gcnt is the number of distinct invariant values, needed later by addChiralityToGrinv
            // to detect when refinement stops.
            int gcnt = arommol.getGrinv(gr, 9);

            int[] temp = new int[maxatomcnt];
            int[] temp2 = new int[maxatomcnt];
            int temp2cnt = 0;
            int tempcnt = 0;

            // Chiral centres passing the bond test are split into those whose ligands all differ
            // in invariant and those with at least two equal ones.
            for (int i = 0; i < maxatomcnt; i++) {
                if (chiralcenter[i] && bondConditionForParity(arommol.getAtom(i))) {
                    if (hasEqualGriv(ctab[i], gr))
                        temp2[temp2cnt++] = i;
                    else
                        temp[tempcnt++] = i;
                }
            }
            int[] atomwithdiffs = new int[tempcnt];
            System.arraycopy(temp, 0, atomwithdiffs, 0, tempcnt);
            int[] atomwithsames = new int[temp2cnt];
            System.arraycopy(temp2, 0, atomwithsames, 0, temp2cnt);

            int dim = mol.getDim();
            int[] idx;
            int[] order;
            for (int i = 0; i < atomwithdiffs.length; i++) {
                int atom = atomwithdiffs[i];
                idx = ctab[atom];
                order = null;
                if ((dim == 2 && hasWedge[atom]) || (dim != 2)) {
                    order = orderCIPRules(idx, atom, arommol, null, null);
                }
                // A ligand order that cannot be completed gives 0, which is stored as 3 so the
                // atom reads as unspecified.
                int res = calculateChiralirtyFromOrder(order, dim, arommol, atom, idx, ringCount, useOnlyFirstAtom);
                chirality[atom] = (res == 0) ? 3 : res;
            }

            // atoms with equal neighbors are calculated with chirality added to the graph invariants
            if ((atomwithdiffs.length > 0) && (atomwithsames.length > 0)) {
                // Only when some centres are known and some are tied are the invariants refined by
                // the known chiralities; the tied atoms whose ligands now differ are ordered with
                // chirality as an extra ranking key.
                addChiralityToGrinv(chirality, gr, gcnt, arommol);

                for (int i = 0; i < atomwithsames.length; i++) {
                    int atom = atomwithsames[i];
                    idx = ctab[atom];
                    int res = 0;
                    if (!hasEqualGriv(idx, gr)) {
                        order = null;
                        if ((dim == 2 && hasWedge[atom]) || (dim != 2)) {
                            order = orderCIPRules(idx, atom, arommol, chirality, null);
                        }
                        res = calculateChiralirtyFromOrder(order, dim, arommol, atom, idx, ringCount, useOnlyFirstAtom);
                    }
                    chirality[atom] = (res == 0) ? 3 : res;
                }
            }
            closeSgroups(mol);
            // The clone is dropped after use, so every recalculation clones and aromatizes again.
            arommol = null; //memory free
        }
        chiralityCalculated = true;
        return chirality[atomIdx];
    }

    /**
     * Refines grinv in place by folding in chirality 8 or 16 and returns the final number of
     * distinct classes.
     */
    static int addChiralityToGrinv(int[] chirality, int[] grinv, int grinvcount, MoleculeGraph mol) {
        int atomcnt = grinv.length;
        long[] uniques = new long[atomcnt];
        int diffGrinvCnt = 0;
        int newDiffGrinvCnt = grinvcount;
        int[] beColored = new int[atomcnt];
        for (int i = 0; i < atomcnt; i++)
            if (chirality[i] == 8 || chirality[i] == 16) {
                // Chiral atoms are marked 11 when their neighbours differ in invariant and 1
                // otherwise; GraphInvariants uses these marks to decide whether stereo still
                // matters.
                if (GraphInvariants.hasDiffGrinvNeighbors(mol, i, grinv))
                    beColored[i] = 11;
                else
                    beColored[i] = 1;
            }

        // Repeats until the class count stops changing or GraphInvariants reports that stereo no
        // longer helps.
        while (diffGrinvCnt != newDiffGrinvCnt && GraphInvariants.consideringStereoMakesSense(mol, grinv, beColored)) {
            GraphInvariants.updateStereoWithNewGrinv(mol, grinv, beColored);

            for (int i = 0; i < mol.getAtomCount(); i++) {
                if (grinv[i] != -1) {
                    int color = chirality[i];
                    int thp = 0;
                    if (color == 16)
                        thp = 1;
                    else if (color == 8)
                        thp = 2;
                    // The key is the invariant times 100 plus 0, 1 for chirality 16 or 2 for
                    // chirality 8; two atoms with invariant 5 and chiralities 16 and 8 get keys
                    // 501 and 502 and so separate ranks.
                    uniques[i] = (grinv[i] * 100 + thp);
                }
            }

            diffGrinvCnt = newDiffGrinvCnt;
            newDiffGrinvCnt = GraphInvariants.makeRanks(mol.getCtab(), uniques, grinv, true);
        }

        return newDiffGrinvCnt;
    }


    /**
     * This function calculates E/Z stereo-parity. This based on {@link Parity#orderCIPRules}.
     * This function creates clone of the molecule.
     */
    private static final int ezCalculation(int bondIdx, MoleculeGraph mol, int[] ez) {
        // Works on an aromatized clone so the caller's graph is not changed by aromatize.
        MoleculeGraph aromMol = (MoleculeGraph) mol.clone();
        aromMol.aromatize();

        int bondcnt  = aromMol.getBondCount();
        int atomcnt  = aromMol.getAtomCount();
        int[][] ctab = aromMol.getCtab();
        int[] gr     = new int[atomcnt];
        aromMol.getGrinv(gr, 9);

        boolean[] infcheck = new boolean[2];

        // idxdouble collects bonds whose both ends have distinguishable ligands; ereszdouble
        // collects the remaining qualifying bonds, which need E/Z values of other bonds to break
        // ties.
        int[] idxdouble = new int[bondcnt];
        int[] ereszdouble = new int[bondcnt];

        int doublecnt = 0;
        int ereszcnt  = 0;
        int[] ringSizeInc = aromMol.getSmallestRingSizeForIdx();
        for (int i = 0; i < bondcnt; i++) {
            MolBond db  = aromMol.getBond(i);
            int checker = db.getType();
            // Only bond types 2, 4 and 7 are examined.
            if ((checker != 2) && (checker != 4) && (checker != 7))
                continue;

            infcheck[0] = false;
            infcheck[1] = false;
            MolAtom second1 = db.getAtom1();
            MolAtom second2 = db.getAtom2();
            int a1 = aromMol.indexOf(second1);
            int a2 = aromMol.indexOf(second2);
            int ringSize1 = ringSizeInc[a1];
            int ringSize2 = ringSizeInc[a2];

            // Both end atoms must pass the ligand test, and at least one end must lie outside
            // rings or in a smallest ring of eight or more atoms.
            if (checkLigandAndBonds(second1, ctab[a1], 0, infcheck, gr)
                && checkLigandAndBonds(second2, ctab[a2], 1, infcheck, gr)
                && (ringSize1 == 0 || ringSize1 >= MIN_RING_SIZE_FOR_TRANS_DB || ringSize2 == 0 || ringSize2 >= MIN_RING_SIZE_FOR_TRANS_DB)) {
                if (infcheck[0] && infcheck[1])
                    idxdouble[doublecnt++] = i;
                else
                    ereszdouble[ereszcnt++] = i;
            }
        }

        int[] final1 = new int[doublecnt];
        System.arraycopy(idxdouble, 0, final1, 0, doublecnt);
        int[] final2 = new int[ereszcnt];
        System.arraycopy(ereszdouble, 0, final2, 0, ereszcnt);

        // Per-atom E/Z values of the solved bonds, used as an extra ranking key for the tied
        // bonds.
        int atoms[] = new int[atomcnt];
        for (int j = 0; j < final1.length; j++) {
            int bond = final1[j];
            MolBond db = aromMol.getBond(bond);
            int atom1 = aromMol.indexOf(db.getAtom1());
            int atom2 = aromMol.indexOf(db.getAtom2());
            // The top-ranked ligand on each side, excluding the partner atom, defines the geometry
            // passed to getStereo2.
            MolAtom ligand1 = getCTLigand(atom1, ctab[atom1], atom2, aromMol, null);
            if (ligand1 != null) {
                MolAtom ligand2 = getCTLigand(atom2, ctab[atom2], atom1, aromMol, null);
                if (ligand2 != null) {
                    int st = (aromMol.getStereo2(db, ligand1, ligand2));
                    ez[bond] = st;
                    atoms[atom1] = st;
                    atoms[atom2] = st;
                }
            }
        }

        // bonds with equal ligands are calculated using the E/Z values found above
        if (final1.length > 0) {
            // The tied bonds are handled only when at least one bond was solved in the first pass,
            // since their ranking needs those values.
            for (int j = 0; j < final2.length; j++) {
                int bond = final2[j];
                MolBond db = aromMol.getBond(bond);
                int atom1 = aromMol.indexOf(db.getAtom1());
                int atom2 = aromMol.indexOf(db.getAtom2());
                MolAtom ligand1 = getCTLigand(atom1, ctab[atom1], atom2, aromMol, atoms);
                if (ligand1 != null) {
                    MolAtom ligand2 = getCTLigand(atom2, ctab[atom2], atom1, aromMol, atoms);
                    if (ligand2 != null)
                        ez[bond] = aromMol.getStereo2(db, ligand1, ligand2);
                }
            }
        }

        // Bonds not determined keep 0 in ez.
        return ez[bondIdx];
    }

    /**
     * Accepts an end atom of a double bond with two or three neighbours and at most one bond of
     * type 2 or higher; infcheck[where] is set when that end has distinguishable ligands.
     */
    static final boolean checkLigandAndBonds(MolAtom second, int[] idx, int where, boolean[] infcheck, int[] gr) {
        int ligandcnt = idx.length;

        if (ligandcnt < 2 || ligandcnt > 3)
            return false;

        // With only two neighbours there is just one ligand besides the partner, so that end
        // counts as distinguishable.
        if (ligandcnt == 2)
            infcheck[where] = true;
        int[] ligands = new int[2];
        int ligandcntreal   = 0;
        int doublebondcount = 0;
        for (int i = 0; i < ligandcnt; i++) {
            MolBond bond = second.getBond(i);
            if (bond.getType() < 2) {
                // With three neighbours, a query ligand makes the end undeterminable.
                if (ligandcnt > 2) {
                    MolAtom atomi = second.getLigand(i);
                    int atno      = atomi.getAtno();
                    if (atomi.isQuery() ||
                        (atno == ATOM_LIST) || (atno == ATOM_NOTLIST) ||
                        (atno == ATOM_ANY) || (atno == ATOM_HETERO) || (atno == ATOM_RGROUP))
                        return false;
                }
                // Invariant values of the single-bonded ligands fill at most the two slots.
                ligands[ligandcntreal++] = gr[idx[i]]; // grinv values
            } else {
                ++doublebondcount;
            }
        }
        if (doublebondcount > 1)
            return false;

        // Two single-bonded ligands with different invariants make the end distinguishable; an
        // already set flag stays set.
        infcheck[where] |= (ligands[0] != ligands[1]);
        return true;
    }

    /**
     * Returns the ligand of atom <code>where</code> with the highest CIP priority,
     * not counting the atom <code>who</code>.
     * @param where the index of the double bond atom
     * @param idx the ligand indexes of the atom
     * @param who the index of the other atom of the double bond
     * @param mol the molecule
     * @param gr E/Z values of the atoms used in the CIP ordering, or null
     * @return the ligand or null if the ligands can't be ordered
     */
    static final MolAtom getCTLigand(int where, int[] idx, int who, MoleculeGraph mol, int[] gr) {
        if (idx.length == 2) {
            // With two neighbours the ligand other than the partner is the only choice.
            int ligand = idx[0] == who ? idx[1] : idx[0];
            return mol.getAtom(ligand);
        }

        int[] ligands = new int[2];
        int c = 0;

        // Assumes exactly three neighbours, one of which is the partner atom.
        for (int j = 0; j < 3; j++) {
            int ligand = idx[j];
            if (ligand != who)
                ligands[c++] = ligand;
        }
        int[] grin = orderCIPRules(ligands, where, mol, null, gr);
        if (grin != null) {
            // The ligand with the lowest order value is taken.
            int minidx = minimumOf(grin);
            return mol.getAtom(ligands[minidx]);
        } else {
            return null;
        }
    }


    /**
     * Converts a ligand order into a chirality code: low-bit parity 1 becomes 8, 2 becomes 16, 3
     * and 0 stay, and bit 4 is carried over; for example 2 | 4 becomes 20.
     */
    static int calculateChiralirtyFromOrder(int[] idx, int dim, MoleculeGraph mol, int atom, int[] ibal, int[] ringCount, boolean useWedges) {
        // A null or tied order gives 0, meaning the atom cannot be assigned.
        if (!allDifferentIn(idx))
            return 0;

        int res;
        if (dim < 2) {  //the parity flags of the atom are used
            int[] grinvTemp = new int[ibal.length];

            for (int j = 0; j < ibal.length; j++) {
                MolAtom currentLigand = mol.getAtom(ibal[j]);
                // Hydrogens and lone pairs get fixed large keys and other ligands their atom
                // index, so sorting the keys descending puts the CIP order values into a fixed
                // ligand sequence.
                grinvTemp[j] = isHydrogen(currentLigand) ? H_ORDER : currentLigand.getAtno() == LP ? LP_ORDER : ibal[j];
            }

            sort(grinvTemp, idx);

            int parity = mol.getAtom(atom).getFlags() & 7;

            // paritySign gives the sign of the permutation of the order values; a negative sign
            // swaps the stored parity 1 and 2 via xor with 3.
            int ibali = ibal.length != 4 ? -1 : idx[3];
            int paritysig = MolAtom.paritySign(idx[0], idx[1], idx[2], ibali);
            int prepar = (paritysig < 0) ? parity ^ 3 : parity;
            res = (prepar == 0) ? 3 : prepar;

        } else {
            int b4;
            int ibal4;
            if (ibal.length == 4) {
                b4 = ibal[3];
                ibal4 = idx[3];
            } else {
                b4 = -1;
                // Three-ligand atoms have an implicit fourth position, ranked as a lone pair for S
                // or P of sulfoxide type and as hydrogen otherwise.
                ibal4 = isSulfoxideType(mol.getAtom(atom)) ? LP_ORDER : H_ORDER;
            }

            res = stereoCalculation(mol, atom, ibal[0], ibal[1], ibal[2], b4, idx[0], idx[1], idx[2], ibal4, ringCount, useWedges);
        }

        int stereoparity = res & 0x3;
        stereoparity = (stereoparity == 1 ? 8 : (stereoparity == 2 ? 16 : stereoparity));
        res = stereoparity | (res & 0x4);
        return res;
    }

    /**
     * Parity from coordinates and wedges for one atom: ligand indexes serve as order values except
     * hydrogens and lone pairs, which get H_ORDER and LP_ORDER; atoms with fewer than three or
     * more than four neighbours give 0.
     */
    static int parity3D(MoleculeGraph mol, MolAtom atom, int[] ringCounts, boolean useWedges) {
        int atomIdx = mol.indexOf(atom);

        int[] ligs = mol.getCtab()[atomIdx];
        int lig0;
        int iatomx;
        if (ligs.length == 4) {
            MolAtom ligand = mol.getAtom(ligs[3]);
            lig0 = isHydrogen(ligand) ? H_ORDER : ligand.getAtno() == LP ? LP_ORDER : ligs[3];
            iatomx = ligs[3];
        } else if (ligs.length != 3) {
            return 0;
        } else {
            // With three ligands the centre itself becomes the reference point and the implicit
            // fourth ligand gets the lone-pair or hydrogen order.
            lig0 = isSulfoxideType(atom) ? LP_ORDER : H_ORDER;
            iatomx = -1;
        }
        MolAtom ligand = mol.getAtom(ligs[0]);
        int lig3 = isHydrogen(ligand) ? H_ORDER : ligand.getAtno() == LP ? LP_ORDER : ligs[0];

        ligand = mol.getAtom(ligs[1]);
        int lig1 = isHydrogen(ligand) ? H_ORDER : ligand.getAtno() == LP ? LP_ORDER : ligs[1];

        ligand = mol.getAtom(ligs[2]);
        int lig2 = isHydrogen(ligand) ? H_ORDER : ligand.getAtno() == LP ? LP_ORDER : ligs[2];

        return stereoCalculation(mol, atomIdx, ligs[0], ligs[1], ligs[2], iatomx, lig3, lig1, lig2, lig0, ringCounts, useWedges);
    }

    /**
     * Same as the static version but reads the cached hydrogen, lone-pair and coordinate arrays;
     * icoeff is three times the index of the reference atom, e.g. 15 for atom 5.
     */
    private int parity3D(int atomIdx) {
        int lig0;
        int iatomx;
        int icoeff;    //position in the xyz array
        int[] ligs    = ctab[atomIdx];
        if (ligs.length == 4) {
            lig0 = isHydrogen[ligs[3]] ? H_ORDER : isLP[ligs[3]] ? LP_ORDER : ligs[3];
            iatomx = ligs[3];
            icoeff = (ligs[3] << 1) + (ligs[3]);
        } else if (ligs.length != 3) {
            return 0;
        } else {
            lig0 = isSulfoxideType(mol.getAtom(atomIdx)) ? LP_ORDER : H_ORDER;
            iatomx = -1;
            icoeff = (atomIdx << 1) + (atomIdx);
        }
        int lig3 = isHydrogen[ligs[0]] ? H_ORDER : isLP[ligs[0]] ? LP_ORDER : ligs[0];
        int lig1 = isHydrogen[ligs[1]] ? H_ORDER : isLP[ligs[1]] ? LP_ORDER : ligs[1];
        int lig2 = isHydrogen[ligs[2]] ? H_ORDER : isLP[ligs[2]] ? LP_ORDER : ligs[2];
        return stereoCalculation(atomIdx, ligs[0], ligs[1], ligs[2], iatomx, lig3, lig1, lig2, lig0, icoeff);
    }

    /**
     * Collects coordinates from the cached xyz array and the wedge state of each bond as seen from
     * the centre, then evaluates the determinant.
     */
    private int stereoCalculation(int atom, int t1, int t2, int t3, int t4,
                                  int t1order, int t2order, int t3order, int t4order, int posidx) {
        MolAtom atomat = mol.getAtom(atom);
        int dim = mol.getDim();

        int[] ll = ctab[atom];
        int[] ibal   = btab[atom];
        double x = xyz[posidx];
        double y = xyz[posidx + 1];
        double z = xyz[posidx + 2];
        int c1 = (ll[0] << 1) + ll[0];
        double x1 = xyz[c1];
        double y1 = xyz[c1 + 1];
        double z1 = xyz[c1 + 2];
        int c2 = (ll[1] << 1) + ll[1];
        double x2 = xyz[c2];
        double y2 = xyz[c2 + 1];
        double z2 = xyz[c2 + 2];
        int c3 = (ll[2] << 1) + ll[2];
        double x3 = xyz[c3];
        double y3 = xyz[c3 + 1];
        double z3 = xyz[c3 + 2];
        double px = 0;
        double py = 0; //0 value is dummy, if ligands size less than 4

        int[] stereos = new int[4];

        // A wedge starting at the other atom is ignored under the first-atom rule, and a wavy bond
        // starting at the other atom is ignored in any case.
        for (int i = 0; i < 3; i++) {
            MolBond bond1 = mol.getBond(ibal[ll[i]]);
            stereos[i] = bond1.getStereo1(atomat);
            if ((useOnlyFirstAtom || stereos[i] == BOND_EITHER) && bond1.getAtom1() != atomat) {
                stereos[i] = BOND_ANY;
            }
        }

        // stereos[3] is -1 for atoms with only three ligands, so it never counts as a wedge.
        if (ll.length == 4) {
            MolBond bond1 = mol.getBond(ibal[ll[3]]);
            stereos[3] = bond1.getStereo1(atomat);
            if ((useOnlyFirstAtom || stereos[3] == BOND_EITHER) && bond1.getAtom1() != atomat) {
                stereos[3] = BOND_ANY;
            }
        } else
            stereos[3] = -1;

        if (t4 >= 0) {
            int c4 = (ll[3] << 1) + ll[3];
            px = xyz[c4];
            py = xyz[c4 + 1];
        }

        return determinantToParity(dim, atom, t1, t2, t3, t4, t1order, t2order, t3order, t4order, stereos, x1, y1, z1, x2, y2, z2, x3, y3, z3, px, py, x, y, z, mol, ringCount);
    }

    /**
     * Reads coordinates straight from the atoms; the reference point is the fourth ligand when
     * present and the centre otherwise.
     */
    private static int stereoCalculation(MoleculeGraph mol, int atom, int t1, int t2, int t3, int t4,
                                  int t1order, int t2order, int t3order, int t4order, int[] ringCounts, boolean useWedges) {
        MolAtom atomat = mol.getAtom(atom);
        MolAtom pos = t4 == -1 ? atomat : atomat.getLigand(3);

        MolAtom linka1 = atomat.getLigand(0);
        MolAtom linka2 = atomat.getLigand(1);
        MolAtom linka3 = atomat.getLigand(2);

        MolAtom ligandb = t4 >= 0 ? atomat.getLigand(3) : null;

        double x = pos.getX();
        double y = pos.getY();
        double z = pos.getZ();

        double x1 = linka1.getX();
        double y1 = linka1.getY();
        double z1 = linka1.getZ();
        double x2 = linka2.getX();
        double y2 = linka2.getY();
        double z2 = linka2.getZ();
        double x3 = linka3.getX();
        double y3 = linka3.getY();
        double z3 = linka3.getZ();

        double px = ligandb == null ? 0 : ligandb.getX();
        double py = ligandb == null ? 0 : ligandb.getY();

        int dim = mol.getDim();
        MolBond bond;

        int[] stereos = new int[4];
        for (int i = 0; i < 3; i++) {
            bond = atomat.getBond(i);
            stereos[i] = bond.getStereo1(atomat);
            if ((useWedges || stereos[i] == BOND_EITHER) && bond.getAtom1() != atomat) {
                stereos[i] = BOND_ANY;
            }
        }

        if (t4 >= 0) {
            bond = atomat.getBond(3);
            stereos[3] = bond.getStereo1(atomat);
            if ((useWedges || stereos[3] == BOND_EITHER) && bond.getAtom1() != atomat) {
                stereos[3] = BOND_ANY;
            }
        } else
            stereos[3] = -1;

        return determinantToParity(dim, atom, t1, t2, t3, t4, t1order, t2order, t3order, t4order, stereos, x1, y1, z1, x2, y2, z2, x3, y3, z3, px, py, x, y, z, mol, ringCounts);
    }

    /**
     * Decides parity from the sign of the triple product of the vectors from the reference point
     * to the first three ligands, multiplied by the permutation sign of the order values; returns
     * 1 or 2 with flag bit 4 of the atom added, or 3 when undetermined.
     */
    private static int determinantToParity(int dim, int atom, int t1, int t2, int t3, int t4,
                                           int t1order, int t2order, int t3order, int t4order,
                                           int[] stereo, double x1, double y1, double z1,
                                           double x2, double y2, double z2, double x3, double y3, double z3, double px, double py,
                                           double x, double y, double z, MoleculeGraph mol, int[] ringCount) {

        // Bit 4 of the atom flags is copied into every specified result.
        int stereousage = mol.getAtom(atom).getFlags() & 0x04;

        // vectors from the reference point to the ligands
        double px0 = x1 - x;
        // Vectors are taken from the reference point, the fourth ligand or the centre, to ligands
        // 1, 2 and 3.
        double py0 = y1 - y;
        double pz0 = z1 - z;
        double px1 = x2 - x;
        double py1 = y2 - y;
        double pz1 = z2 - z;
        double px2 = x3 - x;
        double py2 = y3 - y;
        double pz2 = z3 - z;

        int upcnt = 0;
        int downcnt = 0;
        if (dim == 2) {
            // wedges give the z coordinates in 2D
            double pz3 = 0;
            // The fourth ligand's wedge gives z = +1 for UP and -1 for DOWN; as vectors are
            // relative to it, each other ligand starts at -pz3 and adds its own wedge, so fourth
            // UP and ligand 0 DOWN give pz0 = -2.
            int st = stereo[3];
            if (t4 >= 0 && st != BOND_ANY) {
                if (st == BOND_UP) {
                    pz3 = 1;
                    upcnt++;
                } else if (st == BOND_DOWN) {
                    pz3 = -1;
                    downcnt++;
                } else if (st == BOND_EITHER) {
                    // Any wavy bond makes the centre unspecified.
                    return 3;
                }
            }
            pz0 = -pz3;
            st = stereo[0];
            if (st != BOND_ANY) {
                if (st == BOND_UP) {
                    pz0 += 1;
                    upcnt++;
                } else if (st == BOND_DOWN) {
                    pz0 -= 1;
                    downcnt++;
                } else if (st == BOND_EITHER) {
                    return 3;
                }
            }
            pz1 = -pz3;
            st = stereo[1];
            if (st != BOND_ANY) {
                if (st == BOND_UP) {
                    pz1 += 1;
                    upcnt++;
                } else if (st == BOND_DOWN) {
                    pz1 -= 1;
                    downcnt++;
                } else if (st == BOND_EITHER) {
                    return 3;
                }
            }
            pz2 = -pz3;
            st = stereo[2];
            if (st != BOND_ANY) {
                if (st == BOND_UP) {
                    pz2 += 1;
                    upcnt++;
                } else if (st == BOND_DOWN) {
                    pz2 -= 1;
                    downcnt++;
                } else if (st == BOND_EITHER) {
                    return 3;
                }
            }
            // With three ligands, two collinear with the centre lie in the drawing plane without
            // depth, so they get the opposite z of the third ligand's wedge; the collinearity
            // tests use exact equality.
            if (t4 < 0) {
                // two ligands in line with the center: the third wedge is taken for them
                if (px0 * py1 == py0 * px1 && px0 * pz1 == pz0 * px1 && pz2 != 0) {
                    pz0 = -pz2;
                    pz1 = -pz2;
                } else if (px0 * py2 == py0 * px2 && px0 * pz2 == pz0 * px2 && pz1 != 0) {
                    pz0 = -pz1;
                    pz2 = -pz1;
                } else if (px1 * py2 == py1 * px2 && px1 * pz2 == pz1 * px2 && pz0 != 0) {
                    pz1 = -pz0;
                    pz2 = -pz0;
                }
            }
            // Without any up or down wedge a 2D drawing carries no stereo information.
            if (upcnt == 0 && downcnt == 0) {
                return 3;
            }
            if (t4 >= 0) {
                // Four wedges of the same direction give no depth difference.
                if (upcnt == 4 || downcnt == 4) {
                    return 3;
                }
                // Mixed wedge sets other than three of one kind are resolved by evaluating the
                // wedges one at a time.
                if (upcnt != 3 && downcnt != 3 && upcnt + downcnt > 1) {
                    return keepOneWedgeOnly(dim, atom, t1, t2, t3, t4, t1order, t2order, t3order, t4order, stereo,
                            x1, y1, z1, x2, y2, z2, x3, y3, z3, px, py, x, y, pz3, mol, ringCount);
                }
            } else if (upcnt != 0 && downcnt != 0) {
                return keepOneWedgeOnly(dim, atom, t1, t2, t3, t4, t1order, t2order, t3order, t4order, stereo,
                        x1, y1, z1, x2, y2, z2, x3, y3, z3, px, py, x, y, pz3, mol, ringCount);
            }
        }

        // n1 and n2 are the cross products v0 x v1 and v0 x v2; l0, l1 and l2 are squared lengths
        // used to scale the flatness test.
        double n1x = py0 * pz1 - pz0 * py1;
        double n1y = pz0 * px1 - px0 * pz1;
        double n1z = px0 * py1 - py0 * px1;
        double n2x = py0 * pz2 - pz0 * py2;
        double n2y = pz0 * px2 - px0 * pz2;
        double n2z = px0 * py2 - py0 * px2;
        double l0 = px0 * px0 + py0 * py0 + pz0 * pz0;
        double l1 = px1 * px1 + py1 * py1 + pz1 * pz1;
        double l2 = px2 * px2 + py2 * py2 + pz2 * pz2;
        // In 3D, if the unit normals n1 and n2 are nearly equal or nearly opposite, within 0.1,
        // the ligands are coplanar and the centre is undetermined.
        if (dim > 2) {
            // planar arrangement of the ligands
            double n1 = Math.sqrt(n1x * n1x + n1y * n1y + n1z * n1z);
            double n2 = Math.sqrt(n2x * n2x + n2y * n2y + n2z * n2z);
            double dx = n1x / n1 - n2x / n2;
            double dy = n1y / n1 - n2y / n2;
            double dz = n1z / n1 - n2z / n2;
            double diff = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if ((diff < Math.abs(diff - 2.0) ? diff : Math.abs(diff - 2.0)) < 0.1) {
                return 3;
            }
        }
        // det is the triple product v0 x v1 . v2; for unit vectors along x, y and z it is +1.
        double det = n1x * px2 + n1y * py2 + n1z * pz2;
        // Scale-free flatness test: the result is 3 when |det| is below 1e-8 times the product of
        // the three vector lengths.
        if (det * det < DET2_THRESHOLD * l0 * l1 * l2) {
            return 3;
        }
        int paritySign = MolAtom.paritySign(t1order, t2order, t3order, t4order);
        if (det < 0.0) {
            paritySign = -paritySign;
        }
        // A positive combined sign gives 2, a negative one 1, and a zero permutation sign 3.
        return paritySign > 0 ? 2 | stereousage : paritySign < 0 ? 1 | stereousage : 3;
    }

    /**
     * Calculates the parity with each wedge alone; if they give different
     * results, wedges of ring bonds are ignored at multiple ring atoms.
     */
    private static int keepOneWedgeOnly(int dim, int atom, int t1, int t2, int t3, int t4,
                                        int t1order, int t2order, int t3order, int t4order,
                                        int[] stereo, double x1, double y1, double z1,
                                        double x2, double y2, double z2, double x3, double y3, double z3, double px, double py,
                                        double x, double y, double z, MoleculeGraph mol, int[] ringCount) {
        // Evaluates each wedge alone (stereo values above 0) and keeps the common result;
        // disagreeing results give 3.
        int[] single = new int[4];
        int[] results = new int[4];
        int cnt = 0;
        if (stereo[0] > 0) {
            single[0] = stereo[0];
            single[3] = 0;
            single[2] = 0;
            single[1] = 0;
            results[cnt++] = determinantToParity(dim, atom, t1, t2, t3, t4, t1order, t2order, t3order, t4order, single,
                    x1, y1, z1, x2, y2, z2, x3, y3, z3, px, py, x, y, z, mol, ringCount);
        }
        if (stereo[1] > 0) {
            single[1] = stereo[1];
            single[3] = 0;
            single[2] = 0;
            single[0] = 0;
            results[cnt++] = determinantToParity(dim, atom, t1, t2, t3, t4, t1order, t2order, t3order, t4order, single,
                    x1, y1, z1, x2, y2, z2, x3, y3, z3, px, py, x, y, z, mol, ringCount);
        }
        if (stereo[2] > 0) {
            single[2] = stereo[2];
            single[3] = 0;
            single[1] = 0;
            single[0] = 0;
            results[cnt++] = determinantToParity(dim, atom, t1, t2, t3, t4, t1order, t2order, t3order, t4order, single,
                    x1, y1, z1, x2, y2, z2, x3, y3, z3, px, py, x, y, z, mol, ringCount);
        }
        if (stereo[3] > 0) {
            single[3] = stereo[3];
            single[2] = 0;
            single[1] = 0;
            single[0] = 0;
            results[cnt++] = determinantToParity(dim, atom, t1, t2, t3, t4, t1order, t2order, t3order, t4order, single,
                    x1, y1, z1, x2, y2, z2, x3, y3, z3, px, py, x, y, z, mol, ringCount);
        }
        // Single-wedge evaluations cannot recurse again, since one wedge never meets the
        // mixed-wedge condition.
        int result = allEquals(results, cnt) ? results[0] : 3;
        // For atoms in more than one ring, wedges on bonds to ring atoms are dropped and the
        // remaining ones evaluated together; if none was dropped, 3 stands.
        if (result == 3 && ringCount != null && ringCount[atom] > 1) {
            single[0] = ringCount[t1] > 0 ? 0 : stereo[0];
            single[1] = ringCount[t2] > 0 ? 0 : stereo[1];
            single[2] = ringCount[t3] > 0 ? 0 : stereo[2];
            single[3] = t4 >= 0 && ringCount[t4] > 0 ? 0 : stereo[3];
            if (single[0] == stereo[0] && single[1] == stereo[1] && single[2] == stereo[2] && single[3] == stereo[3]) {
                return result;
            }
            result = determinantToParity(dim, atom, t1, t2, t3, t4, t1order, t2order, t3order, t4order, single,
                    x1, y1, z1, x2, y2, z2, x3, y3, z3, px, py, x, y, z, mol, ringCount);
        }
        return result;
    }

    /**
     * True when any two of the first three or four ligands share an invariant; needs at least
     * three ligands.
     */
    static boolean hasEqualGriv(int[] idx, int[] grinv) {
        int a0, a1, a2;
        a0 = grinv[idx[0]];
        a1 = grinv[idx[1]];
        a2 = grinv[idx[2]];
        if (idx.length == 4) {
            int a3 = grinv[idx[3]];
            if ((a0 == a3) || (a1 == a3) || (a2 == a3))
                return true;
        }
        return (a0 == a1) || (a0 == a2) || (a1 == a2);
    }

    /**
     * With btab and isRingBond as initMolecule passes them, true only for an atom with four
     * neighbours all joined by ring bonds.
     */
    static boolean spiro(int ai, int[] bal, int[][] ic, boolean[] bugne) {
        int alig = bal.length;
        if (alig != 4)
            return false;
        for (int i = 0; i < alig; i++) {
            if (!bugne[ic[ai][bal[i]]])
                return false;
        }
        return true;
    }

    /**
     * True when at least two ligands are joined by ring bonds and two of those share an invariant.
     */
    private static boolean equalRingGrinv(int atom, int[] ligand, int[][] a, int[] g, boolean[] bugne) {
        int sumbug = 0;
        int alig   = ligand.length;
        for (int i = 0; i < alig; i++) {
            int lig = ligand[i];
            if (bugne[a[atom][lig]])
                ++sumbug;
        }
        if (sumbug < 2)
            return false;
        for (int i = 0; i < alig; i++) {
            int lig = ligand[i];
            if (bugne[a[atom][lig]]) {
                int g0 = g[lig];
                for (int j = i + 1; j < alig; j++) {
                    int lig2 = ligand[j];
                    if (bugne[a[atom][lig2]]) {
                        int g1  = g[lig2];
                        if (g0 == g1)
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compares only the ligands joined by non-ring bonds; initMolecule removes parity from ring
     * atoms for which this is true.
     */
    private static boolean equalChainGrinv(int atom, int[] ligand, int[][] a, int[] g, boolean[] bugne, MoleculeGraph sci) {
        int chainlignum = 0;
        int ali = -1;
        int alig = ligand.length;

        for (int i = 0; i < alig; i++) {
            int lig = ligand[i];
            if (!bugne[a[atom][lig]]) {
                ++chainlignum;
                ali = lig;
            }
        }

        // A ring atom with no chain ligand cannot have equal chain substituents.
        if (chainlignum == 0)
            return false;
        else if (chainlignum == 1) {
            // A single chain ligand counts only when it is an unlabelled hydrogen on an atom with
            // fewer than four neighbours.
            MolAtom atomi = sci.getAtom(ali);
            if (atomi.getAtno() != 1 || atomi.getMassno() != 0)
                return false;
            else if (ligand.length < 4)
                return true;
            else
                return false;
        }

        int l0, l1, l2;
        l0 = ligand[0];
        l1 = ligand[1];
        l2 = ligand[2];

        int r0, r1, r2;
        r0 = a[atom][l0];
        r1 = a[atom][l1];
        r2 = a[atom][l2];

        int g0, g1, g2;
        g0 = g[l0];
        g1 = g[l1];
        g2 = g[l2];

        // With four ligands the fourth is compared with each of the others first, then the first
        // three among themselves, each pair needing both bonds outside rings.
        if (alig == 4) {
            int l3 = ligand[3];
            int r3 = a[atom][l3];
            int g3 = g[l3];
            if (g0 == g3 && !bugne[r0] && !bugne[r3] || g1 == g3 && !bugne[r1] && !bugne[r3]
                   || g2 == g3 && !bugne[r2] && !bugne[r3])
                return true;
        }
        return g0 == g1 && !bugne[r0] && !bugne[r1] || g0 == g2 && !bugne[r0] && !bugne[r2]
               || g1 == g2 && !bugne[r1] && !bugne[r2];
    }

    /**
     * Drops the cached arrays before initMolecule so nothing from a previous molecule survives
     * into the new results.
     */
    private void reset() {
        mol = null;
        xyz = null;
        stereoGrinv = null;
        eqGrinv = null;
        asymmetric = null;
        chiralcenter = null;
        canhaveparity = null;
        hasWedge = null;
        parity0D = null;
        parity3D = null;
        chirality = null;
        ctab = null;
        btab = null;
        chiralityCalculated = false;
        arommol = null;
        ringCount = null;
    }

    /**
     * Calculates the parity related data of the molecule.
     * @param mol the molecule
     */
    private void initMolecule(MoleculeGraph mol) {
        // Must run before any cached getter or setter; everything below fills the per-atom arrays
        // of the working graph in a fixed order.
        reset();

        origmol = mol;
        int dim = mol.getDim();
        bondIndexToExpanded = new int[mol.getBondCount()];
        atomIndexToExpanded = new int[mol.getAtomCount()];
        // The working graph may be an expanded copy, so every later index refers to it and edits
        // reach the original only through copyInfoToOriginal.
        this.mol = expandSgroup(mol, bondIndexToExpanded, atomIndexToExpanded);

        int maxatomcnt = this.mol.getAtomCount();
        int bondcnt = this.mol.getBondCount();

        // Below four atoms no centre is possible; only an empty 0D parity array is made, and the
        // getters guard on atom count.
        if (maxatomcnt < 4) {
            if (dim == 0) {
                parity0D = new int[maxatomcnt];
            }
            lastGrinvCC = origmol.getGrinvCC();

            return;
        }
        int[] snodim = new int[maxatomcnt]; //dim 0 parities saved before modifying
        if (dim == 0) {

            for (int atom = 0; atom < maxatomcnt; atom++) {
                snodim[atom] = this.mol.getAtom(atom).getFlags() & 7;
            }
            parity0D = new int[maxatomcnt];
        }
        asymmetric = new boolean[maxatomcnt];
        chiralcenter = new boolean[maxatomcnt];
        canhaveparity = new boolean[maxatomcnt];
        eqGrinv = new boolean[maxatomcnt];
        ctab = this.mol.getCtab();
        btab = this.mol.getBtab();

        // Each listed ring is walked as consecutive atom pairs, the last pair wrapping to the
        // first atom, e.g. atom 5 with atom 0 in a six-ring.
        Gearch ringsInfo = this.mol.smol().gearch();
        ringCount = new int[maxatomcnt];
        isRingBond = new boolean[bondcnt];
        atomInSmallestRing = new int[maxatomcnt];
        int[] bondRingMinSize = new int[bondcnt];
        int sssropt = ringsInfo.getSSSRCount();
        for (int i = 0; i < sssropt; i++) {
            int ringbondcnt = ringsInfo.getSSSRAtomCount(i);
            for (int j = 0; j < ringbondcnt; j++) {
                int begatom  = ringsInfo.getSSSRAtom(i, j);
                int endatom  = ringsInfo.getSSSRAtom(i, (j + 1) % ringbondcnt);
                // Only the first ring containing an atom or bond sets its ring size.
                if (ringCount[begatom] == 0)
                    atomInSmallestRing[begatom] = ringbondcnt;
                ringCount[begatom]++;

                int bond = btab[begatom][endatom];
                isRingBond[bond] = true;
                if (bondRingMinSize[bond] == 0)
                    bondRingMinSize[bond] = ringbondcnt;
            }
        }
        stereoGrinv = new int[maxatomcnt];
        this.mol.getGrinv(stereoGrinv, 3);

        if (dim != 0) {
            hasWedge = new boolean[maxatomcnt];
            isHydrogen = new boolean[maxatomcnt];
            isLP = new boolean[maxatomcnt];
            // Three coordinates per atom, so n atoms need 3n slots.
            xyz = new double[(maxatomcnt << 1) + maxatomcnt];
            parity3D = new int[maxatomcnt];
        }

        chirality = new int[maxatomcnt];

        boolean[] nega = new boolean[maxatomcnt];

        // Decides for each atom whether it could have parity and whether its ligands are all
        // distinguishable.
        for (int i = 0; i < maxatomcnt; i++) {
            MolAtom atoma = this.mol.getAtom(i);
            int atno      = atoma.getAtno();

            int hcnt  = 0;
            int[] a   = ctab[i];
            int alen  = a.length;
            for (int j = 0; j < alen; j++) {
                MolAtom ati = this.mol.getAtom(a[j]);
                if (ati.getAtno() == 1 && ati.getMassno() == 0)
                    hcnt++;
            }

            int hcnt2 = atoma.getImplicitHcount();

            // Three-coordinate sulfur counts a fourth position, so S with three neighbours meets
            // the four-position rule.
            boolean sulf = (atno == 16) && (a.length == 3);
            // Four positions are needed, counting explicit ligands and implicit hydrogens: C with
            // three neighbours and one implicit H gives 3 + 1 = 4.
            boolean couldHaveParity = (hcnt + hcnt2 < 2) && alen + hcnt2 + (sulf ? 1 : 0) == 4 && bondConditionForParity(atoma);

            // Ring nitrogens passing checkFixedN can have parity even when the four-position test
            // fails.
            if (atno == 7) {
                nega[i] = checkFixedN(atoma, i, btab, ctab, ringCount, isRingBond, atomInSmallestRing, bondRingMinSize);
                couldHaveParity |= nega[i];
            } else {
                nega[i] = false;
            }

            boolean uniqueLigands = couldHaveParity;
            // Ring atoms lose parity when their chain substituents are equal; other equal ring
            // ligands keep parity possible, since the ring may still be asymmetric, but the atom
            // is not asymmetric yet.
            if (ringCount[i] > 0 && couldHaveParity) {
                if (equalChainGrinv(i, a, btab, stereoGrinv, isRingBond, this.mol)) {
                    couldHaveParity = false;
                } else if (hasEqualGriv(a, stereoGrinv)) {
                    uniqueLigands = false;
                }
            } else if (couldHaveParity && hasEqualGriv(a, stereoGrinv)) {
                // Outside rings equal ligands rule parity out, and eqGrinv records the case for
                // chiralAtoms.
                eqGrinv[i] = true;
                couldHaveParity = false;
            }
            canhaveparity[i] = couldHaveParity;
            asymmetric[i] = couldHaveParity && uniqueLigands;
            chiralcenter[i] = couldHaveParity && uniqueLigands;
        }
        // repairs marks atoms whose status is settled; facingUps marks spiro atoms with equal
        // ligands.
        BitSet repairs = null;
        boolean[] facingUps = null; //spiro atoms with equal ligands
        if (sssropt > 0) {
            repairs = new BitSet(maxatomcnt);
            for (int i = 0; i < maxatomcnt; i++) {
                if (!canhaveparity[i]) {
                    repairs.set(i);
                } else {
                    int[] atom = ctab[i];
                    // Spiro atoms with equal invariants are settled later by the facing-node
                    // search and are neither asymmetric nor chiral centres for now.
                    if (ringCount[i] > 1 && hasEqualGriv(atom, stereoGrinv) && spiro(i, atom, btab, isRingBond)) {
                        if (facingUps == null)
                            facingUps = new boolean[maxatomcnt];
                        facingUps[i] = true;
                        asymmetric[i] = false;
                        chiralcenter[i] = false;
                    }
                }
            }
        }
        // Reused list of facing atoms filled by setFacingNodes.
        IntVector conn = null;
        // ring atoms with equal ligands can have parity if an atom facing them across the ring has
        for (int j = 0; j < maxatomcnt; j++) {
            int ligands[] = ctab[j];
            boolean c = canhaveparity[j];
            // Unsettled ring atoms that can have parity and are not such spiro atoms are checked;
            // if their ligands tie, they keep parity only when a facing atom across the ring is
            // found qualifying.
            if (c && (facingUps == null || !facingUps[j]) && ringCount[j] > 0 && !repairs.get(j)) {
                if (hasEqualGriv(ligands, stereoGrinv)) {
                    c = false;
                    if (conn == null) {
                        conn = new IntVector();
                    } else {
                        conn.clear();
                    }
                    setFacingNodes(j, ctab, btab, isRingBond, canhaveparity, facingUps, conn, stereoGrinv, chiralcenter);

                    if (logger.isLoggable(Level.FINE) && DEBUG_FACINGNODES) {
                        logger.fine("Facing to " + j);
                        for (int i = 0; i < conn.size(); i++) {
                            logger.fine(i + " " + conn.get(i));
                        }
                    }
                    // Entries are atom index + 1, negative when qualifying: -8 means atom 7
                    // qualifies, which loses asymmetry and becomes settled.
                    for (int i = 0; i < conn.size(); i++) {
                        int neg = conn.get(i);
                        boolean isneg = (neg < 0);
                        int lig = Math.abs(neg) - 1;
                        if (isneg) {
                            c = true;
                            asymmetric[lig] = false;
                            repairs.set(lig);
                        }
                    }
                    repairs.set(j);
                } else {
                    // Ring atoms whose ligands differ keep their parity.
                    c = true;
                }
            }

            canhaveparity[j] = c;
        }

        // Spiro atoms with equal ligands keep parity only if a facing atom that can have parity is
        // found qualifying.
        if (facingUps != null) {
            for (int j = 0; j < maxatomcnt; j++) {
                if (canhaveparity[j] && facingUps[j]) {
                    boolean c = false;
                    if (conn == null) {
                        conn = new IntVector();
                    } else {
                        conn.clear();
                    }
                    setFacingNodes(j, ctab, btab, isRingBond, canhaveparity, facingUps, conn, stereoGrinv, null);
                    if (logger.isLoggable(Level.FINE) && DEBUG_FACINGNODES) {
                        logger.fine("Facing to spiro " + j);
                        for (int i = 0; i < conn.size(); i++) {
                            logger.fine(i + " " + conn.get(i));
                        }
                    }
                    for (int i = 0; i < conn.size(); i++) {
                        int neg = conn.get(i);
                        boolean isneg = (neg < 0);
                        int lig = Math.abs(neg) - 1;
                        if (isneg & canhaveparity[lig]) {
                            c = true;
                            repairs.set(lig);
                        }
                    }
                    repairs.set(j);
                    canhaveparity[j] = c;
                }
            }
        }
        for (int i = 0; i < maxatomcnt; i++) {
            MolAtom atom = this.mol.getAtom(i);
            boolean canhavep = canhaveparity[i];

            // In 0D the stored flags are kept for capable atoms, with 0 replaced by 3, and other
            // atoms get 0.
            if (dim == 0) {
                int parity = snodim[i];
                parity0D[i] = !canhavep ? 0 : (parity == 0 ? 3 : parity);
            } else {
                boolean hwedge = true;
                if (dim == 2) {
                    // In 2D only parity-capable atoms are recorded as having a wedge.
                    hwedge = canhavep ? atom.hasWedgedBond() : false;
                }
                isHydrogen[i] = isHydrogen(atom);
                isLP[i] = atom.getAtno() == LP;
                hasWedge[i] = hwedge;
                int coeff = (i << 1) + i;
                xyz[coeff] = atom.getX();
                xyz[coeff + 1] = atom.getY();
                xyz[coeff + 2] = atom.getZ();
            }
        }
        if (dim != 0) {
            boolean has3D = dim == 3;
            for (int i = 0; i < maxatomcnt; i++) {
                int parity;
                // In 3D a computed 0 becomes 3; in 2D wedge-less capable atoms get 3 without
                // computation; incapable atoms get 0.
                parity3D[i] = canhaveparity[i]
                        ? (has3D ? ((parity = parity3D(i)) == 0 ? 3 : parity) : (hasWedge[i] ? parity3D(i) : 3))
                        : 0;
            }
        }

        // Records the counter last so callers can compare it with the graph's current value.
        lastGrinvCC = origmol.getGrinvCC();
    }

    /**
     * A non-0D Molecule reporting isExpandable(0) is cloned and copied into a fresh Molecule whose
     * S-groups are expanded; the caller's graph stays untouched and is used directly otherwise.
     */
    private static MoleculeGraph expandSgroup(MoleculeGraph mol, int[] bondIndexToExpanded, int[] atomIndexToExpanded) {
        MoleculeGraph expanded;
        if (mol.getDim() != 0 && mol instanceof Molecule && ((Molecule) mol).isExpandable(0)) {
            Molecule copy = (Molecule) ((Molecule) mol).clone();
            Molecule target = new Molecule();
            copy.clonelesscopy(target);
            target.expandSgroups(8);
            createConversionIndexes(copy, target, bondIndexToExpanded, atomIndexToExpanded);
            expanded = target;
        } else {
            expanded = mol;
        }
        return expanded;
    }

    /**
     * Stores, for every atom and bond of the copy, its index in the expanded molecule;
     * copyInfoToOriginal skips bonds whose stored index is negative.
     */
    static void createConversionIndexes(Molecule mol, Molecule expanded, int[] bondIndexToExpanded, int[] atomIndexToExpanded) {
        int atomCount = mol.getAtomCount();
        for (int i = 0; i < atomCount; i++) {
            atomIndexToExpanded[i] = expanded.indexOf(mol.getAtom(i));
        }
        int bondCount = mol.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            bondIndexToExpanded[i] = expanded.indexOf(mol.getBond(i));
        }
    }

    /**
     * Copies parity data from the working graph back to the original when they differ: 0D atom
     * parity bits, or 2D bond stereo bits, turning original bonds whose expanded counterpart was
     * reversed.
     */
    static void copyInfoToOriginal(MoleculeGraph mol, MoleculeGraph origmol, int[] atomIndexToExpanded, int[] bondIndexToExpanded, boolean[] bondReversed) {
        if (mol == origmol) {
            return;
        }
        int dim = mol.getDim();
        if (dim == 0) {
            for (int i = origmol.getAtomCount() - 1; i >= 0; i--) {
                origmol.getAtom(i).setFlags(mol.getAtom(atomIndexToExpanded[i]).getFlags(), 7);
            }
            // The original's change counter is bumped so caches keyed by it see the change.
            origmol.incGrinvCCOnly();
        } else if (dim == 2) {
            for (int i = origmol.getBondCount() - 1; i >= 0; i--) {
                if (bondIndexToExpanded[i] >= 0) {
                    MolBond bond = origmol.getBond(i);
                    MolBond expandedBond = mol.getBond(bondIndexToExpanded[i]);
                    if (bondReversed != null && bondReversed[bondIndexToExpanded[i]]) {
                        bond.swap();
                    }
                    bond.setFlags(expandedBond.getFlags(), STEREO1_MASK);
                }
            }
        }
    }

    /**
     * Returns true if the local parities of the first <code>actual</code>+1
     * atoms of <code>basestructure</code> equal to the requested parities.
     */
    static private boolean parityCheck(int actual, int[] basestructure, int[] basestructureParity, MoleculeGraph p) {
        // Checks atoms 0 to actual of the cluster, so each backtracking level includes all earlier
        // atoms.
        for (int i = 0; i <= actual; i++) {
            int parity = basestructureParity[basestructure[i]];
            parity = (parity == 3) ? 0 : parity;
            int mp = p.getLocalParity(basestructure[i]);
            mp = (mp == 3) ? 0 : mp;
            if (parity != mp) {
                return false;
            }
        }
        return true;
    }

    /**
     * Orders the ligands of an atom by the CIP rules.
     * @return the order values of the ligands or null if they can't be ordered
     */
    static final int[] orderCIPRules(int[] ligands, int atomIdx, MoleculeGraph mol, int[] chirality, int[] ezStereo) {
        // Grows a hierarchical digraph from the atom one level at a time and ranks the ligands
        // after each level until all ranks differ; returns null when ties remain once the digraph
        // can no longer grow.
        int[][] ctab = mol.getCtab();
        boolean finished = false;
        boolean generated = true;
        boolean[] visited = new boolean[mol.getAtomCount()];
        DiGraphElement root = new DiGraphElement();
        for (int level = 1; !finished && (generated = generateDigraph(root, level, atomIdx, -1, mol, ctab, visited, chirality, ezStereo)); level++) {
            finished = compareLevel(root, level);
            // From the second level on, resolved branches and branches reaching identical atom
            // sets stop expanding.
            if (!finished && level > 1) {
                resetAtomsAtAtoms(root, level);
            }
        }
        if (!generated) {
            return null;
        }
        int[] order = new int[ligands.length];
        for (int i = 0; i < ligands.length; i++) {
            // Reads each ligand's final rank from the root branch belonging to that atom.
            order[i] = root.getBranch(mol.getAtom(ligands[i])).getOrder();
        }
        return order;
    }

    /**
     * Level 1 creates the child nodes of element; deeper levels recurse into children with a valid
     * index. visited covers only the current path and is cleared on return, so rings are cut only
     * along the path.
     */
    private static final boolean generateDigraph(DiGraphElement element, int level, int atomIdx, int parentIdx, MoleculeGraph mol,
            int[][] ctab, boolean[] visited, int[] chirality, int[] ezStereo) {
        boolean generated = false;
        visited[atomIdx] = true;
        MolAtom atom = mol.getAtom(atomIdx);
        int bondCount = atom.getBondCount();
        if (level == 1) {
            int ligandCount = bondCount;
            if (parentIdx != -1) {
                ligandCount--;
            }
            int implicitHcount = atom.getImplicitHcount();
            // Nodes for implicit hydrogens and multiple bonds are counted in advance so the array
            // fits exactly.
            int branchCount = ligandCount + implicitHcount + numberOfImplicitAtoms(atom);
            if (branchCount == 0) {
                visited[atomIdx] = false;
                return false;
            }
            DiGraphElement[] branches = new DiGraphElement[branchCount];
            int cnt = 0;
            for (int k = 0; k < bondCount; k++) {
                int lig = ctab[atomIdx][k];
                MolAtom ligand = mol.getAtom(lig);
                int ligChirality = 0;
                if (chirality != null) {
                    ligChirality = chirality[lig];
                }
                int ligEz = 0;
                if (ezStereo != null) {
                    ligEz = ezStereo[lig];
                }
                if (!visited[lig]) {
                    // A neighbour already on the path, other than the parent, is a ring closure
                    // and becomes a duplicate node with index -1 that is never expanded.
                    branches[cnt++] = new DiGraphElement(ligand, lig, ligChirality, ligEz);
                } else if (lig != parentIdx) {
                    // ring closure: duplicated atom
                    branches[cnt++] = new DiGraphElement(ligand, -1, ligChirality, ligEz, true);
                }
            }
            for (int k = 0; k < implicitHcount; k++) {
                // Implicit hydrogens become weight-only nodes.
                branches[cnt++] = new DiGraphElement(10000);
            }
            int aromaticAtnoSum = 0;
            int aromaticCnt = 0;
            for (int k = 0; k < bondCount; k++) {
                MolAtom ligand = mol.getAtom(ctab[atomIdx][k]);
                int type = atom.getBond(k).getType();
                // A triple bond adds two duplicate nodes of the ligand and a double bond one,
                // matching the counts of numberOfImplicitAtoms.
                if (type == 3) {
                    branches[cnt++] = new DiGraphElement(ligand, -1, true);
                    branches[cnt++] = new DiGraphElement(ligand, -1, true);
                } else if (type == 2) {
                    branches[cnt++] = new DiGraphElement(ligand, -1, true);
                } else if (type == 4) {
                    aromaticAtnoSum += ligand.getAtno();
                    aromaticCnt++;
                }
            }
            if (aromaticAtnoSum != 0) {
                // Bonds of type 4 add one node weighted by the mean atomic number times 10000; two
                // carbon neighbours give 12 * 10000 / 2 = 60000.
                branches[cnt++] = new DiGraphElement(aromaticAtnoSum * 10000 / aromaticCnt);
            }
            element.setBranches(branches);
            generated = true;
        } else {
            DiGraphElement[] branches = element.getBranches();
            if (branches != null) {
                for (int k = 0; k < branches.length; k++) {
                    DiGraphElement branch = branches[k];
                    int idx = branch.getIdx();
                    if (idx >= 0) {
                        // generated is true if any branch created new nodes at the deepest level.
                        generated |= generateDigraph(branch, level - 1, idx, atomIdx, mol, ctab, visited, chirality, ezStereo);
                    }
                }
            }
        }
        visited[atomIdx] = false;
        return generated;
    }

    /**
     * Ranks the branches of element, sorting them best first, and reports whether all ranks
     * differ.
     */
    static final boolean compareLevel(DiGraphElement element, int level) {
        DiGraphElement[] branches = element.getBranches();
        if (branches == null) {
            return true;
        }
        // At level 1 the branch weights alone are ranked, with ties sharing a rank.
        if (level == 1) {
            int[] weights = new int[branches.length];
            for (int k = 0; k < branches.length; k++) {
                weights[k] = branches[k].getWeight();
            }
            sort(weights, branches);
            replaceNumbers(weights);
            for (int k = 0; k < branches.length; k++) {
                branches[k].setOrder(weights[k]);
            }
            return allDifferentIn(weights);
        }
        // Deeper levels first rank each branch's own subtree, then compare branches by stepping
        // through their ranked descendants in parallel.
        for (int k = 0; k < branches.length; k++) {
            compareLevel(branches[k], level - 1);
        }
        boolean searching = true;
        int[] weights = new int[branches.length];
        int[][] positions = new int[weights.length][];
        for (int k = 0; k < positions.length; k++) {
            positions[k] = new int[level - 1];
        }
        boolean ordered;
        do {
            for (int k = 0; k < branches.length; k++) {
                weights[k] = getWeight(branches[k], positions[k], level - 1);
            }
            // Every branch exhausted at the top level means no further comparison is possible.
            if (allEqual(-(level - 1), weights)) {
                searching = false;
            } else if (allNegative(weights)) {
                // When every branch is exhausted at some depth, those exhausted at the shallowest
                // depth advance the next higher position and restart the lower ones, like an
                // odometer.
                int negMax = getNegMax(weights);
                for (int k = 0; k < positions.length; k++) {
                    if (weights[k] == negMax) {
                        positions[k][-negMax]++;
                        for (int m = 0; m < -negMax; m++) {
                            positions[k][m] = 0;
                        }
                    }
                }
            } else {
                // Otherwise each branch not exhausted moves to its next descendant at the bottom
                // position.
                for (int k = 0; k < positions.length; k++) {
                    if (weights[k] >= 0) {
                        positions[k][0]++;
                    }
                }
            }
            ordered = order(weights, branches, positions);
        } while (searching && !ordered);
        return ordered;
    }

    /**
     * Returns the weight of the descendant at the given position path, or -l when the list at
     * depth l is exhausted.
     */
    static final int getWeight(DiGraphElement element, int[] positions, int level) {
        DiGraphElement[] branches = element.getBranches();
        if (branches != null && positions[level - 1] <= branches.length - 1) {
            if (level == 1) {
                return branches[positions[level - 1]].getWeight();
            }
            int weight = getWeight(branches[positions[level - 1]], positions, level - 1);
            if (weight < 0 && positions[level - 1] > branches.length - 1) {
                return -level;
            }
            return weight;
        }
        return -level;
    }

    /**
     * Combines the new weights with the previous ranks, re-sorts and re-ranks; all-negative
     * weights leave the ranking as it was.
     */
    static final boolean order(int[] weights, DiGraphElement[] elements, int[][] positions) {
        if (allNegative(weights)) {
            return false;
        }
        int maxOrder = 5;
        // offset exceeds any weight, so rank differences dominate: weights 12 and 6 with ranks 2
        // and 1 give 12 + 17*3 = 63 and 6 + 17*4 = 74, and rank 1 stays first.
        int offset = getMax(weights) + maxOrder;
        for (int k = 0; k < weights.length; k++) {
            if (weights[k] < 0) {
                weights[k] = 0;
            }
            weights[k] += offset * (maxOrder - elements[k].getOrder());
        }
        sort(weights, elements, positions);
        replaceNumbers(weights);
        for (int k = 0; k < weights.length; k++) {
            elements[k].setOrder(weights[k]);
        }
        return allDifferentIn(weights);
    }

    /**
     * Relies on the branches being sorted so equal ranks are adjacent.
     */
    static final void resetAtomsAtAtoms(DiGraphElement element, int level) {
        DiGraphElement[] branches = element.getBranches();
        if (branches == null) {
            return;
        }
        int length = branches.length;
        BitSet[] sets = new BitSet[length];
        for (int k = 0; k < length; k++) {
            DiGraphElement branch = branches[k];
            int order = branch.getOrder();
            boolean unique = true;
            int same = 0;
            for (int m = k + 1; m < length && branches[m].getOrder() == order; m++) {
                same++;
                unique = false;
            }
            // A uniquely ranked branch needs no further expansion, so its subtree is cut.
            if (unique) {
                removeIdxes(branch);
            } else {
                k += same;
            }
        }
        for (int k = 0; k < length; k++) {
            sets[k] = getBottomIdxSet(branches[k], level);
        }
        // Branches whose newest level reaches the same set of atoms are both cut.
        for (int k = 0; k < length; k++) {
            BitSet set = sets[k];
            if (set != null && set.cardinality() > 0) {
                for (int m = k + 1; m < length; m++) {
                    if (set.equals(sets[m])) {
                        removeIdxes(branches[k]);
                        removeIdxes(branches[m]);
                    }
                }
            }
        }
    }

    /**
     * Sets the index of the element and of its whole subtree to -1, so generateDigraph no longer
     * expands them.
     */
    static final void removeIdxes(DiGraphElement element) {
        DiGraphElement[] branches = element.getBranches();
        int cnt = branches == null ? -1 : branches.length;
        for (int k = 0; k < cnt; k++) {
            removeIdxes(branches[k]);
        }
        element.setIdx(-1);
    }

    /**
     * Atom indexes at depth level - 1 below element, i.e. the newest level of the digraph.
     */
    static BitSet getBottomIdxSet(DiGraphElement element, int level) {
        BitSet set = new BitSet();
        setAtomIdxAtLevel(set, element, level - 1);
        return set;
    }

    static void setAtomIdxAtLevel(BitSet set, DiGraphElement element, int level) {
        DiGraphElement[] branches = element.getBranches();
        if (branches == null) {
            return;
        }
        int length = branches.length;
        if (level == 1) {
            for (int k = 0; k < length; k++) {
                DiGraphElement branch = branches[k];
                int idx;
                if (branch != null && (idx = branch.getIdx()) >= 0) {
                    set.set(idx);
                }
            }
        } else {
            for (int k = 0; k < length; k++) {
                DiGraphElement branch = branches[k];
                if (branch != null) {
                    setAtomIdxAtLevel(set, branch, level - 1);
                }
            }
        }
    }

    /**
     * Number of duplicate nodes for multiple bonds: type - 1 for bond types 1 to 3, plus one for
     * the first type-4 bond; one double and two type-4 bonds give 2.
     */
    static final int numberOfImplicitAtoms(MolAtom atom) {
        int cnt = 0;
        boolean firstAromatic = true;
        for (int k = 0; k < atom.getBondCount(); k++) {
            int type = atom.getBond(k).getType();
            cnt += type > 0 && type < 4 ? type - 1 : 0;
            if (type == 4 && firstAromatic) {
                cnt++;
                firstAromatic = false;
            }
        }
        return cnt;
    }

    /**
     * Replaces values by ranks 1 to n, largest value first and ties sharing a rank; shifting by
     * the length first keeps non-negative inputs above every rank already written.
     */
    static final void replaceNumbers(int[] values) {
        int length = values.length;
        int[] sorted = new int[length];
        for (int k = 0; k < length; k++) {
            values[k] += length;
            sorted[k] = values[k];
        }
        sort(sorted);
        int previous = -1;
        for (int k = 0; k < sorted.length; k++) {
            int value = sorted[k];
            if (previous != value) {
                for (int m = 0; m < values.length; m++) {
                    if (values[m] == value) {
                        values[m] = k + 1;
                    }
                }
            }
            previous = value;
        }
    }

    /**
     * Descending insertion sort; the strict comparison keeps equal values in their original order.
     */
    static final void sort(int[] values) {
        int length = values.length;
        for (int k = 1; k < length; k++) {
            int value = values[k];
            int m;
            for (m = k - 1; m >= 0 && values[m] < value; m--) {
                values[m + 1] = values[m];
            }
            values[m + 1] = value;
        }
    }

    /**
     * Same descending sort, applying each move to carry as well.
     */
    static final void sort(int[] values, int[] carry) {
        int length = values.length;
        for (int k = 1; k < length; k++) {
            int value = values[k];
            int carried = carry[k];
            int m;
            for (m = k - 1; m >= 0 && values[m] < value; m--) {
                values[m + 1] = values[m];
                carry[m + 1] = carry[m];
            }
            values[m + 1] = value;
            carry[m + 1] = carried;
        }
    }

    static final void sort(int[] values, Object[] carry) {
        int length = values.length;
        for (int k = 1; k < length; k++) {
            int value = values[k];
            Object carried = carry[k];
            int m;
            for (m = k - 1; m >= 0 && values[m] < value; m--) {
                values[m + 1] = values[m];
                carry[m + 1] = carry[m];
            }
            values[m + 1] = value;
            carry[m + 1] = carried;
        }
    }

    static final void sort(int[] values, Object[] carry, int[][] carry2) {
        int length = values.length;
        for (int k = 1; k < length; k++) {
            int value = values[k];
            Object carried = carry[k];
            int[] carried2 = carry2[k];
            int m;
            for (m = k - 1; m >= 0 && values[m] < value; m--) {
                values[m + 1] = values[m];
                carry[m + 1] = carry[m];
                carry2[m + 1] = carry2[m];
            }
            values[m + 1] = value;
            carry[m + 1] = carried;
            carry2[m + 1] = carried2;
        }
    }

    /**
     * A null array counts as not all different, which callers read as an order that cannot be
     * used.
     */
    static final boolean allDifferentIn(int[] values) {
        if (values == null) {
            return false;
        }
        for (int k = 0; k < values.length; k++) {
            int value = values[k];
            for (int m = k + 1; m < values.length; m++) {
                if (value == values[m]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the negative value closest to zero, or Integer.MIN_VALUE if there is none.
     */
    static final int getNegMax(int[] values) {
        int max = Integer.MIN_VALUE;
        for (int k = 0; k < values.length; k++) {
            int value = values[k];
            if (value < 0 && value > max) {
                max = values[k];
            }
        }
        return max;
    }

    static final int getMax(int[] values) {
        int max = Integer.MIN_VALUE;
        for (int k = 0; k < values.length; k++) {
            if (values[k] > max) {
                max = values[k];
            }
        }
        return max;
    }

    static final int getMin(int[] values) {
        int min = Integer.MAX_VALUE;
        for (int k = 0; k < values.length; k++) {
            if (values[k] < min) {
                min = values[k];
            }
        }
        return min;
    }

    /**
     * An empty array counts as all negative.
     */
    static final boolean allNegative(int[] values) {
        for (int k = 0; k < values.length; k++) {
            if (values[k] >= 0) {
                return false;
            }
        }
        return true;
    }

    static final boolean allEqual(int value, int[] values) {
        for (int k = 0; k < values.length; k++) {
            if (values[k] != value) {
                return false;
            }
        }
        return true;
    }

    static final boolean contains(MolBond[] bonds, MolBond bond) {
        for (int k = 0; k < bonds.length; k++) {
            if (bonds[k] == bond) {
                return true;
            }
        }
        return false;
    }

    static final boolean contains(int[] values, int value) {
        for (int k = 0; k < values.length; k++) {
            if (values[k] == value) {
                return true;
            }
        }
        return false;
    }

    static final boolean containsMoreTimes(int[] values, int value) {
        int cnt = 0;
        for (int k = 0; k < values.length; k++) {
            if (values[k] == value && ++cnt > 1) {
                return true;
            }
        }
        return false;
    }

    static final boolean hasNoQuery(int[] atoms, MoleculeGraph mol) {
        for (int k = 0; k < atoms.length; k++) {
            MolAtom atom = mol.getAtom(atoms[k]);
            int atno = atom.getAtno();
            if (atom.isQuery() || atno == ATOM_LIST || atno == ATOM_NOTLIST || atno == ATOM_ANY || atno == ATOM_HETERO || atno == ATOM_RGROUP) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the index of the minimum value or -3 if the minimum is not unique.
     */
    static final int minimumOf(int[] values) {
        // An empty array gives -1.
        int min = Integer.MAX_VALUE;
        int minIdx = -1;
        boolean tie = false;
        for (int k = 0; k < values.length; k++) {
            if (values[k] == min) {
                tie = true;
            } else if (values[k] < min) {
                minIdx = k;
                min = values[k];
            }
        }
        return tie ? -3 : minIdx;
    }

    /**
     * Bit k lives in word k / 32 at position 31 - k % 32, most significant first: bit 0 is
     * 0x80000000 of word 0 and bit 33 is 1 << 30 of word 1; negative bits are ignored.
     */
    static final void set(int bit, int[] bits) {
        if (bit >= 0) {
            bits[bit / 32] |= 1 << 31 - bit % 32;
        }
    }

    static final boolean get(int bit, int[] bits) {
        return (bits[bit / 32] & 1 << 31 - bit % 32) != 0;
    }

    /**
     * True only for exactly two double bonds among the atom's bonds.
     */
    static final boolean hasTwoDoubleBond(int atomIdx, int[][] ctab, int[][] btab, MoleculeGraph mol) {
        int cnt = 0;
        for (int k = 0; k < ctab[atomIdx].length; k++) {
            int lig = ctab[atomIdx][k];
            if (mol.getBond(btab[atomIdx][lig]).getType() == 2) {
                cnt++;
            }
        }
        return cnt == 2;
    }

    /**
     * Moves the element at idx to the front keeping the others in order: {a, b, c, d} with idx 2
     * becomes {c, a, b, d}.
     */
    static final int[] putToTheTop(int[] values, int idx) {
        int[] result = new int[values.length];
        result[0] = values[idx];
        System.arraycopy(values, 0, result, 1, idx);
        System.arraycopy(values, idx + 1, result, idx + 1, values.length - idx - 1);
        return result;
    }

    static final MolBond[] putToTheTop(MolBond[] bonds, int idx) {
        MolBond[] result = new MolBond[bonds.length];
        result[0] = bonds[idx];
        System.arraycopy(bonds, 0, result, 1, idx);
        System.arraycopy(bonds, idx + 1, result, idx + 1, bonds.length - idx - 1);
        return result;
    }

    /**
     * Returns the first index of the largest non-negative value, or -1 when all values are
     * negative.
     */
    static final int findMaxNu(int[] values) {
        int max = -1;
        int maxIdx = -1;
        for (int k = 0; k < values.length; k++) {
            if (values[k] > max) {
                max = values[k];
                maxIdx = k;
            }
        }
        return maxIdx;
    }

    /**
     * Makes <code>atom</code> the first atom of the bond keeping the wedge direction.
     */
    static void swapBond(MolAtom atom, MolBond bond, int bondIdx, boolean[] bondReversed) {
        // Toggling the reversal flag lets restoreWedges and copyInfoToOriginal undo or mirror the
        // turn; wavy bonds are left as they are.
        if (atom != bond.getAtom1()) {
            bond.swap();
            if (bondReversed != null) {
                bondReversed[bondIdx] = !bondReversed[bondIdx];
            }
            int flags = bond.getFlags() & STEREO1_MASK;
            if (flags == BOND_UP) {
                bond.setFlags(BOND_DOWN, STEREO1_MASK);
            } else if (flags == BOND_DOWN) {
                bond.setFlags(BOND_UP, STEREO1_MASK);
            }
        }
    }

    /**
     * Remembers whether the molecule was contracted so closeSgroups re-contracts only then.
     */
    void openSgroups(MoleculeGraph mol) {
        if (mol instanceof Molecule) {
            hasContractedGroup = ((Molecule) mol).isGUIContracted();
            if (!hasContractedGroup) {
                ((Molecule) mol).setGUIContracted(true);
            }
            if (hasContractedGroup || ((Molecule) mol).isGUIContracted()) {
                ((Molecule) mol).setGUIContracted(false, 16);
            }
        }
    }

    /**
     * The flag is cleared after use so a later close without an open does nothing.
     */
    void closeSgroups(MoleculeGraph mol) {
        if (hasContractedGroup) {
            ((Molecule) mol).setGUIContracted(true);
            hasContractedGroup = false;
        }
    }

    /**
     * Picks the first wedge bond for an atom: reuses an existing wedge towards a ligand without
     * parity, clearing it for restepping; gives null when a non-four-ligand atom has more than one
     * wedge; uses bond priority when no wedge exists.
     */
    static MolBond locateFirstBondForParitySettings(MoleculeGraph mol, int atomIdx, int[][] ctab, boolean[] hasParity, boolean[] ringBonds,
            boolean[] bridge, int[] smallestRing, int[] parities, boolean useOnlyFirstAtom) {
        MolAtom atom = mol.getAtom(atomIdx);
        int[] ligands = ctab[atomIdx];
        int wedgeCnt = 0;
        for (int k = 0; k < ligands.length; k++) {
            MolBond bond = atom.getBond(k);
            if ((bond.getFlags() & STEREO1_MASK) != BOND_ANY && (!useOnlyFirstAtom || bond.getAtom1() == atom)) {
                wedgeCnt++;
            }
        }
        if (ligands.length != 4 && wedgeCnt > 1) {
            return null;
        }
        if (wedgeCnt >= 1) {
            for (int k = 0; k < ligands.length; k++) {
                int lig = ligands[k];
                MolBond bond = atom.getBond(k);
                if (!hasParity[lig] && (bond.getFlags() & STEREO1_MASK) != BOND_ANY) {
                    bond.setFlags(BOND_ANY, STEREO1_MASK);
                    return bond;
                }
            }
            return null;
        }
        return locateBondAccordingToPriority(mol, null, atom, atomIdx, ctab, hasParity, ringBonds, bridge, smallestRing, parities);
    }

    /**
     * Picks another existing wedge towards a ligand without parity, clearing it, or else a
     * priority bond other than first.
     */
    static MolBond locateNextBondForParitySettings(MoleculeGraph mol, MolBond first, int atomIdx, int[][] ctab, boolean[] hasParity,
            boolean[] ringBonds, boolean[] bridge, int[] smallestRing, int[] parities) {
        MolAtom atom = mol.getAtom(atomIdx);
        int[] ligands = ctab[atomIdx];
        for (int k = 0; k < ligands.length; k++) {
            int lig = ligands[k];
            MolBond bond = atom.getBond(k);
            if (bond != first && !hasParity[lig] && (bond.getFlags() & STEREO1_MASK) != BOND_ANY) {
                bond.setFlags(BOND_ANY, STEREO1_MASK);
                return bond;
            }
        }
        return locateBondAccordingToPriority(mol, first, atom, atomIdx, ctab, hasParity, ringBonds, bridge, smallestRing, parities);
    }

    /**
     * Selects the bond to hold a wedge: bonds to terminal atoms, non-ring bonds,
     * bonds to bridge atoms, bonds in the smallest ring, then other bonds.
     */
    static MolBond locateBondAccordingToPriority(MoleculeGraph mol, MolBond exclude, MolAtom atom, int atomIdx, int[][] ctab,
            boolean[] hasParity, boolean[] ringBonds, boolean[] bridge, int[] smallestRing, int[] parities) {
        // When a bond is excluded only the terminal and non-ring stages are tried.
        MolBond bond = locateBondToTerminal(mol, exclude, atom, ctab[atomIdx], hasParity);
        if (bond != null) {
            return bond;
        }
        bond = locateBondBasedOnAtno(mol, exclude, atom, atomIdx, ctab[atomIdx], hasParity, ringBonds, true, parities);
        if (bond != null) {
            return bond;
        }
        if (exclude != null) {
            return null;
        }
        bond = locateBridgeBond(mol, atom, ctab[atomIdx], hasParity, bridge);
        if (bond != null) {
            return bond;
        }
        bond = locateSmallestRingBond(mol, atom, ctab[atomIdx], hasParity, smallestRing);
        if (bond != null) {
            return bond;
        }
        return locateBondBasedOnAtno(mol, null, atom, atomIdx, ctab[atomIdx], hasParity, ringBonds, false, parities);
    }

    /**
     * Moves single bonds to hydrogen, lone pairs or terminal-looking ligands without parity to the
     * front: hydrogens and lone pairs first, then heteroatoms by atomic number, carbon keyed as
     * 109, the rest after them in position order.
     */
    static int rearrangeBondToTerminal(MoleculeGraph mol, int[] bonds, int start, MolAtom atom, int[] ligands, boolean[] hasParity) {
        int length = bonds.length;
        int cnt = 0;
        int[] keys = new int[length - start];
        for (int k = start; k < length; k++) {
            int bondPos = bonds[k];
            MolAtom ligand = atom.getLigand(bondPos);
            int type = atom.getBond(bondPos).getType();
            int atno = ligand.getAtno();
            int lig = ligands[bondPos];
            if (type == 1) {
                if (atno != 1 && atno != LP) {
                    if (!hasParity[lig] && seemsTerminal(ligand)) {
                        keys[k - start] = ((atno == 6 ? 109 : atno) << 16) + bondPos;
                        cnt++;
                    } else {
                        keys[k - start] = bondPos + UPPERMASK;
                    }
                } else {
                    keys[k - start] = 65536 + bondPos;
                    cnt++;
                }
            } else {
                keys[k - start] = bondPos + UPPERMASK;
            }
        }
        if (cnt > 0) {
            changeOrder(bonds, keys);
        }
        return start + cnt;
    }

    /**
     * Sorts the keys and writes the bond positions (lower 16 bits) to the end
     * of the bond array in increasing key order.
     */
    static void changeOrder(int[] bonds, int[] keys) {
        // Example: keys 524288+0, 7143424+1, 65536+2 and UPPERMASK+3 sort descending, reduce to 3,
        // 1, 0, 2, and after reversal write 2, 0, 1, 3 over the tail; bond positions must fit into
        // 16 bits.
        ArrayTools.sortDescending(keys);
        int length = keys.length;
        for (int k = 0; k < length; k++) {
            keys[k] &= 0xffff;
        }
        for (int k = 0; k < length / 2; k++) {
            int tmp = keys[k];
            keys[k] = keys[length - 1 - k];
            keys[length - 1 - k] = tmp;
        }
        System.arraycopy(keys, 0, bonds, bonds.length - length, length);
    }

    /**
     * Takes a hydrogen or lone-pair bond at once, otherwise the lowest atomic-number terminal
     * heteroatom without parity, otherwise the last such carbon.
     */
    static MolBond locateBondToTerminal(MoleculeGraph mol, MolBond exclude, MolAtom atom, int[] ligands, boolean[] hasParity) {
        int minAtno = 99999;
        int heteroPos = -1;
        int carbonPos = -1;
        for (int k = 0; k < ligands.length; k++) {
            MolAtom ligand = atom.getLigand(k);
            MolBond bond = atom.getBond(k);
            int type = bond.getType();
            int atno = ligand.getAtno();
            int lig = ligands[k];
            if (bond != exclude && type == 1) {
                if (atno == 1 || atno == LP) {
                    return bond;
                }
                if (atno != 6) {
                    if (!hasParity[lig] && atno < minAtno && seemsTerminal(ligand)) {
                        minAtno = atno;
                        heteroPos = k;
                    }
                } else if (!hasParity[lig] && seemsTerminal(ligand)) {
                    carbonPos = k;
                }
            }
        }
        int pos = heteroPos != -1 ? heteroPos : carbonPos;
        return pos != -1 ? atom.getBond(pos) : null;
    }

    /**
     * Counts non-hydrogen neighbours; a methyl carbon with the centre and three H has one and
     * counts as terminal.
     */
    static boolean seemsTerminal(MolAtom atom) {
        int cnt = 0;
        for (int k = 0; k < atom.getBondCount(); k++) {
            if (atom.getLigand(k).getAtno() != 1) {
                cnt++;
            }
        }
        return cnt < 2;
    }

    static boolean isTerminal(MolAtom atom) {
        return atom.getBondCount() == 1;
    }

    /**
     * Orders single bonds by ligand atomic number, carbon keyed as 109, with 109 added for ligands
     * that have parity so they come after all others; with nonRingOnly only ligands outside rings
     * qualify.
     */
    static int rearrangeBondBasedOnAtno(MoleculeGraph mol, int[] bonds, int start, MolAtom atom, int[] ligands, boolean[] hasParity,
            int[] ringCounts, boolean nonRingOnly, boolean useOnlyFirstAtom) {
        int length = bonds.length;
        int cnt = 0;
        int[] keys = new int[length - start];
        for (int k = start; k < length; k++) {
            int bondPos = bonds[k];
            MolAtom ligand = atom.getLigand(bondPos);
            int type = atom.getBond(bondPos).getType();
            int atno = ligand.getAtno();
            int lig = ligands[bondPos];
            if (type == 1 && (useOnlyFirstAtom || !hasParity[lig]) && (!nonRingOnly || nonRingOnly && ringCounts[lig] == 0)) {
                keys[k - start] = (((atno == 6 ? 109 : atno) + (hasParity[lig] ? 109 : 0)) << 16) + bondPos;
                cnt++;
            } else {
                keys[k - start] = bondPos + UPPERMASK;
            }
        }
        if (cnt > 0) {
            changeOrder(bonds, keys);
        }
        return start + cnt;
    }

    /**
     * Six candidate slots: 0 and 1 for ligands without parity, 2 and 3 for parity ligands
     * requested 0 or 3, 4 and 5 when the graph uses first-atom stereo; the even slot takes a new
     * lowest non-carbon, the odd one other ligands, and the first filled slot wins.
     */
    static MolBond locateBondBasedOnAtno(MoleculeGraph mol, MolBond exclude, MolAtom atom, int atomIdx, int[] ligands, boolean[] hasParity,
            boolean[] ringBonds, boolean nonRingOnly, int[] parities) {
        int minAtno = 99999;
        int[] candidates = {-1, -1, -1, -1, -1, -1};
        int slot = 0;
        boolean onlyFirstAtomInStereoCalculation = mol.isOnlyFirstAtomInStereoCalculation();
        for (int k = 0; k < ligands.length; k++) {
            MolAtom ligand = atom.getLigand(k);
            MolBond bond = atom.getBond(k);
            int type = bond.getType();
            int atno = ligand.getAtno();
            int lig = ligands[k];
            if (bond != exclude && type == 1 && (!nonRingOnly || nonRingOnly && !ringBonds[mol.indexOf(bond)])) {
                if (!hasParity[lig]) {
                    slot = 0;
                } else if (parities != null && (parities[lig] == 0 || parities[lig] == 3)) {
                    slot = 2;
                } else if (onlyFirstAtomInStereoCalculation) {
                    slot = 4;
                }
                if (atno != 6 && atno < minAtno) {
                    minAtno = atno;
                    candidates[slot] = k;
                } else {
                    candidates[slot + 1] = k;
                }
            }
        }
        int pos = -1;
        for (int m = 0; m < 6 && pos < 0; m++) {
            pos = candidates[m];
        }
        return pos != -1 ? atom.getBond(pos) : null;
    }

    /**
     * Keys bridge ligands without parity on single bonds by position only, so they keep their
     * order at the front.
     */
    static int rearrangeBridgeBond(MoleculeGraph mol, int[] bonds, int start, MolAtom atom, int[] ligands, boolean[] hasParity,
            boolean[] bridge) {
        int length = bonds.length;
        int cnt = 0;
        int[] keys = new int[length - start];
        for (int k = start; k < length; k++) {
            int bondPos = bonds[k];
            int lig = ligands[bondPos];
            if (!hasParity[lig] && bridge[lig]) {
                if (atom.getBond(bondPos).getType() == 1) {
                    keys[k - start] = 65536 + bondPos;
                    cnt++;
                } else {
                    keys[k - start] = bondPos + UPPERMASK;
                }
            } else {
                keys[k - start] = bondPos + UPPERMASK;
            }
        }
        if (cnt > 0) {
            changeOrder(bonds, keys);
        }
        return start + cnt;
    }

    static MolBond locateBridgeBond(MoleculeGraph mol, MolAtom atom, int[] ligands, boolean[] hasParity, boolean[] bridge) {
        for (int k = 0; k < ligands.length; k++) {
            int lig = ligands[k];
            if (!hasParity[lig] && bridge[lig]) {
                MolBond bond = atom.getBond(k);
                if (bond.getType() == 1) {
                    return bond;
                }
            }
        }
        return null;
    }

    /**
     * Keys by ring size times 109 plus atomic number, carbon as 109: a five-ring oxygen gets 553
     * and a six-ring nitrogen 661; ligands outside rings do not qualify.
     */
    static int rearrangeSmallestRingBond(MoleculeGraph mol, int[] bonds, int start, MolAtom atom, int[] ligands, boolean[] hasParity,
            int[] smallestRing) {
        int length = bonds.length;
        int cnt = 0;
        int[] keys = new int[length - start];
        for (int k = start; k < length; k++) {
            int bondPos = bonds[k];
            int lig = ligands[bondPos];
            if (!hasParity[lig]) {
                MolAtom ligand = atom.getLigand(bondPos);
                int type = atom.getBond(bondPos).getType();
                int atno = ligand.getAtno();
                if (type == 1) {
                    if (smallestRing[lig] > 0) {
                        int atnoKey = atno == 6 ? 109 : atno;
                        keys[k - start] = ((smallestRing[lig] * 109 + atnoKey) << 16) + bondPos;
                        cnt++;
                    } else {
                        keys[k - start] = bondPos + UPPERMASK;
                    }
                } else {
                    keys[k - start] = bondPos + UPPERMASK;
                }
            } else {
                keys[k - start] = bondPos + UPPERMASK;
            }
        }
        if (cnt > 0) {
            changeOrder(bonds, keys);
        }
        return start + cnt;
    }

    /**
     * A ligand outside rings has size 0 and so takes precedence over ring ligands; within the
     * smallest size a heteroatom with the lowest atomic number is preferred over carbon.
     */
    static MolBond locateSmallestRingBond(MoleculeGraph mol, MolAtom atom, int[] ligands, boolean[] hasParity, int[] smallestRing) {
        int minSize = 99999;
        int heteroPos = -1;
        int carbonPos = -1;
        int minAtno = 99999;
        for (int k = 0; k < ligands.length; k++) {
            int lig = ligands[k];
            if (!hasParity[lig]) {
                int atno = atom.getLigand(k).getAtno();
                if (atom.getBond(k).getType() == 1) {
                    if (smallestRing[lig] < minSize) {
                        minSize = smallestRing[lig];
                        if (atno != 6) {
                            minAtno = atno;
                            heteroPos = k;
                        } else {
                            carbonPos = k;
                        }
                    } else if (smallestRing[lig] == minSize) {
                        if (atno != 6 && atno < minAtno) {
                            minAtno = atno;
                            heteroPos = k;
                        } else {
                            carbonPos = k;
                        }
                    }
                }
            }
        }
        int pos = heteroPos != -1 ? heteroPos : carbonPos;
        return pos != -1 ? atom.getBond(pos) : null;
    }

    static boolean setWedge(int atomIdx, MolBond bond, int parity, MoleculeGraph mol, boolean[] bondReversed) {
        return setWedge(atomIdx, bond, parity, mol, bondReversed, false);
    }

    /**
     * Steps the wedge of the bond until the local parity of the atom equals
     * to the requested one.
     */
    static boolean setWedge(int atomIdx, MolBond bond, int parity, MoleculeGraph mol, boolean[] bondReversed, boolean stepFirst) {
        // When reversal is tracked the bond is first turned so the atom starts it; stepFirst
        // forces one step before the first check, useful when the cleared state already matches.
        MolAtom atom = mol.getAtom(atomIdx);
        int target = parity == 3 ? 0 : parity;
        bond.setFlags(BOND_ANY, STEREO1_MASK);
        if (bondReversed != null) {
            swapBond(atom, bond, mol.indexOf(bond), bondReversed);
        }
        boolean stepped = stepFirst ? bond.stepWedge() : true;
        int localParity = mol.getLocalParity(atomIdx);
        int current = localParity == 3 ? 0 : localParity;
        boolean mismatch;
        while ((mismatch = target != current) && stepped) {
            stepped = bond.stepWedge();
            localParity = mol.getLocalParity(atomIdx);
            current = localParity == 3 ? 0 : localParity;
        }
        return !mismatch;
    }

    static int indexOf(int value, int[] values) {
        for (int k = 0; k < values.length; k++) {
            if (values[k] == value) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Only unlabelled hydrogens count; an isotope with a mass number set is treated as a distinct
     * ligand.
     */
    static boolean isHydrogen(MolAtom atom) {
        return atom.getAtno() == 1 && atom.getMassno() == 0;
    }

    /**
     * This method checks if a ring nitrogen atom can have parity.
     */
    static boolean checkFixedN(MolAtom molAtom, int atomIdx, int[][] btab, int[][] ctab, int[] ringCount, boolean[] isRingBond, int[] atomInSmallestRing, int[] bondRingMinSize) {
        // A ring nitrogen with at least three neighbours qualifies outright in a three-membered
        // ring; otherwise every bond must be a single ring bond to an atom that is not a
        // three-ring-bond atom, in a ring of at most 12 atoms.
        int[] ligand = ctab[atomIdx];
        int ligandCnt = ligand.length;
        if (molAtom.getAtno() != 7 || ligandCnt < 3 || ringCount[atomIdx] == 0)
            return false;

        if (atomInSmallestRing[atomIdx] == 3)
            return true;

        int[] bond = btab[atomIdx];

        for (int i = 0; i < ligand.length; i++) {
            int type = molAtom.getBond(i).getType();
            int currentLigand = ligand[i];
            boolean foundRingOuter = isRingBond[bond[currentLigand]];
            if (!foundRingOuter || type != 1 || bridgeHead(currentLigand, ctab[currentLigand],
                btab[currentLigand], isRingBond) || bondRingMinSize[bond[currentLigand]] > 12)
                return false;
        }

        return true;
    }

    /**
     * Returns true if the atom has three ring bonds.
     */
    static boolean bridgeHead(int i, int[] a, int[] btab, boolean[] bugne) {
        // Atoms with other than three neighbours never count.
        int c = a.length;
        if (c != 3)
            return false;
        int bc = 0;
        for (int k = 0; k < c; k++) {
            if (bugne[btab[a[k]]])
                bc++;
        }
        if (bc > 2)
            return true;
        return false;
    }

    /**
     * Stricter than the local test: any double bond rejects except a single double bond on S or P
     * to a terminal or charged partner; triple bonds always reject.
     */
    static boolean bondConditionForParity(MolAtom a) {
        int atno            = a.getAtno();
        boolean diffDBonds = atno == 16 || atno == 15; //only S or P can have parity with a double bond
        int bc   = a.getBondCount();
        int dblbcount   = 0;

        for (int i = 0; i < bc; i++) {
            int type = a.getBond(i).getType();
            if (type == 2) {
                dblbcount++;
                if (!diffDBonds) {
                    return false;
                } else {
                    MolAtom b = a.getLigand(i);
                    if (dblbcount > 1 || b.getBondCount() != 1 && b.getCharge() == 0)
                        return false;
                }
            } else if (type > 2) { // no triple bond is allowed
                return false;
            }
        }
        return true;
    }

    /**
     * Also true for S or P without any double bond; three-ligand centres of this kind get a lone
     * pair as implicit fourth ligand.
     */
    static boolean isSulfoxideType(MolAtom atom) {
        int atno = atom.getAtno();
        if (atno != 16 && atno != 15) {
            return false;
        }
        int bondCount = atom.getBondCount();
        for (int k = 0; k < bondCount; k++) {
            int type = atom.getBond(k).getType();
            if (type == 2) {
                if (atom.getLigand(k).getBondCount() != 1) {
                    return false;
                }
            } else if (type > 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares only the first cnt values; a cnt of 0 or 1 counts as all equal.
     */
    static boolean allEquals(int[] values, int cnt) {
        int first = values[0];
        for (int k = 1; k < cnt; k++) {
            if (first != values[k]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ignored when the arrays are missing or differ in length.
     */
    static void correctCanhaveparity(boolean[] canhaveparity, int[] parities) {
        if (canhaveparity != null && canhaveparity.length == parities.length) {
            for (int k = parities.length - 1; k >= 0; k--) {
                if (parities[k] != 0) {
                    canhaveparity[k] = true;
                }
            }
        }
    }

    /**
     * Saves only the stereo bits of each bond for restoreWedges.
     */
    static int[] getBondFlags(MoleculeGraph mol) {
        int[] flags = new int[mol.getBondCount()];
        int bondCount = mol.getBondCount();
        for (int k = 0; k < bondCount; k++) {
            flags[k] = mol.getBond(k).getFlags() & STEREO1_MASK;
        }
        return flags;
    }

    /**
     * Turns back bonds reversed during the search before restoring their saved stereo bits.
     */
    static void restoreWedges(MoleculeGraph mol, int[] flags, boolean[] bondReversed) {
        int length = flags.length;
        for (int k = 0; k < length; k++) {
            MolBond bond = mol.getBond(k);
            if (bondReversed[k]) {
                bond.swap();
            }
            bond.setFlags(flags[k], STEREO1_MASK);
        }
    }

    /**
     * Same ring walk as initMolecule; ringCount must start at zero because it accumulates, and
     * ringBonds and smallestRing are filled only when given.
     */
    static int calculateRingCount(MoleculeGraph mol, int[] ringCount, boolean[] ringBonds, int[] smallestRing) {
        int[][] btab = null;
        if (ringBonds != null) {
            btab = mol.getBtab();
        }
        Gearch gearch = mol.smol().gearch();
        int sssrCount = gearch.getSSSRCount();
        for (int i = 0; i < sssrCount; i++) {
            int ringSize = gearch.getSSSRAtomCount(i);
            for (int j = 0; j < ringSize; j++) {
                int atom = gearch.getSSSRAtom(i, j);
                if (ringBonds != null) {
                    int next = gearch.getSSSRAtom(i, (j + 1) % ringSize);
                    ringBonds[btab[atom][next]] = true;
                }
                if (smallestRing != null && ringCount[atom] == 0) {
                    smallestRing[atom] = ringSize;
                }
                ringCount[atom]++;
            }
        }
        return sssrCount;
    }

    static final int getFirstNegIdx(int[] values) {
        for (int k = 0; k < values.length; k++) {
            if (values[k] < 0) {
                return k;
            }
        }
        // Returns the array length when no value is negative.
        return values.length;
    }

    static boolean allValueEquals(int[] values, int value) {
        for (int k = 0; k < values.length; k++) {
            if (values[k] != value) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only for an UP or DOWN wedge starting at root.
     */
    static boolean isUpDownBond(MolBond b, MolAtom root) {
        if (b.getAtom1() != root)
            return false;
        int bondtype = b.getFlags() & STEREO1_MASK;
        if (bondtype == BOND_UP)
            return true;
        else if (bondtype == BOND_DOWN)
            return true;
        return false;
    }

    /**
     * Collects the ring atoms facing the atom across its rings. Atoms are stored
     * as index+1, negative values mark atoms that make the parity meaningful.
     */
    static void setFacingNodes(int atomIdx, int[][] ctab, int[][] btab, boolean[] bugne, boolean[] canhaveparity, boolean[] spiroAtoms,
            IntVector conn, int[] stereoGrinv, boolean[] chiralCenter) {
        // The frontier starts with the atom itself, encoded as index + 1, with an empty path set.
        IntVector top = new IntVector();
        ArrayList pathList = new ArrayList();
        top.add(atomIdx + 1);
        pathList.add(new BitSet());
        stepBranch(atomIdx, top, pathList, conn, ctab, btab, bugne, spiroAtoms, canhaveparity, stereoGrinv, chiralCenter);
    }

    /**
     * One breadth-first step along ring bonds; paths meeting on an odd or even
     * ring are closed and their meeting atoms are recorded in <code>conn</code>.
     */
    private static void stepBranch(int atomIdx, IntVector top, ArrayList pathList, IntVector conn, int[][] ctab, int[][] btab,
            boolean[] bugne, boolean[] spiroAtoms, boolean[] canhaveparity, int[] stereoGrinv, boolean[] chiralCenter) {
        // Replaces the frontier by its ring-bond neighbours not in each entry's path set; an entry
        // is negative when its parent was negative or it can have parity and is not a spiro atom.
        // Each new path set holds only the parent atom.
        int size = top.size();
        BitSet fromChp = new BitSet();
        for (int i = 0; i < size; i++) {
            int node = top.get(i);
            boolean chp = node < 0;
            int hid = Math.abs(node) - 1;
            BitSet h = (BitSet) pathList.get(i);
            int[] a = ctab[hid];
            for (int k = 0; k < a.length; k++) {
                int z = a[k];
                if (!h.get(z) && bugne[btab[z][hid]]) {
                    z++;
                    if (chp || (spiroAtoms == null || !spiroAtoms[z - 1]) && canhaveparity[z - 1]) {
                        z = -z;
                    }
                    top.add(z);
                    BitSet h2 = new BitSet(h.size());
                    h2.set(hid);
                    pathList.add(h2);
                    // fromChp records positions in the new frontier, after old entries are
                    // removed, of entries reached from a negative parent.
                    if (chp) {
                        fromChp.set(top.size() - size);
                    }
                }
            }
        }
        for (int i = size - 1; i >= 0; i--) {
            top.remove(i);
            pathList.remove(i);
        }
        if (logger.isLoggable(Level.FINEST) && DEBUG_FACINGNODES) {
            logger.finest("path list:");
            for (int j = 0; j < top.size(); j++) {
                int idx = top.get(j);
                logger.finest(" node idx " + (idx < 0 ? "-" : "") + (Math.abs(idx) - 1) + " from " + pathList.get(j));
            }
        }

        // Two new entries that came from each other crossed on one bond, which closes an odd ring;
        // a marked entry there makes the start atom a chiral centre.
        int size2 = top.size();
        boolean[] maybest = new boolean[size2];
        for (int i = 0; i < size2; i++) {
            if (!maybest[i]) {
                int neg = top.get(i);
                boolean chp1 = neg < 0;
                int atom1 = Math.abs(neg) - 1;
                BitSet h = (BitSet) pathList.get(i);
                for (int j = i + 1; j < size2; j++) {
                    if (!maybest[j]) {
                        int neg2 = top.get(j);
                        boolean chp2 = neg2 < 0;
                        int atom2 = Math.abs(neg2) - 1;
                        BitSet h2 = (BitSet) pathList.get(j);
                        if (h.get(atom2) && h2.get(atom1)) {
                            if (logger.isLoggable(Level.FINER) && DEBUG_FACINGNODES) {
                                logger.finer(" odd size ring " + atom1 + " - " + atom2);
                                logger.finer(" chp1 " + chp1 + " chp2 " + chp2);
                            }
                            if (canhaveparity[atomIdx] && chiralCenter != null && (chp1 || chp2)) {
                                chiralCenter[atomIdx] = true;
                                conn.add(-(atomIdx + 1));
                            }
                            maybest[i] = true;
                            maybest[j] = true;
                            break;
                        }
                    }
                }
            }
        }
        for (int j = size2 - 1; j >= 0; j--) {
            if (maybest[j]) {
                top.remove(j);
                pathList.remove(j);
            }
        }

        // Two entries reaching the same atom close an even ring: their path sets are merged, the
        // first entry is recorded in conn and the second is dropped.
        size = top.size();
        int[] bem = new int[ctab.length];
        Arrays.fill(bem, -1);
        boolean[] maybest2 = new boolean[size];
        for (int j = 0; j < size; j++) {
            int idx = top.get(j);
            boolean chp3 = idx < 0;
            int atom3 = Math.abs(idx) - 1;
            int bidx;
            if ((bidx = bem[atom3]) >= 0) {
                BitSet h = (BitSet) pathList.get(j);
                BitSet haggyas = (BitSet) pathList.get(bidx);
                haggyas.or(h);
                // The recorded entry becomes negative when the second arrived marked, or when the
                // atom is a spiro atom with differing free ligands that can have parity.
                if (top.get(bidx) > 0 && (chp3 || !checkSymmetricSpiro(atom3, haggyas, spiroAtoms, ctab[atom3], stereoGrinv) && canhaveparity[atom3])) {
                    top.set(bidx, -(atom3 + 1));
                }
                if (chiralCenter != null && (fromChp.get(j) || fromChp.get(bidx))) {
                    if (canhaveparity[atomIdx]) {
                        chiralCenter[atomIdx] = true;
                    }
                    if (canhaveparity[atom3]) {
                        chiralCenter[atom3] = true;
                    }
                }
                conn.add(top.get(bidx));
                maybest2[j] = true;
                int node = top.get(j);
                top.set(j, Math.abs(node));
                if (logger.isLoggable(Level.FINER) && DEBUG_FACINGNODES) {
                    logger.finer(" even size ring " + node);
                }
            } else {
                bem[atom3] = j;
            }
        }

        for (int j = size - 1; j >= 0; j--) {
            if (maybest2[j]) {
                top.remove(j);
                pathList.remove(j);
            }
        }
        // The search repeats until no frontier entries remain.
        if (top.size() != 0) {
            stepBranch(atomIdx, top, pathList, conn, ctab, btab, bugne, spiroAtoms, canhaveparity, stereoGrinv, chiralCenter);
        }
    }

    /**
     * Non-spiro atoms count as symmetric; a spiro atom is symmetric when all ligands outside the
     * merged path set share one invariant.
     */
    static boolean checkSymmetricSpiro(int idx, BitSet h, boolean[] spiroAtoms, int[] lig, int[] stereoGrinv) {
        if (spiroAtoms == null || !spiroAtoms[idx]) {
            if (logger.isLoggable(Level.FINEST) && DEBUG_FACINGNODES) {
                logger.finest(idx + " is not spiro");
            }
            return true;
        } else {
            int grval = -1;
            for (int z : lig) {
                if (!h.get(z)) {
                    if (grval == -1)
                        grval = stereoGrinv[z];
                    else if (grval != stereoGrinv[z]) {
                        if (logger.isLoggable(Level.FINEST) && DEBUG_FACINGNODES) {
                            logger.finest(idx + " is not symmetric spiro");
                        }
                        return false;
                    }
                }
            }
            if (logger.isLoggable(Level.FINEST) && DEBUG_FACINGNODES) {
                logger.finest(idx + " is symmetric spiro");
            }
            return true;
        }
    }

    /**
     * For 2D carbon chiral centres with four neighbours and no wedge, a horizontal ligand pair (y
     * within 0.077) with a vertical pair (x within 0.077) marks a cross drawing; the first bond of
     * the horizontal pair gets an UP wedge. Returns whether any wedge was added.
     */
    public static boolean convertFischerProjection(MoleculeGraph mol) {
        if (mol.getDim() == 2) {
            boolean Fischer = false;

            Parity p = new Parity();
            p.initMolecule(mol);
            int atomCnt = p.mol.getAtomCount();
            boolean[] chps = p.chiralcenter;
            boolean[] hasUpDown = p.hasWedge;
            int[][] ctab = p.ctab;

            for (int i = 0; i < atomCnt; i++) {
                MolAtom a = p.mol.getAtom(i);
                int[] cts = ctab[i];
                if (a.getAtno() == 6 && chps[i] && !hasUpDown[i] && cts.length == 4) {
                    MolAtom a1 = a.getLigand(0);
                    MolAtom a2 = a.getLigand(1);
                    MolAtom a3 = a.getLigand(2);
                    MolAtom a4 = a.getLigand(3);

                    double a1x = a1.getX();
                    double a1y = a1.getY();
                    double a2x = a2.getX();
                    double a2y = a2.getY();
                    double a3x = a3.getX();
                    double a3y = a3.getY();
                    double a4x = a4.getX();
                    double a4y = a4.getY();


                    MolBond b = null;

                    double minus = 0.077;

                    // a horizontal and a vertical ligand pair: the first horizontal bond gets a wedge
                    if (Math.abs(a1y - a2y) < minus && Math.abs(a3x - a4x) < minus) {
                        b = a.getBond(0);
                    } else if (Math.abs(a1y - a3y) < minus && Math.abs(a2x - a4x) < minus) {
                        b = a.getBond(0);
                    } else if (Math.abs(a1y - a4y) < minus && Math.abs(a2x - a3x) < minus) {
                        b = a.getBond(0);
                    } else if (Math.abs(a2y - a3y) < minus && Math.abs(a1x - a4x) < minus) {
                        b = a.getBond(1);
                    } else if (Math.abs(a2y - a4y) < minus && Math.abs(a1x - a3x) < minus) {
                        b = a.getBond(1);
                    } else if (Math.abs(a3y - a4y) < minus && Math.abs(a1x - a2x) < minus) {
                        b = a.getBond(2);
                    }

                    if (b != null) {
                        // The wedge must start at the centre, so the bond is turned first.
                        if (a != b.getAtom1()) {
                            b.swap();
                        }

                        Fischer = true;
                        b.setFlags(BOND_UP, STEREO1_MASK);
                    }
                }
            }
            return Fischer;
        } else {
            return false;
        }
    }

    /**
     * Debug helpers printing to standard error; indexes are shown 1-based, so duplicate digraph
     * nodes appear as 0.
     */
    static void print(int[] i) {
        for (int j = 0; j < i.length; j++)
            System.err.print(i[j] + " ");
        System.err.println();
    }

    static void printDiGraph(DiGraphElement dge, int depth) {
        for (int i = 0; i < depth; i++)
            System.err.print(" ");
        System.err.print((dge.getIdx() + 1) + " : " + dge.getOrder() + " " + dge.getWeight() + " \n");

        DiGraphElement[] branches = dge.getBranches();
        if (branches == null || branches.length == 0)
            return;

        for (int i = 0; i < dge.getBranches().length; i++) {
            DiGraphElement branch = dge.getBranch(i);

            printDiGraph(branch, depth + 1);
        }
    }

    static void printorders(DiGraphElement[] src) {
        for (int i = 0; i < src.length; i++)
            System.err.println("  idx " + (src[i].getIdx() + 1) + ":" + src[i].getOrder());
        System.err.println();
    }

    static void printIdxes(DiGraphElement[] src) {
        for (int i = 0; i < src.length; i++)
            System.err.print((src[i].getIdx() + 1) + " ");
        System.err.println();
    }
}
