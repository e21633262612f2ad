package beldetia.sss.search;

import beldetia.enumeration.ExpansionUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Stores a member molecule together with the indices of its attachment
 * points and its hit and stereo lists.
 */
public class RMember {
    /**
     * Holds a member molecule with the atom indexes of its first two attachment points, plus its
     * hit and stereo lists.
     */
    public Molecule mol = null;
    public int[][] hitList = (int[][])null;
    private ArrayList<int[][]> groupHitList = null;
    public Hashtable[] stereoList = null;
    /**
     * Slot 0 is the primary attachment point and slot 1 the secondary one; -1 means that
     * attachment point is absent.
     */
    public int[] attIndex = new int[2];

    public RMember(Molecule mol) throws SearchException {
        super();
        this.mol = mol;

        // reset index values
        for (int x=0; x < attIndex.length; x++) { attIndex[x] = -1; }

        // the attachment points should be defined
        MolAtom attachAtoms[] = ExpansionUtil.findAttachments(mol);
        // If findAttachments returns more than two atoms, only the first two are kept.
        for (int i=0;i<attachAtoms.length && i<attIndex.length;i++) {
            if (attachAtoms[i]!=null) { attIndex[i] = mol.indexOf(attachAtoms[i]); }
        }

        // A member without a primary attachment point is rejected. A missing secondary attachment
        // point is allowed.
        if ((attIndex[0]) == -1) {
            throw new SearchException("No primary attachment point defined.");
        }
    }


    public void setHitList(int[][] hitList) {
        this.hitList = hitList;
    }

    public int[][] getHitList() {
        return hitList;
    }

    public void setStereoList(Hashtable[] stereoList) {
        this.stereoList = stereoList;
    }

    public Hashtable[] getStereoList() {
        return stereoList;
    }

    public void addGroupHit(int[][] groupHit) {
        if (groupHitList == null) { groupHitList = new ArrayList(); }
        groupHitList.add(groupHit);
    }

    public int[][] getGroupHit(int i) {
        // An index that is out of range, or a member with no group hits yet, yields null instead
        // of an exception.
        return (groupHitList == null || i < 0 || i >= groupHitList.size()) ?
                    (int[][]) null : groupHitList.get(i);
    }

    public void setMolecule(Molecule mol) {
        this.mol = mol;
    }

    public Molecule getMolecule() {
        return mol;
    }
}
