/*
 * SimpleStructure turns a dictionary value string into a molecule fragment and numbers its atoms.
 * The string can carry flags in braces, a leading bond or spiro marker, and an atom-numbering
 * section after "|$". The constructor parses the value, sets a type from the name, then hands a
 * locant list to the first suffix, the substituents or the R-groups. getMol and toSmiles turn the
 * value into SMILES through RingUtil and fill atomMap from the numbering section; getMol also
 * strips R-group atoms and adjusts chirality. The CARBOXY and SULFINYL types shorten numbering and
 * the maximum locant, and preProcess, connectSuffix and connectLigands rewrite the value or the
 * ligand list before assembly.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BondNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.NonStdValenceLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

public class SimpleStructure extends Structure {

    /**
     * Type codes held in type; type() prints text only for CARBOXY, SULFINYL and AMINO_ACID, so
     * NOT_SET and REPLACEMENT print as an empty string.
     */
    public static final int NOT_SET  = 0;
    public static final int CARBOXY = 1;
    public static final int SULFINYL = 2;
    public static final int AMINO_ACID = 3;
    public static final int REPLACEMENT = 4;

    protected String name;
    protected String value;
    /**
     * Set first from the constructor argument in handleValue; setType(String) then fills it from
     * the name only while it is still zero or negative.
     */
    protected int type = NOT_SET;

    /**
     * Set by connectSuffix for a single-atom molecule with a SALT suffix and a positively charged
     * substituent; connectLigands reads it to add copies of the ligand, so it has effect only if
     * connectSuffix runs first.
     */
    protected boolean salt = false;

    protected SimpleStructure() {}

    /**
     * Creates a new simple structure, using the locants
     *  to address a linearly traceable structure.
     *
     * @param acronym Name's heart
     * @param name Name
     * @param locants Locant-list
     */
    public SimpleStructure(String acronym, String name, LocantList locants) {
        // Delegating first means flags and any radical suffix from handleValue already exist, so
        // suffixList may be non-empty before the locants are handed out below.
        this(acronym, name, NOT_SET);

        if (locants == null) {
            return;
        }
        String suffixName;
        // Only one branch takes the locants, in this priority: a first suffix named "on", then
        // substituents, then the first suffix of any kind, then R-groups.
        if (!suffixList.isEmpty() && (suffixName = suffixList.get(0).getName()) != null
                && suffixName.equals("on")) {
            getSuffix(0).setLocant(locants);
            setLocantsOfToluquinone(locants);
        } else if (!substituentList.isEmpty()) {
            int i = 0;
            // Locants go to substituents in reverse order: with substituents [A, B] and locants
            // 2,3, B gets 2 and A gets 3; a third locant would throw "Too many locants".
            while (i < locants.size()) {
                if (i >= substituentList.size()) {
                    throw new MolNameFormatException("Too many locants: " + locants);
                }

                Structure substituent = substituentList.get(substituentList.size() - i - 1);
                Locant locant = locants.getLocant(i);
                // A non-standard valence locant is also recorded in nonStdValence, and the
                // substituent receives a plain SimpleLocant with the same value and parent.
                if (locant instanceof NonStdValenceLocant) {
                    nonStdValence.tryAddLocant(locant);
                    locant = new SimpleLocant(locant.getValue(), ((NonStdValenceLocant)locant).getParent());
                }
                substituent.setLocantInParent(locant);
                ++i;

            }
        } else if (!suffixList.isEmpty()) {
            getSuffix(0).setLocant(locants);
        } else if (!rgroups.isEmpty()) {
            // R-groups are also filled from the end; surplus locants or surplus R-groups are left
            // untouched.
            for (int i=0; i < locants.size() && i < rgroups.size(); ++i) {
                getRGroup(rgroups.size() - 1 - i).setNeighbour(locants.getLocant(i).getValue());
            }
        }
    }

    public SimpleStructure(String acronym, String name) {
        this(acronym, name, NOT_SET);
    }

    /**
     * Creates a new simple structure.
     *
     * @param _value Value
     * @param name Name.
     * @param type Type.
     */
    public SimpleStructure(String _value, String name, int type) {
        this.name = name;
        handleValue(_value, type);
        setType(name);
    }

    protected void handleValue(String _value, int type) {
        // Flags come from the first brace pair and the value is cut at '{': "CC{a;b}" gives flags
        // [a, b] and temp "CC".
        String[] flags = getFlags(_value);
        String temp = (flags == null)
                ? _value
                : _value.substring(0, _value.indexOf('{'));
        String suffix = null;

        // type is assigned before handleFlags runs, so any type change made there is kept.
        this.type = type;
        handleFlags(this, flags);

        // A leading '=' or '#' is stripped and recorded as a radical "yl" suffix with value "|="
        // or "|#"; a leading '&' is stripped with no suffix added.
        if (temp.startsWith("=")) {
            suffix = "|=";
            temp = temp.substring(1);
        } else if (temp.startsWith("#")) {
            suffix = "|#";
            temp = temp.substring(1);
        } else if (temp.startsWith("&")) { //spiro: makes a spiro ring
            temp = temp.substring(1);
        }

        // A trailing '|' is dropped only when the string has no space, so "CC|" becomes "CC",
        // while a string that still holds its space-separated numbering section keeps it.
        if (temp.endsWith("|") && temp.indexOf(' ') < 0) {
            temp = temp.substring(0, temp.length() - 1);
        }

        value = temp;

        if (suffix != null) {
            addSuffix(SuffixFactory
                    .createSuffix(suffix, "yl", (LocantList)null, 1, Suffix.RADICAL));
        }
    }

    /**
     * "sulfinyl" anywhere in the name gives SULFINYL, while only a whole name of thi, thio, selen,
     * seleno, tellur or telluro gives REPLACEMENT.
     */
    private void setType(String name) {
        if (type > 0 || name == null){
            return;
        }
        if (name.indexOf("sulfinyl") > -1) {
            type = SULFINYL;
        } else if (name.matches("(thi|selen|tellur)[o]?")) {
            type = REPLACEMENT;
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Once a substituent is attached, a REPLACEMENT type drops back to NOT_SET; other types are
     * kept.
     */
    public void addSubstituent(Structure substituent) {
        super.addSubstituent(substituent);
        if (type == REPLACEMENT) {
            setType(NOT_SET);
        }
    }

    public void addSubstituent(ArrayList<Structure> substituent) {
        super.addSubstituent(substituent);
        if (type == REPLACEMENT) {
            setType(NOT_SET);
        }
    }

    /**
     * Returns the parsed flags, which are integrated between
     *  the braces.
     *
     * @param temp The SMILES-string.
     * @return The flags.
     */
    private String[] getFlags(String temp) {
        // Returns null when there is no '{'; otherwise the text between the first '{' and the
        // first '}', split on ';'. A '{' needs a later '}'.
        if (temp.indexOf('{') < 0) {
            return null;
        }
        String flagString = temp.substring(temp.indexOf('{') + 1,
                temp.indexOf('}'));
        return flagString.split(";");
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the value, which is the molecule's SMILES-string, and the type.
     *
     * @return The value.
     */
    protected String printValue() {
        return value + '\t' + type();
    }

    private String type() {
        switch (type) {
            case CARBOXY:
                return "CARBOXY";
            case SULFINYL:
                return "SULFINYL";
            case AMINO_ACID:
                return "AMINO ACID";
            default:
                return "";
        }
    }

    public boolean checkSyntax(ArrayList<Token> tab) {
        return true;
    }

    public Structure cloneStructure() {
        // The clone is built from the already stripped value, and type is copied explicitly so
        // types not derived from the name, such as CARBOXY or AMINO_ACID, carry over.
        SimpleStructure result = new SimpleStructure(value, name);
        cloneProperties(result);
        result.setType(type);
        return result;
    }

    /**
     * Returns the expanded molecule.
     *
     * @return The Molecule.
     */
    protected Molecule getMol() {
        // The numbering section is kept only when cutNumbering finds "_R" after it. In that case
        // atomMap is rebuilt against the read molecule before setRgroups removes the R atoms,
        // because the map is built by atom position with R atoms still present.
        String result = RingUtil.dictFormatToSmiles(value);
        setAtomMap(result);
        result =  cutNumbering(result);
        Molecule mol = readMol(result);
        if (result.indexOf("|$") > 0) {
            setAtomMap(RingUtil.dictFormatToSmiles(value), mol);
            setRgroups(mol);
        }
        handleAlphaBeta(mol);
        return mol;
    }

    /**
     * Setting up the chirality
     */
    private void handleAlphaBeta (Molecule mol) {
        // For a locant in the parent with greek letter 'b', the mapped atom's chirality value is
        // swapped between 8 and 16; other values are left as they are. The locant value must be a
        // key in atomMap.
        if (locantInParent == null) {
            return;
        }
        SimpleLocant  locant = locantInParent.getSimpleLocant();
        if (locant == null) {
            return;
        } else if (locant.greekLetter != 'b') {
            return;
        }

        int index = locant.getValue();
        int idx = atomMap.get(index).intValue();
        int chirality = mol.getChirality(idx);
        if (chirality == 8) {
            mol.setChirality(idx, 16);
        } else if (chirality == 16) {
            mol.setChirality(idx, 8);
        }
    }

    /**
     * Returns the expanded molecule, without adjusting it with the Mol datastructure.
     *
     * @return The SMILES-string.
     */
    protected String toSmiles() {
        // Does the same conversion, mapping and cut as getMol, but stops at the string and never
        // builds a Molecule.
        String result = RingUtil.dictFormatToSmiles(value);
        setAtomMap(result);
        return cutNumbering(result);
    }

    protected void setAtomMap(String tempStr, Molecule mol) {
        // The section runs from after the last "|$" to two characters before the end and is split
        // on ';'. Entry i maps its locant to k, and k counts only the non-R atoms before i. For
        // atoms [C, R, C] with entries "1", "", "2", locant 1 maps to 0 and locant 2 maps to 1,
        // matching indices after the R atoms are removed.
        if (tempStr.indexOf(' ') < 0) {
            return;
        }

        tempStr = tempStr.substring(tempStr.lastIndexOf("|$") + 2, tempStr.length() - 2);
        String[] indices = tempStr.split(";");
        int k = 0;
        for (int i = 0 ; i < indices.length; ++i) {
            if (indices[i].length() > 0) {
                atomMap.put(new Integer(Util.stringToLocant(indices[i])), new Integer(k));
            }
            if (!Util.isRGroup(mol.getAtom(i))) {
                ++k;
            }
        }
    }

    protected void setRgroups(Molecule mol) {
        // Hydrogens are made implicit first. Each R atom is recorded and then removed, and i steps
        // back because removal shifts the following atoms down by one.
        mol.implicitizeHydrogens(511);
        for (int i= 0; i < mol.getAtomCount(); ++i) {
            MolAtom atom;
            if (Util.isRGroup(atom = mol.getAtom(i))) {
                addRgroup(mol, atom);
                mol.removeAtom(atom);
                --i;
            }
        }
    }

    protected void addRgroup(Molecule mol, MolAtom rAtom) {
        // Each new RGroup is numbered by the current count. A neighbour above the R atom has its
        // index lowered by one before mapping, since the R atom is removed next: with R at 2 and a
        // neighbour at 3, index 2 is mapped.
        RGroup r = new RGroup(rgroups.size());
        for (int i=0; i < rAtom.getBondCount(); ++i) {
            int idx = mol.indexOf(rAtom.getBond(i).getOtherAtom(rAtom));
            r.addNeighbour(getMappedIndex(idx < mol.indexOf(rAtom)? idx : idx-1), rAtom.getBond(i).getType());
        }
        rgroups.add(r);
    }

    private String cutNumbering(String tempStr) {
        // The string is kept whole only if "_R" appears after its first character and after the
        // last "|$"; otherwise everything from the last "|$" on is cut.
        if (tempStr.indexOf("_R") > 0 && tempStr.lastIndexOf("_R") > tempStr.lastIndexOf("|$")) {
            return tempStr;
        }
        int idx = tempStr.lastIndexOf("|$");
        return idx > 0 ? tempStr.substring(0, idx) : tempStr;
    }

    @Override
    protected Structure getStructure(int token) {
        return this;
    }

    @Override
    protected void getAtomNumbers(IntVector capsule, int id) {
        super.getAtomNumbers(capsule, id);
        changeAtomNumbers(capsule);
    }

    /**change numbering according to IUPAC specialities.*/
    private void changeAtomNumbers(IntVector atomIds) {
        // With no atomMap and no basic atoms, the numbering is rebuilt as 1..n, with n from
        // Util.atomCount(value). CARBOXY then drops the last number once the list is at least that
        // long, and SULFINYL drops the last two when more than two remain.
        if (atomMap.isEmpty() && basicAtomCount == 0) {
            atomIds.clear();
            int m = Util.atomCount(value);
            for (int i = 0; i<m; ++i) {
                atomIds.add(i + 1);
            }
        }
        if (type == CARBOXY && atomIds.size() >= Util.atomCount(getValue())) {
            atomIds.remove(atomIds.size() - 1);
        } else if (type == SULFINYL && atomIds.size() > 2) {
            atomIds.remove(atomIds.size() - 1); //number (H)
            atomIds.remove(atomIds.size() - 1); //number (O)
        }
    }

    @Override
    protected int getMaxLocant() {
        // Mirrors changeAtomNumbers: CARBOXY removes one position from the highest locant and
        // SULFINYL removes two.
        int i = super.getMaxLocant();
        if (type == CARBOXY) {
            --i;
        } else if (type == SULFINYL) {
            i -=2;
        }
        return i;
    }

    /**
     * Returns the structure's name.
     *
     * @return The name.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the structure's name.
     *
     * @return The name.
     */
    public String toString() {
        return name;
    }

    protected boolean addSuffix(Molecule mol, Suffix suffix, SimpleLocant _atom, int i) {
        return super.addSuffix(mol, suffix, _atom, i);
    }

    @Override
    protected void calcLocants(Suffix suffix) {
        // For a radical on a carbon chain whose located atom has no implicit H, the locant is
        // mirrored to the other end: with 4 basic atoms, locant 1 becomes 4 - 1 + 1 = 4. Otherwise
        // a CARBOXY structure with a single suffix is moved to the last basic atom.
        super.calcLocants(suffix);
        if (suffix.getType() == Suffix.RADICAL  && Util.isCharbonChain(getValue())) {
            int symbolLoc = suffix.getLocant().getLocant(0).getValue();
            MolAtom symbol = molecule.getAtom(getAtomIndex(symbolLoc));
            if (symbol.getImplicitHcount() == 0) {
                int modLoc = basicAtomCount - symbolLoc + 1;
                SimpleLocant newLocant = new SimpleLocant(modLoc, 0);
                LocantList lList = new LocantList();
                lList.tryAddLocant(newLocant);
                suffix.setLocant(lList);
            }
        } else if (getType() == CARBOXY && suffix.getMultiplicity() == 1){
            LocantList newloc = new LocantList();
            newloc.tryAddLocant(new SimpleLocant(basicAtomCount, 0));
            suffix.setLocant(newloc);
        }
    }

    /**
     * Indicates if this structure has enough atoms to hold a substituent at
     *  this position (i.e. the number of possible positions is enough for the use).
     *
     * @param locant The position.
     * @return True if yes, false otherwise.
     */
    public boolean hasLocant(Locant locant) {
        // The checks run in order: atom symbol, CARBOXY limit of one below the atom count, atomMap
        // membership, a textual search of the numbering section, the plain atom count, and finally
        // an ":n]" label, so target 3 looks for ":3]".
        if (locant instanceof AtomLocant) {
            return hasAtom((((AtomLocant)locant).getAtomSymbol()), true);
        }
        int target = Util.locantToInt(locant);
        if (getType() == CARBOXY) {
            return target <= Util.atomCount(getValue()) - 1;
        } else if (atomMap.containsKey(target)) {
            return true;
        } else if (!atomMap.isEmpty()) {
            return false;
        }
        if (getValue().indexOf("|$") > 0){
            if (locant instanceof BondNumber) {
                locant = ((BondNumber)locant).getFirstLocant();
            }
            return getValue().indexOf(locant.toString()) > -1;
        }
        if (getValue().indexOf(':') < 0) {
            return Util.atomCount(getValue()) >= target;
        }
        return getValue().indexOf(":" + target + "]") > -1;
    }

    public boolean hasAtom(String symbol) {
        return (getHeteroAtomCountOf(symbol) + atomCountOf(symbol)) > 0;
    }

    protected int atomCountOf(String symbol) {
        // Matching ignores case and resumes one character after each hit, so overlapping hits
        // count: "cc" in "ccc" gives 2.
        String temp = getValue().toLowerCase();
        int n = 0, k = 0;

        while ((n = temp.indexOf(symbol.toLowerCase())) > -1) {
            ++k;
            temp = temp.substring(n + 1);
        }

        return k;
    }

    protected int getAtomIndex(int loc, int side) throws MolNameFormatException {
    	int carbon = -1;
    	// A failed lookup is treated as Integer.MAX_VALUE. Any result within ten of MAX_VALUE
    	// falls through to the special locant values below.
    	try {
        	carbon = super.getAtomIndex(loc, side);
    	} catch (MolNameFormatException mnfe)  {//the locant is resolved below
    		carbon = Integer.MAX_VALUE;
    	}
        if (carbon < Integer.MAX_VALUE - 10) {
            return carbon;
        }

        // 2147483645 resolves to the last atom by Util.atomCount. The two highest values go
        // through Util.greekLetterToNumbering and move one further when atom 1 has no implicit H
        // and no ligand. Any other value is passed to super again unchanged.
        switch(loc) {
            case 2147483645:
                loc = Util.atomCount(value);
                break;
            case 2147483646:
            case 2147483647:
                //one locant corresponds to an alpha-carbon, so it should be located on one before.
                //But if there are no free valences or other ligands, it gets one more locant.
                loc = Util.greekLetterToNumbering(loc);
                MolAtom _alpha = molecule.getAtom(getAtomIndex(1, side));
                if (_alpha.getImplicitHcount() == 0 && !hasLigandOn(_alpha)){
                    ++loc;
                }
                break;
        }
        return super.getAtomIndex(loc, side);
    }

    private boolean hasLigandOn(MolAtom atom) {
        // Returns true only for a basic atom bonded to at least one non-basic atom.
        if (!isBasicAtom(atom)) {
            return false;
        }
        for (int i = 0; i < atom.getBondCount(); ++i) {
            if (!isBasicAtom(atom.getBond(i).getOtherAtom(atom))) {
                return true;
            }
        }
        return false;
    }

    protected void connectLigands(ArrayList<Structure> ligandList) {
        if (ligandList.isEmpty()) {
            return;
        }

        // For "iminometh" names, triple bonds on atom 0 become double bonds before the ligands are
        // joined.
        if (getName() != null && getName().startsWith("iminometh")) {
            MolAtom mCarbon = molecule.getAtom(0);
            for (int i = 0; i < mCarbon.getBondCount(); ++i) {
                if (mCarbon.getBond(i).getType() == 3) {
                    mCarbon.getBond(i).setType(2);
                }
            }
        }

        Structure ligand = ligandList.size() == 1 ? ligandList.get(0) : null;
        int subChargeVal;
        // A salt with one space-separated positively charged ligand gets |atom0 charge / ligand
        // charge| copies in total. A charge of 2 with a ligand charge of 1 adds one clone; integer
        // division makes 3 over 2 give one copy, so nothing is added.
        if (salt && ligandList.size()==1 && ligand.isSpaceSeparated() && (subChargeVal = getMoleculeCharge(ligand)) > 0) {
            int chargeVal = molecule.getAtom(0).getCharge();
            int ligandCount = Math.abs(chargeVal / subChargeVal);
            for (int i = 0; i < ligandCount - 1; ++i) {
                 ligandList.add(ligand.cloneStructure());
            }
        }
        super.connectLigands(ligandList);
    }

    @Override
    protected void connectSuffix(Suffix suffix) {
        // On a one-atom molecule with an ion ligand, the SALT suffix's multiplicity becomes the
        // molecule's implicit H count, and salt is set for connectLigands.
        if (suffix.getType() == Suffix.SALT
            && getMolecule().getAtomCount() == 1
            && hasIonLigand()) {
            suffix.setMultiplicity(molecule.getImplicitHcount());
            salt = true;
        }
        super.connectSuffix(suffix);
    }

    protected boolean hasIonLigand() {
        for (Structure ligand : getSubstituentList()) {
            if (getMoleculeCharge(ligand) > 0) {
                return true;
            }
        }
        return false;
    }

    private void setLocantsOfToluquinone(LocantList listed) {
        // Applies only to "toluquinon" names: with three or more locants the third goes to the
        // first substituent; otherwise any locant equal to 2 places that substituent at 1.
        if (!name.startsWith("toluquinon")) {
            return;
        }
        if (listed.size() > 2) {//toluquinone/oxolane-2-onyl/
            getSubstituent(0).setLocantInParent(listed.getLocant(2));
        } else {
            for (int i = 0; i < listed.size(); ++i) {
                if (listed.getLocant(i).getValue() == 2) {//toluquinon-2-on-2-yl
                    getSubstituent(0).setLocantInParent(1);
                    break;
                }
            }
        }
    }

    protected void preProcess() {
        // Borate handling runs first. For a null or "ethylen" name the value becomes "CC" when an
        // Amine parent has multiplicity above 1 or when the suffix scan below decides so.
        checkBorateGroup();

        if (getName() == null || getName().startsWith("ethylen")) {
            if (getParent() instanceof Amine && ((Amine)getParent()).getMultiplicity() > 1) {
                setValue("CC");
                return;
            }
            // Suffixes are scanned in order and the first decisive one wins. A multiplicity above
            // 2 stops with no change, and a multiplicity of 2 sets "CC" unless the suffix is ACID
            // or ACETATE.
            for (int i = 0; i < suffixCount(); ++i) {
                Suffix suffix = getSuffix(i);
                if (suffix.getMultiplicity() > 2) {
                    return;
                } else if (suffix.getMultiplicity() == 2 && suffix.getType() != Suffix.ACID && suffix.getType() != Suffix.ACETATE) {
                    setValue("CC");
                    return;
                } else if (suffix.getMultiplicity() == 1 && suffix.getType() == Suffix.FROMSTRUCTURE) {
                    boolean addFlag = false;

                    // When a suffix two ahead exists, it overrides the one-ahead test: [F, X, Y]
                    // with F = FROMSTRUCTURE sets "CC", but [F, X, F] does not.
                    if (i < suffixCount() - 1) {
                        addFlag = getSuffix(i+1).getType() == Suffix.FROMSTRUCTURE;
                    }

                    if (i < suffixCount() - 2) {
                        addFlag = getSuffix(i+2).getType() != Suffix.FROMSTRUCTURE;
                    }

                    if (addFlag) {
                        setValue("CC");
                        return;
                    }
                }

            }
        }
    }

    //Borate group: adds an oxide group for each identical substituent
    private void checkBorateGroup() {
        // Applies only to "bor" with substituents and exactly one ACETATE suffix named "at".
        if (!"bor".equals(getName())) {
            return;
        }
        if (substituentCount() == 0
                || suffixCount() != 1
                || getSuffix(0).getType() != Suffix.ACETATE
                || !"at".equals(getSuffix(0).getName())) {
            return;
        }

        Structure subst = getSubstituent(0);
        int i = 1;

        // Three identical substituents add oxides at 1 and 2 in the loop, then a third at 3 after
        // the suffix is removed. A lone substituent, or one whose first follower differs, changes
        // nothing.
        while ( i < substituentCount()
                && getSubstituent(i).isCloneOf(subst)) {
            addAcetGroup(i++);
        }

        if (i > 1) {
            removeSuffix(0);
            addAcetGroup(i);
        }
    }

    private void addAcetGroup(int i) {
        // Each call appends one "([O-])" branch, records i in spaceAttach and maps locant i to
        // atom index i.
        value += "([O-])";
        spaceAttach.add(i);
        atomMap.put(i, i);
    }

}
