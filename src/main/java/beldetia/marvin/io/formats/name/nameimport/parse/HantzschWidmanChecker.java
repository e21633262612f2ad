/*
 * Moves the hetero-atom numbering of Hantzsch-Widman ring nodes onto the suffix that counts those
 * atoms. The protected helpers run in order and pass the hetero-atom list between them: gather the
 * HeteroAtom substituents and pick the target suffix, build a locant list from their locants,
 * then, when needed, put that list on the suffix and reset the atoms' own locants.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Amine;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HantzschWidmanSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroAtom;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SuffixFactory;

import java.util.ArrayList;

public class HantzschWidmanChecker implements Refactoring<Structure> {
    
    @Override
    public boolean checkTree(Structure structure) {
        boolean changed = false;
        
        // Recursion happens only from a node without a parent, so a child reached from here is
        // checked itself but does not descend further.
        if (structure.getParent() == null) {
            for (Structure sub : structure.getSubstituentList()) {
                changed |= checkTree(sub);
            }
        }
        
        if (!(structure instanceof HantzschWidmanSystem)) {
            return changed;
        }
        
        ArrayList<HeteroAtom> hetAtoms = new ArrayList<HeteroAtom>();

        Suffix target_suffix = getSuffixWithHeteoAtomCountMultiplicity((HantzschWidmanSystem)structure, hetAtoms);

        if (target_suffix == null) {
            return changed;
        }
        
        LocantList loc = getNumberingOfHeteroAtoms(hetAtoms);
        return replaceNumbering(hetAtoms, loc, target_suffix) || changed;
    }
    
    /**
     * Fills hetAtoms as an output list, then returns the first suffix without a locant whose
     * multiplicity equals the hetero-atom count. Failing that, when the parent is an Amine with
     * that same multiplicity, a new "yl" radical suffix of that multiplicity is added to the ring
     * and returned; otherwise the result is null.
     */
    protected Suffix getSuffixWithHeteoAtomCountMultiplicity(HantzschWidmanSystem structure, ArrayList<HeteroAtom> hetAtoms) {
        int heteroAtomCount = 0;
        for (Structure sub : structure.getSubstituentList()) {
            if (sub instanceof HeteroAtom) {
                ++heteroAtomCount;
                hetAtoms.add((HeteroAtom)sub);
            }
        }
        for (Suffix tmpSuf : structure.getSuffixList()) {
            if (tmpSuf.getMultiplicity() == heteroAtomCount && !tmpSuf.hasLocant()) {
                return tmpSuf;
            } 
        }
        
        Structure parent = structure.getParent();
        if (parent instanceof Amine && ((Amine)parent).getMultiplicity() == heteroAtomCount) {
            Suffix newSuffix = SuffixFactory.createSuffix("|", "yl", (LocantList)null, heteroAtomCount, Suffix.RADICAL);
            structure.addSuffix(newSuffix);
            return newSuffix;
        }
        return null;
    }
    
    protected LocantList getNumberingOfHeteroAtoms(ArrayList<HeteroAtom> hetAtoms) {
        LocantList ll = new LocantList();
        for (HeteroAtom h : hetAtoms) {
            ll.tryAddLocant(h.getLocantInParent());
        }
        return ll;
    }
    
    protected boolean replaceNumbering(ArrayList<HeteroAtom> hetAtoms, LocantList numbering, Suffix target_suffix) {
        if (!needToChange(numbering)) {
            return false; // single locant or numbering starts from 1, do nothing
        }
        target_suffix.setLocant(numbering);
        setHeteroAtomNumberingToDefault(hetAtoms);
        return true;
    }

    /**
     * Example: hetero atoms at 2,4 give two locants starting at 2, so the numbering moves to the
     * suffix; 1,3 or a single locant leaves everything unchanged.
     */
    protected boolean needToChange(LocantList numbering) {
        return (numbering.size() > 1 && numbering.getLocant(0).getValue() != 1);
    }

    protected void setHeteroAtomNumberingToDefault(ArrayList<HeteroAtom> hetAtoms) {
        // With two atoms their locants become 1 and 3; for any other count they are cleared to
        // null, so the numbering remains only on the suffix.
        if (hetAtoms.size() == 2) {
            hetAtoms.get(0).setLocantInParent(1); // set default (allowed) numbering 1,3
            hetAtoms.get(1).setLocantInParent(3); // set default (allowed) numbering 1,3
        } else {
            for (HeteroAtom h : hetAtoms) {
                h.setLocantInParent((LocantList)null);
            }
        }
    }
}
