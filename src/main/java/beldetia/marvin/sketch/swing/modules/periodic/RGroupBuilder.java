/*
 * Turns text such as "R3" or "3" into a one-atom molecule (atom type 134) whose R-group number is
 * the parsed value; the sample molecule uses 1.
 */
package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class RGroupBuilder implements CustomPropertyBuilder {

    public Molecule buildMolecule(String visibleForm, int dim) {
        // Only one leading r or R is stripped, so "R" alone becomes empty and yields an empty
        // molecule.
        if (visibleForm.length() > 0 && "r".equals(visibleForm.substring(0, 1).toLowerCase())) {
            visibleForm = visibleForm.substring(1);
        }

        if ("".equals(visibleForm)) {
            return new Molecule();
        }

        try {
            int rnum = Integer.parseInt(visibleForm);
            // Numbers outside 0 to 32767, like "R40000", and text that is not an integer, like
            // "Rx", both return null.
            if (rnum < 0 || rnum > 32767) return null;
            MolAtom mapAtom = new MolAtom(134);
            mapAtom.setRgroup(rnum);

            return new Molecule(null, mapAtom);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Molecule buildRepresentativeMolecule() {
        return buildMolecule("1", 2);
    }
}
