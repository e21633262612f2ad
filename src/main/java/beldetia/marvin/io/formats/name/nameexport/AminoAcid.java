package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * utility class for handling amino acid superatoms.
 */

public class AminoAcid {

    /**
     * Returns true if the given atom represents an amino acid
     */
    static boolean isAminoAcid(MolAtom a) {
        // The name lookup returns null for anything it does not recognise, so a null name means
        // "not an amino acid".
        return getAminoAcidName(a) != null;
    }

    /**
     * Returns true if the given atoms represent a single amino acid
     */
    static boolean isAminoAcid(MolAtom[] atoms) {
        // Only a one-atom selection can count; a longer array is always false, even if every atom
        // is an amino acid.
        return (atoms.length == 1 && isAminoAcid(atoms[0]));
    }

    /**
     * Accepts "D"/"L" prefixed codes ("DAla", "L-Ala" give "D-alanine", "L-alanine") and "Me"
     * prefixed codes ("MeLeu" gives "N-methylleucine"). After a stereo prefix only three
     * characters remain, so the "Me" rule needs at least 5 characters and never combines with it.
     */
    static String getAminoAcidName(MolAtom a) {
        // only pseudo atoms (atno 135) can be amino acids
        if (a.getAtno() != 135) {
            return null;
        }
        String symbol = a.getSymbol();
        if (symbol == null) {
            return null;
        }
        String extraPrefix = null;
        if (symbol.length() == 4 ||
            (symbol.length() == 5 && symbol.charAt(1) == '-')) {
            char stereo = symbol.charAt(0);
            if (stereo == 'D' || stereo == 'L') {
                extraPrefix = stereo + "-";
                symbol = symbol.substring(symbol.length() - 3);
            }
        }
        if (symbol.startsWith("Me") && symbol.length() >= 5) {
            extraPrefix = "N-methyl";
            symbol = symbol.substring(2);
        }
        String name = getAminoAcidName(symbol);
        if (name == null) {
            return null;
        }
        else if (extraPrefix == null) {
            return name;
        }
        else {
            return extraPrefix + name;
        }
    }

    /**
     * Returns name of amino acid with the given three-letter code.
     * E.g. if code is "Ala" (alanine), then "alanine" is returned.
     */
    private static String getAminoAcidName(String code) {
        // The chain compares with ==, which is only correct against the interned literals, so the
        // code must be interned first.
        String ic = code.intern();
        if (ic == "Ala") {
            return "alanine";
        }
        else if (ic == "Arg") {
            return "arginine";
        }
        else if (ic == "Asn") {
            return "asparagine";
        }
        else if (ic == "Asp") {
            return "aspartic acid";
        }
        else if (ic == "Cys") {
            return "cysteine";
        }
        else if (ic == "Gln") {
            return "glutamine";
        }
        else if (ic == "Glu") {
            return "glutamic acid";
        }
        else if (ic == "Gly") {
            return "glycine";
        }
        else if (ic == "His") {
            return "histidine";
        }
        else if (ic == "Ile") {
            return "isoleucine";
        }
        else if (ic == "Leu") {
            return "leucine";
        }
        else if (ic == "Lys") {
            return "lysine";
        }
        else if (ic == "Met") {
            return "methionine";
        }
        else if (ic == "Phe") {
            return "phenylalanine";
        }
        else if (ic == "Pro") {
            return "proline";
        }
        else if (ic == "Ser") {
            return "serine";
        }
        else if (ic == "Thr") {
            return "threonine";
        }
        else if (ic == "Trp") {
            return "tryptophan";
        }
        else if (ic == "Tyr") {
            return "tyrosine";
        }
        else if (ic == "Val") {
            return "valine";
        }
        else if (ic == "5Hyl") {
            return "5-hydroxylysine";
        }
        else if (ic == "3Hyp") {
            return "3-hydroxyproline";
        }
        else if (ic == "4Hyp") {
            return "4-hydroxyproline";
        }
        else if (ic == "Abu") {
            return "2-aminobutyric acid";
        }
        else if (ic == "Aib") {
            return "2-aminoisobutyric acid";
        }
        else if (ic == "Orn") {
            return "ornithine";
        }
        else if (ic == "Sar") {
            return "sarcosine";
        }
        else if (ic == "Thi") {
            return "\u03b2-(2-thienyl)-L-alanine";
        }
        else if (ic == "Nva") {
            return "norvaline";
        }
        else if (ic == "Nle") {
            return "norleucine";
        }
        else if (ic == "aIle") {
            return "alloisoleucine";
        }
        else if (ic == "aThr") {
            return "allothreonine";
        }
        else if (ic == "pGlu") {
            return "pyroglutamic acid";
        }
        return null;
    }

    /**
     * Returns the name of the acyl part of the given amino acid.
     */
    static String acylName(MolAtom pseudo) {
        return acylName(pseudo, null);
    }

    /**
     * Returns the name of the acyl part of an N-substituted amino acid.
     * @param nLigand the atom whose bond crossing the amino acid group is looked up
     */
    static String acylName(MolAtom pseudo, MolAtom nLigand) {
        // With no nLigand, or a carbon or nitrogen across the bond, the ending is plain: "alanine"
        // gives "alanyl". Any other atom is inserted by symbol: across S it gives "alan-S-yl".
        MolAtom connectedHetero = null;
        if (nLigand != null) {
            connectedHetero = findAtomConnectedTo(nLigand, pseudo);
        }
        String name = acylNameStart(pseudo);
        /* Carbon and nitrogen neighbours get the plain 'yl' ending. */
        if (connectedHetero == null || connectedHetero.getAtno() == 6 || connectedHetero.getAtno() == 7) {
            return name + "yl";
        }
        else {
            return name + "-" + connectedHetero.getSymbol() + "-" + "yl";
        }
    }

    /**
     * Returns first part of name of the acyl part of an N-substituted amino acid.
     */
    private static String acylNameStart(MolAtom pseudo) {
        // The pseudo atom must be a recognised amino acid, otherwise name is null and the trimming
        // fails. A "D-", "L-" or "N-methyl" prefix is split off before the special names are tested,
        // and is kept in front of the stem. Trimming:
        // "alanine" gives "alan", "2-aminobutyric acid" gives "2-aminobutyr".
        String name = getAminoAcidName(pseudo);
        String prefix = name.startsWith("N-methyl") ? "N-methyl"
                : (name.startsWith("D-") || name.startsWith("L-")) ? name.substring(0, 2) : "";
        String base = name.substring(prefix.length());
        if (base.equals("cysteine")) {
            return prefix + "cystein";
        }
        else if (base.equals("tryptophan")) {
            return prefix + "tryptoph";
        }
        else if (!base.equals("aspartic acid") && !base.equals("glutamic acid")) {
            if (name.endsWith("ic acid")) {
                return name.substring(0, name.length() - 7);
            }
            else {
                return name.substring(0, name.length() - 3);
            }
        }
        // If the carbon attachment has a carbon neighbour that has a nitrogen neighbour, the link
        // is on the backbone side (alpha); otherwise it is on the side chain (beta for aspartic,
        // gamma for glutamic). Each lookup feeds the next directly, so each must find an atom.
        boolean alpha = findNeighbour(findNeighbour(findCarbonAttachment(((SgroupAtom) pseudo).getSgroup()), 6), 7) != null;
        if (prefix.length() > 0 && !prefix.endsWith("-")) {
            prefix = prefix + "-";
        }
        if (base.equals("aspartic acid")) {
            return prefix + (alpha ? "\u03b1-aspart" : "\u03b2-aspart");
        }
        else {
            return prefix + (alpha ? "\u03b1-glutam" : "\u03b3-glutam");
        }
    }

    /**
     * Returns the other atom of the first bond starting from atom and crossing the same superatom as group
     */
    static MolAtom findAtomConnectedTo(MolAtom atom, MolAtom group) {
        // Both atoms are mapped to the original molecule, since the crossing bonds come from the
        // original superatom group.
        MolAtom a = SubmoleculeBuilder.originalAtom(atom);
        SuperatomSgroup sgroup = ((SgroupAtom) SubmoleculeBuilder.originalAtom(group)).getSgroup();
        boolean expanded = false;
        try {
            // The group is contracted again only if this call expanded it. A group that was
            // already expanded stays so, and the finally block also runs on the early return.
            expanded = sgroup.expand(0); // to enable sgroup.findCrossingBonds()
            MolBond[] bonds = sgroup.findCrossingBonds();
            // Scans from the last crossing bond, so "first" means the highest index that matches.
            for (int i = bonds.length; --i >= 0; ) {
                if (bonds[i].getAtom1() == a) {
                    return bonds[i].getAtom2();
                }
                if (bonds[i].getAtom2() == a) {
                    return bonds[i].getAtom1();
                }
            }
        }
        finally {
            if (expanded) {
                sgroup.contract(0);
            }
        }
        return null;
    }

    /**
     * Returns the carbon atom of an amino acid that is bonded to its R group.
     * Usually it's alpha-C.
     */
    private static MolAtom findCarbonAttachment(SuperatomSgroup sgroup) {
        // look first at attached atoms, it's cheaper
        MolAtom[] attachAtoms = sgroup.getAttachAtoms();
        // Attach atoms are scanned from last to first; the first carbon found wins.
        for (int i = attachAtoms.length; --i >= 0; ) {
            if (attachAtoms[i].getAtno() == 6) {
                return attachAtoms[i];
            }
        }
        // if there's no C in attached atoms, search again in superatom atoms
        int atomCount = sgroup.getAtomCount();
        for (int i = atomCount; --i >= 0; ) {
            MolAtom atom = sgroup.getAtom(i);
            // The fallback accepts only carbons whose attach value is nonzero.
            if (atom.getAtno() == 6 && atom.getAttach() != 0) {
                return atom;
            }
        }
        return null;
    }

    /**
     * Returns the first atom of given type bonded to the given atom,
     * or null, if there's no such atom.
     */
    private static MolAtom findNeighbour(MolAtom a, int atno) {
        for (int i = a.getBondCount(); --i >= 0; ) {
            MolAtom n = a.getLigand(i);
            if (n.getAtno() == atno) {
                return n;
            }
        }
        return null;
    }

    /**
     * Decides whether this pseudo atom is a "pure" amino acid i.e. either
     * there is no atom attached across its carbon attachment, or the attached
     * atom is not a pseudo atom and has no other bonds.
     */
    public static boolean isParentAminoAcid(MolAtom a) {
        if (!isAminoAcid(a)) {
            return false;
        }
        // The cast requires a superatom pseudo atom, which the isAminoAcid check above guarantees
        // by atno 135.
        MolAtom cAtom = findCarbonAttachment(((SgroupAtom) a).getSgroup());
        if (cAtom == null) {
            /*shouldn't happen:*/
            assert false : "An amino acid should always have a carbon attachment point";
            return false;
        }
        MolAtom atomOnN = findAtomConnectedTo(cAtom, a);
        if (atomOnN == null) {
            return true;
        }
        else if (atomOnN.getAtno() != 135 &&
                 atomOnN.getBondCount() == 1) {
            return true;
        }
        else {
            return false;
        }
    }

}
