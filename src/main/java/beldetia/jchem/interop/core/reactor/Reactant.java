package beldetia.jchem.interop.core.reactor;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * One reactant: its molecule and the id that product synthesis codes refer to it by.
 */
public class Reactant implements Cloneable {

    private Molecule molecule;
    /**
     * Null until set. SynthCodeInfo then falls back to a molecule property or to the reactant's
     * position.
     */
    private String reactantId;

    public Reactant(Molecule molecule) {
        this.molecule = molecule;
    }

    /**
     * Imports the reactant from a structure in any recognized format.
     */
    public static Reactant createReactant(byte[] structure) throws MolFormatException {
        // A null result is turned into an error, so this factory never returns a reactant without
        // a molecule.
        Molecule m = MolImporter.importMol(structure);
        if (m == null) {
            throw new MolFormatException("Empty reactant");
        }
        return new Reactant(m);
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public String getReactantId() {
        return reactantId;
    }

    public void setReactantId(String reactantId) {
        this.reactantId = reactantId;
    }

    /**
     * A copy with its own molecule, so that a reactor may change it.
     */
    @Override
    public Object clone() {
        // The molecule is cloned so a reactor's changes stay off the original. The id is an
        // immutable String and is shared.
        Reactant r = new Reactant(molecule.cloneMolecule());
        r.reactantId = reactantId;
        return r;
    }
}
