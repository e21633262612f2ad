package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * Rings and ring systems with retained names (benzene, pyridine, naphthalene, ...): each a
 * query structure whose atom aliases hold the locants of the retained numbering. Larger
 * systems come first, so they claim their rings before their parts do.
 */
class Dictionary {

    /** A retained ring: its query and name. */
    static class Structure {
        Molecule query;
        boolean ignoreBondType;
        /** Not to be used for a fully saturated structure. */
        boolean notSaturated;
        private final String name;

        /**
         * @param smiles the ring, aromatic
         * @param locants the locant of each SMILES atom, in SMILES order
         */
        Structure(String smiles, String locants, String name) {
            this.query = Util.moleculeFromSmiles(smiles);
            String[] l = locants.split(",");
            for (int i = 0; i < l.length; i++) {
                query.getAtom(i).setAliasstr(l[i]);
            }
            this.name = name;
            this.notSaturated = true;
        }

        /** The name of the match; a retained ring has one name whatever the match. */
        String getName(Molecule mol, int[] match) {
            return name;
        }
    }

    Structure[] structures = {
        new Structure("c1ccc2cc3ccccc3cc2c1", "2,3,4,4a,10,10a,5,6,7,8,8a,9,9a,1", "anthracene"),
        new Structure("c1ccc2c(c1)ccc1ccccc12", "2,3,4,4a,10a,1,10,9,8a,8,7,6,5,4b", "phenanthrene"),
        new Structure("c1ccc2ncccc2c1", "6,7,8,8a,1,2,3,4,4a,5", "quinoline"),
        new Structure("c1ccc2ccccc2c1", "2,3,4,4a,5,6,7,8,8a,1", "naphthalene"),
        new Structure("c1ccc2[nH]ccc2c1", "5,6,7,7a,1,2,3,3a,4", "1H-indole"),
        new Structure("c1ccncc1", "4,5,6,1,2,3", "pyridine"),
        new Structure("c1ccoc1", "3,4,5,1,2", "furan"),
        new Structure("c1ccsc1", "3,4,5,1,2", "thiophene"),
        new Structure("c1cc[nH]c1", "3,4,5,1,2", "1H-pyrrole"),
        new Structure("c1ccccc1", "1,2,3,4,5,6", "benzene"),
    };
}
