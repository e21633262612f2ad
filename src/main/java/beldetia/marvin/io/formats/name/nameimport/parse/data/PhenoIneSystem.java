/*
 * Models a fused three-ring system whose skeleton is a fixed aromatic SMILES, with two hetero
 * atoms attached as substituents at locants 5 and 10 of an inner SimpleStructure. The constructors
 * clone the given atoms, attach them, and give both the inner structure and this object the same
 * atom map. getMol then hands this object's hydrogen list to the inner structure and builds the
 * molecule from it, so the molecule comes from mainStruc.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * Class for pheno...ine ring systems:
 * an anthracene skeleton
 * with 2 hetero ring atoms at positions 5 and 10
 *
 */
public class PhenoIneSystem extends Structure {

    private HeteroAtom atom1 = null;
    private HeteroAtom atom2 = null;
    private static String BASICSMILES = "c1c2ccccc2cc3ccccc13{Hydrogens: 10}";
    /**
     * Holds one locant per atom of BASICSMILES in SMILES order, fourteen in all. hasLocant accepts
     * a non-atom locant only if its integer value appears here.
     */
    private static IntVector BASICNUMBERING = new IntVector(new int[]{10, 1001, 1, 2, 3, 4, 401,
            5, 501, 6, 7, 8, 9, 901});
    private SimpleStructure mainStruc = new SimpleStructure(BASICSMILES, "phenoine");

    public PhenoIneSystem(HeteroAtom atom1, HeteroAtom atom2) {
        this.atom1 = (HeteroAtom) atom1.cloneStructure();
        this.atom1.setLocantInParent(5);
        this.atom2 = (HeteroAtom) atom2.cloneStructure();
        this.atom2.setLocantInParent(10);
        mainStruc.addSubstituent(this.atom1);
        mainStruc.addSubstituent(this.atom2);
        mainStruc.setAtomMap(BASICNUMBERING);
        this.setAtomMap(BASICNUMBERING);
    }

    /**
     * Uses the same hetero atom at both positions, cloned twice so the two substituents are
     * separate objects.
     */
    public PhenoIneSystem(HeteroAtom atom) {
        this.atom1 = (HeteroAtom) atom.cloneStructure();
        this.atom1.setLocantInParent(5);
        this.atom2 = (HeteroAtom) atom.cloneStructure();
        this.atom2.setLocantInParent(10);
        mainStruc.addSubstituent(this.atom1);
        mainStruc.addSubstituent(this.atom2);
        mainStruc.setAtomMap(BASICNUMBERING);
        this.setAtomMap(BASICNUMBERING);
    }

    @Override
    protected String printValue() {
        return atom1.getValue() + " " + atom2.getValue();
    }

    @Override
    public boolean checkSyntax(ArrayList<Token> tokens) {
        return true;
    }

    @Override
    public Structure cloneStructure() {
        // The constructor clones atom1 and atom2 again, so the copy shares no hetero atom object
        // with this one.
        PhenoIneSystem retVal = new PhenoIneSystem(atom1, atom2);
        cloneProperties(retVal);
        return retVal;
    }

    @Override
    protected Molecule getMol() {
        mainStruc.hydroList.addAll(hydroList); //hogy a hidrogének azon az atomon legyenek, amin a ciklus is
        // Clearing after the move keeps the hydrogens from staying on this object as well as on
        // mainStruc.
        hydroList.clear();
        Molecule molecule = mainStruc.buildMolecule();
        // Only when atom2 is N with atom1 [AsH3], or atom1 is P, is setBondsType applied at atom
        // indices 0 and 7 of the built molecule.
        if ((atom2.getValue().equalsIgnoreCase("N") && atom1.getValue().equalsIgnoreCase("[AsH3]")) || atom1.getValue().equalsIgnoreCase("P"))
        {
            setBondsType(molecule, 0, 4);
            setBondsType(molecule, 7, 4);
        }
        return molecule;
    }

    @Override
    protected String toSmiles() {
        return this.getMolecule().toFormat("cxsmiles");
    }

    @Override
    protected Structure getStructure(int structureIndex) {
        return this;
    }

    @Override
    public boolean hasLocant(Locant locant) {
        // An atom locant is matched by element symbol through hasAtom, which is true when at least
        // one hetero atom of that symbol is present.
        if (locant instanceof AtomLocant) {
            return this.hasAtom(((AtomLocant) locant).getAtomSymbol(), true);
        } else {
            return BASICNUMBERING.contains(Util.locantToInt(locant));
        }
    }

    @Override
    public boolean hasAtom(String atom) {
        return getHeteroAtomCountOf(atom) > 0;
    }
}
