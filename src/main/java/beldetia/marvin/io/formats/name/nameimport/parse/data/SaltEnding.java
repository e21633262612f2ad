package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;

/**
 * The anion word of a salt or ester name (e.g. "chloride", "hydrogen sulfate"): the atom is the
 * structure the cation is bonded to or paired with; "hydrogen" in the name keeps a hydrogen on
 * it.
 */
public class SaltEnding extends Suffix {

    private final String atom;
    private final boolean hydro;

    /**
     * The atom string is also passed on as the suffix value, with type SALT.
     */
    public SaltEnding(String atom, String name, LocantList locants, int multiplicity, boolean hydro) {
        super(atom, locants, multiplicity, SALT, 1);
        this.atom = atom;
        this.hydro = hydro;
        setName(name);
    }

    public String getAtom() {
        return atom;
    }

    public boolean hasHydro() {
        return hydro;
    }

    public Suffix cloneSuffix() {
        // The clone keeps atom, name, locant, multiplicity and hydro, and the radical is then
        // copied from this instance.
        SaltEnding s = new SaltEnding(atom, name, locant, multiplicity, hydro);
        s.setRadical(radical);
        return s;
    }
}
