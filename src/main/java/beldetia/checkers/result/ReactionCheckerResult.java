package beldetia.checkers.result;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

public class ReactionCheckerResult extends DefaultStructureCheckerResult {

    /**
     * Kept as given, may be null, and not part of equals or hashCode.
     */
    private List<Long> componentIds;

    /**
     * Constructor.
     *
     * @param atoms the result atoms
     * @param bonds the result boonds
     * @param componentIds the component identifiers which cuased the problem.
     * @param type the reaction error type
     */
    public ReactionCheckerResult(List<MolAtom> atoms, List<MolBond> bonds, List<Long> componentIds, StructureCheckerErrorType type,
                                 Molecule molecule, String description, String name, String localMenuName,
                                 String helpText, Icon icon) {
        super(atoms, bonds, type, molecule, description, name, localMenuName, helpText, icon);
        // The caller's list is stored, not copied, so later changes to it are visible through
        // getComponentIds.
        this.componentIds = componentIds;
    }

    public List<Long> getComponentIds() {
        return componentIds;
    }

}
