/*
 * Models a single-atom characteristic group (oxygen, sulfur, selenium, tellurium, nitrogen, or a
 * halogen) bound to a parent, and produces its prefix, suffix and parent-hydride names. lookup
 * tests the atom, and create passes halogens to Halogen and every other accepted atom to this
 * class. Names depend on the atomic number, the group charge and getType(), with nitrogen routed
 * through aminePrefix; combinations that have no name throw Error. suffixJuniority supplies
 * GroupDictionary seniority values for ranking suffix candidates.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

class SimpleGroup extends CharacteristicGroup {
    /**
     * Atomic number of the group atom, copied at construction and used by every naming switch.
     */
    int atno;

    static Part lookup(MolAtom chain, MolAtom atom) {
        if (!isGroup(atom) && !isGroup2(atom)) {
            return null;
        }
        return create(chain, atom);
    }

    /**
     * Accepts an atom with at most one bond that is oxygen, sulfur, selenium, tellurium, nitrogen
     * or a halogen. A charged atom passes only when it is nitrogen with charge +1 or -1.
     */
    static boolean isGroup(MolAtom atom) {
        int atno = atom.getAtno();
        if (atom.getCharge() != 0 && (atno != 7 || Math.abs(atom.getCharge()) != 1)) {
            return false;
        }
        if (atom.getBondCount() > 1) {
            return false;
        }
        if (atno == 8 || atno == 16 || atno == 34 || atno == 52 || atno == 7) {
            return true;
        }
        return Chem.isHalogen(atom);
    }

    static boolean isGroup2(MolAtom atom) {
        int atno = atom.getAtno();
        if (atom.getCharge() != 0) {
            return false;
        }
        if (atom.getBondCount() > 1) {
            return false;
        }
        return atno == 16 || atno == 34 || atno == 52 || atno == 7;
    }

    static Part create(MolAtom parent, MolAtom atom) {
        if (Chem.isHalogen(atom)) {
            return new Halogen(parent, atom);
        }
        return new SimpleGroup(parent, atom);
    }

    /**
     * The halogen branch keeps neither the bond nor a parent.
     */
    static Part create(MolBond bond, MolAtom atom) {
        if (Chem.isHalogen(atom)) {
            return new Halogen(null, atom);
        }
        return new SimpleGroup(bond, atom);
    }

    MolAtom getAtom() {
        return this.radical;
    }

    int getGroupCharge() {
        return getAtom().getCharge();
    }

    /**
     * The root bond is the parent's bond to the atom, so parent must be non-null for this
     * constructor.
     */
    SimpleGroup(MolAtom parent, MolAtom atom) {
        super(parent);
        this.radical = atom;
        setRootBond(parent.getBondTo(atom));
        this.atno = atom.getAtno();
    }

    SimpleGroup(MolBond bond, MolAtom atom) {
        super((MolAtom) null);
        this.radical = atom;
        setRootBond(bond);
        this.atno = atom.getAtno();
    }

    /**
     * For oxygen, getType() 2 gives "oxo" and any other type gives "hydroxy". Sulfur, selenium and
     * tellurium take their stem plus Chem.substituentEnding indexed by getType(). Nitrogen for
     * which aminePrefix returns null, and any other element, reach the Error, whose message
     * carries atno, charge and type.
     */
    String getPrefixNameEnd() {
        switch (this.atno) {
            case 7:
                String am = aminePrefix();
                if (am != null) {
                    return am;
                }
                break;
            case 8:
                return getType() == 2 ? "oxo" : "hydroxy";
            case 16:
                StringBuilder sb = new StringBuilder();
                sb.append("sulfan");
                sb.append(Chem.substituentEnding[getType()]);
                return sb.toString();
            case 34:
                StringBuilder sb2 = new StringBuilder();
                sb2.append("selan");
                sb2.append(Chem.substituentEnding[getType()]);
                return sb2.toString();
            case 52:
                StringBuilder sb3 = new StringBuilder();
                sb3.append("tellan");
                sb3.append(Chem.substituentEnding[getType()]);
                return sb3.toString();
        }
        StringBuilder sb4 = new StringBuilder();
        sb4.append("Unsupported suffix: #");
        sb4.append(this.atno);
        sb4.append(" charge:");
        sb4.append(getGroupCharge());
        sb4.append(" bond:");
        sb4.append(getType());
        throw new Error(sb4.toString());
    }

    /**
     * Charges -2 and -1 pick one of two names according to whether getType() is 1. For a neutral
     * atom, Chem.effectiveRadicalCount 0 gives amino or imino, while 1 or 2 give aminyl or
     * azanylidene only for type 1. Charge +1 and neutral cases not returned above go on to the
     * second switch, and any other charge returns null.
     */
    private String aminePrefix() {
        switch (getGroupCharge()) {
            case -2:
                return getType() == 1 ? "azanediidyl" : "azanediidylene";
            case -1:
                return getType() == 1 ? "azanidyl" : "azanidylene";
            case 0:
                switch (Chem.effectiveRadicalCount(this.radical, true)) {
                    case 0:
                        return getType() == 1 ? "amino" : "imino";
                    case 1:
                        if (getType() == 1) {
                            return "aminyl";
                        }
                        break;
                    case 2:
                        if (getType() == 1) {
                            return "azanylidene";
                        }
                        break;
                }
                break;
            case 1:
                break;
            default:
                return null;
        }
        // Types 1 and 2 get the cationic name, in traditional or systematic form according to
        // Options.traditionalGroups. Any other type returns null, which getPrefixNameEnd turns
        // into an Error.
        switch (getType()) {
            case 1:
                if (Options.traditionalGroups) {
                    return "aminio";
                }
                return "azaniumyl";
            case 2:
                if (Options.traditionalGroups) {
                    return "iminio";
                }
                return "iminiumyl";
            default:
                return null;
        }
    }

    @Override
    boolean isKetone() {
        return getType() == 2 && (this.atno == 8 || this.atno == 16 || this.atno == 34 || this.atno == 52);
    }

    /**
     * Worked values: a neutral type-1 amine gives seniority(19,0,0) and a type-2 imine gives
     * seniority(20,0,0). A type-1 hydroxyl gives seniority(17,0,8) and a type-2 sulfur gives
     * seniority(16,0,16). Charged nitrogen uses ionSeniority, and ketones that are not suffixes
     * return -1.
     */
    @Override
    int suffixJuniority() {
        if (isNonSuffixKetone()) {
            return -1;
        }
        if (this.atno == 7) {
            if (getGroupCharge() != 0) {
                return ionSeniority(this.radical);
            }
            return GroupDictionary.Structure.seniority(18 + getType(), 0, 0);
        }
        return GroupDictionary.Structure.seniority(18 - getType(), 0, this.atno);
    }

    /**
     * The first argument is 4 for anions and 6 otherwise; the second is Chem.seniority of the
     * element.
     */
    static int ionSeniority(MolAtom atom) {
        return GroupDictionary.Structure.seniority(atom.getCharge() < 0 ? 4 : 6, Chem.seniority(atom.getAtno()), 0);
    }

    /**
     * Returns name unchanged for a null atom or mass number 0. Otherwise it prefixes "(", the mass
     * number as rendered by Util.unicodeSuperscriptNumber, the element symbol and ")", so
     * nitrogen-15 with "amine" becomes "(", then the rendered 15, then "N)amine".
     */
    static String printIsotope(MolAtom atom, String name) {
        if (atom == null || atom.getMassno() == 0) {
            return name;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append(Util.unicodeSuperscriptNumber(atom.getMassno()));
        sb.append(atom.getSymbol());
        sb.append(")");
        sb.append(name);
        return sb.toString();
    }

    String getSuffixName() {
        return printIsotope(getAtom(), getSuffixNameStem(false));
    }

    /**
     * The parent-hydride form omits the isotope prefix and allows a charged amine to be named
     * "azane".
     */
    String getParentName() {
        return getSuffixNameStem(true);
    }

    /**
     * For type 2, oxygen, sulfur, selenium and tellurium map straight to the -one forms, nitrogen
     * falls through to the second switch, and other elements throw.
     */
    private String getSuffixNameStem(boolean parentHydride) {
        String name;
        String name2;
        if (getType() == 2) {
            switch (this.atno) {
                case 7:
                    break;
                case 8:
                    return "one";
                case 16:
                    return "thione";
                case 34:
                    return "selone";
                case 52:
                    return "tellone";
                default:
                    StringBuilder sb = new StringBuilder();
                    sb.append("Unsupported suffix: #");
                    sb.append(this.atno);
                    throw new Error(sb.toString());
            }
        }
        switch (this.atno) {
            case 7:
                int groupCharge = getGroupCharge();
                // A radical nitrogen takes its prefix-style name from aminePrefix instead of
                // amine, imine or azane.
                if (Chem.isRadical(this.radical)) {
                    name = aminePrefix();
                } else {
                    if (getType() == 2) {
                        name2 = "imine";
                    } else {
                        if (groupCharge != 0 && parentHydride) {
                            name2 = "azane";
                        } else {
                            name2 = "amine";
                        }
                    }
                    // Any further suffix from Chem.suffix is appended with
                    // Util.appendRemovingVowel. intern() returns the canonical instance, so an
                    // equal literal compares identical under ==.
                    String son = Chem.suffix(this.radical, this.radical, true, true);
                    if (son != null) {
                        StringBuffer name3 = new StringBuffer(name2);
                        Util.appendRemovingVowel(son, name3);
                        name = name3.toString().intern();
                    } else {
                        name = name2;
                    }
                }
                // The last argument is true for suffix names and false for parent hydrides.
                return substituents(name, false, !parentHydride);
            case 8:
                return "ol";
            case 16:
                return "thiol";
            case 34:
                return "selenol";
            case 52:
                return "tellurol";
            default:
                StringBuilder sb2 = new StringBuilder();
                sb2.append("Unsupported suffix: #");
                sb2.append(this.atno);
                throw new Error(sb2.toString());
        }
    }

    @Override
    boolean isAmine() {
        return this.atno == 7;
    }
}
