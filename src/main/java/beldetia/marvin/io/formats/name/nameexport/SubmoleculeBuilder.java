package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Builds the molecule of a part (a chain, a ring, a ring system) from atoms of a larger one.
 * The atoms of the part are copies; each copy remembers the atom it was made from, so that
 * {@link #originalAtom} leads back to the atom of the named molecule
 * ({@link #globalMolecule}), whose charges, hydrogens and neighbours the part reads.
 */
class SubmoleculeBuilder {

    /** The molecule being named. */
    static Molecule globalMolecule;

    /** copy atom -> the atom it was copied from (weak keys: parts come and go). */
    private static final Map<MolAtom, MolAtom> sources = new WeakHashMap<MolAtom, MolAtom>();

    private final Molecule source;
    private final Molecule result = new Molecule();
    /** For each atom of the built molecule, the index of its atom in the source molecule. */
    IntVector atomIndexMap = new IntVector();

    SubmoleculeBuilder(Molecule source) {
        this.source = source;
    }

    /** The atom of the named molecule that the (possibly copied) atom stands for. */
    static MolAtom originalAtom(MolAtom a) {
        // WeakHashMap is not synchronized and this map is shared by every builder, so each access
        // holds its lock.
        synchronized (sources) {
            MolAtom s;
            // A copy may be copied again into a smaller part, so the chain is followed to an atom
            // with no recorded source. Null comes back as null.
            while (a != null && (s = sources.get(a)) != null) {
                a = s;
            }
        }
        return a;
    }

    /** The atom of local whose original atom is the original of a, or null. */
    static MolAtom localAtom(MolAtom a, Molecule local) {
        MolAtom o = originalAtom(a);
        // Atoms are matched by the identity of their originals, not by index.
        for (int i = local.getAtomCount(); --i >= 0;) {
            MolAtom l = local.getAtom(i);
            if (originalAtom(l) == o) {
                return l;
            }
        }
        return null;
    }

    /** The index in the named molecule of the original of the atom. */
    static int indexOf(MolAtom a) {
        // globalMolecule must be set before this is called.
        return globalMolecule.indexOf(originalAtom(a));
    }

    /** Adds the atoms (source indices) of a ring and the bonds among the atoms added so far. */
    void addRing(int[] ring) {
        for (int i = 0; i < ring.length; i++) {
            addAtom(ring[i]);
        }
    }

    /** Adds an atom of the source (by index), with its bonds to the atoms already added. */
    void addAtom(int sourceIndex) {
        // A repeated index is ignored, so each atom and bond is added once.
        if (atomIndexMap.contains(sourceIndex)) {
            return;
        }
        MolAtom s = source.getAtom(sourceIndex);
        MolAtom copy = (MolAtom) s.clone();
        // the copy keeps the hydrogen count of the whole molecule, not of its fewer bonds
        copy.setImplicitHcount(s.getImplicitHcount());
        synchronized (sources) {
            sources.put(copy, s);
        }
        result.add(copy);
        atomIndexMap.add(sourceIndex);
        // The bound leaves out the atom just added. Result atoms and atomIndexMap grow in step, so
        // j indexes both, and each bond is made once, when its later atom arrives.
        for (int j = 0; j < atomIndexMap.size() - 1; j++) {
            MolBond b = s.getBondTo(source.getAtom(atomIndexMap.get(j)));
            if (b != null) {
                MolBond nb = new MolBond(result.getAtom(j), copy, b.getType());
                nb.setFlags(b.getFlags());
                result.add(nb);
            }
        }
    }

    Molecule getMolecule() {
        return result;
    }
}
