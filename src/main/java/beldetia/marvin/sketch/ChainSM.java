package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Draws carbon chains: a drag from an atom (or a point) lays a zigzag chain of single bonds
 * towards the pointer, one carbon per {@link #STEP} of distance.
 */
public class ChainSM extends BondSM {
    /**
     * Template piece: atom 1 is raised by OFFSET and a third carbon sits at 2*STEP on the x axis,
     * so the default piece is one zigzag turn of single bonds.
     */
    private static final long serialVersionUID = 1L;

    /** Half of the zigzag angle: 120 degree bond angles. */
    private static final double HALF = Math.PI / 6;
    /** Advance along the chain direction per bond. */
    static final double STEP = BOND_LENGTH * Math.cos(HALF);
    /** Sideways offset of every second atom. */
    static final double OFFSET = BOND_LENGTH * Math.sin(HALF);

    public ChainSM(MolEditor editor) {
        super(editor);
        Molecule m = BondSM.createBondMol(MolBond.SINGLE);
        m.getAtom(1).setLocation(new DPoint3(STEP, OFFSET, 0));
        MolAtom a3 = new MolAtom(6, 2 * STEP, 0, 0);
        m.add(a3);
        m.add(new MolBond(m.getAtom(1), a3));
        molecule = m;
    }

    public ChainSM(ChainSM sm) {
        super(sm);
    }

    /**
     * Whether the graph is a chain: at least two atoms, acyclic, unbranched, all carbons joined
     * by plain single bonds.
     */
    public static boolean isChain(MoleculeGraph mg) {
        // A chain of n atoms has exactly n-1 bonds; any other count is rejected before the
        // per-atom checks.
        if (mg == null || mg.getAtomCount() < 2 || mg.getBondCount() != mg.getAtomCount() - 1) {
            return false;
        }
        int ends = 0;
        for (int i = 0; i < mg.getAtomCount(); ++i) {
            MolAtom a = mg.getAtom(i);
            // Every atom must be an uncharged carbon.
            if (a.getAtno() != 6 || a.getCharge() != 0) {
                return false;
            }
            // Only bonds inside mg are counted, because an atom of a subgraph may also have bonds
            // to atoms outside it.
            int n = 0;
            for (int j = 0; j < a.getBondCount(); ++j) {
                if (mg.contains(a.getBond(j))) {
                    ++n;
                }
            }
            // Ends have one bond and inner atoms two; an isolated atom or a branch point (3 or
            // more) rejects the graph.
            if (n == 1) {
                ++ends;
            } else if (n != 2) {
                return false;
            }
        }
        for (int i = 0; i < mg.getBondCount(); ++i) {
            MolBond b = mg.getBond(i);
            // The whole flag word must equal SINGLE, so a single bond with any further flag bit
            // set also fails.
            if (b.getFlags() != MolBond.SINGLE) {
                return false;
            }
        }
        return ends == 2;
    }

    /** Whether the piece held by the editor is a chain (longer than one bond). */
    public static boolean isChainInHand(Molecule piece) {
        // Two atoms (a lone bond) do not count as a chain in hand; at least three are needed.
        return piece != null && piece.getAtomCount() > 2 && isChain(piece);
    }

    /**
     * Rebuilds the chain m from its first atom towards point: as many bonds as fit (at least one),
     * laid out as a zigzag in view coordinates.
     * @param m the chain; atom 0 stays, the others are moved, added or removed
     * @param point the end point in molecule coordinates
     * @param tr the view transform (molecule to view), or null
     * @param inv its inverse, or null
     */
    public static void regenerateChain(Molecule m, DPoint3 point, CTransform3D tr, CTransform3D inv) {
        MolAtom first = m.getAtom(0);
        DPoint3 s = first.getLocation();
        DPoint3 e = new DPoint3(point);
        // Start and end go to view coordinates, so the zigzag is laid flat in the view plane
        // whatever the rotation.
        if (tr != null) {
            tr.transform(s);
            tr.transform(e);
        }
        double dx = e.x - s.x, dy = e.y - s.y;
        double d = Math.hypot(dx, dy);
        // Bonds that fit, rounded, with at least one: a drag of 2.6*STEP gives 3 bonds, and
        // anything under 1.5*STEP (zero included) gives 1.
        int n = Math.max(1, (int) Math.round(d / STEP));
        // A zero-length drag lays the chain along +x.
        double phi = d > 0 ? Math.atan2(dy, dx) : 0;
        // atoms ordered along the chain starting with the first
        MolAtom[] order = chainOrder(m);
        // Number of bonds the chain has now.
        int have = order.length - 1;
        // Surplus atoms are removed from the far end, so the atoms kept still form a chain from
        // atom 0.
        while (have > n) {
            m.removeAtom(order[have]);
            --have;
        }
        // New carbons are bonded on to the current far end, one after another.
        MolAtom last = order[Math.min(have, order.length - 1)];
        MolAtom[] atoms = new MolAtom[n + 1];
        // Existing atoms are reused, so the atoms and bonds kept are not replaced.
        System.arraycopy(order, 0, atoms, 0, have + 1);
        for (int i = have + 1; i <= n; ++i) {
            MolAtom a = new MolAtom(6, 0, 0, 0);
            m.add(a);
            m.add(new MolBond(last, a));
            atoms[i] = a;
            last = a;
        }
        // Every atom after the first is placed again, the kept ones included, so the whole chain
        // follows the new direction.
        layZigzag(atoms, s, phi, inv);
    }

    /** Lays the atoms after the first one as a zigzag from s (view coordinates) at angle phi. */
    private static void layZigzag(MolAtom[] atoms, DPoint3 s, double phi, CTransform3D inv) {
        double cx = Math.cos(phi), cy = Math.sin(phi);
        for (int i = 1; i < atoms.length; ++i) {
            double along = i * STEP;
            // Odd atoms are shifted sideways by OFFSET and even ones lie on the axis; at phi 0
            // atom 1 is (STEP, OFFSET) and atom 2 is (2*STEP, 0), as in the template.
            double side = (i % 2 == 1) ? OFFSET : 0;
            // (along, side) rotated by phi about s; z is that of the start.
            DPoint3 p = new DPoint3(s.x + along * cx - side * cy, s.y + along * cy + side * cx, s.z);
            if (inv != null) {
                // Back to molecule coordinates when an inverse is given.
                inv.transform(p);
            }
            atoms[i].setLocation(p);
        }
    }

    /** The atoms of a chain from its first atom to the other end. */
    private static MolAtom[] chainOrder(MoleculeGraph m) {
        // Walks from atom 0 along bonds, never back to the previous atom; atom 0 is expected to be
        // a chain end.
        MolAtom[] res = new MolAtom[m.getAtomCount()];
        MolAtom prev = null;
        MolAtom cur = m.getAtom(0);
        int k = 0;
        // The length bound ends the walk even if the bonds close a ring.
        while (cur != null && k < res.length) {
            res[k++] = cur;
            MolAtom next = null;
            for (int j = 0; j < cur.getBondCount(); ++j) {
                MolBond b = cur.getBond(j);
                MolAtom o = b.getOtherAtom(cur);
                // Only bonds inside m are followed.
                if (o != prev && m.contains(b)) {
                    next = o;
                    break;
                }
            }
            prev = cur;
            cur = next;
        }
        // A walk stopping early (atom 0 not an end, or a gap) gives a shorter array.
        if (k < res.length) {
            MolAtom[] r = new MolAtom[k];
            System.arraycopy(res, 0, r, 0, k);
            return r;
        }
        return res;
    }

    /**
     * Lays the chain held in hand out from its first atom in the direction phi (view
     * coordinates), keeping its length.
     */
    public void regularizeChainInHand(Molecule piece, double phi) {
        // The atom count is unchanged, so only the layout changes and the length is kept.
        MolAtom[] atoms = chainOrder(piece);
        CTransform3D tr = getEditor().getPainter().getRTransformRef();
        DPoint3 s = atoms[0].getLocation();
        tr.transform(s);
        layZigzag(atoms, s, phi, getEditor().getPainter().getInvRTransformRef());
    }

    @Override
    protected void startDrawing() {
        MolEditor mdt = getEditor();
        PointedObject po = mdt.getPointedObject();
        MolAtom start;
        if (po instanceof AtomPO) {
            // The chain starts from a clone of the pointed atom; otherwise from a new carbon at
            // the press position.
            start = (MolAtom) ((AtomPO) po).getAtom().clone();
        } else {
            DPoint3 p = getPressPos();
            start = new MolAtom(6, p.x, p.y, p.z);
        }
        mdt.beginChainDrawing(start);
    }

    @Override
    protected boolean continueDrawing(int modifiers) {
        return getEditor().doChainDrawing();
    }

    @Override
    public Object clone() {
        return new ChainSM(this);
    }
}
