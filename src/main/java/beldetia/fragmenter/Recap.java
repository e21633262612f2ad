package beldetia.fragmenter;

import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.StructureSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * RECAP fragmentation: cuts the chain (non-ring) bonds of the retrosynthetic bond types, one after
 * the other, as long as every fragment keeps at least the minimum number of heavy atoms, no
 * fragment is one of the forbidden ones, and the number of cuts stays within the limit. The bond
 * types: amide (carbonyl C - N), ester (carbonyl C - O), amine (N - aliphatic C), urea (N -
 * carbonyl C between two N), ether (O - aliphatic C), olefin (C=C), quaternary N (N+ - C),
 * aromatic N - aliphatic C, lactam N - aliphatic C, aromatic C - aromatic C and sulphonamide
 * (sulfonyl S - N). Amine and ether bonds to a ring carbon are cut only if asked for
 * (cutRingCHetero).
 */
public class Recap extends Fragmenter {
    private Molecule[] notlist = new Molecule[0];
    private int maxcutcount = Integer.MAX_VALUE;
    private int minatomcount = 1;
    private boolean cutRingCHetero = false;

    public Recap() {
    }

    /**
     * @param notlist        fragments not to be made (may be null)
     * @param maxcutcount    maximum number of cuts
     * @param minatomcount   minimum number of heavy atoms of a fragment
     * @param cutRingCHetero cut amine and ether bonds of ring carbons too
     */
    public Recap(Molecule[] notlist, int maxcutcount, int minatomcount, boolean cutRingCHetero) {
        // A null list means that no fragment is forbidden.
        this.notlist = notlist == null ? new Molecule[0] : notlist;
        this.maxcutcount = maxcutcount;
        this.minatomcount = minatomcount;
        this.cutRingCHetero = cutRingCHetero;
    }

    protected Molecule[] fragments(Molecule m) throws SearchException {
        List<MolBond> candidates = new ArrayList<MolBond>();
        // Candidates are collected once from the uncut molecule. Ring bonds are never cut.
        for (int i = 0; i < m.getBondCount(); i++) {
            if (!m.isRingBond(i) && isRecapBond(m, m.getBond(i))) {
                candidates.add(m.getBond(i));
            }
        }
        int cuts = 0;
        // Candidates are tried in bond order, so with maxcutcount reached or a fragment refused,
        // earlier bonds win. A maxcutcount of 0 or less makes no cut.
        for (MolBond b : candidates) {
            if (cuts >= maxcutcount) {
                break;
            }
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            // The bond is removed first so that accepted() sees the two pieces the cut would make.
            // When refused, the same bond object is added back.
            m.removeBond(b);
            if (accepted(m, a1) && accepted(m, a2)) {
                // Only the atoms of kept cuts get their implicit H count set to -1. valenceCheck
                // runs once after all cuts.
                a1.setImplicitHcount(-1);
                a2.setImplicitHcount(-1);
                cuts++;
            } else {
                m.add(b);
            }
        }
        m.valenceCheck();
        return m.convertToFrags();
    }

    /** Checks the fragment of an atom: large enough and not forbidden. */
    private boolean accepted(Molecule m, MolAtom a) throws SearchException {
        SelectionMolecule frag = new SelectionMolecule();
        m.findFrag(m.indexOf(a), frag);
        int heavy = 0;
        for (int i = 0; i < frag.getAtomCount(); i++) {
            // Only atoms other than hydrogen count. For example, two carbons with six explicit
            // hydrogens count 2.
            heavy += frag.getAtom(i).getAtno() != 1 ? 1 : 0;
        }
        if (heavy < minatomcount) {
            return false;
        }
        Molecule copy = new Molecule();
        // Each fragment is searched on its own, so a forbidden structure must lie within this one
        // fragment. A match of any forbidden structure refuses the cut.
        frag.clonecopy(copy);
        for (Molecule n : notlist) {
            StructureSearch s = new StructureSearch();
            s.setSearchOptions(new MolSearchOptions(4));
            s.setQuery(n);
            s.setTarget(copy);
            if (s.isMatching()) {
                return false;
            }
        }
        return true;
    }

    private boolean isRecapBond(Molecule m, MolBond b) {
        MolAtom a = b.getAtom1();
        MolAtom c = b.getAtom2();
        // The rules are directional, so both atom orders are tried.
        return rule(m, b, a, c) || rule(m, b, c, a);
    }

    /** The bond types, with x and y in one order. */
    private boolean rule(Molecule m, MolBond b, MolAtom x, MolAtom y) {
        int zx = x.getAtno();
        int zy = y.getAtno();
        int t = b.getType();
        // Among double bonds only C=C is cut. Other double bonds never are.
        if (t == MolBond.DOUBLE) {
            return zx == 6 && zy == 6;                                   // olefin
        }
        // Aromatic bonds are never cut. The biaryl rule below therefore applies only to single
        // bonds between atoms that have aromatic bonds.
        if (t == MolBond.AROMATIC) {
            return false;
        }
        // For a urea, both C-N bonds of the carbonyl carbon match here.
        if (zx == 6 && isCarbonyl(x) && (zy == 7 || zy == 8) && t == MolBond.SINGLE) {
            return true;                                                 // amide, urea, ester
        }
        // The S needs exactly two doubly bound O atoms.
        if (zx == 16 && doubleO(x) == 2 && zy == 7) {
            return true;                                                 // sulphonamide
        }
        if (zx == 6 && isAromatic(x) && zy == 6 && isAromatic(y)) {
            return true;                                                 // biaryl
        }
        // The quaternary, aromatic and lactam N rules come before the amine rule, so they ignore
        // both cutRingCHetero and the amide N test.
        if (zx == 7 && zy == 6 && !isAromatic(y) && !isCarbonyl(y)) {
            // Only explicit bonds are counted, so a hydrogen counts only when it is an explicit
            // atom.
            if (x.getCharge() > 0 && x.getBondCount() == 4) {
                return true;                                             // quaternary N
            }
            if (isAromatic(x)) {
                return true;                                             // aromatic N - aliphatic C
            }
            if (isLactamN(m, x)) {
                return true;                                             // lactam N - aliphatic C
            }
            // An N bound to any carbonyl carbon is never cut as an amine.
            return !isAmideN(x) && (cutRingCHetero || !isRingAtom(m, y)); // amine
        }
        // The O must have exactly two bonds and no carbonyl neighbour, so ester O-alkyl bonds are
        // not cut as ethers.
        if (zx == 8 && zy == 6 && !isAromatic(y) && !isCarbonyl(y) && x.getBondCount() == 2
                && !isCarbonyl(x.getBond(0).getOtherAtom(x)) && !isCarbonyl(x.getBond(1).getOtherAtom(x))) {
            return cutRingCHetero || !isRingAtom(m, y);                  // ether
        }
        return false;
    }

    private static int doubleO(MolAtom a) {
        int n = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            n += b.getType() == MolBond.DOUBLE && b.getOtherAtom(a).getAtno() == 8 ? 1 : 0;
        }
        return n;
    }

    private static boolean isCarbonyl(MolAtom a) {
        return a.getAtno() == 6 && doubleO(a) > 0;
    }

    /**
     * "Aromatic" means having at least one aromatic bond. The aromatic rules therefore need a
     * molecule with aromatic bond types.
     */
    private static boolean isAromatic(MolAtom a) {
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAmideN(MolAtom n) {
        for (int i = 0; i < n.getBondCount(); i++) {
            if (isCarbonyl(n.getBond(i).getOtherAtom(n))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A ring atom is one with at least one ring bond.
     */
    private static boolean isRingAtom(Molecule m, MolAtom a) {
        for (int i = 0; i < a.getBondCount(); i++) {
            if (m.isRingBond(m.indexOf(a.getBond(i)))) {
                return true;
            }
        }
        return false;
    }

    /** A ring N bound to a ring carbonyl carbon. */
    private static boolean isLactamN(Molecule m, MolAtom n) {
        if (!isRingAtom(m, n)) {
            return false;
        }
        for (int i = 0; i < n.getBondCount(); i++) {
            MolBond b = n.getBond(i);
            if (m.isRingBond(m.indexOf(b)) && isCarbonyl(b.getOtherAtom(n))) {
                return true;
            }
        }
        return false;
    }
}
