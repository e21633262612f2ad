package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * An acyclic carbon chain named as an alkane (hexane, but-2-ene); its atoms are in chain
 * order, so the local atom index + 1 is the locant of one of its two numberings.
 */
class Chain extends SimplePart {
    /** The atoms of the chain (indices in the named molecule), in chain order. */
    int[] chain;
    /** The chain as chosen from the skeleton, before any renumbering (this chain here). */
    Chain originalChain;

    /**
     * @param mol the chain molecule, atoms in chain order
     * @param atomIndexMap the index in the named molecule of each chain atom
     */
    Chain(Molecule mol, int[] atomIndexMap) {
        super(mol, atomIndexMap);
        // The chain shares the index array passed as atomIndexMap.
        this.chain = atomIndexMap;
        this.originalChain = this;
    }

    @Override
    int[][][] recognize() {
        int n = chain.length;
        int[] f = new int[n];
        int[] b = new int[n];
        for (int i = 0; i < n; i++) {
            f[i] = i + 1;
            b[i] = n - i;
        }
        // Each numbering is {null, locants}: forward f and backward b. For n = 3, f = {1,2,3} and
        // b = {3,2,1}. A single atom gets only one numbering, because both would be the same.
        return n == 1 ? new int[][][] {{null, f}} : new int[][][] {{null, f}, {null, b}};
    }

    @Override
    String nameDescriptor(int[] atoms, int[] nums, boolean replaceIne, boolean zero) {
        // Only the length decides the descriptor: chain.length 6 gives "hex" + "ane" = "hexane".
        // The other arguments are not read.
        return Chem.alkaneStem(chain.length) + "ane";
    }

    @Override
    boolean isMethane() {
        return chain.length == 1;
    }

    /** No locants on methane, nor on ethane with a single modification (ethanol, ethene). */
    @Override
    boolean needsLocants() {
        if (chain.length == 1) {
            return false;
        }
        if (chain.length == 2) {
            return modifiers.getNumberOfLocants() > 1;
        }
        return true;
    }

    /** The number of double and triple bonds of the chain (of the type, or all with 0). */
    int multipleBonds(int type) {
        int n = 0;
        for (int i = originalMolecule.getBondCount(); --i >= 0;) {
            int t = originalMolecule.getBond(i).getType();
            // A type of 0 counts double and triple bonds together; 2 or 3 counts only that order.
            if (t > 1 && (type == 0 || t == type)) {
                n++;
            }
        }
        return n;
    }
}
