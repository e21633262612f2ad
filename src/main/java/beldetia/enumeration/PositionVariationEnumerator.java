package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Enumerates the positions of one position variation bond: the substituent bound to each atom
 * of the multicenter group in turn; the multicenter atom and group are removed.
 */
class PositionVariationEnumerator extends MolEnumerator {
    private Molecule mol = null;
    private int bond = -1;
    /** Index of the multicenter S-group of the bond. */
    private int sgroup = -1;
    private int count = 0;
    private int index = 0;

    private static MolAtom multicenterAtom(MolBond b) {
        // Atom 1 is returned when it is the multicenter atom; otherwise atom 2 is taken to be it.
        return b.getAtom1().getAtno() == MolAtom.MULTICENTER ? b.getAtom1() : b.getAtom2();
    }

    /** The atoms of the group the substituent may be bound to. */
    private static List<MolAtom> centers(MulticenterSgroup sg) {
        List<MolAtom> l = new ArrayList<MolAtom>();
        for (int i = 0; i < sg.getAtomCount(); i++) {
            MolAtom a = sg.getAtom(i);
            // The central atom and multicenter atoms are not positions. The atoms left, in group
            // order, form the branch list.
            if (a != sg.getCentralAtom() && a.getAtno() != MolAtom.MULTICENTER) {
                l.add(a);
            }
        }
        return l;
    }

    public void setMol(Molecule mol) {
        this.mol = mol;
        bond = -1;
        // Only the first bond with a marked multicenter atom and a group that has positions is
        // taken; the loop stops once bond is set.
        for (int i = 0, n = mol.getBondCount(); i < n && bond == -1; i++) {
            MolBond b = mol.getBond(i);
            if (b.isPositionVariation() && isMarkedAtom(multicenterAtom(b))) {
                MulticenterSgroup sg = mol.findContainingMulticenterSgroup(multicenterAtom(b));
                if (sg != null && centers(sg).size() > 0) {
                    bond = i;
                    sgroup = mol.indexOf(sg);
                    count = centers(sg).size();
                    index = 0;
                }
            }
        }
    }

    protected boolean hasMoreElements0() {
        boolean more = bond != -1 && index < count;
        if (random && numOfEnums - numOfGeneratedEnumerates <= 0) {
            more = false;
        }
        return more;
    }

    protected Molecule nextElement0(boolean isRandom) {
        if (!hasMoreElements0()) {
            return null;
        }
        int idx = isRandom ? getIndexOfBranchToEnumerateFrom() : index++;
        Molecule out = mol.cloneMolecule();
        preventValenceCheck(out);
        MolBond b = out.getBond(bond);
        MolAtom mc = multicenterAtom(b);
        // the group is taken by its index: copies keep the S-group order
        MulticenterSgroup sg = (MulticenterSgroup) out.getSgroup(sgroup);
        MolAtom sub = b.getOtherAtom(mc);
        MolAtom center = centers(sg).get(idx);
        // The bond is removed before the check below, so it is not counted as a use of the
        // multicenter atom.
        out.removeBond(b);
        out.add(new MolBond(sub, center, b.getType()));
        // the multicenter atom goes when no other position variation bond uses it
        boolean used = false;
        for (int i = 0; i < mc.getBondCount(); i++) {
            used |= mc.getBond(i).isPositionVariation();
        }
        if (!used) {
            out.removeSgroup(sg);
            out.removeAtom(mc);
        }
        if (getEnumCodeNeeded()) {
            MolBond ob = mol.getBond(bond);
            // The code reads the source molecule: the 1-based index of the substituent atom and
            // the 1-based position, e.g. "P5:2".
            addMarkushCodeToMolecule(out, "P" + (mol.indexOf(ob.getOtherAtom(multicenterAtom(ob))) + 1) + ":" + (idx + 1));
        }
        return out;
    }

    protected int getBranchIndex() {
        return index;
    }

    protected int getBranchCount() {
        return count;
    }

    protected int getRandomBranchIndex() {
        return (int) (Math.random() * count);
    }

    protected int incrementAndGetBranchIndex() {
        return ++index;
    }
}
