package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

/**
 * Atom comparator on the data S-groups of a field: the data attached to a
 * query atom and to a target atom by data S-groups of the given field name
 * are compared.
 * Mode 0 ignores the data, mode 1 needs the target atom to carry the query
 * atom's data where the query atom has some, mode 2 needs the same data on
 * both (or none on either).
 */
public class DataSgroupComparator extends MolComparator {
    private final int mode;
    private final String fieldName;

    /**
     * @param mode 0, 1 or 2 (see the class comment)
     * @param fieldName the data field name
     */
    public DataSgroupComparator(int mode, String fieldName) {
        // Any mode other than 0, 1 or 2 is rejected here, so compareAtoms only sees valid modes.
        if (mode < 0 || mode > 2) {
            throw new IllegalArgumentException("Invalid data S-group comparison mode: " + mode);
        }
        this.mode = mode;
        this.fieldName = fieldName;
    }

    @Override
    public boolean compareAtoms(int queryAtom, int targetAtom) {
        if (mode == 0) {
            return true;
        }
        // The atom indexes are mapped back to the original atoms before their S-groups are looked
        // up.
        String q = dataOf(query, sub.atoms[getOrigQueryAtom(queryAtom)]);
        String t = dataOf(target, atoms[getOrigTargetAtom(targetAtom)]);
        // With no query data, mode 1 always matches. Mode 2 matches only if the target atom has no
        // data either.
        if (q == null) {
            return mode == 1 || t == null;
        }
        // The query atom has data, so a target atom without data never matches.
        return q.equals(t);
    }

    /** The data of the field on the atom, null if none. */
    private String dataOf(Molecule m, MolAtom a) {
        // A missing molecule counts as having no data.
        if (m == null) {
            return null;
        }
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            // The first S-group of the field wins. Field names are compared ignoring case.
            if (sg instanceof DataSgroup && sg.hasAtom(a)
                && fieldName.equalsIgnoreCase(((DataSgroup) sg).getFieldName())) {
                String d = ((DataSgroup) sg).getData();
                // Null data becomes "", so a group without data still differs from having no
                // group.
                return d == null ? "" : d.trim();
            }
        }
        return null;
    }
}
