package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.Collection;

/**
 * A point attached to a set of atoms (e.g. the end of an arrow pointing at a bond or
 * an atom): it is always at the center of the atoms and moves with them only.
 */
public class MAtomSetPoint extends MPoint
{
    private static final long serialVersionUID = 3957208021434525087L;

    private MolAtom[] atoms;

    /**
     * Creates a point at the center of the atoms.
     *
     * @param atoms the atoms, at least one
     */
    public MAtomSetPoint(MolAtom[] atoms)
    {
	super(center(atoms));
	// Own copy of the array, so later changes to the caller's array do not move the point.
	this.atoms = atoms.clone();
    }

    /**
     * Copy constructor; the copy refers to the same atoms.
     */
    public MAtomSetPoint(MAtomSetPoint p)
    {
	super(p);
	// The array is copied so replaceAtom on one point leaves the other unchanged; the atoms
	// themselves are shared.
	atoms = p.atoms.clone();
    }

    public Object clone()
    {
	return new MAtomSetPoint(this);
    }

    private static DPoint3 center(MolAtom[] atoms)
    {
	DPoint3 c = new DPoint3(0, 0, 0);
	for (MolAtom a : atoms) {
	    c.x += a.getX();
	    c.y += a.getY();
	    c.z += a.getZ();
	}
	// An empty array leaves the origin instead of dividing by zero.
	if (atoms.length > 0) {
	    c.scale(1.0 / atoms.length);
	}
	return c;
    }

    /**
     * Returns the atoms (a copy of the array).
     */
    public MolAtom[] getAtoms()
    {
	return atoms.clone();
    }

    /**
     * The location is the center of the atoms.
     */
    public void getLocation(DPoint3 dst, CTransform3D aux)
    {
	// Computed from the current atom coordinates on each call, so the point follows the atoms.
	dst.set(center(atoms));
	if (aux != null) {
	    aux.transform(dst);
	}
    }

    /**
     * The point follows its atoms, it cannot be moved by itself.
     */
    public boolean isTransformable()
    {
	return false;
    }

    /**
     * Does nothing: the location is given by the atoms.
     */
    public void transform(CTransform3D t, int flags, CTransform3D aux)
    {
    }

    public boolean containsAtom(MolAtom atom)
    {
	for (MolAtom a : atoms) {
	    // Compares by identity, not by equals.
	    if (a == atom) {
		return true;
	    }
	}
	return false;
    }

    public void replaceAtom(MolAtom src, MolAtom dest)
    {
	for (int i = 0; i < atoms.length; i++) {
	    if (atoms[i] == src) {
		// Replaces every occurrence of src, compared by identity.
		atoms[i] = dest;
	    }
	}
    }

    /**
     * Valid while all its atoms are in the given set (null: no check).
     */
    public boolean checkValidity(MDocument from, Collection<MolAtom> atomSet)
    {
	if (atomSet == null) {
	    return true;
	}
	for (MolAtom a : atoms) {
	    if (!atomSet.contains(a)) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Refers to the atoms of the same indexes in the main molecule of the new document.
     */
    public void finishCloning(MDocument oldDoc, MDocument newDoc)
    {
	if (oldDoc == null || newDoc == null) {
	    return;
	}
	MoleculeGraph from = oldDoc.getMainMoleculeGraph();
	MoleculeGraph to = newDoc.getMainMoleculeGraph();
	if (from == null || to == null) {
	    return;
	}
	for (int i = 0; i < atoms.length; i++) {
	    int idx = from.indexOf(atoms[i]);
	    // Atoms not found in the old molecule, or with no atom at that index in the new one, keep
	    // their old reference.
	    if (idx >= 0 && idx < to.getAtomCount()) {
		atoms[i] = to.getAtom(idx);
	    }
	}
    }
}
