/*
 * Tests the structure checkers directly through check1, and also the license refusal of check and
 * the StructureCheckerFactory. The chain and ring helpers build small 2D molecules with 1.5
 * spacing. Their atoms are then moved, charged or grouped so that each checker meets a case it
 * passes and a case it reports. Each report is checked for its error type and for the exact atoms
 * or bonds it names, in order, and a null from check1 means nothing was found.
 */
package beldetia.checkers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The checkers refuse without a "Structure Checker" license in check(); the checker logic is
 * tested through check1, the algorithm check() runs once the license is there.
 */
class CheckersTest {

    private static final Map<String, String> NO_PARAMS = Collections.emptyMap();

    /** Ethane-like chain of the given atoms, 1.5 apart on the x axis. */
    static Molecule chain(int... atnos) {
        Molecule m = new Molecule();
        MolAtom prev = null;
        for (int i = 0; i < atnos.length; i++) {
            // Atom i sits at x = 1.5·i, so chain(6, 6, 6) puts its atoms at 0, 1.5 and 3.0.
            MolAtom a = new MolAtom(atnos[i], 1.5 * i, 0, 0);
            m.add(a);
            if (prev != null) {
                // Each new atom is bonded only to the one before it, so bond i joins atoms i and
                // i+1.
                m.add(new MolBond(prev, a));
            }
            prev = a;
        }
        m.setDim(2);
        return m;
    }

    /** A ring of n carbons with the given bond type. */
    static Molecule ring(int n, int bondType) {
        Molecule m = new Molecule();
        for (int i = 0; i < n; i++) {
            // Atoms lie on a circle of radius 1.5; for n = 6 each side also measures 1.5, and for
            // n = 5 each side is about 1.76.
            double t = 2 * Math.PI * i / n;
            m.add(new MolAtom(6, 1.5 * Math.cos(t), 1.5 * Math.sin(t), 0));
        }
        for (int i = 0; i < n; i++) {
            // Bond i joins atom i to atom i+1, and the modulo makes bond n-1 close the ring back
            // to atom 0.
            m.add(new MolBond(m.getAtom(i), m.getAtom((i + 1) % n), bondType));
        }
        m.setDim(2);
        return m;
    }

    @Test
    void checkRefusesWithoutLicense() {
        IsotopeChecker checker = new IsotopeChecker();
        assertFalse(checker.isLicensed());
        assertThrows(LicenseException.class, () -> checker.check(chain(6, 6)));
        // A null molecule gives NullPointerException instead of the license error.
        assertThrows(NullPointerException.class, () -> checker.check(null));
    }

    @Test
    void factoryNamesCheckersFromTheDefaultConfiguration() {
        StructureCheckerFactory factory = new StructureCheckerFactory();
        // The id is resolved with an empty parameter map, and the name and help text come from the
        // factory's default configuration.
        StructureChecker isotope = factory.getChecker("IsotopeChecker", NO_PARAMS);
        assertEquals("Isotope", isotope.getName());
        assertEquals("Finds atoms with a mass other than the natural mass of the element.", isotope.getHelpText());
        Molecule m = chain(6, 6, 6);
        m.getAtom(0).setMassno(13);
        m.getAtom(2).setMassno(14);
        StructureCheckerResult r = ((IsotopeChecker) isotope).check1(m);
        // Atoms 0 and 2 carry mass numbers 13 and 14, so two isotopes are reported.
        assertEquals("2 isotopes found", r.getDescription());
        assertEquals("Isotope", r.getName());
        // parameters for a checker without a Map constructor, and an unknown id: no checker
        Map<String, String> params = new HashMap<String, String>();
        params.put("a", "b");
        assertNull(factory.getChecker("IsotopeChecker", params));
        assertNull(factory.getChecker("ValenceErrorChecker", NO_PARAMS));
    }

    @Test
    void atomCheckers() {
        Molecule m = chain(6, 6, 8);
        IsotopeChecker isotope = new IsotopeChecker();
        assertNull(isotope.check1(m));
        m.getAtom(1).setMassno(13);
        StructureCheckerResult r = isotope.check1(m);
        assertEquals(StructureCheckerErrorType.ISOTOPE, r.getErrorType());
        // Only atom 1, the one given mass 13, is listed, and the result refers to the checked
        // molecule itself.
        assertEquals(Collections.singletonList(m.getAtom(1)), r.getAtoms());
        assertSame(m, r.getMolecule());

        OverlappingAtomsChecker overlapping = new OverlappingAtomsChecker();
        // Atoms 1.5 apart do not count as overlapping.
        assertNull(overlapping.check1(m));
        m.getAtom(2).setX(1.7);       // 0.2 from atom 1: both are reported
        assertEquals(Arrays.asList(m.getAtom(1), m.getAtom(2)), overlapping.check1(m).getAtoms());
    }

    @Test
    void bondCheckers() {
        Molecule m = chain(6, 6, 6);
        BondLengthChecker length = new BondLengthChecker();
        assertNull(length.check1(m));
        m.getAtom(2).setX(6.0);   // bond 1-2 is now 4.5 long
        StructureCheckerResult r = length.check1(m);
        assertEquals(StructureCheckerErrorType.BOND_LENGTH, r.getErrorType());
        // Only bond 1, which joins atoms 1 and 2, is listed.
        assertEquals(Collections.singletonList(m.getBond(1)), r.getBonds());
        m.setDim(3);              // 3D molecules are not checked
        assertNull(length.check1(m));

        Molecule cross = chain(6, 6);    // two bonds crossing each other
        // The new atoms at (0.75, 1) and (0.75, -1) form a vertical bond through the midpoint of
        // bond 0, which runs from (0, 0) to (1.5, 0).
        cross.add(new MolAtom(6, 0.75, 1, 0));
        cross.add(new MolAtom(6, 0.75, -1, 0));
        cross.add(new MolBond(cross.getAtom(2), cross.getAtom(3)));
        OverlappingBondsChecker bonds = new OverlappingBondsChecker();
        assertEquals(2, bonds.check1(cross).getBonds().size());
        assertNull(bonds.check1(chain(6, 6, 6)));

        // the ring-closing double bond 5=0 drawn trans: atom 1 above it, atom 4 below
        Molecule trans = ring(6, MolBond.SINGLE);
        // Bond 5 is the ring-closing bond between atoms 5 and 0.
        trans.getBond(5).setType(MolBond.DOUBLE);
        double[][] xy = {{1.5, 0}, {2.2, 1.3}, {1.5, 2.5}, {-1, 1}, {-0.7, -1.3}, {0, 0}};
        for (int i = 0; i < 6; i++) {
            trans.getAtom(i).setX(xy[i][0]);
            trans.getAtom(i).setY(xy[i][1]);
        }
        assertEquals(Collections.singletonList(trans.getBond(5)), new DoubleBondStereoErrorChecker().check1(trans).getBonds());
    }

    @Test
    void overlappingBondsSkipsBondsSharingAnAtomInCleanRings() throws Exception {
        OverlappingBondsChecker bonds = new OverlappingBondsChecker();
        Molecule phenol = MolImporter.importMol("Oc1ccccc1");
        phenol.clean(2, null);
        // After clean, ring bonds that share an atom, and phenol's bond to O, must not be
        // reported.
        assertNull(bonds.check1(phenol));
        Molecule ring = MolImporter.importMol("C1CCCCC1");
        ring.clean(2, null);
        assertNull(bonds.check1(ring));
        // a bond drawn across the middle of ring bond 0, perpendicular to it
        MolBond b = ring.getBond(0);
        double mx = (b.getAtom1().getX() + b.getAtom2().getX()) / 2;
        double my = (b.getAtom1().getY() + b.getAtom2().getY()) / 2;
        // (nx, ny) is the unit normal of bond 0 scaled to 0.75, so p and q lie 0.75 on either side
        // of its midpoint and the new bond is 1.5 long.
        double nx = -(b.getAtom2().getY() - b.getAtom1().getY()) / b.getLength() * 0.75;
        double ny = (b.getAtom2().getX() - b.getAtom1().getX()) / b.getLength() * 0.75;
        MolAtom p = new MolAtom(6, mx + nx, my + ny, 0);
        MolAtom q = new MolAtom(6, mx - nx, my - ny, 0);
        ring.add(p);
        ring.add(q);
        MolBond cross = new MolBond(p, q);
        ring.add(cross);
        StructureCheckerResult r = bonds.check1(ring);
        assertEquals(StructureCheckerErrorType.OVERLAPPING_BONDS, r.getErrorType());
        // The ring bond comes before the added bond in the report.
        assertEquals(Arrays.asList(b, cross), r.getBonds());
    }

    @Test
    void moleculeCheckers() {
        Molecule m = chain(7, 6, 8);
        MoleculeChargeChecker charge = new MoleculeChargeChecker();
        m.getAtom(0).setCharge(1);
        // The N+ leaves the molecule with a net charge of +1.
        StructureCheckerResult r = charge.check1(m);
        assertEquals(StructureCheckerErrorType.MOLECULE_CHARGE, r.getErrorType());
        // Only the charged nitrogen is listed.
        assertEquals(1, r.getAtoms().size());
        m.getAtom(2).setCharge(-1);   // zwitterion: net charge 0
        assertNull(charge.check1(m));

        AromaticityErrorChecker aromaticity = new AromaticityErrorChecker();
        assertNull(aromaticity.check1(ring(6, MolBond.AROMATIC)));
        Molecule cyclopentane = ring(5, MolBond.AROMATIC);   // five carbons cannot be aromatic
        r = aromaticity.check1(cyclopentane);
        assertEquals(StructureCheckerErrorType.AROMATICITY, r.getErrorType());
        // All five aromatic bonds of the ring are reported.
        assertEquals(5, r.getBonds().size());

        Molecule ome = chain(6, 8, 6);            // C-OMe, the OMe an abbreviated group
        SuperatomSgroup sg = new SuperatomSgroup(ome);
        sg.add(ome.getAtom(1));
        sg.add(ome.getAtom(2));
        sg.setSubscript("OMe");
        // The group is left expanded, as the ONLY_EXPANDED result below shows.
        ome.addSgroup(sg, true);
        AbbreviatedGroupChecker groups = new AbbreviatedGroupChecker();
        assertEquals(StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_EXPANDED, groups.check1(ome).getErrorType());
        ome.contractSgroups();
        assertEquals(StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED, groups.check1(ome).getErrorType());
        Map<String, String> expandedOnly = new HashMap<String, String>();
        expandedOnly.put("expanded", "true");
        // With the parameter expanded set to true, the contracted group is no longer reported.
        assertNull(new AbbreviatedGroupChecker(expandedOnly).check1(ome));
        assertNull(groups.check1(chain(6, 8, 6)));

        ChiralFlagErrorChecker chiral = new ChiralFlagErrorChecker();
        Molecule ethanol = chain(6, 6, 8);
        // Without a chiral flag, the molecule with no stereo centre passes.
        assertNull(chiral.check1(ethanol));
        ethanol.setAbsStereo(true);      // chiral flag without a stereo centre
        assertEquals(StructureCheckerErrorType.INVALID_CHIRAL_FLAG, chiral.check1(ethanol).getErrorType());
    }
}
