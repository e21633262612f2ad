package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.ArrayList;

/**
 * A characteristic group (-OH, =O, -NH2, halogen, -COOH, ...) attached to a parent at its
 * root atom; it is cited as a suffix of the parent or as a prefix.
 */
abstract class CharacteristicGroup extends Part {
    /** The dictionary group, null for one-atom groups. */
    GroupDictionary.Structure group;
    /** Whether the group's carbon belongs to the parent (-oic acid) or to the group (-carboxylic acid). */
    boolean eatCarbon;
    /** The bond from the parent's root atom into the group. */
    MolBond rootBond;
    /** Parts attached to the group itself (N-substituents). */
    ArrayList<Part> groupSubstituents;

    CharacteristicGroup(MolAtom root) {
        super(root);
    }

    void setRootBond(MolBond b) {
        rootBond = b;
    }

    /** The order of the bond to the parent: 1 for -OH, 2 for =O. */
    int getType() {
        // Without a root bond (a Dictionary group with no parent atom), the group reads as singly
        // bonded.
        return rootBond == null ? 1 : rootBond.getType();
    }

    /** The prefix form of the group (hydroxy, oxo, chloro). */
    abstract String getPrefixNameEnd();

    /** The suffix form of the group (ol, one, amine). */
    abstract String getSuffixName();

    /** The name of the group as a parent hydride of its own. */
    abstract String getParentName();

    @Override
    String getName() {
        return substituents(getPrefixNameEnd(), true, true);
    }

    boolean isKetone() {
        return false;
    }

    @Override
    boolean isAmine() {
        return false;
    }

    /** A =O (or =S ...) on an atom that cannot carry a ketone suffix (not a carbon). */
    boolean isNonSuffixKetone() {
        // A group with no root atom also counts as not on carbon.
        return isKetone() && (root == null || root.getAtno() != 6);
    }

    @Override
    int suffixJuniority() {
        // One-atom groups have no dictionary group and get -1.
        return group == null ? -1 : group.juniority();
    }

    @Override
    void addSubstituent(Part p, int locant) {
        p.setParent(this);
        // The list is created on the first substituent, so null means the group has none.
        if (groupSubstituents == null) {
            groupSubstituents = new ArrayList<Part>();
        }
        groupSubstituents.add(p);
    }

    /**
     * Puts the substituents of the group itself in front of its name, with the group's
     * heteroatom as locant (N-methyl...amine).
     *
     * @param brackets whether a substituted prefix name goes in parentheses
     * @param asPrefix whether the name is used as a prefix
     */
    String substituents(String name, boolean brackets, boolean asPrefix) {
        if (groupSubstituents == null || groupSubstituents.isEmpty()) {
            return name;
        }
        StringBuffer sb = new StringBuffer();
        // The locant symbol is N when radical is null. For one substituent whose prefix name is
        // methyl, "amine" becomes "N-methylamine".
        String sym = radical == null ? "N" : radical.getSymbol();
        for (Part p : groupSubstituents) {
            sb.append(sym).append('-').append(p.getPrefixName());
        }
        sb.append(name);
        // Parentheses are added only when the name is a prefix and brackets are asked for.
        return brackets && asPrefix ? "(" + sb + ")" : sb.toString();
    }

    /**
     * A group of the dictionary (acid, amide, nitrile, aldehyde) on a carbon atom; with
     * eatCarbon the carbon is counted in the parent chain.
     */
    static class Dictionary extends CharacteristicGroup {
        /** The group's carbon (in the named molecule). */
        final MolAtom carbon;

        Dictionary(MolAtom carbon, MolAtom parentAtom, GroupDictionary.Structure g, boolean eatCarbon) {
            super(parentAtom);
            this.carbon = carbon;
            this.group = g;
            this.eatCarbon = eatCarbon;
            if (parentAtom != null) {
                // The root bond runs from the parent atom to the group's carbon. With no parent
                // atom it stays null and getType gives 1.
                setRootBond(parentAtom.getBondTo(carbon));
            }
        }

        @Override
        String getPrefixNameEnd() {
            // Without eatCarbon the carbon belongs to the prefix (carbonPrefix); with it, the
            // group's own prefix is used.
            if (!eatCarbon) {
                return group.carbonPrefix;
            }
            if (group.prefix == null) {
                // A group with no prefix form fails the naming instead of producing a name without
                // it.
                throw new IUPACNamer.UnsupportedError("No prefix for " + group.chainSuffix);
            }
            return group.prefix;
        }

        @Override
        String getSuffixName() {
            // The choice follows eatCarbon: the chain suffix (-oic acid) or the ring suffix
            // (-carboxylic acid).
            return eatCarbon ? group.chainSuffix : group.ringSuffix;
        }

        @Override
        String getParentName() {
            return getSuffixName();
        }

        @Override
        int getCharge() {
            return group.charge;
        }
    }
}
