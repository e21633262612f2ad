/*
 * Models one rotatable dihedral A-B-C-D of a molecule: it measures the torsion angle from shared
 * coordinates, turns atoms about the B-C bond to reach a target, and sums the derivative of its
 * constraints' energy with respect to that turn. The coordinate array and scratch rows are passed
 * in and shared, so rotations write straight into crd and calcAngle, calcDerivate and rotateBy
 * overwrite rows of tmp. setAtomsToRotateB must run before setAtomsToRotate, two-sided rotateBy or
 * toString, since those read the B side or the fixed set. Each constraint has a sign bit at the
 * same index, which adding, removing and reversing keep aligned.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.VectorUtil;
import beldetia.marvin.modelling.struc.MolGeom;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Vector;

class Dihedral implements Serializable {

    private boolean keepRigid = false; // atoms in this dihedral must not be rotated
    private boolean disable = false; // this dihedral is excluded from randomization
    private boolean delete = false; // this dihedral is marked for removal
    int[] atomsOnCside; //atoms on the C side of the dihedral (on BC bond)
    int[] atomsOnBside; //atoms on the B side
    /**
     * Atom indices A, B, C, D; setAtomsToRotate may reverse this array in place, so the array the
     * caller passed in changes too.
     */
    int[] atomsOfDihedral;
    int[] atomsToRotate; //atoms to rotate. atomsOnCside or atomsOnBside
    int[] atomsToKeepFixed; //atoms on the other side
    /**
     * Constraints whose energy depends on this torsion; a constraint's position here is also the
     * index of its bit in sign.
     */
    Vector<Constraint> constraints;

    // per-constraint flag: if set, the direction of the BC bond axis is reversed for that constraint
    private BitSet sign;

    /** scratch vectors */
    private double[][] tmp;
    /** atom coordinates */
    private double[][] crd;

    /**
     * Distances below this count as zero: external constraints that close are skipped in
     * calcDerivate, and internal ones switch to the lever-arm length form.
     */
    public static final double ZERODISTANCELIMIT = 1e-10;

    /**
     * Last value from calcAngle; rotateTo writes its target here but its own getAngle call
     * replaces it with the angle measured before rotating.
     */
    double angle;
    boolean isAngleReady = false;

    // check the bond angles for linearity when calculating the dihedral angle
    boolean testLinearBondAngle = false;
    /** which side to rotate at optimization */
    private boolean oneSideRotation = false;
    /** the id of the containing molecule */
    private int molID;

    /**
     * @param molID           the id of the containing molecule
     * @param atomsOfDihedral the four atoms of the dihedral
     * @param atomsOnCsideByB atoms on the C side of the BC bond
     * @param crd             atom coordinates
     * @param tmp             scratch vectors
     */
    public Dihedral(int molID, int atomsOfDihedral[], int[] atomsOnCsideByB, double[][] crd, double[][] tmp) {
        // The C side is rotated by default; atomsOnBside and atomsToKeepFixed stay null until
        // setAtomsToRotateB.
        atomsOnCside = atomsOnCsideByB;
        atomsToRotate = atomsOnCside;
        this.atomsOfDihedral = atomsOfDihedral;
        this.constraints = new Vector<Constraint>();
        this.sign = new BitSet();
        this.tmp = tmp;
        this.crd = crd;
        this.molID = molID;
    }

    /**
     * Adds a constraint. Returns false if the same external constraint has already been added.
     */
    public boolean addConstraint(Constraint c, boolean plus) {
        // Internal constraints are compared by their D/E atom pair in either order; a duplicate
        // dumps the state to stderr and throws instead of returning false.
        if (c instanceof OwnConstraint) {
            OwnConstraint cc = (OwnConstraint) c;
            for (int i = 0; i < constraints.size(); i++) {
                if (constraints.get(i) instanceof OwnConstraint) {
                    OwnConstraint c1 = (OwnConstraint) constraints.elementAt(i);
                    if (c1.getAtomD() == cc.getAtomD() && c1.getAtomE() == cc.getAtomE()
                            ||
                            c1.getAtomE() == cc.getAtomD() && c1.getAtomD() == cc.getAtomE()) {
                        System.err.println("error at adding. molID: " + molID);
                        System.err.println("CONSTRAINT:");
                        System.err.println(c.toString());
                        System.err.println("FOUND SAME AT POSITION: " + i);
                        System.err.println("DIHEDRAL");
                        System.err.println(toString());
                        throw new UnsupportedOperationException("[BUG] This internal constraint has already been added.");
                    }

                }
            }
        }
        boolean constraintAdded = true;
        // External constraints are compared by identity, not equals; adding the same object again
        // is ignored, returns false and leaves sign untouched.
        if (c instanceof ExternalLikeConstraint) {
            ExternalLikeConstraint ec = (ExternalLikeConstraint) c;
            for (int i = 0; i < constraints.size(); i++) {
                if (constraints.get(i) instanceof ExternalLikeConstraint) {
                    if (ec == (ExternalLikeConstraint) constraints.elementAt(i)) {
                        constraintAdded = false;
                    }
                }
            }
        }
        if (constraintAdded) {
            // The bit is set at the index the constraint is about to take, keeping bits aligned
            // with positions; with plus false the bit already at that index is left as it is.
            if (plus)
                sign.set(constraints.size(), true);
            constraints.add(c);
        }
        return constraintAdded;
    }

    /**
     * Sign bits are cleared as well, so later additions start from clear flags unless plus sets
     * them.
     */
    public void removeAllConstraints() {
        constraints.removeAllElements();
        sign.clear();
    }

    /**
     * Removes the first constraint equal to c and shifts the higher sign bits down by one, so each
     * remaining bit still matches its constraint; no match changes nothing.
     */
    public void removeThisConstraintOnly(Constraint c) {
        for (int i = 0; i < constraints.size(); i++) {
            if (constraints.elementAt(i).equals(c)) {
                constraints.removeElementAt(i);
                // sign.size() is the BitSet's capacity, not its count of set bits; example: bits
                // 0,1,0 for x,y,z and removing y leaves 0,0 for x,z.
                int maxIndex = sign.size();
                for (int j = i; j < maxIndex; j++) {
                    sign.set(j, sign.get(j + 1));
                }
                return;
            }
        }
    }

    public double[][] getCrd() {
        return crd;
    }

    private boolean containts(int val, int[] list) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == val)
                return true;
        }
        return false;
    }

    /**
     * Selects the side to rotate so that the given atom stays fixed.
     */
    void setAtomsToRotate(int sel) {
        // The bond atoms B and C belong to both sides, so fixing either needs no change.
        if (atomsOfDihedral[1] == sel || atomsOfDihedral[2] == sel) {
            return;
        }
        boolean inB = containts(sel, atomsOnBside);
        boolean inC = containts(sel, atomsOnCside);

        if (!inB && !inC) {
            System.err.println("Atom to keep fixed: " + sel);
            System.err.println(inB + " " + inC);
            System.err.println(this.toString());
            throw new UnsupportedOperationException();
        }
        if (inB && inC) {   //the selected atom is on both sides
            return;
        }
        // the dihedral must be reversed if true
        boolean reverse = false;
        // The side not holding sel becomes the rotated one; if it was the fixed set until now
        // (compared by first atom), the dihedral's direction flips. Example: fixed is the B side
        // and sel lies only on the C side, so the B side becomes rotated and reverse is set.
        if (inB) {
            if (atomsOnCside[0] == atomsToKeepFixed[0]) {
                reverse = true;
            }
            atomsToRotate = atomsOnCside;
            atomsToKeepFixed = atomsOnBside;
        }
        if (inC) {
            if (atomsOnBside[0] == atomsToKeepFixed[0]) {
                reverse = true;
            }
            atomsToRotate = atomsOnBside;
            atomsToKeepFixed = atomsOnCside;
        }
        // Reversing to D-C-B-A swaps atomsOfDihedral[1] and [2]; flipping each sign bit makes
        // calcDerivate still pick the same atom pair, in the same order, for each constraint's
        // axis.
        if (reverse) {
            int b = -1;
            int bc = -1;
            int bac = -1;
            int bacbc = -1;
            int a = atomsOfDihedral[0];
            int b1 = atomsOfDihedral[1];
            int c = atomsOfDihedral[2];
            int c1 = atomsOfDihedral[3];
            atomsOfDihedral[0] = c1;
            atomsOfDihedral[1] = c;
            atomsOfDihedral[2] = b1;
            atomsOfDihedral[3] = a;
            //for constaints
            for (int i = 0; i < constraints.size(); i++) {
                sign.set(i, !sign.get(i));
            }
        }
    }

    /**
     * Also makes the B side the fixed set, giving the default of rotating C and keeping B still.
     */
    public void setAtomsToRotateB(int[] atomsRotateOnBside) {
        atomsOnBside = atomsRotateOnBside;
        atomsToKeepFixed = atomsOnBside;
    }

    public int[] getAtomsToRotate() {
        return atomsToRotate;
    }

    public int[] getAtomsToKeepFixed() {
        return atomsToKeepFixed;
    }

    /**
     * must be called before optimization
     */
    public void setOneSideRotation(boolean b) {
        oneSideRotation = b;
    }

    /**
     * For each constraint, the constrained point moves at rate axis × lever arm under rotation;
     * its dot with the vector between the two points, divided by the distance, scales the
     * constraint's getEnergyDerivate, and the terms are summed. An empty list throws rather than
     * returning 0.
     */
    public double calcDerivate() {
        if (constraints.size() == 0)
            throw new UnsupportedOperationException("[BUG] ");
        double xx = 0;
        double der = 0;
        int i1 = atomsOfDihedral[1];
        int i2 = atomsOfDihedral[2];
        // Scratch rows 0-2 are overwritten here.
        double derivate[] = tmp[0];
        double assignedCrd[] = tmp[1];
        double bc[] = tmp[2];
        double[] a_b_vectProd;
        int l = constraints.size();
        for (int a = 0; a < l; a++) {
            Constraint c = constraints.get(a);
            double self[] = c.getD();
            double assign[] = c.getE();

            // External constraints use the coordinates returned for this molecule (self) and for
            // the other one (assign), and are skipped at zero distance so no division by zero
            // follows.
            if (c instanceof ExternalLikeConstraint) {
                if (c.getDist() < ZERODISTANCELIMIT) {
                    continue;
                }
                ExternalLikeConstraint xc = (ExternalLikeConstraint) c;
                self = xc.assignedCrd(molID);
                assign = xc.assignedCrdToOther(molID);

            }
            // By default the axis is taken from the pair (i2, i1) and the lever arm is measured
            // from i2; a set sign bit swaps the pair and measures from i1.
            int tmp1 = i2;
            int tmp2 = i1;
            if (sign.get(a)) {
                tmp1 = i1;
                tmp2 = i2;
            }
            VectorUtil.normalize(MolGeom.minusVec(crd[tmp1], crd[tmp2], bc));
            MolGeom.minusVec(assign, self, derivate);
            assignedCrd = MolGeom.minusVec(assign, crd[tmp1], assignedCrd);
            /* cross product of the bond axis and the lever arm */
            a_b_vectProd = VectorUtil.vectProd(bc, assignedCrd);

            xx = constraints.get(a).getEnergyDerivate();
            // At zero distance the direction between the points is undefined, so the speed of the
            // moving point, the length of axis × lever arm, is used instead.
            if (constraints.get(a).getDist() < this.ZERODISTANCELIMIT) {
                xx *= Math.sqrt(VectorUtil.dot(a_b_vectProd));
            } else {
                xx *= VectorUtil.dot(a_b_vectProd, derivate) / constraints.get(a).getDist();
            }
            if (c instanceof ExternalLikeConstraint) {
                xx /= 2;
            }
            der += xx;
        }
        // The derivative with respect to the dihedral angle (MolGeom.getDihedByVec) that rotateTo
        // sets, as the optimizer's variables are.
        return der;
    }

    /**
     * Calculates the dihedral angle from the current coordinates.
     */
    private double calcAngle() throws MolGeom.LinearBondAngleException {
        // Builds the three bond vectors of A-B, B-C and C-D in scratch rows 0-2 (rows 3-4 are
        // workspace) for getDihedByVec; they are scaled to unit length only when the linearity
        // test is on. The result is also stored in angle.
        int coordOfAtom0 = this.atomsOfDihedral[0];
        int coordOfAtom1 = this.atomsOfDihedral[1];
        int coordOfAtom2 = this.atomsOfDihedral[2];
        int coordOfAtom3 = this.atomsOfDihedral[3];

        double bac[] = tmp[0];
        double y[] = tmp[1];
        double bc[] = tmp[2];
        double ortho1[] = tmp[3];
        double ortho2[] = tmp[4];
        MolGeom.cpVec(this.crd[coordOfAtom1], bac);
        MolGeom.cpVec(this.crd[coordOfAtom2], y);
        MolGeom.cpVec(this.crd[coordOfAtom3], bc);

        MolGeom.substr(bac, this.crd[coordOfAtom0]);
        MolGeom.substr(y, this.crd[coordOfAtom1]);
        MolGeom.substr(bc, this.crd[coordOfAtom2]);
        //normalize
        if (testLinearBondAngle) {
            MolGeom.mul(bac, 1 / MolGeom.getLength(bac));
            MolGeom.mul(y, 1 / MolGeom.getLength(y));
            MolGeom.mul(bc, 1 / MolGeom.getLength(bc));
        }

        angle = MolGeom.getDihedByVec(bac, y, bc, ortho1, ortho2, testLinearBondAngle);
        return angle;
    }

    /**
     * Recalculates and returns the current dihedral angle.
     *
     * @throws MolGeom.LinearBondAngleException
     */
    public double getAngle() throws MolGeom.LinearBondAngleException {
        calcAngle();
        return angle;
    }

    /**
     * Rotates the dihedral to the given angle.
     */
    public void rotateTo(double godValue) throws MolGeom.LinearBondAngleException {
        // Measures first, then rotates by the difference, so a rotation always starts from the
        // real current angle.
        angle = godValue;
        double cur_value = getAngle();
        rotateBy(MolGeom.dihedralDifference(godValue, cur_value));
        isAngleReady = true;

    }

    public void rotateBy(double angleInRadian) {
        double[] tempMatrix = this.tmp[0];
        // One-sided mode turns only atomsToRotate by the full angle; otherwise each side turns by
        // half, the B side about the reversed (C to B) axis, so the two halves twist against each
        // other. Example: 60 degrees turns each side by 30 degrees.
        if (oneSideRotation) {
            MolGeom.rigidRotateQ(this.crd, this.atomsToRotate, angleInRadian,
                    this.atomsOfDihedral[1],
                    this.atomsOfDihedral[2]
                    , tempMatrix);
        } else {
            double z = angleInRadian / 2;
            MolGeom.rigidRotate(this.crd, this.atomsOnCside, z,
                    this.atomsOfDihedral[1],
                    this.atomsOfDihedral[2]
                    , tempMatrix);
            MolGeom.rigidRotate(this.crd, this.atomsOnBside, z,
                    this.atomsOfDihedral[2],
                    this.atomsOfDihedral[1]
                    , tempMatrix);
        }
    }

    public void rotateBBy(double angleInRadian) throws MolGeom.LinearBondAngleException {
        // Turns only the B side, about the C-to-B axis as in the B half of rotateBy; the C side
        // and the angle field are untouched.
        if (atomsOnBside == null) {// no atoms on the B side
            return;
        }
        double[] tempMatrix = this.tmp[0];
        MolGeom.rigidRotate(this.crd, this.atomsOnBside, angleInRadian,
                this.atomsOfDihedral[2],
                this.atomsOfDihedral[1]
                , tempMatrix);
    }

    public boolean isKeepRigid() {
        return keepRigid;
    }

    public void setKeepRigid(boolean keepRigid) {
        this.keepRigid = keepRigid;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isDisableForRandomize() {
        return disable;
    }

    public void setDisableForRandomize(boolean disable) {
        this.disable = disable;
    }

    public String toString() {
        // Atom numbers print 1-based; calcAngle here overwrites angle and scratch rows, and a
        // linear bond angle only prints a stack trace and omits the Angle line.
        int atomCounter = 1;
        String ssigned = "DIHEDRAL " + (atomsOfDihedral[0] + atomCounter) + " ";
        ssigned += (atomsOfDihedral[1] + atomCounter) + " ";
        ssigned += (atomsOfDihedral[2] + atomCounter) + " ";
        ssigned += (atomsOfDihedral[3] + atomCounter) + "";
        ssigned += " \n";
        try {
            double currentAngle = calcAngle();
            ssigned += "Angle=" + MolGeom.forHumans(currentAngle) + " \n";
        } catch (MolGeom.LinearBondAngleException e) {
            e.printStackTrace();
        }
        ssigned += " oneSideRotation? " + oneSideRotation + "\n";
        ssigned += " MOLID? " + molID + "\n";
        ssigned += " DISBLED? " + disable + "\n";
        ssigned += " KEPT RIGID? " + keepRigid + "\n";
        ssigned += " ROTATE :  ";
        for (int k = 0; k < atomsToRotate.length; k++) {
            ssigned += (atomsToRotate[k] + atomCounter) + " ";
        }
        ssigned += "\n Fix:  ";
        for (int k = 0; k < atomsToKeepFixed.length; k++) {
            ssigned += (atomsToKeepFixed[k] + atomCounter) + " ";
        }
        ssigned += "\n";
        ssigned += "\nConstraints:\n";
        for (int i = 0; i < constraints.size(); i++) {
            String cnstr = constraints.elementAt(i).toString();
            // Constraints with empty text are left out but keep their index; a set sign bit prints
            // as "-", a clear one as "+".
            if (!cnstr.equals("")) {
                ssigned += i + " " + cnstr + " ";
                if (sign.get(i) == true) {
                    ssigned += "-\n";
                } else {
                    ssigned += "+\n";
                }
            }
        }
        return ssigned;
    }
}
