package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * Class for Nucleobase.
 *
 */
public class NucleoBase extends SimpleStructure {
    public NucleoBase(String value, String name) {
        super(value, name);
    }

    public NucleoBase(String value, String name, LocantList locantInParent) {
        super(value, name, locantInParent);
    }

    @Override
    protected Molecule buildMolecule() throws MolNameFormatException {
        // Builds at most once; later calls return the cached molecule, so the stereo, phosphate
        // and hydroxy steps below must not run twice.
        if (molecule == null) {
            stereoLocants.tryAddLocant(defaultStereo);
            // Phosphates are merged into a chain before hydroxyls are added, so a merged chain is
            // attached to the hydroxy at its position like any other substituent.
            handleMultipliedPhosphates();
            addHydroxyGroups();
            return super.buildMolecule();
        }
        return molecule;
    }


    //adds the default hydroxyls at 2,3 and 5 positions (only the non-suffixed, non-prefixed ones)
    protected void addHydroxyGroups() {
        SimpleStructure oxy = new SimpleStructure("O", "hydroxy");
        oxy.setLocantInParent(new SimpleLocant(2, 1));
        addHydroxyGroup(oxy);

        oxy = new SimpleStructure("O", "hydroxy");
        oxy.setLocantInParent(new SimpleLocant(3, 1));
        addHydroxyGroup(oxy);

        oxy = new SimpleStructure("O", "hydroxy");
        oxy.setLocantInParent(new SimpleLocant(5, 1));
        addHydroxyGroup(oxy);
    }

    //adds the hydroxyl group specified as argument to the structure
    protected void addHydroxyGroup(SimpleStructure oxy) {
        if (ignoredBySuffix(oxy)) return;
        ArrayList<Structure> removableSubstituents = new ArrayList<Structure>();
        LocantList ll = oxy.getLocantInParent();
        Locant l = ll.getLocant(0);
        Structure subst;
        Locant locant;
        for (int i = 0; i < substituentCount(); i++) {
            subst = getSubstituent(i);
            if (subst.hasLocant()) {
                locant = subst.getLocantInParent().getLocant(0);
                if (locant instanceof SimpleLocant //todo: getting the first locant is not always correct (eg.: NUMLOCANT commonchain)
                        && ((SimpleLocant) locant).getParent() == l.getParent()
                        && ((SimpleLocant) locant).getValue() == l.getValue()) {
                    if (!(subst instanceof SimpleStructure && ((SimpleStructure) subst).getName().equals("deoxy"))) {
                        removableSubstituents.add(subst);
                    } else {
                        // Returns straight away, so substituents collected before the deoxy stay
                        // on this structure unchanged.
                        removeSubstituent(i);
                        return;
                    }
                }

            }
        }
        while (!removableSubstituents.isEmpty()) {
            subst = removableSubstituents.remove(0);
            // Acetate-like substituents get an atom marked "toremove" so that the hydroxy oxygen
            // takes its place.
            if (Util.isAcetate(subst)) setOxyToAttach(subst);
            oxy.addSubstituent(subst);
            subst.setLocantInParent(1);
            removeSubstituent(subst);
        }
        addSubstituent(oxy);
    }

    //checks if the specified hydroxyl group is ignored because of one of the hydroxy group's position is in a suffix sugar configuration
    protected boolean ignoredBySuffix(SimpleStructure oxy) {
        LocantList ll = oxy.getLocantInParent();
        Locant l = ll.getLocant(0);
        Suffix suffix;
        Locant locant;
        for (int i = 0; i < suffixCount(); i++) {
            suffix = getSuffix(i);
            if (suffix.hasLocant()) {
                locant = suffix.getLocant().getLocant(0);
                if (locant instanceof SimpleLocant //todo: getting the first locant is not always correct (eg.: NUMLOCANT commonchain)
                        && ((SimpleLocant) locant).getParent() == l.getParent()
                        && ((SimpleLocant) locant).getValue() == l.getValue()) {
                    if (suffix.getType() == Suffix.ACETATE) {
                        return true;
                    } else if (suffix.getType() == Suffix.RADICAL && parent != null) {
                        return true;
                    }
                }

            }
        }
        return false;

    }

    //creates the appropriate polyphosphate structure and adds it to the molecule if there's any
    protected void handleMultipliedPhosphates() {
        // Only the first "phosphate" substituent starts a chain; the method returns after it.
        for (int i = 0; i < substituentCount(); i++) {
            if (getSubstituent(i) instanceof SimpleStructure && ((SimpleStructure) getSubstituent(i)).getName().equals("phosphate")) {
                createPhosphateChain(i);
                return;
            }
        }
    }

    //sets the position where an external oxygen is neccessary
    private void setOxyToAttach(Structure subst) {
        // Runs only for attachment-point substituents that are not space separated; it consumes
        // the first attachment number.
        if (!subst.spaceAttach.isEmpty() && !subst.spaceSeparated) {
            int nrToRemove = subst.spaceAttach.remove(0);
            subst.buildMolecule();
            int indexToRemove = subst.getAtomIndex(nrToRemove);
            subst.molecule.getAtom(indexToRemove).setAliasstr("toremove");
        }
    }

    //creates phosphate chain for polyphosphates and adds it to the structure
    private void createPhosphateChain(int i) {
        Structure subst = getSubstituent(i);
        StringBuffer sb = new StringBuffer("");
        int nrOfPhosphates = getPhosphateChain(subst, sb);
        // A single phosphate is left as it is.
        if (nrOfPhosphates == 1) return;
        StringBuffer addition = new StringBuffer("");
        IntVector atomNumbers = new IntVector();
        getPhosphateChainNumbering(addition, nrOfPhosphates, atomNumbers);
        sb.append(addition);
        // For example, 3 phosphates give the name "3phosphate".
        Structure phosphateChain = new SimpleStructure(sb.toString(), nrOfPhosphates + "phosphate", subst.getLocantInParent());
        subst.cloneProperties(phosphateChain);
        phosphateChain.spaceAttach = atomNumbers;
        phosphateChain.setSpaceSeparated(true);
        removeSubstituent(subst);
        addSubstituent(phosphateChain);
    }

    //returns the phosphate chain, starting from the structure specified, and builds the chain in cxsmiles to the string buffer which is also the argument
    private int getPhosphateChain(Structure subst, StringBuffer sb) {
        int nrOfPhosphates = 1;
        String append = "P(=O)([O-])O";
        sb.append(append);
        // Each first substituent that is a clone of the same source extends the chain and is
        // removed from the tree, so repeated phosphate groups collapse into one substituent.
        while (subst.substituentCount() > 0 && subst.getSubstituent(0).isCloneOf(subst.getCloneOf())) {
            nrOfPhosphates++;
            subst.removeSubstituent(0);
            sb.append(append);
        }
        // Drops the trailing "O" of the last unit and ends the chain with a charged oxygen
        // instead.
        sb.delete(sb.length() - 1, sb.length());
        sb.append("[O-]");
        return nrOfPhosphates;
    }

    //creates the cxsmiles atom labels for the phosphorus chain and adds them to the string buffer specified as first argument, also stores the atom numbers of the attachment points
    private void getPhosphateChainNumbering(StringBuffer sb, int nrOfPhosphates, IntVector atomNumbers) {
        // Labels come in blocks of four per phosphate: P number, blank, the extra oxygen's number,
        // then the next number. For 2 phosphates this gives "1;;5;2;3;;6;4". The attachment list
        // becomes [4, 5, 6].
        sb.append(" |$");
        int counter = 2 * nrOfPhosphates + 1;
        atomNumbers.add(2 * nrOfPhosphates);
        for (int i = 0; i < 2 * nrOfPhosphates; i += 2) {
            sb.append((i + 1) + ";;" + counter + ";" + (i + 2));
            if (i + 2 < 2 * nrOfPhosphates) sb.append(";");
            atomNumbers.add(counter++);
        }
        sb.append("$|");

    }

}
