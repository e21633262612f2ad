/*
 * Extends the graph-level helper for Molecule objects. After rebuilding type-1 fragment ids, it
 * asks the molecule to merge fragments when more than one was found. Cloning keeps this subtype
 * whenever the target graph is a Molecule.
 */
package beldetia.struc.gearch;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

public class MoleculeGearch extends MoleculeGraphGearch { 

    private Molecule molecule;

    public MoleculeGearch(Molecule mol) {
        super(mol);

        molecule = mol;
    }    

    public MoleculeGearch(MoleculeGearch cloneme, Molecule mol, boolean main) {

        super(cloneme, mol, main);

        molecule = mol;
    }    

    public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph mgraph, boolean main) {
        
        return (mgraph instanceof Molecule)? new MoleculeGearch(this, (Molecule)mgraph, main) :
                                             super.cloneMoleculeGraphGearch(mgraph, main);
    }

    protected void regenFragIds(int compId) {
        super.regenFragIds(compId);

        // Only a type-1 rebuild that finds two or more components triggers the merge.
        if (compId == 1 && connComps[compId].count() > 1) {
            mergeFrags();
        }
    } 
}
