package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports double bonds in rings of fewer than 8 atoms whose stereo, calculated against the
 * neighbouring ring atoms, is 64.
 */
public class DoubleBondStereoErrorChecker extends AbstractStructureChecker {

    public DoubleBondStereoErrorChecker() {
        super(StructureCheckerErrorType.INVALID_STEREO);
    }

    protected StructureCheckerResult check1(Molecule molecule) {
        List<MolBond> wrongStereoDBonds = new ArrayList<MolBond>();
        for (int[] ring : molecule.getSSSR()) {
            // Only rings of fewer than 8 atoms are examined. The bond between the last and the
            // first ring atom is tested too, using a modulo wrap.
            if (ring.length < 8) {
                for(int i = 0; i < ring.length; i++) {
                    MolBond dBond = molecule.getAtom(ring[i]).getBondTo(molecule.getAtom(ring[(i + 1) % ring.length]));
                    // h1 is the ring atom before the bond, wrapping to the last atom when i is 0.
                    // h2 is the one after, using a modulo wrap; for a ring of 6 with i at 4, h2 is
                    // ring[0].
                    MolAtom h1 = i == 0 ? molecule.getAtom(ring[ring.length -1]) : molecule.getAtom(ring[i - 1]);
                    MolAtom h2 = molecule.getAtom(ring[(i + 2) % ring.length]);
                    if (dBond.getType() == MolBond.DOUBLE && dBond.calcStereo2(h1, h2) == 64 &&
                            !wrongStereoDBonds.contains(dBond)) {
                        wrongStereoDBonds.add(dBond);
                    }
                }
            }
        }
        if (wrongStereoDBonds.size() == 0) {
            return null;
        } else {
            return new DefaultStructureCheckerResult(new ArrayList<MolAtom>(), wrongStereoDBonds, errorType, molecule,
                    getErrorDescription(wrongStereoDBonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
        }
    }

}
