package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 *  This class represents a tree structure which contains heteroatoms
 *  alkanes, e.g,: silinane, disiloxane, etc. When the compound contains
 *  oxygen an oxygen with the appropriate number of hydrogen added between 
 *  every heteroatom
 *
 */
public class HeteroChain extends Structure {
    protected String atom;
    protected String atom2 = null;
    //number of repeating units
    protected int multiplicity;
    
    public HeteroChain(String atomName, int multiplicity){
        this.atom = atomName;
        this.multiplicity = multiplicity;
    }

    public HeteroChain(String atom, String atom2, int multiplicity) {
        this.atom = atom;
        this.atom2 = atom2;
        this.multiplicity = multiplicity;
    }

    /**
     * @return Returns the atom.
     */
    public String getAtom() {
        return atom;
    }
    /**
     * @param atom The atom to set.
     */
    public void setAtom(String atom) {
        this.atom = atom;
    }
    /**
     * @return Returns the atom2.
     */
    public String getAtom2() {
        return atom2;
    }
    /**
     * @param atom2 The atom2 to set.
     */
    public void setAtom2(String atom2) {
        this.atom2 = atom2;
    }
    /**
     * @return Returns the multiplicity.
     */
    public int getMultiplicity() {
        return multiplicity;
    }

    /**
     * @param multiplicity The multiplicity to set.
     */
    public void setMultiplicity(int multiplicity) {
        this.multiplicity = multiplicity;
    }

    @Override
    protected String printValue() {
        String str = "";
        if(atom2 != null)
            str += " " + atom2;
        // Produces a quoted string of atom, optional atom2 and multiplicity, for example "Si O 3"
        // when atom2 is set.
        return '"' + atom + str + " " + multiplicity + '"';
    }
    

    @Override
    public boolean checkSyntax(ArrayList<Token> errorMes){
        return true;
    }

    @Override
    public Structure cloneStructure() {
        // The clone is a SimpleStructure built from atom alone, so atom2 and multiplicity are not
        // carried into the copy.
        SimpleStructure st = new SimpleStructure(atom, atom);
        cloneProperties(st);
        return st;
    }

    @Override
    protected Molecule getMol() {
        return readMol(toSmiles());
    }

    @Override
    protected String toSmiles() {
        // Both fields are overwritten with their hydrogen-stripped form, so calling this changes
        // the object's state as well as returning SMILES.
        atom = removeHydrogens(atom);
        atom2 = removeHydrogens(atom2);
        // Starts with atom2 when present, then appends atom+atom2 for each further unit; atom
        // "Si", atom2 "O", multiplicity 3 gives "OSiOSiO".
        String str = atom2 == null ? atom : atom2;
        for(int i = 0; i < multiplicity - 1; i++){
            if(atom2 != null){
                str += atom + atom2;
            }
            else {
                str += atom; 
            }
        }
        return str;
    }

    @Override
    protected Structure getStructure(int index) {
        return this;
    }

    @Override
    protected void connectSuffixes(ArrayList<Suffix> suffixes) {
        super.connectSuffixes(suffixes);
    }

    @Override
    public boolean hasLocant(Locant locant){
        if(locant instanceof AtomLocant){
            return hasAtom(((AtomLocant)locant).getAtomSymbol(), true);
        }
        // Numeric locants are valid up to multiplicity, or twice that when there are two
        // alternating atoms.
        return Util.locantToInt(locant) <= (atom2 == null ? multiplicity 
                                                          : multiplicity * 2);
    }
    
    @Override
    public boolean hasAtom(String atomName){
        return atom.equals(atomName) || (atom2 != null && atom2.equals(atomName));
    }
}
