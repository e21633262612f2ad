/*
 * Builds one molecule from several ring systems that are joined at spiro atoms. getMol first hands
 * the stereo locants down to the child structures. It then lets each child build its own molecule
 * into moleculeList and fuses those into a single Molecule. Finally, for every locant pair, it
 * merges one atom of one ring system with one atom of another through
 * RingUtil.createSpiroConnection. Locant lookups, atom numbering and basicity checks are answered
 * by delegating to the child structures, each of which has this system set as its parent.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.ComplexLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Describes a molecular graph/connection table in which the ring systems are joined by spiro atoms
 */
public class PolyCyclicSpiroSystem extends Structure {

    /**
     * Spiro positions, held either as simple locants read in consecutive pairs or as complex
     * locants that each hold both ends; each end's getParent() is the index of its ring system in
     * structures.
     */
    protected LocantList locants;

    protected ArrayList<Structure> structures;

    /**
     * Per-ring molecules from the last getMol call, kept in the same order as structures, so one
     * ring index selects both the structure that numbers an atom and the molecule that holds it;
     * the list is empty until getMol runs.
     */
    protected ArrayList<Molecule> moleculeList = new ArrayList<Molecule>();

    public PolyCyclicSpiroSystem(ArrayList<Structure> structures, LocantList locants) {
        this.structures = structures;
        setParent(this.structures);
        this.locants = locants;
    }

    /**
     * Constructor used to create spiro systems with one locant per ringsystem
     * @param structures the ringsystems linked with spiro-atoms
     * @param allLocants the numbers of the spiro atoms in the different rings
     */
    public PolyCyclicSpiroSystem(ArrayList<Structure> structures, ArrayList<ComplexLocant> allLocants) {
        this.structures = structures;
        setParent(this.structures);
        this.locants = new LocantList();
        // Each complex locant is offered to tryAddLocant in list order.
        for (Iterator<ComplexLocant> iter = allLocants.iterator(); iter.hasNext();) {
            locants.tryAddLocant(iter.next());
        }
    }

    /**
     * Gets the ringsystems all described within the name
     * @return list containing structure objects
     */
    public ArrayList<Structure> getAllStructures() {
        return structures;
    }

    public Structure getStructure(int index) {
        // Out-of-range indexes give null instead of an exception: with three ring systems, both 3
        // and -1 return null.
        if (index > structures.size() - 1 || index < 0) {
            return null;
        }
        return structures.get(index);
    }

    public LocantList getLocants() {
        return locants;
    }

    protected String printValue() {
        String result = "Spiro: ";
        for (int i = 0; i < structures.size(); i++) {
            // Each child's value is followed by a tab, so two rings print as "Spiro:
            // A<tab>B<tab>".
            result += (structures.get(i)).printValue() + "\t";
        }
        return result;

    }

    public boolean checkSyntax(ArrayList<Token> tokens) {
        return true;
    }

    public Structure cloneStructure() {
        // The clone receives the same structures list and locant list rather than copies, and its
        // constructor sets each child's parent to the clone.
        PolyCyclicSpiroSystem result = new PolyCyclicSpiroSystem(structures,
                locants);
        cloneProperties(result);
        return result;
    }

    @Override
    protected Molecule getMol() throws MolNameFormatException {
        Molecule result = new Molecule();
        moleculeList = new ArrayList<Molecule>();
        
        // Runs before the children build, so each ring system already holds the stereo locants
        // that point into it when buildMolecule is called.
        addStereoData();

        for (int index = 0; index < structures.size(); index++) {
            moleculeList.add(structures.get(index).buildMolecule());
        }

        addLigands();
        
        for (int index = 0; index < structures.size(); index++) {
            // After fusing, the spiro atoms of the different rings are still distinct atoms; the
            // locant loops below join them.
            result.fuse(moleculeList.get(index));
        }

        // TODO: spiro positions should be stored in LocantList,
        // and this section improved.
        if (locants.getType() == LocantList.SIMPLE_LOCANTS) {
            // Simple locants come in pairs: locants 0 and 1 name the same spiro atom in two ring
            // systems, then 2 and 3, and so on; each locant's value is turned into an atom index
            // by its own ring system and looked up in that ring's molecule.
            for (int index = 0; index < locants.size(); index += 2) {
                SimpleLocant locantA = (SimpleLocant) locants.getLocant(index);
                MolAtom spiroAtom1 = moleculeList.get(locantA.getParent()).getAtom(
                		structures.get(locantA.getParent()).getAtomIndex(locantA.getValue()));

                SimpleLocant locantB = (SimpleLocant) locants.getLocant(index + 1);
                MolAtom spiroAtom2 = moleculeList.get(locantB.getParent()).getAtom(
                		structures.get(locantB.getParent()).getAtomIndex(locantB.getValue()));
                
                // re-attach the stereo data found for spiro atom 2 to that atom
                int rindex = -1;
                if((rindex = stereoData.indexOf(spiroAtom2)) > -1){
                    stereoData.get(rindex).setAtom(spiroAtom2);
                }
                RingUtil.createSpiroConnection(result, spiroAtom1, spiroAtom2);
            }
        } else if (locants.getType() == LocantList.COMPLEX_LOCANTS) {
            // Each complex locant carries both ends of one spiro junction, so here one locant
            // yields one connection.
            for (int index = 0; index < locants.size(); index++) {
                SimpleLocant locantA = ((ComplexLocant) locants.getLocant(index))
                        .getFirstLocant();
                SimpleLocant locantB = ((ComplexLocant) locants.getLocant(index))
                        .getSecondLocant();
                RingUtil.createSpiroConnection(
                        result,
                        moleculeList.get(locantA.getParent()).getAtom(
                        		structures.get(locantA.getParent())
                                .getAtomIndex(locantA
                                        .getValue())),
                        moleculeList.get(locantB.getParent()).getAtom(
                                structures.get(locantB.getParent())
                                .getAtomIndex(locantB.getValue())));
            }
        } else {
            // Any other locant type cannot be mapped to atom pairs, so the name is rejected.
            throw new MolNameFormatException("Invalid numbering: " + locants);
        }

        removeHalfAromaticBonds(hydrogenizedAtoms, result);
        // Stereo data is applied only after the spiro connections, so it lands on the final
        // combined molecule.
        setStereoData(stereoData, result, true);
        return result;
    }

    private void addStereoData() {
        for (int index = 0; index < stereoLocants.size(); index++) {
            StereoNumber stereoOut = (StereoNumber) stereoLocants.getLocant(index);
            // The inner locant's getParent() must be a valid index into structures; it picks the
            // ring system that receives the stereo locant.
            int ringIndex = stereoOut.getLocant().getParent();
            Structure parentStructure = this.structures.get(ringIndex);            
            parentStructure.addStereoLocant(stereoOut);
        }
    }

    @Override
    protected String toSmiles() {
        try {
            // Any failure in building or converting the molecule is swallowed and reported as a
            // null SMILES.
            return getMolecule().toFormat("smiles");
        } catch(Exception ex) {
            // conversion failed, no SMILES available
        }
        return null;
    }

    protected void aromatizeMolecule() {
        for (int i = 0; i < moleculeList.size(); i++) {
            // Works on the per-ring molecules from the last getMol, not on the fused result;
            // before getMol has run it does nothing.
            moleculeList.get(i).aromatize();
        }

    }

    
    /**
     * Leaves nitrogen hydrogens unchanged at the level of the whole spiro system.
     */
    protected void setNitrogenHydrogens(Molecule molecule, int numOfHs,
            ArrayList<MolAtom> atoms) {}
    
    protected void repairBeforeAcetateAttached(Molecule result, SimpleStructure substituent, SimpleLocant locant){
        super.repairBeforeAcetateAttached(result, substituent, locant);
    }

    /**
     * Returns the index if the 'main' (parent) structure of this structure. 
     */
    protected int calcParentIndex() {
        // the first ring system with space-attached parts is selected as parent structure
        for (int ctr = 0; ctr < structures.size(); ctr++) {
            if (!structures.get(ctr).spaceAttach.isEmpty()) {
                return ctr;
            }
        }
        // With no ring system carrying space-attached parts, the superclass choice is used.
        return super.calcParentIndex();
    }

    protected void getAtomNumbers(IntVector atoms) {
        Structure structure;
        // Numbers from all ring systems are gathered into one vector and sorted together only
        // after the last ring is added.
        for (int i = 0; i < structures.size(); i++) {
            structure = this.structures.get(i);
            IntVector tmp = new IntVector();
            structure.getAtomNumbers(tmp);
            atoms.addAll(tmp);
        }
        atoms.sort();
    }

    protected void getAtomNumbers(IntVector atoms, int selectedType) {
        Structure structure;
        for (int i = 0; i < structures.size(); i++) {
            structure = this.structures.get(i);
            IntVector tmp = new IntVector();
            structure.getAtomNumbers(tmp, selectedType);
            atoms.addAll(tmp);
        }
        atoms.sort();
    }

    protected int getAtomIndex(int number, int inRing) throws MolNameFormatException{
        // inRing must be a valid ring index; otherwise getStructure returns null and the call
        // fails with a NullPointerException.
        return getStructure(inRing).getAtomIndex(number);
    }
    
    private void setParent(ArrayList<Structure> cleanStructures){
        for(int i =0 ; i < cleanStructures.size(); i++){
            // Makes this system the parent of every ring system it wraps.
            cleanStructures.get(i).setParent(this);
        }
    }

    public boolean isBasicAtom(MolAtom atom) {
        // if the atom is in a substituent, then it is not basic
        for(int i = 0; i < substituentCount(); i++) {
            Structure substituent = getSubstituent(i);
            // Substituents whose molecule has not been built yet are skipped.
            if(substituent.molecule != null && substituent.getMolecule().indexOf(atom) > -1) {
                return false;
            }
        }

        // if one of the inner structures tells that the atom is basic
        // the atom is basic
        for(int i = 0; i < structures.size(); i++) {            
                Structure curr = structures.get(i);
                if(curr.isBasicAtom(atom))
                    return true;
        }
        return false;
    }
    
    public boolean hasLocant(Locant locant) {
        // A locant pointing past the last ring system is reported as absent.
        if (structures.size() <= locant.getParent()) {
            return false;
        }
        // TODO: remove this when every structure is able to take hierachical Locants
        // e.g. 1',3-Dethylferrocene
        int parentIndex = locant.getParent();
        // The parent index is changed only for the child's check and then restored: a locant with
        // parent 1 is checked in structures[1] as parent 0 and then set back to 1.
        locant.setParent(0);
        boolean result = structures.get(parentIndex).hasLocant(locant);
        locant.setParent(parentIndex);
        return result;
    }
    
    /**
     * Always true, so element checks never rule out a spiro system.
     */
    public boolean hasAtom(String element){
        // there is no way to check this for now
        return true;
    }
        
}
