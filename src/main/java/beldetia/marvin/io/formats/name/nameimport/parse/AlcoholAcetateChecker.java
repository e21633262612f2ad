/*
 * Folds a trailing acetate group into an alcohol node. When a structure named exactly "alcohol"
 * has a space-separated first substituent and ends with a childless AcetateGroup, the node takes
 * the group's name and value and the group is dropped. Only the given node is checked; there is no
 * recursion into substituents.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.parse.data.AcetateGroup;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SuffixFactory;

public class AlcoholAcetateChecker implements Refactoring<Structure> {
    static final Suffix acetate = SuffixFactory.createSuffix("[O-]C(=O)C |$1;4;;2$|{SpaceAttach: 1}", "acetate", new LocantList(), 1, Suffix.ACETATE);

    @Override
    public boolean checkTree(Structure structure) {
        if (!"alcohol".equals(structure.getName())) {
            return false;
        }
        // Fewer than two substituents leaves no room for both a leading space-separated part and a
        // trailing acetate.
        if (structure.substituentCount() < 2 || !structure.getSubstituent(0).isSpaceSeparated()) {
            return false;
        }
        Structure sub = structure.getSubstituent(structure.substituentCount()-1);
        if (sub instanceof AcetateGroup && sub.substituentCount() == 0) {
            ((SimpleStructure) structure).setName(sub.getName());
            ((SimpleStructure) structure).setValue(((AcetateGroup) sub).getValue());
            structure.removeSubstituent(sub); // remove the acetate group
            return true;
        }
        return false;
    }
}
