package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * The chemical structure of a document as a document object. Its points are the
 * atom locations; transforming it moves the atoms.
 */
public class MChemicalStruct extends MObject
{
    private static final long serialVersionUID = -8398311919357807452L;

    private MoleculeGraph mol;

    /**
     * Creates the object of a structure.
     *
     * @param mol the structure
     */
    public MChemicalStruct(MoleculeGraph mol)
    {
	super(null, null, null);
	this.mol = mol;
    }

    /**
     * Copy constructor: the copy holds a clone of the structure.
     */
    protected MChemicalStruct(MChemicalStruct s)
    {
	super(s);
	// A null structure stays null in the copy.
	mol = s.mol != null ? (MoleculeGraph) s.mol.clone() : null;
    }

    public Object clone()
    {
	return new MChemicalStruct(this);
    }

    public MoleculeGraph getMoleculeGraph()
    {
	return mol;
    }

    public void setMoleculeGraph(MoleculeGraph mol)
    {
	this.mol = mol;
    }

    public boolean isEmpty()
    {
	// A missing structure counts as empty, as does one with no atoms.
	return mol == null || mol.getAtomCount() == 0;
    }

    public boolean containsAtom(MolAtom atom)
    {
	return mol != null && mol.indexOf(atom) >= 0;
    }

    public int getPointCount()
    {
	return mol != null ? mol.getAtomCount() : 0;
    }

    /**
     * Returns the location of atom <code>i</code> as a point.
     */
    public MPoint getPoint(int i)
    {
	// i must be below getPointCount(), and a structure must be set.
	return new MPoint(mol.getAtom(i).getLocation());
    }

    public void transform(CTransform3D t, int flags, CTransform3D t2)
    {
	if (mol != null) {
	    // Only t is applied to the atoms; flags and t2 are not used.
	    mol.transform(t);
	}
    }

    /**
     * The center is the mean of the atom locations (the origin without atoms).
     */
    public void calcCenter(DPoint3 p, CTransform3D t)
    {
	p.set(0, 0, 0);
	int n = getPointCount();
	for (int i = 0; i < n; i++) {
	    DPoint3 a = mol.getAtom(i).getLocation();
	    if (t != null) {
		t.transform(a);
	    }
	    p.add(a);
	}
	if (n > 0) {
	    // The mean of the locations: for atoms at x = 0 and x = 4 the center is at x = 2.
	    p.scale(1.0 / n);
	}
    }

    /**
     * Returns the distance of the nearest atom (in the xy plane).
     */
    public double distanceFrom(double x, double y, CTransform3D t)
    {
	// Without atoms the result stays Double.MAX_VALUE.
	double d = Double.MAX_VALUE;
	int n = getPointCount();
	for (int i = 0; i < n; i++) {
	    DPoint3 a = mol.getAtom(i).getLocation();
	    if (t != null) {
		t.transform(a);
	    }
	    // Only x and y count; z is ignored.
	    d = Math.min(d, Math.hypot(a.x - x, a.y - y));
	}
	return d;
    }
}
