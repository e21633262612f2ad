/*
 * Pairs an index descriptor from IndexRebuilder.next() with a flag that is true when the index's
 * compatibility value is negative, meaning its data must be recalculated during the rebuild.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * Holds the information about an index that is returned by {@link IndexRebuilder#next()}.
 */
public class IdxUpgradeInfo {
    private JCartIndexDescriptor idxDescriptor;
    private boolean indexDataRecalcRequired;

    public IdxUpgradeInfo(JCartIndexDescriptor idxDescriptor, boolean indexDataRecalcRequired) {
        this.idxDescriptor = idxDescriptor;
        this.indexDataRecalcRequired = indexDataRecalcRequired;
    }

    public JCartIndexDescriptor getIdxDescriptor() {
        return idxDescriptor;
    }

    public boolean isIndexDataRecalcRequired() {
        return indexDataRecalcRequired;
    }
}
