package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.Molecule;

/**
 * Makes the one-atom molecule of a special atom typed in the advanced tab of the
 * periodic table dialog (an alias, an R-group, a SMARTS atom, a value).
 */
public interface CustomPropertyBuilder {

    /**
     * Builds the molecule of the given text.
     *
     * @param visibleForm the text typed by the user
     * @param dim         dimension of the coordinates of a multi-atom result
     * @return the molecule, an empty molecule for an empty text, or <code>null</code>
     *         if the text is not valid
     */
    Molecule buildMolecule(String visibleForm, int dim);

    /**
     * A molecule showing what the builder makes, for the button of the builder.
     */
    Molecule buildRepresentativeMolecule();
}
