package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.List;

/**
 * Names ring systems joined by spiro atoms (P-24.5): spiro[A-x,y'-B], the components cited
 * from a terminal one, each spiro atom given by its locants in the two components.
 */
public class GeneralSpiroNamer {
    /**
     * The walk in computePartNames starts at ring system 0 and follows, from each system, the
     * first connection not yet named.
     */
    RingSystemRecognizer.RingTree tree;
    final Molecule mol;
    /** The locant of each atom of mol in the component it was numbered in. */
    int[] numbering;
    List<NameComponent> components = new ArrayList<NameComponent>();

    GeneralSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule mol) {
        this.tree = tree;
        this.mol = mol;
        // Indexed by atom of mol. A spiro atom belongs to two components, so it keeps the locant
        // from the later one to be named.
        this.numbering = new int[mol.getAtomCount()];
    }

    NameComponent component(int i) {
        return components.get(i);
    }

    /** Inserts the component among the others by its name. */
    void insertSorted(NameComponent c) {
        String n = c.getFullName(true);
        int i = 0;
        // "<= 0" places c after every equal name, so components with the same name stay in
        // insertion order.
        while (i < components.size() && components.get(i).getFullName(true).compareTo(n) <= 0) {
            i++;
        }
        components.add(i, c);
    }

    /** Names one ring system and records its numbering in {@link #numbering}. */
    NameComponent nameRingSystem(int i, RingSystem rs) {
        SubmoleculeBuilder b = new SubmoleculeBuilder(mol);
        int[][] rings = rs.getRings();
        for (int k = 0; k < rings.length; k++) {
            b.addRing(rings[k]);
        }
        int[] atoms = b.atomIndexMap.toArray();
        SimplePart part = TopologyAnalyser.ringPart(b.getMolecule(), atoms, rs);
        NameComponent c = new NameComponent(part, atoms, mol.getAtomCount());
        int[] num = c.getNumbering();
        // Only the atoms of this system are written, and a shared spiro atom is overwritten by
        // this component's locant.
        for (int k = 0; k < atoms.length; k++) {
            numbering[atoms[k]] = num[atoms[k]];
        }
        return c;
    }

    /** Names the ring systems along the tree from system 0. */
    protected void computePartNames() {
        boolean[] done = new boolean[tree.ringSystems.length];
        int cur = 0;
        NameComponent prev = null;
        int prevSpiro = -1;
        // The loop ends when a system has no unnamed connection left (next stays -1). The done
        // flags stop it from stepping back to the previous system.
        while (cur >= 0) {
            done[cur] = true;
            NameComponent c = nameRingSystem(cur, tree.ringSystems[cur]);
            if (prev != null) {
                // The junction atom is added both to the previous component (at the break below)
                // and to this one. getName finds the junction as the atoms in both lists.
                c.addSpiroAtom(prevSpiro);
            }
            components.add(c);
            int next = -1;
            IntVector con = tree.ringSystems[cur].connections;
            for (int k = 0; k < con.size(); k++) {
                if (!done[con.get(k)]) {
                    next = con.get(k);
                    prevSpiro = tree.ringSystems[cur].spiroAtoms.get(k);
                    c.addSpiroAtom(prevSpiro);
                    break;
                }
            }
            prev = c;
            cur = next;
        }
    }

    /**
     * Overridable hook. By default it keeps the primes it is given.
     */
    protected String getFirstPrime(int i, String ringSystemPrime) {
        return ringSystemPrime;
    }

    /**
     * Overridable hook. It ignores ringSystemPrime and returns Util.primes(i + 1), which getName
     * calls with i - 1, giving Util.primes(i).
     */
    protected String getSecondPrime(int i, String ringSystemPrime) {
        return Util.primes(i + 1);
    }

    /** The locant, in component i, of the first spiro atom of from. */
    int getFirstSpiroLocant(int i, IntVector from, int[] numbering) {
        return numbering[from.get(0)];
    }

    /** The locant, in component i, of the spiro atom joining it to the previous component. */
    int getSecondSpiroLocant(int i, IntVector from, int[] numbering) {
        return numbering[from.get(0)];
    }

    /** The spiro name. */
    String getName() {
        computePartNames();
        StringBuffer sb = new StringBuffer("spiro[");
        for (int i = 0; i < components.size(); i++) {
            NameComponent c = components.get(i);
            if (i > 0) {
                NameComponent p = components.get(i - 1);
                IntVector shared = new IntVector();
                for (int k = 0; k < c.localSpiroAtoms.size(); k++) {
                    if (p.localSpiroAtoms.contains(c.localSpiroAtoms.get(k))) {
                        shared.add(c.localSpiroAtoms.get(k));
                    }
                }
                // Writes "-x,y-" between the two names. x is the first shared atom in component
                // i-1 with Util.primes(i-1), and y is that atom in component i with
                // Util.primes(i). Only shared.get(0) is cited.
                sb.append('-').append(Util.locant(getFirstSpiroLocant(i - 1, shared, p.getNumbering())))
                        .append(getFirstPrime(i - 1, Util.primes(i - 1)))
                        .append(',').append(Util.locant(getSecondSpiroLocant(i, shared, c.getNumbering())))
                        .append(getSecondPrime(i - 1, Util.primes(i))).append('-');
            }
            sb.append(c.getFullName(true));
        }
        return sb.append(']').toString();
    }
}
