/*
 * Checks that each structure fixer declares, through its Fixes annotation, the error type it
 * handles, and that calling it on a hand-built result changes the molecule as expected. chain()
 * builds a straight 2D chain of atoms 1.5 apart, and result() wraps a molecule with the atoms and
 * bonds in error. The fixers then edit that same molecule in place, and the test reads its atom,
 * bond and group counts afterwards. The atom test runs three fixers one after another on shared
 * molecules, so each step sees what the step before left.
 */
package beldetia.fixers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Each fixer fixes a result of an error type its @Fixes names; fixers check no license. */
class FixersTest {

    /** Chain of the given atoms, 1.5 apart on the x axis. */
    static Molecule chain(int... atnos) {
        // Atoms are added in order, so getAtom(i) is the i-th atom number given and each new atom
        // is bonded to the one before it. An empty argument list gives a molecule with no atoms.
        Molecule m = new Molecule();
        for (int i = 0; i < atnos.length; i++) {
            m.add(new MolAtom(atnos[i], 1.5 * i, 0, 0));
            if (i > 0) {
                m.add(new MolBond(m.getAtom(i - 1), m.getAtom(i)));
            }
        }
        m.setDim(2);
        return m;
    }

    /**
     * The atom and bond lists are copied into new ArrayLists, so fixed-size lists from
     * Arrays.asList can be passed in.
     */
    static StructureCheckerResult result(StructureCheckerErrorType type, Molecule m, List<MolAtom> atoms, List<MolBond> bonds) {
        return new DefaultStructureCheckerResult(new ArrayList<MolAtom>(atoms), new ArrayList<MolBond>(bonds),
                type, m, "", "test", "test", "", null);
    }

    static void assertFixes(Class<? extends StructureFixer> fixer, StructureCheckerErrorType type) {
        // getAnnotation returns null on a class without the annotation, so such a fixer fails here
        // with a NullPointerException rather than an assertion message.
        assertTrue(Arrays.asList(fixer.getAnnotation(Fixes.class).value()).contains(type), fixer + " " + type);
    }

    @Test
    void atomFixers() {
        assertFixes(RemoveAtomFixer.class, StructureCheckerErrorType.ALIAS);
        // In the chain C-C-O, removing the oxygen leaves two atoms and the single C-C bond.
        Molecule m = chain(6, 6, 8);
        MolAtom aliased = m.getAtom(2);
        assertTrue(new RemoveAtomFixer().fix(result(StructureCheckerErrorType.ALIAS, m, Arrays.asList(aliased), new ArrayList<MolBond>())));
        assertEquals(2, m.getAtomCount());
        assertEquals(1, m.getBondCount());

        assertFixes(ConvertToCarbonFixer.class, StructureCheckerErrorType.PSEUDO);
        // After the removal, atom 1 is the second carbon, which is turned into a pseudo atom
        // labelled "Pol" before the carbon conversion.
        MolAtom pseudo = m.getAtom(1);
        pseudo.setAtno(MolAtom.PSEUDO);
        pseudo.setAliasstr("Pol");
        new ConvertToCarbonFixer().fix(result(StructureCheckerErrorType.PSEUDO, m, Arrays.asList(pseudo), new ArrayList<MolBond>()));
        assertEquals(6, pseudo.getAtno());
        assertFalse(pseudo.isPseudo());

        assertFixes(ValenceFixer.class, StructureCheckerErrorType.VALENCE);
        // Four hydrogens on x = -1 are bonded to the first carbon, giving it five bonds with the
        // oxygen.
        Molecule v = chain(6, 8);             // a carbon with five bonds: O and four H
        MolAtom c = v.getAtom(0);
        for (int i = 0; i < 4; i++) {
            MolAtom h = new MolAtom(1, -1, i - 1.5, 0);
            v.add(h);
            v.add(new MolBond(c, h));
        }
        new ValenceFixer().fix(result(StructureCheckerErrorType.VALENCE, v, Arrays.asList(c), new ArrayList<MolBond>()));
        assertEquals(2, v.getAtomCount());    // the hydrogens of the atom in error are removed
        // The first carbon gets four carbon neighbours and one hydrogen on top of the bond in the
        // chain. With this molecule the fixer is expected to return false.
        Molecule p = chain(6, 6);             // a carbon with six bonds: five C and one H
        MolAtom c5 = p.getAtom(0);
        for (int i = 0; i < 5; i++) {
            MolAtom a = new MolAtom(i < 4 ? 6 : 1, -1, i - 2, 0);
            p.add(a);
            p.add(new MolBond(c5, a));
        }
        assertFalse(new ValenceFixer().fix(result(StructureCheckerErrorType.VALENCE, p, Arrays.asList(c5), new ArrayList<MolBond>())));
    }

    @Test
    void partialCleanFixesBondLength() {
        assertFixes(PartialCleanFixer.class, StructureCheckerErrorType.BOND_LENGTH);
        Molecule m = chain(6, 6, 6, 6);
        // The atoms sit at x = 0, 1.5, 3 and 9, so bond 2 (atoms 2 to 3) is 6 long against 1.5 for
        // the others.
        m.getAtom(3).setX(9.0);               // bond 2-3 is 6 long
        MolBond bond = m.getBond(2);
        assertTrue(new PartialCleanFixer().fix(result(StructureCheckerErrorType.BOND_LENGTH, m, new ArrayList<MolAtom>(), Arrays.asList(bond))));
        // The bond must end up between 0.77 and 2.31 long.
        assertTrue(bond.getLength() > 0.77 && bond.getLength() < 2.31, "length " + bond.getLength());
        // The first atom stays at the origin while the long bond is shortened.
        assertArrayEquals(new double[] {0, 0}, new double[] {m.getAtom(0).getX(), m.getAtom(0).getY()}, 1e-6);
    }

    @Test
    void groupFixers() {
        for (Class<? extends StructureFixer> f : Arrays.asList(UngroupFixer.class, ExpandGroupFixer.class, ContractGroupFixer.class)) {
            assertFixes(f, StructureCheckerErrorType.ABBREVIATED_GROUP);
        }
        // The superatom groups atoms 1 and 2, so the chain reads as C attached to an OMe group.
        Molecule m = chain(6, 8, 6);          // C-OMe
        SuperatomSgroup sg = new SuperatomSgroup(m);
        sg.add(m.getAtom(1));
        sg.add(m.getAtom(2));
        sg.setSubscript("OMe");
        m.addSgroup(sg, true);
        // The same result, naming no atoms or bonds, is passed to all three group fixers in turn.
        StructureCheckerResult r = result(StructureCheckerErrorType.ABBREVIATED_GROUP, m, new ArrayList<MolAtom>(), new ArrayList<MolBond>());
        // Contracting replaces the two grouped atoms with one superatom, so three atoms become
        // two.
        assertTrue(new ContractGroupFixer().fix(r));
        assertEquals(2, m.getAtomCount());
        assertTrue(new ExpandGroupFixer().fix(r));
        assertEquals(3, m.getAtomCount());
        // Ungrouping removes the group but keeps its three atoms.
        assertTrue(new UngroupFixer().fix(r));
        assertEquals(0, m.getSgroupCount());
        assertEquals(3, m.getAtomCount());
    }
}
