package beldetia.marvin.io.formats.name.nameexport;

import beldetia.util.IntVector;

/**
 * One ring system of a spiro name: its name, its numbering, and its spiro atoms.
 */
class NameComponent {
    /** The named ring system. */
    final SimplePart part;
    /** The spiro atoms of the component (atom indices of the spiro molecule). */
    IntVector localSpiroAtoms = new IntVector();
    /** The component each spiro atom joins, -1 if not given. */
    IntVector spiroPartners = new IntVector();
    /** The locant of each atom of the spiro molecule under this component's numbering (0 elsewhere). */
    private int[] numbering;
    private final int[] atoms;

    /**
     * @param part the ring system part
     * @param atoms the spiro molecule index of each atom of the part
     * @param atomCount the atom count of the spiro molecule
     */
    NameComponent(SimplePart part, int[] atoms, int atomCount) {
        this.part = part;
        this.atoms = atoms;
        this.numbering = new int[atomCount];
        // No spiro atoms are known yet here, so spiro atoms added later only affect the numbering
        // after getNumbering(true) is called again.
        getNumbering(true);
    }

    void addSpiroAtom(int atom) {
        addSpiroAtom(atom, -1);
    }

    void addSpiroAtom(int atom, int partner) {
        localSpiroAtoms.add(atom);
        spiroPartners.add(partner);
    }

    int[] getNumbering() {
        return numbering;
    }

    /** The numbering; with recompute, chosen again giving the spiro atoms lowest locants. */
    int[] getNumbering(boolean recompute) {
        if (recompute) {
            int[][][] best = part.bestNumberings(true);
            int[] pick = null;
            int[] pickLoc = null;
            for (int i = 0; i < best.length; i++) {
                int[] loc = new int[localSpiroAtoms.size()];
                for (int k = 0; k < loc.length; k++) {
                    // Atoms maps the spiro-molecule index back to the part's local index, which is
                    // what the candidate's slot 1 is indexed by.
                    loc[k] = best[i][1][Util.indexOf(localSpiroAtoms.get(k), atoms)];
                }
                // The comparison is strict, so on a tie the earlier best numbering is kept.
                if (pick == null || Util.setComparison(loc, pickLoc) < 0) {
                    pick = best[i][1];
                    pickLoc = loc;
                }
            }
            // A fresh array leaves atoms outside this part at 0, and all atoms at 0 when there is
            // no best numbering.
            numbering = new int[numbering.length];
            if (pick != null) {
                for (int i = 0; i < atoms.length; i++) {
                    numbering[atoms[i]] = pick[i];
                }
            }
        }
        return numbering;
    }

    /** The name of the component (its parent hydride name, with substituents if asked). */
    String getFullName(boolean plain) {
        int[][][] best = part.bestNumberings(true);
        int[] nums = best.length == 0 ? null : best[0][1];
        String name = new HeteroAnalyser(part).print(null, nums) + part.nameDescriptor(null, nums, part.hasSaturatedBase(), false);
        // Plain yields the parent hydride name from the first best numbering; otherwise the part's
        // full name is returned.
        return plain ? name : part.getName();
    }
}
