/*
 * Holds a dictionary of special structures, each with a query molecule parsed from a SMILES
 * string; the dictionary has one entry, Ferrocene.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

public class SpecialPart {
    static SpecialPart[] dictionary = {new Ferrocene()};
    Molecule query;

    SpecialPart(String smiles) {
        this.query = Util.moleculeFromSmiles(smiles);
    }

    public static void find(Molecule mol) {
    }

    static class Ferrocene extends SpecialPart {
        Ferrocene() {
            super("*[#23,#24,#26,#27,#28,#44,#76]*.[#6]-c1cccc1.[#6]-c1cccc1 |m:0:4.5.6.7.8,2:10.11.12.13.14,COORDINATE:0.0,1.1|");
        }
    }
}
