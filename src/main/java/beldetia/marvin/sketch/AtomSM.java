package beldetia.marvin.sketch;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Places one atom: a click on empty space adds it, a click on an atom replaces that atom by it.
 */
public class AtomSM extends MoleculeSM {
    private static final long serialVersionUID = 1L;

    private transient MolAtom atom;

    public AtomSM(MolEditor editor, MolAtom atom) {
        super(editor, moleculeOf(atom));
        this.atom = atom;
    }

    public AtomSM(AtomSM sm) {
        super(sm);
        // Takes the first atom of the new mode's molecule rather than the transient field of sm.
        this.atom = molecule != null && molecule.getAtomCount() > 0 ? molecule.getAtom(0) : null;
    }

    private static Molecule moleculeOf(MolAtom atom) {
        // The parent molecule is reused only when it holds just this atom; otherwise the atom is
        // wrapped in a new molecule.
        if (atom.getParent() instanceof Molecule && atom.getParent().getAtomCount() == 1) {
            return (Molecule) atom.getParent();
        }
        Molecule m = new Molecule();
        m.add(atom);
        return m;
    }

    /** The atom placed. */
    public MolAtom getAtom() {
        return atom;
    }

    @Override
    public Object clone() {
        return new AtomSM(this);
    }
}
