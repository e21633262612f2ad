package beldetia.checkers.result;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

/**
 * Those situation when the checker founds a problem due to the substructure of the Molecule.
 * The list of the atoms results the problem position.
 *
 */
public class TransformCheckerResult extends DefaultStructureCheckerResult {

    /**
     * Each array holds atom indexes of one search hit; kept as given and left out of equality.
     */
    private final List<int[]> searchResults;

    public TransformCheckerResult(List<MolAtom> atoms,
                                  List<MolBond> bonds,
                                  StructureCheckerErrorType type,
                                  Molecule molecule,
                                  String description,
                                  String name,
                                  String localMenuName,
                                  String helpText,
                                  List<int[]> searchResults,
                                  Icon icon) {
        super(atoms, bonds, type, molecule, description, name, localMenuName, helpText, icon);
        // The list is stored without copying, and the arrays inside stay shared with the caller.
        this.searchResults = searchResults;
    }

    /**
     * A list of atom indecies list. All element in the list means the result of a
     * single search.
     *
     * @return list of atom indecies of the atoms. This is the result of the structure search.
     */
    public List<int[]> getSearchResults() {
        return searchResults;
    }

}
