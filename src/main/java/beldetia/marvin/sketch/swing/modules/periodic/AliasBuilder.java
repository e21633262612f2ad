/*
 * Wraps the given text in a one-atom molecule as the atom's alias string, or returns an empty
 * molecule for empty text; the sample molecule uses "X" with dimension 2.
 */
package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class AliasBuilder implements CustomPropertyBuilder {

    public Molecule buildMolecule(String visibleForm, int dim) {
        if ("".equals(visibleForm)) {
            return new Molecule();
        }
        MolAtom a = new MolAtom(0);
        a.setAliasstr(visibleForm);
        return new Molecule(null, a);
    }

    public Molecule buildRepresentativeMolecule() {
        return buildMolecule("X", 2);
    }
}
