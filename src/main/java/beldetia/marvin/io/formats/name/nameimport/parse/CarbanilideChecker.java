/*
 * Turns a carbanilide node into its sulfur form. The first unlocanted sulfo or thio substituent is
 * removed, its own substituents move up to the carbanilide, and atom 0 gets atomic number 16.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

import java.util.Iterator;

public class CarbanilideChecker implements Refactoring<Structure> {

    @Override
    public boolean checkTree(Structure structure) {
        if (!structure.is("carbanilide")) {
            return false;
        }
        Iterator it = structure.getSubstituentList().iterator();
        while (it.hasNext()) {
            Structure sub = (Structure)it.next();
            if (!(sub.is("sulfo") || sub.is("thio")) || sub.getLocantInParent() != null) {
                continue;
            }
            it.remove();
            structure.getSubstituentList().addAll(sub.getSubstituentList());
            structure.getMolecule().getAtom(0).setAtno(16);
            // Returning at once keeps the iterator from being used after addAll changed the list.
            return true;
        }
        return false;
    }
}
