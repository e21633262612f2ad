package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

/**
 * A halogen atom on a parent: always cited as a prefix (fluoro, chloro, bromo, iodo).
 */
class Halogen extends SimpleGroup {

    Halogen(MolAtom parent, MolAtom atom) {
        // Without a parent, the halogen's first ligand is taken as the parent.
        super(parent == null ? atom.getLigand(0) : parent, atom);
    }

    @Override
    String getPrefixNameEnd() {
        switch (atno) {
            case 9: return "fluoro";
            case 17: return "chloro";
            case 35: return "bromo";
            case 53: return "iodo";
            case 85: return "astato";
            // java.lang.Error, not IUPACNamer.Error, so the Exception catches in generateName do
            // not handle it.
            default: throw new Error("Not a halogen: #" + atno);
        }
    }

    @Override
    int suffixJuniority() {
        return -1;
    }

    @Override
    boolean isAmine() {
        return false;
    }
}
