package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Creates the enumerators of the generic features selected by its flags. This factory handles
 * link nodes ({@link #LINK_NODE}: the atom repeated from its minimum to its maximum count between
 * its two outer atoms; substituents of the link atom stay on its first copy) and position
 * variation bonds ({@link #POSITION_VARIATION}: the substituent bound to each atom of its
 * multicenter group in turn). The molecules are given in order of the choices, the last feature
 * changing fastest.
 */
public class EnumeratorFactory {
    /** Enumerate link nodes. */
    public static final int LINK_NODE = 1;
    /** Enumerate position variation bonds. */
    public static final int POSITION_VARIATION = 2048;

    private final int features;

    /**
     * @param features LINK_NODE | POSITION_VARIATION bits
     */
    public EnumeratorFactory(int features) {
        this.features = features;
    }

    /** Creates the enumerator of a molecule. */
    public MolEnumerator createEnumerator(Molecule mol) {
        return new ChoiceEnumerator(mol, features);
    }

    /**
     * Enumerates every combination of the link node counts and position variation centers.
     */
    private static class ChoiceEnumerator extends MolEnumerator {
        private final Molecule mol;
        /** Link node atom indexes. */
        private final List<Integer> linkAtoms = new ArrayList<Integer>();
        /** Position variation bond indexes. */
        private final List<Integer> posVarBonds = new ArrayList<Integer>();
        /** Number of choices of each feature (link nodes first). */
        private final int[] sizes;
        private final int[] current;
        private boolean more = true;
        private final Random random = new Random();

        ChoiceEnumerator(Molecule mol, int features) {
            this.mol = mol;
            List<Integer> sz = new ArrayList<Integer>();
            if ((features & LINK_NODE) != 0) {
                for (int i = 0; i < mol.getAtomCount(); i++) {
                    MolAtom a = mol.getAtom(i);
                    if (a.isLinkNode()) {
                        linkAtoms.add(i);
                        int min = Math.max(1, a.getMinRepetitions());
                        sz.add(Math.max(1, a.getMaxRepetitions() - min + 1));
                    }
                }
            }
            if ((features & POSITION_VARIATION) != 0) {
                for (int i = 0; i < mol.getBondCount(); i++) {
                    MolBond b = mol.getBond(i);
                    MulticenterSgroup sg = b.isPositionVariation() ? multicenterOf(mol, b) : null;
                    if (sg != null) {
                        posVarBonds.add(i);
                        sz.add(Math.max(1, centers(sg).size()));
                    }
                }
            }
            sizes = new int[sz.size()];
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = sz.get(i);
            }
            current = new int[sizes.length];
        }

        private static MolAtom multicenterAtom(MolBond b) {
            return b.getAtom1().getAtno() == MolAtom.MULTICENTER ? b.getAtom1() : b.getAtom2();
        }

        private static MulticenterSgroup multicenterOf(Molecule m, MolBond b) {
            return m.findContainingMulticenterSgroup(multicenterAtom(b));
        }

        private static List<MolAtom> centers(MulticenterSgroup sg) {
            List<MolAtom> l = new ArrayList<MolAtom>();
            for (int i = 0; i < sg.getAtomCount(); i++) {
                MolAtom a = sg.getAtom(i);
                if (a != sg.getCentralAtom()) {
                    l.add(a);
                }
            }
            return l;
        }

        public boolean hasMoreElements0() {
            return more;
        }

        public Molecule nextElement0(boolean rnd) {
            int[] choice = current.clone();
            if (rnd) {
                for (int i = 0; i < choice.length; i++) {
                    choice[i] = random.nextInt(sizes[i]);
                }
            } else {
                int k = current.length - 1;
                while (k >= 0 && ++current[k] == sizes[k]) {
                    current[k] = 0;
                    k--;
                }
                more = k >= 0;
            }
            return build(choice);
        }

        private Molecule build(int[] choice) {
            Molecule m = mol.cloneMolecule();
            MolAtom[] atoms = m.getAtomArray();
            MolBond[] bonds = m.getBondArray();
            int c = 0;
            for (int li : linkAtoms) {
                expandLinkNode(m, atoms[li], Math.max(1, atoms[li].getMinRepetitions()) + choice[c++]);
            }
            List<MolAtom> remove = new ArrayList<MolAtom>();
            for (int bi : posVarBonds) {
                MolBond b = bonds[bi];
                MolAtom mc = multicenterAtom(b);
                MulticenterSgroup sg = m.findContainingMulticenterSgroup(mc);
                MolAtom sub = b.getOtherAtom(mc);
                List<MolAtom> cs = centers(sg);
                int k = choice[c++];
                if (k < cs.size()) {
                    m.add(new MolBond(sub, cs.get(k), b.getType()));
                }
                m.removeBond(b);
                if (!remove.contains(mc)) {
                    remove.add(mc);
                }
                m.removeSgroup(sg);
            }
            for (MolAtom a : remove) {
                m.removeAtom(a);
            }
            return m;
        }

        /** Repeats a link atom n times between its outer atoms. */
        private static void expandLinkNode(Molecule m, MolAtom a, int n) {
            int p2 = a.getLinkNodeOuterAtom(1);
            MolBond outer2 = p2 >= 0 && p2 < a.getBondCount() ? a.getBond(p2) : null;
            a.setMinRepetitions(0);
            a.setMaxRepetitions(0);
            if (n <= 1 || outer2 == null) {
                return;
            }
            MolAtom o2 = outer2.getOtherAtom(a);
            int type = outer2.getType();
            m.removeBond(outer2);
            MolAtom prev = a;
            for (int i = 1; i < n; i++) {
                MolAtom copy = new MolAtom(a.getAtno(), a.getX(), a.getY(), a.getZ());
                copy.setCharge(a.getCharge());
                copy.setMassno(a.getMassno());
                m.add(copy);
                m.add(new MolBond(prev, copy, type));
                prev = copy;
            }
            m.add(new MolBond(prev, o2, type));
        }
    }
}
