/*
 * Wraps the given text, empty or not, in a one-atom molecule as its extra label; the sample
 * molecule uses "X".
 */
package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class ValueBuilder implements CustomPropertyBuilder {

    public Molecule buildMolecule(String visibleForm, int dim) {
        MolAtom a = new MolAtom(0);
        a.setExtraLabel(visibleForm);
        return new Molecule(null, a);
    }

    public Molecule buildRepresentativeMolecule() {
        return buildMolecule("X", 2);
    }
}
