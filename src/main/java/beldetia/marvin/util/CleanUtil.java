package beldetia.marvin.util;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.StereoConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Coordinate helpers of the cleaning and sketching code: placing molecules
 * and fragments next to each other, measuring how much two pieces overlap,
 * saving and restoring coordinates, and wiggly bond handling.
 */
public final class CleanUtil {

    /** Gap between arranged pieces, in Angstroms (about one bond length). */
    private static final double GAP = 1.5;

    /** Atoms closer than this are taken as the same place (atoms to be merged). */
    private static final double SAME_PLACE = 0.01;

    /** Distances below this count as this value in the badness (caps 1/d^2). */
    private static final double MIN_DIST = 0.1;

    private CleanUtil() {
    }

    // ------------ arranging ------------

    /**
     * Places molecules next to each other in rows so that they do not
     * overlap: in list order, left to right, the first one staying where it
     * is; each row below the previous one.
     *
     * @param mols    the molecules; empty ones are left out
     * @param dim     the dimension of the layout (the pieces are laid out in the
     *                x-y plane, z is kept)
     * @param columns the number of pieces in a row, 0 or less for about the
     *                square root of their count
     */
    public static void arrangeMolecules(MoleculeGraph[] mols, int dim,
					int columns)
    {
	List<MolAtom[]> pieces = new ArrayList<MolAtom[]>();
	for (MoleculeGraph m : mols) {
	    if (m != null && m.getAtomCount() > 0) {
		pieces.add(m.getAtomArray());
	    }
	}
	// With fewer than two non-empty molecules, nothing moves.
	arrange(pieces, columns);
    }

    /**
     * Places the fragments (connected parts) of a molecule next to each other
     * so that they do not overlap, the first fragment staying where it is.
     * For an R-group molecule the root and the members of each R-group are
     * arranged, every R-group on its own.
     *
     * @param mol the molecule
     */
    public static void arrangeComponents(Molecule mol) {
	// The root's fragments and each R-group's members form separate layouts, each anchored at its
	// own first piece.
	if (mol instanceof RgMolecule) {
	    RgMolecule rg = (RgMolecule) mol;
	    arrange(fragments(rg.getRoot()), -1);
	    for (int i = 0; i < rg.getRgroupCount(); i++) {
		int n = rg.getRgroupMemberCount(i);
		MoleculeGraph[] members = new MoleculeGraph[n];
		for (int j = 0; j < n; j++) {
		    members[j] = rg.getRgroupMember(i, j);
		}
		// Each member is one piece; members are not split into fragments.
		arrangeMolecules(members, 2, -1);
	    }
	} else {
	    arrange(fragments(mol), -1);
	}
    }

    /**
     * Returns the connected parts of a graph as atom arrays, ordered by their
     * lowest atom index.
     */
    private static List<MolAtom[]> fragments(MoleculeGraph m) {
	int n = m.getAtomCount();
	int[][] ctab = m.getCtab();
	int[] frag = new int[n];
	java.util.Arrays.fill(frag, -1);
	List<MolAtom[]> list = new ArrayList<MolAtom[]>();
	// Atoms are marked when pushed, not when popped. Each atom is therefore on the stack at most
	// once, so n slots are enough.
	int[] stack = new int[n];
	// Start atoms go by rising index, so fragment k holds the lowest-indexed atom not in fragments
	// 0 to k-1.
	for (int s = 0; s < n; s++) {
	    if (frag[s] >= 0) {
		continue;
	    }
	    List<MolAtom> atoms = new ArrayList<MolAtom>();
	    int sp = 0;
	    stack[sp++] = s;
	    // list.size() is the index this fragment gets when it is added below.
	    frag[s] = list.size();
	    while (sp > 0) {
		int a = stack[--sp];
		atoms.add(m.getAtom(a));
		for (int b : ctab[a]) {
		    if (frag[b] < 0) {
			frag[b] = list.size();
			stack[sp++] = b;
		    }
		}
	    }
	    list.add(atoms.toArray(new MolAtom[atoms.size()]));
	}
	return list;
    }

    /**
     * Lays out pieces in rows. The top left corner of the first piece's box
     * is the origin of the layout, so the first piece does not move.
     */
    private static void arrange(List<MolAtom[]> pieces, int columns) {
	int n = pieces.size();
	if (n < 2) {
	    return;
	}
	if (columns <= 0) {
	    // For example, 5 pieces give ceil(sqrt 5) = 3 columns: a row of 3 and a row of 2.
	    columns = (int) Math.ceil(Math.sqrt(n));
	}
	double[][] box = new double[n][];
	for (int i = 0; i < n; i++) {
	    box[i] = bounds(pieces.get(i));
	}
	// y grows upward. A row's top is its largest y, and each next row lies lower.
	double left = box[0][0];
	double top = box[0][3];
	double x = left;
	double rowHeight = 0;
	for (int i = 0; i < n; i++) {
	    // A new row starts every columns pieces. It moves down by the tallest box of the row above
	    // plus GAP.
	    if (i > 0 && i % columns == 0) {
		x = left;
		top -= rowHeight + GAP;
		rowHeight = 0;
	    }
	    double[] b = box[i];
	    // Aligns the box's left edge with x and its top with top; for the first piece both shifts
	    // are 0.
	    double dx = x - b[0];
	    double dy = top - b[3];
	    if (dx != 0 || dy != 0) {
		for (MolAtom a : pieces.get(i)) {
		    a.setXY(a.getX() + dx, a.getY() + dy);
		}
	    }
	    // For example, a piece 2 wide placed at x = 0 moves x to 3.5.
	    x += (b[2] - b[0]) + GAP;
	    rowHeight = Math.max(rowHeight, b[3] - b[1]);
	}
    }

    /** Returns {minx, miny, maxx, maxy} of the atoms. */
    private static double[] bounds(MolAtom[] atoms) {
	// Callers pass only non-empty arrays; with no atoms the box would stay at plus and minus
	// Double.MAX_VALUE.
	double[] b = {Double.MAX_VALUE, Double.MAX_VALUE,
		      -Double.MAX_VALUE, -Double.MAX_VALUE};
	for (MolAtom a : atoms) {
	    b[0] = Math.min(b[0], a.getX());
	    b[1] = Math.min(b[1], a.getY());
	    b[2] = Math.max(b[2], a.getX());
	    b[3] = Math.max(b[3], a.getY());
	}
	return b;
    }

    // ------------ overlap measure ------------

    /**
     * Measures how much a piece crowds a molecule: the sum of 1/d<sup>2</sup>
     * over the pairs of one atom of each, d being their distance (3D; equal to
     * the 2D distance for flat molecules). Distances below 0.1 count as 0.1.
     * Pairs of the same atom object, and pairs at the same place (atoms that
     * will be merged), are left out. The lower, the better.
     *
     * @param mol    the molecule
     * @param piece  the piece placed near it
     * @param atoms1 the indexes of the molecule's atoms to use, <code>null</code> for all
     * @param atoms2 the indexes of the piece's atoms to use, <code>null</code> for all
     * @return the badness, 0 if no atom pair counts
     */
    public static double calcBadness(MoleculeGraph mol, MoleculeGraph piece,
				     int[] atoms1, int[] atoms2)
    {
	MolAtom[] a1 = select(mol, atoms1);
	MolAtom[] a2 = select(piece, atoms2);
	double sum = 0;
	for (MolAtom a : a1) {
	    double ax = a.getX(), ay = a.getY(), az = a.getZ();
	    for (MolAtom b : a2) {
		// Needed when mol and piece share atom objects.
		if (a == b) {
		    continue;
		}
		double dx = ax - b.getX(), dy = ay - b.getY(), dz = az - b.getZ();
		double d2 = dx * dx + dy * dy + dz * dz;
		// Squared values are compared, so no square root is taken: 0.01 apart is 0.0001 squared.
		if (d2 < SAME_PLACE * SAME_PLACE) {
		    continue;
		}
		// For example, d = 0.05 gives d2 = 0.0025, raised to 0.01, adding 100, while d = 2 adds
		// 0.25. No pair adds more than 100.
		sum += 1 / Math.max(d2, MIN_DIST * MIN_DIST);
	    }
	}
	return sum;
    }

    /**
     * Indexes must be valid for m; null selects every atom.
     */
    private static MolAtom[] select(MoleculeGraph m, int[] idx) {
	if (idx == null) {
	    return m.getAtomArray();
	}
	MolAtom[] a = new MolAtom[idx.length];
	for (int i = 0; i < idx.length; i++) {
	    a[i] = m.getAtom(idx[i]);
	}
	return a;
    }

    /**
     * Returns the sum of the squared distances of the atoms of a graph from a
     * point.
     *
     * @param m the graph
     * @param p the point
     * @return the sum
     */
    public static double sumDistanceSquare(MoleculeGraph m, DPoint3 p) {
	double sum = 0;
	for (int i = 0; i < m.getAtomCount(); i++) {
	    MolAtom a = m.getAtom(i);
	    double dx = a.getX() - p.x, dy = a.getY() - p.y, dz = a.getZ() - p.z;
	    sum += dx * dx + dy * dy + dz * dz;
	}
	return sum;
    }

    /**
     * Returns the rotation about the axis of a bond (through its two atoms).
     *
     * @param b     the bond
     * @param angle the angle in radians
     * @return the transformation
     */
    public static CTransform3D createRotationAboutBond(MolBond b, double angle) {
	DPoint3 p1 = b.getAtom1().getLocation();
	DPoint3 p2 = b.getAtom2().getLocation();
	CTransform3D t = new CTransform3D();
	// The axis runs from atom 1 to atom 2 and passes through atom 1.
	t.setRotation(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z, angle);
	t.setRotationCenter(p1);
	return t;
    }

    // ------------ saving coordinates ------------

    /**
     * @param m a graph
     * @return an array for {@link #saveCoords} of that graph
     */
    public static double[] createSavedCoordsArray(MoleculeGraph m) {
	return new double[3 * m.getAtomCount()];
    }

    /**
     * Saves the atom coordinates (x, y, z of every atom) into an array.
     *
     * @param m      the graph
     * @param coords an array of at least 3 times the atom count
     */
    public static void saveCoords(MoleculeGraph m, double[] coords) {
	for (int i = 0; i < m.getAtomCount(); i++) {
	    MolAtom a = m.getAtom(i);
	    // Atom i takes slots 3i to 3i+2; for example, atom 2's z is at index 8.
	    coords[3 * i] = a.getX();
	    coords[3 * i + 1] = a.getY();
	    coords[3 * i + 2] = a.getZ();
	}
    }

    /**
     * Sets the atom coordinates saved by {@link #saveCoords}.
     *
     * @param m      the graph, with the same atoms as when saved
     * @param coords the saved coordinates
     */
    public static void restoreCoords(MoleculeGraph m, double[] coords) {
	// Atoms are matched by index, so the graph must not have gained atoms or changed order since
	// saving.
	for (int i = 0; i < m.getAtomCount(); i++) {
	    m.getAtom(i).setXYZ(coords[3 * i], coords[3 * i + 1],
				coords[3 * i + 2]);
	}
    }

    // ------------ wiggly bonds ------------

    /**
     * Tells whether an atom has a wiggly (either up or down) bond.
     *
     * @param a the atom
     * @return <code>true</code> if one of its bonds is wiggly
     */
    public static boolean hasWiggly(MolAtom a) {
	for (int i = 0; i < a.getBondCount(); i++) {
	    if (isWiggly(a.getBond(i))) {
		return true;
	    }
	}
	return false;
    }

    private static boolean isWiggly(MolBond b) {
	// Only the STEREO1 bits are compared, so the other flags of the bond do not matter.
	return (b.getFlags() & MolBond.STEREO1_MASK) == MolBond.WAVY;
    }

    /**
     * Replaces the wiggly single bonds at the ends of double bonds by crossed
     * (cis or trans unspecified) double bonds: the double bonds get the
     * "cis or trans" stereo, the wiggly bond becomes a plain single bond.
     * Wiggly bonds with no double bond at their ends are left alone.
     *
     * @param mol the molecule to change
     */
    public static void setCTCrossedBond(Molecule mol) {
	for (int i = 0; i < mol.getBondCount(); i++) {
	    MolBond b = mol.getBond(i);
	    // Wiggly bonds that are not single are left as they are.
	    if (!isWiggly(b) || b.getType() != MolBond.SINGLE) {
		continue;
	    }
	    boolean crossed = false;
	    MolAtom[] ends = {b.getAtom1(), b.getAtom2()};
	    for (MolAtom a : ends) {
		for (int j = 0; j < a.getBondCount(); j++) {
		    MolBond d = a.getBond(j);
		    // Only double bonds contained in mol are changed, even though an end atom may have
		    // other bonds.
		    if (d != b && d.getType() == MolBond.DOUBLE
			&& mol.contains(d)) {
			d.setFlags(StereoConstants.CTUNSPEC, MolBond.STEREO2_MASK);
			crossed = true;
		    }
		}
	    }
	    // The wiggly mark is cleared only when a double bond was marked, so a wiggly bond with no
	    // double bond beside it keeps its mark.
	    if (crossed) {
		b.setFlags(0, MolBond.STEREO1_MASK);
	    }
	}
    }
}
