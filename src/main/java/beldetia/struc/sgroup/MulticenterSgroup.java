package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Sgroup that represents multicenter bonds.
 */
public class MulticenterSgroup extends Sgroup {

	/**
	 * Pinned so that serialized instances stay readable; the stream layout is defined by
	 * writeObject and readObject below.
	 */
	private static final long serialVersionUID = -7213879722783498112L;
	
    private transient MolAtom centralAtom = null; // where multicenter bonds meet

    /**
     * Creates a new MulticenterSgroup in the molecule mParent.
     * @param mParent the parent molecule
     */
    public MulticenterSgroup(Molecule mParent) {
        super(mParent, 14); // multicenter Sgroup type
    }

    /***
     * Clone Constructor.
     */
    protected MulticenterSgroup(MulticenterSgroup origMulticenterSg,
            Molecule cloneMolecule, Sgroup parent) {
        this(origMulticenterSg, cloneMolecule, parent, null);
    }

    /**
     * Clone constructor that also looks up the central atom in the
     * cloned molecule.
     * @param origMulticenterSg the Sgroup to clone
     * @param cloneMolecule the molecule of the clone
     * @param parent the parent Sgroup of the clone
     * @param copyToOrigAtomNo atom index mapping of the clone, may be null
     */
    protected MulticenterSgroup(MulticenterSgroup origMulticenterSg,
            Molecule cloneMolecule, Sgroup parent, int[] copyToOrigAtomNo) {
        super(origMulticenterSg, cloneMolecule, parent, copyToOrigAtomNo);
        if (origMulticenterSg.centralAtom != null) {
            // The central atom is located by its index in the source molecule, so that the
            // matching atom can be taken from the clone.
            int centralAtomIdx = origMulticenterSg.getParentMolecule().indexOf(
                    origMulticenterSg.centralAtom);
            if (cloneMolecule != null && centralAtomIdx != -1) {
                // Without a mapping, the clone is assumed to keep the source's atom order.
                if (copyToOrigAtomNo == null) {
                    centralAtom = cloneMolecule.getAtom(centralAtomIdx);
                } else { // Deep clone --> find atom...
                    boolean found = false;
                    int i = 0;
                    // The loop increments i once more after the match is found, so the
                    // matching slot in copyToOrigAtomNo is i - 1.
                    for (; i < copyToOrigAtomNo.length && !found; i++) {
                        found |= copyToOrigAtomNo[i] == centralAtomIdx;
                    }
                    if (found) {
                        centralAtom = cloneMolecule.getAtom(i - 1);
                    }
                }
            } else {
                // When the atom cannot be mapped, the clone uses the corresponding atom of a
                // contracted superatom parent, located by its index in the original parent Sgroup.
                if (parent instanceof SuperatomSgroup) {
                    if (((SuperatomSgroup) parent).isContracted()) {
                        centralAtom = parent.getAtom(origMulticenterSg.
                                getParentSgroup().indexOf(
                                        origMulticenterSg.centralAtom));
                    }
                } else {
                    centralAtom = null;
                }
            }
        } else {
            centralAtom = null;
        }
    }

    /**
     * For implementing Cloneable without public access to the class constructor.
     * <p>
     * Precondition: null != <code>return</code>
     * @param clonedMol the molecule of the clone
     * @param parent the parent Sgroup of the clone
     * @param clonedAtomNumbers the atom numbers of the clone, may be null
     * @return a clone of this Sgroup within the new <code>Molecule</code>.
     */
    protected Sgroup cloneSgroup(final Molecule clonedMol, final Sgroup parent,
            final int[] clonedAtomNumbers) {
        return new MulticenterSgroup(this, clonedMol, parent,
                clonedAtomNumbers);
    }

    /**
     * Creates a new central atom, adds it to the parent molecule and
     * places it at the centroid of the Sgroup's atoms.
     */
    public void addCentralAtom() {
        Molecule molecule = getParentMolecule();
        // The atom number 137 marks the multicenter pseudo-atom; setCentralAtom enforces the same
        // number.
        centralAtom = new MolAtom(MolAtom.MULTICENTER); // multicenter atom number
        molecule.add(centralAtom);
        initCentralAtom();
    }

    public DPoint3 recalcCentralAtom() {
        if (centralAtom == null) {
            return null;
        }
        int size = getAtomCount();
        DPoint3 res = new DPoint3();
        int n = 0;
        for (int i = 0; i < size; i++) {
            MolAtom a = getAtom(i);
            // The central atom is left out of the sum and of the divisor. With no other
            // atoms, the division by zero produces NaN coordinates.
            if (a != centralAtom) {
                n++;
                res.x += a.getX();
                res.y += a.getY();
                res.z += a.getZ();
            }
        }
        res.x /= n;
        res.y /= n;
        res.z /= n;
        centralAtom.setXYZ(res.x, res.y, res.z);
        return res;
    }

    public DPoint3 initCentralAtom() {
        if (centralAtom == null) {
            // The central atom is created on first use; after that only its position is
            // recalculated.
            addCentralAtom();
        }
        return recalcCentralAtom();
    }

    public boolean hasBrackets() {
        return false;
    }

    /**
     * Indicates whether a non-coordination type bond is linked to the
     * central atom.
     * @return the decision
     */
    public boolean hasNonCoordinateBond() {
        if (centralAtom == null) {
            return false;
        }
        for (int i = centralAtom.getBondCount() - 1; i >= 0; i--) {
            // Any bond type other than 9 counts as a non-coordinate bond.
            if (centralAtom.getBond(i).getType() != MolBond.COORDINATION) { // coordinate bond type
                return true;
            }
        }
        return false;
    }

    public MolAtom getCentralAtom() {
        return centralAtom;
    }

    public void setCentralAtom(MolAtom a) {
        if (a != null) {
            // Setting an atom as central changes that atom's atomic number to 137.
            a.setAtno(MolAtom.MULTICENTER);
        }
        centralAtom = a;
    }

    /**
     * Called by the parent molecule if an atom is removed, to
     * switch to the replacement atom.
     * @param oldAtom the atom being removed
     * @param newAtom the replacement atom
     */
    public void replaceMulticenterAtom(MolAtom oldAtom, MolAtom newAtom) {
        if (oldAtom == centralAtom) {
            centralAtom = newAtom;
            if (getParentSgroup() != null) {
                // The parent Sgroup is updated too, so it does not keep a reference to the removed
                // atom.
                getParentSgroup().replaceAtom(oldAtom, newAtom, 0);
            }
        }
    }

    /*****************  Java Serialization **********************/
    private final static byte version = 0;

    private void writeObject(ObjectOutputStream s) throws IOException {
        s.writeByte(version);
        // The atom object itself is serialized. It is shared with the molecule only when both are
        // written in the same stream.
        s.writeObject(centralAtom);
    }

    private void readObject(ObjectInputStream s)
            throws ClassNotFoundException, IOException {
        byte readversion = s.readByte();
        if (readversion > version) {
            throw new IOException("Cannot deserialize Multicenter Sgroup " +
                    "with future version (" + readversion + ")");
        }
        centralAtom = (MolAtom) s.readObject();
    }

    /**
     * Indicates whether an entire selection is within the Sgroup.
     * @param selection the selection
     * @return the answer
     */
    public boolean isTotalSelected(MoleculeGraph selection) {
        if (selection == null) {
            return false;
        }
        // An Sgroup with no atoms counts as totally selected.
        int count = getAtomCount();
        int i = 0;
        while (i < count) {
            if (!(selection.indexOf(getAtom(i)) == -1)) {
                i++;
            } else {
                break;
            }
        }
        return i == count;
    }

    /**
     * Indicates whether all the atoms of a specified group
     * are present in the Multicenter Sgroup except its central
     * atom.
     * @param fragment the specified fragment
     */
    public boolean containsAllAtomsOf(MoleculeGraph fragment) {

        final int fragAtomCount = fragment.getAtomCount();

        // An empty fragment is reported as not contained.
        if (fragAtomCount == 0) {
            return false;
        }

        for (int i = 0; i < fragAtomCount; ++i) {
            MolAtom fragAtom = fragment.getAtom(i);
            // The central atom is accepted even if it is not a member.
            if (fragAtom != centralAtom && indexOf(fragAtom) < 0) {
                return false;
            }
        }
        return true;
    }

}
