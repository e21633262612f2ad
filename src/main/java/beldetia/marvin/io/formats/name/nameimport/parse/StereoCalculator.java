package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.calculations.TopologyAnalyser;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import java.util.ArrayList;

/**
 * Puts the stereo descriptors of a name (R/S, E/Z) on the built molecule.
 */
public class StereoCalculator {

    private StereoCalculator() {}

    /**
     * Tells whether the R/S descriptors of the name can be placed one to one on the chiral
     * centres of the molecule: their counts are equal and nonzero.
     */
    public static boolean isChiralDataFit(Molecule mol, ArrayList<Structure.StereoInfo> stereoData) {
        // Counts the R/S descriptors. Any E/Z or other descriptor in the list makes the data
        // unfit, because rs then differs from the list size.
        int rs = 0;
        for (Structure.StereoInfo info : stereoData) {
            int s = info.getStereoData().getStereoData();
            if (s == StereoNumber.STEREO_R || s == StereoNumber.STEREO_S) {
                ++rs;
            }
        }
        if (rs == 0 || rs != stereoData.size()) {
            return false;
        }
        // The data also fits only if the molecule has exactly as many chiral centres as there are
        // descriptors. A new analyser is built on each call.
        TopologyAnalyser ta = new TopologyAnalyser();
        ta.setMolecule(mol);
        return ta.chiralCenters().length == rs;
    }

    /**
     * Sets R or S on the atom.
     *
     * @return false if the atom is no stereo centre or the value is not R/S
     */
    public static boolean setAtomStereo(Molecule mol, int idx, int stereo) {
        // Only R or S gets through, and the molecule's own result decides whether the atom accepts
        // it.
        if (stereo != StereoConstants.CHIRALITY_R && stereo != StereoConstants.CHIRALITY_S) {
            return false;
        }
        return mol.setChirality(idx, stereo);
    }

    /**
     * Sets E or Z on the double bond. The bond's cis/trans flag refers to the first ligands of
     * its two atoms; E/Z refer to the ligands of higher priority (higher atomic number, then more
     * heavy neighbours), so the flag is flipped when exactly one end's priority ligand is not its
     * first ligand.
     */
    public static void setBondStereo(Molecule mol, MolBond bond, int stereo) {
        if (stereo != StereoNumber.STEREO_E && stereo != StereoNumber.STEREO_Z) {
            return;
        }
        // The bond is read as 1-2=3-4: a2 and a3 are the double-bond atoms, and ref/pri are their
        // outer ligands.
        MolAtom a2 = bond.getAtom1();
        MolAtom a3 = bond.getAtom2();
        MolAtom ref1 = firstLigand(a2, a3);
        MolAtom ref4 = firstLigand(a3, a2);
        MolAtom pri1 = priorityLigand(a2, a3);
        MolAtom pri4 = priorityLigand(a3, a2);
        // An end whose only neighbour is the other bond atom cannot carry E/Z, so the bond is left
        // unchanged.
        if (ref1 == null || ref4 == null) {
            return;
        }
        boolean trans = stereo == StereoNumber.STEREO_E;
        // If both ends' priority ligands differ from their first ligands, the two swaps cancel and
        // E stays TRANS. If only one end differs, E becomes CIS.
        if ((pri1 != ref1) != (pri4 != ref4)) {
            trans = !trans;
        }
        // Only the bits under CTUMASK are replaced, and the other bond flags are kept.
        bond.setFlags(trans ? StereoConstants.TRANS : StereoConstants.CIS, StereoConstants.CTUMASK);
    }

    private static MolAtom firstLigand(MolAtom a, MolAtom other) {
        for (int i = 0; i < a.getBondCount(); ++i) {
            MolAtom l = a.getLigand(i);
            if (l != other) {
                return l;
            }
        }
        return null;
    }

    private static MolAtom priorityLigand(MolAtom a, MolAtom other) {
        MolAtom best = null;
        for (int i = 0; i < a.getBondCount(); ++i) {
            MolAtom l = a.getLigand(i);
            if (l == other) {
                continue;
            }
            // The strict comparison keeps the earlier ligand on a tie, so two equal ligands leave
            // pri equal to ref and cause no flip.
            if (best == null || compare(l, best) > 0) {
                best = l;
            }
        }
        return best;
    }

    /**
     * A tie in atomic number is broken by the sum of the neighbours' atomic numbers. The sum
     * includes the double-bond atom the comparison started from.
     */
    private static int compare(MolAtom x, MolAtom y) {
        if (x.getAtno() != y.getAtno()) {
            return x.getAtno() - y.getAtno();
        }
        int sx = 0, sy = 0;
        for (int i = 0; i < x.getBondCount(); ++i) sx += x.getLigand(i).getAtno();
        for (int i = 0; i < y.getBondCount(); ++i) sy += y.getLigand(i).getAtno();
        return sx - sy;
    }
}
