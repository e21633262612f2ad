/*
 * Gives a node whose name starts with "disulfid" a second copy of its single substituent, so it
 * ends with two. A repeat call then sees two substituents and returns false.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

public class DisulfideChecker implements Refactoring<Structure> {

    @Override
    public boolean checkTree(Structure structure) {
        if (structure.getName() != null && structure.getName().startsWith("disulfid")) {
            if (structure.substituentCount() != 1) { // disulfide expects only 1 substituent
                return false;
            }
            structure.addSubstituent(structure.getSubstituent(0).cloneStructure());
            return true;
        }
        return false;
    }
    
}
