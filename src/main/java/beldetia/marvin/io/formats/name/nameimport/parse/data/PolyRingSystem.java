package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public abstract class PolyRingSystem extends Structure {
    /**
     * The number of times the ring system has repeated in the resulting molecule.
     */
    int multiplier;
    
    /**
     * Indicates whether the ring system is aromatic.
     */
    boolean isAromatic = false;

    /**
     *  Constructs a PolyRingSystem.
     *  
     * @param multiplier Indicates how many times this ringsystem is repeated in the 
     * resulting molecule.
     * @param isAromatic Indicates whether the ring system is aromatic
     */
    public PolyRingSystem(int multiplier, boolean isAromatic) {
        this.multiplier = multiplier;
        this.isAromatic = isAromatic;

        // The multiplier is checked as the last step of construction, so subclasses must be able
        // to validate with only multiplier and isAromatic set; an invalid value throws from the
        // constructor.
        if (!isMultiplierValid()) {
            throw new MolNameFormatException("Invalid ringsystem definition in name.");
        }
    }

    protected String printValue() {
        return multiplier + " " + isAromatic + " " + build();
    }

    public boolean checkSyntax(ArrayList<Token> tokens) {
        return true;
    }

    public abstract Structure cloneStructure();

    protected Molecule getMol() {
        return readMol(toSmiles());
    }

    protected String toSmiles() {

        // build returns the SMILES followed by a space and the annotation block; the atom map is
        // filled from the full string before the annotations are cut off.
        String result = build();
        
        setAtomMap(result);
        
        int index = result.indexOf(' ');
        // The cut only happens if a space is present after the first character, otherwise the
        // whole string is used as SMILES.
        if (index > 0) {
            result = result.substring(0,result.indexOf(' '));
        }

        return result;

    }

    /**
     * Returns the annotated Smiles string of the ring system.
     * This string depends on the concrete ring system.
     * @return annotated Smiles string of the ring system.
     */
    protected abstract String build();

    protected Structure getStructure(int searchedIndex) {
        return this;
    }

    /**
     * Adds an atom to the annotated SMILES by using the given parameters.
     * 
     * @param result The annotated SMILES.
     * @param anns The annotations of the annotated SMILES.
     * @param bondCount ring closure number, or a non-positive value for none
     * @param letter the atom symbol
     * @param index the atom number written to the annotations
     * @param atomCode suffix appended to the atom number of a ring closure atom
     */
    protected void addAtom(StringBuffer result, StringBuffer anns,
            int bondCount, char letter, int index, int atomCode) {
        // Ring closures above 9 need the percent prefix in SMILES, for example bondCount 12 writes
        // c%12.
        String postFix = bondCount > 9 ? "%" : "";

        if (bondCount > 0) {
            // The annotation for a closure atom is the atom number followed by 0 and the suffix,
            // for example index 5 with suffix 1 gives 501.
            String atomNum = "0" + atomCode;
            result.append(letter + postFix + bondCount + "");
            anns.append((";" + index + atomNum));
        } else {
            result.append(letter);
            anns.append(";" + index);
        }
    }

    public boolean hasLocant(Locant locant) {
        if (locant instanceof AtomLocant) {
            return hasAtom(((AtomLocant)locant).getAtomSymbol(), true);
        } else {
            // Number locants are checked by building a clone and looking the number up in its atom
            // map, so the original's atom map is left untouched.
            PolyRingSystem clone = (PolyRingSystem) cloneStructure();
            clone.getMol();
            // if the locant number contained within the ring system, the locant exists 
            return clone.atomMap.containsKey(Util.locantToInt(locant));
        }
    }

    public boolean hasAtom(String element) {
        return getHeteroAtomCountOf(element) > 0;
    }
    
    protected boolean isMultiplierValid() {
        return true;
    }
}
