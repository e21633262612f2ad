/*
 * Base for parts named from a fixed structure that carries its own numbering. The constructor runs
 * analyseSaturation and analyseAtoms into a Modifiers object, which later also collects
 * substituents, charges, isotopes, stereo centres and endings. getName picks a numbering through
 * recognize and bestNumberings, prints hetero atoms through HeteroAnalyser, appends the subclass's
 * nameDescriptor, and wraps the result in modifier prefixes and suffixes, adjusting endings for
 * amino acids. Substituent lookups recurse through modifiers.substituents.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Iterator;

abstract class SimplePart extends Part {
    /**
     * Set only by the Molecule constructors; the one-argument and chain-atom constructors leave it
     * null.
     */
    int[] atomIndexMap;
    Modifiers modifiers;
    /**
     * When true, complex() reports false regardless of substituents.
     */
    boolean notComplex;

    abstract int[][][] recognize();

    abstract String nameDescriptor(int[] atoms, int[] nums, boolean replaceIne, boolean zero);

    /**
     * analyseSaturation and analyseAtoms are overridable and run before subclass constructors
     * assign their own fields, so an override must cope with those fields still being unset.
     */
    SimplePart(Molecule mol, int[] atomIndexMap) {
        super(mol);
        this.modifiers = new Modifiers(this);
        this.notComplex = false;
        this.atomIndexMap = atomIndexMap;
        analyseSaturation();
        analyseAtoms();
    }

    SimplePart(Molecule mol) {
        this(mol, null);
    }

    SimplePart(MolAtom chainAtom) {
        super(chainAtom);
        this.modifiers = new Modifiers(this);
        this.notComplex = false;
    }

    @Override
    Modifiers getModifiers() {
        return this.modifiers;
    }

    /**
     * rc adds the given charge to the atom's radical count. Only a nonzero total marks the atom as
     * the radical and sets an ending from Chem.ylSuffix at its index in originalMolecule, so one
     * radical with charge -1 leaves the part unchanged.
     */
    void setRadical(MolAtom atom, int charge) {
        int rc = Chem.radicalCount(atom, true) + charge;
        if (rc != 0) {
            this.radical = atom;
            String ending = Chem.ylSuffix(rc);
            this.modifiers.setEnding(this.originalMolecule.indexOf(atom), ending);
        }
    }

    /**
     * The default returns the numberings exactly as given.
     */
    int[][][] addMissingNumbering(int[][][] match, IntVector exoRing, boolean trivial) {
        return match;
    }

    int[][][] addMissingNumbering(int[][][] match, Modifiers mods) {
        return match;
    }

    String nameDescriptor(int[] atoms, int[] nums, boolean replaceIne, boolean zero, boolean waive) {
        return nameDescriptor(atoms, nums, replaceIne, zero);
    }

    void namePrefix(int[] atoms, int[] nums, boolean replaceIne, boolean zero, boolean waive, StringBuffer prefix) {
    }

    boolean hasRetainedName() {
        return false;
    }

    boolean hasSaturatedBase() {
        return true;
    }

    /**
     * Scans atoms from last to first and returns true at the first whose original atom has a
     * non-isotope hydrogen. At the first suffix locant, when the first suffix group has a group
     * with eatCarbon set, atom 0 of that group's query is checked in place of the part atom.
     */
    @Override
    boolean hasSubstituablePosition() {
        int atomIndex = getAtomCount();
        while (true) {
            atomIndex--;
            if (atomIndex < 0) {
                return false;
            }
            MolAtom atom = getAtom(atomIndex);
            if (!(this.modifiers.suffixGroups == null || atomIndex != this.modifiers.suffixLocants[0] || this.modifiers.suffixGroups.get(0).group == null || !this.modifiers.suffixGroups.get(0).group.eatCarbon)) {
                atom = this.modifiers.suffixGroups.get(0).group.query.getAtom(0);
            }
            if (Chem.getNonIsotopeHCount(SubmoleculeBuilder.originalAtom(atom)) > 0) {
                return true;
            }
        }
    }

    boolean ignoreHeteroAtoms() {
        return false;
    }

    boolean printHeteroLocations(HeteroAnalyser.HeteroAtom[] hetero) {
        return false;
    }

    /**
     * Fills in missing numberings, keeps the best ones by hetero-atom rules (passing the radical
     * atom when hasRadical() holds), and fills them again using the modifiers. Only when preferIne
     * is set are they also ranked by the modifiers.
     */
    int[][][] bestNumberings(int[][][] m, boolean preferIne) {
        int[][][] m2 = addMissingNumbering(m, null, false);
        int[][][] m3 = addMissingNumbering(HeteroAnalyser.bestHeteroResults(this.originalMolecule, hasRadical() ? this.radical : null, m2), this.modifiers);
        if (preferIne) {
            return this.modifiers.bestNumberings(m3);
        }
        return m3;
    }

    int[][][] bestNumberings(boolean preferIne) {
        return bestNumberings(recognize(), preferIne);
    }

    @Override
    String getName() {
        int[][][] match = bestNumberings(recognize(), true);
        int[] atoms = null;
        int[] nums = null;
        if (match.length != 0) {
            // When several numberings survive ranking, one is chosen by an index from
            // Util.randomInt; when none survive, atoms and nums stay null.
            int[][] matchedNumbering = match[Util.randomInt(match.length)];
            atoms = matchedNumbering[0];
            nums = matchedNumbering[1];
        }
        boolean hydro = HeteroAnalyser.hasHeteroAtoms(this.originalMolecule);
        HeteroAnalyser heteroAnalyser = new HeteroAnalyser(this);
        String name = heteroAnalyser.print(atoms, nums);
        // When the hetero printer has already produced the full name, the subclass descriptor is
        // not added.
        if (!heteroAnalyser.completeName) {
            name = name + nameDescriptor(atoms, nums, hasSaturatedBase(), false);
        }
        if (this.modifiers.isEmpty() && !isAminoAcid()) {
            return name;
        }
        StringBuffer buf = new StringBuffer(name.length() + 20);
        // A true result means prefix printing has built the whole name in buf.
        if (this.modifiers.printPrefix(nums, null, buf)) {
            return buf.toString();
        }
        // When bond modifiers are present, a trailing "ane" is cut, so "hexane" becomes "hex"
        // before the suffixes are printed after it.
        if (!this.modifiers.hasNoBonds() && name.endsWith("ane")) {
            name = name.substring(0, name.length() - 3);
        }
        if (isAminoAcid()) {
            String ending = this.modifiers.getEnding();
            // Endings are compared by reference, so they must be the interned literals.
            if (ending == "ol") {
                this.modifiers.setEnding(null);
            } else if (ending == "amine") {
                if (name.equals("aspartic acid")) {
                    name = "isoasparagine";
                    this.modifiers.setEnding(null);
                } else if (name.equals("glutamic acid")) {
                    name = "isoglutamine";
                    this.modifiers.setEnding(null);
                } else {
                    this.modifiers.setEnding("amide");
                }
            } else if (ending == "yl" || ending == null) {
                name = AminoAcid.acylName(this.originalMolecule.getAtom(0), this.root);
                this.modifiers.setEnding(null);
            }
        }
        // A dash separates a prefix from a name that starts with a non-letter, such as a locant,
        // or whose second character is '-'.
        if (buf.length() > 0 && name.charAt(0) != '-' && (!Character.isLetter(name.charAt(0)) || name.charAt(1) == '-')) {
            Util.appendDash(buf);
        }
        buf.append(name);
        this.modifiers.printSuffix(nums, null, false, hydro, buf);
        return this.modifiers.getFullName(buf.toString());
    }

    /**
     * Amino acids with at most one substituent, and parts with notComplex set, count as simple;
     * otherwise any non-null substituent list makes the part complex.
     */
    @Override
    boolean complex() {
        if (this.notComplex) {
            return false;
        }
        if (isAminoAcid() && this.modifiers.getNumberOfSubstituents() <= 1) {
            return false;
        }
        if (this.modifiers.substituents != null) {
            return true;
        }
        return false;
    }

    @Override
    void addSubstituent(Part part, int locant) {
        this.modifiers.addSubstituent(locant, part);
    }

    void removeSubstituents(ArrayList modifStack) {
        if (this.modifiers != null && this.modifiers.substituents != null) {
            Iterator subIt = this.modifiers.substituents.iterator();
            while (subIt.hasNext()) {
                ((Substituent) subIt.next()).part.removeSubstituents(modifStack);
            }
        }
    }

    /**
     * Searches the substituents depth first and returns the first non-null answer, falling back to
     * Part's own lookup.
     */
    Part getRealParent(MolAtom atom) {
        if (this.modifiers.substituents != null) {
            Iterator subIt = this.modifiers.substituents.iterator();
            while (subIt.hasNext()) {
                Part found = ((Substituent) subIt.next()).part.getRealParent(atom);
                if (found != null) {
                    return found;
                }
            }
        }
        return super.getRealParent(atom);
    }

    void analyseSaturation() {
        SaturationAnalyser.analyse(this, this.modifiers);
    }

    void analyseAtoms() {
        analyseAtoms(this.originalMolecule, this.modifiers);
    }

    /**
     * Walks atoms from last to first, reading chirality, charge and mass number from the original
     * atom. A charge-2 atom whose suffix is "ium+ylium" gets "ium" and then "ylium". Any other
     * suffix is added once per unit of absolute charge, so charge -2 adds it twice and charge 0
     * adds nothing.
     */
    static void analyseAtoms(Molecule mol, Modifiers mods) {
        int atomIndex = mol.getAtomCount();
        while (true) {
            atomIndex--;
            if (atomIndex >= 0) {
                MolAtom orig = SubmoleculeBuilder.originalAtom(mol.getAtom(atomIndex));
                int stereo = Chem.getChirality(orig);
                if (stereo != 0) {
                    mods.addChiralAtom(atomIndex, stereo);
                }
                int charge = orig.getCharge();
                String suffix = Chem.suffix(orig, mol.getAtom(atomIndex), false, false);
                if (suffix == "ium+ylium" && charge == 2) {
                    mods.addCumulativeSuffix(atomIndex, "ium");
                    mods.addCumulativeSuffix(atomIndex, "ylium");
                } else if (suffix != null) {
                    for (int i = Math.abs(charge); i > 0; i--) {
                        mods.addCumulativeSuffix(atomIndex, suffix);
                    }
                }
                int massno = orig.getMassno();
                if (massno != 0) {
                    mods.addIsotope(atomIndex, massno);
                }
            } else {
                return;
            }
        }
    }

    /**
     * Gives the root-bond stereo only when the parent is to describe it, and 0 otherwise.
     */
    @Override
    int getParentRootBondStereo() {
        return this.modifiers.rootBondDescribedInParent ? this.modifiers.rootBondStereo : 0;
    }
}
