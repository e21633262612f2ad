/*
 * Checker result that also carries the Sgroups involved in the problem, read back through
 * getSgroups. It defines no equality of its own, so two results that differ only in their groups
 * compare equal.
 */
package beldetia.checkers.result;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class SgroupCheckerResult extends DefaultStructureCheckerResult {

    /**
     * The constructor always replaces this empty list with its argument as given, which may be
     * null.
     */
    private List<Sgroup> groups = new ArrayList<Sgroup>();

    public SgroupCheckerResult(List<MolAtom> atoms,
                               List<MolBond> bonds,
                               StructureCheckerErrorType type,
                               Molecule molecule,
                               String description,
                               List<Sgroup> groups,
                               String name,
                               String localMenuName,
                               String helpText,
                               Icon icon) {
        super(atoms, bonds, type, molecule, description, name, localMenuName, helpText, icon);
        this.groups = groups;
    }

    public List<Sgroup> getSgroups() {
        return groups;
    }

}
