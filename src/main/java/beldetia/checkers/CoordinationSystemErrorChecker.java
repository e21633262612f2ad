/*
 * Finds multicenter S-groups whose central atom is wired inconsistently and reports the offending
 * bonds of the first such group. For each MulticenterSgroup it collects three kinds of bond: bonds
 * from the central atom straight to group atoms, coordination bonds from the central atom to a
 * multicenter atom, and, for a coordination bond to an atom outside the group, any
 * non-coordination bond from that atom into the group. The scan stops at the first group that
 * yields bonds, so later groups are not examined in the same call.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CoordinationSystemErrorChecker extends AbstractStructureChecker {

    public CoordinationSystemErrorChecker() {
        super(StructureCheckerErrorType.INVALID_COORD_SYSTEM);
    }

    protected StructureCheckerResult check1(Molecule molecule) {
        for (int i = 0; i < molecule.getSgroupCount(); i++) {
            // A fresh list for each S-group, so a result holds bonds of one group only; a group
            // that is not multicenter leaves it empty and the loop moves on.
            List<MolBond> wrongBonds = new ArrayList<MolBond>();
            if (molecule.getSgroup(i) instanceof MulticenterSgroup) {
                MulticenterSgroup sg = (MulticenterSgroup)molecule.getSgroup(i);
                MolAtom centralAtom = sg.getCentralAtom();
                List<MolAtom> circleAtoms = Arrays.asList(sg.getAtomArray());
                for (int j = 0; j < sg.getAtomCount(); j++) {
                    // Any direct bond between the central atom and a group atom is reported,
                    // whatever its type.
                    MolBond validBond = centralAtom.getBondTo(sg.getAtom(j));
                    if (validBond != null) {
                        wrongBonds.add(validBond);
                    }
                }
                for (int j = 0; j < centralAtom.getBondCount(); j++) {
                    MolBond bond = centralAtom.getBond(j);
                    if (bond.getType() == MolBond.COORDINATION) {
                        MolAtom a2 = bond.getOtherAtom(centralAtom);
                        // A coordination bond that ends on a multicenter atom is reported as it
                        // stands.
                        if (a2.getAtno() == MolAtom.MULTICENTER) {
                            wrongBonds.add(bond);
                        } else {
                            // For a coordination partner outside the group, its ordinary bonds to
                            // group atoms are reported; its coordination bonds to them are left
                            // alone.
                            if (!circleAtoms.contains(a2)) {
                                for (MolAtom neighbour : circleAtoms) {
                                    MolBond wrongBond = a2.getBondTo(neighbour);
                                    if (wrongBond != null && wrongBond.getType() != MolBond.COORDINATION) {
                                        wrongBonds.add(wrongBond);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Returns from inside the loop on the first group with findings; the null below means
            // that no group had any.
            if (wrongBonds.size() > 0) {
                return new DefaultStructureCheckerResult(new ArrayList<MolAtom>(), wrongBonds, errorType, molecule,
                        getErrorDescription(wrongBonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
            }
        }
        return null;
    }

}
