package beldetia.struc.sgroup;

import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Atom standing in for a collapsed superatom S-group; its symbol, label and coordinates follow the
 * sgroup it wraps.
 */
public class SgroupAtom extends MolAtom {

    private static final long serialVersionUID = -3185634359981637075L;

    transient SuperatomSgroup sgroup;
    /**
     * Both alternative names are transient and not written by writeObject, so they are lost after
     * serialization.
     */
    private transient String leftName = null;
    private transient String rightName = null;

    public static final int LABEL_DEFAULT = 0;
    public static final int LABEL_AUTO = -1;
    private int labelCenter = LABEL_DEFAULT;

    public SgroupAtom(SuperatomSgroup sgroup) {
        // Fixed atomic number passed for every superatom atom.
        super(MolAtom.SGROUP);
        this.sgroup = sgroup;
    }

    public SuperatomSgroup getSgroup() {
        return sgroup;
    }

    /**
     * Returns the right name (label direction 0) or left name (direction 1) when set and the atom
     * has bonds, else the sgroup subscript; without a transform direction 0 is assumed.
     */
    public String getAtomSymbol(int massno, int print_H_counts,
                                int[] neighborsHCounts, CTransform3D ct) {
        int labelType = 0;
        String defaultLabel = sgroup.getSubscript();
        // Copied to locals, so the label is picked from one consistent snapshot of the fields.
        String leftName = this.leftName;
        String rightName = this.rightName;

        if (ct != null) {
            labelType = getPreferredLabelDir(ct, 0);
        }
        String labelToUse;
        if (getBondCount() > 0) {
            if (labelType == 0) {
                labelToUse = (rightName != null) ? rightName : defaultLabel;
            } else if (labelType == 1) {
                labelToUse = (leftName != null) ? leftName : defaultLabel;
            } else {
                labelToUse = defaultLabel;
            }
        } else {
            labelToUse = defaultLabel;
        }
        return labelToUse;
    }

    /**
     * Drops only the bond, leaving the sgroup attachment array unchanged, unlike removeBond.
     */
    void removeConnection(int index) {
        // does not edit attachment information between sgroup - superatom!
        super.removeBond(index);
    }

    /**
     * Coordinates are copied directly before set, which replaces the sgroup with a deep copy owned
     * by the clone.
     */
    public Object clone() {
        SgroupAtom atom = new SgroupAtom(sgroup);
        atom.xCoordinate = xCoordinate;
        atom.yCoordinate = yCoordinate;
        atom.zCoordinate = zCoordinate;
        atom.set(this);
        return atom;
    }

    public void set(MolAtom other) {
        super.set(other);
        if (other instanceof SgroupAtom) {
            SgroupAtom soother = (SgroupAtom)other;
            // set the already existing sgroup
            this.sgroup = (SuperatomSgroup)soother.sgroup.cloneSgroup(null, null);
            this.sgroup.superAtom = this;
            leftName = soother.leftName;
            rightName = soother.rightName;
            this.labelCenter = soother.labelCenter;
        }
    }

    /**
     * Unlike clone, the new atom shares the source's sgroup object instead of copying it.
     */
    public SgroupAtom cloneFromSgroupCopy() {
        SgroupAtom atom = new SgroupAtom(sgroup);
        atom.xCoordinate = xCoordinate;
        atom.yCoordinate = yCoordinate;
        atom.zCoordinate = zCoordinate;
        atom.setFromSgroupCopy(this);
        return atom;
    }

    /**
     * Moves this atom and then every atom of the sgroup graph, so the collapsed and expanded
     * coordinates stay aligned.
     */
    public void transform(CTransform3D ct, boolean use3D) {
        // note that transformation only applies to the root SGraphAtom.
        super.transform(ct, use3D);
        // this should transform the contained atoms
        sgroup.getSgroupGraph().transform(ct, use3D);
    }

    // internal function of MolGraph
    void transformAtomOnly(CTransform3D ct, boolean use3D) {
        super.transform(ct, use3D);
    }

    public String getSymbol() {
        return sgroup.getSubscript();
    }

    /**
     * Returns the left-side alternative name for this atom, or <code>null</code>
     * if it is not set.
     */
    public String getLeftName() {
        return leftName;
    }

    /**
     * Sets the left-side alternative name for this atom.
     * @param leftName the left-side alternative name, <code>null</code> for unset
     */
    public void setLeftName(String leftName) {
        this.leftName = leftName;
    }

    /**
     * Return the right-side alternative name for this atom, or <code>null</code>
     * if it is not set.
     */
    public String getRightName() {
        return rightName;
    }

    /**
     * Sets the right-side alternative name for this atom.
     * @param rightName the right-side alternative name, <code>null</code> for unset
     */
    public void setRightName(String rightName) {
        this.rightName = rightName;
    }

    /**
     * Returns <code>true</code> if left-side or right-side alternative names
     * are set for this atom.
     */
    public boolean hasAlternativeName() {
        return leftName != null || rightName != null;
    }

    /**
     * Returns the label placement strategy setting for this atom
     * @return one of the <code>LABEL_</code> constants of this class
     */
    public int getLabelCenter() {
        return labelCenter;
    }

    /**
     * Sets the label placement strategy for this atom.
     */
    public void setLabelCenter(int labelCenter) {
        this.labelCenter = labelCenter;
    }

    protected void setFromSgroupCopy(SgroupAtom src) {
        super.set(src);
        sgroup = src.sgroup;
        leftName = src.leftName;
        rightName = src.rightName;
        this.labelCenter = src.labelCenter;
    }

    /**
     * With atoms in the sgroup, each new bond must be paired with an attachment atom; the bond is
     * refused by exception when none can be found.
     */
    protected void add(MolBond bond) {
        if (this.sgroup.getAtomCount() == 0) {
            super.add(bond);
        } else {
            if (indexOf(bond) < 0) {
                // not connected
                int maxConnectionCount = getBondCount();
                // let's find free legal attching atoms based on their valence
                MolAtom[] freeLegalAA = this.sgroup.getFreeLegalAttachAtoms();
                // No attachment atom with free valence: reuse existing attachment atoms, except
                // those already bound to either end of the new bond.
                if (freeLegalAA.length == 0) {
                    // now let's try and find any attachment atom
                    // and in this case we have to discard the attachment atoms from the
                    // newly connected atoms. (basted on its 1st rule not to 'erase' any
                    // important info from the molecule)
                    MolAtom[] cullAA = this.sgroup.getAttachAtoms();
                    if (cullAA.length != 0) {
                        MolAtom[] temparray = new MolAtom[cullAA.length];
                        int fillcn = 0;
                        for (int i = 0; i < cullAA.length; i++) {
                            MolAtom molAtom = cullAA[i];
                            if (molAtom.isBoundTo(bond.getAtom1()) ||
                                molAtom.isBoundTo(bond.getAtom2())) {
                                // do not store this
                            } else {
                                temparray[fillcn++] = molAtom;
                            }
                        }
                        freeLegalAA = new MolAtom[fillcn];
                        System.arraycopy(temparray, 0, freeLegalAA, 0, fillcn);
                    }
                }
                // Thrown before super.add, so a refused bond leaves the atom unchanged.
                if (freeLegalAA.length == 0) {
                    throw new RuntimeException("Cannot add more than "
                            + maxConnectionCount + " edges to " + this);
                }

                super.add(bond);
                if (maxConnectionCount != getBondCount()) {
                    MolAtom otherAtom = bond.getOtherAtom(this);
                    int attachID;
                    // Another superatom reports the attachment id of its own attach atom for this
                    // bond, falling back to its first free legal attach atom; -1 stays when
                    // neither exists.
                    if (otherAtom instanceof SgroupAtom) {
                        SgroupAtom sgAtom = (SgroupAtom)otherAtom;
                        SuperatomSgroup otherSgroup =
                            sgAtom.getSgroup();
                        attachID = sgAtom.getAttach(bond);
                        if (attachID < 0) {
                            // unknown AI (no attach atoms are
                            // found in other sgAtom), try to find AI from an
                            // attach atom with free valency
                            MolAtom[] ofreelegal =
                                otherSgroup.getFreeLegalAttachAtoms();
                            if (ofreelegal.length > 0) {
                                attachID =
                                        ofreelegal[0].getAttach();
                            }
                        }
                    } else {
                        attachID = otherAtom.getAttach();
                    }
                    // Prefer an attachment atom whose attach id differs from the other side's;
                    // otherwise take the first candidate.
                    for (int i = 0; i < freeLegalAA.length; i++) {
                        // If ,AI of the to-be-attach-atom is different from AI
                        // of the other atom then we can attach - otherwise
                        // keep looking for proper pair
                        if (freeLegalAA[i].getAttach() != attachID) {
                            this.sgroup.addAttachAtom(freeLegalAA[i]);
                            return;
                        }
                    }
                    // we cannot use atoms with matching attach IDs of the
                    // other atom and just set the first free legal attachatom
                    // to attach to if there are atoms
                    if (freeLegalAA.length != 0) {
                        this.sgroup.addAttachAtom(freeLegalAA[0]);
                    }
                }
            }
        }
    }

    /**
     * Relies on sgroup.attachAtoms being indexed in step with this atom's bonds; -1 when the bond
     * is not attached here.
     */
    private int getAttach(MolBond bond) {
        int index = indexOf(bond);
        if (index >= 0) {
            return this.sgroup.attachAtoms[index].getAttach();
        }
        return -1;
    }

    /**
     * Removes the matching attachment entry at the same index so bonds and attachAtoms stay in
     * step.
     */
    protected void removeBond(int index) {
        super.removeBond(index);
        this.sgroup.removeAttachAtomFromArray(index);
    }

    /**
     * Redirects each connecting bond's end lying outside brandnewAtoms to this atom; the end found
     * in brandnewAtoms is kept.
     */
    void bind(MolAtom[] brandnewAtoms, MolBond[] connectingBonds) {
        for (int i = 0; i < connectingBonds.length; i++) {
            MolBond bond = connectingBonds[i];
            if (arrayIndexOf(bond.getAtom1(), brandnewAtoms) >= 0) {
                setAtom1(bond, this);
            } else {
                setAtom2(bond, this);
            }
            super.add(bond);
        }
    }

    MolBond[] unbind(MolAtom[] newAtoms) {
        return unbind(newAtoms, 0);
    }

    /**
     * newAtoms[i] takes this atom's place in bond i, so newAtoms needs at least getBondCount()
     * entries.
     */
    MolBond[] unbind(MolAtom[] newAtoms, int flag) {
        MolBond[] bonds = new MolBond[getBondCount()];
        for (int i = 0; i < bonds.length; i++) {
            MolBond bond = getBond(i);
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2;
            MolAtom newAtom = newAtoms[i];
            if (atom1 == this) {
                setAtom1(bond, newAtom);
                // bit 0x10: copy the superatom location to the new atom
                if ((flag & 0x10) != 0) {
                    newAtom.setLocation(atom1.getLocation());
                }
            } else {
                atom2 = bond.getAtom2();
                setAtom2(bond, newAtom);
                if ((flag & 0x10) != 0) {
                    newAtom.setLocation(atom2.getLocation());
                }
            }
            bonds[i] = bond;
        }
        return bonds;
    }

    protected static void setAtom1(MolBond bond, MolAtom newAtom) {
        MolAtom.setAtom1(bond, newAtom);
    }

    protected static void setAtom2(MolBond bond, MolAtom newAtom) {
        MolAtom.setAtom2(bond, newAtom);
    }

    protected void removeAllBonds() {
        super.removeAllBonds();
    }

    protected int countAllAtoms() {
        return sgroup.countAllAtoms();
    }

    private static int arrayIndexOf(MolAtom atom, MolAtom[] atoms) {
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i] == atom) {
                return i;
            }
        }
        return -1;
    }

    // serialization methods
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Version byte lets readObject reject streams from newer formats.
        oos.writeByte(0); // version number
        oos.writeObject(sgroup);
    }

    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        byte ver = ois.readByte();
        // Versions above 0 are rejected; only 0 is read.
        if (ver > 0) {
            throw new IOException("Cannot deserialize Sgroup superatom with " +
                                  "future version (" + ver + ")");
        }
        sgroup = (SuperatomSgroup)ois.readObject();
    }
}
