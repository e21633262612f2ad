/*
 * Enumerates a Markush molecule depth first by stacking single-feature enumerators obtained from
 * the factory. addEnumerators keeps stacking enumerators on the top molecule until none applies,
 * and that top is a finished enumerate. nextElement0 pops, decorates and returns it, while step
 * and filteredSteps backtrack through exhausted enumerators. setFactory and setMol must run first.
 * Random mode keeps per-level target counts and shares probabilities per label through rp, and a
 * filter prunes both stacked partial expansions and final results.
 */
package beldetia.enumeration;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.license.LicenseHandler;
import beldetia.marvin.util.AttachmentUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayUtil;
import beldetia.util.MolFilter;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedList;

public class CombinationEnumerator extends MolEnumerator {

    private EnumeratorFactory factory = null;
    /**
     * Feature set passed to the factory and tested with isEnumeratedFeature before the license
     * check.
     */
    private int features = 6201;

    private MolFilter filter = null;
    private String structureID = null;

    /**
     * Between calls mols holds one more entry than enumerators: mols[i] is the molecule
     * enumerators[i] expands, and the last entry is the current output of the top enumerator. When
     * both lists are empty, enumeration is over.
     */
    private ArrayList mols = new ArrayList();
    private ArrayList enumerators = new ArrayList();
    /**
     * Random mode only: the number of enumerates to draw at each stack level, with the overall
     * total at the bottom.
     */
    private LinkedList enumsToGetFromBranch = new LinkedList();
    /**
     * Set by step after popping exhausted enumerators, so the next stacked enumerator takes its
     * target from the surviving parent.
     */
    private boolean afterBacktrack = false;

    private Molecule mol = null;
    private Molecule origMol = null;

    private Molecule nextMol = null; //if filter != null

    public void setNumberOfRandomEnumeratesToGenerate(int numEnums) {
        if (numEnums < 1) {
            throw new IllegalArgumentException("The number of enumerates should be at least one");
        }
        this.numOfEnums = numEnums;
        // Resets the per-level counts so the bottom entry is the new total.
        enumsToGetFromBranch.clear();
        enumsToGetFromBranch.addLast(new Integer(numEnums));
    }

    protected CombinationEnumerator() {
    }

    protected CombinationEnumerator(Molecule mol) {
        setMol(mol);
    }

    public void setFilter(MolFilter filter) {
        this.filter = filter;
    }

    public MolFilter getFilter() {
        return filter;
    }

    protected void setFeatures(int features) {
        this.features = features;
    }

    public Object clone() {
        CombinationEnumerator clone = (CombinationEnumerator) super.clone();
        clone.factory = this.factory;
        clone.mol = this.mol;
        // The clone restarts from the input molecule, with empty enumerator and branch count stacks.
        clone.mols = new ArrayList();
        if (this.mol != null) {
            clone.mols.add(this.mol);
        }
        clone.enumerators = new ArrayList();
        clone.enumsToGetFromBranch = new LinkedList();
        clone.afterBacktrack = false;
        return clone;
    }

    public boolean hasMoreElements() {
        if (filter == null) {
            return hasMoreElements0();
        } else {
            // Prefetches so the answer reflects the filter; repeated calls reuse the same pending
            // molecule.
            if (nextMol == null) {
                nextMol = getNextFilteredMol();
            }
            return nextMol != null;
        }
    }

    protected boolean hasMoreElements0() {
        return (mols.size() != 0);
    }

    public Object nextElement() {
        Molecule ret = null;
        if (filter == null) {
            ret = nextElement0(random);
        }
        else {
            // Works without a prior hasMoreElements call by fetching directly.
            if (nextMol == null) {
                ret = getNextFilteredMol();
            }
            else {
                ret = nextMol;
                nextMol = null;
            }
        }
        return ret;
    }

    private Molecule getNextFilteredMol() {
        Molecule mol = null;
        // Keeps drawing results until the filter accepts one or nextElement0 returns null at
        // exhaustion.
        while ((mol = nextElement0(random)) != null) {
            if (filter.accept(mol)) {
                return mol;
            }
        }
        return null;
    }

    private void addEnumerators(boolean isRandom) {
        // Grows the stack recursively from its top molecule; a null enumerator means the top is
        // fully expanded.
        Molecule lastMol = (Molecule) mols.get(mols.size() - 1);
        MolEnumerator lastEnumerator = factory.getFirstEnumeratorClone(lastMol, enumerators,
                features, licenseEnvironment);
        if (lastEnumerator == null) return;

        if (isRandom) {
            // The target for the new level is the parent's getNumOfEnumsFromBranch()+1, or
            // numOfEnums at the first level. After a backtrack the flag is cleared and the
            // parent's value is used.
            int numOfEnumsToGenerate = 0;
            if (!afterBacktrack) {
                if (enumerators.size() > 0) {
                    numOfEnumsToGenerate = ((MolEnumerator)(enumerators.get(
                        enumerators.size() - 1))).getNumOfEnumsFromBranch()+1;
                }
                else {
                    numOfEnumsToGenerate = numOfEnums;
                }
            }
            else {
                afterBacktrack = false;
                numOfEnumsToGenerate = ((MolEnumerator)(enumerators.get(
                    enumerators.size() - 1))).getNumOfEnumsFromBranch()+1;
            }
            lastEnumerator.setNumberOfRandomEnumeratesToGenerate(numOfEnumsToGenerate);
        }

        int label = lastEnumerator.getEnumeratorLabel();

        if (lastEnumerator.hasMoreElements()) {
            // Enumerators sharing a label share one randomPossibilities array. The first one
            // stored in rp[label] is installed into later ones before they produce output.
            if (isRandom && (label != -1)) {
                if (rp[label] != null) {
                    lastEnumerator.randomPossibilities = rp[label];
                }
            }

            enumerators.add(lastEnumerator);
            mols.add(lastEnumerator.nextElement());

            if (isRandom) {
                enumsToGetFromBranch.addLast(new Integer(
                    lastEnumerator.getNumOfEnumsFromBranch()+1));
            }

            if (isRandom && (label != -1)) {
                if (rp[label] == null) {
                    rp[label] = lastEnumerator.randomPossibilities;
                }
            }
            addEnumerators(isRandom);
        }
        else {
            // An enumerator without output means the top molecule yields nothing, so it is dropped
            // and the parent advanced before retrying.
            if (hasMoreElements0()) {
                mols.remove(mols.size() - 1);
            }
            filteredSteps(isRandom);

            if (hasMoreElements0()) {
                addEnumerators(isRandom);
            }
        }
    }

    protected Molecule nextElement0(boolean isRandom) {
        if (!hasMoreElements0()) return null;

        addEnumerators(isRandom);
        if (! hasMoreElements0()) return null;

        Molecule returnMol = (Molecule) mols.get(mols.size() - 1);

        if (origNeeded) {
            // The attached copy is of the prepared input at the stack bottom.
            returnMol.setPropertyObject("nonEnumeratedMol", ((Molecule) mols.get(0)).cloneMolecule());
        }

        // Popping and stepping now leaves the next candidate on the stack for the following call.
        mols.remove(mols.size() - 1);
        filteredSteps(isRandom);

        unmarkUnionAtoms(returnMol);

        if (returnMol instanceof RgMolecule) {
            //Remove expansion related data
            ExpansionUtil.finishAromatize((RgMolecule) returnMol);
        }

        // The license is checked for each returned enumerate, only when the feature set includes
        // this code.
        if (EnumeratorFactory.isEnumeratedFeature(6201, features)) {
            checkLicense();
        }

        //Color and align
        HitColoringAndAlignmentOptions opts = null;
        // Alignment alone uses a black hit colour and scaffold colouring switches it to red. With
        // R-group colouring as well, the non-hit colour also becomes red. R-group colouring alone
        // turns colouring on with the default colours.
        if (getAlignScaffold()) {
            opts = new HitColoringAndAlignmentOptions();
            opts.hitColor = Color.BLACK;
            opts.alignmentMode = 1;
        }
        if (isScaffoldColoring() || isRgroupColoring()) {
            if (opts == null) {
                opts = new HitColoringAndAlignmentOptions();
            }
            opts.coloring = true;
            if (isScaffoldColoring()) {
                opts.hitColor = Color.RED;
                if (isRgroupColoring()) {
                    opts.nonHitColor = Color.RED;
                }
            }
        }

        if (opts != null) {
            returnMol.clean(2, "t2000");

            if (getAlignScaffold()) {
                // This may return a different molecule, so colouring acts on the oriented one.
                returnMol = HitDisplayUtil.getScaffoldOrientatedHit(scaffoldSkeleton, returnMol);
            }

            if (opts.coloring) {
                HitDisplayUtil.color(scaffoldSkeleton, returnMol, opts);
            }
        }

        if (getEnumCodeNeeded()) {
            // Joins the structure ID and the collected codes: ID M7 with code A5:2 gives M7(A5:2),
            // and M7 without a code gives M7(). Without an ID the result is the code alone or an
            // empty string.
            String venID = getStructureID(this.mol);
            String code = returnMol.getProperty("Markush code");
            String enumCode = "";
            if (venID != null) {
                if (code != null) {
                    enumCode = venID + "(" + code + ")";
                }
                else {
                    enumCode = venID + "()";
                }
            }
            else { //vendorID == null
                if (code != null) {
                    enumCode = code;
                }
            }
            returnMol.setProperty("Markush code", enumCode);
        }

        // The atom and bond list enumerators disable valence checks on their outputs, so the check
        // runs here on the finished result.
        returnMol.valenceCheck();

        return returnMol;
    }

    /* takes out elements from the stack until the first element it finds that
     * passes the filters.
     */
    private void filteredSteps(boolean isRandom) {
        step(isRandom);
        MolFilter filter = getFilter();

        if (filter != null) {
            Molecule mol;
            // Each candidate is tested on a valence-checked clone, so the stacked molecule is left
            // as is. A rejected partial expansion is removed before anything is built from it, and
            // step puts its next sibling in its place.
            while (hasMoreElements0() && ((mol = (Molecule) mols.get(mols.size() - 1)) != null)) {
                Molecule mh = mol.cloneMolecule();
                mh.valenceCheck();
                if (filter.accept(mh)) {
                    break;
                }
                else {
                    mols.remove(mols.size() - 1);
                    step(isRandom);
                }
            }
        }
    }

    private void step(boolean isRandom) {
        // Pops each exhausted enumerator together with the molecule it expands, then pushes the
        // next output of the first one that still has output. With one enumerator giving a and b,
        // after b is returned this removes the input and the enumerator, emptying both lists.
        int stackSize = enumerators.size();
        MolEnumerator topEnumerator = stackSize == 0 ? null :
                (MolEnumerator) enumerators.get(stackSize - 1);

        while (stackSize != 0 && !topEnumerator.hasMoreElements()) {
            mols.remove(mols.size() - 1);
            enumerators.remove(stackSize - 1);

            if (isRandom) {
                enumsToGetFromBranch.removeLast();
                afterBacktrack = true;
            }

            topEnumerator = --stackSize == 0 ? null :
            (MolEnumerator) enumerators.get(stackSize - 1);

            if (topEnumerator != null) {
                if (isRandom) { //should go to the next untraversed branch
                    // In random mode the surviving parent moves to an unvisited branch before its
                    // next output.
                    topEnumerator.switchToTheNextBranch();
                }
            }
        }

        if (stackSize != 0) {
            mols.add(topEnumerator.nextElement0(isRandom));
        }
    }

    public void setMol(Molecule mol) {
        mols.clear();
        enumerators.clear();
        enumsToGetFromBranch.clear();
        afterBacktrack = false;

        // This changes the caller's molecule; later steps clone before changing anything else.
        mol.setGUIContracted(false);

        // Kept so setRandom and setEnumerateHomology can rerun this preparation.
        this.origMol = mol;

        //Set missing orders to MJ attachments
        if (AttachmentUtil.hasMissingOrder(mol)) {
            // Cloned first so the missing orders are not written into the caller's molecule.
            mol = mol.cloneMolecule();
            AttachmentUtil.setMissingOrders(mol);
        }

        //Homology conversion
        if (enumHomology && HomologyConstants.containsHomology(mol)) {
            mol = (new HomologyConversionUtil(mol, true, false)).getConvertedMol();
        }

        if (mol instanceof RgMolecule) {
            //clone for aromatization if no homology conversion was performed
            if (mol == origMol) {
                 mol = mol.cloneMolecule();
            }

            //Aromatization
            ExpansionUtil.initAromatize((RgMolecule) mol);
        }

        this.mol = mol;

        int nextLinkNode = 0;
        if (mol instanceof RgMolecule) {
            RgMolecule m = (RgMolecule) mol;
            nextLinkNode = m.getRgroupCount();
            if (isRgroupColoring()) {
                prepareRgroupsForColoring();
            }
        }

        // The inherited field receives only the R-group count; link-node labels added below are
        // not included.
        this.nextLinkNode = nextLinkNode;

        if (isRandom()) {
            // Link-node labels continue after the R-group labels. With 2 R-groups and 3 link nodes
            // the labels are 2, 3 and 4, and rp gets 5 entries, which addEnumerators fills lazily.
            nextLinkNode = labellingLinkNodes(nextLinkNode);
        }

        if (nextLinkNode > 0) {
            rp = new double[nextLinkNode][];
        }

        // The prepared molecule becomes the stack bottom, which makes hasMoreElements0 true.
        mols.add(mol);

        if (getAlignScaffold() || isScaffoldColoring()) {
            setScaffoldSkeleton(this.mol);
        }

        if (getEnumCodeNeeded()) {
            prepareMarkushIndexesForEnumCode();
        }
    }

    /*
     * Gives the R-group atoms distinct set sequences for coloring.
     */
    private void prepareRgroupsForColoring() {
        if (this.mol == null) return;

        new MDocument(this.mol);
        // Numbering starts at 2, so R-group atoms get set sequences apart from the 1 that
        // setScaffoldSkeleton gives scaffold atoms. The first eligible atom gets 2 and the next
        // gets 3.
        int hrc = 2;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            // 134 is the R-group atomic number
            if (mol.getAtom(i).getAtno() == MolAtom.RGROUP &&
                    !HomologyConstants.isHomologyRAtom(this.mol.getAtom(i))) {
                mol.getAtom(i).setSetSeq(hrc++);
            }
        }
    }

    public void setRandom(boolean flag) {
        //Should reinitialize the enumerator if the random flag is changed
        if (isRandom() != flag) {
            // Only a real change reinitialises. The factory must already be set, and setMol reruns
            // on the original input, discarding progress.
            super.setRandom(flag);
            factory.setRandom(flag);
            setMol(this.origMol);
        }
    }

    private int labellingLinkNodes(int label) {
        // Walks down from the last atom of the graph union, so higher-indexed link nodes get the
        // lower labels.
        for (int i = this.mol.getGraphUnion().getAtomCount() - 1; i >= 0; i--) {
            if (this.mol.getGraphUnion().getAtom(i).isLinkNode()) {
                this.mol.getGraphUnion().getAtom(i).setQProp("randomlabel", label++);
            }
        }
        return label;
    }

    protected void setFactory(EnumeratorFactory factory) {
        this.factory = factory;
    }

    public void setAlignScaffold(boolean needed) {
        super.setAlignScaffold(needed);

        // Builds the skeleton now for a molecule set before alignment was requested; does nothing
        // before setMol.
        if (needed) {
            setScaffoldSkeleton(this.mol);
        }
    }

    protected void setColoring(int colBits) {
        super.setColoring(colBits);

        // Bit 1 rebuilds the scaffold skeleton and bit 2 renumbers R-group atoms, both from the
        // current molecule; neither does anything before setMol.
        if ((colBits & 1) != 0) {
            setScaffoldSkeleton(mol);
        }

		if ((colBits & 2) != 0) {
			prepareRgroupsForColoring();
		}
    }

    public void setEnumCodeNeeded(boolean enumCodeNeeded) {
        super.setEnumCodeNeeded(enumCodeNeeded);

        if (enumCodeNeeded) {
            // Assigns indexes for a molecule set while the flag was off.
            prepareMarkushIndexesForEnumCode();
        }
    }

    /** structureID can be the name of the attribute that contains the real ID too.*/
    public void setStructureID(String ID) {
        this.structureID = ID;
    }

    /**
     * structureID is first tried as a property name. With structureID ID and property ID set to M7
     * the result is M7; without that property the string itself is returned.
     */
    private String getStructureID(Molecule mol) {
        if (!getEnumCodeNeeded()) return null;

        String structureID = this.structureID;
        if (structureID == null) return null;

        String ret = mol.getProperty(structureID);
        if (ret == null) {
            ret = structureID;
        }
        return ret;
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Markush Enumeration Plugin", licenseEnvironment);
    }

    private void checkLicense() {
        LicenseHandler.getInstance().checkLicense("Markush Enumeration Plugin", licenseEnvironment);
    }

    private void setScaffoldSkeleton(Molecule origSkeleton) {
        if (origSkeleton == null) return;

        if (origSkeleton instanceof RgMolecule) {
            // For an R-group molecule only the root forms the skeleton.
            this.scaffoldSkeleton = ((RgMolecule)origSkeleton).getRoot().cloneMolecule();
        } else {
            this.scaffoldSkeleton = origSkeleton.cloneMolecule();
        }

        int alen = scaffoldSkeleton.getAtomCount();
        //Removes query atoms and preserves the atom-query atom mapping.
        int hitCount = alen;
        int[] hitsOfAtoms = new int[alen];
        // Walking downward means removeAtom(i) never shifts indexes still to be visited, so index
        // i in the clone still matches atom i of origSkeleton.
        for (int i = alen-1; i >= 0; i--) {
            MolAtom atom = scaffoldSkeleton.getAtom(i);
            int atno = atom.getAtno();
            if (!isKeepable(atno)) {
                scaffoldSkeleton.removeAtom(i);
                hitsOfAtoms[i] = -1;
                hitCount--;
            }
            else {
                // Kept link nodes are marked on origSkeleton itself, together with the bonds to
                // their two outer atoms.
                if ((atom.isLinkNode())&&(isScaffoldColoring())) {
                    MolAtom linkNode = origSkeleton.getAtom(i);
                    linkNode.setSetSeq(1);
                    linkNode.getBond(linkNode.getLinkNodeOuterAtom(0)).setSetSeq(63);
                    linkNode.getBond(linkNode.getLinkNodeOuterAtom(1)).setSetSeq(63);
                }
                hitsOfAtoms[i] = i;
            }
        }

        if ((isScaffoldColoring())) {
            //Repeating Units are colored as a scaffold
            for (int i = origSkeleton.getSgroupCount()-1; i >= 0; i--) {
                Sgroup sg = origSkeleton.getSgroup(i);
                if (sg instanceof RepeatingUnitSgroup) {
                    RepeatingUnitSgroup rsg = (RepeatingUnitSgroup)sg;

                    //coloring the atoms and bonds
                    for (int j = rsg.getAtomCount()-1; j >= 0; j--) {
                        rsg.getAtom(j).setSetSeq(1);
                    }
                    SelectionMolecule mol = sg.getSgroupGraph();
                    for (int j = mol.getBondCount()-1; j >= 0; j--) {
                        mol.getBond(j).setSetSeq(63);
                    }

                    //coloring the crossing bonds
                    MolBond[] bonds = rsg.findCrossingBonds();
                    for (int j = 0; j < bonds.length; j++) {
                        bonds[j].setSetSeq(63);
                    }
                }
            }
        }

        //Sets unique atom references for alignment.
        if (hitCount > 0) {
            // Kept atoms are numbered in index order, matching their positions in the reduced
            // skeleton. If atom 1 of atoms 0 to 3 was removed, atoms 0, 2 and 3 get alignHit 0, 1
            // and 2.
            for (int i = 0,hit = 0; hit < hitCount && i < alen; hit++) {
                // Skips removed entries; i ends one past the kept atom, hence i-1.
                while (hitsOfAtoms[i++] == -1) {}
                origSkeleton.getAtom(i-1).setQProp("alignHit", hit);
            }
        }
    }

    // atoms above 109 are special atoms; only 128 and 129 are kept among them
    private boolean isKeepable(int atno) {
        return !(atno > 109 && atno != MolAtom.LIST && atno != MolAtom.NOTLIST);
    }

    private void prepareMarkushIndexesForEnumCode() {
        if (mol == null) return;

        // For R-group molecules every atom of the graph union is given its index in this.mol.
        MoleculeGraph mol = (this.mol instanceof RgMolecule) ?
                this.mol.getGraphUnion() :
                this.mol;

        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            // The list enumerators print EnumIndex plus one, so the atom at index 4 appears as 5
            // in codes.
            atom.setQProp("EnumIndex", this.mol.indexOf(atom));
        }
    }

    public void setEnumerateHomology(boolean enumHomology) {

        // Compared before the inherited setter runs, so a change can be detected.
        boolean reset = this.enumHomology != enumHomology;

        super.setEnumerateHomology(enumHomology);

        //reset the enumerator if parameter is changed and this.origMol is not null
        if (reset && this.origMol != null) {
            // Rerunning setMol makes the homology conversion follow the new setting and restarts
            // enumeration.
            setMol(this.origMol);
        }
    }
}
