/*
 * Rearranges substituents under amine nodes and flattens ligand nodes across the whole tree. At
 * each node, checkTree first moves misplaced amine substituents onto the amine's first
 * substituent, then dissolves ligands into the node. Only after both steps does it recurse into
 * the substituent list as it then stands, returning true if any node changed.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Amine;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

public class AmineChecker implements Refactoring<Structure> {

    @Override
    public boolean checkTree(Structure structure) {
        boolean changed = checkAmine(structure);
        changed |= checkLigands(structure);
        
        for (int i = 0; i < structure.substituentCount(); i++) {
            changed |= checkTree(structure.getSubstituent(i));
        }
        return changed;
    }
    
    private static boolean checkAmine(Structure structure) {
        if (!(structure instanceof Amine) || ((Amine)structure).substituentCount() == 0) {
            return false;
        }
        
        boolean changed = false;
        Amine amine = (Amine)structure;
        Structure parent = amine.getSubstituent(0);
        // Substituent 0 is the amine's parent chain. A later substituent moves onto it when it has
        // a locant, its first locant is not one the amine holds, that locant is not an AzaLocant,
        // and it is not a clone of the parent. Removal shifts the list left, so i steps back.
        for (int i = 1; i < amine.substituentCount(); i++) {
            Structure sub_i = amine.getSubstituent(i);
            LocantList sub_loc_p = sub_i.getLocantInParent();
            if (sub_i.hasLocant() && !amine.hasLocant(sub_loc_p.getLocant(0))
                    && !(sub_loc_p.getLocant(0) instanceof AzaLocant) && !sub_i.isCloneOf(parent) ) {

                amine.removeSubstituent(i);
                --i;
                parent.addSubstituent(sub_i);
                changed = true;
            }
        }
        return changed;
    }
    
    private static boolean checkLigands(Structure structure) { // ligand => structure without formula and atomlist but with substituents
        if (structure.substituentCount() == 0) {
            return false;
        }
        boolean changed = false;
        
        int ligands_count = 0;
        for (int i = 0; i < structure.substituentCount(); i++) {
            SimpleStructure sub = structure.getSubstituent(i) instanceof SimpleStructure ? (SimpleStructure)structure.getSubstituent(i) : null;
            // A SimpleStructure with an empty value is a ligand. Its suffixes are relocated with
            // one shared single-locant list built from its first locant, or from SimpleLocant(1,
            // 0) when it has none. Its substituents are appended to this node with that locant,
            // and because they join the end of the list, this same loop checks them too.
            if (sub != null && "".equals(sub.getValue())) { // ligand
                Locant locant = sub.hasLocant() ? sub.getLocantInParent().getLocant(0) : new SimpleLocant(1, 0);
                LocantList locantlist = new LocantList();
                locantlist.tryAddLocant(locant);
                for (int j = 0; j < sub.suffixCount(); j++) {
                    sub.getSuffix(j).setLocant(locantlist);
                    structure.addSuffix(sub.getSuffix(j));
                }
                for (int k = 0; k < sub.substituentCount(); k++) {
                    sub.getSubstituent(k).setLocantInParent(locant);
                    structure.addSubstituent(sub.getSubstituent(k));
                }
                structure.removeSubstituent(sub);
                --i;
                ++ligands_count;
                changed = true;
            } else {
                ligands_count = 0;
            }
        }
        return changed;
    }
}
