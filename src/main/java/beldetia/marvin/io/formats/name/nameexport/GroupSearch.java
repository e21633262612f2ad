package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Finds the characteristic groups of the dictionary on an atom of the named molecule.
 */
class GroupSearch {
    /** Lookups made while naming the current molecule (reset by NamingCentral). */
    static int calls;

    private GroupSearch() {}

    /**
     * The dictionary group whose carbon is the given atom: the carbon must be outside rings
     * and carry exactly the group's terminal heteroatoms (and hydrogens) besides its one other
     * neighbour. Returns null if none matches.
     */
    static GroupDictionary.Structure find(MolAtom carbon) {
        // Counts every lookup, including atoms rejected at once.
        calls++;
        // Ring carbons and charged carbons never match any group.
        if (carbon.getAtno() != 6 || Chem.isRingAtom(carbon) || carbon.getCharge() != 0) {
            return null;
        }
        int dO = 0, sO = 0, dN = 0, sN = 0, tN = 0, oMinus = 0, others = 0;
        // Hydrogens are skipped, so explicit and implicit hydrogens give the same result.
        for (int i = carbon.getBondCount(); --i >= 0;) {
            MolAtom l = carbon.getLigand(i);
            MolBond b = carbon.getBond(i);
            if (l.getAtno() == 1) {
                continue;
            }
            // A heteroatom counts only when the carbon is its sole heavy neighbour. An ester or
            // ether oxygen falls to "others".
            boolean terminal = heavyDegree(l) == 1;
            if (terminal && l.getAtno() == 8 && b.getType() == 2 && l.getCharge() == 0) {
                dO++;
            } else if (terminal && l.getAtno() == 8 && b.getType() == 1 && l.getCharge() <= 0) {
                sO++;
                if (l.getCharge() < 0) {
                    oMinus++;
                }
            } else if (terminal && l.getAtno() == 7 && b.getType() == 3 && l.getCharge() == 0) {
                tN++;
            } else if (terminal && l.getAtno() == 7 && b.getType() == 1 && l.getCharge() == 0) {
                sN++;
            } else if (terminal && l.getAtno() == 7 && b.getType() == 2) {
                dN++;
            } else {
                others++;
            }
        }
        // One extra heavy neighbour (the attachment) is allowed, and none is too. Two or more rule
        // out every group, so a ketone carbon never matches.
        if (others > 1) {
            return null;
        }
        if (dO == 1 && sO == 1 && sN == 0 && tN == 0 && dN == 0) {
            return oMinus > 0 ? GroupDictionary.CARBOXYLATE : GroupDictionary.CARBOXYLIC_ACID;
        }
        if (dO == 1 && sN == 1 && sO == 0 && tN == 0 && dN == 0) {
            return GroupDictionary.AMIDE;
        }
        if (tN == 1 && dO + sO + sN + dN == 0) {
            return GroupDictionary.NITRILE;
        }
        // At least one non-isotope hydrogen is required, so C=O with no hydrogen and one other
        // neighbour returns null.
        if (dO == 1 && sO + sN + tN + dN == 0 && Chem.getNonIsotopeHCount(carbon) >= 1) {
            return GroupDictionary.ALDEHYDE;
        }
        return null;
    }

    static int heavyDegree(MolAtom a) {
        int n = 0;
        for (int i = a.getBondCount(); --i >= 0;) {
            if (a.getLigand(i).getAtno() != 1) {
                n++;
            }
        }
        return n;
    }
}
