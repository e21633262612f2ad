package beldetia.marvin.io.formats.name.nameexport;

/**
 * The characteristic groups named by suffixes that include a carbon atom (acids, amides,
 * nitriles, aldehydes), with their seniority.
 */
class GroupDictionary {

    /** A characteristic group. */
    static class Structure {
        /** The group pattern (carbon first). */
        beldetia.struc.Molecule query;
        /** Whether the group's carbon is part of the parent chain when the group is its suffix. */
        boolean eatCarbon;
        /** Whether the group is always expressed as a suffix of its parent. */
        boolean alwaysParent;
        /** Class in the seniority of suffixes (P-41): 7 acids, 8 anhydrides... */
        final int seniorityClass;
        /**
         * Only the sign matters here: a negative charge puts the group among the anions in
         * juniority().
         */
        final int charge;
        /** Suffix when the carbon is in the chain, suffix when it is not, prefix without its carbon, prefix with it. */
        final String chainSuffix, ringSuffix, prefix, carbonPrefix;

        Structure(String smiles, int seniorityClass, int charge, String chainSuffix, String ringSuffix,
                  String prefix, String carbonPrefix) {
            this.query = Util.moleculeFromSmiles(smiles);
            this.seniorityClass = seniorityClass;
            this.charge = charge;
            this.chainSuffix = chainSuffix;
            this.ringSuffix = ringSuffix;
            this.prefix = prefix;
            this.carbonPrefix = carbonPrefix;
            // Every dictionary entry starts with eatCarbon true. The field is not final and can be
            // changed per entry.
            this.eatCarbon = true;
        }

        /**
         * The juniority of a suffix (lower is more senior): first by the class of the
         * characteristic group (P-41: anions, cations, acids, ..., amines, imines), then by
         * the seniority of its central element, then by its atomic number.
         */
        static int seniority(int groupClass, int elementSeniority, int atno) {
            // Lower means more senior. The class dominates as long as the element term stays under
            // 10000 (fewer than 50 steps of 200), and atno must stay under 200. Negative element
            // seniorities count as 0. Example: class 7, seniority 0, atno 0 gives 70000 +
            // Chem.MAX_SENIORITY * 200.
            return groupClass * 10000 + (Chem.MAX_SENIORITY - Math.max(elementSeniority, 0)) * 200 + atno;
        }

        int juniority() {
            // An anion uses class 4 whatever its seniorityClass. Element and atno terms are 0, so
            // groups of the same class tie.
            return seniority(charge < 0 ? 4 : seniorityClass, 0, 0);
        }
    }

    // P-41 classes used here: 4 anions, 6 cations, 7 acids, 12 amides, 13 nitriles,
    // 14 aldehydes, 15 ketones, 16 alcohols and thiols, 19-20 amines and imines.
    static final Structure CARBOXYLIC_ACID = new Structure("C(=O)O", 7, 0, "oic acid", "carboxylic acid", null, "carboxy");
    /**
     * Listed with class 7, but its charge of -1 ranks it as an anion (class 4) in juniority().
     */
    static final Structure CARBOXYLATE = new Structure("C(=O)[O-]", 7, -1, "oate", "carboxylate", null, "carboxylato");
    static final Structure AMIDE = new Structure("C(=O)N", 12, 0, "amide", "carboxamide", null, "carbamoyl");
    static final Structure NITRILE = new Structure("C#N", 13, 0, "nitrile", "carbonitrile", null, "cyano");
    /**
     * The only entry with a prefix that excludes its carbon ("oxo").
     */
    static final Structure ALDEHYDE = new Structure("C=O", 14, 0, "al", "carbaldehyde", "oxo", "formyl");

    private GroupDictionary() {}
}
