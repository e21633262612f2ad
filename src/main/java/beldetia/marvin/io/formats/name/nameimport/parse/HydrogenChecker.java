/*
 * Moves hydrogen information to the substructure it belongs to, in one of two modes fixed at
 * construction. The implicit mode works on a single node's hydro list. The explicit mode walks the
 * tree and relocates "[H+]" substituents under the sibling before them.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

public class HydrogenChecker implements Refactoring<Structure> {

    enum checkType {

        EXPLICIT, IMPLICIT
    }
    checkType type = checkType.IMPLICIT;

    /**
     * The constructor always overwrites the IMPLICIT default on the field.
     */
    public HydrogenChecker(boolean explicitType) {
        type = explicitType ? checkType.EXPLICIT : checkType.IMPLICIT;
    }

    @Override
    public boolean checkTree(Structure structure) {
        if (type == checkType.IMPLICIT) {
            return checkImplicitHydrogens(structure);
        } else {
            return checkExplicitHydrogens(structure);
        }
    }

    private boolean checkImplicitHydrogens(Structure structure) {
        if (!needCheck(structure)) {
            return false;
        }
        boolean changed = false;
        Structure sub_i = structure.getSubstituent(0);
        // Once any hydro entry carries a locant the node itself does not hold, every hydro entry
        // moves to substituent 0. This empties the list and ends the outer loop. Entries with null
        // locants are skipped by the check but still moved.
        for (int i = 0; i < structure.getHydroList().size(); i++) {
            SimpleLocant loc = structure.getHydro(i).getLocant();
            if (loc != null && !structure.hasLocant(loc)) {
                while (!structure.getHydroList().isEmpty()) {
                    sub_i.addHydro(structure.getHydro(0));
                    structure.removeHydro(0);
                    changed = true;
                }
            }
        }
        return changed;
    }

    private boolean needCheck(Structure structure) {
        // No hydro entries, or no substituent to receive them, means there is nothing to move.
        return structure != null && !structure.getHydroList().isEmpty() && structure.substituentCount() > 0;
    }

    private boolean checkExplicitHydrogens(Structure structure) {
        if (structure instanceof SimpleStructure) {
            String name = ((SimpleStructure)structure).getValue();
            // structures whose value contains '-' after the first character are skipped
            if (name.indexOf("-") > 0) {
                return false;
            }
        }
        boolean changed = false;
        for (int i = 0; i < structure.substituentCount(); i++) {
            changed |= checkExplicitHydrogens(structure.getSubstituent(i)); // first, we handle substituent sub-structures as they will be removed from main structure
            SimpleStructure explicitHsubstituent = structure.getSubstituent(i) instanceof SimpleStructure ? (SimpleStructure)structure.getSubstituent(i) : null;
            SimpleStructure prevsubstituent = i > 0 && structure.getSubstituent(i - 1) instanceof SimpleStructure ? (SimpleStructure)structure.getSubstituent(i - 1) : null;
            // add explicit H to the molecule
            if (explicitHsubstituent != null && explicitHsubstituent.getValue().equals("[H+]") && prevsubstituent != null && prevsubstituent.getValue().indexOf("-") > 0) {
                prevsubstituent.addSubstituent(explicitHsubstituent);
                structure.removeSubstituent(i);
                --i;
                changed = true;
            }
        }
        return changed;
    }
}
