package beldetia.enumeration;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.IntRange;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

/**
 * Counts the molecules a generic (Markush) structure stands for: an R-atom counts the sum of
 * the counts of its R-group members, an atom list its elements, a bond list its bond types, a
 * position variation bond its positions, a link node and a repeating unit the sum over their
 * repetitions of the count of the repeated part raised to the repetition. Separate features
 * multiply.
 */
public class ExpansionCounter {
    /** Nesting depth of R-group definitions taken as a recursive definition. */
    private static final int MAX_DEPTH = 32;

    private Molecule mol = null;
    private RgMolecule rgmol = null;
    private boolean enumHomology = false;

    public ExpansionCounter() {
    }

    /** Sets the structure to count. */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
        // Only an RgMolecule carries R-group definitions. For any other molecule, R-atoms count as
        // one choice.
        rgmol = (mol instanceof RgMolecule) ? (RgMolecule) mol : null;
    }

    /** Sets whether homology groups are enumerated (they count one each either way here). */
    public void setEnumerateHomology(boolean b) {
        enumHomology = b;
    }

    /**
     * Counts all the expansions of the structure.
     * @throws ExpansionException if an R-group definition refers to itself
     */
    public BigInteger countExpansionsLarge() throws ExpansionException {
        // For an RgMolecule, counting starts at the root. Members reached through R-atoms are
        // counted one level deeper.
        return count(rgmol != null ? rgmol.getRoot() : mol, 0);
    }

    /**
     * Counts the expansions of each member of the R-group of an R-atom.
     * @param atomIndex index of the R-atom in the structure
     * @return the count of each member, in member order
     * @throws ExpansionException if the atom is no defined R-atom or a definition is recursive
     */
    public BigInteger[] countExpansionsInRgroupMemberNodesLarge(int atomIndex)
            throws ExpansionException {
        if (rgmol == null) {
            throw new ExpansionException("The structure has no R-group definitions.");
        }
        MolAtom a = rgmol.getAtom(atomIndex);
        int ri = a.getAtno() == MolAtom.RGROUP ? rgmol.findRgroupIndex(a.getRgroup()) : -1;
        if (ri < 0) {
            throw new ExpansionException("Atom " + (atomIndex + 1) + " is no defined R-atom.");
        }
        BigInteger[] counts = new BigInteger[rgmol.getRgroupMemberCount(ri)];
        for (int i = 0; i < counts.length; i++) {
            // Members are counted at depth 1, as if reached from the root.
            counts[i] = count(rgmol.getRgroupMember(ri, i), 1);
        }
        return counts;
    }

    /**
     * Counts the expansions of one copy of the inside of a repeating unit.
     * @param sgroupIndex index of the repeating unit S-group
     * @throws ExpansionException if a definition is recursive
     */
    public BigInteger countRepUnitChildrenExpansionsLarge(int sgroupIndex) throws ExpansionException {
        Sgroup sg = mol.getSgroup(sgroupIndex);
        BigInteger c = BigInteger.ONE;
        for (int i = 0; i < sg.getAtomCount(); i++) {
            // Only the atoms of the unit multiply here. Bonds inside the unit are not counted.
            // Depth starts at 0, so recursion is still caught after MAX_DEPTH nested levels.
            c = c.multiply(countAtom(sg.getAtom(i), 0));
        }
        return c;
    }

    private BigInteger count(Molecule g, int depth) throws ExpansionException {
        // Depth grows by one per R-group nesting. More than 32 levels is taken as a definition
        // that refers to itself.
        if (depth > MAX_DEPTH) {
            throw new ExpansionException("Recursive R-group definition.");
        }
        BigInteger c = BigInteger.ONE;
        // Atoms of a repeating unit are counted inside the unit's sum of powers. They are
        // collected here so the atom loop below skips them and does not count them twice.
        Set<MolAtom> inUnits = new HashSet<MolAtom>();
        for (int i = 0; i < g.getSgroupCount(); i++) {
            Sgroup sg = g.getSgroup(i);
            // Polymer S-groups are not expanded. Their atoms count as ordinary atoms in the loop
            // below.
            if (sg instanceof RepeatingUnitSgroup && !PolymerUtil.isPolymerSgroup(sg)) {
                BigInteger inner = BigInteger.ONE;
                for (int j = 0; j < sg.getAtomCount(); j++) {
                    inner = inner.multiply(countAtom(sg.getAtom(j), depth));
                    inUnits.add(sg.getAtom(j));
                }
                // For example, an inner count of 2 with subscript "1-3" gives 2 + 4 + 8 = 14. At
                // most MAX_ENUM_COUNT repetitions are summed.
                c = c.multiply(sumOfPowers(inner, new IntRange(sg.getSubscript()), ExpansionUtil.MAX_ENUM_COUNT));
            }
        }
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            if (inUnits.contains(a)) {
                continue;
            }
            BigInteger ca = countAtom(a, depth);
            // Only a link node with both outer bonds set is repeated. Any other link node counts
            // as the atom alone.
            if (a.isLinkNode() && a.getLinkNodeOuterAtom(0) >= 0 && a.getLinkNodeOuterAtom(1) >= 0) {
                // The minimum is at least 1 and the maximum is never below it. For example, min 0
                // and max 3 give "1-3", and min 4 and max 2 give "4-4".
                int min = Math.max(1, a.getMinRepetitions());
                IntRange r = new IntRange(min + "-" + Math.max(min, a.getMaxRepetitions()));
                ca = sumOfPowers(ca, r, Integer.MAX_VALUE);
            }
            c = c.multiply(ca);
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            MolBond b = g.getBond(i);
            if (b.isPositionVariation()) {
                // The multicenter end of the bond names the group. Its positions are the group
                // atoms other than the central atom and multicenter atoms.
                MolAtom mc = b.getAtom1().getAtno() == MolAtom.MULTICENTER ? b.getAtom1() : b.getAtom2();
                MulticenterSgroup sg = g.findContainingMulticenterSgroup(mc);
                int n = 0;
                for (int j = 0; sg != null && j < sg.getAtomCount(); j++) {
                    MolAtom a = sg.getAtom(j);
                    if (a != sg.getCentralAtom() && a.getAtno() != MolAtom.MULTICENTER) {
                        n++;
                    }
                }
                // At least 1, so a missing or empty group does not zero the whole product.
                c = c.multiply(BigInteger.valueOf(Math.max(1, n)));
            } else if (b.isQuery() && b.getType() < ExpansionUtil.BOND_TYPES.length) {
                c = c.multiply(BigInteger.valueOf(ExpansionUtil.BOND_TYPES[b.getType()].length));
            }
        }
        return c;
    }

    /** The count of the choices of one atom (R-atom, atom list). */
    private BigInteger countAtom(MolAtom a, int depth) throws ExpansionException {
        if (a.getAtno() == MolAtom.LIST) {
            int[] l = a.getList();
            // A null or empty list counts as one choice, which keeps the product nonzero.
            return BigInteger.valueOf(l == null || l.length == 0 ? 1 : l.length);
        }
        if (a.getAtno() == MolAtom.RGROUP && rgmol != null) {
            int ri = rgmol.findRgroupIndex(a.getRgroup());
            int n = ri < 0 ? 0 : rgmol.getRgroupMemberCount(ri);
            // An undefined or empty R-group counts as one choice, which keeps the product nonzero.
            if (n == 0) {
                return BigInteger.ONE;
            }
            BigInteger s = BigInteger.ZERO;
            for (int i = 0; i < n; i++) {
                // Members are alternatives, so their counts add. Features inside one member
                // multiply in the nested count.
                s = s.add(count(rgmol.getRgroupMember(ri, i), depth + 1));
            }
            return s;
        }
        return BigInteger.ONE;
    }

    /** Sum of base^r over the repetitions r of the range (at most maxCount of them). */
    private static BigInteger sumOfPowers(BigInteger base, IntRange r, int maxCount) {
        r.setMaxCount(maxCount);
        BigInteger s = BigInteger.ZERO;
        while (r.hasNext()) {
            s = s.add(base.pow(r.next()));
        }
        // An empty range gives 1 instead of 0, so the feature does not wipe out the product it
        // joins.
        return s.signum() == 0 ? BigInteger.ONE : s;
    }
}
