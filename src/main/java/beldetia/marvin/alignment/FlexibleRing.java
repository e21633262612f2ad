/*
 * Tracks one ring of atoms as a cyclic list, where bond i joins atoms[i] and atoms[i+1] and the
 * last bond wraps back to position 0, with per-bond flags for rotatable and not-deletable bonds. A
 * cursor, ringSeq, starts at -1. createConstraintsForThisRing moves it to the next deletable bond,
 * cuts that bond out of the shared bondSeqs and ctab tables, and builds RingConstraints from the
 * current coordinates that hold the cut ends at their present distances. restore writes the cut
 * bond back into those tables, and reset returns the cursor to -1 so the deletable bonds can be
 * cycled again.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.util.BitSet;

class FlexibleRing {
    /**
     * Ring atoms in ring order; the two BitSets below are indexed by bond position, where bond i
     * runs from atoms[i] to atoms[getNextAtomIndex(i)].
     */
    private int[] atoms;
    private BitSet isRotatablebondInRing;
    private BitSet isNotDeletablebondInRing;
    private boolean currentlyAffected = false;
    /**
     * Position of the currently cut bond; -1 means no bond has been cut since construction or
     * reset.
     */
    private int ringSeq = -1;
    /**
     * Value bondSeqs held for the cut bond before it was overwritten with -1; restore writes it
     * back.
     */
    private int bondSeqToDeleteInMol = -1;
    /**
     * Slots in ctab[a1] and ctab[a2] that were set to -2 when the bond was cut, so restore can put
     * each neighbour back into the same slot.
     */
    private int a1CtabPos = -1;
    private int a2CtabPos = -1;
    private int ringID;
    private RingConstraint rcs[];
    private double weight;
    /**
     * Coordinates indexed by atom number, read when constraints are built, so target distances
     * reflect the geometry at that moment.
     */
    double[][] crd;

    /**
     * @return the first atom of the currently skipped ring bond
     */
    public int getA1() {
        return atoms[ringSeq];
    }

    /**
     * @return the second atom of the currently skipped ring bond
     */
    public int getA2() {
        return atoms[getNextAtomIndex(ringSeq)];
    }

    public int numberOfRotBondInRing() {
        return isRotatablebondInRing.cardinality();
    }

    public boolean isRotatable(int seq) {
        return isRotatablebondInRing.get(seq);
    }

    /**
     * Throws if the bond is already not rotatable, so a second removal of the same bond fails
     * instead of passing unnoticed.
     */
    public void removeRotatableFlag(int seq) {
        if (!isRotatable(seq))
            throw new UnsupportedOperationException("Not rotatable");
        isRotatablebondInRing.set(seq, false);
    }

    public void restore(int[][] bondSeqs, int[][] ctab) {
        // No bond has been cut, so there is nothing to write back.
        if(ringSeq==-1)
            return;
        // Relies on the cursor, so this must run before reset or before the next
        // createConstraintsForThisRing moves ringSeq.
        int a1 = getA1();
        int a2 = getA2();
        bondSeqs[a1][a2] = bondSeqToDeleteInMol;
        bondSeqs[a2][a1] = bondSeqToDeleteInMol;
        ctab[a1][a1CtabPos] = a2;
        ctab[a2][a2CtabPos] = a1;
    }

    private RingConstraint createRingConstraint(int anchor, int back, boolean isClosing) {
        // Target distance is the current separation; atoms at (0,0,0) and (1.5,0,0) give d = 1.5.
        double d = Math.sqrt(MolGeom.getDistSq(crd[anchor],crd[back]));
        RingConstraint rc = new RingConstraint(weight,d,getRingID());
        rc.setE(crd[back],back);
        rc.setD(crd[anchor],anchor);
        return rc;
    }

    public int getBondSeqToDeleteInMol() {
        return bondSeqToDeleteInMol;
    }

    public void setBondSeqToDeleteInMol(int bondSeqToDeleteInMol) {
        this.bondSeqToDeleteInMol = bondSeqToDeleteInMol;
    }

    public String toString() {
        String ret = "Ring ID:" + ringID + "\n";
        ret += "currentlyAffected: " + currentlyAffected + "\n";
        for (int i = 0; i < atoms.length; i++) {
            int atm1 = atoms[i];
            int atm2 = atoms[getNextAtomIndex(i)];
            ret += "" + (atm1 + 1) + "\t" + (atm2 + 1) + "\t rot?";
            ret += "" + isRotatablebondInRing.get(i) + "\t del?"+(!isNotDeletablebondInRing.get(i))+"\n";

        }
        ret+=skippedAtomsToString();
        return ret;
    }

    /**
     * Returns 0 if either atom is not in this ring, 2 if they form a rotatable ring bond and 1 if
     * a non-rotatable one; throws if both are in the ring but not adjacent.
     */
    public int isAcceptableBond(int atm1, int atm2) {
        int bond1 = -1;
        int bond2 = -1;
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i] == atm1)
                bond1 = i;
            if (atoms[i] == atm2)
                bond2 = i;
        }
        if (bond1 == -1 || bond2 == -1)
            return 0;
        // order the positions so that bond2 follows bond1 in the ring
        if ((bond1 > bond2 && !(bond1==atoms.length-1&&bond2==0))||(bond2==atoms.length-1&&bond1==0)) {
            int tmp = bond1;
            bond1 = bond2;
            bond2 = tmp;
        }
        if (bond2 != getNextAtomIndex(bond1)) {
            System.out.println("ERROR");
            System.out.println("requested atoms: " + atm1+" "+atm2);
            System.out.println("requested atoms: " + bond1+" "+bond2);
            MolGeom.wr(atoms);
            throw new UnsupportedOperationException("bondatoms mismatch in ring");
        } else {
            // After ordering, bond1 is the bond's position in the ring, which is how the rotatable
            // flags are indexed.
            if (isRotatablebondInRing.get(bond1))
                return 2;
            else
                return 1;
        }
    }

    public boolean isCurrentlyAffected() {
        return currentlyAffected;
    }

    public void setCurrentlyAffected(boolean b) {
        currentlyAffected = b;
    }

    public FlexibleRing(int ringID, int[] atoms, BitSet isRotatablebondInRing, BitSet isNotDeletablebondInRing, double weight, double[][] crd) {
        this.ringID = ringID;
        this.atoms = atoms;
        this.isRotatablebondInRing = isRotatablebondInRing;
        this.isNotDeletablebondInRing = isNotDeletablebondInRing;
        this.weight = weight;
        this.crd = crd;
    }

    /**
     * Takes and returns a ring position; atoms.length-1 wraps to 0, and -1 maps to 0, which is how
     * the cursor leaves its reset state.
     */
    public int getNextAtomIndex(int atm) {
        int ret = atm + 1;
        if (ret == atoms.length)
            ret = 0;
        return ret;
    }

    /**
     * Advances the ring position to the next deletable bond.
     *
     * @return the index of the deletable bond in the ring
     */
    public int getNextDeletable() {
        // Loops forever if no bond is deletable.
        do {
            ringSeq = getNextAtomIndex(ringSeq);
        } while(isNotDeletablebondInRing.get(ringSeq));
        System.out.println("RingSeq increased to :"+ringSeq);

        return ringSeq;

    }

    /**
     * Mirror of getNextAtomIndex: position 0 wraps to atoms.length-1.
     */
    public int getPrevAtom(int atm) {
        int ret = atm - 1;
        if (ret == -1)
            ret = atoms.length - 1;
        return ret;
    }

    /**
     * Only the cursor and the saved bond number are cleared; restore must run first, because
     * afterwards it returns early and the cut bond stays missing from the tables.
     */
    public void reset() {
        ringSeq = -1;
        bondSeqToDeleteInMol = -1;
    }

    public String skippedAtomsToString() {
        if(ringSeq==-1)
            return "No skipped atoms yet.";
        int next = getNextAtomIndex(ringSeq);
        String ret = "Skipping atoms : " + (atoms[ringSeq] + 1) + " " + (atoms[next] + 1);
        ret += " (" + ringSeq + " out of " + atoms.length + ")";
        return ret;

    }

    /**
     * 
     * @param bondsIn
     * @param ctab
     * @return the contraints of the current ring, or null if no more deletable bond
     */
    RingConstraint[] createConstraintsForThisRing(int[][] bondsIn, int[][] ctab) {
        int next = getNextAtomIndex(ringSeq);
        int oldseq = ringSeq;
        // Empty-bodied loop: the condition itself moves ringSeq forward until it reaches a
        // deletable bond.
        while(isNotDeletablebondInRing.get(ringSeq=getNextAtomIndex(ringSeq))){
        }
        // A wrap gives a smaller or equal index, which means every deletable bond has been tried. This
        // assumes calls start from ringSeq -1 after reset.
        if(oldseq>=ringSeq) {//beyond ring, i.e. ran out of deletable
            return null;
        }
        int a2 = getNextAtomIndex(ringSeq);
        int atm1 = atoms[ringSeq];//ringSeq fixed already
        int atm2 = atoms[a2];//nextidx
        // Save the bond number, then mark the pair as unbonded in both directions.
        bondSeqToDeleteInMol = bondsIn[atm1][atm2];
        bondsIn[atm1][atm2] = -1;
        bondsIn[atm2][atm1] = -1;
        // The ctab slot is set to -2 instead of being removed, so row lengths stay fixed; the
        // returned slot lets restore refill it.
        a1CtabPos = disconnectCtab(atm1, atm2, ctab);
        a2CtabPos = disconnectCtab(atm2, atm1, ctab);
        int rcSize;
        int nextnext = getNextAtomIndex(a2);
        int prevring = getPrevAtom(ringSeq);
        if (0 != 0) {
            rcSize = 2;
            rcs = new RingConstraint[rcSize];
            rcs[0] = createRingConstraint(atm1, atoms[nextnext], false);
            rcs[1] = createRingConstraint(atoms[prevring], atm2, false);
        } else {
            // One constraint per remaining neighbour of each cut atom plus one closing constraint;
            // the -1 per row drops the slot just set to -2, e.g. rows of 3 and 2 give 2 + 1 + 1 =
            // 4.
            rcSize = (ctab[atm1].length-1) + (ctab[atm2].length-1) + 1;
            rcs = new RingConstraint[rcSize];
            int k = 0;
            for (int i = 0; i < ctab[atm1].length; i++) {
                int iter = ctab[atm1][i];
                // Each remaining neighbour of atm1 is tied to atm2, and in the next loop each
                // neighbour of atm2 is tied to atm1, fixing distances across the cut.
                if ( iter != -2)
                    rcs[k++] = createRingConstraint(atm2, iter, false);
            }
            for (int i = 0; i < ctab[atm2].length; i++) {
                int iter = ctab[atm2][i];
                if (iter != -2)
                    rcs[k++] = createRingConstraint(atm1, iter, false);
            }
        }
        // The last slot holds the constraint between the two cut atoms themselves.
        rcs[rcs.length - 1] = createRingConstraint(atm2, atm1, true);
        return rcs;
    }

    /**
     * Returns the slot where atm2 was found and set to -2, or -1 if atm2 is not in atm1's row.
     */
    private int disconnectCtab(int atm1, int atm2, int[][] ctab) {
        int[] iatm = ctab[atm1];
        for (int i = 0; i < iatm.length; i++) {
            int iter = iatm[i];
            if (iter == atm2) {
                iatm[i] = -2;
                return i;
            }
        }
        return -1;
    }

    public int[] getAtoms() {
        return atoms;
    }

    public int getRingID() {
        return ringID;
    }

}
