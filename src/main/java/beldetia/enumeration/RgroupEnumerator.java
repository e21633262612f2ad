package beldetia.enumeration;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.RandomUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Enumerates the substituents of an R-atom. There is one substituent enumerated in each step.
 * 
 */
public class RgroupEnumerator extends MolEnumerator {
    private ExpansionCounter ec = new ExpansionCounter();

    private RgMolecule mol = null;

    /**
     * The R-group node to enumerate
     */
    private int rgroupNode = -1;
    /**
     * The index of the R-group that's to enumerate
     */
    private int rgroupIndex = -1;
    /**
     * The next R-group member index in sequence
     */
    private int rgroupMemberIndex = -1;
    /**
     * The number of R-group members
     */
    private int rgroupMemberCount = -1;
    /**
     * <code>ArrayList</code> for the additional members of molecule that is built up by this method.
     */
    private ArrayList helperAtomList = new ArrayList();
    /**
     * <code>true</code> if the enumerated R-atom is a homology R-atom, <code>false</code> otherwise.
     */
    private boolean fromHomology = false;

    /**
     * Label for reagents added to R-group.
     */
    public static final String REAGENT_RGROUP_LABEL = "reagent";

    /**
     * Finds the first R-atom node in the molecule, and returns its index, or returns -1 if none was found.
     */
    private static int findRgroupNode(Molecule mol) {
        if (!(mol instanceof RgMolecule)) {
            return -1;
        }
        RgMolecule rmol = (RgMolecule) mol;
        int an = rmol.getAtomCount();
        for (int i = 0; i < an; i++) {
            MolAtom a = rmol.getAtom(i);
            // Takes the first marked atom with this atomic number whose R-group has a definition
            // in mol; unmarked atoms and undefined R-groups are passed over.
            if (isMarkedAtom(a) && a.getAtno() == MolAtom.RGROUP && rmol.findRgroupIndex(a.getRgroup()) != -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Constructor.
     */
    public RgroupEnumerator() {
    }

    /**
     * Constructor which gets the molecule that is the starting point of the enumeration.
     * 
     * @param mol the molecule to work with.
     */
    public RgroupEnumerator(Molecule mol) {
        setMol(mol);
    }

    /**
     * Sets the molecule that is the starting point of the enumeration.
     * 
     * @param mol the molecule to work with.
     */
    public void setMol(Molecule mol) {
        if (mol instanceof RgMolecule) {
            this.mol = (RgMolecule) mol;
            init();
        } else {
            // With rgroupNode at -1, hasMoreElements0 returns false, so a non-R-group molecule
            // yields nothing.
            this.mol = null;
            rgroupNode = -1;
        }
    }

    /**
     * Returns a copy of this
     * 
     * @return a copy
     */
    public Object clone() {
        RgroupEnumerator ret = (RgroupEnumerator) super.clone();
        ret.mol = mol;
        ret.rgroupNode = rgroupNode;
        ret.rgroupIndex = rgroupIndex;
        ret.rgroupMemberIndex = rgroupMemberIndex;
        ret.rgroupMemberCount = rgroupMemberCount;
        ret.numOfEnums = numOfEnums;
        return ret;
    }

    /**
     * Initializes the enumerator.
     */
    private void init() {
        rgroupNode = findRgroupNode(mol);
        // If no node is found, the index and count fields keep their earlier values, but
        // rgroupNode at -1 already stops the enumeration.
        if (rgroupNode != -1) {
            fromHomology = HomologyConstants.isHomologyRAtom(mol.getAtom(rgroupNode));
            rgroupIndex = mol.findRgroupIndex(mol.getAtom(rgroupNode).getRgroup());
            rgroupMemberCount = mol.getRgroupMemberCount(rgroupIndex);
            rgroupMemberIndex = 0;
        }
    }

    /**
     * Returns if there are more expansions available.
     * 
     * @return <code>true</code> if there are more expansions available, <code>false</code> if there are not.
     */
    protected boolean hasMoreElements0() {
        boolean hasMore = rgroupNode != -1 && rgroupMemberIndex < rgroupMemberCount;
        if (random && numOfEnums - numOfGeneratedEnumerates <= 0) {
            hasMore = false;
        }
        return hasMore;
    }

    /**
     * Returns the next expansion if there is one, does nothing if there is not, and returns <code>null</code>.
     * 
     * @return the next expansion if there is one, <code>null</code> if there is not.
     * @see #nextElement()
     */
    protected Molecule nextElement0(boolean random) {
        // The parameter must agree with the field, because hasMoreElements0 reads the field while
        // generateOutMol reads the parameter.
        assert random == this.random;
        if (hasMoreElements0()) {
            return generateOutMol(random);
        }
        return null;
    }

    private void dbgBranchSwitching(String where) {
        System.out.print("Switching branch on RG in " + where + ", ");
        System.out.print(Arrays.toString(numOfEnumsFromBranch));
        System.out.println(" branch index: " + rgroupMemberIndex + " (" + numOfEnumsFromBranch.length + ")");
    }

    /**
     * @return the index of the actual expansion.
     */
    protected int getBranchIndex() {
        return rgroupMemberIndex;
    }

    /**
     * @return the number of all expansions for this enumerator.
     */
    protected int getBranchCount() {
        return rgroupMemberCount;
    }

    /**
     * @return the selected index randomly.
     */
    protected int getRandomBranchIndex() {
        return RandomUtil.random(randomPossibilities);
    }

    /**
     * Incrments the current index by one and returns it.
     */
    protected int incrementAndGetBranchIndex() {
        return ++rgroupMemberIndex;
    }

    /**
     * Generates an output molecule using the specified molecule and state data (index of the actual R-group part, and
     * the position of the atom containing the R-atom of this part, the current position of the addition).
     * 
     * @return the outcome molecule.
     * @throws IllegalArgumentException if the RgSgroupMember is illegal
     */
    private Molecule generateOutMol(boolean random) throws IllegalArgumentException {
        RgMolecule mCopy = (RgMolecule) mol.clone();
        preventValenceCheck(mCopy);
        // The sets are copied before the member is inserted, so the R-atom's set sequence read
        // below is still valid.
        if (isRgroupColoring()) {
            (new MDocument(mCopy)).cloneSets(mol.getDocument());
        }
        MolAtom rAtom = mCopy.getAtom(rgroupNode);
        int ri = 0;
        if (random) {
            if (randomPossibilities == null) {
                ec.setEnumerateHomology(isHomologyEnumerated());
                ec.setMolecule(mol);

                randomPossibilities = new double[rgroupMemberCount];
                try {
                    // Weighting each member by the number of structures it expands to makes random
                    // picks uniform over final structures, not over members. The returned array
                    // must have at least rgroupMemberCount entries.
                    BigInteger[] counts = ec.countExpansionsInRgroupMemberNodesLarge(rgroupNode);
                    for (int i = 0; i < rgroupMemberCount; i++) {
                        randomPossibilities[i] = counts[i].doubleValue();
                    }
                } catch (ExpansionException ge) {
                    for (int i = 0; i < rgroupMemberCount; i++) {
                        randomPossibilities[i] = 1;
                    }
                }
            }
            if (numOfEnumsFromBranch == null) {
                initNumOfEnumsFromBranch();
            }

            ri = getIndexOfBranchToEnumerateFrom();
        } else
            ri = rgroupMemberIndex++;

        Molecule member = mol.getRgroupMember(rgroupIndex, ri);
        Molecule clone = member.cloneMolecule();
        // The member clone is aromatized against the R-atom before insertion. The Markush variant
        // is applied additionally only when the atom carries AMBIG_RING.
        ExpansionUtil.aromatize(rAtom, clone);

        if (rAtom.getQProp("AMBIG_RING") != null) {
            ExpansionUtil.markushAromatize(rAtom, clone);
        }

        if (isRgroupColoring()) {
            int iseq = rAtom.getSetSeq();
            // The R-atom's set sequence is copied to every atom, bond and superatom of the member,
            // so the substituent takes the R-atom's set.
            for (int j = clone.getAtomCount() - 1; j >= 0; j--) {
                clone.getAtom(j).setSetSeq(iseq);
            }
            for (int j = clone.getBondCount() - 1; j >= 0; j--) {
                clone.getBond(j).setSetSeq(iseq);
            }
            for (int j = clone.getSgroupCount() - 1; j >= 0; j--) {
                Sgroup bs = clone.getSgroup(j);
                if (bs instanceof SuperatomSgroup) {
                    ((SuperatomSgroup) bs).getSuperAtom().setSetSeq(iseq);
                }
            }
        }
        ExpansionUtil.insertRgroupMember(mCopy, rAtom, clone, true);

        if (getEnumCodeNeeded()) {
            String substName = null;

            int scount = member.getSgroupCount();
            boolean found = false;
            if (scount > 0) {
                Sgroup dSgroup;
                for (int i = 0; i < scount; i++) {
                    dSgroup = member.getSgroup(i);
                    // type 10: data S-group
                    if (dSgroup.getType() == Sgroup.ST_DATA) {
                        // The first data S-group whose field name matches "reagent", ignoring
                        // case, names the substituent. Otherwise the 1-based EnumIndex of the
                        // member's first atom is used.
                        if (((DataSgroup) dSgroup).getFieldName().equalsIgnoreCase(REAGENT_RGROUP_LABEL)) {
                            substName = ((DataSgroup) dSgroup).getData();
                            found = true;
                            break;
                        }
                    }
                }
            }
            if (!found) {
                substName = "" + (member.getAtom(0).getQPropAsInt("EnumIndex") + 1);
            }

            // Example: "R1(2):3" means R-group 1, the R-atom with 1-based EnumIndex 2, and
            // substituent name 3.
            String markushCode = "R" + mol.getAtom(rgroupNode).getRgroup() + "("
                    + (mol.getAtom(rgroupNode).getQPropAsInt("EnumIndex") + 1) + ")" + ":" + substName;

            // While R-atoms remain, the R-group form is kept for the next enumerator. Once the
            // last one is replaced, fixRgroupDefs produces the result, and the code already on
            // mCopy is read first and joined with ", " so earlier codes survive.
            if (findRgroupNode(mCopy) != -1) {
                addMarkushCodeToMolecule(mCopy, markushCode);
            } else {
                String s = mCopy.getProperty("Markush code");
                Molecule fixed = ExpansionUtil.fixRgroupDefs(mCopy);
                ExpansionUtil.clearUnusedOrders(fixed, mCopy);
                addMarkushCodeToMolecule(fixed, s == null ? markushCode : s + ", " + markushCode);
                return fixed;
            }
        } else {
            if (findRgroupNode(mCopy) == -1) {
                Molecule fixed = ExpansionUtil.fixRgroupDefs(mCopy);
                ExpansionUtil.clearUnusedOrders(fixed, mCopy);
                return fixed;
            }
        }
        return mCopy;
    }

    /**
     * @return the label of the enumerator.
     */
    protected int getEnumeratorLabel() {
        return rgroupIndex;
    }
}
