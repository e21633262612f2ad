package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.HashMap;

public class Oxime extends SimpleStructure {
    /**
     * Number of atoms covered by the multiplier.
     */
    int multiplicity = 1; //ez mondja meg, hogy a multiplikátorba hány atom szerepel

    public Oxime(String groupName, int multiplicity, String name) {
        super(groupName, name);
        this.multiplicity = multiplicity;
    }

    @Override
    protected void preProcess() {
        derivationCheck();
    }

    @Override
    protected Molecule getMol() {
        Molecule mol = super.getMol();
        // With one substituent, only the first R-group is kept.
        if (substituentCount() == 1 && rgroups.size() == 2) rgroups.remove(1);
        return mol;
    }

    //checks if the oxime group is in a derivation as:
    //  * substituent, and, if there's a keton or aldehyde group, it makes the derivation
    //  * parent
    protected boolean derivationCheck() {
        // The substituent (IUPAC) form is tried first; the parent (CAS) form is used only if no
        // ketone or aldehyde suffix is found.
        if (checkAsIUPAC()) return true;
        return checkAsCAS();
    }

    //checks if there is a ketogroup (or aldehyde) in the parent chain, if there is, then it makes the derivation, the oxime group become a substituent group
    protected boolean checkAsIUPAC() {
        if (substituentCount() == 0) return false;
        Structure mainStruc = getSubstituent(0);
        // An ATOM_LOCANT locant on the first substituent means the main chain is the second one, if
        // there is one.
        if (mainStruc.getLocantInParent() != null && mainStruc.getLocantInParent().getType() == LocantList.ATOM_LOCANT && substituentCount() > 1) mainStruc = getSubstituent(1);

        for (int i = 0; i < mainStruc.suffixCount(); i++) {
            Suffix suffix = mainStruc.getSuffix(i);
            boolean isKetone = isKetone(suffix);
            if (isKetone || isAldehyde(suffix)) {
                setValue((isKetone ? "NO" : "C=NO"));
                LocantList ll = getOximeNumbering(mainStruc, suffix, i, false);
                suffix.setValue((isKetone ? "=NO" : "C=NO"));
                // The "yl" suffix reuses the locants taken from the consumed suffix, so the oxime
                // attaches where the carbonyl was.
                mainStruc.addSuffix(SuffixFactory.createSuffix(isKetone ? "|=" : "|", "yl", ll, 1, Suffix.RADICAL));
                return true;
            }
        }
        return false;
    }

    //this method checks if the oxime expression is the parent chain (CAS / IUPAC)
    protected boolean checkAsCAS() {
        if (getParent() == null) return false;
        Structure parent = getParent();
        for (int i = 0; i < parent.suffixCount(); i++) {
            Suffix suffix = parent.getSuffix(i);
            boolean isKetone = isKetone(suffix);
            if (isKetone || isAldehyde(suffix)) {
                setValue((isKetone ? "NO" : "C=NO"));
                LocantList ll = getOximeNumbering(parent, suffix, i, true);
                suffix.setValue((isKetone ? "=NO" : "C=NO"));
                setLocantInParent(ll);
                LocantList ylLocant = new LocantList();
                ylLocant.tryAddLocant(new SimpleLocant(1, 0));
                addSuffix(SuffixFactory.createSuffix((isKetone ? "|=" : "|"), "yl", ylLocant, 1, Suffix.RADICAL));
                return true;
            }
        }
        return false;
    }

    //returns the possible numbering for the oxime in the given structure as a LocantList, and increases or decreases the substitent's multiplicity, depending on the oxime's multiplicity
    private LocantList getOximeNumbering(Structure struc, Suffix suffix, int si, boolean isCas) {
        rgroups.clear();
        if (!suffix.hasLocant()) {
            if (!isCas) {
                struc.calcLocants(suffix);
            } else {
                // Locants are calculated on a clone with this oxime removed, so the oxime does not
                // shift the numbering of its own parent.
                Structure tmp = struc.cloneStructure();
                for (int i = 0; i < tmp.substituentCount(); i++) {
                    // Removing at i without stepping back skips the element that moves into slot
                    // i.
                    if (tmp.getSubstituent(i).cloneOf == this) tmp.removeSubstituent(i);
                }
                tmp.calcLocants(tmp.getSuffix(si));
                suffix.setLocant(tmp.getSuffix(si).getLocant());
            }
        }
        LocantList ll = new LocantList();
        // If the suffix has more positions than the oxime covers, the extra locants are split into
        // a new suffix. Locants the oxime claims explicitly stay; the rest move first. Any
        // shortfall is then taken from the end of the list.
        if (multiplicity < suffix.getMultiplicity()) {
            if (hasLocant() && suffix.getLocant().containsAll(getLocantInParent())) {
                for (int i = 0; i < suffix.getLocant().size(); i++) {
                    if (!getLocantInParent().contains(suffix.getLocant().getLocant(i))) {
                        ll.addLocant(suffix.getLocant().removeLocant(i));
                        i--;
                    }
                }
            }
            //Only (multiplicity - oxime.multiplicity) number of locants can be moved from the original suffix to the substituent
            int locantStep = suffix.getMultiplicity() - multiplicity - ll.size();
            for (int i = 0; i < locantStep; i++) {
                ll.addLocant(suffix.locant.removeLocant(suffix.locant.size() - 1));
            }
            struc.addSuffix(SuffixFactory.createSuffix(suffix.getValue(), suffix.getName(), ll, ll.size(), suffix.getType(), suffix.getRadical()));
        }
        if (multiplicity > 1) {
            // A multiplied oxime keeps the suffix and takes one locant from it; otherwise the
            // whole suffix is consumed.
            suffix.setMultiplicity(multiplicity - 1);
            if (ll.size() == 0) {
                ll.tryAddLocant(suffix.getLocant().getLocant(suffix.getLocantCount() - 1));
                suffix.getLocant().removeLocant(suffix.getLocantCount() - 1);
            } else {
                ll = new LocantList();
                ll.addLocant(suffix.getLocant().removeLocant(0));
            }
            return ll;
        } else {
            struc.removeSuffix(suffix);
            return suffix.getLocant();
        }
    }

    private boolean isKetone(Suffix suffix) {
        // "al" is counted as a ketone, not an aldehyde.
        return suffix.getName().equals("on") || suffix.getName().equals("al");
    }

    private boolean isAldehyde(Suffix suffix) {
        return suffix.getName().indexOf("aldehyd") > -1;
    }

    @Override
    protected void mapFunctionalGroup(Structure subst, Locant parentLocant, Molecule castMol, IntVector mapsTo, HashMap<Integer, Integer> mapsToAtoms) {
        // The mapping goes to the first negatively charged atom of the substituent. Its index is
        // offset by the atom count already in castMol.
        Molecule substituentMol = subst.buildMolecule(); //Should be before the mapping (w.r.t. atoms the mapped atom is replaced by the whole substituent)
        for (int i = 0; i < substituentMol.getAtomCount(); i++) {
            if (substituentMol.getAtom(i).getCharge() < 0) {
                int counter = i + castMol.getAtomCount();
                mapsToAtoms.put(parentLocant.getValue() + basicAtomCount, counter);
                mapsTo.add(parentLocant.getValue() + basicAtomCount);
                // Only locants with a parent greater than 0 add an attachment point.
                if (parentLocant.getParent() > 0) {
                    spaceAttach.add(parentLocant.getValue() + basicAtomCount);
                }
                break;
            }
        }
    }
}
