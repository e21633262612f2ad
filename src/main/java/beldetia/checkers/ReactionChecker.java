/*
 * Base for checks that run a wrapped StructureChecker on each reactant and product of a reaction
 * and merge the findings. check1 collects component IDs, checks each component, and keeps the
 * results that the subclass's isCorrect rejects. createResult then folds the kept results into one
 * DefaultStructureCheckerResult for the whole molecule.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract class for reaction checking. Considers the union of components only, does not check the reaction path.
 */

public abstract class ReactionChecker extends AbstractStructureChecker {

    /**
     * The delegate applied to each component; a null result from it counts as no finding.
     */
    private StructureChecker checker;

    public ReactionChecker(StructureCheckerErrorType errorType, StructureChecker checker) {
        super(errorType);
        this.checker = checker;
    }

    protected StructureCheckerResult check1(Molecule molecule) {
        RxnMolecule rmol = RxnMolecule.getReaction(molecule);
        // When getReaction gives null, this checker reports nothing.
        if(rmol != null) {
            List<Long> ids = new ArrayList<Long>();
            // Only reactants and products are visited, reactants first; all IDs are collected
            // before any component is checked.
            for(int i = 0; i < rmol.getReactantCount(); i++) {
                ids.add(rmol.getComponentID(rmol.getReactant(i)));
            }
            for(int i = 0; i < rmol.getProductCount(); i++) {
                ids.add(rmol.getComponentID(rmol.getProduct(i)));
            }
            List<StructureCheckerResult> results = new ArrayList<StructureCheckerResult>();
            for(Long id : ids) {
                Molecule component = rmol.getComponent(id);
                StructureCheckerResult checkedComponentResult = checker.check(component);
                // A component result is kept only if it is non-null and isCorrect returns false;
                // e.g. two failing components out of three give two kept results.
                if(checkedComponentResult != null && !isCorrect(checkedComponentResult)) {
                    results.add(checkedComponentResult);
                }
            }
            return createResult(molecule,results);
        } else {
            return null;
        }
    }

    /**
     * Subclass hook: true means the component result is ignored.
     */
    protected abstract boolean isCorrect(StructureCheckerResult result);

    protected StructureCheckerResult createResult(Molecule molecule, List<StructureCheckerResult> results) {
        if(results.size() > 0) {
            // The LinkedHashSets drop atoms and bonds repeated across component results and keep
            // them in first-seen order.
            Set<MolAtom> atoms = new LinkedHashSet<MolAtom>();
            Set<MolBond> bonds = new LinkedHashSet<MolBond>();
            for(StructureCheckerResult result : results) {
                atoms.addAll(result.getAtoms());
                bonds.addAll(result.getBonds());
            }
            List<MolAtom> l = new ArrayList<MolAtom>(atoms);
            List<MolBond> b = new ArrayList<MolBond>(bonds);
            // The description count is the number of failing components, not the number of atoms
            // or bonds: two components with five atoms in total give getErrorDescription(2).
            return new DefaultStructureCheckerResult(l, b, errorType, molecule, getErrorDescription(results.size()),
                    getName(), getLocalMenuName(), getHelpText(), getIcon());
        } else {
            return null;
        }
    }

}
