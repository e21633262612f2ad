package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to indicate wiggly double bond
 */
public class WigglyDoubleBondChecker extends AbstractStructureChecker {

    public WigglyDoubleBondChecker() {
        super(StructureCheckerErrorType.WIGGLY);
    }

    /**
     * It counts all errors and store them in the {@code resultBonds} of
     * {@link StructureCheckerResult} in a list.
     *
     * @param molecule molecule to test. In case of reaction it is the reactant
     * part of the reaction.
     * @return the processed result with the found errors. if there is no error
     * then it returns {@code null}.
     */
    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        // Cleaning runs on a clone so the checked molecule is not changed.
        Molecule wigglyDummy = molecule.cloneMolecule();
        long grinvOld = wigglyDummy.getGrinvCC();
        CleanUtil.setCTCrossedBond(wigglyDummy);
        long grinvNew = wigglyDummy.getGrinvCC();

        // if unchanged no wiggly bond
        if (grinvNew == grinvOld) {
            return null;
        } else {
            List<MolBond> resultBonds = new ArrayList<MolBond>();
            for (int bondIdx = 0; bondIdx < molecule.getBondCount(); bondIdx++) {
                MolBond bond = molecule.getBond(bondIdx);
                // both bits of the 0x30 stereo flag mask set
                if ((bond.getFlags() & MolBond.STEREO1_MASK) == MolBond.WAVY) {
                    resultBonds.add(bond);
                }
            }
            return new DefaultStructureCheckerResult(new ArrayList<MolAtom>(), resultBonds,
                    errorType, molecule, getErrorDescription(resultBonds.size()), getName(),
                    getLocalMenuName(), getHelpText(), getIcon());
        }
    }
}
