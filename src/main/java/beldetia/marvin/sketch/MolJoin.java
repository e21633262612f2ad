package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Graphics2D;
import java.util.ArrayList;

/**
 * Joins a piece (a fragment being placed or drawn) into the edited molecule. On construction
 * each atom of the piece is paired with the nearest atom of the molecule lying within the stick
 * distance (compared in the view coordinates given by the transform); {@link #join} moves the
 * piece into the molecule and merges each pair into one atom.
 * <p>
 * The pairs are returned by {@link #getPrimary()} as a flat array
 * {@code [molAtom0, pieceAtom0, molAtom1, pieceAtom1, ...]}.
 */
public class MolJoin {
    /**
     * These fields are fixed at construction. The pairs and corrupt bonds are computed once from
     * them, so later edits to the molecule or the piece are not reflected.
     */
    private final Molecule mol;
    private final MoleculeGraph piece;
    private final double stickdst;
    private final double mergedst;
    private final CTransform3D transform;
    private final int options;
    /** Flat array of (molecule atom, piece atom) pairs. */
    private final MolAtom[] primary;
    /** Bonds that would be doubled or degenerate after the join. */
    private MolBond[] corrupt;

    public MolJoin(Molecule mol, MoleculeGraph piece, double stickdst, double mergedst,
                   MolAtom jointAtom, CTransform3D tr) {
        this(mol, piece, stickdst, mergedst, jointAtom, tr, 0);
    }

    /**
     * @param mol the edited molecule
     * @param piece the piece to join
     * @param stickdst distance within which an atom of the piece sticks to an atom of the molecule
     * @param mergedst distance within which two atoms of the piece count as the same place
     * @param jointAtom an atom of the molecule preferred for joining, or null
     * @param tr the view transform, or null for none
     * @param options join options (not used in pairing)
     */
    public MolJoin(Molecule mol, MoleculeGraph piece, double stickdst, double mergedst,
                   MolAtom jointAtom, CTransform3D tr, int options) {
        this.mol = mol;
        this.piece = piece;
        this.stickdst = stickdst;
        this.mergedst = mergedst;
        this.transform = tr;
        this.options = options;
        // findCorrupt reads primary, so the pairs must be found first.
        this.primary = findPairs(jointAtom);
        this.corrupt = findCorrupt();
    }

    /**
     * Gives the atom's location in view coordinates. With no transform, the model coordinates are
     * used as they are. Only x and y of the result enter the distance tests; z is ignored.
     */
    private DPoint3 view(MolAtom a) {
        DPoint3 p = a.getLocation();
        if (transform != null) {
            transform.transform(p);
        }
        return p;
    }

    /**
     * Pairing is greedy. Piece atoms are taken in index order, and each claims the nearest
     * unclaimed molecule atom. So an earlier piece atom can take an atom that a later one is
     * nearer to. Piece atoms already in the molecule, and molecule atoms belonging to the piece,
     * never pair.
     */
    private MolAtom[] findPairs(MolAtom jointAtom) {
        if (mol == null || piece == null) {
            return null;
        }
        MoleculeGraph union = mol.getGraphUnion();
        ArrayList<MolAtom> pairs = new ArrayList<MolAtom>();
        ArrayList<MolAtom> used = new ArrayList<MolAtom>();
        // Squared distances avoid a square root. For example, stickdst 0.5 gives 0.25. An offset
        // of (0.3, 0.3), squared 0.18, pairs; (0.4, 0.4), squared 0.32, does not.
        double s2 = stickdst * stickdst;
        for (int i = 0; i < piece.getAtomCount(); ++i) {
            MolAtom pa = piece.getAtom(i);
            if (union.contains(pa)) {
                continue;
            }
            DPoint3 pp = view(pa);
            MolAtom best = null;
            double bestd = s2;
            for (int j = 0; j < union.getAtomCount(); ++j) {
                MolAtom ma = union.getAtom(j);
                if (piece.contains(ma) || used.contains(ma)) {
                    continue;
                }
                DPoint3 mp = view(ma);
                double dx = mp.x - pp.x, dy = mp.y - pp.y;
                double d = dx * dx + dy * dy;
                // The joint atom wins whenever it is within stickdst, even at exactly that
                // distance or after a nearer atom was found. The scan then stops.
                if (d < bestd || (ma == jointAtom && d <= s2)) {
                    bestd = d;
                    best = ma;
                    if (ma == jointAtom) {
                        break;
                    }
                }
            }
            if (best != null) {
                // Each molecule atom takes at most one piece atom, so two piece atoms never merge
                // onto the same atom.
                used.add(best);
                pairs.add(best);
                pairs.add(pa);
            }
        }
        // When there are no pairs the result is null, not an empty array.
        return pairs.isEmpty() ? null : pairs.toArray(new MolAtom[pairs.size()]);
    }

    /** Piece bonds both of whose ends merge onto one molecule atom or onto an existing bond. */
    private MolBond[] findCorrupt() {
        if (primary == null) {
            return null;
        }
        ArrayList<MolBond> list = new ArrayList<MolBond>();
        for (int i = 0; i < piece.getBondCount(); ++i) {
            MolBond b = piece.getBond(i);
            MolAtom m1 = partnerOf(b.getAtom1());
            MolAtom m2 = partnerOf(b.getAtom2());
            // m1 == m2 means the bond would shrink to a point. An existing bond between m1 and m2
            // means it would be doubled. A bond with an unpaired end is never listed.
            if (m1 != null && m2 != null && (m1 == m2 || m1.isBoundTo(m2))) {
                list.add(b);
            }
        }
        return list.isEmpty() ? null : list.toArray(new MolBond[list.size()]);
    }

    private MolAtom partnerOf(MolAtom pieceAtom) {
        // Piece atoms sit at odd indices, each right after its molecule partner.
        for (int i = 1; primary != null && i < primary.length; i += 2) {
            if (primary[i] == pieceAtom) {
                return primary[i - 1];
            }
        }
        return null;
    }

    /**
     * Moves the atoms and bonds of the piece into the molecule and merges the paired atoms. A
     * single-atom piece replaces the molecule atom it is paired with (so an element put on an atom
     * changes it); otherwise the molecule atoms are kept.
     * @param g the piece (the one given at construction, or its copy with the same atoms)
     * @param opt join option
     * @return the selection of the joined piece atoms as they are in the molecule, or null if
     *         nothing was joined
     */
    public SelectionMolecule join(MoleculeGraph g, int opt) {
        if (g == null || g.isEmpty()) {
            return null;
        }
        // This is decided from the piece before it is added to the molecule.
        boolean replace = g.getAtomCount() == 1;
        MolAtom[] atoms = g.getAtomArray();
        MolBond[] bonds = g.getBondArray();
        if (g instanceof Molecule && mol != g) {
            mol.fuse(g, true);
        } else {
            for (MolAtom a : atoms) {
                mol.add(a);
            }
            for (MolBond b : bonds) {
                mol.add(b);
            }
        }
        SelectionMolecule sel = new SelectionMolecule();
        ArrayList<MolAtom> kept = new ArrayList<MolAtom>();
        for (MolAtom a : atoms) {
            kept.add(a);
        }
        for (int i = 0; primary != null && i + 1 < primary.length; i += 2) {
            MolAtom ma = primary[i];
            MolAtom pa = primary[i + 1];
            // A pair found at construction is used only if both of its atoms are in the molecule
            // now; otherwise it is skipped.
            if (!mol.contains(ma) || !mol.contains(pa)) {
                continue;
            }
            if (replace) {
                pa.setLocation(ma.getLocation());
                mol.mergeAtoms(ma, pa);
            } else {
                mol.mergeAtoms(pa, ma);
                // The selection tracks the molecule atom in place of the piece atom. The contains
                // check below drops whichever of the two the merge removed. pa must be among g's
                // atoms, or indexOf gives -1 and set throws.
                kept.set(kept.indexOf(pa), ma);
            }
        }
        for (MolAtom a : kept) {
            if (mol.contains(a)) {
                sel.add(a);
            }
        }
        // A bond, including an existing molecule bond between merged atoms, is selected only when
        // both of its ends are selected.
        for (int i = 0; i < mol.getBondCount(); ++i) {
            MolBond b = mol.getBond(i);
            if (sel.contains(b.getAtom1()) && sel.contains(b.getAtom2())) {
                sel.add(b);
            }
        }
        return sel;
    }

    /** The nearest atom within dst of (x, y) in view coordinates, or null. */
    public static MolAtom findNearAtom(MolAtom[] atoms, double x, double y, double dst, boolean b,
                                       CTransform3D tr) {
        if (atoms == null) {
            return null;
        }
        MolAtom best = null;
        // Distances are compared squared, as in findPairs.
        double bestd = dst * dst;
        for (MolAtom a : atoms) {
            if (a == null) {
                continue;
            }
            // With b false only atoms shown with a label (other than carbon) count, and these
            // are found within the larger label radius.
            double lim = bestd;
            if (!b) {
                // Atomic number 0 is skipped along with carbon.
                if (a.getAtno() == 6 || a.getAtno() == 0) {
                    continue;
                }
                // The first labelled atom may lie within dst times sqrt(1.5). After that, a later
                // atom must be nearer than the best so far. For example, dst 10 lets the first hit
                // be up to about 12.2 away.
                lim = best == null ? dst * dst * 1.5 : bestd;
            }
            DPoint3 p = a.getLocation();
            if (tr != null) {
                tr.transform(p);
            }
            double d = (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y);
            if (d < lim) {
                bestd = d;
                best = a;
            }
        }
        return best;
    }

    /** The bond nearest (x, y) whose segment lies within dst, or null. */
    public static MolBond findNearBond(MolBond[] bonds, double x, double y, double dst,
                                       CTransform3D tr) {
        if (bonds == null) {
            return null;
        }
        MolBond best = null;
        double bestd = dst * dst;
        for (MolBond b : bonds) {
            if (b == null) {
                continue;
            }
            double d = segDist2(b.getAtom1().getLocation(), b.getAtom2().getLocation(), x, y, tr);
            // The strict comparison keeps the earlier bond on a tie.
            if (d < bestd) {
                bestd = d;
                best = b;
            }
        }
        return best;
    }

    /**
     * The atom pair whose connecting segment passes within dst of (x, y), provided the pointer is
     * farther than sqrt(ratio2) times the pair distance from both atoms; or null.
     */
    public static MolAtom[] findNearAtomPair(MolAtom[][] pairs, double x, double y, double dst,
                                             double ratio2, CTransform3D tr) {
        if (pairs == null) {
            return null;
        }
        MolAtom[] best = null;
        double bestd = dst * dst;
        for (MolAtom[] pair : pairs) {
            // segDist2 transforms p and q in place, so the pair length and end distances below are
            // in view coordinates too.
            DPoint3 p = pair[0].getLocation();
            DPoint3 q = pair[1].getLocation();
            double d = segDist2(p, q, x, y, tr);
            if (d >= bestd) {
                continue;
            }
            double len2 = (p.x - q.x) * (p.x - q.x) + (p.y - q.y) * (p.y - q.y);
            double d1 = (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y);
            double d2 = (q.x - x) * (q.x - x) + (q.y - y) * (q.y - y);
            // For example, ratio2 0.25 with atoms 2 apart needs the pointer more than 1 from both
            // atoms. That leaves only the middle part of the segment.
            if (d1 > ratio2 * len2 && d2 > ratio2 * len2) {
                bestd = d;
                best = pair;
            }
        }
        return best;
    }

    /** Squared distance of (x, y) from segment p-q; p and q are transformed in place. */
    private static double segDist2(DPoint3 p, DPoint3 q, double x, double y, CTransform3D tr) {
        if (tr != null) {
            tr.transform(p);
            tr.transform(q);
        }
        double dx = q.x - p.x, dy = q.y - p.y;
        double l2 = dx * dx + dy * dy;
        // t is the projection of the point onto the line, clamped to the segment. A zero-length
        // segment measures from p. For example, p (0,0), q (2,0) and point (3,1) give t 1.5,
        // clamped to 1, so the distance is measured from q and comes to 2 squared.
        double t = l2 == 0 ? 0 : ((x - p.x) * dx + (y - p.y) * dy) / l2;
        t = Math.max(0, Math.min(1, t));
        double ex = p.x + t * dx - x, ey = p.y + t * dy - y;
        return ex * ex + ey * ey;
    }

    /**
     * Whether a new bond can be attached to the atom: multicenter atoms and contracted
     * abbreviations without a free attachment point take none.
     */
    public static boolean canBeBound(MolAtom a) {
        if (a == null || a.getAtno() == MolAtom.MULTICENTER) {
            return false;
        }
        if (a instanceof SgroupAtom) {
            Sgroup sg = ((SgroupAtom) a).getSgroup();
            if (sg instanceof SuperatomSgroup) {
                // Only superatom S-groups limit bonding; atoms of other S-groups can be bound.
                return ((SuperatomSgroup) sg).getFreeLegalAttachAtoms().length > 0;
            }
        }
        return true;
    }

    /** The joined pairs {@code [molAtom, pieceAtom, ...]}, or null. */
    public MolAtom[] getPrimary() {
        return primary;
    }

    /** Piece bonds that would double an existing bond or shrink to a point, or null. */
    public MolBond[] getCorrupt() {
        return corrupt;
    }

    /** Whether the atom (of the molecule or of the piece) takes part in a joined pair. */
    public boolean isJoin(MolAtom a) {
        // Both the molecule slots and the piece slots are scanned.
        for (int i = 0; primary != null && i < primary.length; ++i) {
            if (primary[i] == a) {
                return true;
            }
        }
        return false;
    }

    /**
     * The S-groups that a change at the atom breaks: the expanded abbreviations holding it (their
     * structure would no longer match the abbreviation). Null if there is none.
     */
    public static Sgroup[] getRemovableSgroups(MolAtom atom, Molecule mol) {
        if (atom == null || mol == null) {
            return null;
        }
        Sgroup[] all = mol.findAllSgroupContaining(atom);
        ArrayList<Sgroup> list = new ArrayList<Sgroup>();
        for (int i = 0; all != null && i < all.length; ++i) {
            // Only expanded superatoms count. Contracted ones and other S-group kinds are left
            // alone.
            if (all[i] instanceof SuperatomSgroup && ((SuperatomSgroup) all[i]).isExpanded()) {
                list.add(all[i]);
            }
        }
        return list.isEmpty() ? null : list.toArray(new Sgroup[list.size()]);
    }

    /** Ungroups the given S-groups of the molecule. */
    public static void ungroupSgroupOf(Molecule mol, Sgroup[] sgs) {
        // A null array does nothing. mol must not be null when sgs has entries.
        for (int i = 0; sgs != null && i < sgs.length; ++i) {
            mol.ungroupSgroup(sgs[i]);
        }
    }

    /** Highlights the molecule atoms the piece would join to. */
    public void hilitJoins(MolPainter painter, MoleculeGraph fixed, MoleculeGraph pc, double dst,
                           Graphics2D g) {
        // Only the even slots, the molecule atoms, are highlighted. With no fixed graph all of
        // them are; otherwise only those in its graph union.
        for (int i = 0; primary != null && i < primary.length; i += 2) {
            if (fixed == null || fixed.getGraphUnion().contains(primary[i])) {
                painter.hilitAtom(primary[i], dst, g);
            }
        }
    }
}
