package beldetia.marvin.modules;

import beldetia.struc.MolAtom;

/**
 * A node of the hierarchical digraph built for the CIP ordering of the
 * ligands of a stereo center. A node is an atom (index {@code idx} in the
 * molecule, -1 for a duplicated atom of a ring closure or a multiple bond) or
 * a phantom with a given weight (implicit hydrogen, averaged aromatic
 * neighbours). Its weight holds the CIP ranking of the atom alone: atomic
 * number, then mass number, then Z before E, then R before S.
 */
public class DiGraphElement {

    /** Weight units of one atomic number. */
    static final int ATNO_UNIT = 10000;

    private MolAtom atom;
    private int idx = -1;
    private int weight;
    private int order;
    private boolean duplicate;
    private DiGraphElement[] branches;

    /** Creates the root of a digraph. */
    public DiGraphElement() {
    }

    /** Creates a phantom node with the given weight. */
    public DiGraphElement(int weight) {
        this.weight = weight;
        // A phantom has no atom and keeps idx -1. The duplicate flag keeps it from being expanded
        // like a real atom.
        this.duplicate = true;
    }

    /** Creates an atom node. */
    public DiGraphElement(MolAtom atom, int idx, int chirality, int ez) {
        this(atom, idx, chirality, ez, false);
    }

    /** Creates a duplicated atom node (no stereo information). */
    public DiGraphElement(MolAtom atom, int idx, boolean duplicate) {
        this(atom, idx, 0, 0, duplicate);
    }

    /** Creates an atom node, a duplicate if so flagged. */
    public DiGraphElement(MolAtom atom, int idx, int chirality, int ez, boolean duplicate) {
        this.atom = atom;
        this.idx = idx;
        this.duplicate = duplicate;
        // Duplicates drop both stereo ranks, so only atomic number and mass count. For example, a
        // duplicated carbon of mass 13 weighs 6 * 10000 + 13 * 10 = 60130.
        this.weight = atomWeight(atom, duplicate ? 0 : chirality, duplicate ? 0 : ez);
    }

    /**
     * CIP weight of an atom: 10000 per atomic number, 10 per mass number
     * (0 if not given), 3 per E/Z rank (Z=2, E=1) and the R/S rank (R=2, S=1).
     */
    static int atomWeight(MolAtom atom, int chirality, int ez) {
        int w = atom.getAtno() * ATNO_UNIT;
        int massno = atom.getMassno();
        // The upper bound keeps the mass term at most 998 * 10 = 9980, below one ATNO_UNIT, so
        // mass never outranks atomic number.
        if (massno > 0 && massno < 999) {
            w += massno * 10;
        }
        // cis (Z) is 128, trans (E) 64 in the stereo values
        if (ez == 128) {
            // E/Z adds at most 6 and R/S at most 2. Each stays below one step of the rank above
            // it: 6 is below one mass unit of 10, and 2 is below one E/Z step of 3.
            w += 6;
        } else if (ez == 64) {
            w += 3;
        }
        // R is 8, S is 16 in the chirality values
        if (chirality == 8) {
            w += 2;
        } else if (chirality == 16) {
            w += 1;
        }
        return w;
    }

    public MolAtom getAtom() {
        return atom;
    }

    /** Index of the atom, -1 for duplicates and for nodes not to be expanded. */
    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public int getWeight() {
        return weight;
    }

    /** Rank among the sibling nodes (1 = highest priority), 0 before ranking. */
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public DiGraphElement[] getBranches() {
        return branches;
    }

    public void setBranches(DiGraphElement[] branches) {
        this.branches = branches;
    }

    /** The i-th branch. */
    public DiGraphElement getBranch(int i) {
        // A missing array or an out-of-range index yields null instead of an exception.
        return branches == null || i < 0 || i >= branches.length ? null : branches[i];
    }

    /** The branch of the given atom; a real (not duplicated) atom node is preferred. */
    public DiGraphElement getBranch(MolAtom a) {
        if (branches == null) {
            return null;
        }
        DiGraphElement dup = null;
        for (int i = 0; i < branches.length; i++) {
            DiGraphElement b = branches[i];
            // Atoms are matched by identity, not by equals.
            if (b != null && b.atom == a) {
                if (!b.duplicate) {
                    return b;
                }
                if (dup == null) {
                    dup = b;
                }
            }
        }
        // This is null when the atom has no branch at all.
        return dup;
    }
}
