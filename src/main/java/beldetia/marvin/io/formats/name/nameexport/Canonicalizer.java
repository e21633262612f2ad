package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * This class is responsible for making Molecule canonical before
 * naming.
 */
public class Canonicalizer {

    /**
     * Shared by all calls. Weak keys let an entry go once its bond is no longer referenced.
     */
    private static Map bondStereo = new WeakHashMap();

    /**
     * Returns 0 if no stereo bond stereo is given between the two atoms, or
     * if they are not connected.
     */
    static int getStereo(MolAtom a1, MolAtom a2) {
        a1 = SubmoleculeBuilder.originalAtom(a1);
        a2 = SubmoleculeBuilder.originalAtom(a2);
        MolBond b = a1.getBondTo(a2);
        Object obj = bondStereo.get(b);
        // A missing entry, including lookup with a null bond, reads as 0.
        if (obj == null) {
            return 0;
        } else {
            return ((Integer) obj).intValue();
        }
    }

    public static Molecule canonicalize(Molecule orig) {
        return canonicalize(orig, false);
    }

    /**
     * Makes canonical the orig molecule. The original molecule won't
     * be altered; a clone is modified and returned.
     *
     * @param orig the molecule to be made canonical
     * @param remH if the H atoms should be implicitized instead of added.
     * @return a new molecule which is canonical for naming.
     */
    static Molecule canonicalize(Molecule orig, boolean remH) {
        // Works on a clone, so the caller's molecule is never changed.
        Molecule result = (Molecule) orig.clone();
        // Hydrogens are added or implicitized only when no amino acid or CoA group was kept.
        if (!handleGroups(result)) {
            if (!remH) {
                // Just hydrogenize if there is no group handled in name
                result.hydrogenize(false);
            } else {
                // detect stereo elements
                int bCount = result.getBondCount();
                for (int i = bCount; --i >= 0; ) {
                    MolBond b = result.getBond(i);
                    int stereo2 = result.getStereo2(result.getBond(i));
                    // The mask keeps the cis, trans and crossed bits; only exactly CIS or TRANS is
                    // recorded.
                    stereo2 = stereo2 & MolBond.STEREO2_MASK;
                    if (stereo2 != 0 && (stereo2 == MolBond.CIS || stereo2 == MolBond.TRANS)) {
                        // Recorded on the clone's bonds before the hydrogens are implicitized.
                        bondStereo.put(b, new Integer(stereo2));
                    }
                }

                // implicitize the hydrogen atoms
                result.implicitizeHydrogens(161);
            }
        }

        // findMesomers raises only single or double bonds, so aromatic bonds must be turned into
        // those first.
        result.dearomatize();
        findMesomers(result);
        canonicalizeZwitterions(result);
        return result;
    }

    /**
     * Contracts the superatom groups that are to be kept and ungroups
     * the other superatom groups.
     *
     * @return true if there was any kept group in the molecule
     */
    private static boolean handleGroups(Molecule mol) {
        boolean hasGroup = false;
        // Runs from the last index, so removing an sgroup by ungrouping does not shift indices
        // still to visit.
        for (int i = mol.getSgroupCount(); --i >= 0; ) {
            if (!(mol.getSgroup(i) instanceof SuperatomSgroup)) {
                // only SuperatomSgroup is group for us
                continue;
            }
            SuperatomSgroup sgroup = (SuperatomSgroup) mol.getSgroup(i);
            SgroupAtom p = (SgroupAtom) sgroup.getSuperAtom();
            if (keepGroup(p)) {
                hasGroup = true;
                sgroup.contract(0);
            } else {
                mol.ungroupSgroup(sgroup);
            }
        }
        return hasGroup;
    }

    static boolean isCoA(MolAtom p) {
        return p.getSymbol().equals("CoA");
    }

    /**
     * Decides whether the atom's group is to be kept in the molecule that
     * is passed to the naming algorithm.
     */
    private static boolean keepGroup(SgroupAtom p) {
        if (AminoAcid.isAminoAcid(p)) {
            return true;
        }
        if (isCoA(p)) {
            return true;
        }
        return false;
    }

    /**
     * Replaces charge separated resonance structures: a non-ring positive atom
     * bonded by a single or double bond to a non-ring negative atom gets a
     * higher order bond and both charges are removed.
     */
    private static void findMesomers(Molecule mol) {
        int atomCount = mol.getAtomCount();
        for (int i = atomCount; --i >= 0; ) {
            MolAtom cAtom = mol.getAtom(i);
            if (cAtom.getCharge() == 1 && !Chem.isRingAtom(cAtom)) {
                for (int j = cAtom.getBondCount(); --j >= 0; ) {
                    MolAtom dAtom = cAtom.getLigand(j);
                    if (dAtom.getCharge() == -1 && !Chem.isRingAtom(dAtom)) {
                        MolBond bond = cAtom.getBond(j);
                        // Single or double bonds only, no radical on either atom, and never a
                        // single N+ to N- bond. Example: a nitro group's N+ and O- single bond
                        // becomes a second N=O.
                        if ((bond.getType() == 1 || bond.getType() == 2) &&
                            !(cAtom.getAtno() == 7 && dAtom.getAtno() == 7 && bond.getType() == 1) &&
                            cAtom.getRadical() == 0 &&
                            dAtom.getRadical() == 0) {
                            bond.setType(bond.getType() + 1);
                            cAtom.setCharge(0);
                            dAtom.setCharge(0);
                            mol.valenceCheck();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Canonicalizes zwitteric structures in mol: a positive O double bonded to
     * an atom that also carries a negative O gets both charges removed.
     */
    private static void canonicalizeZwitterions(Molecule mol) {
        int atomCount = mol.getAtomCount();
        for (int i = atomCount; --i >= 0; ) {
            MolAtom o = mol.getAtom(i);
            // Only a positive oxygen that has exactly one bond, a double one, qualifies. Its
            // neighbour must also carry a negative oxygen: [O+]=C[O-] becomes O=CO with no
            // charges.
            if (o.getAtno() != 8 || o.getCharge() != 1 || o.getBondCount() != 1 ||
                o.getBond(0).getType() != 2) {
                continue;
            }
            MolAtom c = o.getLigand(0);
            for (int j = c.getBondCount(); --j >= 0; ) {
                MolAtom o2 = c.getLigand(j);
                if (o2 == o || o2.getAtno() != 8 || o2.getCharge() != -1) {
                    continue;
                }
                o.setCharge(0);
                o2.setCharge(0);
                mol.valenceCheck();
                break;
            }
        }
    }

}
