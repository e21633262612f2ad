/*
 * Merges a hydrazide suffix into an earlier "oic acid" suffix of equal multiplicity, handling
 * substituents first and then the node itself.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;

public class HydrazideChecker implements Refactoring<Structure> {

    @Override
    public boolean checkTree(Structure structure) {
        boolean changed = false;
        for (int i = 0; i < structure.substituentCount(); i++) {
            changed |= checkTree(structure.getSubstituent(i));
        }
        Suffix oicSuffix = null;
        for (int i = 0; i < structure.suffixCount(); i++) {
            Suffix acidSuffix = structure.getSuffix(i);
            if (acidSuffix.getName() == null) {
                continue;
            }
            if (acidSuffix.getName().equals("oic acid")) {
                oicSuffix = acidSuffix;
            } else if (acidSuffix.getName().startsWith("hydrazid") && oicSuffix != null && acidSuffix.getMultiplicity() == oicSuffix.getMultiplicity()) {
                oicSuffix.setValue(acidSuffix.getValue()); // merge the hydrazide suffix into the oic acid suffix
                oicSuffix.setName(acidSuffix.getName());
                structure.removeSuffix(i);
                return true;
            }
        }
        return changed;
    }
}
